/*
 * Keeps a single shared instance that stamps a song with the current time in StoreDatabase.
 */
package musicplayer.musicapps.music.mp3player.provider;

import android.content.Context;

/**
 * When each song was last played (StoreDatabase's table lastplayed).
 */
public final class LastPlayedStore {
    private static final LastPlayedStore instance = new LastPlayedStore();

    private LastPlayedStore() {
    }

    public static LastPlayedStore getInstance() {
        return instance;
    }

    public void addSong(Context context, long songId) {
        // INSERT OR REPLACE on the song_id primary key keeps one row per song and overwrites the
        // old time. The time is wall-clock milliseconds.
        StoreDatabase.get(context).execSQL("INSERT OR REPLACE INTO lastplayed (song_id, time_played) VALUES (?, ?)",
                new Object[] { songId, System.currentTimeMillis() });
    }
}
