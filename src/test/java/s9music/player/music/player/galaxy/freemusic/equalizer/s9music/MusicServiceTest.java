/*
 * Runs MusicService end to end under Robolectric. Each test builds the service, binds it through
 * IMusicService, and drives it with AIDL calls, start intents, broadcasts, media-session callbacks
 * and audio-focus changes. It then checks the queue, playback state, sent broadcasts, the
 * notification, stored counts and restored state. RxJava's io and single schedulers run work in
 * place on the calling thread, and the new-thread scheduler is idleClock. The service still has
 * threads of its own, so settle, advance and await mix looper idling with short real sleeps, and
 * playQueue and awaitPlaying build on them.
 */
package s9music.player.music.player.galaxy.freemusic.equalizer.s9music;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MusicService bound through IMusicService (or started with intents) on songs of the media
 * stand-in: Song i is "Song i" by "Artist a" on "Album a" (a = 1 for odd i, 2 for even), 60 + i s.
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {
    /**
     * Prefix of most action strings the service takes as commands and sends as broadcasts, e.g.
     * PKG + ".togglepause" or PKG + ".metachanged".
     */
    private static final String PKG = "s9music.player.music.player.galaxy.freemusic.equalizer.s9music";
    /**
     * Only s9 moves this clock, first to 299 s and then to 300 s, to find the moment the service
     * stops itself.
     */
    private final TestScheduler idleClock = new TestScheduler();
    private Application app;
    private ServiceController<MusicService> controller;
    private MusicService service;
    private IMusicService stub;
    /**
     * Song ids in insert order: ids[0] is "Song 1" (61000 ms) and ids[3] is "Song 4" (64000 ms).
     */
    private long[] ids;

    @Before
    public void setUp() {
        // Background work runs in place; the idle timer's scheduler is driven by the test.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        RxJavaPlugins.setSingleSchedulerHandler(s -> Schedulers.trampoline());
        // Without this the idle timer would wait in real time, and s9 could not reach its 300 s
        // mark.
        RxJavaPlugins.setNewThreadSchedulerHandler(s -> idleClock);
        app = RuntimeEnvironment.getApplication();
        // The four songs exist before start() creates the service.
        ids = TestMedia.registerWithSongs(4);
        start();
    }

    @After
    public void tearDown() {
        // Destroying first lets the service shut down while the test schedulers are still
        // installed. The reset then clears every handler, so the next test starts from RxJava's
        // defaults.
        controller.destroy();
        RxJavaPlugins.reset();
    }

    /**
     * Runs only onCreate, not onStartCommand, and binds by calling onBind directly. asInterface on
     * a binder in the same process gives back the local stub, so every stub call runs straight on
     * the service. s7 calls this again after destroy to stand for a restart.
     */
    private void start() {
        controller = Robolectric.buildService(MusicService.class).create();
        service = controller.get();
        stub = IMusicService.Stub.asInterface(service.onBind(new Intent(app, MusicService.class)));
        settle();
    }

    /** Lets the service's threads and the main looper run for a moment of real time. */
    private void settle() {
        // About 200 ms of real time in all. idle runs only messages that are already due and never
        // moves the looper clock; advance does that.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    /** Advances the clock by ms in steps, letting the service's threads work in between. */
    private void advance(long ms) {
        // Steps of at most 250 ms: advance(1000) idles four times 250 ms, and advance(300) idles
        // 250 ms and then 50 ms. The 3 ms sleeps give the service's threads a chance to answer
        // timed messages before the next step.
        for (long t = 0; t < ms; t += 250) {
            ShadowLooper.idleMainLooper(Math.min(250, ms - t), TimeUnit.MILLISECONDS);
            sleep(3);
        }
        settle();
    }

    private void await(Callable<Boolean> condition) throws Exception {
        // Polls up to 300 times with 10 ms sleeps, about 3 s of real time, without moving the
        // looper clock. The final check turns a timeout into a "condition not met" failure.
        for (int i = 0; i < 300 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        assertTrue("condition not met", condition.call());
    }

    /** Advances the clock 100 ms at a time until the condition holds (at most 10 s). */
    private void advanceUntil(Callable<Boolean> condition) throws Exception {
        // At most 100 steps of advance(100), which is 10 s of looper time.
        for (int i = 0; i < 100 && !condition.call(); i++) {
            advance(100);
        }
        assertTrue("condition not met", condition.call());
    }

    /**
     * Wraps InterruptedException as unchecked, so the loops and lambdas above need no throws
     * clause.
     */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * position indexes ids, the whole four-song list.
     */
    private void playQueue(int position) throws Exception {
        stub.open(ids, position, -1L, 0);
        stub.play();
        awaitPlaying(position);
    }

    /**
     * song indexes ids, not the queue. After s12 removes ids[0], awaitPlaying(1) still means
     * ids[1], which sits at queue position 0.
     */
    private void awaitPlaying(int song) throws Exception {
        // Checks the audio id as well as isPlaying, because right after a skip the previous track
        // can still report playing. The 300 ms advance then lets work the service posted with a
        // delay run.
        await(() -> stub.isPlaying() && stub.getAudioId() == ids[song]);
        advance(300);
    }

    private void command(String action) {
        // Delivered through onStartCommand with flags 0 and start id 1, carrying
        // "Sender"="Notification".
        controller.withIntent(new Intent(action).setClass(app, MusicService.class)
                .putExtra("Sender", "Notification")).startCommand(0, 1);
        settle();
    }

    private List<Intent> broadcasts(String action) {
        // The shadow's broadcast list grows over the whole test, so this returns every match so
        // far, in send order.
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private MediaSessionCompat session() throws Exception {
        // Read by reflection because the service keeps its session in a private field.
        return (MediaSessionCompat) field(service, MusicService.class, "mediaSession");
    }

    /** The callback the service gave its media session, as the platform session holds it. */
    private android.media.session.MediaSession.Callback sessionCallback() throws Exception {
        // The platform session keeps a wrapper in mCallback, and the wrapper keeps the Callback in
        // its own mCallback. Calling that Callback acts as a media controller would.
        Object platform = session().getMediaSession();
        Object handler = field(platform, platform.getClass(), "mCallback");
        return (android.media.session.MediaSession.Callback) field(handler, handler.getClass(), "mCallback");
    }

    /** Reads the named field declared by type or one of its superclasses. */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        // Walks up the superclasses until the field is found, and rethrows NoSuchFieldException
        // only at the top class, whose superclass is null. owner may be null for a static field,
        // as in s7.
        for (Class<?> c = type; ; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /**
     * Opens the app's database file named db directly and binds id as the single query parameter.
     * Returns the first column of the first row, or -1 when no row matches; try-with-resources
     * closes the cursor and the database.
     */
    private long storedValue(String db, String sql, long id) {
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(app.getDatabasePath(db).getPath(), null, 0);
             Cursor c = database.rawQuery(sql, new String[] { String.valueOf(id) })) {
            return c.moveToFirst() ? c.getLong(0) : -1L;
        }
    }

    @Test
    public void s1_playsQueue() throws Exception {
        // Queue position 1 is ids[1], "Song 2": even, so Artist 2 and Album 2, lasting 60000 +
        // 2000 = 62000 ms.
        playQueue(1);
        assertEquals(1, stub.getQueuePosition());
        assertEquals("Song 2", stub.getTrackName());
        assertEquals("Artist 2", stub.getArtistName());
        assertEquals("Album 2", stub.getAlbumName());
        assertTrue(stub.getPath().endsWith("music/Song 2.mp3"));
        assertEquals(62000L, stub.duration());
        assertEquals("Song 2", stub.getCurrentSong().title);
        // seek returns the position it moved to.
        assertEquals(30000L, stub.seek(30000L));
        advance(1000);
        // After seeking to 30000 and 1000 ms of clock, the position must lie in [30000, 32000).
        assertTrue(stub.position() >= 30000L && stub.position() < 32000L);
        stub.pause();
        assertFalse(stub.isPlaying());
        // Stop clears the current track: the id becomes -1 and the track name null.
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
        // Queue index 3 is Song 4, lasting 64000 ms, so 65000 ms below passes its end.
        awaitPlaying(3);
        stub.setRepeatMode(2);
        advance(65000);
        awaitPlaying(0);
        // repeat current keeps the track at its end
        stub.setRepeatMode(1);
        // Song 1 lasts 61000 ms, so 62000 ms passes its end, and the id stays ids[0].
        advance(62000);
        assertEquals(ids[0], stub.getAudioId());
        // normal shuffle records the history and previous goes back through it
        stub.setRepeatMode(0);
        stub.setShuffleMode(1);
        stub.next();
        await(() -> stub.getQueuePosition() != 0 && stub.isPlaying());
        // The history holds the index that was left, 0.
        assertArrayEquals(new int[] { 0 }, stub.getQueueHistoryList());
        stub.prev(false);
        awaitPlaying(0);
        // Going back removes that entry, leaving the history empty.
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
        // The queue starts as [ids[0], ids[1]], playing index 0.
        stub.open(new long[] { ids[0], ids[1] }, 0, -1L, 0);
        stub.play();
        awaitPlaying(0);
        // The assertion below shows action 2 inserting after the current track, giving [0,3,1],
        // and action 3 appending at the end, giving [0,3,1,2].
        stub.enqueue(new long[] { ids[3] }, 2, -1L, 0);
        stub.enqueue(new long[] { ids[2] }, 3, -1L, 0);
        assertArrayEquals(new long[] { ids[0], ids[3], ids[1], ids[2] }, stub.getQueue());
        assertEquals(ids[3], stub.getNextAudioId());
        // Moving the last entry to the front gives [2,0,3,1]. The playing ids[0] shifts from 0 to
        // 1, and the queue position follows it.
        stub.moveQueueItem(3, 0);
        assertArrayEquals(new long[] { ids[2], ids[0], ids[3], ids[1] }, stub.getQueue());
        assertEquals(1, stub.getQueuePosition());
        // Returns how many entries with that id were removed: one.
        assertEquals(1, stub.removeTrack(ids[3]));
        // Position 0 holds ids[2], not ids[1], so nothing is removed. Id and position must both
        // match.
        assertFalse(stub.removeTrackAtPosition(ids[1], 0));
        assertTrue(stub.removeTrackAtPosition(ids[2], 0));
        assertArrayEquals(new long[] { ids[0], ids[1] }, stub.getQueue());
        // With [0,1] left, the playing ids[0] is back at position 0.
        assertEquals(0, stub.getQueuePosition());
        assertEquals(ids[1], stub.getQueueItemAtPosition(1));
        // a range reaching past both ends empties the queue
        assertEquals(2, stub.removeTracks(-1, 5));
        assertEquals(0, stub.getQueueSize());
        assertEquals(0, stub.getQueueHistorySize());
    }

    @Test
    public void s4_commands() throws Exception {
        playQueue(0);
        // The first togglepause arrives as a start command, the second as a broadcast with extra
        // "command".
        command(PKG + ".togglepause");
        assertFalse(stub.isPlaying());
        app.sendBroadcast(new Intent(PKG + ".musicservicecommand").putExtra("command", "togglepause"));
        awaitPlaying(0);
        // This action has a different prefix from PKG, and it still advances to ids[1].
        command("fmusicplayer.musicapps.music.mp3player.next");
        awaitPlaying(1);
        // a media key goes through MediaButtonIntentReceiver, which starts the service with the command
        Intent key = new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(app, MediaButtonIntentReceiver.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS));
        app.sendBroadcast(key);
        settle();
        // Robolectric only records services started by the receiver, so its intent, carrying
        // "command"="previous", is delivered by hand as start id 2.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("previous", started.getStringExtra("command"));
        controller.withIntent(started).startCommand(0, 2);
        awaitPlaying(0);
        sessionCallback().onPause();
        await(() -> !stub.isPlaying());
        sessionCallback().onPlay();
        awaitPlaying(0);
        // Headset unplug, state 0.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        await(() -> !stub.isPlaying());
        stub.play();
        awaitPlaying(0);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The listener passed with the service's last focus request. A transient loss pauses
        // playback and a gain resumes it.
        ShadowAudioManager.AudioFocusRequest focus = shadowOf(audio).getLastAudioFocusRequest();
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        await(() -> !stub.isPlaying());
        focus.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        awaitPlaying(0);
        command(PKG + ".shuffle");
        assertEquals(1, stub.getShuffleMode());
        // Setting repeat also turns shuffle back to 0.
        command(PKG + ".repeat");
        assertEquals(1, stub.getRepeatMode());
        assertEquals(0, stub.getShuffleMode());
        command(PKG + ".close_notification");
        assertFalse(stub.isPlaying());
        // A refresh sent as from a widget, start id 3. Within 300 ms a refresh broadcast has gone
        // out.
        controller.withIntent(new Intent(PKG + ".refresh").setClass(app, MusicService.class)
                .putExtra("Sender", "Widget")).startCommand(0, 3);
        advance(300);
        assertFalse(broadcasts(PKG + ".refresh").isEmpty());
        stub.play();
        awaitPlaying(0);
        // Stop returns the position to 0 even after the seek to 20000.
        stub.seek(20000L);
        command(PKG + ".stop");
        assertFalse(stub.isPlaying());
        assertEquals(0L, stub.position());
    }

    @Test
    public void s5_notificationAndMediaSession() throws Exception {
        playQueue(0);
        // The foreground notification appears only after some looper time, so the clock is moved
        // until it does.
        advanceUntil(() -> shadowOf(service).getLastForegroundNotification() != null);
        // contentView is a RemoteViews and is inflated into a FrameLayout to read its texts.
        View view = shadowOf(service).getLastForegroundNotification().contentView.apply(app, new FrameLayout(app));
        assertEquals("Song 1", ((TextView) view.findViewById(R.id.tv_text1)).getText().toString());
        assertEquals("Artist 1", ((TextView) view.findViewById(R.id.tv_text2)).getText().toString());
        // the session takes the newest update of each 200 ms: after a skip that is the metadata
        stub.next();
        // MediaSessionCompat's implementation keeps the last metadata and playback state set in
        // mMetadata and mPlaybackState.
        Object impl = field(session(), MediaSessionCompat.class, "mImpl");
        advanceUntil(() -> field(impl, impl.getClass(), "mMetadata") != null);
        MediaMetadataCompat metadata = (MediaMetadataCompat) field(impl, impl.getClass(), "mMetadata");
        assertEquals("Song 2", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("Album 2", metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
        assertEquals(62000L, metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        // The expected 2 and 4 match queue position 1 plus one, and the queue of four songs.
        assertEquals(2L, metadata.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER));
        assertEquals(4L, metadata.getLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS));
        PlaybackStateCompat state = (PlaybackStateCompat) field(impl, impl.getClass(), "mPlaybackState");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state.getState());
        stub.pause();
        advanceUntil(() -> ((PlaybackStateCompat) field(impl, impl.getClass(), "mPlaybackState")).getState()
                == PlaybackStateCompat.STATE_PAUSED);
        // a pause keeps the notification in the foreground
        assertFalse(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void s6_broadcastsCountPlays() throws Exception {
        playQueue(0);
        stub.next();
        awaitPlaying(1);
        List<Intent> meta = broadcasts(PKG + ".metachanged");
        // the first of each pair carries the "song" parcelable
        Intent last = meta.get(meta.size() - 2);
        assertEquals(ids[1], last.getLongExtra("id", -1L));
        assertEquals("Song 2", last.getStringExtra("track"));
        assertEquals("Artist 2", last.getStringExtra("artist"));
        assertEquals("Album 2", last.getStringExtra("album"));
        // Song 2 is on album 2.
        assertEquals(2L, last.getLongExtra("albumid", -1L));
        assertTrue(last.getBooleanExtra("playing", false));
        assertTrue(last.getStringExtra("path").endsWith("Song 2.mp3"));
        assertEquals("Song 2", ((Song) last.getParcelableExtra("song")).title);
        assertFalse(broadcasts(PKG + ".playstatechanged").isEmpty());
        assertFalse(broadcasts(PKG + ".queuechanged").isEmpty());
        // every metachanged (each is sent twice) counts a play of its song
        for (int song = 0; song < 2; song++) {
            int sent = 0;
            for (Intent intent : meta) {
                sent += intent.getLongExtra("id", -1L) == ids[song] ? 1 : 0;
            }
            assertEquals(sent / 2, storedValue("music.db", "SELECT count FROM playcount WHERE song_id=?", ids[song]));
        }
        // A play also stores a last-played time above 0.
        assertTrue(storedValue("music.db", "SELECT time_played FROM lastplayed WHERE song_id=?", ids[1]) > 0L);
    }

    @Test
    public void s7_restoresState() throws Exception {
        playQueue(2);
        stub.setRepeatMode(2);
        stub.setShuffleMode(1);
        stub.next();
        // The new position is the shuffled next track, and the history holds [2], the index that
        // was left.
        await(() -> stub.getQueuePosition() != 2 && stub.isPlaying());
        int position = stub.getQueuePosition();
        stub.seek(10000L);
        advance(1000);
        stub.pause();
        advance(300);
        long seek = stub.position();
        // Unbind, settle, then destroy, so whatever the service saves on the way down is written
        // before the restart.
        service.onUnbind(new Intent());
        settle();
        controller.destroy();
        ((List<?>) field(null, MusicService.class, "playHistory")).clear();
        start();
        await(() -> stub.getAudioId() == ids[position]);
        advance(300);
        assertArrayEquals(ids, stub.getQueue());
        assertEquals(position, stub.getQueuePosition());
        assertEquals(2, stub.getRepeatMode());
        assertEquals(1, stub.getShuffleMode());
        assertArrayEquals(new int[] { 2 }, stub.getQueueHistoryList());
        // The restored position equals the one saved while paused, and playback is not resumed.
        assertEquals(seek, stub.position());
        assertFalse(stub.isPlaying());
    }

    @Test
    public void s8_sleepTimer() throws Exception {
        playQueue(0);
        // A 1000 ms timer; moving the clock until playback stops is enough.
        stub.setSleepTimer(1000L);
        assertTrue(stub.isPlaying());
        advanceUntil(() -> !stub.isPlaying());
        // at the end of the current track: playback stops once the track is over
        stub.play();
        awaitPlaying(0);
        stub.setSleepTimer(-1L);
        long remaining = stub.getSleepTimerRemaining();
        // Song 1 lasts 61000 ms and has barely played, so more than 50 s remain.
        assertTrue(remaining > 50000L);
        // Still playing 1000 ms before the remaining time ends, and stopped 1000 ms after it.
        advance(remaining - 1000);
        assertTrue(stub.isPlaying());
        advance(2000);
        assertFalse(stub.isPlaying());
    }

    @Test
    public void s9_idleShutdownScreenOffUserPresent() throws Exception {
        playQueue(0);
        // Screen off while playing makes the service start LockScreenActivity.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        settle();
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, LockScreenActivity.class), lock.getComponent());
        shadowOf((android.app.KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        settle();
        assertFalse(broadcasts(PKG + ".user_present").isEmpty());
        stub.pause();
        service.onUnbind(new Intent());
        settle();
        // Only idleClock moves here. Paused and unbound, the service has not stopped itself at 299
        // s, and it has at 300 s.
        idleClock.advanceTimeBy(299, TimeUnit.SECONDS);
        settle();
        assertFalse(shadowOf(service).isStoppedBySelf());
        idleClock.advanceTimeBy(1, TimeUnit.SECONDS);
        settle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void s10_opensFiles() throws Exception {
        stub.openFile(new java.io.File(app.getFilesDir(), "music/Song 2.mp3").getPath());
        assertArrayEquals(new long[] { ids[1] }, stub.getQueue());
        assertEquals("Song 2", stub.getTrackName());
        stub.stop();
        stub.openFile(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + ids[2]);
        assertArrayEquals(new long[] { ids[2] }, stub.getQueue());
        assertEquals("Song 3", stub.getTrackName());
        stub.stop();
        // A Files URI differs from the audio URI that TestMedia registered, so ShadowMediaPlayer
        // needs its own media info to prepare it. 64000 ms matches Song 4.
        android.net.Uri file = android.net.Uri.parse(MediaStore.Files.getContentUri("external") + "/" + ids[3]);
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(app, file),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(64000, 0));
        stub.openFile(file.toString());
        assertArrayEquals(new long[] { ids[3] }, stub.getQueue());
        assertEquals("Song 4", stub.getTrackName());
        assertEquals(64000L, stub.duration());
    }

    @Test
    public void s11_scrobblesWithSession() throws Exception {
        List<ScrobbleQuery> sent = LastFmClient.getInstance(app).getSentScrobbles();
        playQueue(0);
        // With no session stored, finishing Song 1 leaves the count unchanged.
        advance(62000);
        awaitPlaying(1);
        assertEquals(sent.size(), LastFmClient.getInstance(app).getSentScrobbles().size());
        // Storing a session key makes later plays scrobble.
        app.getSharedPreferences(LastfmUserSession.PREFERENCES, 0).edit()
                .putString(LastfmUserSession.KEY_SESSION, "key").commit();
        stub.next();
        awaitPlaying(2);
        // Song 3 lasts 63000 ms, so 64000 ms passes its end. It is odd, hence "Artist 1".
        advance(64000);
        List<ScrobbleQuery> now = LastFmClient.getInstance(app).getSentScrobbles();
        assertEquals(sent.size() + 1, now.size());
        assertEquals("Song 3", now.get(now.size() - 1).track);
        assertEquals("Artist 1", now.get(now.size() - 1).artist);
    }

    @Test
    public void s12_trackErrorAndTrackEnd() throws Exception {
        playQueue(0);
        // the media server dies: 2 s later the failed track is reported and leaves the queue
        Object holder = field(service, MusicService.class, "player");
        Object player = field(holder, holder.getClass(), "player");
        shadowOf((MediaPlayer) field(player, player.getClass(), "mediaPlayer")).invokeErrorListener(100, 0);
        // 2500 ms covers the 2 s delay before the report.
        advance(2500);
        assertEquals("Song 1", broadcasts(PKG + ".trackerror").get(0).getStringExtra("trackname"));
        assertArrayEquals(new long[] { ids[1], ids[2], ids[3] }, stub.getQueue());
        // a track that ends before its successor is prepared: the wake lock taken at its end is
        // released once the next track is chosen
        awaitPlaying(1);
        // Song 2 lasts 62000 ms, so 1500 ms from 61000 passes its end and leads to ids[2].
        stub.seek(61000L);
        advance(1500);
        awaitPlaying(2);
        assertFalse(((PowerManager.WakeLock) field(service, MusicService.class, "wakeLock")).isHeld());
    }
}
