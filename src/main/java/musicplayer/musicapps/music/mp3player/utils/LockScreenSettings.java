/*
 * Stores one flag in the private "lock_screen" preferences: it reads true until disable() writes
 * false, and nothing here sets it back.
 */
package musicplayer.musicapps.music.mp3player.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Whether the player shows over the lock screen (on until the user turns it off).
 */
public final class LockScreenSettings {
    private static final String PREFS = "lock_screen";
    private static final String KEY_ENABLED = "enabled";

    private final SharedPreferences prefs;

    private LockScreenSettings(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static LockScreenSettings getInstance(Context context) {
        // A new wrapper on each call; all of them read and write the same preferences file.
        return new LockScreenSettings(context);
    }

    public boolean isEnabled() {
        return prefs.getBoolean(KEY_ENABLED, true);
    }

    public void disable() {
        // apply() saves in the background, but isEnabled() sees the new value at once.
        prefs.edit().putBoolean(KEY_ENABLED, false).apply();
    }
}
