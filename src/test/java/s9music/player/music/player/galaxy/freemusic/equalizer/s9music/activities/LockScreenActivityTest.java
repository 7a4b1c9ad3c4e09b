/*
 * Drives LockScreenActivity against a MusicService reached through Robolectric's bindService
 * shadow. setUp registers three songs, makes binding to MusicService return the service's binder,
 * and starts Song 1 before any screen opens. Most tests open the screen from the activity intent
 * the service starts on screen off. They then check texts, progress, buttons, seek bar, drawer,
 * menu and the missing-permission path. advance moves rxClock in step with the main looper, while
 * settle and await flush due work with short real sleeps for the service's threads.
 */
package s9music.player.music.player.galaxy.freemusic.equalizer.s9music.activities;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;
import musicplayer.musicapps.music.mp3player.utils.AlbumArtUtils;
import musicplayer.musicapps.music.mp3player.utils.LockScreenSettings;
import s9music.player.music.player.galaxy.freemusic.equalizer.s9music.IMusicService;
import s9music.player.music.player.galaxy.freemusic.equalizer.s9music.MusicService;
import s9music.player.music.player.galaxy.freemusic.equalizer.s9music.R;
import s9music.player.music.player.galaxy.freemusic.equalizer.s9music.TestMedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lock screen over a bound MusicService playing songs from the media stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenActivityTest {
    /** Drives Rx's computation scheduler (position ticks, debounces, blur) with the looper clock. */
    private final TestScheduler rxClock = new TestScheduler();
    /**
     * Every screen built is kept here, so tearDown can wind each one down before the service.
     */
    private final List<ActivityController<LockScreenActivity>> screens = new ArrayList<>();
    private Application app;
    private ServiceController<MusicService> serviceController;
    private IMusicService service;

    @Before
    public void setUp() throws Exception {
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setSingleSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setComputationSchedulerHandler(s -> rxClock);
        app = RuntimeEnvironment.getApplication();
        long[] ids = TestMedia.registerWithSongs(3);

        serviceController = Robolectric.buildService(MusicService.class).create();
        IBinder binder = serviceController.get().onBind(new Intent(app, MusicService.class));
        // Any bindService to MusicService, including the activity's, then receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), binder);
        service = IMusicService.Stub.asInterface(binder);
        settle();
        service.open(ids, 0, -1L, 0);
        service.play();
        // Waits for queue position 0, Song 1, to be playing before any screen opens.
        await(() -> service.isPlaying() && service.getQueuePosition() == 0);
        advance(300);
    }

    @After
    public void tearDown() {
        for (ActivityController<LockScreenActivity> screen : screens) {
            // Screens go before the service, so they unbind from a service that is still alive.
            screen.pause().stop().destroy();
        }
        serviceController.destroy();
        RxJavaPlugins.reset();
    }

    /** Screen off while playing: the service starts the lock screen; it is opened with that intent. */
    private LockScreenActivity openFromScreenOff() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settle();
        // The next activity the service started; its component must be the lock screen.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), started.getComponent().getClassName());
        LockScreenActivity screen = create(started);
        advance(500);
        return screen;
    }

    private LockScreenActivity create(Intent intent) {
        // setup takes the activity through create, start, resume and visible with the given
        // intent.
        ActivityController<LockScreenActivity> controller = Robolectric.buildActivity(LockScreenActivity.class, intent);
        screens.add(controller);
        return controller.setup().get();
    }

    @Test
    public void l1_showsPlayingSongAndClosesWhenSlidOrUserPresent() throws Exception {
        LockScreenActivity screen = openFromScreenOff();
        // Song 1 lasts 61000 ms: "1:01" in m:ss, and the bar's maximum.
        assertEquals("Song 1 - Artist 1", screen.songTitleText.getText().toString());
        assertEquals("1:01", screen.durationText.getText().toString());
        assertEquals(61000, screen.progressBar.getMax());

        // Position updates follow the service while it plays.
        advance(1000);
        // Two readings 1000 ms apart must grow and stay within 2 s of the service's position.
        int first = screen.progressBar.getProgress();
        advance(1000);
        int progress = screen.progressBar.getProgress();
        assertTrue(first + " then " + progress, first > 0 && progress > first);
        assertTrue(service.position() - progress < 2000);
        // formatDuration takes seconds, so the progress in ms is divided by 1000.
        assertEquals(AlbumArtUtils.formatDuration(screen, progress / 1000), screen.positionText.getText().toString());

        // The images load asynchronously, so the test waits for them.
        await(() -> screen.background.getDrawable() != null);
        assertNotNull(screen.albumArt.getDrawable());
        // The slide prompt's sweep ends and schedules the next one.
        awaitAdvancing(() -> screen.handler.hasMessages(103));

        // The drawer slides shut; nothing draws here, so its scroll is stepped by hand.
        screen.drawerLayout.closeDrawer(Gravity.END);
        // Up to 60 frames of 16 ms, about 960 ms of looper time, stepping the drawer's scroller
        // until the activity finishes.
        for (int i = 0; i < 60 && !screen.isFinishing(); i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            screen.drawerLayout.computeScroll();
        }
        assertTrue(screen.isFinishing());

        LockScreenActivity again = openFromScreenOff();
        assertFalse(again.isFinishing());
        // With a secure keyguard, USER_PRESENT finishes the second screen.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        settle();
        assertTrue(again.isFinishing());
    }

    @Test
    public void l1_withoutPermissionGoesToMainActivity() {
        // TestMedia.register granted this permission; denying it makes the screen finish and start
        // MainActivity.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        LockScreenActivity screen = create(new Intent(app, LockScreenActivity.class));
        assertTrue(screen.isFinishing());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void l2_buttonsAndSeekBarDriveTheService() throws Exception {
        LockScreenActivity screen = openFromScreenOff();
        // iconOf compares the resource the drawable came from.
        assertEquals(R.drawable.ic_lock_pause, iconOf(screen.playPauseButton));

        screen.playPauseButton.performClick();
        advance(300);
        assertFalse(service.isPlaying());
        assertEquals(R.drawable.ic_lock_play, iconOf(screen.playPauseButton));

        screen.playPauseButton.performClick();
        advance(300);
        assertTrue(service.isPlaying());
        assertEquals(R.drawable.ic_lock_pause, iconOf(screen.playPauseButton));

        screen.nextButton.performClick();
        await(() -> service.getQueuePosition() == 1);
        advance(300);
        assertEquals("Song 2 - Artist 2", screen.songTitleText.getText().toString());
        assertEquals(62000, screen.progressBar.getMax());

        screen.prevButton.performClick();
        await(() -> service.getQueuePosition() == 0);
        advance(300);
        assertEquals("Song 1 - Artist 1", screen.songTitleText.getText().toString());

        SeekBar bar = screen.progressBar;
        float y = bar.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // Down at the left padding, then move and up at half the width. With a maximum of 61000
        // that lands near 30000, and the 25000 to 36000 window leaves room for padding.
        touch(bar, down, MotionEvent.ACTION_DOWN, bar.getPaddingLeft(), y);
        touch(bar, down, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y);
        touch(bar, down, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y);
        advance(100);
        int target = bar.getProgress();
        assertTrue("dragged to " + target, target > 25000 && target < 36000);
        long position = service.position();
        // The service must have moved to within 1 s of where the bar was released.
        assertTrue("seeked to " + position, Math.abs(position - target) < 1000);
    }

    @Test
    public void l3_menuTurnsTheLockScreenOff() {
        LockScreenActivity screen = openFromScreenOff();
        screen.popupMenuButton.performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Confirming the dialog finishes the screen and turns the lock-screen setting off.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        settle();
        assertTrue(screen.isFinishing());
        assertFalse(LockScreenSettings.getInstance(app).isEnabled());

        // Opened afterwards, the screen finishes at once, and no drawer_layout view is ever set.
        LockScreenActivity again = create(new Intent(app, LockScreenActivity.class));
        assertTrue(again.isFinishing());
        assertNull(again.findViewById(R.id.drawer_layout));
    }

    private static int iconOf(ImageView view) {
        // Reads the resource id the drawable was created from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static void touch(SeekBar bar, long downTime, int action, float x, float y) {
        // All three events share downTime, so the bar takes them as one gesture.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        bar.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Lets the service's threads, Glide and the main looper run until nothing changes for a moment. */
    private void settle() {
        for (int i = 0; i < 20; i++) {
            // Runs Rx actions already due without moving rxClock, then the due looper messages.
            rxClock.triggerActions();
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    /** Advances the looper clock and the Rx clock together in steps. */
    private void advance(long ms) {
        // Steps of 50 ms that move the looper and Rx clocks by the same amount, so timed messages
        // and Rx ticks stay in order. For example, advance(120) steps 50, 50 and 20.
        for (long t = 0; t < ms; t += 50) {
            long step = Math.min(50, ms - t);
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
            rxClock.advanceTimeBy(step, TimeUnit.MILLISECONDS);
            sleep(5);
        }
        settle();
    }

    private void await(Callable<Boolean> condition) throws Exception {
        // About 3 s of real time without moving either clock.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            rxClock.triggerActions();
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        assertTrue("condition not met", condition.call());
    }

    private void awaitAdvancing(Callable<Boolean> condition) throws Exception {
        // Moves only the looper clock, up to 60 × 50 = 3000 ms, with no real sleep and no Rx time.
        for (int i = 0; i < 60 && !condition.call(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue("condition not met", condition.call());
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
