/*
 * Lets the user edit a song's title, album, artist and genre and replace its album cover, then
 * writes the changes to the Android media store. onCreate reads the Song from the launching
 * intent, themes the screen, and loads the cover and current tag values. Each EditText gets a
 * TagTextWatcher that reveals the save menu item once its trimmed text differs from its starting
 * value. A new cover goes through an image picker and a UCrop square crop into a file whose path
 * is kept in coverPath. Saving updates the media store on background threads, then writes the
 * album art if a cover was chosen, and holds results back until the screen is resumed.
 */
package s9music.player.music.player.galaxy.freemusic.equalizer.s9music.activities;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.BindViews;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.afollestad.appthemeengine.ATE;
import com.afollestad.appthemeengine.ATEActivity;
import com.afollestad.appthemeengine.Config;
import com.afollestad.appthemeengine.customizers.ATEActivityThemeCustomizer;
import com.afollestad.appthemeengine.util.TintHelper;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.signature.StringSignature;
import com.yalantis.ucrop.UCrop;
import com.zjs.glidetransform.BlurTransformation;
import com.zjs.glidetransform.ColorFilterTransformation;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import musicplayer.musicapps.music.mp3player.MusicPlayer;
import musicplayer.musicapps.music.mp3player.dataloaders.SongLoader;
import musicplayer.musicapps.music.mp3player.models.Genre;
import musicplayer.musicapps.music.mp3player.models.Song;
import musicplayer.musicapps.music.mp3player.models.ThemeHelper;
import musicplayer.musicapps.music.mp3player.rx.RxUtils;
import musicplayer.musicapps.music.mp3player.storage.StorageUtils;
import musicplayer.musicapps.music.mp3player.utils.ATEUtils;
import musicplayer.musicapps.music.mp3player.utils.AlbumArtUtils;
import musicplayer.musicapps.music.mp3player.utils.Analytics;
import musicplayer.musicapps.music.mp3player.utils.LocaleHelper;
import musicplayer.musicapps.music.mp3player.utils.PlayerState;
import musicplayer.musicapps.music.mp3player.utils.PreferencesUtility;
import s9music.player.music.player.galaxy.freemusic.equalizer.s9music.R;

/**
 * Implementing ATEActivityThemeCustomizer lets getActivityTheme choose the light or dark base
 * style used by the ATE theme engine.
 */
