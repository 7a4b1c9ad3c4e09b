package musicplayer.musicapps.music.mp3player.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * When each song was last played, in SQLite (lastplayed.db, table lastplayed: song_id,
 * time_played in ms).
 */
public final class LastPlayedStore {
    private static final LastPlayedStore instance = new LastPlayedStore();

    private Helper helper;

    private LastPlayedStore() {
    }

    public static LastPlayedStore getInstance() {
        return instance;
    }

    private synchronized SQLiteDatabase db(Context context) {
        Context app = context.getApplicationContext();
        if (helper == null || helper.context != app) {
            helper = new Helper(app);
        }
        return helper.getWritableDatabase();
    }

    public void addSong(Context context, long songId) {
        db(context).execSQL("INSERT OR REPLACE INTO lastplayed (song_id, time_played) VALUES (?, ?)",
                new Object[] { songId, System.currentTimeMillis() });
    }

    private static final class Helper extends SQLiteOpenHelper {
        final Context context;

        Helper(Context context) {
            super(context, "lastplayed.db", null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE lastplayed (song_id INTEGER PRIMARY KEY, time_played INTEGER NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
