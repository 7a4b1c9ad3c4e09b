package musicplayer.musicapps.music.mp3player.utils;

import android.content.Context;

import musicplayer.musicapps.music.mp3player.models.ThemeHelper;

public final class ATEUtils {
    private ATEUtils() {
    }

    /**
     * The theme engine's config key for the chosen theme.
     */
    public static String getATEKey(Context context) {
        return ThemeHelper.isLightTheme(context) ? "light_theme" : "dark_theme";
    }
}
