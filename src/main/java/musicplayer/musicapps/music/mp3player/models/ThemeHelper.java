package musicplayer.musicapps.music.mp3player.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import s9music.player.music.player.galaxy.freemusic.equalizer.s9music.R;

/**
 * The app's theme choices, kept in the default shared preferences:
 * "dark_theme" (dark or light theme), "accent_color" (a user-picked accent colour)
 * and "custom_theme" (a custom theme replaces the stock colours).
 */
public class ThemeHelper {
    public static final String KEY_DARK_THEME = "dark_theme";
    public static final String KEY_ACCENT_COLOR = "accent_color";
    public static final String KEY_CUSTOM_THEME = "custom_theme";

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isLightTheme(Context context) {
        return !prefs(context).getBoolean(KEY_DARK_THEME, false);
    }

    public static boolean hasAccentColor(Context context) {
        return prefs(context).contains(KEY_ACCENT_COLOR);
    }

    public static boolean hasCustomAccent(Context context) {
        return hasAccentColor(context);
    }

    public static int getAccentColor(Context context) {
        return prefs(context).getInt(KEY_ACCENT_COLOR,
                ContextCompat.getColor(context, R.color.colorAccentDarkTheme));
    }

    public static boolean usesCustomTheme(Context context) {
        return prefs(context).getBoolean(KEY_CUSTOM_THEME, false);
    }
}
