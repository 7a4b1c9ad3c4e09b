package s9music.player.music.player.galaxy.freemusic.equalizer.s9music;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.util.TimingLogger;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import com.bumptech.glide.request.target.NotificationTarget;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Random;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import musicplayer.musicapps.music.mp3player.AppState;
import musicplayer.musicapps.music.mp3player.lastfmapi.LastFmClient;
import musicplayer.musicapps.music.mp3player.lastfmapi.models.LastfmUserSession;
import musicplayer.musicapps.music.mp3player.lastfmapi.models.ScrobbleQuery;
import musicplayer.musicapps.music.mp3player.models.Song;
import musicplayer.musicapps.music.mp3player.playback.QueueItem;
import musicplayer.musicapps.music.mp3player.playback.ScheduledHandler;
import musicplayer.musicapps.music.mp3player.provider.LastPlayedStore;
import musicplayer.musicapps.music.mp3player.provider.PlayCountStore;
import musicplayer.musicapps.music.mp3player.provider.PlayQueueStore;
import musicplayer.musicapps.music.mp3player.rx.RxUtils;
import musicplayer.musicapps.music.mp3player.utils.AlbumArtUtils;
import musicplayer.musicapps.music.mp3player.utils.AppIntents;
import musicplayer.musicapps.music.mp3player.utils.DebugLog;
import musicplayer.musicapps.music.mp3player.utils.FirebaseHelper;
import musicplayer.musicapps.music.mp3player.utils.RemoteViewsHelper;

import s9music.player.music.player.galaxy.freemusic.equalizer.s9music.activities.LockScreenActivity;
import s9music.player.music.player.galaxy.freemusic.equalizer.s9music.helpers.MediaButtonIntentReceiver;
import s9music.player.music.player.galaxy.freemusic.equalizer.s9music.utils.PermissionUtils;

import com.zjsoft.funnyad.effects.DensityUtils;

import tv.danmaku.ijk.media.player.AndroidMediaPlayer;
import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Implements ScheduledHandler.Callback so that every message sent to dbHandler arrives in
 * handleMessage below on dbThread. Most queue and cursor state is guarded by the service's own
 * monitor through synchronized blocks and methods, while messengers is guarded separately by lock;
 * PlaybackHandler and PlayerHolder reach back into the service through weak references.
 */
@SuppressLint("NewApi")
public class MusicService extends Service implements ScheduledHandler.Callback {
    private static final String TAG = "MusicPlaybackService";

    /**
     * Actions accepted from broadcasts by commandReceiver and from service intents by
     * onStartCommand; both paths end in handleCommand. Notification buttons built by
     * buildActionIntent send TOGGLEPAUSE, NEXT, PREVIOUS_FORCE and CLOSE_NOTIFICATION to the
     * service directly, and the delete intent sends NOTIFICATION_DELETE.
     */
    private static final String SERVICECMD = "s9music.player.music.player.galaxy.freemusic.equalizer.s9music.musicservicecommand";
    private static final String TOGGLEPAUSE_ACTION = "s9music.player.music.player.galaxy.freemusic.equalizer.s9music.togglepause";
    private static final String PAUSE_ACTION = "s9music.player.music.player.galaxy.freemusic.equalizer.s9music.pause";
    private static final String STOP_ACTION = "s9music.player.music.player.galaxy.freemusic.equalizer.s9music.stop";
    private static final String NEXT_ACTION = "fmusicplayer.musicapps.music.mp3player.next";
    private static final String PREVIOUS_ACTION = "s9music.player.music.player.galaxy.freemusic.equalizer.s9music.previous";
    private static final String PREVIOUS_FORCE_ACTION = "s9music.player.music.player.galaxy.freemusic.equalizer.s9music.previous.force";
    private static final String REPEAT_ACTION = "s9music.player.music.player.galaxy.freemusic.equalizer.s9music.repeat";
    private static final String SHUFFLE_ACTION = "s9music.player.music.player.galaxy.freemusic.equalizer.s9music.shuffle";
    /**
     * Action of the PendingIntent created in setupShutdownAlarm; onStartCommand treats it apart
     * from all other actions and only calls releaseIfIdle, which may stop the service.
     */
    private static final String SHUTDOWN = "s9music.player.music.player.galaxy.freemusic.equalizer.s9music.shutdown";
    private static final String NOTIFICATION_DELETE_ACTION = "s9music.player.music.player.galaxy.freemusic.equalizer.s9music.delete_notification";
    private static final String CLOSE_NOTIFICATION_ACTION = "s9music.player.music.player.galaxy.freemusic.equalizer.s9music.close_notification";
    private static final String REFRESH = "s9music.player.music.player.galaxy.freemusic.equalizer.s9music.refresh";
    private static final String USER_PRESENT_ACTION = "s9music.player.music.player.galaxy.freemusic.equalizer.s9music.user_present";
    private static final String TRACK_ERROR_ACTION = "s9music.player.music.player.galaxy.freemusic.equalizer.s9music.trackerror";

    /**
     * Change names passed to scheduleNotify. notifyChange sends each one as a broadcast action
     * limited to this package, except POSITION_CHANGED, which only updates the media session.
     */
    private static final String QUEUE_CHANGED = "s9music.player.music.player.galaxy.freemusic.equalizer.s9music.queuechanged";
    private static final String META_CHANGED = "s9music.player.music.player.galaxy.freemusic.equalizer.s9music.metachanged";
    private static final String PLAYSTATE_CHANGED = "s9music.player.music.player.galaxy.freemusic.equalizer.s9music.playstatechanged";
    private static final String POSITION_CHANGED = "s9music.player.music.player.galaxy.freemusic.equalizer.s9music.positionchanged";
    private static final String SHUFFLEMODE_CHANGED = "s9music.player.music.player.galaxy.freemusic.equalizer.s9music.shufflemodechanged";
    private static final String REPEATMODE_CHANGED = "s9music.player.music.player.galaxy.freemusic.equalizer.s9music.repeatmodechanged";
    private static final String QUEUE_RELOADED = "s9music.player.music.player.galaxy.freemusic.equalizer.s9music.queuereloaded";
    private static final String PLAYLIST_CHANGED = "s9music.player.music.player.galaxy.freemusic.equalizer.s9music.playlistchanged";

    /**
     * Values of the "command" extra; handleCommand reads that extra only when the action is
     * SERVICECMD.
     */
    private static final String CMD_NEXT = "next";
    private static final String CMD_PREVIOUS = "previous";
    private static final String CMD_TOGGLEPAUSE = "togglepause";
    private static final String CMD_PAUSE = "pause";
    private static final String CMD_PLAY = "play";
    private static final String CMD_STOP = "stop";

    /**
     * Values of the "Sender" extra. handleCommand uses them to choose which analytics event to
     * log, and a REFRESH whose sender is SENDER_WIDGET also triggers a brief foreground start.
     */
    private static final String EXTRA_SENDER = "Sender";
    private static final String SENDER_NOTIFICATION = "Notification";
    private static final String SENDER_SMALL_WIDGET = "SmallWidget";
    private static final String SENDER_STANDARD_WIDGET = "StandardWidget";
    private static final String SENDER_WIDGET = "Widget";

    private static final String NOTIFICATION_CHANNEL_ID = "music_player_music";

    /**
     * Values of repeatMode. restoreModes maps any other stored value back to REPEAT_NONE, and
     * getNextPosition reads them to decide whether to stay, wrap or stop.
     */
    private static final int REPEAT_NONE = 0;
    private static final int REPEAT_CURRENT = 1;
    private static final int REPEAT_ALL = 2;

    /**
     * Values of shuffleMode. SHUFFLE_NORMAL picks random tracks within the queue, weighted by
     * playHistory, while SHUFFLE_AUTO keeps filling the queue with random songs from the whole
     * library in allSongIds.
     */
    private static final int SHUFFLE_NONE = 0;
    private static final int SHUFFLE_NORMAL = 1;
    private static final int SHUFFLE_AUTO = 2;

    /**
     * enqueue inserts right after the current track only for this action value; any other value
     * appends to the end of the queue.
     */
    private static final int ENQUEUE_NEXT = 2;

    /**
     * Values of notificationMode. refreshNotificationMode itself only ever computes NONE or
     * FOREGROUND.
     */
    private static final int NOTIFY_MODE_NONE = 0;
    private static final int NOTIFY_MODE_FOREGROUND = 1;
    private static final int NOTIFY_MODE_BACKGROUND = 2;

    /**
     * Both are 300000 ms, five minutes: IDLE_DELAY is the wait before the shutdown alarm and the
     * idle timer fire, and NOTIFICATION_KEEP_ALIVE is how long after playback stops the
     * notification still counts as active.
     */
    private static final long IDLE_DELAY = 300000L;
    private static final long NOTIFICATION_KEEP_ALIVE = 300000L;
    /**
     * Cap on playHistory; adding an entry past 1000 drops the oldest one, in setQueuePosition and
     * in fillShuffleQueue.
     */
    private static final int MAX_HISTORY_SIZE = 1000;

    /**
     * Message code sent to registered messengers through broadcastMessage when stopPlayback goes
     * idle, or when the screen turns off while nothing plays and the notification is no longer
     * active.
     */
    public static final int PLAYBACK_STOPPED = 8192;

    /**
     * Codes for messages on dbHandler, all dispatched in handleMessage; they share one queue, so
     * an OPEN_CURRENT posted before a PLAY is handled first.
     */
    private static final int SET_NEXT = 100;
    private static final int OPEN_CURRENT = 101;
    private static final int DELAY_NOTIFY = 102;
    private static final int PLAY = 103;
    private static final int REFRESH_NOTIFICATION = 104;
    private static final int UPDATE_MEDIA_SESSION = 105;
    private static final int SLEEP = 110;
    private static final int RESTORE_QUEUE = 111;

