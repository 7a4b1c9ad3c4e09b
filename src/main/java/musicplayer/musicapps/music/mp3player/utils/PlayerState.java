package musicplayer.musicapps.music.mp3player.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.subjects.BehaviorSubject;
import musicplayer.musicapps.music.mp3player.models.Song;

/**
 * What the screens share about the player: the playing song and, per album id, when its art was
 * last changed (used as the Glide signature so an edited cover is not served from the cache).
 */
public class PlayerState {
    public static final Map<Long, Long> albumArtTimestamps = new ConcurrentHashMap<>();

    public static volatile long currentSongId = -1;
    public static volatile Song currentSong;
    public static final BehaviorSubject<Song> currentSongSubject = BehaviorSubject.create();
}
