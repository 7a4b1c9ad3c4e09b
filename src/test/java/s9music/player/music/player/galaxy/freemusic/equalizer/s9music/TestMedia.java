// Test support for mediastore.MediaStoreStandIn, the stand-in for Android's media provider.
package s9music.player.music.player.galaxy.freemusic.equalizer.s9music;

import android.Manifest;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import mediastore.MediaStoreStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test support: registers the media provider stand-in, grants the storage permissions and fills
 * songs whose files exist on disk and which Robolectric's MediaPlayer can prepare and play.
 */
public final class TestMedia {
    private TestMedia() {
    }

    /** Registers MediaStoreStandIn for authority "media" and grants READ/WRITE_EXTERNAL_STORAGE. */
    public static MediaStoreStandIn register() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStoreStandIn.AUTHORITY);
    }

    /** register() and n songs "Song 1".."Song n" (album 1 for odd, 2 for even; 60 s + i s). Returns their ids. */
    public static long[] registerWithSongs(int n) {
        register();
        long[] ids = new long[n];
        for (int i = 1; i <= n; i++) {
            long album = 2 - i % 2;
            ids[i - 1] = addSong("Song " + i, "Artist " + album, "Album " + album, album, album, 60000 + i * 1000);
        }
        return ids;
    }

    /**
     * Writes files/music/&lt;title&gt;.mp3, inserts its audio row (is_music=1) and gives ShadowMediaPlayer
     * its duration for the path and for its content URI. Returns the song id.
     */
    public static long addSong(String title, String artist, String album, long albumId, long artistId,
                               int durationMs) {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "music/" + title + ".mp3");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, 0, 0 });
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        ContentValues v = new ContentValues();
        v.put("_data", file.getAbsolutePath());
        v.put("_display_name", file.getName());
        v.put("title", title);
        v.put("artist", artist);
        v.put("album", album);
        v.put("album_id", albumId);
        v.put("artist_id", artistId);
        v.put("duration", durationMs);
        v.put("is_music", 1);
        v.put("mime_type", "audio/mpeg");
        v.put("bucket_display_name", "music");
        Uri uri = app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return ContentUris.parseId(uri);
    }

    /** Gives the song a genre (a new genre row named name). Returns the genre id. */
    public static long addGenre(long songId, String name) {
        Application app = RuntimeEnvironment.getApplication();
        ContentValues v = new ContentValues();
        v.put("name", name);
        Uri genre = app.getContentResolver().insert(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, v);
        long genreId = ContentUris.parseId(genre);
        v = new ContentValues();
        v.put("audio_id", songId);
        app.getContentResolver().insert(MediaStore.Audio.Genres.Members.getContentUri("external", genreId), v);
        return genreId;
    }
}
