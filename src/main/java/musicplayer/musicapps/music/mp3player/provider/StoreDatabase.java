package musicplayer.musicapps.music.mp3player.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The database of the play queue, play count and last played stores (music.db): table queue holds
 * the queue entries in order, history the played queue positions in order, playcount how often
 * each song was played, lastplayed when each song was last played (ms).
 */
final class StoreDatabase extends SQLiteOpenHelper {
    private static StoreDatabase instance;

    private final Context context;

    private StoreDatabase(Context context) {
        super(context, "music.db", null, 1);
        this.context = context;
    }

    static synchronized SQLiteDatabase get(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new StoreDatabase(app);
        }
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE queue (idx INTEGER, track_id INTEGER, source_id INTEGER, source_type INTEGER, source_position INTEGER)");
        db.execSQL("CREATE TABLE history (idx INTEGER, position INTEGER)");
        db.execSQL("CREATE TABLE playcount (song_id INTEGER PRIMARY KEY, count INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE lastplayed (song_id INTEGER PRIMARY KEY, time_played INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
