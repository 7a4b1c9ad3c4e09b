package s9music.player.music.player.galaxy.freemusic.equalizer.s9music;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import s9music.player.music.player.galaxy.freemusic.equalizer.s9music.activities.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, its host here (README: `mvn -q test -Dtest=AppStart`). It does
 * the host's part only: the media store with a few songs, the storage permission, the service that
 * Android would create for the app's bind, and the launch of MainActivity. It then plays the songs
 * through the service and prints what the screen and the service show.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long[] ids = TestMedia.registerWithSongs(3);
        MusicService musicService = Robolectric.buildService(MusicService.class).create().get();
        IBinder binder = musicService.onBind(new Intent(app, MusicService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class), binder);
        IMusicService service = IMusicService.Stub.asInterface(binder);

        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView queue = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        service.open(ids, 0, -1L, 0);
        service.play();
        // The service works on its own threads; the main looper delivers its broadcasts.
        for (int i = 0; i < 100 && queue.getAdapter().getCount() < ids.length; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        System.out.println("Screen (" + screen.getClass().getSimpleName() + ") lists the queue:");
        for (int i = 0; i < queue.getAdapter().getCount(); i++) {
            System.out.println("  " + queue.getAdapter().getItem(i));
        }
        System.out.println("Service: " + (service.isPlaying() ? "playing " : "paused ") + service.getTrackName()
                + " by " + service.getArtistName() + " (" + service.getAlbumName() + "), "
                + (service.getQueuePosition() + 1) + " of " + service.getQueueSize() + ", "
                + service.position() + " of " + service.duration() + " ms");
    }
}
