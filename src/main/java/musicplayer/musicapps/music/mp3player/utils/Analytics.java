package musicplayer.musicapps.music.mp3player.utils;

import android.content.Context;
import android.util.Log;

/**
 * Usage events and screens. No analytics service is reached from here: they are logged.
 */
public final class Analytics {
    private static final String TAG = "Analytics";

    private Analytics() {
    }

    public static void logEvent(Context context, String category, String action) {
        Log.i(TAG, "event " + category + " / " + action);
    }

    public static void logScreen(Context context, String screen) {
        Log.i(TAG, "screen " + screen);
    }
}
