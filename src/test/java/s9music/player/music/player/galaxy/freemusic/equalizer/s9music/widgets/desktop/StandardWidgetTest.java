/*
 * Robolectric tests for the two home-screen widget providers and the JobIntentService updaters
 * that draw them. A custom AppWidgetManager shadow sends provider-wide updates to each of that
 * provider's widget ids, so getViewFor returns what a service drew. Tests call onHandleWork
 * directly with extras intents and read the views back, click widget buttons and check which
 * services and activities are started, and run MusicService to check that its refresh, metachanged
 * and playstatechanged broadcasts each queue jobs for both widget services. pendingJobs reads the
 * JobScheduler queue and then cancels it, so each check sees only jobs queued after the previous
 * one.
 */
package s9music.player.music.player.galaxy.freemusic.equalizer.s9music.widgets.desktop;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.zjsoft.funnyad.effects.DensityUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import musicplayer.musicapps.music.mp3player.provider.FavouriteChecker;

import s9music.player.music.player.galaxy.freemusic.equalizer.s9music.IMusicService;
import s9music.player.music.player.galaxy.freemusic.equalizer.s9music.MusicService;
import s9music.player.music.player.galaxy.freemusic.equalizer.s9music.R;
import s9music.player.music.player.galaxy.freemusic.equalizer.s9music.TestMedia;
import s9music.player.music.player.galaxy.freemusic.equalizer.s9music.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandardWidgetTest.ShadowWidgetManager.class)
public class StandardWidgetTest {

