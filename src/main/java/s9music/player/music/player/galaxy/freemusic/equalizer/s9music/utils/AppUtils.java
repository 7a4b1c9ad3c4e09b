package s9music.player.music.player.galaxy.freemusic.equalizer.s9music.utils;

import android.content.Context;

public final class AppUtils {
    private AppUtils() {
    }

    /** Whether the permissions the player needs (reading the music) are granted. */
    public static boolean hasPermissions(Context context) {
        return PermissionUtils.hasStoragePermission(context);
    }
}
