package musicplayer.musicapps.music.mp3player;

import android.content.Context;

/**
 * The player buttons and the seek bar of the screens, over MusicPlayer.
 */
public final class PlaybackControls {
    private PlaybackControls() {
    }

    public static long position() {
        return MusicPlayer.position();
    }

    public static void seekTo(int position) {
        MusicPlayer.seek(position);
    }

    public static void playOrPause() {
        MusicPlayer.playOrPause();
    }

    public static void next(Context context) {
        MusicPlayer.next();
    }

    /** force goes back a track even when the current one has played for a while. */
    public static void previous(Context context, boolean force) {
        MusicPlayer.previous(force);
    }
}