public class SongTagEditorActivity extends ATEActivity implements
        ATEActivityThemeCustomizer {
    @BindView(R.id.toolbar)
    Toolbar toolbar;
    /**
     * Labels in the order title, album, artist, genre. Code hides the last entry together with the
     * genre field when no genre is found, so the genre label must stay last.
     */
    @BindViews({R.id.tv_label_title, R.id.tv_label_album, R.id.tv_label_artist, R.id.tv_label_genre})
    List<TextView> titleViews;
    @BindView(R.id.text_title)
    EditText titleEditText;
    @BindView(R.id.text_album)
    EditText albumEditText;
    @BindView(R.id.text_artist)
    EditText artistEditText;
    @BindView(R.id.text_genre)
    EditText genreEditText;
    @BindView(R.id.album_art)
    ImageView albumArt;
    @BindView(R.id.album_art_background)
    ImageView albumArtBackground;

    private Context context;

    /**
     * Holds the edited song's file path, which onCreate adds once.
     */
    List<String> paths = new ArrayList<>();

    /**
     * Tag values as loaded from the Song. writeTags compares the trimmed field text against these
     * to decide which columns to update, and a null value means that tag is never treated as
     * changed.
     */
    private String title;
    private String album;
    private String artist;
    /**
     * Set only when the genre query succeeds. It stays null when the query fails, so a genre edit
     * is then never written.
     */
    private String genreName;
    /**
     * Its id selects the genre row that writeTags updates; the failure path stores id -1.
     */
    private Genre genre;
    /**
     * Absolute path of the artwork file made by createArtworkUri; a non-null value means a new
     * cover must be written on save.
     */
    private String coverPath;
    /**
     * File URI that UCrop writes the cropped cover into; later crops on the same screen reuse it.
     */
    private Uri captureUri;
    /**
     * resumed and pausedResult let whenResumed hold back a save result that arrives while the
     * screen is paused.
     */
    private boolean resumed;
    private Runnable pausedResult;
    /**
     * Set once a tag edit or cover change is seen and not reset to false by any later edit. Either
     * flag makes onCreateOptionsMenu show the save item again after recreation.
     */
    private boolean tagChanged;
    private boolean coverChanged;
    private ProgressDialog progressDialog;
    private MenuItem saveItem;
    private Unbinder unbinder;
    /**
     * True when the screen is recreated from saved state, so setGenre leaves the genre field's
     * restored text in place.
     */
    private boolean restored;

    /**
     * Collects the subscriptions so onDestroy can cancel them together.
     */
    private CompositeDisposable disposables = new CompositeDisposable();
    private Song song;

    /**
     * Receives whether an edited field now differs from its starting text.
     */
    interface ChangeCallback {
        void onChange(boolean hasChange);
    }

    /**
     * Only a true value acts: it sets tagChanged and shows the save item. False never hides the
     * item, so reverting an edit keeps it visible. Calls made before the menu exists are dropped.
     */
    private ChangeCallback changeListener = changed -> {
        if (saveItem == null) {
            return;
        }

        // Show saveItem if any tag text is changed;
        if (changed) {
            tagChanged = true;
            saveItem.setVisible(true);
        }
    };

    /**
     * Builds the launch intent with the song stored as a Serializable under the song key, which
     * onCreate requires.
     */
    public static Intent createIntent(Context context, Song song) {
        Intent intent = new Intent(context, SongTagEditorActivity.class);

        Bundle bundle = new Bundle();
        bundle.putSerializable("song", song);
        intent.putExtras(bundle);
        return intent;
    }

    @Override
    public int getActivityTheme() {
        // Reads the dark_theme preference, false by default, to choose between the dark and light
        // app styles.
        boolean isDark = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("dark_theme", false);
        return isDark ? R.style.AppThemeDark : R.style.AppThemeLight;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wraps the base context with the language saved in preferences so that resources resolve
        // in that locale.
        super.attachBaseContext(LocaleHelper.wrap(base, PreferencesUtility.getInstance(base).getLanguage()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing intent, missing extras or no Song under the song key each end the screen
        // before any layout is set.
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            finish();
            return;
        }

        Serializable songObj = bundle.getSerializable("song");
        if (songObj == null || !(songObj instanceof Song)) {
            finish();
            return;
        }

        // Restores the cover state so that a crop made before recreation is still shown and saved.
        if (savedInstanceState != null) {
            restored = true;
            coverChanged = savedInstanceState.getBoolean("CoverChanged", false);
            tagChanged = savedInstanceState.getBoolean("TagChanged", false);
            captureUri = savedInstanceState.getParcelable("CaptureUri");
            coverPath = savedInstanceState.getString("CoverPath");
        }

        song = (Song) songObj;

        paths.add(song.path);

        if (paths.isEmpty()) {
            finish();
            return;
        }

        setContentView(R.layout.song_tag_editor);

        if (ThemeHelper.usesCustomTheme(this))
            ATE.apply(this, getATEKey());

        // Binding must come before the theme, toolbar and art steps, because they all use bound
        // views.
        unbinder = ButterKnife.bind(this);
        context = this;

        applyThemeColors();
        setupToolbar();
        loadAlbumArt();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // pausedResult is cleared before it runs, so a result held while paused runs only once.
        if (pausedResult != null) {
            Runnable result = pausedResult;
            pausedResult = null;
            result.run();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // onCreate reads these four values back under the same keys.
        super.onSaveInstanceState(outState);
        outState.putParcelable("CaptureUri", captureUri);
        outState.putString("CoverPath", coverPath);
        outState.putBoolean("CoverChanged", coverChanged);
        outState.putBoolean("TagChanged", tagChanged);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending queries and saves before unbinding the views their callbacks touch.
        disposables.dispose();
        unbinder.unbind();
    }

    @Override
    public String getATEKey() {
        return ATEUtils.getATEKey(this);
    }

    private void loadAlbumArt() {
        // Stays zero unless a cover was saved for this album. The timestamp becomes the Glide
        // cache signature, so a new save time forces a fresh load instead of the cached old cover.
        long lastModified = 0;

        if (PlayerState.albumArtTimestamps.containsKey(song.albumId)) {
            lastModified = PlayerState.albumArtTimestamps.get(song.albumId);
        }

        // Builds a blurred, tinted copy for the header background. A pending cropped cover
        // (coverChanged with a captureUri) is preferred over the media store album art.
        Glide.with(context)
                .load((coverChanged && captureUri != null) ? captureUri : AlbumArtUtils.getAlbumArtUri(song.albumId))
                .signature(new StringSignature(lastModified + ""))
                .listener(new RequestListener<Uri, GlideDrawable>() {
                    @Override
                    public boolean onException(Exception e,
                                       Uri model,
                                       Target<GlideDrawable> target,
                                       boolean isFromMemoryCache) {
                        // When the load fails, the default artwork is blurred and tinted the same
                        // way. Returning true tells Glide the failure is handled, so its own error
                        // handling is skipped.
                        Glide.with(context)
                                .load(R.drawable.ic_music_default_big)
                                .transform(new BlurTransformation(context, 25),
                                        new ColorFilterTransformation(context, 0x44000000))
                                .into(albumArtBackground);
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(GlideDrawable resource,
                                   Uri model,
                                   Target<GlideDrawable> target,
                                   boolean isFromMemoryCache,
                                   boolean isFirstResource) {
                        // Returning false lets Glide set the loaded image into the view as usual.
                        return false;
                    }
                })
                .transform(new BlurTransformation(context, 25),
                        new ColorFilterTransformation(context, 0x44000000))
                .into(albumArtBackground);

        // Loads the sharp cover in the foreground, with the default artwork as placeholder and on
        // error.
        Glide.with(context)
                .load((coverChanged && captureUri != null) ? captureUri : AlbumArtUtils.getAlbumArtUri(song.albumId))
                .signature(new StringSignature(lastModified + ""))
                .placeholder(R.drawable.ic_music_default_big)
                .error(R.drawable.ic_music_default_big)
                .into(albumArt);
        // The fields are filled only when the song has a file path.
        if (TextUtils.isEmpty(song.path)) {
            return;
        }

        populateFields();
    }

    private void populateFields() {
        // Keeps the loaded values as the baseline for the change checks in writeTags.
        title = song.title;
        album = song.albumName;
        artist = song.artistName;

        titleEditText.setText(title);
        // Moves the cursor to the end of the text. The watcher is added after setText, so filling
        // the field does not count as an edit, and the watcher records this text as its original.
        titleEditText.setSelection(titleEditText.getText().length());
        titleEditText.addTextChangedListener(new TagTextWatcher(titleEditText, changeListener));

        albumEditText.setText(album);
        albumEditText.setSelection(albumEditText.getText().length());
        albumEditText.addTextChangedListener(new TagTextWatcher(albumEditText, changeListener));

        artistEditText.setText(artist);
        artistEditText.setSelection(artistEditText.getText().length());
        artistEditText.addTextChangedListener(new TagTextWatcher(artistEditText, changeListener));

        // The genre lookup runs on a new thread and is delivered on the main thread; keeping it in
        // disposables lets onDestroy cancel it.
        Disposable disposable = queryGenre()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loadedGenre -> {
                    // An empty name hides the genre field and its label, which is the last entry
                    // of titleViews.
                    if (TextUtils.isEmpty(loadedGenre.name)) {
                        genreEditText.setVisibility(View.GONE);
                        titleViews.get(titleViews.size() - 1).setVisibility(View.GONE);
                    }

                    genre = loadedGenre;
                    setGenre(loadedGenre.name);
                }, e -> {
                    // On failure a Genre with id -1 is stored and genreName stays null, so
                    // writeTags never sees a genre change.
                    genre = new Genre(-1, "", -1, 0);

                    genreEditText.setVisibility(View.GONE);
                    titleViews.get(titleViews.size() - 1).setVisibility(View.GONE);

                    e.printStackTrace();
                });

        disposables.add(disposable);
    }

    private void setGenre(String genreName) {
        // Stores the loaded name as the comparison baseline. When restored, the field keeps its
        // restored text, and the watcher takes that text as its original.
        this.genreName = genreName;
        if (!restored) {
            genreEditText.setText(genreName);
        }
        genreEditText.setSelection(genreEditText.getText().length());
        genreEditText.addTextChangedListener(new TagTextWatcher(genreEditText, changeListener));
    }

    private Single<Genre> queryGenre() {
        // Queries the genres the media store links to this song's id and takes the first row. With
        // no cursor or no rows, the result is a Genre with id -1 and an empty name.
        return Single.fromCallable(() -> {
            String genre = "";
            int genreId = -1;
            ContentResolver contentResolver = getContentResolver();

            final String[] projection = new String[] {
                    MediaStore.Audio.Genres.NAME,
                    ""
            };

            Uri genreUri = MediaStore.Audio.Genres.getContentUriForAudioId("external",
                    (int) song.id);
            Cursor contentUriCursor = contentResolver.query(genreUri, projection, null, null, null);

            if (contentUriCursor != null) {
                if (contentUriCursor.getCount() > 0 && contentUriCursor.moveToNext()) {
                    String genreName = contentUriCursor.getString(
                            contentUriCursor.getColumnIndex(MediaStore.Audio.Genres.NAME));
                    genreId = contentUriCursor.getInt(
                            contentUriCursor.getColumnIndex(""));
                    // A null name column becomes an empty string, which makes populateFields hide
                    // the genre field.
                    genre = (genreName != null ? genreName : "");
                }

                contentUriCursor.close();
            }
            return new Genre(genreId, genre, -1, 0);
        });
    }

    private void applyThemeColors() {
        // Default theme: labels take the primary text color, and each field gets a tint derived
        // from the accent color plus the secondary text color.
        if (!ThemeHelper.usesCustomTheme(this)) {
            int textColorPrimary = Config.textColorPrimary(this, getATEKey());
            int textColorSecondary = Config.textColorSecondary(this, getATEKey());

            ButterKnife.Action<TextView> titleViewsAction = (view, index) -> view.setTextColor(textColorPrimary);
            ButterKnife.apply(titleViews, titleViewsAction);

            List<EditText> editTexts = new ArrayList<>();
            editTexts.add(titleEditText);
            editTexts.add(albumEditText);
            editTexts.add(artistEditText);
            editTexts.add(genreEditText);

            int color = AlbumArtUtils.getTintColor(Config.accentColor(this, getATEKey()));

            ButterKnife.apply(editTexts, (editText, index) -> {
                TintHelper.setTint(editText, color, false);
                editText.setTextColor(textColorSecondary);
            });
        } else {
            // Custom theme: the underline color comes from the theme's accent, or from the
            // dark-theme accent resource when no accent is set.
            int textColorPrimary = Config.textColorPrimary(this, getATEKey());
            int textColorSecondary = Config.textColorSecondary(this, getATEKey());

            boolean hasAccentColor = ThemeHelper.hasAccentColor(this);
            int accentColor = ThemeHelper.getAccentColor(this);

            int color = (hasAccentColor ? accentColor
                    : getResources().getColor(R.color.colorAccentDarkTheme));

            List<EditText> editTexts = new ArrayList<>();
            editTexts.add(titleEditText);
            editTexts.add(albumEditText);
            editTexts.add(artistEditText);
            editTexts.add(genreEditText);

            // One shared listener switches a field's background filter to the accent color while
            // it has focus and back to the primary text color when focus leaves.
            View.OnFocusChangeListener listener =
                    (view, isFocused) -> view.getBackground().setColorFilter(
                            isFocused ? color : textColorPrimary, PorterDuff.Mode.SRC_IN);

            ButterKnife.apply(editTexts, (editText, index) -> {
                editText.setTextColor(textColorSecondary);
                // Sets the starting filter from the current focus, because the listener fires only
                // on later focus changes.
                editText.getBackground().setColorFilter(
                        editText.hasFocus() ? color : textColorPrimary, PorterDuff.Mode.SRC_IN);
                editText.setOnFocusChangeListener(listener);
            });
        }
    }

    public void setupToolbar() {
        // Installs the toolbar as the action bar with an up arrow and the edit tags title;
        // onOptionsItemSelected handles the up arrow.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setTitle(getString(R.string.edit_tags));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.song_edit_menu, menu);

        // Keeps the save item for changeListener and for the back and save checks. It is shown
        // here when a change was recorded before recreation; otherwise it keeps the visibility set
        // by the menu resource until an edit arrives.
        saveItem = menu.findItem(R.id.menu_save);

        if (saveItem != null) {
            if (ThemeHelper.hasAccentColor(this)) {
                saveItem.getIcon().setColorFilter(ThemeHelper.getAccentColor(this), PorterDuff.Mode.SRC_ATOP);
            }

            if (tagChanged || coverChanged) {
                saveItem.setVisible(true);
            }
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save starts saveTags and up acts like back; in both cases the item is then also passed
        // to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_save:
                Analytics.logEvent(context, "", "");
                saveTags();
                break;

            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void saveTags() {
        // An empty or blank title stops the save with a message.
        if (TextUtils.isEmpty(titleEditText.getText().toString().trim())) {
            Toast.makeText(this, R.string.title_is_null, Toast.LENGTH_SHORT).show();
            return;
        }

        // With a new cover, Glide's disk cache is first cleared on an io thread, since Glide
        // requires that off the main thread, and writeTags then runs back on the main thread. If
        // clearing throws, only the stack trace is printed and no tags are written.
        if (coverPath != null) {
            // add album id to map to avoid displaying old cache
            PlayerState.albumArtTimestamps.put(song.albumId, System.currentTimeMillis());
            disposables.add(Completable.fromAction(() -> Glide.get(this).clearDiskCache())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::writeTags, e -> e.printStackTrace()));
        } else {
            writeTags();
        }
    }

    @Override
    public void onBackPressed() {
        // A visible save item means there are unsaved edits, so back asks before leaving.
        if (saveItem.isVisible()) {
            showDiscardDialog();
        } else {
            super.onBackPressed();
        }
    }

    private void showDiscardDialog() {
        // OK finishes without saving and Cancel keeps editing. Exceptions from building or showing
        // the dialog are only printed.
        try {
            new MaterialDialog.Builder(context)
                    .title(R.string.discard)
                    .content(R.string.tag_edit_discard_change)
                    .positiveText(R.string.button_ok)
                    .negativeText(R.string.dialog_cancel)
                    .onPositive((dialog, which) -> finish())
                    .onNegative((dialog, which) -> {Analytics.logEvent(context, "", ""); dialog.dismiss();})
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void writeTags() {
        // The progress dialog stays up until a result handler hides it or finishes the screen.
        showProgress();

        Disposable disposable = Single.create((SingleOnSubscribe<Boolean>) emitter -> {
            if (!saveItem.isVisible()) {
                return;
            }

            // First, save tag to file && media store
            String newTitle = titleEditText.getText().toString().trim();
            String newAlbum = albumEditText.getText().toString().trim();
            String newArtist = artistEditText.getText().toString().trim();
            String newGenre = genreEditText.getText().toString().trim();

            // A tag counts as changed only when both the baseline and the new text are non-null
            // and differ. For example, title Intro and field text Intro Edit gives titleChanged.
            // Because of trimming, trailing spaces alone never count.
            boolean titleChanged = (title != null && newTitle != null && !title.equals(newTitle));
            boolean albumChanged = (album != null && newAlbum != null && !album.equals(newAlbum));
            boolean artistChanged = (artist != null
                    && newArtist != null && !artist.equals(newArtist));
            boolean genreChanged = (genreName != null
                    && newGenre != null && !genreName.equals(newGenre));

            // With no tag change this still reports success, so a cover-only edit goes on to
            // finishSaving.
            if (!titleChanged && !albumChanged && !artistChanged && !genreChanged) {
                emitter.onSuccess(true);
                return;
            }

            ContentResolver contentResolver = getContentResolver();

            if (titleChanged || albumChanged || artistChanged) {
                // Title, album and artist changes go into one ContentValues and one media store
                // update. The in-memory Song is updated to match, so updateCurrentSong can publish
                // it.
                ContentValues values = new ContentValues();

                if (artistChanged) {
                    Analytics.logEvent(context, "", "");
                    values.put(MediaStore.Audio.Media.ARTIST, newArtist);
                    song.artistName = newArtist;
                }

                if (albumChanged) {
                    Analytics.logEvent(context, "", "");
                    values.put(MediaStore.Audio.Media.ALBUM, newAlbum);
                    song.albumName = newAlbum;
                }

                if (titleChanged) {
                    Analytics.logEvent(context, "", "");
                    values.put(MediaStore.Audio.Media.TITLE, newTitle);
                    song.title = newTitle;
                }

                int count = contentResolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        values, "",
                        new String[] {song.id + ""});

                // No updated row means the tag write failed. The emitted false shows an error and
                // keeps the screen open.
                if (count < 1) {
                    emitter.onSuccess(false);
                    return;
                }
            }

            // A failed genre update is only logged and does not stop the save from succeeding.
            if (genreChanged) {
                Analytics.logEvent(context, "", "");
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Genres.NAME, newGenre);
                if (contentResolver.update(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, values,
                        "",
                        new String[] {genre.id + ""}) < 1) {
                    Log.e("SongTagEditorActivity", "Update genre failed");
                }
            }

            emitter.onSuccess(true);
        })
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(success -> {
                    // Results go through whenResumed, so toasts and finish happen only while the
                    // screen is in the foreground.
                    whenResumed(() -> {
                        if (success) {
                            // When the edited song is the one playing, the player state is
                            // refreshed with the new tags before finishing.
                            if (song.id == PlayerState.currentSongId) {
                                updateCurrentSong();
                            }
                            finishSaving();
                        } else {
                            hideProgress();
                            Toast.makeText(context, R.string.tag_edit_error,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }, e -> {
                    // An exception during the write shows the error and closes the screen, whereas
                    // a false result keeps it open.
                    whenResumed(() -> {
                        hideProgress();
                        Toast.makeText(context, R.string.tag_edit_error,
                                Toast.LENGTH_LONG).show();
                        finish();
                    });

                    e.printStackTrace();
                });

        disposables.add(disposable);
    }

    /**
     * Runs the save's result at once while the screen is resumed, else when it resumes again.
     */
    private void whenResumed(Runnable result) {
        if (resumed) {
            result.run();
        } else {
            // Only one pending result is kept; a second result arriving while paused replaces the
            // first.
            pausedResult = result;
        }
    }

    private void updateCurrentSong() {
        // Asks the player to refresh in the background, then publishes the edited Song through
        // currentSongSubject so observers pick up the new tags.
        disposables.add(RxUtils.runAsync(() -> MusicPlayer.refresh()));

        PlayerState.currentSong = song;
        PlayerState.currentSongSubject.onNext(PlayerState.currentSong);
    }

    private void showProgress() {
        // The dialog is built once and reused, and it cannot be cancelled, so the user waits for
        // the save.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(
                    getResources().getString(R.string.saving_tags));
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    private void hideProgress() {
        // Does nothing when the dialog was never built or is already closed.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void finishSaving() {
        // Without a new cover, the save is complete once the tags are written.
        if (coverPath == null) {
            hideProgress();
            Toast.makeText(context, R.string.tag_edit_success, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // A failed cover write hides progress and shows a message but keeps the screen open, so
        // the user can try again.
        disposables.add(updateAlbumArt().subscribe(isSuccess -> {
            hideProgress();
            if (isSuccess) {
                // Clears Glide's memory cache so that previously cached bitmaps of the old cover
                // are not shown again.
                Glide.get(this).clearMemory();

                Analytics.logEvent(context, "", "");
                Toast.makeText(context, R.string.tag_edit_success, Toast.LENGTH_LONG).show();
                finish();
            } else {
                Toast.makeText(this, R.string.change_cover_failed, Toast.LENGTH_LONG).show();

                Analytics.logEvent(context, "", "");
            }
        }, e -> {
            hideProgress();
            Toast.makeText(this, R.string.change_cover_failed, Toast.LENGTH_LONG).show();
            e.printStackTrace();

            Analytics.logEvent(context, "", "");
        }));
    }

    @OnClick(R.id.album_art)
    public void chooseAlbumArtwork() {
        launchImagePicker();
    }

    private void launchImagePicker() {
        try {
            // ACTION_PICK for images is tried first. When no app handles it, or starting it
            // throws, the GET_CONTENT chooser is used instead.
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivityForResult(intent, REQUEST_SELECT_ARTWORK);
            } else {
                launchContentPicker();
            }
        } catch (Exception e) {
            e.printStackTrace();
            launchContentPicker();
        }
    }

    private void launchContentPicker() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // Both pickers use REQUEST_SELECT_ARTWORK, so onActivityResult sends either result to
            // startCrop.
            startActivityForResult(Intent.createChooser(intent, null), REQUEST_SELECT_ARTWORK);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // OK results without data are passed to the superclass untouched.
        if (resultCode == Activity.RESULT_OK) {
            if (data == null) {
                super.onActivityResult(requestCode, resultCode, data);
                return;
            }

            switch (requestCode) {
                case RESULT_CROP_ARTWORK:
                    // A known captureUri is the file UCrop wrote to; otherwise the output URI is
                    // read from the result. Either way the change is reported so the save item
                    // shows, and the preview is updated.
                    if (captureUri != null) {
                        changeListener.onChange(true);
                        coverChanged = true;
                        showArtwork(captureUri);
                    } else {
                        captureUri = UCrop.getOutput(data);
                        changeListener.onChange(true);
                        coverChanged = true;
                        showArtwork(captureUri);
                    }
                    break;

                case REQUEST_SELECT_ARTWORK:
                    Uri selectedUri = data.getData();

                    // With no picked URI, handling ends without cropping.
                    if (selectedUri == null) {
                        return;
                    }

                    startCrop(selectedUri);
                    break;
            }
        } else if (resultCode == UCrop.RESULT_ERROR) {
            handleCropError(data);
        }
    }

    private void handleCropError(Intent result) {
        // Shows UCrop's error message when it gives one, otherwise a generic cover-failure
        // message.
        final Throwable cropError = UCrop.getError(result);
        if (cropError != null) {
            Log.e("SongTagEditorActivity", "handleCropError: ", cropError);
            Toast.makeText(this, cropError.getMessage(), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, R.string.change_cover_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void startCrop(Uri uri) {
        // The output file is made once and reused for later crops, which is why showArtwork
        // bypasses Glide's caches.
        if (captureUri == null) {
            captureUri = createArtworkUri();
        }

        // The crop is forced square and capped at 640 by 640 pixels, then saved as JPEG with the
        // bottom controls hidden.
        UCrop uCrop = UCrop.of(uri, captureUri)
                .withAspectRatio(1, 1)
                .withMaxResultSize(640, 640);

        UCrop.Options options = new UCrop.Options();
        options.setCompressionFormat(Bitmap.CompressFormat.JPEG);
        options.setHideBottomControls(true);
        options.setShowCropFrame(true);

        // The result arrives in onActivityResult under UCrop.REQUEST_CROP, which is
        // RESULT_CROP_ARTWORK.
        uCrop.withOptions(options).start(this);
    }

    private Uri createArtworkUri() {
        // The directory name is the hash code of title_artist; for title Intro and artist Band the
        // key is Intro_Band. Files already in that directory are deleted, then a new file named
        // from the current time plus .artwork is created.
        String key = title + "_" + artist;

        File dir = new File(StorageUtils.getArtworkDirPath(this)
                + key.hashCode() + "/");
        if (!dir.exists()) {
            dir.mkdirs();
        } else if (dir.isDirectory()) {
            String[] children = dir.list();
            for (String aChildren : children) {
                new File(dir, aChildren).delete();
            }
        }

        File file = new File(dir, System.currentTimeMillis() + ".artwork");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Recording the path here marks that a new cover must be saved; saveTags and finishSaving
        // branch on it.
        coverPath = file.getAbsolutePath();
        return Uri.fromFile(file);
    }

    private void showArtwork(Uri uri) {
        // Both loads skip the memory and disk caches, because each crop overwrites the same file
        // URI and a cached copy would show the previous crop.
        Glide.with(context).load(uri)
                .dontAnimate()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .into(albumArt);

        Glide.with(context).load(uri)
                .dontAnimate()
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .transform(new BlurTransformation(context, 25),
                        new ColorFilterTransformation(context, 0x44000000))
                .into(albumArtBackground);
    }

    private Maybe<Boolean> updateAlbumArt() {
        return Maybe.fromCallable(() -> {
            // Reloads the song by id to get its album id, deletes that album's albumart row, then
            // inserts a row pointing _data at coverPath. Success is reported only when the insert
            // returns a URI; the deleted row count is just logged.
            Song song = SongLoader.getSongForId(this, this.song.id);
            ContentValues values = new ContentValues();

            ContentResolver contentResolver = getContentResolver();
            Uri localUri = Uri.parse("content://media/external/audio/albumart");
            Uri uri = ContentUris.withAppendedId(localUri, song.albumId);
            int rows = contentResolver.delete(uri, null, null);
            Log.d("SongTagEditorActivity", "No of album arts deleted is " + rows);


            values.put("album_id", song.albumId);
            values.put("_data", coverPath);

            Uri newuri = contentResolver
                    .insert(Uri.parse("content://media/external/audio/albumart"), values);
            if (newuri != null) {
                return true;
            }
            // Runs on a new thread and delivers results on the main thread, because finishSaving's
            // handlers touch views.
            return false;
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Compares each edit's trimmed text with the field text captured when the watcher was created.
     */
    private static class TagTextWatcher implements TextWatcher {
        private String originalText;
        private ChangeCallback changeCallback;

        public TagTextWatcher(EditText editText, ChangeCallback listener) {
            // The text is captured at construction, so the watcher must be added after the field's
            // starting text is set.
            originalText = editText.getText().toString();
            Log.e("SongTagEditorActivity", "Origin text:" + originalText);

            changeCallback = listener;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString().trim();
            Log.e("SongTagEditorActivity", "New text:" + text);
            // Reports a change only for non-empty text that differs from the original. Clearing a
            // field or returning to the original reports false, which changeListener ignores.
            changeCallback.onChange(!TextUtils.isEmpty(text) && !text.equals(originalText));
        }
    }

    /**
     * Request code shared by both image pickers; the crop result uses UCrop's own code.
     */
    private static final int REQUEST_SELECT_ARTWORK = 902;
    private static final int RESULT_CROP_ARTWORK = UCrop.REQUEST_CROP;
}
