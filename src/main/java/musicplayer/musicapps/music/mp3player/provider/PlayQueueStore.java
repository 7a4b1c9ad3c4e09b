/*
 * Saves the play queue and its shuffle history to StoreDatabase and reads them back. saveQueue
 * writes both lists, numbering each row by its list index in idx. loadQueue and loadHistory sort
 * by idx to rebuild the same order. loadHistory needs the loaded queue's size so it can drop
 * history positions that no longer point into that queue.
 */
package musicplayer.musicapps.music.mp3player.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import musicplayer.musicapps.music.mp3player.playback.QueueItem;
import musicplayer.musicapps.music.mp3player.utils.AlbumArtUtils;

/**
 * The saved play queue and shuffle history (StoreDatabase's tables queue and history).
 */
public final class PlayQueueStore {
    private static final PlayQueueStore instance = new PlayQueueStore();

    private PlayQueueStore() {
    }

    public static PlayQueueStore getInstance() {
        return instance;
    }

    /**
     * Replaces the saved queue; a null history clears the saved one.
     */
    public void saveQueue(Context context, List<QueueItem> queue, List<Integer> history) {
        SQLiteDatabase db = StoreDatabase.get(context);
        // All deletes and inserts share one transaction. If anything throws before
        // setTransactionSuccessful, endTransaction rolls back and the previous queue and history
        // stay intact.
        db.beginTransaction();
        try {
            db.delete("queue", null, null);
            db.delete("history", null, null);
            // One ContentValues is reused, and each row puts the same five keys again, so every
            // insert carries only the current entry.
            ContentValues values = new ContentValues(5);
            for (int i = 0; i < queue.size(); i++) {
                QueueItem item = queue.get(i);
                // idx holds the list order, which loadQueue sorts by.
                values.put("idx", i);
                values.put("track_id", item.id);
                values.put("source_id", item.sourceId);
                // The enum's number is stored; fromValue maps it back and turns any unknown number
                // into NA.
                values.put("source_type", item.sourceType.value);
                values.put("source_position", item.position);
                db.insert("queue", null, values);
            }
            if (history != null) {
                // Cleared because the queue columns would otherwise ride along into the history
                // inserts.
                values.clear();
                for (int i = 0; i < history.size(); i++) {
                    values.put("idx", i);
                    // Each history value is a queue position, not a song id, which is why
                    // loadHistory bounds it by the queue size.
                    values.put("position", history.get(i));
                    db.insert("history", null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<QueueItem> loadQueue(Context context) {
        ArrayList<QueueItem> queue = new ArrayList<>();
        // try-with-resources closes the cursor even if building a QueueItem throws.
        try (Cursor c = StoreDatabase.get(context).query("queue", new String[] { "track_id", "source_id", "source_type", "source_position" },
                null, null, null, null, "idx")) {
            while (c.moveToNext()) {
                queue.add(new QueueItem(c.getLong(0), c.getLong(1), AlbumArtUtils.SourceType.fromValue(c.getInt(2)), c.getInt(3)));
            }
        }
        return queue;
    }

    /**
     * The saved history without positions that lie outside a queue of queueSize entries.
     */
    public LinkedList<Integer> loadHistory(Context context, int queueSize) {
        LinkedList<Integer> history = new LinkedList<>();
        // Filtering happens in the query itself. With queueSize 3, saved positions 0, 5, 2 come
        // back as 0, 2 in their saved order.
        try (Cursor c = StoreDatabase.get(context).query("history", new String[] { "position" },
                "position >= 0 AND position < ?", new String[] { String.valueOf(queueSize) }, null, null, "idx")) {
            while (c.moveToNext()) {
                history.add(c.getInt(0));
            }
        }
        return history;
    }
}
