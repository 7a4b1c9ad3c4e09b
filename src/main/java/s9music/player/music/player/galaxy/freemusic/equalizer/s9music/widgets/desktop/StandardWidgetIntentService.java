/*
 * Does the same redraw for the larger StandardWidget provider, adding an artist and album subtitle
 * and using a 300x132 dp cover. The buttons get pending intents for previous, next, play/pause,
 * favourite, the play queue and the main activity. Icons then follow the theme and whether the
 * file path is a favourite. The views are pushed once without art, and again after the album art
 * is fetched, blurred and rounded. ServiceHelper's stop runs after each early return and at the
 * end.
 */
package s9music.player.music.player.galaxy.freemusic.equalizer.s9music.widgets.desktop;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.zjsoft.funnyad.effects.DensityUtils;

import musicplayer.musicapps.music.mp3player.models.ThemeHelper;
import musicplayer.musicapps.music.mp3player.provider.FavouriteChecker;
import musicplayer.musicapps.music.mp3player.utils.AlbumArtUtils;
import musicplayer.musicapps.music.mp3player.utils.AppIntents;
import musicplayer.musicapps.music.mp3player.utils.BitmapUtils;
import musicplayer.musicapps.music.mp3player.utils.RemoteViewsHelper;
import musicplayer.musicapps.music.mp3player.utils.ServiceHelper;

import s9music.player.music.player.galaxy.freemusic.equalizer.s9music.MusicService;
import s9music.player.music.player.galaxy.freemusic.equalizer.s9music.R;
import s9music.player.music.player.galaxy.freemusic.equalizer.s9music.activities.MainActivity;
import s9music.player.music.player.galaxy.freemusic.equalizer.s9music.receiver.ToggleFavouriteReceiver;

