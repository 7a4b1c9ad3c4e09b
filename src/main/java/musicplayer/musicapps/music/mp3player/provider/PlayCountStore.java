package musicplayer.musicapps.music.mp3player.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * How often each song was played, in SQLite (playcount.db, table playcount: song_id, count).
 */
public final class PlayCountStore {
    private static final PlayCountStore instance = new PlayCountStore();

    private Helper helper;

    private PlayCountStore() {
    }

    public static PlayCountStore getInstance() {
        return instance;
    }

    private synchronized SQLiteDatabase db(Context context) {
        Context app = context.getApplicationContext();
        if (helper == null || helper.context != app) {
            helper = new Helper(app);
        }
        return helper.getWritableDatabase();
    }

    public void increasePlayCount(Context context, long songId) {
        SQLiteDatabase db = db(context);
        Object[] args = new Object[] { songId };
        db.execSQL("INSERT OR IGNORE INTO playcount (song_id, count) VALUES (?, 0)", args);
        db.execSQL("UPDATE playcount SET count = count + 1 WHERE song_id = ?", args);
    }

    private static final class Helper extends SQLiteOpenHelper {
        final Context context;

        Helper(Context context) {
            super(context, "playcount.db", null, 1);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE playcount (song_id INTEGER PRIMARY KEY, count INTEGER NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
