/*
 * Looks up one track in the media store's external audio table by its id and turns the matching
 * row into a Song. It reads the row's columns by their position in PROJECTION.
 */
package musicplayer.musicapps.music.mp3player.dataloaders;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import musicplayer.musicapps.music.mp3player.models.Song;

/**
 * Reads songs from the media store.
 */
public class SongLoader {
    /**
     * Order matters: getSongForId reads the row by index, so 0 is the id, 6 the duration and 8 the
     * file path. Adding or reordering entries must shift those indexes too.
     */
    private static final String[] PROJECTION = new String[] {
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.TRACK,
            MediaStore.Audio.Media.DATA
    };

    /**
     * The song with this id, or null when the media store has none.
     */
    public static Song getSongForId(Context context, long id) {
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                PROJECTION, MediaStore.Audio.Media._ID + "=?", new String[] {String.valueOf(id)}, null);
        // A null cursor from the resolver is treated like a missing song.
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Column 7 is passed as the track number, but Song keeps no such field, and play count
            // is always 0 because the query has no such column.
            return new Song(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2), cursor.getString(3),
                    cursor.getString(4), cursor.getString(5), cursor.getInt(6), cursor.getInt(7), 0,
                    cursor.getString(8));
        } finally {
            // Runs on the early null return as well, so the cursor is released on every path.
            cursor.close();
        }
    }
}
