package musicplayer.musicapps.music.mp3player.utils;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;

import java.util.Locale;

/**
 * Album art URIs, the queue's source types and small helpers shared by the player screens.
 */
public final class AlbumArtUtils {
    private static final Uri ALBUM_ART_URI = Uri.parse("content://media/external/audio/albumart");

    /**
     * Where a queue entry was added from; value is what travels through IMusicService.
     */
    public enum SourceType {
        NA(0), SONGS(1), ALBUM(2), ARTIST(3), PLAYLIST(4);

        public final int value;

        SourceType(int value) {
            this.value = value;
        }

        public static SourceType fromValue(int value) {
            for (SourceType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return NA;
        }
    }

    private AlbumArtUtils() {
    }

    public static Uri getAlbumArtUri(long albumId) {
        return ContentUris.withAppendedId(ALBUM_ART_URI, albumId);
    }

    public static boolean isJellyBeanMR2OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean isLollipopOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isNougatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Seconds as "m:ss", or "h:mm:ss" from one hour on.
     */
    public static String formatDuration(Context context, long seconds) {
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.getDefault(), "%d:%02d", minutes, secs);
    }

    /**
     * The given colour at secondary emphasis (54% opacity), for tinting input lines.
     */
    public static int getTintColor(int color) {
        return Color.argb(0x8A, Color.red(color), Color.green(color), Color.blue(color));
    }
}