    /** Robolectric's manager drops updates by provider; the system sends them to each of its widgets. */
    @Implements(AppWidgetManager.class)
    public static class ShadowWidgetManager extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Forwards to the id-array overload with every id that belongs to the provider, so
            // each placed widget receives the views.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    /**
     * Prefix of the service and broadcast actions checked below, such as PKG + ".refresh".
     */
    private static final String PKG = "s9music.player.music.player.galaxy.freemusic.equalizer.s9music";
    private Application app;
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TestMedia.register();
        // Kept as the shadow so tests can create widgets and fetch the view each one currently
        // shows.
        widgets = (ShadowAppWidgetManager) shadowOf(AppWidgetManager.getInstance(app));
        // JobIntentService caches its enqueuers, with the JobScheduler of the test that made them.
        ReflectionHelpers.<Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
    }

    /**
     * Builds the intent that the widget services read: a track title, the fixed artist and album
     * that the subtitle shows as "Artist - Album", the album id, the playing flag and the file
     * path used for the favourite lookup.
     */
    private static Intent extras(String track, long albumId, boolean playing, String path) {
        return new Intent().putExtra("track", track).putExtra("artist", "Artist").putExtra("album", "Album")
                .putExtra("albumid", albumId).putExtra("playing", playing).putExtra("path", path);
    }

    private static int iconOf(View widget, int id) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so icon checks
        // compare R.drawable ids.
        return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static String textOf(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void w1_standardWidgetDrawnFromExtras() {
        // createWidget instantiates the provider with this layout and returns the new widget id.
        int id = widgets.createWidget(StandardWidget.class, R.layout.widget_standard);
        StandardWidgetIntentService service = Robolectric.setupService(StandardWidgetIntentService.class);
        // With album id -1 and playing true, the standard widget shows the blue pause icon, the
        // not-favourite icon and the default widget_big_bg cover.
        service.onHandleWork(extras("Title", -1, true, "/music/a.mp3"));

        View widget = widgets.getViewFor(id);
        assertEquals("Title", textOf(widget, R.id.textView_title));
        assertEquals("Artist - Album", textOf(widget, R.id.textView_subtitle));
        assertEquals(R.drawable.icon_pause_big_vector_blue, iconOf(widget, R.id.image_playpause));
        assertEquals(R.drawable.icon_favourite_vector, iconOf(widget, R.id.image_favourite));
        assertEquals(R.drawable.widget_big_bg, iconOf(widget, R.id.imageView_cover));
    }

    /** Gives the album a 64x64 cover in the media stand-in. */
    private void addAlbumArt(long albumId) throws Exception {
        // The image is written with java.awt ImageIO because the test runs on the JVM; the file
        // name includes the album id so covers do not overwrite each other.
        File file = new File(app.getFilesDir(), "art" + albumId + ".png");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 64,
                java.awt.image.BufferedImage.TYPE_INT_RGB), "png", file);
        ContentValues v = new ContentValues();
        v.put("album_id", albumId);
        v.put("_data", file.getAbsolutePath());
        // The albumart row links the album id to the file, so the widget's cover load can find it.
        app.getContentResolver().insert(Uri.parse("content://media/external/audio/albumart"), v);
    }

    /** Glide's get() must run off the main thread; the main looper delivers its result meanwhile. */
    private static void handleInBackground(Runnable work) throws Exception {
        // The work runs on its own thread while this thread idles the main looper every 10 ms
        // join, so results posted to the looper are delivered while the worker waits for them.
        Thread thread = new Thread(work);
        thread.start();
        while (thread.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            thread.join(10);
        }
        // A last idle delivers anything the worker posted just before it ended.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void w2_4x1WidgetDrawnWithItsSizes() throws Exception {
        // Before drawing, turns on the dark theme, marks b.mp3 as a favourite and gives album 7 a
        // cover.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("dark_theme", true).commit();
        FavouriteChecker.toggleFavourite(app, "/music/b.mp3");
        addAlbumArt(7);
        int id = widgets.createWidget(StandardWidget4x1.class, R.layout.widget_standard_4x1);
        StandardWidget4x1Service service = Robolectric.setupService(StandardWidget4x1Service.class);
        handleInBackground(() -> service.onHandleWork(extras("Other", 7, false, "/music/b.mp3")));

        View widget = widgets.getViewFor(id);
        assertEquals("Other", textOf(widget, R.id.textView_title));
        assertEquals(R.drawable.icon_play_big_vector, iconOf(widget, R.id.image_playpause));
        assertEquals(R.drawable.icon_favourite_added_vector, iconOf(widget, R.id.image_favourite));
        Bitmap cover = ((BitmapDrawable) ((ImageView) widget.findViewById(R.id.imageView_cover)).getDrawable()).getBitmap();
        // The cover bitmap is sized to 300 by 80 dp, converted to pixels for the test's screen
        // density.
        assertEquals(DensityUtils.dp2px(app, 300), cover.getWidth());
        assertEquals(DensityUtils.dp2px(app, 80), cover.getHeight());
    }

    private Set<String> pendingJobs() {
        Set<String> services = new HashSet<>();
        // getShortClassName gives names relative to the package, matching the
        // ".widgets.desktop..." strings below.
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            services.add(job.getService().getShortClassName());
        }
        // Cancelling every job here means the next call reports only jobs queued after this one.
        app.getSystemService(JobScheduler.class).cancelAll();
        return services;
    }

    @Test
    public void w3_buttonsReachServiceReceiverAndScreens() {
        int id = widgets.createWidget(StandardWidget.class, R.layout.widget_standard);
        StandardWidgetIntentService service = Robolectric.setupService(StandardWidgetIntentService.class);
        Intent shown = extras("Title", -1, true, "/music/a.mp3");
        service.onHandleWork(shown);
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.clearStartedServices(); // the refresh that placing the widget asked for
        View widget = widgets.getViewFor(id);

        widget.findViewById(R.id.image_prev).performClick();
        widget.findViewById(R.id.image_next).performClick();
        widget.findViewById(R.id.image_playpause).performClick();
        // Services are read in click order: previous, next, play/pause, and each intent must
        // target MusicService.
        for (String action : new String[] {PKG + ".previous.force", "fmusicplayer.musicapps.music.mp3player.next", PKG + ".togglepause"}) {
            Intent started = shadowApp.getNextStartedService();
            assertEquals(action, started.getAction());
            assertEquals(MusicService.class.getName(), started.getComponent().getClassName());
        }
        widget.findViewById(R.id.image_playqueue).performClick();
        widget.findViewById(R.id.imageView_cover).performClick();
        // The queue button and the cover each start MainActivity, and they are read in click
        // order.
        assertEquals(MainActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowApp.getNextStartedActivity().getComponent().getClassName());

        // The favourite button toggles the shown track and has both widgets redrawn; the redraw
        // then shows it as a favourite.
        widget.findViewById(R.id.image_favourite).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // One click makes a.mp3 a favourite and queues one job for each of the two widget
        // services.
        assertTrue(FavouriteChecker.isFavourite(app, "/music/a.mp3"));
        assertEquals(new HashSet<>(Arrays.asList(".widgets.desktop.StandardWidgetIntentService",
                ".widgets.desktop.StandardWidget4x1Service")), pendingJobs());
        // Redrawing with the same intent now shows the blue favourite-added icon.
        service.onHandleWork(shown);
        assertEquals(R.drawable.icon_favourite_added_vector_blue, iconOf(widgets.getViewFor(id), R.id.image_favourite));
        // A second click toggles a.mp3 back, so the favourite is not left set.
        widget.findViewById(R.id.image_favourite).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FavouriteChecker.isFavourite(app, "/music/a.mp3"));
    }

    /**
     * Lets the service's threads and the main looper run until the service has broadcast a new
     * intent with this action and playing state; returns it once the receivers have had it.
     */
    private Intent awaitBroadcast(String action, boolean playing) throws InterruptedException {
        // Counts the broadcasts already sent, so only intents broadcast after this point can
        // match.
        int seen = shadowOf(app).getBroadcastIntents().size();
        // At most 300 rounds, each advancing the main looper by 50 ms and then sleeping 10 ms; if
        // nothing matches, an AssertionError names the action and playing state.
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            for (Intent intent : sent.subList(seen, sent.size())) {
                if ((PKG + action).equals(intent.getAction()) && intent.getBooleanExtra("playing", false) == playing) {
                    // Sent from a service thread: its delivery may still be on its way to the looper.
                    for (int j = 0; j < 100 && app.getSystemService(JobScheduler.class).getAllPendingJobs().size() < 2; j++) {
                        Thread.sleep(10);
                        shadowOf(Looper.getMainLooper()).idle();
                    }
                    return intent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + action + " broadcast with playing=" + playing);
    }

    @Test
    public void w4_widgetsFollowTheServiceBroadcasts() throws Exception {
        // Io work runs inline; each new-thread scheduler is a TestScheduler that nothing in this
        // test advances, so tasks placed on it stay queued.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setNewThreadSchedulerHandler(s -> new TestScheduler());
        try {
            // Two songs; opening at position 1 makes "Song 2" the track the widget is expected to
            // draw.
            long[] ids = TestMedia.registerWithSongs(2);
            int id = widgets.createWidget(StandardWidget.class, R.layout.widget_standard);
            widgets.createWidget(StandardWidget4x1.class, R.layout.widget_standard_4x1);
            // Placing a widget asks the service for a refresh.
            Intent refresh = shadowOf(app).getNextStartedService();
            // The refresh request is marked with "Widget" as its Sender extra.
            assertEquals(PKG + ".refresh", refresh.getAction());
            assertEquals("Widget", refresh.getStringExtra("Sender"));

            // The service is created with the refresh intent but only started later by
            // startCommand, after the startup jobs have been cleared.
            ServiceController<MusicService> controller = Robolectric.buildService(MusicService.class, refresh).create();
            IMusicService stub = IMusicService.Stub.asInterface(controller.get().onBind(new Intent(app, MusicService.class)));
            Set<String> both = new HashSet<>(Arrays.asList(".widgets.desktop.StandardWidgetIntentService",
                    ".widgets.desktop.StandardWidget4x1Service"));
            for (int i = 0; i < 10; i++) { // what the service sends on starting
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(10);
            }
            // Discards the jobs queued while the service was starting, so the checks below see
            // only the jobs each broadcast queues.
            pendingJobs();
            // Each of the service's refresh, metachanged and playstatechanged broadcasts queues a
            // redraw of both widgets.
            controller.startCommand(0, 1);
            // Delivering the refresh intent makes the service broadcast ".refresh" with playing
            // false.
            awaitBroadcast(".refresh", false);
            assertEquals(both, pendingJobs());
            stub.open(ids, 1, -1L, 0);
            stub.play();
            awaitBroadcast(".metachanged", true);
            assertEquals(both, pendingJobs());
            stub.pause();
            // Keeps the paused broadcast so the widget service can be fed exactly what
            // MusicService sent.
            Intent paused = awaitBroadcast(".playstatechanged", false);
            assertEquals(both, pendingJobs());

            // The queued work draws what the service broadcast.
            Robolectric.setupService(StandardWidgetIntentService.class).onHandleWork(paused);
            assertEquals("Song 2", textOf(widgets.getViewFor(id), R.id.textView_title));
            // Paused state is drawn as the blue play icon on the standard widget.
            assertEquals(R.drawable.icon_play_big_vector_blue, iconOf(widgets.getViewFor(id), R.id.image_playpause));
            controller.destroy();
        } finally {
            // This class has no @After, so the reset sits in finally to run even when an assertion
            // fails.
            RxJavaPlugins.reset();
        }
    }
}
