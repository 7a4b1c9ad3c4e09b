package musicplayer.musicapps.music.mp3player.utils;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import musicplayer.musicapps.music.mp3player.PlaybackControls;

/**
 * Streams read from the player for the screens.
 */
public final class MusicLoader {
    private static final long POSITION_INTERVAL = 500;
    private static final MusicLoader INSTANCE = new MusicLoader();

    private MusicLoader() {
    }

    public static MusicLoader getInstance() {
        return INSTANCE;
    }

    /** The playing track's position in ms, every 500 ms while something plays. */
    public Observable<Long> positionUpdates() {
        return Observable.interval(0, POSITION_INTERVAL, TimeUnit.MILLISECONDS)
                .filter(tick -> PlayerManager.isPlaying)
                .map(tick -> PlaybackControls.position());
    }
}
