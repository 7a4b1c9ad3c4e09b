package musicplayer.musicapps.music.mp3player.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * The favourite songs, kept as a set of file paths in their own shared preferences.
 */
public class FavouriteChecker {
    private static final String PREFS = "favourites";
    private static final String KEY_PATHS = "paths";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized boolean isFavourite(Context context, String path) {
        return !TextUtils.isEmpty(path) && prefs(context).getStringSet(KEY_PATHS, new HashSet<>()).contains(path);
    }

    /**
     * Adds the path to the favourites, or removes it when it is there; returns whether it is now a
     * favourite.
     */
    public static synchronized boolean toggleFavourite(Context context, String path) {
        // The stored set must not be modified in place, so it is copied.
        Set<String> paths = new HashSet<>(prefs(context).getStringSet(KEY_PATHS, new HashSet<>()));
        boolean favourite = paths.add(path);
        if (!favourite) {
            paths.remove(path);
        }
        prefs(context).edit().putStringSet(KEY_PATHS, paths).apply();
        return favourite;
    }
}
