package musicplayer.musicapps.music.mp3player.storage;

import android.content.Context;

import java.io.File;

public final class StorageUtils {
    private StorageUtils() {
    }

    /**
     * The folder for edited album art on the app's external storage, ending with a separator.
     */
    public static String getArtworkDirPath(Context context) {
        return new File(context.getExternalFilesDir(null), "artwork").getAbsolutePath() + File.separator;
    }
}
