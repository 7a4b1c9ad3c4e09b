/*
 * Redraws every home-screen widget of the StandardWidget4x1 provider from the playback state in a
 * work intent's extras: track title, playing flag, file path and album id. onHandleWork builds a
 * RemoteViews and wires its buttons to pending intents for the music service, the favourite
 * receiver and two activities. It sets icons by theme and favourite status, then pushes the views.
 * It then loads and blurs the album art and pushes the same views a second time. ServiceHelper's
 * stop is called after each early return and at the end.
 */
package s9music.player.music.player.galaxy.freemusic.equalizer.s9music.widgets.desktop;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;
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

public class StandardWidget4x1Service extends JobIntentService {

  /**
   * Runs on the JobIntentService worker thread, so the blocking Glide load below does not stall
   * the UI. Without extras there is no state to draw, so the service just stops.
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

      RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_standard_4x1);

      // The favourite broadcast carries a copy of the whole state bundle. FLAG_UPDATE_CURRENT
      // replaces the extras of an existing pending intent with request code 5, so a tap toggles
      // the track from the latest update, not an earlier one.
      Intent favorite = new Intent(this, ToggleFavouriteReceiver.class).setAction(
              "s9music.player.music.player.galaxy.freemusic.equalizer.s9music.action.toggle_favourite")
              .putExtras((Bundle) bundle.clone());
      views.setOnClickPendingIntent(R.id.image_favourite, PendingIntent.getBroadcast(this, 5, favorite, PendingIntent.FLAG_UPDATE_CURRENT));

      Intent previous =
              new Intent(this, MusicService.class).setAction("s9music.player.music.player.galaxy.freemusic.equalizer.s9music.previous.force");
      previous.putExtra("Sender", "StandardWidget4x1");
      // From API 26 a widget tap has to start the music service as a foreground service, because
      // background service starts are restricted from that level on. Older versions use
      // getService. Each button keeps its own request code.
      views.setOnClickPendingIntent(R.id.image_prev, Build.VERSION.SDK_INT >= 26 ? PendingIntent.getForegroundService(this,
              2, previous, 0) : PendingIntent
              .getService(this, 2, previous, 0));

      Intent playNext =
              new Intent(this, MusicService.class).setAction("fmusicplayer.musicapps.music.mp3player.next");
      playNext.putExtra("Sender", "StandardWidget4x1");
      views.setOnClickPendingIntent(R.id.image_next, Build.VERSION.SDK_INT >= 26 ? PendingIntent.getForegroundService(this,
          1, playNext, 0) :
          PendingIntent.getService(this, 1, playNext, 0));

      Intent playPause = new Intent(this, MusicService.class).setAction("s9music.player.music.player.galaxy.freemusic.equalizer.s9music.togglepause");
      playPause.putExtra("Sender", "StandardWidget4x1");
      views.setOnClickPendingIntent(R.id.image_playpause,  Build.VERSION.SDK_INT >= 26 ? PendingIntent.getForegroundService(this, 3,
          playPause, 0) : PendingIntent.getService(this, 3,
          playPause, 0));


      Intent playQueue = AppIntents.playQueueIntent(this);
      playQueue.putExtra("Sender", "StandardWidget");
      views.setOnClickPendingIntent(R.id.image_playqueue, PendingIntent.getActivity(this, 6, playQueue, 0));

      Intent vIntent = new Intent(this, MainActivity.class);
      vIntent.putExtra("Sender", "StandardWidget4x1");
      vIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      views.setOnClickPendingIntent(R.id.imageView_cover,
          PendingIntent.getActivity(this, 4, vIntent, PendingIntent.FLAG_UPDATE_CURRENT));

      // The views are built fresh on each run, so a missing track leaves the layout's own title
      // text instead of the previous one.
      String track = bundle.getString("track");
      if (track != null) {
        views.setTextViewText(R.id.textView_title, track);
      }

      // getBoolean defaults to false, so a bundle without "playing" shows the play icon. A light
      // theme selects the blue variants.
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

      // Only the added-favourite icon has a blue variant; the not-favourite icon is the same in
      // both themes.
      String currentPath = bundle.getString("path");
      if (FavouriteChecker.isFavourite(this, currentPath)) {
        if (usePopupTheme) {
          RemoteViewsHelper.setIconResource(this, views, R.id.image_favourite, R.drawable.icon_favourite_added_vector_blue);
        } else {
          RemoteViewsHelper.setIconResource(this, views, R.id.image_favourite, R.drawable.icon_favourite_added_vector);
        }
      } else {
        RemoteViewsHelper.setIconResource(this, views, R.id.image_favourite, R.drawable.icon_favourite_vector);
      }

      // Forces all five controls visible whatever the layout declares, before the first push.
      views.setViewVisibility(R.id.image_prev, View.VISIBLE);
      views.setViewVisibility(R.id.image_next, View.VISIBLE);
      views.setViewVisibility(R.id.image_playpause, View.VISIBLE);
      views.setViewVisibility(R.id.image_favourite, View.VISIBLE);
      views.setViewVisibility(R.id.image_playqueue, View.VISIBLE);
      // The first push shows controls and text before the slower album-art load. Updating by
      // ComponentName reaches every placed instance of this provider.
      appWidgetManager.updateAppWidget(new ComponentName(this, StandardWidget4x1.class), views);

      // getLong returns 0 when the key is absent, so only an explicit -1 skips the art load.
      long albumId = bundle.getLong("albumid");

      Bitmap bitmap = null;
      if (albumId != -1) {

        try {
          // get() blocks until Glide decodes the art at the 300x80 dp target size. Any failure is
          // logged and leaves bitmap null, which falls through to the default background.
          bitmap = Glide.with(this).load(AlbumArtUtils.getAlbumArtUri(albumId)).asBitmap().into(DensityUtils.dp2px(this, 300),
                  DensityUtils.dp2px(this, 80)).get();
        } catch (Exception e) {
          e.printStackTrace();
        }

        if (BitmapUtils.isValid(bitmap)) {
          // The image is scaled, blurred with radius 10, then given 4 dp rounded corners. Each
          // intermediate is recycled only after the next step has produced its own bitmap, and
          // bitmap ends up pointing at the rounded result.
          Bitmap scaled = BitmapUtils.scale(bitmap, DensityUtils.dp2px(this, 300), DensityUtils.dp2px(this, 80));
          Bitmap blured = BitmapUtils.blur(scaled, 10);
          BitmapUtils.recycle(scaled);
          Bitmap result = BitmapUtils.roundCorners(blured, DensityUtils.dp2px(this, 300), DensityUtils.dp2px(this, 80),
              DensityUtils.dp2px(this, 4));
          BitmapUtils.recycle(blured);
          bitmap = result;
        }
      }

      if (BitmapUtils.isValid(bitmap)) {
        views.setImageViewBitmap(R.id.imageView_cover, bitmap);
      } else {
        views.setImageViewResource(R.id.imageView_cover, R.drawable.stand_widget4x1_bg);
      }

      // The second push resends the whole view set, now with either the cover bitmap or the
      // fallback drawable.
      appWidgetManager.updateAppWidget(new ComponentName(this, StandardWidget4x1.class), views);
    } catch (Exception e) {
      // A failure while building or pushing the views is only logged; the service still stops
      // below.
      e.printStackTrace();
    }

    ServiceHelper.getInstance().stop(this);
  }
}
