// Stand-in for Android's media provider (authority "media", android.provider.MediaStore), which
// Robolectric does not have. Backed by SQLite in the app's own database; selections and their
// arguments go through to SQLite as the real provider passes them (SQLiteQueryBuilder, not strict).
package mediastore;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaStoreStandIn extends ContentProvider {
    public static final String AUTHORITY = "media";

    private static final int AUDIO = 1, AUDIO_ID = 2, AUDIO_GENRES = 3, ALBUMS = 4, ALBUMS_ID = 5,
            GENRES = 6, GENRES_ID = 7, GENRE_MEMBERS = 8, FILES = 9, FILES_ID = 10, ALBUMART = 11,
            ALBUMART_ID = 12, FS_ID = 13;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "external/audio/media", AUDIO);
        MATCHER.addURI(AUTHORITY, "external/audio/media/#", AUDIO_ID);
        MATCHER.addURI(AUTHORITY, "external/audio/media/#/genres", AUDIO_GENRES);
        MATCHER.addURI(AUTHORITY, "external/audio/albums", ALBUMS);
        MATCHER.addURI(AUTHORITY, "external/audio/albums/#", ALBUMS_ID);
        MATCHER.addURI(AUTHORITY, "external/audio/genres", GENRES);
        MATCHER.addURI(AUTHORITY, "external/audio/genres/#", GENRES_ID);
        MATCHER.addURI(AUTHORITY, "external/audio/genres/#/members", GENRE_MEMBERS);
        MATCHER.addURI(AUTHORITY, "external/file", FILES);
        MATCHER.addURI(AUTHORITY, "external/file/#", FILES_ID);
        MATCHER.addURI(AUTHORITY, "external/audio/albumart", ALBUMART);
        MATCHER.addURI(AUTHORITY, "external/audio/albumart/#", ALBUMART_ID);
        MATCHER.addURI(AUTHORITY, "external/fs_id", FS_ID);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "media_standin.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // files holds every file; audio is its media_type 2 part, albums group audio.
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                        + " _display_name TEXT, title TEXT, artist TEXT, album TEXT, album_id INTEGER,"
                        + " artist_id INTEGER, duration INTEGER, track INTEGER, year INTEGER,"
                        + " is_music INTEGER, media_type INTEGER, mime_type TEXT,"
                        + " bucket_display_name TEXT, date_added INTEGER)");
                db.execSQL("CREATE VIEW audio AS SELECT * FROM files WHERE media_type=2");
                // This view has only _id, album, artist, maxyear, minyear and numsongs, whereas
                // the real albums table also has columns such as album_art, so a projection naming
                // one of those makes SQLite fail here.
                db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, artist,"
                        + " MAX(year) AS maxyear, MIN(year) AS minyear, COUNT(*) AS numsongs"
                        + " FROM audio GROUP BY album_id");
                db.execSQL("CREATE TABLE audio_genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
                db.execSQL("CREATE TABLE audio_genres_map (audio_id INTEGER, genre_id INTEGER)");
                db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, _data TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /**
     * Builds the table and the URI's own condition (its id as the first argument) for a match;
     * writes go to the tables, as SQLite views take no writes.
     */
    private static SQLiteQueryBuilder builder(Uri uri, boolean write, String[] args, String[][] outArgs) {
        final int match = MATCHER.match(uri);
        String table, where = null, idWhere = "_id=?";
        switch (match) {
            case AUDIO: case AUDIO_ID:
                table = write ? "files" : "audio";
                where = write ? "media_type=2" : null;
                break;
            case AUDIO_GENRES:
                table = "audio_genres";
                idWhere = "_id IN (SELECT genre_id FROM audio_genres_map WHERE audio_id=?)";
                break;
            case ALBUMS: case ALBUMS_ID:
                table = "albums";
                break;
            case GENRES: case GENRES_ID:
                table = "audio_genres";
                break;
            case GENRE_MEMBERS:
                table = "audio_genres_map";
                idWhere = "genre_id=?";
                break;
            case FILES: case FILES_ID:
                table = "files";
                break;
            case ALBUMART: case ALBUMART_ID:
                table = "album_art";
                idWhere = "album_id=?";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        final boolean hasId = match == AUDIO_ID || match == AUDIO_GENRES || match == ALBUMS_ID
                || match == GENRES_ID || match == GENRE_MEMBERS || match == FILES_ID || match == ALBUMART_ID;
        final String id = hasId ? uri.getPathSegments().get(match == FILES_ID ? 2 : 3) : null;
        if (hasId) {
            where = where == null ? idWhere : where + " AND " + idWhere;
        }
        final SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table);
        if (where != null) {
            qb.appendWhere(where);
        }
        outArgs[0] = prepend(id, args);
        return qb;
    }

    private static String[] prepend(String id, String[] args) {
        if (id == null) {
            return args;
        }
        final int n = args == null ? 0 : args.length;
        final String[] all = new String[n + 1];
        all[0] = id;
        if (n > 0) {
            System.arraycopy(args, 0, all, 1, n);
        }
        return all;
    }

    /**
     * No permission is checked here, unlike the real provider, which throws SecurityException to a
     * caller lacking the storage read permission.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        if (MATCHER.match(uri) == FS_ID) {
            // The real provider answers the card's volume id; here one per database file.
            final MatrixCursor c = new MatrixCursor(new String[] { "fsid" });
            c.addRow(new Object[] { getContext().getDatabasePath("media_standin.db").hashCode() });
            return c;
        }
        final String[][] args = new String[1][];
        final Cursor c = builder(uri, false, selectionArgs, args)
                .query(helper.getReadableDatabase(), projection, selection, args[0], null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final int match = MATCHER.match(uri);
        final SQLiteDatabase db = helper.getWritableDatabase();
        final ContentValues v = new ContentValues(values);
        final long id;
        if (match == AUDIO) {
            if (!v.containsKey("media_type")) {
                v.put("media_type", MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO);
            }
            id = db.insert("files", null, v);
        } else if (match == FILES) {
            id = db.insert("files", null, v);
        } else if (match == GENRES) {
            id = db.insert("audio_genres", null, v);
        } else if (match == GENRE_MEMBERS) {
            v.put("genre_id", Long.parseLong(uri.getPathSegments().get(3)));
            id = db.insert("audio_genres_map", null, v);
        } else if (match == ALBUMART) {
            id = db.replace("album_art", null, v) < 0 ? -1 : v.getAsLong("album_id");
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (id < 0) {
            return null;
        }
        final Uri newUri = ContentUris.withAppendedId(uri, id);
        notifyChange(match, newUri);
        return newUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final String[][] args = new String[1][];
        final int count = builder(uri, true, selectionArgs, args)
                .update(helper.getWritableDatabase(), values, selection, args[0]);
        if (count > 0) {
            notifyChange(MATCHER.match(uri), uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final String[][] args = new String[1][];
        final int count = builder(uri, true, selectionArgs, args)
                .delete(helper.getWritableDatabase(), selection, args[0]);
        if (count > 0) {
            notifyChange(MATCHER.match(uri), uri);
        }
        return count;
    }

    private void notifyChange(int match, Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        if (match == FILES || match == FILES_ID) {
            // Files include the audio rows: audio observers hear of it too.
            getContext().getContentResolver().notifyChange(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null);
        }
    }

    /** Opens the file in the row's _data (album art, audio or file rows). */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = null;
        try (Cursor c = query(uri, new String[] { "_data" }, null, null, null)) {
            if (c.moveToFirst()) {
                path = c.getString(0);
            }
        }
        if (path == null) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
