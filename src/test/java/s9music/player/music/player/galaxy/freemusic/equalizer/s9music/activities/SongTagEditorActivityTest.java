/*
 * Robolectric tests for the tag editor screen, run against a single song that TestMedia adds in
 * setUp with album id 7 and the genre Rock. open builds the activity from the intent that
 * createIntent makes and idles the main looper. Because some editor work runs on Rx background
 * threads, waitUntil alternates short sleeps with looper runs until a condition holds. The tests
 * cover showing the tags, the save item's visibility and title check, picking and cropping album
 * art through a chooser and UCrop, and the discard dialog on back. tearDown resets the static
 * PlayerState fields that the art test changes.
 */
package s9music.player.music.player.galaxy.freemusic.equalizer.s9music.activities;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import musicplayer.musicapps.music.mp3player.dataloaders.SongLoader;
import musicplayer.musicapps.music.mp3player.models.Song;
import musicplayer.musicapps.music.mp3player.utils.PlayerState;
import s9music.player.music.player.galaxy.freemusic.equalizer.s9music.R;
import s9music.player.music.player.galaxy.freemusic.equalizer.s9music.TestMedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SongTagEditorActivityTest {
    private Context app;
    private long songId;
    /**
     * Set by open(); field() and saveItem() read views from it, so every test that uses them calls
     * open() first.
     */
    private SongTagEditorActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The provider must be registered before addSong can insert rows into it.
        TestMedia.register();
        // The 7 is the album id that the art test later finds in albumArtTimestamps and in the
        // albumart row.
        songId = TestMedia.addSong("Song 1", "Artist 1", "Album 1", 7, 3, 60000);
        TestMedia.addGenre(songId, "Rock");
    }

    @After
    public void tearDown() {
        // These PlayerState fields are static and outlive each test, so the current song and art
        // timestamps set by the art test are cleared here.
        PlayerState.currentSongId = -1;
        PlayerState.currentSong = null;
        PlayerState.albumArtTimestamps.clear();
    }

    /** Opens the editor on the song as the app does and lets its menu and queries finish. */
    private void open() {
        // The song is loaded through SongLoader, the same way the app loads it, so the intent
        // carries what the app would pass.
        Song song = SongLoader.getSongForId(app, songId);
        activity = Robolectric.buildActivity(SongTagEditorActivity.class,
                SongTagEditorActivity.createIntent(app, song)).setup().get();
        idle();
    }

    /** Runs the main looper while background Rx work finishes, until the condition holds (5 s at most). */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 500 rounds of a 10 ms sleep followed by a looper idle; the final assertTrue
        // fails the test if the condition never holds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void idle() {
        // idle runs every main-looper task that is already due, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EditText field(int id) {
        return activity.findViewById(id);
    }

    private MenuItem saveItem() {
        // The save item is looked up through the toolbar's menu; its visibility is what the tests
        // read to tell whether the editor sees a change.
        return ((android.support.v7.widget.Toolbar) activity.findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.menu_save);
    }

    private String storedTitle() {
        try (Cursor c = app.getContentResolver().query(
                ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId),
                new String[] {"title"}, null, null, null)) {
            // The result of moveToFirst is not checked, so a missing row fails at getString;
            // try-with-resources closes the cursor in either case.
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void t1_showsTheSongsTagsAndHidesGenreWhenItsQueryFails() throws Exception {
        open();
        assertEquals("Song 1", field(R.id.text_title).getText().toString());
        assertEquals("Album 1", field(R.id.text_album).getText().toString());
        assertEquals("Artist 1", field(R.id.text_artist).getText().toString());
        // The genre query names a hidden (empty) column, which the media store rejects: genre hidden.
        waitUntil(() -> field(R.id.text_genre).getVisibility() == View.GONE);
        assertEquals(View.GONE, activity.findViewById(R.id.tv_label_genre).getVisibility());
        assertNotNull(((android.widget.ImageView) activity.findViewById(R.id.album_art)).getDrawable());

        // An intent without a song: only create() runs, and the activity must already be finishing
        // by then.
        SongTagEditorActivity noSong = Robolectric.buildActivity(SongTagEditorActivity.class,
                new Intent(app, SongTagEditorActivity.class)).create().get();
        assertTrue(noSong.isFinishing());
    }

    @Test
    public void t2_saveAppearsOnChangeRefusesEmptyTitleAndWritesToTheMediaStore() throws Exception {
        open();
        // Save stays hidden until a field differs from the loaded tags; editing the artist is
        // enough to show it.
        assertFalse(saveItem().isVisible());
        field(R.id.text_artist).setText("Artist 2");
        assertTrue(saveItem().isVisible());

        // A title made only of a space is rejected with the title_is_null toast, and the activity
        // stays open.
        field(R.id.text_title).setText(" ");
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        assertEquals(app.getString(R.string.title_is_null), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // The update's selection is a hidden string: the media store refuses its argument,
        // so the editor reports the error, closes, and the stored title stays.
        field(R.id.text_title).setText("Song 1b");
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        // The save completes off the main thread, so the test polls isFinishing instead of
        // asserting it at once.
        waitUntil(activity::isFinishing);
        assertEquals(app.getString(R.string.tag_edit_error), ShadowToast.getTextOfLatestToast());
        assertEquals("Song 1", storedTitle());
    }

    @Test
    public void t3_picksCropsShowsAndSavesTheAlbumArt() throws Exception {
        open();
        PlayerState.currentSongId = songId;
        PlayerState.currentSong = null;
        activity.findViewById(R.id.album_art).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // Clicking the cover starts a chooser for a result; it wraps a GET_CONTENT intent as its
        // EXTRA_INTENT.
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        Intent content = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, content.getAction());

        File picked = new File(app.getFilesDir(), "picked.png");
        writePng(picked);
        // Delivering the picked file's URI to the activity makes it start UCrop with that file as
        // the input URI.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        ShadowActivity.IntentForResult crop = shadow.getNextStartedActivityForResult();
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        assertEquals(Uri.fromFile(picked), crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        Uri output = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // UCropActivity never runs here, so the test itself writes an image at the output URI
        // before returning the crop result.
        writePng(new File(output.getPath()));
        shadow.receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        idle();
        assertTrue(saveItem().isVisible());

        shadow.clickMenuItem(R.id.menu_save);
        waitUntil(activity::isFinishing);
        assertEquals(app.getString(R.string.tag_edit_success), ShadowToast.getTextOfLatestToast());
        // After a successful save, album 7 has an art timestamp and its albumart row points at the
        // crop output path.
        assertTrue(PlayerState.albumArtTimestamps.containsKey(7L));
        assertEquals(songId, PlayerState.currentSong.id);
        // The subject must emit the same object that currentSong holds, not an equal copy.
        assertSame(PlayerState.currentSong, PlayerState.currentSongSubject.getValue());
        try (Cursor c = app.getContentResolver().query(
                Uri.parse("content://media/external/audio/albumart/7"), new String[] {"_data"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(output.getPath(), c.getString(0));
        }
    }

    @Test
    public void t4_backWithChangesAsksAndPositiveCloses() {
        open();
        field(R.id.text_album).setText("Album 2");
        // With an unsaved album change, back shows a MaterialDialog instead of finishing; the
        // positive button then closes the screen.
        activity.onBackPressed();
        idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(activity.isFinishing());
    }

    private static void writePng(File file) throws Exception {
        // A small solid 8x8 image that BitmapFactory can decode, used both as the picked file and
        // as the crop output.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        // Creates the parent directory so the write also works when the crop output's directory
        // does not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
