package musicplayer.musicapps.music.mp3player.utils;

import android.content.Context;
import android.util.Log;

/**
 * Player events (where a command came from and what it did). No analytics service is reached
 * from here: they are logged.
 */
public final class FirebaseHelper {
    private static final String TAG = "FirebaseHelper";

    private FirebaseHelper() {
    }

    public static void logEvent(Context context, String event, String value) {
        Log.i(TAG, event + " / " + value);
    }
}
