/*
 * Keeps a single shared instance that increments a song's play counter in StoreDatabase.
 */
package musicplayer.musicapps.music.mp3player.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * How often each song was played (StoreDatabase's table playcount).
 */
public final class PlayCountStore {
    private static final PlayCountStore instance = new PlayCountStore();

    private PlayCountStore() {
    }

    public static PlayCountStore getInstance() {
        return instance;
    }

    public void increasePlayCount(Context context, long songId) {
        SQLiteDatabase db = StoreDatabase.get(context);
        Object[] args = new Object[] { songId };
        // Creates the row with count 0 only when the song has none; OR IGNORE leaves an existing
        // count untouched.
        db.execSQL("INSERT OR IGNORE INTO playcount (song_id, count) VALUES (?, 0)", args);
        // Then adds one in both cases, so a first play ends at 1 and a song at 4 moves to 5.
        db.execSQL("UPDATE playcount SET count = count + 1 WHERE song_id = ?", args);
    }
}
