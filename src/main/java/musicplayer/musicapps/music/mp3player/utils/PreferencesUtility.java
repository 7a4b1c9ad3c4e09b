package musicplayer.musicapps.music.mp3player.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings in the default shared preferences.
 */
public final class PreferencesUtility {
    private static final String KEY_LANGUAGE = "language";

    private final SharedPreferences preferences;

    private PreferencesUtility(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static PreferencesUtility getInstance(Context context) {
        return new PreferencesUtility(context);
    }

    /**
     * The chosen language tag; empty for the system's language.
     */
    public String getLanguage() {
        return preferences.getString(KEY_LANGUAGE, "");
    }
}
