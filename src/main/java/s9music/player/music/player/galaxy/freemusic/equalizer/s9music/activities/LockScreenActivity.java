/*
 * Runs a full-screen player that appears over the device lock screen, showing a clock, the current
 * song, transport buttons, a seek bar and album art with a blurred copy as the background.
 * onCreate first checks the lock-screen setting and permissions, then binds views and subscribes
 * to the PlayerManager streams for position, play state, song changes and broadcasts. Every
 * subscription goes into one CompositeDisposable that onDestroy clears. A ScheduledHandler drives
 * two repeating loops through handleMessage: the clock tick and the slide-prompt highlight.
 * Swiping the drawer closed, a user-present broadcast or a playback-stopped message finishes the
 * activity.
 */
package s9music.player.music.player.galaxy.freemusic.equalizer.s9music.activities;

import io.reactivex.Single;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.signature.StringSignature;
import com.jakewharton.rxbinding2.view.RxView;
import com.jakewharton.rxbinding2.widget.RxSeekBar;
import com.jakewharton.rxbinding2.widget.SeekBarChangeEvent;
import com.jakewharton.rxbinding2.widget.SeekBarProgressChangeEvent;
import com.jakewharton.rxbinding2.widget.SeekBarStartChangeEvent;
import com.jakewharton.rxbinding2.widget.SeekBarStopChangeEvent;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import musicplayer.musicapps.music.mp3player.PlaybackControls;
import musicplayer.musicapps.music.mp3player.models.Song;
import musicplayer.musicapps.music.mp3player.models.ThemeHelper;
import musicplayer.musicapps.music.mp3player.playback.ScheduledHandler;
import musicplayer.musicapps.music.mp3player.tasks.TaskRunner;
import musicplayer.musicapps.music.mp3player.utils.AlbumArtUtils;
import musicplayer.musicapps.music.mp3player.utils.Analytics;
import musicplayer.musicapps.music.mp3player.utils.BitmapUtils;
import musicplayer.musicapps.music.mp3player.utils.DebugLog;
import musicplayer.musicapps.music.mp3player.utils.LockScreenSettings;
import musicplayer.musicapps.music.mp3player.utils.MusicLoader;
import musicplayer.musicapps.music.mp3player.utils.PlayerManager;
import musicplayer.musicapps.music.mp3player.widgets.HighLightTextView;
import s9music.player.music.player.galaxy.freemusic.equalizer.s9music.MusicService;
import s9music.player.music.player.galaxy.freemusic.equalizer.s9music.R;
import s9music.player.music.player.galaxy.freemusic.equalizer.s9music.utils.AppUtils;

/**
 * The activity acts as listener for the drawer (close means unlock), the buttons, the handler's
 * delayed messages and the slide-prompt view.
 */