    /**
     * Projection for songCursor. Because the cursor is queried with exactly this array, its column
     * indexes equal the array indexes, which the getters rely on when they index songValues with
     * songColumnIndex.
     */
    private static final String[] mediaColumns = new String[] { "_id", "artist", "album", "title", "_data", "mime_type", "album_id", "artist_id" };
    /**
     * Projection for albumCursor, read through albumValues and albumColumnIndex in the same way as
     * the song columns.
     */
    private static final String[] albumColumns = new String[] { "album", "artist", "maxyear" };
    private static final String[] songColumns = new String[] { "_id", "album_id", "title", "artist", "duration" };
    /**
     * Artist name that findArtistId searches for, to borrow an artist_id for the files
     * markAudioFormat tags as music.
     */
    static String unknownArtist = "<unknown>";
    /**
     * One generator shared by every caller; it records the values it returns, for queue starts,
     * normal shuffle and auto shuffle alike.
     */
    private static final Shuffler shuffler = new Shuffler();
    /**
     * Positions played before the current one, oldest first. Normal shuffle counts entries to
     * weight its choices and previous pops the last one; fillShuffleQueue stores library indexes
     * here instead. Being static, a single list is shared by every instance in the process.
     */
    private static LinkedList<Integer> playHistory = new LinkedList<>();
    private static DebugLog debugLog;
    /**
     * String values of the current song row, in mediaColumns order. An id column that is null is
     * stored as "-1" so that the Long.parseLong getters do not throw.
     */
    private final String[] songValues = new String[mediaColumns.length];
    private final HashMap<String, Integer> songColumnIndex = new HashMap<String, Integer>(mediaColumns.length);
    /**
     * String values of the current album row, in albumColumns order; all null when there is no
     * album cursor.
     */
    private final String[] albumValues = new String[albumColumns.length];
    private final HashMap<String, Integer> albumColumnIndex = new HashMap<String, Integer>(albumColumns.length);
    /**
     * Returned from onBind and onRebind; it forwards each call to this service.
     */
    private final IBinder binder = new ServiceStub(this);
    /**
     * The play queue. queuePos and nextPos index into it, and nearly every change to it is made
     * while holding the service monitor.
     */
    private final ArrayList<QueueItem> playlist = new ArrayList<QueueItem>(100);
    /**
     * Created asynchronously in onCreate, so it can still be null right after creation;
     * notifyChange and PlaybackHandler check for null before touching it.
     */
    private PlayerHolder player;
    /**
     * Path last handed to player.openPath; stopPlayback clears it.
     */
    private String currentPath;
    private boolean bound = false;
    /**
     * Whether the service treats playback as active. It is changed through setPlaying, which also
     * tracks played time and arms the shutdown timer when it becomes false; openQueue also clears
     * it directly.
     */
    private boolean playing = false;
    /**
     * True once handlePlay has really started the player. setPlaying compares it with playing, so
     * the second setPlaying(true) in handlePlay still counts as a change and schedules
     * PLAYSTATE_CHANGED even though playNow had already set playing to true.
     */
    private boolean startedPlayback = false;
    /**
     * Partial wake lock that is not reference counted. PlayerHolder.onCompletion acquires it for
     * at most 30 s when no next player is ready, and RELEASE_WAKELOCK releases it.
     */
    private PowerManager.WakeLock wakeLock;
    private AlarmManager alarmManager;
    /**
     * PendingIntent that restarts this service with SHUTDOWN; kept so scheduleShutdownTimer can
     * replace the alarm and cancelShutdownTimer and onDestroy can cancel it.
     */
    private PendingIntent shutdownIntent;
    /**
     * True while the shutdown alarm and the idle timer are pending; cancelShutdownTimer does
     * nothing when it is false.
     */
    private boolean shutdownScheduled;
    private int notificationMode = 0;
    /**
     * Time at which the notification was first built, used as its timestamp. Zero means it has not
     * been shown or was dismissed; while stopped, refreshNotificationMode keeps the foreground
     * notification only if this is nonzero.
     */
    private long notificationShownAt = 0L;
    /**
     * False between a media eject and the next mount; saveQueueState does nothing while it is
     * false, so the saved queue is not overwritten with an unreachable state.
     */
    private boolean mediaAvailable = true;
    /**
     * Set when a focus loss pauses active playback, so that regaining focus resumes it. User
     * pauses and stops clear it. While set, releaseIfIdle and onUnbind do not tear the service
     * down.
     */
    private boolean pausedByFocus = false;
    private boolean shutDown = false;
    private NotificationManagerCompat notifier;
    /**
     * Index of the current track in playlist, -1 when there is none.
     */
    private int queuePos = -1;
    /**
     * Index of the track prepared to follow the current one, -1 when none; PlaybackHandler moves
     * queuePos here when the player switches to the next track.
     */
    private int nextPos = -1;
    /**
     * Count of failed opens in openCurrentAndMaybeNext, kept across calls until a successful open
     * or a give-up resets it. restorePosition sets it to 20 so that a failed restore does not skip
     * to other tracks.
     */
    private int openRetries = 0;
    /**
     * Number of media mounts seen since creation, reported to clients through the binder.
     */
    private int mountCount = 0;
    private int shuffleMode = 0;
    private int repeatMode = 0;
    private PlayQueueStore playlistStore;
    /**
     * Latest start id from onStartCommand. stopSelf(lastStartId) stops the service only if no
     * newer start has arrived since.
     */
    private int lastStartId = -1;
    /**
     * Wall-clock time in ms at which the sleep timer pauses playback, -1 when it is off.
     */
    private long sleepTimerEnd = -1L;
    /**
     * Queue id of the track whose end the sleep timer waits for, -1 when the timer is a fixed
     * delay.
     */
    private long sleepTimerTrackId = -1L;
    /**
     * Set once restorePosition has scheduled a retry, so only one RESTORE_QUEUE is queued; a media
     * mount resets it.
     */
    private boolean reloadPending = false;
    /**
     * Monitor that guards messengers only, separate from the service monitor, so broadcasting to
     * clients does not wait on playback work.
     */
    private byte[] lock = new byte[0];
    private PlayCountStore playCountStore;
    /**
     * Every is_music id in the media store, loaded by loadAllSongIds for auto shuffle; null until
     * then.
     */
    private long[] allSongIds = null;
    private LastPlayedStore lastPlayedStore;
    /**
     * Storage card id from the media provider. It is saved with the queue and compared on load, so
     * a queue is only restored for the same card.
     */
    private int cardId;
    /**
     * Audio session whose effects were last opened, -1 before the first play; handlePlay reopens
     * the effects when the player's session differs from it.
     */
    private int lastEqualizerSession = -1;
    /**
     * Wall-clock time of the last change to not playing; isActiveForNotification measures the
     * keep-alive window from it.
     */
    private long lastStopTime;
    /**
     * Wall-clock second at which the current playing stretch began, -1 while not playing.
     */
    private long playStartTime;
    /**
     * Total seconds played, loaded from and saved to the "played_time" preference.
     */
    private long playedTime;
    /**
     * Both are read by getters on binder and notification threads and replaced on dbThread. Only
     * row 0 is ever read, since queryCursor positions each cursor there.
     */
    private volatile Cursor songCursor;
    private volatile Cursor albumCursor;
    /**
     * Forwards audio focus changes to PlaybackHandler as FOCUS_CHANGE with the change code in
     * arg1, so focus handling runs on the player thread in order with fades.
     */
    private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(final int focusChange) {
            playbackHandler.obtainMessage(PlaybackHandler.FOCUS_CHANGE, focusChange, 0).sendToTarget();
        }
    };
    private BroadcastReceiver mediaMountReceiver = null;
    private AudioManager audioManager;
    /**
     * Whether updateMediaSession puts album art into the session metadata; changed through
     * setShowArt.
     */
    private boolean showArt;
    private HandlerThread playerThread;
    private HandlerThread dbThread;
    /**
     * Handler on dbThread that calls back into handleMessage. Opening tracks, starting play,
     * change notifications, the next-track setup and the sleep timer are all sequenced through it.
     */
    private ScheduledHandler<MusicService> dbHandler;
    private PlaybackHandler playbackHandler;
    private SharedPreferences prefs;
    /**
     * Created in onCreate on the main thread, so its posts run there; used for notification and
     * foreground work that must happen on the main thread.
     */
    private Handler mainHandler;
    /**
     * Client messengers registered through the binder; broadcastMessage drops any whose process
     * has gone.
     */
    private ArrayList<Messenger> messengers;
    EqualizerEffects equalizer;
    /**
     * On screen off while playing, opens LockScreenActivity as a new task. On screen off while
     * idle, tells clients playback stopped if the notification is no longer active or has been
     * dismissed. On user present with a secure keyguard, re-broadcasts USER_PRESENT_ACTION.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                if (isPlaying()) {
                    Intent lockIntent = new Intent(MusicService.this, LockScreenActivity.class);
                    lockIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    MusicService.this.startActivity(lockIntent);
                } else if (!isActiveForNotification() || notificationShownAt == 0L) {
                    Message message = Message.obtain(null, PLAYBACK_STOPPED);
                    broadcastMessage(message);
                }
            } else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction())) {
                Log.e(TAG, "User Present");
                final KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                // Only a secure keyguard leads to the USER_PRESENT_ACTION broadcast.
                if (km.isKeyguardSecure()) {
                    context.sendBroadcast(new Intent(USER_PRESENT_ACTION));
                }
            }
        }
    };
    /**
     * Collects asynchronous work started by the service so onDestroy can dispose it in one call.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private BroadcastReceiver headsetReceiver;

    private ContentObserver mediaObserver;
    private Disposable idleTimer;
    /**
     * Every matching broadcast is handled off the receiving thread through RxUtils.runAsync, since
     * handleCommand can query the media store and open files.
     */
    private final BroadcastReceiver commandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            disposables.add(RxUtils.runAsync(() -> handleCommand(intent)));
        }
    };
    /**
     * Glide target that loads album art into the latest notification; each buildNotification
     * replaces it, and onDestroy clears the current one.
     */
    NotificationTarget notificationTarget;
    private MediaSessionCompat mediaSession;
    private ComponentName mediaButtonReceiver;

    /**
     * Returns the artist_id of the first audio row whose artist equals unknownArtist, or null when
     * no row matches or the query returns no cursor.
     */
    static String findArtistId(final ContentResolver resolver) {
        final String[] ccols = new String[] { "artist_id" };
        final String where = "artist=?";
        final String[] whereVals = new String[] { unknownArtist };
        final Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ccols, where, whereVals, null);
        String id = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getString(0);
            }
            cursor.close();
        }
        return id;
    }

    /**
     * Returns the album_id of the first audio row whose album column equals the given name, or
     * null when none matches; markAudioFormat passes folder names here.
     */
    static String findAlbumId(final ContentResolver resolver, final String album) {
        final String[] ccols = new String[] { "album_id" };
        final String where = "album=?";
        final String[] whereVals = new String[] { album };
        final Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ccols, where, whereVals, null);
        String id = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getString(0);
            }
            cursor.close();
        }
        return id;
    }

    /**
     * Tags .ape files as music; any exception is only printed, so loadQueue continues restoring
     * the queue even when the update fails.
     */
    public static void markApeFormat(final Context context) {
        try {
            markAudioFormat(context, "ape");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks files with the given extension as music in the media store.
     */
    public static void markAudioFormat(final Context context, final String format) {
        final ContentResolver resolver = context.getContentResolver();
        // Base values for every update: is_music 1, media type audio and a MIME type built from
        // the extension, for example "audio/ape". Each folder gets a copy, so one folder's album
        // id does not leak into the next.
        final ContentValues values = new ContentValues(5);
        values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO);
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/" + format);

        // Matches files whose path ends in the extension and whose media_type is not 2, the value
        // of MEDIA_TYPE_AUDIO, so rows already tagged as audio are not selected; with "ape" the
        // pattern is "%.ape".
        final String where = "_data like ? and media_type != ?";
        final String[] whereVals = new String[] { "%." + format, "2" };

        final String[] ccols = new String[] { "bucket_display_name" };
        final String[] groupedVals = new String[] { "%." + format, "2", "bucket_display_name" };

        // The closing bracket in the selection appends a GROUP BY clause to the query
        final Cursor cursor = resolver.query(MediaStore.Files.getContentUri("external"), ccols,
                where + ") group by (?", groupedVals, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // The unknown artist's id, when one exists, is put into the base values once and
                // so applies to every update that follows.
                final String id = findArtistId(resolver);
                if (id != null) {
                    values.put(MediaStore.Audio.Media.ARTIST_ID, id);
                }
                // One pass per folder name returned by the grouped query. Each update uses the
                // shared where and whereVals, so it applies to every matching file, with the album
                // id found for that pass's folder name.
                do {
                    final ContentValues folderValues = new ContentValues(values);
                    final String albumId = findAlbumId(resolver, cursor.getString(0));
                    if (albumId != null) {
                        folderValues.put(MediaStore.Audio.Media.ALBUM_ID, albumId);
                    }
                    resolver.update(MediaStore.Files.getContentUri("external"), folderValues, where, whereVals);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
    }

    /**
     * A bound client keeps the service alive, so any pending shutdown is cancelled before the
     * binder is handed out.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        cancelShutdownTimer();
        bound = true;
        return binder;
    }

    /**
     * Saves the full queue off the calling thread. If nothing plays and playback was not paused by
     * focus loss, the service stops at once when the queue is empty and no TRACK_ENDED is pending,
     * and otherwise arms the shutdown timer. Returning true asks the system to call onRebind for
     * later binds.
     */
    @Override
    public boolean onUnbind(final Intent intent) {
        bound = false;
        RxUtils.runAsync(() -> saveQueueState(true));
        if (!playing && !pausedByFocus) {
            if (playlist.size() <= 0 && !playbackHandler.hasMessages(PlaybackHandler.TRACK_ENDED)) {
                stopSelf(lastStartId);
                return true;
            }
            scheduleShutdownTimer();
            return true;
        }
        return true;
    }

    /**
     * A client binding again cancels the shutdown just as the first bind does.
     */
    @Override
    public void onRebind(final Intent intent) {
        cancelShutdownTimer();
        bound = true;
    }

    /**
     * The two HandlerThreads start first because both handlers need their loopers. The player,
     * equalizer and receivers are created asynchronously, so early messages can find player null.
     * The wake lock and shutdown alarm are set up synchronously, and the saved queue is restored
     * if storage permission is granted.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        debugLog = DebugLog.getInstance(this);
        debugLog.log("Music service on create");
        notifier = NotificationManagerCompat.from(this);
        playlistStore = PlayQueueStore.getInstance();
        playCountStore = PlayCountStore.getInstance();
        lastPlayedStore = LastPlayedStore.getInstance();
        // PlaybackHandler runs on this thread; dbHandler runs on the next one, so player callbacks
        // and queue work do not block each other.
        playerThread = new HandlerThread("MusicPlayerHandler", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        playerThread.start();

        dbThread = new HandlerThread("MusicPlayerDbPlayHandler", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        dbThread.start();

        playbackHandler = new PlaybackHandler(this, playerThread.getLooper());
        dbHandler = new ScheduledHandler<>(this, dbThread.getLooper());
        messengers = new ArrayList<>(4);
        // The media session, and with it transport controls from other apps, only exists from
        // Lollipop on; later uses check for null and for the version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            initMediaSession();
        }

        prefs = getSharedPreferences("Service", Context.MODE_PRIVATE);
        // Played seconds survive restarts through this preference; a start time of -1 means no
        // stretch is being counted.
        playedTime = prefs.getLong("played_time", 0L);
        playStartTime = -1L;

        // The player and the equalizer are built off the main thread; the player reports
        // completion and errors to playbackHandler.
        disposables.add(RxUtils.runAsync(() -> {
            player = new PlayerHolder(this);
            player.setHandler(playbackHandler);
            equalizer = new EqualizerEffects(this);
        }));

        // Bound to the current looper, which is the main looper since onCreate runs on the main
        // thread.
        mainHandler = new Handler();

        // Receivers and the media button target are registered asynchronously, so broadcasts sent
        // right after creation may not be received yet.
        disposables.add(RxUtils.runAsync(() -> {
            setupMediaButton();
            registerMediaMountReceiver();
            registerCommandReceiver();
            registerScreenReceiver();
            registerHeadsetReceiver();
            registerMediaObserver();
        }));

        // Not reference counted, so a single release undoes any number of acquires.
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        wakeLock.setReferenceCounted(false);

        setupShutdownAlarm();

        // Needs alarmManager from setupShutdownAlarm above and storage permission; without
        // permission the queue stays empty until RESTORE_QUEUE or a media mount retries.
        restoreQueueIfNeeded();
    }

    /**
     * Registers once; the null guard keeps repeated calls from adding a second receiver, and
     * unregisterHeadsetReceiver clears the field so it can be registered again.
     */
    private void registerHeadsetReceiver() {
        if (headsetReceiver == null) {
            headsetReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null) {
                        return;
                    }
                    // Pause when the headset is unplugged
                    if (intent.hasExtra("state") && intent.getIntExtra("state", 0) == 0 && isPlaying()) {
                        pauseNow();
                    }
                }
            };

            // ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the last plug
            // state at once; a state of 0 while playing would pause immediately.
            registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        }
    }

    private void unregisterHeadsetReceiver() {
        if (headsetReceiver != null) {
            unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }
    }

    /**
     * Actions accepted as broadcasts from anywhere. NOTIFICATION_DELETE, CLOSE_NOTIFICATION and
     * REFRESH are not listed, so those only arrive as service intents through onStartCommand.
     */
    private void registerCommandReceiver() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(SERVICECMD);
        filter.addAction(TOGGLEPAUSE_ACTION);
        filter.addAction(PAUSE_ACTION);
        filter.addAction(STOP_ACTION);
        filter.addAction(NEXT_ACTION);
        filter.addAction(PREVIOUS_ACTION);
        filter.addAction(PREVIOUS_FORCE_ACTION);
        filter.addAction(REPEAT_ACTION);
        filter.addAction(SHUFFLE_ACTION);
        registerReceiver(commandReceiver, filter);
    }

    /**
     * Makes MediaButtonIntentReceiver the media button target; handlePlay registers it again on
     * every play, so it stays the latest registrant after another app has registered.
     */
    private void setupMediaButton() {
        audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        mediaButtonReceiver = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
        audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
    }

    private void registerScreenReceiver() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenReceiver, filter);
    }

    /**
     * The alarm restarts this service with SHUTDOWN, so onStartCommand can call releaseIfIdle even
     * when the in-process timer has not fired; the PendingIntent is kept for replacing and
     * cancelling the alarm.
     */
    private void setupShutdownAlarm() {
        final Intent intent = new Intent(this, MusicService.class);
        intent.setAction(SHUTDOWN);

        alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        shutdownIntent = PendingIntent.getService(this, 0, intent, 0);

        scheduleShutdownTimer();
    }

    /**
     * Watches the internal and external audio tables, including descendant URIs; MediaObserver
     * collapses bursts of changes into one requestRefresh on playbackHandler's thread.
     */
    private void registerMediaObserver() {
        mediaObserver = new MediaObserver(playbackHandler);
        getContentResolver().registerContentObserver(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, true, mediaObserver);
        getContentResolver().registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true, mediaObserver);
    }

    private void updateCardId() {
        cardId = readCardId();
    }

    /**
     * Routes session callbacks to the same service methods handleCommand uses. An
     * IllegalArgumentException during setup is swallowed, which can leave mediaSession null; later
     * uses check it before calling it.
     */
    private void initMediaSession() {
        try {
            mediaSession = new MediaSessionCompat(this, "Music Player");
            mediaSession.setCallback(new MediaSessionCompat.Callback() {
                @Override
                public void onPause() {
                    pauseNow();
                    pausedByFocus = false;
                }

                @Override
                public boolean onMediaButtonEvent(Intent intent) {
                    Intent mediaButtonIntent = new Intent(intent);
                    mediaButtonIntent.setComponent(mediaButtonReceiver);
                    sendBroadcast(mediaButtonIntent);
                    return true;
                }

                @Override
                public void onPlay() {
                    playNow();
                }

                @Override
                public void onSeekTo(long pos) {
                    seekTo(pos);
                }

                @Override
                public void onSkipToNext() {
                    next(true);
                }

                @Override
                public void onSkipToPrevious() {
                    previous(false);
                }

                // Stop is a pause plus a rewind to 0, after which releaseIfIdle drops the
                // foreground state and may stop the service when it is unbound.
                @Override
                public void onStop() {
                    pauseNow();
                    pausedByFocus = false;
                    seekTo(0L);
                    releaseIfIdle();
                }
            });
            // Handles media buttons and transport controls
            mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS
                    | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        } catch (IllegalArgumentException e) {
        }
    }

    /**
     * Teardown runs inside one try, so an exception in any step skips the steps after it, but the
     * wake lock release, the equalizer destroy and super.onDestroy outside the try still run.
     */
    @Override
    public void onDestroy() {
        try {
            disposables.clear();

            if (notificationTarget != null) {
                Glide.clear(notificationTarget);
            }

            if (player != null) {
                // Effects for the player's audio session are closed before the player is released,
                // while getSessionId can still read the session from the player.
                EqualizerEffects.closeSession(this, true, getSessionId());
                player.releasePlayer();
            }
            // Adds the time played so far and stores the total, since the service is going away.
            setPlayedTime(playing, false, true);
            alarmManager.cancel(shutdownIntent);
            playbackHandler.removeCallbacksAndMessages(null);
            dbHandler.removeCallbacksAndMessages(null);

            // quitSafely lets messages that are already due finish before the loopers end; it only
            // exists from Jelly Bean MR2 on, hence the fallback to quit.
            if (AlbumArtUtils.isJellyBeanMR2OrLater()) {
                playerThread.quitSafely();
                dbThread.quitSafely();
            } else {
                playerThread.quit();
                dbThread.quit();
            }

            if (audioManager != null) {
                audioManager.abandonAudioFocus(focusListener);
            }
            if (mediaSession != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaSession.release();
            }
            if (mediaObserver != null) {
                getContentResolver().unregisterContentObserver(mediaObserver);
            }

            closeCursors();

            // Unregistering a receiver that was never registered throws, which can happen when the
            // asynchronous registration in onCreate did not run; the error is printed and teardown
            // continues.
            try {
                unregisterReceiver(commandReceiver);
                unregisterReceiver(screenReceiver);
                unregisterHeadsetReceiver();
            } catch (Throwable t) {
                t.printStackTrace();
            }

            if (mediaMountReceiver != null) {
                unregisterReceiver(mediaMountReceiver);
                mediaMountReceiver = null;
            }

            // Cleared under lock because broadcastMessage may be iterating the list on another
            // thread.
            synchronized (lock) {
                messengers.clear();
            }
        } catch (Throwable tr) {
            tr.printStackTrace();
        }
        wakeLock.release();

        if (equalizer != null) {
            equalizer.destroy();
        }

        super.onDestroy();
    }

    /**
     * Records every start id for stopSelf, handles SHUTDOWN by releasing when idle, and runs other
     * intents through handleCommand off the main thread only when storage permission is granted.
     * Each start re-arms the shutdown timer. START_NOT_STICKY means the system does not recreate
     * the service after killing it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        lastStartId = startId;
        if (intent != null) {
            if (SHUTDOWN.equals(intent.getAction())) {
                shutdownScheduled = false;
                disposables.add(RxUtils.runAsync(() -> releaseIfIdle()));
                return Service.START_NOT_STICKY;
            }
            if (PermissionUtils.hasStoragePermission(this)) {
                disposables.add(RxUtils.runAsync(() -> handleCommand(intent)));
            }
        }

        scheduleShutdownTimer();

        // Intents marked frommediabutton are passed to
        // MediaButtonIntentReceiver.completeWakefulIntent, which ends the wakeful handling that
        // receiver started.
        if (intent != null && intent.getBooleanExtra("frommediabutton", false)) {
            MediaButtonIntentReceiver.completeWakefulIntent(intent);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Scrobbles only when a Last.fm session exists. The timestamp is now minus the duration, in
     * seconds; for example a 240000 ms track gives a start 240 s before now.
     */
    void scrobble() {
        if (LastfmUserSession.getSession(this) != null) {
            Log.d("Scrobble", "to LastFM");
            LastFmClient.getInstance(this)
                    .scrobble(new ScrobbleQuery(getCurrentArtist(), getCurrentTitle(), (System.currentTimeMillis() - getDuration()) / 1000L));
        }
    }

    /**
     * Releases the foreground state and audio focus and stops the service when nothing is playing.
     */
    private void releaseIfIdle() {
        // A pending TRACK_ENDED means the next track is about to start, so teardown waits for that
        // as well as for playback and focus pauses.
        if (!isPlaying() && !pausedByFocus && !playbackHandler.hasMessages(PlaybackHandler.TRACK_ENDED)) {
            stopForegroundNotification();

            audioManager.abandonAudioFocus(focusListener);

            if (mediaSession != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaSession.setActive(false);
            }

            // Unbound: the full queue is saved on the single scheduler and the service stops on
            // the main thread afterwards, even when saving fails; stopSelf(lastStartId) has no
            // effect if a newer start request has arrived.
            if (!bound) {
                Disposable saveAndStop = Completable.fromAction(() -> saveQueueState(true)).subscribeOn(Schedulers.single()).observeOn(AndroidSchedulers.mainThread()).subscribe(() -> stopSelf(lastStartId), e -> {
                    e.printStackTrace();
                    stopSelf(lastStartId);
                });

                disposables.add(saveAndStop);
            }
        }
    }

    /**
     * Handles playback commands sent from the notification, media buttons and widgets.
     */
    private void handleCommand(Intent intent) {
        final String action = intent.getAction();
        String command = null;
        // Only SERVICECMD carries a command extra; every other intent is identified by its action
        // alone, so command stays null for them.
        if (SERVICECMD.equals(action)) {
            command = intent.getStringExtra("command");
        }

        String sender = intent.getStringExtra(EXTRA_SENDER);

        debugLog.log("handleCommandIntent: action = " + action + ", command = " + command);
        Log.e(TAG, "handleCommandIntent: action = " + action + ", command = " + command);

        // The analytics event name depends on the sender extra; intents without a known sender,
        // such as those from commandReceiver or the media session, log nothing here.
        if (CMD_NEXT.equals(command) || NEXT_ACTION.equals(action)) {
            if (SENDER_NOTIFICATION.equals(sender)) {
                FirebaseHelper.logEvent(this, "通知栏播放器", "下一曲");
            } else if (SENDER_SMALL_WIDGET.equals(sender)) {
                FirebaseHelper.logEvent(this, "小插件播放器", "下一曲");
            } else if (SENDER_STANDARD_WIDGET.equals(sender)) {
                FirebaseHelper.logEvent(this, "标准小插件播放器", "下一曲");
            }

            next(true);
        } else if (CMD_PREVIOUS.equals(command) || PREVIOUS_ACTION.equals(action) || PREVIOUS_FORCE_ACTION.equals(action)) {
            if (SENDER_NOTIFICATION.equals(sender)) {
                FirebaseHelper.logEvent(this, "通知栏播放器", "上一曲");
            } else if (SENDER_SMALL_WIDGET.equals(sender)) {
                FirebaseHelper.logEvent(this, "小插件播放器", "上一曲");
            } else if (SENDER_STANDARD_WIDGET.equals(sender)) {
                FirebaseHelper.logEvent(this, "标准小插件播放器", "上一曲");
            }
            // Only PREVIOUS_FORCE_ACTION, which the notification's previous button sends, passes
            // true.
            previous(PREVIOUS_FORCE_ACTION.equals(action));
        } else if (CMD_TOGGLEPAUSE.equals(command) || TOGGLEPAUSE_ACTION.equals(action)) {
            if (isPlaying()) {
                if (SENDER_NOTIFICATION.equals(sender)) {
                    FirebaseHelper.logEvent(this, "通知栏播放器", "暂停");
                } else if (SENDER_SMALL_WIDGET.equals(sender)) {
                    FirebaseHelper.logEvent(this, "小插件播放器", "暂停");
                } else if (SENDER_STANDARD_WIDGET.equals(sender)) {
                    FirebaseHelper.logEvent(this, "标准小插件播放器", "暂停");
                }

                pauseNow();
                // A user pause clears pausedByFocus so a later focus gain does not restart
                // playback.
                pausedByFocus = false;
            } else {
                if (SENDER_NOTIFICATION.equals(sender)) {
                    FirebaseHelper.logEvent(this, "通知栏播放器", "播放");
                } else if (SENDER_SMALL_WIDGET.equals(sender)) {
                    FirebaseHelper.logEvent(this, "小插件播放器", "播放");
                } else if (SENDER_STANDARD_WIDGET.equals(sender)) {
                    FirebaseHelper.logEvent(this, "标准小插件播放器", "播放");
                }

                playNow();
            }
        } else if (CMD_PAUSE.equals(command) || PAUSE_ACTION.equals(action)) {
            pauseNow();
            pausedByFocus = false;
        } else if (CMD_PLAY.equals(command)) {
            playNow();
        } else if (CMD_STOP.equals(command) || STOP_ACTION.equals(action)) {
            pauseNow();
            pausedByFocus = false;
            seekTo(0L);
            releaseIfIdle();
        } else if (REPEAT_ACTION.equals(action)) {
            toggleRepeat();
        } else if (SHUFFLE_ACTION.equals(action)) {
            toggleShuffle();
        } else if (NOTIFICATION_DELETE_ACTION.equals(action)) {
            // The user swiped the notification away; zero lets refreshNotificationMode drop it
            // once playback is no longer active.
            notificationShownAt = 0L;
        } else if (CLOSE_NOTIFICATION_ACTION.equals(action)) {
            if (SENDER_NOTIFICATION.equals(sender)) {
                FirebaseHelper.logEvent(this, "通知栏播放器", "关闭");
            }
            // Closing from the notification resets the shown time and then pauses, so the
            // PLAYSTATE_CHANGED refresh that follows finds no shown notification and removes it.
            notificationShownAt = 0L;
            pauseNow();
        } else if (REFRESH.equals(action)) {
            // Schedules a REFRESH change broadcast so receivers reload their view of the current
            // track.
            requestRefresh();

            if (SENDER_WIDGET.equals(sender)) {
                Log.e(TAG, "Refresh from widget");
                // A refresh from the widget briefly enters the foreground with an empty
                // notification under the fixed id 1000, then leaves it and cancels that
                // notification on the main thread.
                startForeground(1000, new Notification());
                mainHandler.post(() -> {
                    stopForeground(true);
                    notifier.cancel(1000);
                });
            }
        }
    }

    /**
     * Coalesces requests: while a REFRESH_NOTIFICATION is waiting, later calls add nothing. After
     * 200 ms handleMessage runs refreshNotificationMode on the main thread.
     */
    private void postNotificationUpdate() {
        if (!dbHandler.hasMessages(REFRESH_NOTIFICATION)) {
            Message message = Message.obtain(dbHandler, REFRESH_NOTIFICATION);
            dbHandler.sendMessageDelayed(message, 200L);
        }
    }

    /**
     * Chooses FOREGROUND while playing, or while stopped within the five-minute window with a
     * notification still shown, and NONE otherwise. Leaving FOREGROUND calls stopForeground with
     * removal; from any other old mode, switching to NONE cancels the notification by id and
     * resets notificationShownAt. The notification is built on the single scheduler and posted on
     * the main thread.
     */
    private void refreshNotificationMode() {
        synchronized (this) {
            int mode = (isPlaying() || (isActiveForNotification() && notificationShownAt != 0L)) ? NOTIFY_MODE_FOREGROUND : NOTIFY_MODE_NONE;

            Log.e(TAG, "Notify mode:" + mode + " old:" + notificationMode);
            // The service's hashCode is the notification id, the same one
            // stopForegroundNotification cancels.
            final int notificationId = hashCode();

            if (notificationMode != mode) {
                if (notificationMode == NOTIFY_MODE_FOREGROUND) {
                    if (AlbumArtUtils.isLollipopOrLater()) {
                        stopForeground(mode != NOTIFY_MODE_FOREGROUND);
                    } else {
                        stopForeground(mode == NOTIFY_MODE_NONE || mode == NOTIFY_MODE_BACKGROUND);
                    }
                } else if (mode == NOTIFY_MODE_NONE) {
                    notifier.cancel(notificationId);
                    notificationShownAt = 0L;
                }
            }

            if (mode != NOTIFY_MODE_NONE) {
                Single.fromCallable(() -> buildNotification(notificationId))
                        .subscribeOn(Schedulers.single())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(notification -> {
                            if (mode == NOTIFY_MODE_FOREGROUND) {
                                startForeground(notificationId, notification);
                            } else if (mode == NOTIFY_MODE_BACKGROUND) {
                                notifier.notify(notificationId, notification);
                            }
                        }, e -> e.printStackTrace());
            }
            // Stored before the asynchronous build finishes, so the next call compares against the
            // new mode.
            notificationMode = mode;
        }
    }

    /**
     * Leaves the foreground and removes the notification unconditionally, and resets both the
     * shown time and the mode so the next refresh starts from NONE.
     */
    private void stopForegroundNotification() {
        stopForeground(true);
        notifier.cancel(hashCode());
        notificationShownAt = 0L;
        notificationMode = NOTIFY_MODE_NONE;
    }

    private int readCardId() {
        if (PermissionUtils.hasStoragePermission(this)) {
            return queryCardId();
        }

        return 0;
    }

    /**
     * Reads the first column of the first row from the media provider's fs_id URI; 0 when the
     * cursor is missing or empty or the query throws.
     */
    private int queryCardId() {
        final ContentResolver resolver = getContentResolver();
        int id = 0;

        try {
            final Cursor c = resolver.query(Uri.parse("content://media/external/fs_id"), null, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    id = c.getInt(0);
                }
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return id;
    }

    /**
     * Stops playback into the idle state, which resets the player and clears the cursors, and
     * announces that the queue and the current track changed.
     */
    public void onMediaPathChanged(final String path) {
        stopPlayback(true);
        scheduleNotify(QUEUE_CHANGED);
        scheduleNotify(META_CHANGED);
    }

    /**
     * Registers once. Media mount broadcasts carry a file: data URI, so the filter must declare
     * that scheme for any of them to match.
     */
    public void registerMediaMountReceiver() {
        if (mediaMountReceiver == null) {
            mediaMountReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(final Context context, final Intent intent) {
                    final String action = intent.getAction();

                    if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                        // Saved before mediaAvailable is cleared, because saveQueueState does
                        // nothing once it is false.
                        saveQueueState(true);
                        mediaAvailable = false;
                        onMediaPathChanged(intent.getData().getPath());
                    } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                        // On mount the card id is read again and reloadPending is reset, so
                        // restoreQueueIfNeeded may schedule a fresh retry if the media store is
                        // not ready.
                        mountCount++;
                        cardId = readCardId();
                        reloadPending = false;
                        restoreQueueIfNeeded();
                        mediaAvailable = true;
                        scheduleNotify(QUEUE_CHANGED);
                        scheduleNotify(META_CHANGED);
                    }
                }
            };
            final IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_MEDIA_EJECT);
            filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            // Without this scheme the filter would only match intents without data, and mount and
            // eject intents carry a path.
            filter.addDataScheme("file");
            registerReceiver(mediaMountReceiver, filter);
        }
    }

    /**
     * Schedule the shutdown timer
     */
    private void scheduleShutdownTimer() {
        // Two timers cover shutdown: a wakeup alarm that restarts the service with SHUTDOWN, and
        // an Rx timer inside the process. Setting the alarm with the same PendingIntent replaces
        // the earlier one, so each call pushes shutdown five minutes out.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + IDLE_DELAY, shutdownIntent);
        if (idleTimer != null && !idleTimer.isDisposed()) {
            idleTimer.dispose();
        }

        // When the in-process timer fires it runs releaseIfIdle and then cancels the alarm, so the
        // alarm only acts if the process-side timer did not get to run.
        idleTimer = Completable.timer(IDLE_DELAY, TimeUnit.MILLISECONDS, Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    disposables.add(RxUtils.runAsync(() -> releaseIfIdle()));
                    cancelShutdownTimer();
                }, e -> e.printStackTrace());

        shutdownScheduled = true;
    }

    /**
     * Cancels the shutdown timer, to be called when the service is bound or
     * there's something playing.
     */
    private void cancelShutdownTimer() {
        // Does nothing unless a shutdown is scheduled, so calling it on every play is cheap.
        if (shutdownScheduled) {
            if (alarmManager != null) {
                alarmManager.cancel(shutdownIntent);
            }
            shutdownScheduled = false;

            if (idleTimer != null) {
                idleTimer.dispose();
                idleTimer = null;
            }
        }
    }

    /**
     * Stops playback.
     *
     * @param goToIdle True to go to the idle state, false otherwise
     */
    private synchronized void stopPlayback(final boolean goToIdle) {
        final TimingLogger logger = new TimingLogger("TEST", "stop " + goToIdle);
        // Resetting marks the player unprepared, so isReady stays false until the next successful
        // openPath.
        if (player.isReady()) {
            player.resetPlayer();
        }
        logger.addSplit("player stop");

        // Cursors are cleared too, so every current-song getter returns null or -1 until the next
        // open.
        currentPath = null;

        closeCursors();
        logger.addSplit("closeCursor");

        // Only the idle variant changes playing and tells messengers; next, previous, playAt and
        // the open path pass false because they open another track right after.
        if (goToIdle) {
            setPlaying(false, false);
            broadcastMessage(Message.obtain(null, PLAYBACK_STOPPED));
        }

        logger.addSplit("end");
        logger.dumpToLog();
    }

    /**
     * Removes the range of tracks specified from the play list. If a file
     * within the range is the file currently being played, playback will move
     * to the next file after the range.
     *
     * @param first The first file to be removed
     * @param last The last file to be removed
     * @return the number of tracks deleted
     */
    private int removeTracks(int first, int last) {
        synchronized (this) {
            // An empty or reversed range removes nothing; the bounds are then clamped to the list,
            // for example first -3 and last 10 on a five-item list become 0 and 4.
            if (last < first) {
                return 0;
            }
            if (first < 0) {
                first = 0;
            }
            if (last >= playlist.size()) {
                last = playlist.size() - 1;
            }

            boolean gotonext;
            // If the current track lies inside the range, queuePos moves to first, which after
            // removal holds the track that followed the range. If it lies after the range it
            // shifts left by the count; removing 2 to 4 with queuePos 7 gives 7 - 3 = 4.
            if (first <= queuePos && queuePos <= last) {
                queuePos = first;
                gotonext = true;
            } else {
                if (queuePos > last) {
                    queuePos -= last - first + 1;
                }
                gotonext = false;
            }
            final int numToRemove = last - first + 1;

            // Removing the whole list resets both positions and the history together.
            if (first == 0 && last == playlist.size() - 1) {
                queuePos = -1;
                nextPos = -1;
                playlist.clear();
                playHistory.clear();
            } else {
                for (int i = 0; i < numToRemove; i++) {
                    playlist.remove(first);
                }

                // History entries inside the range are dropped and later ones are shifted by the
                // count, so they keep pointing at the same tracks.
                final ListIterator<Integer> positionIterator = playHistory.listIterator();
                while (positionIterator.hasNext()) {
                    int pos = positionIterator.next();
                    if (pos >= first && pos <= last) {
                        positionIterator.remove();
                    } else if (pos > last) {
                        positionIterator.set(pos - numToRemove);
                    }
                }
            }

            // The current track was removed. An empty list stops playback into idle. Otherwise
            // shuffle picks a new track through getNextPosition(true), and linear order wraps to 0
            // when the range was at the end; the track is reopened and playback resumes if it was
            // playing.
            if (gotonext) {
                if (playlist.size() == 0) {
                    stopPlayback(true);
                    queuePos = -1;
                    closeCursors();
                } else {
                    if (shuffleMode != SHUFFLE_NONE) {
                        queuePos = getNextPosition(true);
                    } else if (queuePos >= playlist.size()) {
                        queuePos = 0;
                    }
                    boolean wasPlaying = isPlaying();
                    stopPlayback(false);
                    openCurrentAsync();
                    if (wasPlaying) {
                        playNow();
                    }
                }
                scheduleNotify(META_CHANGED);
            }
            // Returns the clamped count; removeRange and removeTrackById schedule QUEUE_CHANGED
            // when it is positive.
            return numToRemove;
        }
    }

    /**
     * Inserts the ids as QueueItems carrying their source id, source type and index. A track
     * already in the queue, by QueueItem equality, is moved to the new place and counted once;
     * when appending, only copies before the current track are moved, and others stay where they
     * are.
     */
    private void addTracks(final long[] tracks, int position, final long id, final AlbumArtUtils.SourceType type) {
        final int listSize = tracks.length;
        // Integer.MAX_VALUE marks the append call from enqueue; the clamp below turns it into the
        // list size.
        final boolean inNowPlaying = position == Integer.MAX_VALUE;
        // A negative position replaces the whole queue; openQueue passes -1.
        if (position < 0) {
            playlist.clear();
            position = 0;
        }
        playlist.ensureCapacity(playlist.size() + listSize);
        if (position > playlist.size()) {
            position = playlist.size();
        }

        final ArrayList<QueueItem> list = new ArrayList<QueueItem>(listSize);
        for (int i = 0; i < tracks.length; i++) {
            // Each item remembers where it came from; indexOf then finds an equal item already in
            // the queue.
            final QueueItem item = new QueueItem(tracks[i], id, type, i);
            final int index = playlist.indexOf(item);
            if (index >= 0) {
                if (!inNowPlaying) {
                    playlist.remove(index);
                    if (index < position) {
                        position--;
                        if (index < queuePos) {
                            queuePos--;
                        }
                    }
                    list.add(item);
                } else if (index < queuePos) {
                    queuePos--;
                    playlist.remove(index);
                    position--;
                    list.add(item);
                }
            } else {
                list.add(item);
            }
        }
        playlist.addAll(position, list);
        // If nothing remains the cursors are cleared and META_CHANGED announces that there is no
        // current track.
        if (playlist.size() == 0) {
            closeCursors();
            scheduleNotify(META_CHANGED);
        }
    }

    /**
     * Re-reads the cursors for the current queue id without reopening the player.
     * getCurrentQueueId gives -1 when nothing is current or the player is unprepared, and the
     * query then matches no row.
     */
    private void reloadCurrentSong() {
        openSongById(getCurrentQueueId());
    }

    /**
     * Loads only the song and album cursors for a media store id; the player is not touched.
     */
    private void openSongById(final long id) {
        updateSongCursor("_id=" + id, null);
    }

    /**
     * Copies row 0 of songCursor into songValues and records each column index; without a cursor
     * both are cleared. Since the projection is mediaColumns, a column's index equals its array
     * index.
     */
    private void updateSongValues() {
        if (songCursor == null) {
            Arrays.fill(songValues, null);
            songColumnIndex.clear();
        } else {
            for (int i = 0; i < mediaColumns.length; i++) {
                int idx = songCursor.getColumnIndex(mediaColumns[i]);
                songColumnIndex.put(mediaColumns[i], idx);
                songValues[i] = songCursor.getString(idx);
                // Id columns that are null become "-1", so getCurrentId and the other
                // Long.parseLong getters do not throw on them.
                if (songValues[i] == null && mediaColumns[i].endsWith("_id")) {
                    songValues[i] = "-1";
                }
            }
        }
    }

    /**
     * Replaces both cursors under the service monitor: the song row first, then the album row
     * found through its album_id. Exceptions are printed and leave whatever state was reached.
     */
    private void updateSongCursor(final String selection, final String[] selectionValues) {
        TimingLogger logger = new TimingLogger("TEST", "updateCursor");
        synchronized (this) {
            try {
                closeCursors();
                songCursor = queryCursor(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaColumns, selection, selectionValues);
                updateSongValues();

                logger.addSplit("updateCursor");

                updateAlbumCursor();
                logger.addSplit("updateAlbumCursor");
                logger.dumpToLog();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Queries the content URI itself instead of a selection; the album cursor is refreshed after
     * the monitor is released.
     */
    private void updateSongCursorFromUri(Uri uri) {
        synchronized (this) {
            closeCursors();
            songCursor = queryCursor(uri, mediaColumns, null, null);
            updateSongValues();
        }

        updateAlbumCursor();
    }

    private void updateAlbumValues() {
        if (albumCursor == null) {
            Arrays.fill(albumValues, null);
            albumColumnIndex.clear();
        } else {
            for (int i = 0; i < albumColumns.length; i++) {
                int idx = albumCursor.getColumnIndex(albumColumns[i]);
                albumColumnIndex.put(albumColumns[i], idx);
                albumValues[i] = albumCursor.getString(idx);
            }
        }
    }

    /**
     * A negative album id, including -1 when there is no song cursor, clears the album data
     * instead of querying.
     */
    private void updateAlbumCursor() {
        long albumId = getCurrentAlbumId();
        if (albumId >= 0L) {
            albumCursor = queryCursor(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumColumns, "_id=" + albumId, null);
        } else {
            albumCursor = null;
        }
        updateAlbumValues();
    }

    /**
     * Returns a cursor already positioned on its first row, or null when no cursor comes back or
     * it is empty, so callers can read row 0 straight away.
     */
    private Cursor queryCursor(final Uri uri, final String[] projection, final String selection, final String[] selectionValues) {
        Cursor cursor = getContentResolver().query(uri, projection, selection, selectionValues, null);
        if (cursor == null) {
            return null;
        }
        if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }

    /**
     * Clearing each cursor also clears its value arrays, so the getters never read values from a
     * closed cursor.
     */
    private synchronized void closeCursors() {
        if (songCursor != null) {
            songCursor.close();
            songCursor = null;
            updateSongValues();
        }
        if (albumCursor != null) {
            albumCursor.close();
            albumCursor = null;
            updateAlbumValues();
        }
    }

    /**
     * Posts OPEN_CURRENT with next-track preparation enabled. Because PLAY goes to the same
     * handler, a playNow right after this runs only once the open has finished.
     */
    private void openCurrentAsync() {
        postOpenCommand(true);
    }

    private void postOpenCommand(boolean prepareNext) {
        Message.obtain(dbHandler, OPEN_CURRENT, prepareNext ? 1 : 0, 0).sendToTarget();
    }

    /**
     * Runs on dbThread. Opens the track at queuePos; if that fails it tries later positions from
     * getNextPosition(false), stopping at the retry limit, for a one-track queue or when no next
     * position exists. On failure it re-arms the shutdown timer and clears playing; on success
     * with openNext it schedules the next track's preparation.
     */
    private void openCurrentAndMaybeNext(final boolean openNext) {
        TimingLogger logger = new TimingLogger("TEST", "handleOpenCurrentAndMaybeNext " + openNext);
        synchronized (this) {
            closeCursors();

            if (playlist.size() == 0 || queuePos < 0 || queuePos >= playlist.size()) {
                logger.dumpToLog();
                return;
            }

            // A player that was not ready before the open warrants a META_CHANGED once it is
            // ready.
            boolean shouldNotify = !player.isReady();
            stopPlayback(false);
            logger.addSplit("stop");
            openSongById(playlist.get(queuePos).id);
            logger.addSplit("updateCursor");
            boolean fail = true;

            while (true) {
                // getCurrentPath reads _data from the fresh cursor, so a track missing from the
                // media store gives no path and counts as a failed open.
                if (songCursor != null && openFile(getCurrentPath())) {
                    fail = false;
                    break;
                }

                // Opening failed: close the cursor and try the next track a limited number of times
                closeCursors();
                // openRetries++ compares the old value, so starting from 0 the first open plus 10
                // further tries are made before giving up; restorePosition presets 20, so there
                // the first failure gives up.
                if (openRetries++ >= 10 || playlist.size() <= 1) {
                    openRetries = 0;
                    Log.w(TAG, "Failed to open file for playback");
                    break;
                }
                final int pos = getNextPosition(false);
                if (pos < 0) {
                    break;
                }
                queuePos = pos;
                stopPlayback(false);
                queuePos = pos;
                openSongById(playlist.get(queuePos).id);
            }

            logger.addSplit("openFile");

            // A failed open leaves the service idle: the shutdown timer is armed and clients are
            // told playback stopped if it was marked playing.
            if (fail) {
                scheduleShutdownTimer();
                if (playing) {
                    playing = false;
                    scheduleNotify(PLAYSTATE_CHANGED);
                }
            } else if (openNext) {
                setNextTrack();
            }
            if (shouldNotify && player.isReady()) {
                scheduleNotify(META_CHANGED);
            }
        }

        logger.addSplit("end");
        logger.dumpToLog();
    }

    /**
     * Sent system-wide with the track name, not limited to this package like the broadcasts in
     * notifyChange.
     */
    private void broadcastTrackError(String trackName) {
        final Intent intent = new Intent(TRACK_ERROR_ACTION);
        intent.putExtra("trackname", trackName);
        sendBroadcast(intent);
    }

    /**
     * Returns the index to play after the current one, or -1 to stop. force marks a user skip: it
     * ignores REPEAT_CURRENT and the end-of-queue stop.
     */
    private int getNextPosition(final boolean force) {
        if (playlist != null && !playlist.isEmpty()) {
            // Without force, repeat-current returns the same index, or 0 when nothing is current.
            if (!force && repeatMode == REPEAT_CURRENT) {
                if (queuePos < 0) {
                    return 0;
                }
                return queuePos;
            }
            // Normal shuffle counts how often each index appears in playHistory, adds one for the
            // current track, and picks at random among the indexes with the lowest count. Example:
            // three tracks, history [0] and current 1 give counts 1, 1, 0, so index 2 is the only
            // candidate.
            if (shuffleMode == SHUFFLE_NORMAL) {
                final int numTracks = playlist.size();
                final int[] plays = new int[numTracks];
                for (int i = 0; i < numTracks; i++) {
                    plays[i] = 0;
                }

                final int historySize = playHistory.size();
                for (int i = 0; i < historySize; i++) {
                    final int idx = playHistory.get(i);
                    if (idx >= 0 && idx < numTracks) {
                        plays[idx]++;
                    }
                }

                // Make sure the current index is marked as played
                if (queuePos >= 0 && queuePos < numTracks) {
                    plays[queuePos]++;
                }

                int numTracksWithLowestCount = 0;
                int lowestCount = Integer.MAX_VALUE;
                for (int i = 0; i < plays.length; i++) {
                    if (plays[i] < lowestCount) {
                        lowestCount = plays[i];
                        numTracksWithLowestCount = 1;
                    } else if (plays[i] == lowestCount) {
                        numTracksWithLowestCount++;
                    }
                }

                // Every track was played already and the queue does not repeat
                if (lowestCount > 0 && numTracksWithLowestCount == numTracks && repeatMode != REPEAT_ALL && !force) {
                    // Reached when every track has the same nonzero count, such as each track once
                    // after a full pass.
                    return -1;
                }
                // Pick one of the least played tracks at random
                int skip = shuffler.nextInt(numTracksWithLowestCount);
                for (int i = 0; i < plays.length; i++) {
                    if (plays[i] == lowestCount) {
                        if (skip == 0) {
                            return i;
                        }
                        skip--;
                    }
                }
                return -1;
            }
            // Auto shuffle tops the queue up first and then simply returns the index after the
            // current one.
            if (shuffleMode == SHUFFLE_AUTO) {
                fillShuffleQueue();
                return queuePos + 1;
            }
            // At the end of the list, an unforced request stops unless the mode is REPEAT_ALL, and
            // a forced one wraps to 0.
            if (queuePos >= playlist.size() - 1) {
                if (repeatMode == REPEAT_NONE && !force) {
                    return -1;
                }
                if (repeatMode != REPEAT_ALL && !force) {
                    return -1;
                }
                return 0;
            }
            return queuePos + 1;
        }
        return -1;
    }

    /**
     * Computes the unforced next position, so it honours repeat modes, and hands it to
     * scheduleNextPlayback.
     */
    private void setNextTrack() {
        scheduleNextPlayback(getNextPosition(false));
    }

    /**
     * Records nextPos and posts at most one SET_NEXT: at once when under 5 s of the track remain,
     * otherwise after 5 s. Example: duration 180000 and position 176000 leave 4000 ms, so the
     * delay is 0. A SET_NEXT already waiting keeps its delay but reads the new nextPos.
     */
    private synchronized void scheduleNextPlayback(int position) {
        nextPos = position;
        if (!dbHandler.hasMessages(SET_NEXT)) {
            Message msg = Message.obtain(dbHandler, SET_NEXT);
            long delay = player.isReady() && 5000L > player.getDurationSafe() - player.getPositionSafe() ? 0L : 5000L;
            dbHandler.sendMessageDelayed(msg, delay);
        }
    }

    private void prepareNextTrack() {
        synchronized (this) {
            if (nextPos >= 0 && playlist != null && nextPos < playlist.size()) {
                final long id = playlist.get(nextPos).id;
                player.setNextPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + id);
            } else {
                player.setNextPath(null);
            }
        }
    }

    /**
     * Fills allSongIds with every is_music id. It returns false for a missing cursor, zero rows or
     * a runtime error, leaving the earlier array in place.
     */
    private boolean loadAllSongIds() {
        Cursor cursor = null;

        try {
            cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" }, "is_music=1", null, null);
            if (cursor == null || cursor.getCount() == 0) {
                return false;
            }

            final int count = cursor.getCount();
            long[] ids = new long[count];
            for (int i = 0; i < count; i++) {
                cursor.moveToNext();
                ids[i] = cursor.getLong(0);
            }

            allSongIds = ids;
            return true;
        } catch (RuntimeException ex) {
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Keeps the auto shuffle queue filled with random songs that were not played recently.
     */
    private void fillShuffleQueue() {
        boolean changed;
        // Past index 10 the oldest entries are trimmed so nine tracks remain before the current
        // one. Example: queuePos 15 removes 0 to 6, and removeTracks shifts queuePos to 8.
        if (queuePos > 10) {
            removeRange(0, queuePos - 9);
            changed = true;
        } else {
            changed = false;
        }

        // Tops the queue up so about seven tracks lie after the current one. Example: size 10 and
        // queuePos 5 give 7 - 5 = 2 to add; an empty queue with queuePos -1 gives 7 - 1 = 6.
        final int toAdd = 7 - (playlist.size() - (queuePos < 0 ? -1 : queuePos));
        int added = 0;
        while (added < toAdd) {
            // Draws random library indexes and rejects any found in the newest lookback history
            // entries; each rejection halves the window, and at 0 the next draw is accepted.
            int lookback = playHistory.size();
            while (true) {
                int idx = shuffler.nextInt(allSongIds.length);
                if (!wasRecentlyPlayed(idx, lookback)) {
                    playHistory.add(idx);
                    if (playHistory.size() > MAX_HISTORY_SIZE) {
                        playHistory.remove(0);
                    }
                    // Auto-added items carry no source: id -1, SourceType.NA and index -1.
                    playlist.add(new QueueItem(allSongIds[idx], -1L, AlbumArtUtils.SourceType.NA, -1));
                    added++;
                    changed = true;
                    break;
                }
                lookback /= 2;
            }
        }
        if (changed) {
            scheduleNotify(QUEUE_CHANGED);
        }
    }

    /**
     * Checks the newest maxTracks history entries, clamped to the history size. A window of 0
     * answers false, which ends the halving loop in fillShuffleQueue.
     */
    private boolean wasRecentlyPlayed(final int n, int maxTracks) {
        if (maxTracks == 0) {
            return false;
        }
        int size = playHistory.size();
        if (size < maxTracks) {
            maxTracks = size;
        }
        int last = size - 1;
        for (int i = 0; i < maxTracks; i++) {
            if (playHistory.get(last - i) == n) {
                return true;
            }
        }
        return false;
    }

    /**
     * Notify the change-receivers that something has changed.
     */
    private void scheduleNotify(final String what) {
        // Coalesces by change name: while a message for the same name is waiting, the call adds
        // nothing, and the change is delivered 200 ms later. hasMessages matches obj by identity,
        // which holds because callers pass the string constants.
        if (!dbHandler.hasMessages(DELAY_NOTIFY, what)) {
            Message message = Message.obtain(dbHandler, DELAY_NOTIFY, what);
            dbHandler.sendMessageDelayed(message, 200L);
        }
    }

    /**
     * Returns at once while player is null. Otherwise it queues a media session update, and for
     * POSITION_CHANGED stops there. For other changes it broadcasts the current song, records
     * plays on META_CHANGED, saves the queue, fully only for QUEUE_CHANGED, re-prepares the next
     * track when the queue changed while playing, and refreshes the notification on
     * PLAYSTATE_CHANGED.
     */
    private void notifyChange(final String what) {
        synchronized (this) {
            if (player == null) {
                return;
            }
            final TimingLogger logger = new TimingLogger("TEST", "threadNotifyChange " + what);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                postMediaSessionUpdate(what);
            }
            logger.addSplit("updateMediaSession");

            if (what.equals(POSITION_CHANGED)) {
                logger.addSplit("POSITION_CHANGED");
                logger.dumpToLog();
                return;
            }

            final Intent intent = new Intent(what);
            // setPackage limits these broadcasts to receivers in this app.
            intent.setPackage(getPackageName());
            intent.putExtra("id", getCurrentQueueId());
            intent.putExtra("artist", getCurrentArtist());
            intent.putExtra("album", getCurrentAlbum());
            intent.putExtra("albumid", getCurrentAlbumId());
            intent.putExtra("track", getCurrentTitle());
            intent.putExtra("playing", isPlaying());
            intent.putExtra("path", getCurrentPath());

            final Intent songIntent = new Intent(intent);
            Bundle bundle = new Bundle();
            bundle.putParcelable("song", getCurrentSongInfo());
            songIntent.putExtras(bundle);
            logger.addSplit("makeStickyBroadcast 1");
            Log.d(TAG, "refresh notification");
            sendBroadcast(songIntent);
            logger.addSplit("sendStickyBroadcast 1");

            final Intent musicIntent = new Intent(intent);
            // A second copy is sent with its action passed through a string replace of a package
            // prefix.
            musicIntent.setAction(what.replace("musicplayer.musicapps.music.mp3player", "com.android.music"));
            logger.addSplit("makeStickyBroadcast 2");
            sendBroadcast(musicIntent);
            logger.addSplit("sendStickyBroadcast 2");

            if (what.equals(META_CHANGED)) {
                try {
                    // Each delivered META_CHANGED records the current queue id in the last-played
                    // and play-count stores; failures there are only printed.
                    lastPlayedStore.addSong(this, getCurrentQueueId());
                    playCountStore.increasePlayCount(this, getCurrentQueueId());
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            if (what.equals(QUEUE_CHANGED)) {
                RxUtils.runAsync(() -> saveQueueState(true));
                // With shuffle on and a valid nextPos, that index is kept and only re-prepared;
                // otherwise the next position is computed again.
                if (isPlaying()) {
                    // The queue changed while playing, so the next track has to be recalculated
                    if (nextPos >= 0 && nextPos < playlist.size() && getShuffleMode() != SHUFFLE_NONE) {
                        scheduleNextPlayback(nextPos);
                    } else {
                        setNextTrack();
                    }
                }
            } else {
                RxUtils.runAsync(() -> saveQueueState(false));
            }

            logger.addSplit(what);
            if (what.equals(PLAYSTATE_CHANGED)) {
                postNotificationUpdate();
            }

            logger.addSplit("updateNotification");
            logger.dumpToLog();
        }
    }

    /**
     * Unlike scheduleNotify, a newer request replaces the waiting one, so only the latest change
     * name is applied after 200 ms. Example: META_CHANGED followed within 200 ms by
     * PLAYSTATE_CHANGED leaves only the play state update.
     */
    private void postMediaSessionUpdate(final String what) {
        if (dbHandler.hasMessages(UPDATE_MEDIA_SESSION)) {
            dbHandler.removeMessages(UPDATE_MEDIA_SESSION);
        }
        Message msg = Message.obtain(dbHandler, UPDATE_MEDIA_SESSION, what);
        dbHandler.sendMessageDelayed(msg, 200L);
    }

    /**
     * PLAYSTATE_CHANGED and POSITION_CHANGED only update the playback state. META_CHANGED and
     * QUEUE_CHANGED also load album art and set the full metadata, and any other change does
     * nothing.
     */
    private void updateMediaSession(final String what) {
        if (mediaSession == null) {
            return;
        }

        final long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                | PlaybackStateCompat.ACTION_PLAY_PAUSE;

        if (!what.equals(PLAYSTATE_CHANGED) && !what.equals(POSITION_CHANGED)) {
            if (what.equals(META_CHANGED) || what.equals(QUEUE_CHANGED)) {
                Bitmap bitmap;
                try {
                    // 150 dp art is loaded through Glide's blocking get(), so this must run off
                    // the main thread; any failure leaves the bitmap null.
                    int size = DensityUtils.dp2px(this, 150.0F);
                    bitmap = Glide.with(getApplicationContext())
                            .load(AlbumArtUtils.getAlbumArtUri(getCurrentAlbumId()))
                            .asBitmap()
                            .into(size, size)
                            .get();
                } catch (Exception e) {
                    e.printStackTrace();
                    bitmap = null;
                }

                if (bitmap != null) {
                    Bitmap.Config config = bitmap.getConfig();
                    // Copies the bitmap so the session holds its own instance rather than one from
                    // Glide; a null config falls back to ARGB_8888.
                    bitmap = bitmap.copy(config == null ? Bitmap.Config.ARGB_8888 : config, false);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    synchronized (this) {
                        final int playState = this.playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
                        // The track number is one-based, so queuePos 0 shows as track 1; the art
                        // is left out when showArt is false.
                        mediaSession.setMetadata(new MediaMetadataCompat.Builder()
                                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, getCurrentArtist())
                                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, getAlbumArtist())
                                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, getCurrentAlbum())
                                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, getCurrentTitle())
                                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, getDuration())
                                .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, getQueuePosition() + 1)
                                .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, getQueueSize())
                                .putString(MediaMetadataCompat.METADATA_KEY_GENRE, getCurrentGenre())
                                .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, !showArt ? null : bitmap)
                                .build());
                        // The state carries the current position and speed 1.0, so controllers can
                        // advance the shown position themselves.
                        mediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setState(playState, getPosition(), 1.0F).setActions(actions).build());
                    }
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            synchronized (this) {
                final int playState = this.playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
                mediaSession.setPlaybackState(new PlaybackStateCompat.Builder().setState(playState, getPosition(), 1.0F).setActions(actions).build());
            }
        }
    }

    /**
     * Creates the channel once, with low importance and no lights or vibration; later calls find
     * it and return.
     */
    private void createNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) != null) {
            return;
        }

        // The user-visible name of the channel.
        String name = getString(R.string.app_name);
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
        channel.enableLights(false);
        channel.enableVibration(false);

        notificationManager.createNotificationChannel(channel);
    }

    /**
     * Builds the custom-layout notification whose buttons send actions back to this service, and
     * starts loading album art into it on the main thread. The notification first shows the
     * default icon, and Glide updates it under the same id once the art arrives.
     */
    private Notification buildNotification(int notificationId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
        }

        Intent intent = AppIntents.getMainActivityIntent(this);
        intent.putExtra(EXTRA_SENDER, SENDER_NOTIFICATION);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        final RemoteViews rLayout = new RemoteViews(getPackageName(), R.layout.notification_layout);
        rLayout.setOnClickPendingIntent(R.id.iv_play_pause, buildActionIntent(TOGGLEPAUSE_ACTION));
        rLayout.setOnClickPendingIntent(R.id.iv_next, buildActionIntent(NEXT_ACTION));
        rLayout.setOnClickPendingIntent(R.id.iv_close, buildActionIntent(CLOSE_NOTIFICATION_ACTION));
        // The previous button always forces, through PREVIOUS_FORCE_ACTION.
        rLayout.setOnClickPendingIntent(R.id.iv_pre, buildActionIntent(PREVIOUS_FORCE_ACTION));

        rLayout.setTextViewText(R.id.tv_text1, getCurrentTitle());
        rLayout.setTextViewText(R.id.tv_text2, getCurrentArtist());

        if (isPlaying()) {
            RemoteViewsHelper.setIconResource(this, rLayout, R.id.iv_play_pause, R.drawable.icon_pause_vector);
        } else {
            RemoteViewsHelper.setIconResource(this, rLayout, R.id.iv_play_pause, R.drawable.icon_play_vector);
        }

        RemoteViewsHelper.setIconResource(this, rLayout, R.id.iv_pre, R.drawable.icon_pre_vector);
        RemoteViewsHelper.setIconResource(this, rLayout, R.id.iv_next, R.drawable.icon_next_vector);
        RemoteViewsHelper.setIconResource(this, rLayout, R.id.iv_close, R.drawable.icon_close_vector);

        RemoteViewsHelper.setIconResource(this, rLayout, R.id.iv_icon, R.drawable.ic_default_transparent_song_icon);

        Uri albumCover = AlbumArtUtils.getAlbumArtUri(getCurrentAlbumId());

        int size = DensityUtils.dp2px(this, 70.0F);

        // The first build fixes the timestamp; later rebuilds keep it until something resets it to
        // 0.
        if (notificationShownAt == 0L) {
            notificationShownAt = System.currentTimeMillis();
        }
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        } else {
            builder = new NotificationCompat.Builder(this);
        }

        builder
                .setSmallIcon(R.drawable.ic_notification)
                .setContent(rLayout)
                .setContentIntent(pendingIntent)
                .setWhen(notificationShownAt)
                .setDeleteIntent(buildActionIntent(NOTIFICATION_DELETE_ACTION))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        if (AlbumArtUtils.isNougatOrLater()) {
            // From Nougat on the timestamp is hidden, though it is still set.
            builder.setShowWhen(false);
        }

        Notification foregroundNotification = builder.build();

        // Each build replaces the target, so onDestroy clears only the latest one.
        notificationTarget = new NotificationTarget(this, rLayout, R.id.iv_icon, foregroundNotification, notificationId);

        // Load the album cover into the notification on the main thread
        Completable.fromAction(() -> Glide.with(this)
                .load(albumCover)
                .asBitmap()
                .override(size, size)
                .centerCrop()
                .into(notificationTarget))
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                }, e -> e.printStackTrace());

        return foregroundNotification;
    }

    /**
     * Targets this service explicitly. From Oreo the PendingIntent starts it as a foreground
     * service, which that version requires when starting a service from the background. All use
     * request code 0, but intents with different actions are still distinct PendingIntents.
     */
    private final PendingIntent buildActionIntent(final String action) {
        ComponentName serviceName = new ComponentName(this, MusicService.class);
        final Intent intent = new Intent(action);
        intent.setComponent(serviceName);
        intent.putExtra(EXTRA_SENDER, SENDER_NOTIFICATION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(this, 0, intent, 0);
        }
        return PendingIntent.getService(this, 0, intent, 0);
    }

    /**
     * Does nothing while media is ejected. A full save writes the queue, plus a copy of the
     * history when shuffling, to PlayQueueStore on the io scheduler and stores cardId. Every save
     * stores the position, the seek position when the player is ready, and both modes, through
     * apply().
     */
    private void saveQueueState(final boolean full) {
        if (!mediaAvailable) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (full) {
            Completable.fromAction(() -> {
                LinkedList<Integer> history = new LinkedList<>(playHistory);
                playlistStore.saveQueue(this, playlist, shuffleMode == SHUFFLE_NONE ? null : history);
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(() -> debugLog.log("Play queue saved success:" + playlist.size()), e -> {
                debugLog.log(e, true);
                e.printStackTrace();
            });
            editor.putInt("cardid", cardId);
        }
        debugLog.log("Save current pos:" + queuePos + " song name:" + getCurrentTitle());
        editor.putInt("curpos", queuePos);
        if (player.isReady()) {
            editor.putLong("seekpos", player.getPositionSafe());
        }
        editor.putInt("repeatmode", repeatMode);
        editor.putInt("shufflemode", shuffleMode);
        editor.apply();
    }

    private void restoreQueueIfNeeded() {
        if (PermissionUtils.hasStoragePermission(this)) {
            restoreQueue();
        }
    }

    private void restoreQueue() {
        // loadQueue runs on the single scheduler and onQueueLoaded on the main thread; errors are
        // only printed.
        Disposable restore = Completable.fromAction(() -> loadQueue()).subscribeOn(Schedulers.single()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> onQueueLoaded(), e -> e.printStackTrace());
        disposables.add(restore);
    }

    /**
     * Restores the position first and the modes after; notifyQueueReloaded fires in each path
     * unless restoreModes throws.
     */
    private void onQueueLoaded() {
        if (playlist.size() < 0) {
            notifyQueueReloaded();
            return;
        }
        if (!restorePosition()) {
            notifyQueueReloaded();
            return;
        }
        disposables.add(Completable.fromAction(() -> restoreModes()).subscribeOn(Schedulers.single()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> notifyQueueReloaded(), e -> e.printStackTrace()));
    }

    /**
     * Reads the saved index; one out of range clears the queue. Otherwise it checks that the media
     * store has the track, queueing one retry in 3 s if not, opens it synchronously with skipping
     * disabled, and seeks to the saved position when it lies inside the track.
     */
    private boolean restorePosition() {
        int pos = prefs.getInt("curpos", 0);
        debugLog.log("Saved pos:" + pos);
        if (pos >= 0 && pos < playlist.size()) {
            queuePos = pos;
            synchronized (this) {
                openSongById(playlist.get(queuePos).id);
            }
            if (songCursor == null && !reloadPending) {
                // The media store may not be ready yet, retry later
                reloadPending = true;
                // The retry arrives as RESTORE_QUEUE and runs restoreQueueIfNeeded on dbThread.
                dbHandler.sendEmptyMessageDelayed(RESTORE_QUEUE, 3000L);
            }
            synchronized (this) {
                closeCursors();
                // Don't skip to other tracks if the saved one can't be opened
                openRetries = 20;
                // Called directly, not posted, so the open has finished before isReady is checked
                // below.
                openCurrentAndMaybeNext(true);
                // A track that cannot be prepared empties the whole restored queue.
                if (!player.isReady()) {
                    debugLog.log("Playlist is cleared due to player not initialized:");
                    playlist.clear();
                    return false;
                }
            }
            long seekPos = prefs.getLong("seekpos", 0L);
            // Example: seekpos 95000 on a 240000 ms track is applied, while 300000 becomes 0.
            seekTo(seekPos >= 0L && seekPos < getDuration() ? seekPos : 0L);
            debugLog.log("Play pos after reload is:" + queuePos + " song name:" + getCurrentTitle() + " song id:" + getCurrentQueueId());
            return true;
        }
        debugLog.log("Playlist is cleared due to position:" + pos);
        playlist.clear();
        return false;
    }

    private void restoreModes() {
        int repeat = prefs.getInt("repeatmode", REPEAT_NONE);
        repeatMode = repeat != REPEAT_ALL && repeat != REPEAT_CURRENT ? REPEAT_NONE : repeat;
        int shuffle = prefs.getInt("shufflemode", SHUFFLE_NONE);
        if (shuffle != SHUFFLE_AUTO && shuffle != SHUFFLE_NORMAL) {
            shuffle = SHUFFLE_NONE;
        }
        if (shuffle != SHUFFLE_NONE) {
            playHistory = playlistStore.loadHistory(this, playlist.size());
        }
        // Auto shuffle falls back to NONE when the library ids cannot be loaded; the history was
        // already loaded for the queue size whenever any shuffle was stored.
        shuffleMode = shuffle == SHUFFLE_AUTO && !loadAllSongIds() ? SHUFFLE_NONE : shuffle;
    }

    private void notifyQueueReloaded() {
        scheduleNotify(QUEUE_RELOADED);
        scheduleNotify(QUEUE_CHANGED);
        scheduleNotify(META_CHANGED);
    }

    private void loadQueue() {
        markApeFormat(this);
        updateCardId();
        int id = cardId;
        debugLog.log("card id is:" + id);
        if (prefs.contains("cardid")) {
            // A saved id, when present, replaces the current one for the comparison; with no saved
            // id the current id is compared with itself and matches.
            id = prefs.getInt("cardid", ~cardId);
            debugLog.log("saved card id is:" + id);
        }
        // Only restore the queue saved for the same storage card
        if (id == cardId) {
            // The saved queue replaces the in-memory one only when the card ids match.
            playlist.clear();
            playlist.addAll(playlistStore.loadQueue(this));
        }
        debugLog.log("Playlist size is :" + playlist.size());
    }

    /**
     * Opens the specified file and readies it for playback.
     *
     * @param path The full path of the file to be opened
     * @return True if the file was opened
     */
    public boolean openFile(final String path) {
        synchronized (this) {
            debugLog.log("openFile: path = " + path);
            debugLog.flush();
            if (path == null) {
                return false;
            }
            // With no cursor yet, metadata comes from the path itself: a media store audio URI, a
            // files URI with a numeric id, a download URI, or a plain file path matched against
            // _data. Except for a download opened through a one-row cursor, the queue is replaced
            // by this single track.
            if (songCursor == null) {
                debugLog.log("openFile: cursor is null");
                final Uri uri = Uri.parse(path);
                long id = -1L;
                try {
                    // A non-numeric last segment leaves id at -1, which rules out the first two
                    // branches.
                    id = Long.valueOf(uri.getLastPathSegment());
                } catch (NumberFormatException ex) {
                }
                boolean replaceQueue;
                if (id != -1L && path.startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString())) {
                    updateSongCursorFromUri(uri);
                    replaceQueue = true;
                } else if (id != -1L && path.startsWith(MediaStore.Files.getContentUri("external").toString())) {
                    openSongById(id);
                    replaceQueue = true;
                } else if (path.startsWith("content://downloads/")) {
                    // A download that links to a media provider URI is opened through that URI
                    // instead, by a recursive call.
                    String mpUri = queryUriColumn(this, uri, "mediaprovider_uri");
                    if (!TextUtils.isEmpty(mpUri)) {
                        if (openFile(mpUri)) {
                            scheduleNotify(META_CHANGED);
                            return true;
                        }
                        return false;
                    }
                    openUriAsCursor(this, uri);
                    replaceQueue = false;
                } else {
                    updateSongCursor("_data=?", new String[] { path });
                    replaceQueue = true;
                }
                try {
                    if (songCursor != null && replaceQueue) {
                        playlist.clear();
                        playlist.add(new QueueItem(getCurrentId(), -1L, AlbumArtUtils.SourceType.NA, -1));
                        scheduleNotify(QUEUE_CHANGED);
                        queuePos = 0;
                        playHistory.clear();
                    }
                } catch (final UnsupportedOperationException ex) {
                }
            }
            // A waiting SET_NEXT would prepare the next track for the old file, so it is dropped.
            if (dbHandler.hasMessages(SET_NEXT)) {
                dbHandler.removeMessages(SET_NEXT);
            }
            this.currentPath = path;
            // openPath prepares synchronously, so isReady reflects the result straight away.
            player.openPath(this.currentPath);
            if (player.isReady()) {
                openRetries = 0;
                return true;
            }
            String title = getCurrentTitle();
            // On failure the title, or the path when there is no title, is broadcast as a track
            // error, an analytics event is logged and playback stops into idle.
            broadcastTrackError(!TextUtils.isEmpty(title) ? title : path);
            FirebaseHelper.logEvent(this, "Play_Error", "");
            stopPlayback(true);
            return false;
        }
    }

    private void openUriAsCursor(final Context context, final Uri uri) {
        synchronized (this) {
            closeCursors();
            MatrixCursor cursor = new MatrixCursor(mediaColumns);
            // Fakes a one-row cursor holding only the title read from the URI; the id columns
            // become "-1" in updateSongValues and the rest stay null.
            cursor.addRow(new Object[] { null, null, null, queryUriColumn(this, uri, "title"), null, null, null, null });
            songCursor = cursor;
            songCursor.moveToFirst();
            updateSongValues();
        }
    }

    /**
     * Returns the first row's value of one column, or null when there is no row; the cursor is
     * closed in every case.
     */
    private String queryUriColumn(final Context context, final Uri uri, final String column) {
        String[] ccols = new String[] { column };
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, ccols, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(0);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // session id for audio effect
    public int getSessionId() {
        synchronized (this) {
            return player.getAudioSessionId();
        }
    }

    public int getMountCount() {
        return mountCount;
    }

    public int getShuffleMode() {
        return shuffleMode;
    }

    /**
     * Ignored when unchanged and the queue is not empty. Switching to auto with loadable library
     * ids discards the queue, fills it with random songs and plays from index 0; if the ids cannot
     * be loaded the mode falls back to NONE. Other modes only recompute the next track.
     */
    public void setShuffleMode(final int shuffleMode) {
        synchronized (this) {
            if (this.shuffleMode == shuffleMode && playlist.size() > 0) {
                return;
            }
            this.shuffleMode = shuffleMode;
            if (this.shuffleMode == SHUFFLE_AUTO) {
                if (loadAllSongIds()) {
                    debugLog.log("play list cleared due to make auto shuffle mode");
                    playlist.clear();
                    fillShuffleQueue();
                    queuePos = 0;
                    openCurrentAsync();
                    playNow();
                    scheduleNotify(META_CHANGED);
                    return;
                }
                this.shuffleMode = SHUFFLE_NONE;
            } else {
                setNextTrack();
            }
            saveQueueState(false);
            scheduleNotify(SHUFFLEMODE_CHANGED);
        }
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    /**
     * Stores the value unchecked; the next track is recomputed because repeat changes what
     * getNextPosition returns.
     */
    public void setRepeatMode(final int repeatMode) {
        synchronized (this) {
            this.repeatMode = repeatMode;
            setNextTrack();
            saveQueueState(false);
            scheduleNotify(REPEATMODE_CHANGED);
        }
    }

    /**
     * Removes every occurrence of the id; i-- rechecks the index the following item slid into.
     * Each removal goes through removeTracks, so playback moves on if the current track is
     * removed.
     */
    public int removeTrackById(final long id) {
        int numremoved = 0;
        synchronized (this) {
            for (int i = 0; i < playlist.size(); i++) {
                if (playlist.get(i).id == id) {
                    numremoved += removeTracks(i, i);
                    i--;
                }
            }
        }
        if (numremoved > 0) {
            scheduleNotify(QUEUE_CHANGED);
        }
        return numremoved;
    }

    /**
     * The id must match the item at position, so a client with an outdated view of the queue does
     * not remove the wrong track.
     */
    public boolean removeTrackAt(final long id, final int position) {
        synchronized (this) {
            if (position < 0 || position >= playlist.size() || playlist.get(position).id != id) {
                return false;
            }
            return removeRange(position, position) > 0;
        }
    }

    /**
     * Public entry to removeTracks that also schedules QUEUE_CHANGED when anything was removed.
     */
    public int removeRange(final int firstToRemove, final int lastToRemove) {
        final int numRemoved = removeTracks(firstToRemove, lastToRemove);
        if (numRemoved > 0) {
            scheduleNotify(QUEUE_CHANGED);
        }
        return numRemoved;
    }

    public int getQueuePosition() {
        synchronized (this) {
            return queuePos;
        }
    }

    /**
     * @param which The position in the queue of the track that will be played
     */
    public void playAt(final int which) {
        // The index is not checked here; an out-of-range value makes openCurrentAndMaybeNext
        // return without opening, and handlePlay then marks playback stopped.
        synchronized (this) {
            stopPlayback(false);
            queuePos = which;
            openCurrentAsync();
            playNow();
            scheduleNotify(META_CHANGED);

            // Auto shuffle tops the queue up after each jump.
            if (shuffleMode == SHUFFLE_AUTO) {
                fillShuffleQueue();
            }
        }
    }

    public int getHistorySize() {
        synchronized (this) {
            return playHistory.size();
        }
    }

    /**
     * Returns -1 for an index outside the history.
     */
    public int getHistoryItem(int position) {
        synchronized (this) {
            if (position < 0 || position >= playHistory.size()) {
                return -1;
            }
            return playHistory.get(position);
        }
    }

    public int[] getHistoryArray() {
        synchronized (this) {
            int[] ret = new int[playHistory.size()];
            for (int i = 0; i < playHistory.size(); i++) {
                ret[i] = playHistory.get(i);
            }
            return ret;
        }
    }

    /**
     * Reads _id from the cached values; -1 without a cursor.
     */
    public long getCurrentId() {
        if (songCursor == null) {
            return -1L;
        }
        return Long.parseLong(songValues[songColumnIndex.get("_id")]);
    }

    public String getCurrentPath() {
        synchronized (this) {
            if (songCursor == null) {
                return null;
            }
            return songValues[songColumnIndex.get("_data")];
        }
    }

    public String getCurrentAlbum() {
        synchronized (this) {
            if (songCursor == null) {
                return null;
            }
            return songValues[songColumnIndex.get("album")];
        }
    }

    public String getCurrentTitle() {
        synchronized (this) {
            if (songCursor == null) {
                return null;
            }
            return songValues[songColumnIndex.get("title")];
        }
    }

    /**
     * Queries the genre table for the current queue id rather than the cursor's id; the platform
     * call takes an int, so the id is narrowed.
     */
    public String getCurrentGenre() {
        synchronized (this) {
            Cursor currentSong = this.songCursor;
            if (currentSong == null || queuePos < 0 || queuePos >= playlist.size()) {
                return null;
            }

            Cursor cursor = null;
            try {
                Uri genreUri = MediaStore.Audio.Genres.getContentUriForAudioId("external", (int) playlist.get(queuePos).id);
                cursor = getContentResolver().query(genreUri, new String[] { "name" }, null, null, null);
                if (cursor == null || !cursor.moveToFirst()) {
                    return null;
                }
                return cursor.getString(cursor.getColumnIndexOrThrow("name"));
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    public String getCurrentArtist() {
        synchronized (this) {
            if (songCursor == null) {
                return null;
            }
            return songValues[songColumnIndex.get("artist")];
        }
    }

    /**
     * Comes from the album row, so it is null when the song has no album cursor.
     */
    public String getAlbumArtist() {
        synchronized (this) {
            if (albumCursor == null) {
                return null;
            }
            return albumValues[albumColumnIndex.get("artist")];
        }
    }

    public long getCurrentAlbumId() {
        synchronized (this) {
            if (songCursor == null) {
                return -1L;
            }
            return Long.parseLong(songValues[songColumnIndex.get("album_id")]);
        }
    }

    public long getCurrentArtistId() {
        synchronized (this) {
            if (songCursor == null) {
                return -1L;
            }
            return Long.parseLong(songValues[songColumnIndex.get("artist_id")]);
        }
    }

    /**
     * Builds a Song from the cached values; the duration comes from the player and is 0 while it
     * is not prepared.
     */
    public Song getCurrentSongInfo() {
        synchronized (this) {
            if (songCursor == null) {
                return null;
            }
            long id = Long.parseLong(songValues[songColumnIndex.get("_id")]);
            long albumId = Long.parseLong(songValues[songColumnIndex.get("album_id")]);
            long artistId = Long.parseLong(songValues[songColumnIndex.get("artist_id")]);
            String album = songValues[songColumnIndex.get("album")];
            String artist = songValues[songColumnIndex.get("artist")];
            String title = songValues[songColumnIndex.get("title")];
            String data = songValues[songColumnIndex.get("_data")];
            int duration = (int) getDuration();
            return new Song(id, albumId, artistId, title, artist, album, duration, 0, 0, data);
        }
    }

    /**
     * Also returns -1 while the player is not prepared, because getQueueItem requires isReady.
     */
    public long getCurrentQueueId() {
        final QueueItem item = getCurrentQueueItem();
        if (item != null) {
            return item.id;
        }
        return -1L;
    }

    public QueueItem getCurrentQueueItem() {
        return getQueueItem(queuePos);
    }

    /**
     * Returns null for an index out of range or while the player is not prepared.
     */
    public synchronized QueueItem getQueueItem(int position) {
        if (position >= 0 && position < playlist.size() && player.isReady()) {
            return playlist.get(position);
        }
        return null;
    }

    public long getNextId() {
        synchronized (this) {
            if (nextPos >= 0 && nextPos < playlist.size() && player.isReady()) {
                return playlist.get(nextPos).id;
            }
            return -1L;
        }
    }

    /**
     * Peeks at the previous position without popping shuffle history, unlike previous.
     */
    public long getPreviousId() {
        synchronized (this) {
            if (player.isReady()) {
                int pos = getPreviousPosition(false);
                if (pos >= 0 && pos < playlist.size()) {
                    return playlist.get(pos).id;
                }
            }
            return -1L;
        }
    }

    /**
     * Clamps to the range 0 to duration: -500 seeks to 0, and 999999 on a 240000 ms track seeks to
     * 240000. Returns the clamped position, or -1 when the player is not ready.
     */
    public long seekTo(long newPosition) {
        synchronized (this) {
            if (player.isReady()) {
                if (newPosition < 0L) {
                    newPosition = 0L;
                } else if (newPosition > player.getDurationSafe()) {
                    newPosition = player.getDurationSafe();
                }
                long result = player.seekPlayer(newPosition);
                scheduleNotify(POSITION_CHANGED);
                return result;
            }
            return -1L;
        }
    }

    /**
     * Seeking past either end moves to the neighbouring track and carries the overshoot. From 3000
     * by -5000 it goes to the previous track at its duration minus 2000; from 238000 by +5000 on a
     * 240000 ms track it goes to the next track at 3000.
     */
    public void seekBy(final long amountToSeek) {
        synchronized (this) {
            if (player.isReady()) {
                final long newPos = getPosition() + amountToSeek;
                final long duration = getDuration();

                // The neighbouring track opens on the db thread, so the seek is queued behind it.
                if (newPos < 0L) {
                    previous(true);
                    dbHandler.post(() -> seekTo(getDuration() + newPos));
                } else if (newPos >= duration) {
                    next(true);
                    dbHandler.post(() -> seekTo(newPos - duration));
                } else {
                    seekTo(newPos);
                }
            }
        }
    }

    /**
     * 0 while the player is not prepared.
     */
    public long getPosition() {
        if (player.isReady()) {
            return player.getPositionSafe();
        }
        return 0L;
    }

    public long getDuration() {
        if (player.isReady()) {
            return player.getDurationSafe();
        }
        return 0L;
    }

    public long[] getAllQueueIds() {
        synchronized (this) {
            int len = playlist.size();
            long[] list = new long[len];
            for (int i = 0; i < len; i++) {
                list[i] = playlist.get(i).id;
            }
            return list;
        }
    }

    public long getQueueIdAt(int index) {
        synchronized (this) {
            if (index < 0 || index >= playlist.size()) {
                return -1L;
            }
            return playlist.get(index).id;
        }
    }

    public int getQueueSize() {
        synchronized (this) {
            return playlist.size();
        }
    }

    /**
     * Reports the flag, not the player; it turns true as soon as playNow is called, before the
     * PLAY message runs.
     */
    public boolean isPlaying() {
        return playing;
    }

    /**
     * Folds in the time since the current stretch began, without saving, and returns the total in
     * seconds.
     */
    public long getPlayedTime() {
        setPlayedTime(playing, playing, false);
        return this.playedTime;
    }

    /**
     * Adds the time played since the last update and optionally stores the total.
     */
    private synchronized void setPlayedTime(boolean lastIsPlaying, boolean isPlaying, boolean isStop) {
        long curTime = System.currentTimeMillis() / 1000L;

        // If playback was on, the time since playStartTime is added and the stretch restarts now;
        // a start at 1000 s with now at 1090 s adds 90.
        if (lastIsPlaying) {
            if (playStartTime > 0L && curTime > playStartTime) {
                long durTime = curTime - playStartTime;
                playedTime += durTime;
            }
            playStartTime = curTime;
        }

        // Not playing clears the start; playing without a start begins a new stretch now.
        if (!isPlaying) {
            playStartTime = -1L;
        } else if (playStartTime < 0L) {
            playStartTime = curTime;
        }

        if (isStop) {
            prefs.edit().putLong("played_time", playedTime).apply();
        }
    }

    /**
     * Turning off also clears startedPlayback. On a change it records played time, saving it when
     * stopping, arms the shutdown timer and notes the stop time when turning off, and schedules
     * PLAYSTATE_CHANGED when notify is true.
     */
    private void setPlaying(boolean isPlaying, boolean notify) {
        if (!isPlaying) {
            startedPlayback = false;
        }

        if (playing != isPlaying || startedPlayback != playing) {
            setPlayedTime(playing, isPlaying, !isPlaying);
            playing = isPlaying;
            if (!playing) {
                scheduleShutdownTimer();
                lastStopTime = System.currentTimeMillis();
            }

            if (notify) {
                scheduleNotify(PLAYSTATE_CHANGED);
            }
        }
    }

    /**
     * Playing, or stopped less than five minutes ago; lastStopTime starts at 0, so before any stop
     * only playing counts.
     */
    private boolean isActiveForNotification() {
        return isPlaying() || System.currentTimeMillis() - lastStopTime < NOTIFICATION_KEEP_ALIVE;
    }

    /**
     * Replaces the queue unless the ids equal the current queue in order, sets the start position,
     * random when negative, clears history and posts the open; it does not start playback. Auto
     * shuffle becomes normal shuffle over the given list.
     */
    public void openQueue(final long[] list, final int position, final long sourceId, final AlbumArtUtils.SourceType type) {
        final TimingLogger logger = new TimingLogger("TEST", "open " + position + "  " + System.currentTimeMillis());
        synchronized (this) {
            if (shuffleMode == SHUFFLE_AUTO) {
                shuffleMode = SHUFFLE_NORMAL;
            }
            final long oldId = getCurrentQueueId();
            final int listLength = list.length;
            boolean newlist = true;
            if (playlist.size() == listLength) {
                newlist = false;
                for (int i = 0; i < listLength; i++) {
                    if (list[i] != playlist.get(i).id) {
                        newlist = true;
                        break;
                    }
                }
            }
            logger.addSplit("check newlist " + newlist);
            if (newlist) {
                addTracks(list, -1, sourceId, type);
                scheduleNotify(QUEUE_CHANGED);
            }
            logger.addSplit("process newlist");

            if (position >= 0) {
                queuePos = position;
            } else {
                queuePos = shuffler.nextInt(playlist.size());
            }

            playHistory.clear();
            logger.addSplit("misc");
            openCurrentAsync();
            logger.addSplit("openCurrentAndNext");

            if (oldId != getCurrentQueueId()) {
                scheduleNotify(META_CHANGED);
            }
            // While the notification is active, playing is cleared directly, bypassing setPlaying,
            // and the notification is refreshed for the new track.
            if (isActiveForNotification()) {
                playing = false;
                postNotificationUpdate();
            }
            logger.addSplit("notify change " + (oldId != getCurrentQueueId()));
        }

        logger.dumpToLog();
    }

    public void stopNow() {
        stopPlayback(true);
    }

    public void playNow() {
        playAndNotify(true);
    }

    /**
     * Starts playback of a new track.
     */
    public void playAndNotify(final boolean andNotify) {
        // The flag is raised at once so isPlaying answers true before the PLAY message runs; arg1
        // carries andNotify.
        setPlaying(true, false);
        Message.obtain(dbHandler, PLAY, andNotify ? 1 : 0, 0).sendToTarget();
    }

    /**
     * Runs on dbThread after any OPEN_CURRENT posted earlier. Without audio focus it returns
     * without starting anything.
     */
    private void handlePlay(final boolean andNotify) {
        TimingLogger logger = new TimingLogger("TEST", "handlePlay " + andNotify);
        if (audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            logger.dumpToLog();
            return;
        }
        logger.addSplit("request audio focus");
        logger.addSplit("sendBroadcast");

        int audioSessionId = getSessionId();
        Log.e(TAG, "play song:" + audioSessionId + " last:" + lastEqualizerSession);
        // Effects follow the audio session: when the player's session changes, the old session's
        // effects are closed and the new one's opened. A first play with no earlier session only
        // opens the new one.
        if (audioSessionId != lastEqualizerSession) {
            Log.e(TAG, "Start equalizer");
            if (lastEqualizerSession != -1) {
                EqualizerEffects.closeSession(this, false, lastEqualizerSession);
                EqualizerEffects.closeSession(this, true, lastEqualizerSession);
            }

            EqualizerEffects.closeSession(this, false, audioSessionId);
            EqualizerEffects.openSession(this, true, audioSessionId);
            lastEqualizerSession = audioSessionId;
        }
        logger.addSplit("reInitializeEffects");

        audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
        synchronized (this) {
            if (mediaSession != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mediaSession.setActive(true);
            }
            logger.addSplit("mediaSession");

            // true computes a fresh next position; false re-prepares the existing nextPos.
            if (andNotify) {
                setNextTrack();
            } else {
                scheduleNextPlayback(nextPos);
            }
            logger.addSplit("setNextTrack");

            // A sleep timer bound to the end of a track follows the current track
            if (sleepTimerTrackId >= 0L) {
                if (getCurrentQueueId() == sleepTimerTrackId && player.isReady()) {
                    // Example: a 200000 ms track at 50000 moves the end to 150000 ms from now.
                    sleepTimerEnd = System.currentTimeMillis() + player.getDurationSafe() - player.getPositionSafe();
                } else {
                    // The bound track is no longer current, so the timer is cancelled.
                    sleepTimerTrackId = -1L;
                    sleepTimerEnd = -1L;
                }
            }

            if (player.isReady()) {
                long duration = player.getDurationSafe();
                // Resuming within the last two seconds of a track longer than two seconds skips to
                // the next track, unless repeating the current one.
                if (repeatMode != REPEAT_CURRENT && duration > 2000L && player.getPositionSafe() >= duration - 2000L) {
                    next(true);
                }
                logger.addSplit("gotoNext");

                player.startPlayer();
                logger.addSplit("start");

                // Fades in from the current volume; a pending fade-down is cancelled.
                playbackHandler.removeMessages(PlaybackHandler.FADE_DOWN);
                playbackHandler.sendEmptyMessage(PlaybackHandler.FADE_UP);

                // Since startedPlayback is still false, this call counts as a change and schedules
                // PLAYSTATE_CHANGED.
                setPlaying(true, true);
                startedPlayback = true;
                logger.addSplit("misc");
                cancelShutdownTimer();
                logger.addSplit("cancelShutdown");
                postNotificationUpdate();
                logger.addSplit("updateNotification");
                scheduleNotify(META_CHANGED);
                logger.addSplit("notifyChange");
            } else if (playlist.size() <= 0) {
                setPlaying(false, false);
                setShuffleMode(SHUFFLE_AUTO);
            } else {
                setPlaying(false, false);
            }
            logger.addSplit("end");
            logger.dumpToLog();
        }
    }

    /**
     * Cancels a pending fade-up. While playing, it tells audio effect apps the session closed,
     * pauses the player, and marks stopped with META_CHANGED and PLAYSTATE_CHANGED; otherwise it
     * only refreshes the notification.
     */
    public void pauseNow() {
        synchronized (this) {
            playbackHandler.removeMessages(PlaybackHandler.FADE_UP);
            if (playing) {
                Intent audioEffectIntent = new Intent(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION);
                audioEffectIntent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, getSessionId());
                audioEffectIntent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, getPackageName());
                sendBroadcast(audioEffectIntent);

                player.pausePlayer();

                scheduleNotify(META_CHANGED);
                setPlaying(false, true);
            } else {
                Log.e(TAG, " update notification in pause");
                postNotificationUpdate();
            }
        }
    }

    /**
     * Skip to the next track.
     */
    public void next(final boolean force) {
        synchronized (this) {
            if (playlist.size() <= 0) {
                scheduleShutdownTimer();
                return;
            }

            final int pos = getNextPosition(force);
            if (pos < 0) {
                setPlaying(false, true);
                return;
            }
            stopPlayback(false);
            setQueuePosition(pos);
            openCurrentAsync();
            playNow();
            scheduleNotify(META_CHANGED);
        }
    }

    /**
     * In any shuffle mode the position being left is pushed onto the history, capped at
     * MAX_HISTORY_SIZE, before moving.
     */
    public void setQueuePosition(final int pos) {
        synchronized (this) {
            if (shuffleMode != SHUFFLE_NONE) {
                playHistory.add(queuePos);
                if (playHistory.size() > MAX_HISTORY_SIZE) {
                    playHistory.remove(0);
                }
            }
            queuePos = pos;
        }
    }

    public void previous(boolean forcePrevious) {
        synchronized (this) {
            final int pos = getPreviousPosition(true);
            if (pos < 0) {
                return;
            }
            queuePos = pos;
            stopPlayback(false);
            // Posts OPEN_CURRENT without next-track preparation; playNow's handlePlay then
            // prepares the next track.
            openPrevious();
            playNow();
            scheduleNotify(META_CHANGED);
        }
    }

    /**
     * In normal shuffle the last history entry, or -1 with empty history. Otherwise the index
     * before queuePos, wrapping from 0 to the last index: queuePos 0 in a five-item list gives 4.
     */
    public int getPreviousPosition(boolean removeFromHistory) {
        synchronized (this) {
            if (shuffleMode == SHUFFLE_NORMAL) {
                // go to previously-played track and remove it from the history
                int historySize = playHistory.size();
                if (historySize == 0) {
                    return -1;
                }
                int last = historySize - 1;
                Integer pos = playHistory.get(last);
                if (removeFromHistory) {
                    playHistory.remove(last);
                }
                return pos;
            }
            if (queuePos > 0) {
                return queuePos - 1;
            }
            return playlist.size() - 1;
        }
    }

    private void openPrevious() {
        postOpenCommand(false);
    }

    /**
     * Moves one item and keeps queuePos on the same track; indexes past the end are clamped to the
     * last. Moving 1 to 4 with queuePos 3 shifts it to 2; moving 4 to 1 with queuePos 2 shifts it
     * to 3.
     */
    public void moveTrack(int from, int to) {
        synchronized (this) {
            if (from >= playlist.size()) {
                from = playlist.size() - 1;
            }
            if (to >= playlist.size()) {
                to = playlist.size() - 1;
            }
            if (from == to) {
                return;
            }

            final QueueItem item = playlist.remove(from);
            if (from < to) {
                playlist.add(to, item);
                if (queuePos == from) {
                    queuePos = to;
                } else if (queuePos >= from && queuePos <= to) {
                    queuePos--;
                }
            } else if (to < from) {
                playlist.add(to, item);
                if (queuePos == from) {
                    queuePos = to;
                } else if (queuePos >= to && queuePos <= from) {
                    queuePos++;
                }
            }
            scheduleNotify(QUEUE_CHANGED);
        }
    }

    /**
     * ENQUEUE_NEXT inserts after the current track when another track follows it, and points
     * nextPos there; otherwise the tracks are appended. With queuePos 2 in a six-item list the
     * insert is at 3. With nothing current, playback starts at index 0.
     */
    public void enqueue(final long[] list, final int action, final long sourceId, final AlbumArtUtils.SourceType sourceType) {
        synchronized (this) {
            if (action == ENQUEUE_NEXT && queuePos + 1 < playlist.size()) {
                addTracks(list, queuePos + 1, sourceId, sourceType);
                nextPos = queuePos + 1;
                scheduleNotify(QUEUE_CHANGED);
            } else {
                addTracks(list, Integer.MAX_VALUE, sourceId, sourceType);
                scheduleNotify(QUEUE_CHANGED);
            }
            if (queuePos < 0) {
                queuePos = 0;
                openCurrentAsync();
                playNow();
                scheduleNotify(META_CHANGED);
            }
        }
    }

    /**
     * Switches between repeating the current track and not repeating.
     */
    private void toggleRepeat() {
        if (repeatMode == REPEAT_NONE) {
            setRepeatMode(REPEAT_CURRENT);
            // Turning repeat-current on also turns shuffle off.
            if (shuffleMode != SHUFFLE_NONE) {
                setShuffleMode(SHUFFLE_NONE);
            }
        } else {
            setRepeatMode(REPEAT_NONE);
        }
    }

    /**
     * Changes from NONE to NORMAL, and from NORMAL or AUTO to NONE
     */
    private void toggleShuffle() {
        if (shuffleMode == SHUFFLE_NONE) {
            setShuffleMode(SHUFFLE_NORMAL);
        } else if (shuffleMode == SHUFFLE_NORMAL || shuffleMode == SHUFFLE_AUTO) {
            setShuffleMode(SHUFFLE_NONE);
        }
    }

    /**
     * REFRESH is broadcast by notifyChange like any other change, so receivers reload the current
     * state.
     */
    public void requestRefresh() {
        scheduleNotify(REFRESH);
    }

    public void notifyPlaylistChanged() {
        scheduleNotify(PLAYLIST_CHANGED);
    }

    /**
     * Schedules META_CHANGED so the session metadata is rebuilt with or without art.
     */
    public void setShowArt(boolean showArt) {
        this.showArt = showArt;
        scheduleNotify(META_CHANGED);
    }

    /**
     * Callback for dbHandler on dbThread. Open, play, sleep and restore work runs directly here
     * and keeps message order; next-track setup, change notifications and session updates go
     * through RxUtils.runAsync, and the notification refresh is posted to the main thread.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case SET_NEXT:
                disposables.add(RxUtils.runAsync(() -> prepareNextTrack()));
                break;
            case OPEN_CURRENT:
                openCurrentAndMaybeNext(msg.arg1 != 0);
                break;
            case DELAY_NOTIFY: {
                String what = (String) msg.obj;
                disposables.add(RxUtils.runAsync(() -> notifyChange(what)));
                break;
            }
            case PLAY:
                handlePlay(msg.arg1 != 0);
                break;
            case REFRESH_NOTIFICATION:
                mainHandler.post(() -> refreshNotificationMode());
                break;
            case UPDATE_MEDIA_SESSION: {
                String what = (String) msg.obj;
                disposables.add(RxUtils.runAsync(() -> updateMediaSession(what)));
                break;
            }
            case SLEEP:
                // Sleep timer polling: at or past the end it pauses and clears the timer. A fixed
                // timer with over a second left waits until 500 ms before the end, for example
                // 59500 ms when 60000 remain; otherwise it polls every 500 ms.
                if (sleepTimerEnd > 0L) {
                    long remaining = getSleepRemaining();
                    if (remaining <= 0L) {
                        pauseNow();
                        sleepTimerEnd = -1L;
                        sleepTimerTrackId = -1L;
                    } else if (sleepTimerTrackId < 0L && remaining > 1000L) {
                        dbHandler.sendEmptyMessageDelayed(SLEEP, remaining - 500L);
                    } else {
                        dbHandler.sendEmptyMessageDelayed(SLEEP, 500L);
                    }
                }
                return;
            case RESTORE_QUEUE:
                restoreQueueIfNeeded();
                return;
            default:
                return;
        }
    }

    /**
     * Schedules a pause: after the given time in ms, or at the end of the current track when negative.
     */
    public void scheduleSleep(long time) {
        boolean valid = true;
        // Example: 1800000 ends the timer 30 minutes from now.
        if (time > 0L) {
            sleepTimerEnd = time + System.currentTimeMillis();
            sleepTimerTrackId = -1L;
        } else if (time < 0L && isPlaying()) {
            long remaining = getDuration() - getPosition();
            if (remaining > 0L) {
                sleepTimerEnd = System.currentTimeMillis() + remaining;
                sleepTimerTrackId = getCurrentQueueId();
            } else {
                valid = false;
            }
        } else {
            // Zero, or a negative time while not playing, cancels the timer.
            valid = false;
        }
        if (!valid) {
            sleepTimerEnd = -1L;
            sleepTimerTrackId = -1L;
        }
        // SLEEP is sent even when cancelled; with sleepTimerEnd at -1 the handler does nothing,
        // which ends the polling.
        dbHandler.sendEmptyMessage(SLEEP);
    }

    /**
     * For a track-bound timer, the track's remaining time while that track is current and
     * prepared, else -1. For a fixed timer, the ms until its end, negative once passed and a large
     * negative value when off.
     */
    public synchronized long getSleepRemaining() {
        if (sleepTimerTrackId >= 0L && sleepTimerEnd > 0L) {
            if (player.isReady() && getCurrentQueueId() == sleepTimerTrackId) {
                return player.getDurationSafe() - player.getPositionSafe();
            }
            return -1L;
        }
        return sleepTimerEnd - System.currentTimeMillis();
    }

    /**
     * Duplicates are ignored; guarded by lock because broadcastMessage iterates the same list.
     */
    public void registerMessenger(Messenger messenger) {
        synchronized (lock) {
            if (!messengers.contains(messenger)) {
                messengers.add(messenger);
            }
        }
    }

    public void unregisterMessenger(Messenger messenger) {
        synchronized (lock) {
            messengers.remove(messenger);
        }
    }

    public void setMediaSessionActive(boolean active) {
        if (mediaSession != null) {
            mediaSession.setActive(active);
        }
    }

    /**
     * Sends each messenger its own copy of the message; a messenger that throws RemoteException is
     * dropped. The original is recycled at the end, so callers must not reuse it.
     */
    private void broadcastMessage(Message message) {
        synchronized (lock) {
            Iterator<Messenger> iterator = messengers.iterator();
            while (iterator.hasNext()) {
                Message copy = Message.obtain(message);
                try {
                    iterator.next().send(copy);
                } catch (RemoteException e) {
                    iterator.remove();
                    copy.recycle();
                }
            }
        }
        message.recycle();
    }

    /**
     * Delegates to the equalizer, which is created asynchronously in onCreate.
     */
    private void releaseEffects() {
        equalizer.releaseEffects();
    }

    /**
     * Debounces media store changes: each change cancels the pending run and reposts it 500 ms
     * later, so a burst leads to one refresh on the handler's thread.
     */
    private class MediaObserver extends ContentObserver implements Runnable {
        private Handler handler;

        public MediaObserver(Handler h) {
            super(h);
            handler = h;
        }

        @Override
        public void onChange(boolean selfChange) {
            handler.removeCallbacks(this);
            handler.postDelayed(this, 500L);
        }

        @Override
        public void run() {
            Log.e("ELEVEN", "calling refresh!");
            MusicService.this.requestRefresh();
        }
    }

    /**
     * Binder implementation. Each call dereferences the weak reference and runs the service method
     * on the thread that delivered the call, so the service's own synchronization applies.
     */
    private static final class ServiceStub extends IMusicService.Stub {
        private final WeakReference<MusicService> serviceRef;

        private ServiceStub(MusicService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void openFile(String path) throws RemoteException {
            serviceRef.get().openFile(path);
        }

        @Override
        public void open(long[] list, int position, long sourceId, int type) throws RemoteException {
            serviceRef.get().openQueue(list, position, sourceId, AlbumArtUtils.SourceType.fromValue(type));
        }

        @Override
        public void stop() throws RemoteException {
            serviceRef.get().stopNow();
        }

        @Override
        public void pause() throws RemoteException {
            serviceRef.get().pauseNow();
        }

        @Override
        public void play() throws RemoteException {
            serviceRef.get().playNow();
        }

        @Override
        public void prev(boolean forcePrevious) throws RemoteException {
            serviceRef.get().previous(forcePrevious);
        }

        /**
         * Binder next always forces the skip.
         */
        @Override
        public void next() throws RemoteException {
            serviceRef.get().next(true);
        }

        @Override
        public void enqueue(long[] list, int action, long sourceId, int type) throws RemoteException {
            serviceRef.get().enqueue(list, action, sourceId, AlbumArtUtils.SourceType.fromValue(type));
        }

        @Override
        public void moveQueueItem(int from, int to) throws RemoteException {
            serviceRef.get().moveTrack(from, to);
        }

        @Override
        public void refresh() throws RemoteException {
            serviceRef.get().requestRefresh();
        }

        @Override
        public void playlistChanged() throws RemoteException {
            serviceRef.get().notifyPlaylistChanged();
        }

        @Override
        public boolean isPlaying() throws RemoteException {
            return serviceRef.get().isPlaying();
        }

        @Override
        public long[] getQueue() throws RemoteException {
            return serviceRef.get().getAllQueueIds();
        }

        @Override
        public long getQueueItemAtPosition(int position) throws RemoteException {
            return serviceRef.get().getQueueIdAt(position);
        }

        @Override
        public int getQueueSize() throws RemoteException {
            return serviceRef.get().getQueueSize();
        }

        @Override
        public int getQueueHistoryPosition(int position) throws RemoteException {
            return serviceRef.get().getHistoryItem(position);
        }

        @Override
        public int getQueueHistorySize() throws RemoteException {
            return serviceRef.get().getHistorySize();
        }

        @Override
        public int[] getQueueHistoryList() throws RemoteException {
            return serviceRef.get().getHistoryArray();
        }

        @Override
        public long duration() throws RemoteException {
            return serviceRef.get().getDuration();
        }

        @Override
        public long position() throws RemoteException {
            return serviceRef.get().getPosition();
        }

        @Override
        public long seek(long position) throws RemoteException {
            return serviceRef.get().seekTo(position);
        }

        @Override
        public void seekRelative(long deltaInMs) throws RemoteException {
            serviceRef.get().seekBy(deltaInMs);
        }

        @Override
        public long getAudioId() throws RemoteException {
            return serviceRef.get().getCurrentQueueId();
        }

        @Override
        public QueueItem getCurrentTrack() throws RemoteException {
            return serviceRef.get().getCurrentQueueItem();
        }

        @Override
        public QueueItem getTrack(int index) throws RemoteException {
            return serviceRef.get().getQueueItem(index);
        }

        @Override
        public long getNextAudioId() throws RemoteException {
            return serviceRef.get().getNextId();
        }

        @Override
        public long getPreviousAudioId() throws RemoteException {
            return serviceRef.get().getPreviousId();
        }

        @Override
        public long getArtistId() throws RemoteException {
            return serviceRef.get().getCurrentArtistId();
        }

        @Override
        public long getAlbumId() throws RemoteException {
            return serviceRef.get().getCurrentAlbumId();
        }

        @Override
        public String getArtistName() throws RemoteException {
            return serviceRef.get().getCurrentArtist();
        }

        @Override
        public String getTrackName() throws RemoteException {
            return serviceRef.get().getCurrentTitle();
        }

        @Override
        public String getAlbumName() throws RemoteException {
            return serviceRef.get().getCurrentAlbum();
        }

        @Override
        public String getPath() throws RemoteException {
            return serviceRef.get().getCurrentPath();
        }

        @Override
        public Song getCurrentSong() throws RemoteException {
            return serviceRef.get().getCurrentSongInfo();
        }

        @Override
        public int getQueuePosition() throws RemoteException {
            return serviceRef.get().getQueuePosition();
        }

        /**
         * Setting the position also starts playback there, through playAt.
         */
        @Override
        public void setQueuePosition(int index) throws RemoteException {
            serviceRef.get().playAt(index);
        }

        @Override
        public int getShuffleMode() throws RemoteException {
            return serviceRef.get().getShuffleMode();
        }

        @Override
        public void setShuffleMode(int shuffleMode) throws RemoteException {
            serviceRef.get().setShuffleMode(shuffleMode);
        }

        @Override
        public int getRepeatMode() throws RemoteException {
            return serviceRef.get().getRepeatMode();
        }

        @Override
        public void setRepeatMode(int repeatMode) throws RemoteException {
            serviceRef.get().setRepeatMode(repeatMode);
        }

        /**
         * Goes through removeRange so QUEUE_CHANGED is scheduled.
         */
        @Override
        public int removeTracks(int first, int last) throws RemoteException {
            return serviceRef.get().removeRange(first, last);
        }

        @Override
        public int removeTrack(long id) throws RemoteException {
            return serviceRef.get().removeTrackById(id);
        }

        @Override
        public boolean removeTrackAtPosition(long id, int position) throws RemoteException {
            return serviceRef.get().removeTrackAt(id, position);
        }

        @Override
        public int getMediaMountedCount() throws RemoteException {
            return serviceRef.get().getMountCount();
        }

        @Override
        public int getAudioSessionId() throws RemoteException {
            return serviceRef.get().getSessionId();
        }

        @Override
        public void setShowAlbumArt(boolean showArt) {
            serviceRef.get().setShowArt(showArt);
        }

        @Override
        public int getSecondaryAppState() throws RemoteException {
            return AppState.getSecondaryState();
        }

        @Override
        public int getPrimaryAppState() throws RemoteException {
            return AppState.getPrimaryState();
        }

        @Override
        public boolean isShutDown() throws RemoteException {
            return serviceRef.get().shutDown;
        }

        @Override
        public void setSleepTimer(long time) throws RemoteException {
            serviceRef.get().scheduleSleep(time);
        }

        @Override
        public long getSleepTimerRemaining() throws RemoteException {
            return serviceRef.get().getSleepRemaining();
        }

        @Override
        public void registerMessenger(Messenger messenger) throws RemoteException {
            serviceRef.get().registerMessenger(messenger);
        }

        @Override
        public void unregisterMessenger(Messenger messenger) throws RemoteException {
            serviceRef.get().unregisterMessenger(messenger);
        }

        @Override
        public long getPlayedTime() throws RemoteException {
            return serviceRef.get().getPlayedTime();
        }

        @Override
        public void setMediaSessionActive(boolean active) throws RemoteException {
            serviceRef.get().setMediaSessionActive(active);
        }

        @Override
        public void reloadCurrentSong() throws RemoteException {
            serviceRef.get().reloadCurrentSong();
        }

        @Override
        public void releaseEffects() throws RemoteException {
            serviceRef.get().releaseEffects();
        }

        @Override
        public int getLyricsState() throws RemoteException {
            return 0;
        }

        @Override
        public int getLyricsOffset() throws RemoteException {
            return 0;
        }

        @Override
        public int getFloatingLyricsState() throws RemoteException {
            return 0;
        }

        @Override
        public int getSleepTimerMode() throws RemoteException {
            return 0;
        }

        @Override
        public int getCrossfadeDuration() throws RemoteException {
            return 0;
        }

        @Override
        public int getPlaybackSpeed() throws RemoteException {
            return 0;
        }

        @Override
        public int getBassBoostStrength() throws RemoteException {
            return 0;
        }

        @Override
        public int getEqualizerPreset() throws RemoteException {
            return -1;
        }

        @Override
        public void setEqualizerBandLevel(int band, int level) throws RemoteException {
        }

        @Override
        public void setLyricsEnabled(boolean enabled) throws RemoteException {
        }

        @Override
        public void setFloatingLyricsEnabled(boolean enabled) throws RemoteException {
        }

        @Override
        public int getEqualizerBandLevel(int band) throws RemoteException {
            return 0;
        }

        @Override
        public String getEqualizerPresetName(int preset) throws RemoteException {
            return "";
        }

        @Override
        public void setEqualizerPreset(int preset) throws RemoteException {
        }

        @Override
        public void setBassBoostStrength(int strength) throws RemoteException {
        }

        @Override
        public void setVirtualizerStrength(int strength) throws RemoteException {
        }

        @Override
        public void setPlaybackSpeed(int speed) throws RemoteException {
        }
    }

    /**
     * Owns the current player and an optional second player prepared for the next track. A path
     * the system player cannot prepare is retried with IjkMediaPlayer, and the next open returns
     * to the system player. Completion switches to the waiting player or reports TRACK_ENDED, and
     * media server death rebuilds the player; both report through handler.
     */
    private static final class PlayerHolder implements IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener {
        private IMediaPlayer nextPlayer;

        private Handler handler;

        private String nextPath;

        private String path;

        private boolean prepared = false;

        /**
         * volatile because duration and position are read on other threads during the synchronous
         * prepare; an IjkMediaPlayer reports 0 for both while it is set.
         */
        private volatile boolean preparing = false;

        private final WeakReference<MusicService> serviceRef;

        private IMediaPlayer player;

        public PlayerHolder(MusicService service) {
            serviceRef = new WeakReference<>(service);
            player = createPlayer(false, service);
        }

        /**
         * Each player asks for a partial wake lock through setWakeMode while it plays.
         */
        private IMediaPlayer createPlayer(boolean useIjk, MusicService service) {
            IMediaPlayer mediaPlayer;
            if (useIjk) {
                mediaPlayer = new IjkMediaPlayer();
            } else {
                mediaPlayer = new AndroidMediaPlayer();
            }
            mediaPlayer.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK);
            return mediaPlayer;
        }

        public void openPath(String path) {
            openPathWith(path, false);
        }

        /**
         * Opens the path with the system player and falls back to ijkplayer if that fails.
         */
        public void openPathWith(String path, boolean useIjk) {
            try {
                preparing = true;
                this.path = path;
                // An earlier fallback may have left an IjkMediaPlayer; an open with the system
                // player replaces it first.
                if (!useIjk && player instanceof IjkMediaPlayer) {
                    player.release();
                    player = createPlayer(false, serviceRef.get());
                }

                // preparing stays set for the whole synchronous prepare.
                prepared = preparePlayer(player, path);
                preparing = false;
                // A fresh open drops any prepared next player, since it belonged to the old track.
                if (prepared) {
                    setNextPath(null);
                } else if (!useIjk && player instanceof AndroidMediaPlayer) {
                    player.release();
                    player = createPlayer(true, serviceRef.get());
                    openPathWith(this.path, true);
                }
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Resets, sets the data source, through the context for content URIs, selects the music
         * stream and prepares synchronously; any exception returns false.
         */
        private boolean preparePlayer(IMediaPlayer mediaPlayer, String path) {
            try {
                mediaPlayer.reset();
                // For IjkMediaPlayer the start-on-prepared option is set to 0.
                if (mediaPlayer instanceof IjkMediaPlayer) {
                    ((IjkMediaPlayer) mediaPlayer).setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0L);
                }

                mediaPlayer.setOnPreparedListener(null);

                if (path.startsWith("content://")) {
                    mediaPlayer.setDataSource(serviceRef.get(), Uri.parse(path));
                } else {
                    mediaPlayer.setDataSource(path);
                }

                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.prepare();
            } catch (IOException ex) {
                ex.printStackTrace();
                return false;
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
                return false;
            } catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }

            // Listeners are attached only after a successful prepare, so a player that failed
            // never reports completion or errors here.
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            return true;
        }

        public void setNextPath(final String path) {
            setNextPathWith(path, false);
        }

        /**
         * Prepares a second player for gapless playback of the next track.
         */
        public void setNextPathWith(final String path, boolean useIjk) {
            // Clears the chain first: detaches any next player from the current one and releases
            // it; a null path stops there.
            nextPath = null;
            if (player == null) {
                return;
            }
            try {
                player.setNextMediaPlayer(null);
            } catch (IllegalArgumentException ex) {
                Log.i(TAG, "Next media player is current one, continuing");
            } catch (IllegalStateException ex) {
                // A current player that is not initialized cannot take a next player, so the call
                // gives up.
                Log.e(TAG, "Media player not initialized!");
                return;
            }
            if (nextPlayer != null) {
                nextPlayer.release();
                nextPlayer = null;
            }
            if (path == null) {
                return;
            }

            nextPlayer = createPlayer(useIjk, serviceRef.get());
            // The next player shares the current audio session, so effects opened on that session
            // keep applying.
            nextPlayer.setAudioSessionId(getAudioSessionId());
            try {
                if (preparePlayer(nextPlayer, path)) {
                    // Only a successful system-player prepare is chained; setNextMediaPlayer lets
                    // the platform start it when the current one completes.
                    nextPath = path;
                    player.setNextMediaPlayer(nextPlayer);
                } else {
                    // An ijk fallback that prepares stays in nextPlayer without being chained, and
                    // onCompletion then starts it itself.
                    boolean nextPrepared = false;
                    if (nextPlayer instanceof AndroidMediaPlayer) {
                        nextPlayer.release();
                        nextPlayer = createPlayer(true, serviceRef.get());
                        nextPrepared = preparePlayer(nextPlayer, path);
                    }
                    if (!nextPrepared && nextPlayer != null) {
                        nextPlayer.release();
                        nextPlayer = null;
                    }
                }
            } catch (IllegalStateException | IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }

        public void setHandler(final Handler handler) {
            this.handler = handler;
        }

        public boolean isReady() {
            return prepared;
        }

        public void startPlayer() {
            try {
                player.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void resetPlayer() {
            player.reset();
            prepared = false;
        }

        public void releasePlayer() {
            player.release();
            prepared = false;
        }

        public void pausePlayer() {
            try {
                player.pause();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns 0 instead of throwing, and for an ijk player while it is preparing.
         */
        public long getDurationSafe() {
            try {
                if (player instanceof IjkMediaPlayer && preparing) {
                    return 0L;
                }
                return player.getDuration();
            } catch (Exception e) {
                e.printStackTrace();
                return 0L;
            }
        }

        public long getPositionSafe() {
            try {
                if (player instanceof IjkMediaPlayer && preparing) {
                    return 0L;
                }
                return player.getCurrentPosition();
            } catch (Exception e) {
                e.printStackTrace();
                return 0L;
            }
        }

        /**
         * Narrows to int ms and returns the requested position even if the seek threw.
         */
        public long seekPlayer(final long seekPos) {
            try {
                player.seekTo((int) seekPos);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return seekPos;
        }

        /**
         * Sets the volume on the player.
         *
         * @param vol Left and right volume
         */
        public void setVolume(final float vol) {
            try {
                player.setVolume(vol, vol);
            } catch (final IllegalStateException exc) {
                exc.printStackTrace();
            }
        }

        public int getAudioSessionId() {
            try {
                return player.getAudioSessionId();
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }

        /**
         * Only media server death is handled; returning false for other errors leaves the player
         * to report completion afterwards, as the system player does.
         */
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            Log.w(TAG, "Music Server Error what: " + what + " extra: " + extra);
            MusicService service = serviceRef.get();
            if (what != MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
                return false;
            }
            // The media server died: recreate the player and report the failed track
            TrackInfo info = new TrackInfo(service.getCurrentQueueId(), service.getCurrentTitle());
            // The failed track is captured now because the service's current track may change
            // during the delay.
            prepared = false;
            player.release();
            player = createPlayer(false, service);
            Message message = handler.obtainMessage(PlaybackHandler.TRACK_ERROR, info);
            // TRACK_ERROR is delayed 2 s and is one of the two messages PlaybackHandler handles
            // while the player is not prepared.
            handler.sendMessageDelayed(message, 2000L);
            return true;
        }

        @Override
        public void onCompletion(IMediaPlayer mp) {
            // The current player completed with a next player waiting: the old player is released
            // on an io thread and the swap happens on the main thread.
            if (mp == player && nextPlayer != null) {
                // Switch to the already prepared next player
                final boolean startNext = !(player instanceof AndroidMediaPlayer && nextPlayer instanceof AndroidMediaPlayer);
                // startNext is false only for two system players, which setNextMediaPlayer chained
                // so the platform starts the second itself.
                Completable.fromAction(() -> player.release())
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(() -> {
                            // setNextPath may have cleared the next player in the meantime, and
                            // then nothing is swapped.
                            if (nextPlayer == null) {
                                return;
                            }
                            player = nextPlayer;
                            nextPath = null;
                            nextPlayer = null;
                            // Tells the service to advance queuePos, since the player has already
                            // moved to the next track.
                            handler.sendEmptyMessage(PlaybackHandler.TRACK_WENT_TO_NEXT);
                            if (startNext) {
                                player.start();
                            }
                        }, e -> e.printStackTrace());
            } else {
                // No next player: a wake lock is held for up to 30 s while PlaybackHandler moves
                // on; the handler runs messages in order, so the release follows TRACK_ENDED.
                serviceRef.get().wakeLock.acquire(30000L);
                handler.sendEmptyMessage(PlaybackHandler.TRACK_ENDED);
                handler.sendEmptyMessage(PlaybackHandler.RELEASE_WAKELOCK);
            }
        }
    }

    /**
     * Snapshot of a failed track, carried in TRACK_ERROR so the handler acts on the track that
     * failed.
     */
    private static final class TrackInfo {
        public long id;
        public String title;

        public TrackInfo(long id, String title) {
            this.id = id;
            this.title = title;
        }
    }

    /**
     * Random generator that avoids returning the same value twice in a row.
     */
    private static final class Shuffler {
        private int lastValue;

        private final LinkedList<Integer> recentValues = new LinkedList<>();

        private final TreeSet<Integer> recentSet = new TreeSet<>();

        private final Random random = new Random();

        public Shuffler() {
        }

        /**
         * Draws from 0 up to range, exclusive; range must be positive, as Random.nextInt requires.
         * Every result is recorded in recentValues and recentSet.
         */
        public int nextInt(final int range) {
            int ret;
            do {
                ret = random.nextInt(range);
            } while (ret == lastValue && range > 1 && !recentSet.contains(ret));
            lastValue = ret;
            recentValues.add(lastValue);
            recentSet.add(lastValue);
            trimHistory();
            return ret;
        }

        /**
         * At 1000 recorded values the oldest 500 are dropped from the list and removed from the
         * set.
         */
        private void trimHistory() {
            if (!recentValues.isEmpty() && recentValues.size() >= 1000) {
                for (int i = 0; i < 500; i++) {
                    recentSet.remove(recentValues.removeFirst());
                }
            }
        }
    }

    /**
     * Every message is ignored while the service is gone, and all but RELEASE_WAKELOCK and
     * TRACK_ERROR while the player is not prepared. volume is shared by both fades.
     */
    private static final class PlaybackHandler extends Handler {
        private static final int TRACK_ENDED = 1;
        private static final int TRACK_WENT_TO_NEXT = 2;
        private static final int RELEASE_WAKELOCK = 3;
        private static final int TRACK_ERROR = 4;
        private static final int FOCUS_CHANGE = 5;
        private static final int FADE_DOWN = 6;
        private static final int FADE_UP = 7;

        /**
         * Volume floor while ducking, 20 percent of full volume.
         */
        private static final float DUCK = 0.2f;

        /**
         * Current fade level shared by FADE_UP and FADE_DOWN; it lives in the handler, so it
         * persists between messages.
         */
        private float volume = 1.0f;
        private final WeakReference<MusicService> serviceRef;

        public PlaybackHandler(MusicService service, final Looper looper) {
            super(looper);
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(final Message msg) {
            MusicService service = serviceRef.get();
            if (service == null) {
                return;
            }

            if (service.player == null || !service.player.isReady()
                    && msg.what != RELEASE_WAKELOCK && msg.what != TRACK_ERROR) {
                return;
            }
            switch (msg.what) {
                // Scrobbles, then replays the same track from 0 under repeat-current, or calls
                // next(false), which stops at the end of a non-repeating queue.
                case TRACK_ENDED:
                    service.scrobble();
                    if (service.repeatMode == REPEAT_CURRENT) {
                        service.seekTo(0L);
                        service.playNow();
                    } else {
                        service.next(false);
                    }
                    break;
                case TRACK_WENT_TO_NEXT:
                    // A sleep timer set to the end of the track stops playback here
                    if (service.sleepTimerTrackId > 0L && service.repeatMode == REPEAT_CURRENT) {
                        service.stopNow();
                        service.sleepTimerTrackId = -1L;
                        service.sleepTimerEnd = -1L;
                    }
                    // Advances to the prepared index, recording shuffle history, schedules the
                    // following track and reloads the cursors; the player has already switched, so
                    // no open is posted.
                    service.scrobble();
                    service.setQueuePosition(service.nextPos);
                    service.setNextTrack();
                    if (service.songCursor != null) {
                        service.songCursor.close();
                        service.songCursor = null;
                        service.updateSongValues();
                    }
                    if (service.queuePos >= 0 && service.queuePos < service.playlist.size()) {
                        service.openSongById(service.playlist.get(service.queuePos).id);
                    }
                    service.scheduleNotify(META_CHANGED);
                    service.postNotificationUpdate();
                    break;
                case RELEASE_WAKELOCK:
                    service.wakeLock.release();
                    break;
                case TRACK_ERROR:
                    // While playing, the failed track is announced and every copy removed from the
                    // queue, which moves playback on; otherwise the current track is reopened.
                    if (service.isPlaying()) {
                        TrackInfo info = (TrackInfo) msg.obj;
                        service.broadcastTrackError(info.title);
                        service.removeTrackById(info.id);
                        break;
                    }
                    service.openCurrentAsync();
                    break;
                case FOCUS_CHANGE:
                    // A duckable transient loss fades down to DUCK; a transient or permanent loss
                    // pauses and remembers whether it was playing.
                    if (msg.arg1 != AudioManager.AUDIOFOCUS_GAIN) {
                        switch (msg.arg1) {
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                                removeMessages(FADE_UP);
                                sendEmptyMessage(FADE_DOWN);
                                return;
                            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                            case AudioManager.AUDIOFOCUS_LOSS:
                                // Remember to resume playback when focus comes back
                                if (service.isPlaying()) {
                                    service.pausedByFocus = true;
                                }
                                service.pauseNow();
                                return;
                            default:
                                return;
                        }
                    }
                    // Focus came back after a focus pause: resume from silence so the FADE_UP sent
                    // by handlePlay ramps the volume in.
                    if (!service.isPlaying() && service.pausedByFocus) {
                        service.pausedByFocus = false;
                        volume = 0.0f;
                        service.player.setVolume(volume);
                        service.playNow();
                        break;
                    }
                    // Otherwise regaining focus undoes any ducking.
                    removeMessages(FADE_DOWN);
                    sendEmptyMessage(FADE_UP);
                    break;
                case FADE_DOWN:
                    // Steps of 0.05 every 10 ms: from 1.0 it takes about 16 steps, roughly 160 ms,
                    // to reach DUCK.
                    volume -= 0.05f;
                    if (volume > DUCK) {
                        sendEmptyMessageDelayed(FADE_DOWN, 10L);
                    } else {
                        volume = DUCK;
                    }
                    service.player.setVolume(volume);
                    break;
                case FADE_UP:
                    // Steps of 0.01 every 10 ms: from DUCK back to 1.0 takes about 80 steps, 0.8
                    // s, and from silence about a second.
                    volume += 0.01f;
                    if (volume < 1.0f) {
                        sendEmptyMessageDelayed(FADE_UP, 10L);
                    } else {
                        volume = 1.0f;
                    }
                    service.player.setVolume(volume);
                    break;
                default:
                    break;
            }
        }
    }
}