/**
 * An {@link JobIntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class StandardWidgetIntentService extends JobIntentService {

  /**
   * Reads track, artist, album, path, playing and albumid from the extras. A null intent or a null
   * bundle stops the service without touching the widget.
   */
  @Override protected void onHandleWork(Intent intent) {
    if (intent == null) {
      ServiceHelper.getInstance().stop(this);
      return;
    }
    if (intent.getExtras() == null) {
      ServiceHelper.getInstance().stop(this);
      return;
    }

    Bundle bundle = intent.getExtras();

    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
    try {

      RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_standard);

      // Tapping the cover opens MainActivity. SINGLE_TOP together with CLEAR_TOP reuses an
      // existing instance at the top of its task instead of stacking a new one.
      Intent vIntent = new Intent(this, MainActivity.class);
      vIntent.putExtra("Sender", "StandardWidget");
      vIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      views.setOnClickPendingIntent(R.id.imageView_cover,
          PendingIntent.getActivity(this, 4, vIntent, PendingIntent.FLAG_UPDATE_CURRENT));

      // Request code 5 with FLAG_UPDATE_CURRENT keeps a single favourite pending intent, and each
      // run replaces its extras with a copy of the latest state.
      Intent favorite = new Intent(this, ToggleFavouriteReceiver.class).setAction(
          "s9music.player.music.player.galaxy.freemusic.equalizer.s9music.action.toggle_favourite")
          .putExtras((Bundle) bundle.clone());
      views.setOnClickPendingIntent(R.id.image_favourite, PendingIntent.getBroadcast(this, 5, favorite, PendingIntent.FLAG_UPDATE_CURRENT));

      // Here the service actions use getService on every API level. The next, previous and
      // play/pause buttons each get their own request code: 1, 2 and 3.
      Intent playNext = new Intent(this, MusicService.class).setAction("fmusicplayer.musicapps.music.mp3player.next");
      playNext.putExtra("Sender", "StandardWidget");
      views.setOnClickPendingIntent(R.id.image_next,
          PendingIntent.getService(this, 1, playNext, 0));

      Intent previous = new Intent(this, MusicService.class).setAction("s9music.player.music.player.galaxy.freemusic.equalizer.s9music.previous.force");
      previous.putExtra("Sender", "StandardWidget");
      views.setOnClickPendingIntent(R.id.image_prev,
          PendingIntent.getService(this, 2, previous, 0));

      Intent playPause = new Intent(this, MusicService.class).setAction("s9music.player.music.player.galaxy.freemusic.equalizer.s9music.togglepause");
      playPause.putExtra("Sender", "StandardWidget");
      views.setOnClickPendingIntent(R.id.image_playpause,
          PendingIntent.getService(this, 3, playPause, 0));

      Intent playQueue = AppIntents.playQueueIntent(this);
      playQueue.putExtra("Sender", "StandardWidget");
      views.setOnClickPendingIntent(R.id.image_playqueue, PendingIntent.getActivity(this, 6, playQueue, 0));

      String track = bundle.getString("track");
      if (track != null) {
        views.setTextViewText(R.id.textView_title, track);
      }

      String artist = bundle.getString("artist");
      if (artist != null) {
        String album = bundle.getString("album");
        // For example, artist "A" and album "B" give "A - B", while a null or empty album gives
        // just "A". Without an artist the subtitle is left unset, even when an album is present.
        String subTitle = !TextUtils.isEmpty(album) ? artist + " - " + album
            : artist;
        views.setTextViewText(R.id.textView_subtitle, subTitle);
      }

      // A light theme selects the blue play/pause and added-favourite icons. A missing "playing"
      // flag reads as false, which shows play.
      boolean usePopupTheme = ThemeHelper.isLightTheme(this);
      if (usePopupTheme) {
        RemoteViewsHelper.setIconResource(this, views, R.id.image_playpause, bundle.getBoolean("playing") ? R.drawable.icon_pause_big_vector_blue
            : R.drawable.icon_play_big_vector_blue);
      } else {
        RemoteViewsHelper.setIconResource(this, views, R.id.image_playpause, bundle.getBoolean("playing") ? R.drawable.icon_pause_big_vector
            : R.drawable.icon_play_big_vector);
      }

      RemoteViewsHelper.setIconResource(this, views, R.id.image_prev, R.drawable.icon_pre_vector);
      RemoteViewsHelper.setIconResource(this, views, R.id.image_next, R.drawable.icon_next_vector);
      RemoteViewsHelper.setIconResource(this, views, R.id.image_playqueue, R.drawable.icon_play_queue_vector);

      String currentPath = bundle.getString("path");
      // The favourite check uses the file path from the bundle. Only the added state has a blue
      // light-theme variant.
      if (FavouriteChecker.isFavourite(this, currentPath)) {
        if (usePopupTheme) {
          RemoteViewsHelper.setIconResource(this, views, R.id.image_favourite, R.drawable.icon_favourite_added_vector_blue);
        } else {
          RemoteViewsHelper.setIconResource(this, views, R.id.image_favourite, R.drawable.icon_favourite_added_vector);
        }
      } else {
        RemoteViewsHelper.setIconResource(this, views, R.id.image_favourite, R.drawable.icon_favourite_vector);
      }

      views.setViewVisibility(R.id.image_prev, View.VISIBLE);
      views.setViewVisibility(R.id.image_next, View.VISIBLE);
      views.setViewVisibility(R.id.image_playpause, View.VISIBLE);
      views.setViewVisibility(R.id.image_favourite, View.VISIBLE);
      views.setViewVisibility(R.id.image_playqueue, View.VISIBLE);
      // The first push happens before the album art, so the controls respond while the blocking
      // load below runs.
      appWidgetManager.updateAppWidget(new ComponentName(this, StandardWidget.class), views);

      // A missing albumid reads as 0, not -1, so the load is still attempted.
      long albumId = bundle.getLong("albumid");

      Bitmap bitmap = null;
      if (albumId != -1) {

        try {
          // Blocks this worker thread until the decode at 300x132 dp finishes. Any error leaves
          // bitmap null.
          bitmap = Glide.with(this).load(AlbumArtUtils.getAlbumArtUri(albumId)).asBitmap().into(DensityUtils.dp2px(this, 300),
              DensityUtils.dp2px(this, 132)).get();
        } catch (Exception e) {
          e.printStackTrace();
        }

        if (BitmapUtils.isValid(bitmap)) {
          // scaled is recycled only after blur has read it, and blured only after roundCorners has
          // read it. The corner radius is 4 dp.
          Bitmap scaled = BitmapUtils.scale(bitmap, DensityUtils.dp2px(this, 300), DensityUtils.dp2px(this, 132));
          Bitmap blured = BitmapUtils.blur(scaled, 10);
          BitmapUtils.recycle(scaled);
          Bitmap result = BitmapUtils.roundCorners(blured, DensityUtils.dp2px(this, 300), DensityUtils.dp2px(this, 132),
              DensityUtils.dp2px(this, 4));
          BitmapUtils.recycle(blured);
          bitmap = result;
        }
      }

      if (BitmapUtils.isValid(bitmap)) {
        views.setImageViewBitmap(R.id.imageView_cover, bitmap);
      } else {
        // Without a valid art bitmap the large widget falls back to its own background drawable.
        views.setImageViewResource(R.id.imageView_cover, R.drawable.widget_big_bg);
      }

      // The second push replaces the first one with the final cover image.
      appWidgetManager.updateAppWidget(new ComponentName(this, StandardWidget.class), views);
    } catch (Exception e) {
      // Errors are only logged, so the stop call below still runs.
      e.printStackTrace();
    }

    ServiceHelper.getInstance().stop(this);
  }
}
