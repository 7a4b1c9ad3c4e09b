/*
 * Tells whether READ_EXTERNAL_STORAGE is granted; the write permission is not checked, so a grant
 * of read alone returns true.
 */
package s9music.player.music.player.galaxy.freemusic.equalizer.s9music.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public final class PermissionUtils {
    private PermissionUtils() {
    }

    public static boolean hasStoragePermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }
}