public class LockScreenActivity extends BaseNoThemeActivity implements DrawerLayout.DrawerListener, View.OnClickListener,
        ScheduledHandler.Callback, HighLightTextView.Listener {
    private static final String TAG = "LockScreenActivity";
    /**
     * Milliseconds between clock refreshes; updateClock re-queues message 101 with this delay, so
     * the time text updates about twice a second.
     */
    private static final int TICK_INTERVAL = 500;
    /**
     * Milliseconds scheduleSlidePrompt waits before queuing message 103, which restarts the
     * slide-prompt highlight.
     */
    private static final int SLIDE_INTERVAL = 800;
    /**
     * Debounce window in milliseconds for user seek-bar drags: a seek is sent only after 15 ms
     * with no further progress events, so a fast drag sends one seek rather than one per pixel.
     */
    private static final int SEEK_MIN_INTERVAL = 15;

    DrawerLayout drawerLayout;
    View drawer;
    TextView timeText;
    TextView dateText;
    ImageView albumArt;
    TextView songTitleText;
    ImageView prevButton;
    ImageView playPauseButton;
    ImageView nextButton;
    TextView positionText;
    TextView durationText;
    SeekBar progressBar;
    HighLightTextView slidePrompt;
    ImageView popupMenuButton;
    ImageView background;

    /**
     * Both formatters are applied to the same Date on each clock tick in updateClock.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("", Locale.getDefault());
    SimpleDateFormat timeFormat = new SimpleDateFormat("", Locale.getDefault());
    /**
     * Delivers delayed messages back to handleMessage; it is created only after the setting and
     * permission checks pass.
     */
    ScheduledHandler<LockScreenActivity> handler;
    /**
     * Full display width in pixels, read in onCreate and used in setupViews to stretch the drawer
     * across the screen.
     */
    int screenWidth;

    /**
     * Kept in a field so the layout callback in adjustAlbumArtSize can dispose its own
     * subscription; each call to that method overwrites it.
     */
    Disposable artSizeSubscription;
    private BroadcastReceiver userPresentReceiver;
    private boolean playPauseRequested;
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Album id whose art was last loaded; updateAlbumArt compares against it to skip reloading. It
     * starts at 0.
     */
    private long currentAlbumId;
    /**
     * True between a seek-bar start-touch and stop-touch event; while true, updateProgress leaves
     * the bar's position alone so playback ticks do not fight the user's thumb.
     */
    private boolean seeking;

    /**
     * Stops the drawer from treating a seek-bar drag as a drawer swipe while the finger is down.
     */
    private View.OnTouchListener seekBarTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Disallow Drawer to intercept touch events.
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_UP:
                    // Allow Drawer to intercept touch events.
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }

            // Handle seek bar's touch events.
            v.onTouchEvent(event);
            // Returning true consumes the event after the seek bar has handled it, so it is not
            // passed on to other handlers.
            return true;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the lock screen is turned off, the activity closes before creating any views or
        // subscriptions; onDestroy still works because every field it touches is null or empty.
        if (!LockScreenSettings.getInstance(this).isEnabled()) {
            finish();
            return;
        }

        // Without the needed permissions, the lock screen is replaced by the main activity, which
        // can presumably request them.
        if (!AppUtils.hasPermissions(this)) {
            finish();
            startActivity(new Intent(this, MainActivity.class));
            return;
        }

        // These window flags let the activity draw over the keyguard, hide the status bar and
        // dismiss the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().setBackgroundDrawableResource(R.drawable.lock_screen_bg);
        setContentView(R.layout.activity_lock_screen_drawer);

        handler = new ScheduledHandler<>(this);
        screenWidth = getResources().getDisplayMetrics().widthPixels;

        bindViews();
        setupViews();
        registerUserPresentReceiver();

        // Position updates are subscribed on the io scheduler but delivered on the main thread,
        // because updateProgress writes to views.
        disposables.add(MusicLoader.getInstance().positionUpdates()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(time -> updateProgress(time),
                        e -> {
                            DebugLog.logError(TAG, "PlayerPresenter: Error refreshing time text", e);
                        }));

        // While paused, the position is read once on the single scheduler so the bar starts at the
        // paused position instead of at zero.
        if (!PlayerManager.isPlaying) {
            disposables.add(Single.fromCallable(() -> PlaybackControls.position())
                    .subscribeOn(Schedulers.single())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(time -> {
                        updateProgress(time);
                    }, e -> {
                        e.printStackTrace();
                    }));
        }

        if (progressBar != null) {
            // Subscribe to seek bar progress change
            Flowable<SeekBarChangeEvent> seekBarObservable = RxSeekBar.changeEvents(progressBar)
                    .toFlowable(BackpressureStrategy.LATEST)
                    .ofType(SeekBarChangeEvent.class)
                    .observeOn(AndroidSchedulers.mainThread())
                    .share();

            disposables.add(seekBarObservable
                    .subscribe(event -> {
                        if (event instanceof SeekBarStartChangeEvent) {
                            // Indicate the user is seeking so that progress will not be updated by the player.
                            seeking = true;
                        } else if (event instanceof SeekBarStopChangeEvent) {
                            seeking = false;
                        }
                    }, e -> {
                        DebugLog.logError(getClass().getSimpleName(), "Error in seek change event", e);
                    }));

            // Only user-made progress changes lead to a seek. After the debounce, seekTo runs on
            // the single scheduler, then the position text is set on the main thread. For example,
            // dragging to 90000 ms shows 90 seconds.
            disposables.add(seekBarObservable
                    .ofType(SeekBarProgressChangeEvent.class)
                    .filter(SeekBarProgressChangeEvent::fromUser)
                    .debounce(SEEK_MIN_INTERVAL, TimeUnit.MILLISECONDS)
                    .subscribe(event -> {
                        // Each debounced seek adds its own Completable to disposables, so a seek
                        // still running is cancelled if the activity is destroyed.
                        disposables.add(Completable.fromAction(() -> PlaybackControls.seekTo(event.progress()))
                                .subscribeOn(Schedulers.single())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(() -> {
                                    updateSongPosition(event.progress());
                                }, e -> {
                                    e.printStackTrace();
                                }));
                    }, e -> {
                        DebugLog.logError(getClass().getSimpleName(), "Error receiving seekbar progress", e);
                    }));
        }

        // The play-state stream only refreshes the icon, which reads PlayerManager.isPlaying
        // itself instead of using the emitted state.
        disposables.add(PlayerManager.playStateChanges.share()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(playState -> {
                    updatePlayPauseIcon();
                }, e -> {
                    e.printStackTrace();
                }));

        // These run after bindViews, because their callbacks and adjustAlbumArtSize write to the
        // bound views.
        subscribeToBroadcasts();
        subscribeToSongChanges();
        adjustAlbumArtSize();
    }

    /**
     * The confirm button turns the lock screen off and closes it; cancel leaves everything as it
     * was.
     */
    private void showDisableLockDialog() {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
        builder.title(R.string.lock_screen_disable_confirm)
                .content(R.string.enable_lock_screen_tip)
                .negativeText(R.string.dialog_cancel)
                .positiveText(R.string.lock_screen_turn_off)
                .onPositive((dialog, which) -> {
                    disableLockScreen();
                });
        builder.show();
    }

    /**
     * The setting is saved before finish, so later launches exit at the first check in onCreate.
     */
    private void disableLockScreen() {
        Analytics.logEvent(this, "", "");

        LockScreenSettings.getInstance(this).disable();
        finish();
    }

    /**
     * PlayerManager.init is called before its broadcasts stream is used. Each intent is dispatched
     * by exact action string: metadata and play-state changes both go to onPlaybackStateChanged,
     * and any other action is ignored.
     */
    private void subscribeToBroadcasts() {
        PlayerManager.init();
        disposables.add(PlayerManager.broadcasts
                .toFlowable(BackpressureStrategy.LATEST)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(intent -> {
                    String action = intent.getAction();
                    Log.e("BaseActivity", "receive action:"+action);

                    if (action.equals("s9music.player.music.player.galaxy.freemusic.equalizer.s9music.metachanged")) {
                        onPlaybackStateChanged();
                    } else if (action.equals("s9music.player.music.player.galaxy.freemusic.equalizer.s9music.playstatechanged")) {
                        onPlaybackStateChanged();
                    } else if (action.equals("s9music.player.music.player.galaxy.freemusic.equalizer.s9music.refresh")) {
                        onRefresh();
                    } else if (action.equals("s9music.player.music.player.galaxy.freemusic.equalizer.s9music.playlistchanged")) {
                        onPlaylistChanged();
                    }
                }, e -> {
                    DebugLog.logError(TAG, "PlayerPresenter: Error sending broadcast", e);
                }));
    }

    /**
     * Progress is in milliseconds and is divided into whole seconds before formatting; 125400 ms
     * becomes 125 s.
     */
    private void updateSongPosition(int progress) {
        positionText.setText(AlbumArtUtils.formatDuration(this, progress / 1000));
    }

    /**
     * The null check registers the receiver at most once per activity instance.
     */
    private void registerUserPresentReceiver() {
        if (userPresentReceiver == null) {
            userPresentReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Close lock screen when the user-present broadcast arrives
                    finish();
                }
            };
            registerReceiver(userPresentReceiver,
                    new IntentFilter("s9music.player.music.player.galaxy.freemusic.equalizer.s9music.user_present"));
        }
    }

    /**
     * Clearing the field after unregistering makes a second call do nothing; Android throws if a
     * receiver that is not registered is unregistered.
     */
    private void unregisterUserPresentReceiver() {
        if (userPresentReceiver != null) {
            unregisterReceiver(userPresentReceiver);
            userPresentReceiver = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.logScreen(this, "");
    }

    /**
     * Clearing disposables stops pending stream callbacks from touching views after destroy. The
     * touch listener is detached and the receiver unregistered.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposables.clear();
        if (progressBar != null) {
            progressBar.setOnTouchListener(null);
        }
        seekBarTouchListener = null;
        unregisterUserPresentReceiver();
    }

    /**
     * This must run after setContentView, since every lookup goes through the inflated layout.
     */
    private void bindViews() {
        drawerLayout = findViewById(R.id.drawer_layout);
        drawer = findViewById(R.id.drawer);
        timeText = findViewById(R.id.tv_time);
        dateText = findViewById(R.id.tv_date);
        albumArt = findViewById(R.id.iv_album_art);
        songTitleText = findViewById(R.id.tv_song_title);
        prevButton = findViewById(R.id.iv_btn_pre);
        playPauseButton = findViewById(R.id.iv_btn_play_pause);
        nextButton = findViewById(R.id.iv_btn_next);
        positionText = findViewById(R.id.tv_song_position);
        durationText = findViewById(R.id.tv_song_duration);
        progressBar = findViewById(R.id.sb_song_progress);
        slidePrompt = findViewById(R.id.htv_slide_prompt);
        popupMenuButton = findViewById(R.id.iv_popup_menu);
        background = findViewById(R.id.iv_bg);
    }

    /**
     * The drawer starts open at the END edge and spans the whole screen, so the player is visible
     * at once and closing it is the unlock swipe.
     */
    private void setupViews() {
        drawerLayout.openDrawer(Gravity.END);
        drawerLayout.addDrawerListener(this);
        drawer.getLayoutParams().width = screenWidth;
        playPauseButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        popupMenuButton.setOnClickListener(this);
        progressBar.setOnTouchListener(seekBarTouchListener);
        progressBar.setThumb(VectorDrawableCompat.create(getResources(), R.drawable.ic_lock_progress, null));
        // With a custom accent color, the progress track and thumb are tinted with it using
        // SRC_ATOP.
        if (ThemeHelper.hasCustomAccent(this)) {
            progressBar.getProgressDrawable().setColorFilter(ThemeHelper.getAccentColor(this), PorterDuff.Mode.SRC_ATOP);
            progressBar.getThumb().setColorFilter(ThemeHelper.getAccentColor(this), PorterDuff.Mode.SRC_ATOP);
        }
        songTitleText.setText("");
        slidePrompt.setCompoundDrawablesWithIntrinsicBounds(VectorDrawableCompat.create(getResources(), R.drawable.ic_lock_slide, null), null, null, null);

        // Starts the two repeating loops: the slide-prompt highlight and the self-rescheduling
        // clock.
        showSlidePrompt();
        updateClock();
    }

    /**
     * Closing the drawer is the unlock gesture: the highlight animation is stopped, then the
     * activity finishes.
     */
    @Override
    public void onDrawerClosed(View view) {
        Analytics.logEvent(this, "", "");
        slidePrompt.stopHighlight();
        finish();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        super.onServiceConnected(name, service);
    }

    @Override
    public void onPlaybackStateChanged() {
        super.onPlaybackStateChanged();
    }

    /**
     * Message 101 refreshes the clock and re-queues itself, 103 restarts the slide prompt, and a
     * playback-stopped message closes the lock screen. Other codes go only to the superclass.
     */
    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
            case 101:
                updateClock();
                break;
            case MusicService.PLAYBACK_STOPPED:
                finish();
                break;
            case 103:
                showSlidePrompt();
                break;
        }
    }

    /**
     * The hasMessages check keeps at most one pending message per code, so repeated calls never
     * stack up duplicate ticks.
     */
    private void scheduleMessage(int what, long delay) {
        if (!handler.hasMessages(what)) {
            handler.sendEmptyMessageDelayed(what, delay);
        }
    }

    /**
     * Each call queues the next one through message 101, so once setupViews calls this, the clock
     * keeps refreshing every TICK_INTERVAL until the activity ends.
     */
    private void updateClock() {
        Date now = new Date();
        dateText.setText(dateFormat.format(now));
        timeText.setText(timeFormat.format(now));
        scheduleMessage(101, TICK_INTERVAL);
    }

    /**
     * Progress is in milliseconds, the same unit as the bar's max set from song.duration, so it is
     * passed to setProgress directly.
     */
    private void updateProgress(long progress) {
        if (progressBar != null) {
            if (!seeking) {
                // If user is not seeking, update progress bar
                progressBar.setProgress((int) progress);
            }
            // Position text will always need update
            positionText.setText(AlbumArtUtils.formatDuration(this, progress / 1000));
        }
    }

    /**
     * This activity is the highlight listener. When scheduleSlidePrompt is called, it queues
     * message 103, and that message leads back here.
     */
    private void showSlidePrompt() {
        slidePrompt.startHighlight(HighLightTextView.Side.RIGHT, this);
    }

    /**
     * Play/pause and previous are run through TaskRunner, while next is called directly on this
     * thread. Each branch logs an analytics event first.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_btn_play_pause:
                if (PlayerManager.isPlaying) {
                    Analytics.logEvent(this, "", "");
                } else {
                    Analytics.logEvent(this, "", "");
                }

                playPauseRequested = true;
                TaskRunner.execute(() -> {
                    PlaybackControls.playOrPause();
                });
                break;
            case R.id.iv_btn_next:
                Analytics.logEvent(this, "", "");
                PlaybackControls.next(this);
                break;
            case R.id.iv_btn_pre:
                Analytics.logEvent(this, "", "");
                TaskRunner.execute(() -> {
                    PlaybackControls.previous(this, true);
                });
                break;
            case R.id.iv_popup_menu:
                Analytics.logEvent(this, "", "");
                showDisableLockDialog();
                break;
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerOpened(View drawerView) {

    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    /**
     * The icon comes from the static PlayerManager.isPlaying flag, so it reflects whatever that
     * flag holds when this is called.
     */
    private void updatePlayPauseIcon() {
        if (PlayerManager.isPlaying) {
            playPauseButton.setImageResource(R.drawable.ic_lock_pause);
        } else {
            playPauseButton.setImageResource(R.drawable.ic_lock_play);
        }
    }

    /**
     * distinctUntilChanged drops a song that equals the previous one, so art and labels are not
     * rebuilt for repeats. The bar's max is the duration in milliseconds. For example, a 200000 ms
     * song shows 200 seconds and seeks in milliseconds.
     */
    private void subscribeToSongChanges() {
        disposables.add(PlayerManager.songChanges
                .toFlowable(BackpressureStrategy.LATEST)
                .distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(song -> {
                    updateAlbumArt(song);
                    updatePlayPauseIcon();

                    songTitleText.setText(song.title + " - " + song.artistName);
                    long duration = song.duration;
                    durationText.setText(AlbumArtUtils.formatDuration(this, duration / 1000));
                    progressBar.setMax((int) duration);
                }, e -> {
                    e.printStackTrace();
                }));
    }

    /**
     * Art is reloaded when the album changes, or when PlayerManager holds a version for this
     * album. That version becomes the Glide signature, so a new value forces a fresh load instead
     * of a cached image.
     */
    private void updateAlbumArt(Song song) {
        if (song.albumId == currentAlbumId
                && !PlayerManager.albumArtVersions.containsKey(song.albumId)) {
            return;
        }

        currentAlbumId = song.albumId;

        // The full image goes straight into the album-art view with a placeholder and no
        // animation, then the size fix is started again for the new image.
        Glide.with(getApplicationContext())
                .load(AlbumArtUtils.getAlbumArtUri(song.albumId))
                .signature(new StringSignature(PlayerManager.albumArtVersions.containsKey(song.albumId)
                        ? PlayerManager.albumArtVersions.get(song.albumId) + "" : ""))
                .placeholder(R.drawable.ic_music_default_big)
                .dontAnimate()
                .into(albumArt);
        adjustAlbumArtSize();

        // A second, 128x128 center-cropped bitmap is loaded only to feed the blur; the small size
        // keeps the blur work light.
        Glide.with(this)
                .load(AlbumArtUtils.getAlbumArtUri(song.albumId))
                .asBitmap()
                .centerCrop()
                .override(128, 128)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                        applyBlurredBackground(resource);
                    }

                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                    }

                    // If the album art cannot load, the default drawable is loaded as a bitmap and
                    // blurred instead, so the background is still replaced.
                    @Override
                    public void onLoadFailed(Exception e, Drawable errorDrawable) {
                        super.onLoadFailed(e, errorDrawable);

                        Glide.with(getApplicationContext())
                                .load(R.drawable.ic_music_default_big)
                                .asBitmap()
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> transition) {
                                        applyBlurredBackground(resource);
                                    }
                                });
                    }
                });
    }

    /**
     * The blur runs on the io scheduler. On success the window background is made transparent so
     * the blurred image view behind the content shows through.
     */
    private void applyBlurredBackground(Bitmap bitmap) {
        disposables.add(Single.fromCallable(() -> BitmapUtils.createBlurredDrawable(bitmap,
                this, 2, 25, 0x44000000))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(blurredDrawable -> {
                    getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    background.setImageDrawable(blurredDrawable);
                }, e -> e.printStackTrace()));
    }

    /**
     * Each layout pass, debounced by 30 ms, sets the art to a square whose side is the smaller
     * parent dimension; a 1080x900 parent gives 900x900. The subscription disposes itself once the
     * parent measures square.
     */
    private void adjustAlbumArtSize() {
        // Keep resizing the album art to a square fitting its parent until the parent itself is square.
        artSizeSubscription = RxView.globalLayouts(albumArt)
                .debounce(30, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(tick -> {
                    FrameLayout parent = (FrameLayout) albumArt.getParent();
                    int parentWidth = parent.getMeasuredWidth();
                    int parentHeight = parent.getMeasuredHeight();
                    if (parentWidth == parentHeight) {
                        artSizeSubscription.dispose();
                        return;
                    }

                    int size = Math.min(parentWidth, parentHeight);
                    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) albumArt.getLayoutParams();
                    params.width = size;
                    params.height = size;
                    albumArt.setLayoutParams(params);
                }, e -> {
                    e.printStackTrace();
                });

        // Added to disposables as well, so a subscription whose field reference was overwritten by
        // a later call is still disposed in onDestroy.
        disposables.add(artSizeSubscription);
    }

    /**
     * Queues message 103 after SLIDE_INTERVAL, unless one is already pending, so the highlight
     * restarts about 800 ms later.
     */
    @Override
    public void scheduleSlidePrompt() {
        if (!handler.hasMessages(103)) {
            handler.sendEmptyMessageDelayed(103, SLIDE_INTERVAL);
        }
    }
}
