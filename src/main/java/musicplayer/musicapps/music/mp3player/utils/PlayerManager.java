package musicplayer.musicapps.music.mp3player.utils;

import android.content.Intent;

import java.util.Map;

import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;
import musicplayer.musicapps.music.mp3player.models.Song;

/**
 * The player's state as streams. The screens push each metachanged / playstatechanged / refresh /
 * playlistchanged broadcast of MusicService into broadcasts; init() turns them into isPlaying,
 * playStateChanges and songChanges (the "playing" and "song" extras).
 */
public final class PlayerManager {
    public static volatile boolean isPlaying;
    public static final Subject<Boolean> playStateChanges = PublishSubject.<Boolean>create().toSerialized();
    public static final Subject<Intent> broadcasts = PublishSubject.<Intent>create().toSerialized();
    /** The playing song; the same stream the tag editor updates after editing it. */
    public static final Subject<Song> songChanges = PlayerState.currentSongSubject;
    /** Album id to the time its art last changed (the tag editor's album art timestamps). */
    public static final Map<Long, Long> albumArtVersions = PlayerState.albumArtTimestamps;

    private static Disposable feed;

    private PlayerManager() {
    }

    /** Starts turning broadcasts into the state streams; later calls do nothing. */
    public static synchronized void init() {
        if (feed != null) {
            return;
        }
        feed = broadcasts.subscribe(intent -> {
            if (intent.hasExtra("playing")) {
                isPlaying = intent.getBooleanExtra("playing", false);
                playStateChanges.onNext(isPlaying);
            }
            Song song = intent.getParcelableExtra("song");
            if (song != null) {
                PlayerState.currentSongId = song.id;
                PlayerState.currentSong = song;
                songChanges.onNext(song);
            }
        });
    }
}
