package s9music.player.music.player.galaxy.freemusic.equalizer.s9music;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;
import musicplayer.musicapps.music.mp3player.lastfmapi.LastFmClient;
import musicplayer.musicapps.music.mp3player.lastfmapi.models.LastfmUserSession;
import musicplayer.musicapps.music.mp3player.lastfmapi.models.ScrobbleQuery;
import musicplayer.musicapps.music.mp3player.models.Song;
import s9music.player.music.player.galaxy.freemusic.equalizer.s9music.activities.LockScreenActivity;
import s9music.player.music.player.galaxy.freemusic.equalizer.s9music.helpers.MediaButtonIntentReceiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MusicService bound through IMusicService (or started with intents) on songs of the media
 * stand-in: Song i is "Song i" by "Artist a" on "Album a" (a = 1 for odd i, 2 for even), 60 + i s.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
    private static final String PKG = "s9music.player.music.player.galaxy.freemusic.equalizer.s9music";
    private final TestScheduler idleClock = new TestScheduler();
    private Application app;
    private ServiceController<MusicService> controller;
    private MusicService service;
    private IMusicService stub;
    private long[] ids;

    @Before
    public void setUp() {
        // Background work runs in place; the idle timer's scheduler is driven by the test.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setSingleSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setNewThreadSchedulerHandler(s -> idleClock);
        app = RuntimeEnvironment.getApplication();
        ids = TestMedia.registerWithSongs(4);
        start();
    }

    @After
    public void tearDown() {
        controller.destroy();
        RxJavaPlugins.reset();
    }

    private void start() {
        controller = Robolectric.buildService(MusicService.class).create();
        service = controller.get();
        stub = IMusicService.Stub.asInterface(service.onBind(new Intent(app, MusicService.class)));
        settle();
    }

    /** Lets the service's threads and the main looper run for a moment of real time. */
    private void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    /** Advances the clock by ms in steps, letting the service's threads work in between. */
    private void advance(long ms) {
        for (long t = 0; t < ms; t += 250) {
            ShadowLooper.idleMainLooper(Math.min(250, ms - t), TimeUnit.MILLISECONDS);
            sleep(3);
        }
        settle();
    }

    private void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        assertTrue("condition not met", condition.call());
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    private void playQueue(int position) throws Exception {
        stub.open(ids, position, -1L, 0);
        stub.play();
        awaitPlaying(position);
    }

    private void awaitPlaying(int song) throws Exception {
        await(() -> stub.isPlaying() && stub.getAudioId() == ids[song]);
        advance(300);
    }

    private void command(String action) {
        controller.withIntent(new Intent(action).setClass(app, MusicService.class)
                .putExtra("Sender", "Notification")).startCommand(0, 1);
        settle();
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private MediaControllerCompat sessionController() throws Exception {
        Field field = MusicService.class.getDeclaredField("mediaSession");
        field.setAccessible(true);
        return ((MediaSessionCompat) field.get(service)).getController();
    }

    private long storedValue(String db, String sql, long id) {
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(app.getDatabasePath(db).getPath(), null, 0);
             Cursor c = database.rawQuery(sql, new String[] { String.valueOf(id) })) {
            return c.moveToFirst() ? c.getLong(0) : -1L;
        }
    }

    @Test
    public void s1_playsQueue() throws Exception {
        playQueue(1);
        assertEquals(1, stub.getQueuePosition());
        assertEquals("Song 2", stub.getTrackName());
        assertEquals("Artist 2", stub.getArtistName());
        assertEquals("Album 2", stub.getAlbumName());
        assertTrue(stub.getPath().endsWith("music/Song 2.mp3"));
        assertEquals(62000L, stub.duration());
        assertEquals("Song 2", stub.getCurrentSong().title);
        assertEquals(30000L, stub.seek(30000L));
        advance(1000);
        assertTrue(stub.position() >= 30000L && stub.position() < 32000L);
        stub.pause();
        assertFalse(stub.isPlaying());
        stub.stop();
        assertEquals(-1L, stub.getAudioId());
        assertEquals(null, stub.getTrackName());
    }

    @Test
    public void s2_nextPreviousRepeatShuffle() throws Exception {
        playQueue(0);
        stub.next();
        awaitPlaying(1);
        stub.prev(false);
        awaitPlaying(0);
        // previous from the first track wraps to the last; a track's end advances (repeat all wraps)
        stub.prev(true);
        awaitPlaying(3);
        stub.setRepeatMode(2);
        advance(65000);
        awaitPlaying(0);
        // repeat current keeps the track at its end
        stub.setRepeatMode(1);
        advance(62000);
        assertEquals(ids[0], stub.getAudioId());
        // normal shuffle records the history and previous goes back through it
        stub.setRepeatMode(0);
        stub.setShuffleMode(1);
        stub.next();
        await(() -> stub.getQueuePosition() != 0 && stub.isPlaying());
        assertArrayEquals(new int[] { 0 }, stub.getQueueHistoryList());
        stub.prev(false);
        awaitPlaying(0);
        assertEquals(0, stub.getQueueHistorySize());
        // play on an empty queue turns to auto shuffle over the whole library
        stub.removeTracks(0, 3);
        assertEquals(0, stub.getQueueSize());
        stub.play();
        await(() -> stub.isPlaying() && stub.getShuffleMode() == 2 && stub.getAudioId() != -1L);
        assertEquals(7, stub.getQueueSize());
    }

    @Test
    public void s3_editsQueue() throws Exception {
        stub.open(new long[] { ids[0], ids[1] }, 0, -1L, 0);
        stub.play();
        awaitPlaying(0);
        stub.enqueue(new long[] { ids[3] }, 2, -1L, 0);
        stub.enqueue(new long[] { ids[2] }, 3, -1L, 0);
        assertArrayEquals(new long[] { ids[0], ids[3], ids[1], ids[2] }, stub.getQueue());
        assertEquals(ids[3], stub.getNextAudioId());
        stub.moveQueueItem(3, 0);
        assertArrayEquals(new long[] { ids[2], ids[0], ids[3], ids[1] }, stub.getQueue());
        assertEquals(1, stub.getQueuePosition());
        assertEquals(1, stub.removeTrack(ids[3]));
        assertFalse(stub.removeTrackAtPosition(ids[1], 0));
        assertTrue(stub.removeTrackAtPosition(ids[2], 0));
        assertArrayEquals(new long[] { ids[0], ids[1] }, stub.getQueue());
        assertEquals(0, stub.getQueuePosition());
        assertEquals(ids[1], stub.getQueueItemAtPosition(1));
        // a range reaching past both ends empties the queue
        assertEquals(2, stub.removeTracks(-1, 5));
        assertEquals(0, stub.getQueueSize());
        assertEquals(0, stub.getQueueHistorySize());
    }
}
