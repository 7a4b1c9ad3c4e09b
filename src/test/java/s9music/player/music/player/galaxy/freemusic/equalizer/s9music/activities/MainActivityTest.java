/*
 * Robolectric tests for the main screen. The first test binds a real MusicService through the
 * shadow application, opens a three-song queue at position 1 over the AIDL interface, and checks
 * that the screen's list shows all three titles while the shared PlayerState reports the second
 * song. The second test checks that the screen requests the read-storage permission first and
 * starts the service only after the permission result grants it. tearDown destroys the service
 * controller when a test created one and always resets the Rx scheduler overrides.
 */
package s9music.player.music.player.galaxy.freemusic.equalizer.s9music.activities;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import musicplayer.musicapps.music.mp3player.utils.PlayerState;
import s9music.player.music.player.galaxy.freemusic.equalizer.s9music.IMusicService;
import s9music.player.music.player.galaxy.freemusic.equalizer.s9music.MusicService;
import s9music.player.music.player.galaxy.freemusic.equalizer.s9music.TestMedia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Only the queue test assigns this, so it is still null after the permission test, which is
     * why tearDown checks it.
     */
    private ServiceController<MusicService> serviceController;

    @After
    public void tearDown() {
        if (serviceController != null) {
            serviceController.destroy();
        }
        // RxJavaPlugins handlers are static, so without this reset the trampoline schedulers set
        // in one test would stay in force for later tests in the same JVM.
        RxJavaPlugins.reset();
    }

    @Test
    public void listsThePlayingQueueAndKeepsThePlayingSong() throws Exception {
        // Trampoline runs io and single work on the calling thread, so the queue and song loading
        // happen while this thread idles the looper below.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setSingleSchedulerHandler(s -> Schedulers.trampoline());
        long[] ids = TestMedia.registerWithSongs(3);
        serviceController = Robolectric.buildService(MusicService.class).create();
        IBinder binder = serviceController.get().onBind(new Intent(app, MusicService.class));
        // Registers the binder so that the activity's bindService call receives this service
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), binder);

        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // getNextStartedService consumes the start intent recorded during setup, so a later call
        // would not see it again.
        assertEquals(MusicService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        IMusicService service = IMusicService.Stub.asInterface(binder);
        // Opens the queue at position 1, so the song expected to play afterwards is ids[1].
        service.open(ids, 1, -1L, 0);
        service.play();
        // The list is read as the first child of the content root, so this depends on the screen's
        // layout putting the ListView there.
        ListView queue = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // Polls at most 100 rounds until the list holds 3 items and the playing song is ids[1]; if
        // that never happens, the asserts below fail and show the state that was reached.
        for (int i = 0; i < 100 && (queue.getCount() < 3 || PlayerState.currentSongId != ids[1]); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        String[] titles = new String[queue.getCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = (String) queue.getItemAtPosition(i);
        }
        assertArrayEquals(new String[] {"Song 1", "Song 2", "Song 3"}, titles);
        assertEquals(ids[1], PlayerState.currentSongId);
    }

    @Test
    public void asksForTheStoragePermissionBeforeStartingTheService() {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(screen);
        // Before any grant, the first requested permission must be read storage, and no service
        // may have been started yet.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadow.getLastRequestedPermission().requestedPermissions[0]);
        assertNull(shadowOf(app).getNextStartedService());

        // The grant is recorded before the result is delivered, so any permission check made
        // inside the callback sees it as granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode,
                shadow.getLastRequestedPermission().requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(MusicService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
