package s9music.player.music.player.galaxy.freemusic.equalizer.s9music.widgets.desktop;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;
import android.support.v4.content.ContextCompat;

import s9music.player.music.player.galaxy.freemusic.equalizer.s9music.MusicService;

/**
 * The standard desktop widget. Placing or updating it asks MusicService for a refresh; the
 * service's metachanged / playstatechanged / refresh broadcasts are drawn by
 * {@link StandardWidgetIntentService}.
 */
public class StandardWidget extends AppWidgetProvider {
  static final String META_CHANGED = "s9music.player.music.player.galaxy.freemusic.equalizer.s9music.metachanged";
  static final String PLAYSTATE_CHANGED = "s9music.player.music.player.galaxy.freemusic.equalizer.s9music.playstatechanged";
  static final String REFRESH = "s9music.player.music.player.galaxy.freemusic.equalizer.s9music.refresh";
  private static final int JOB_ID = 1001;

  @Override public void onReceive(Context context, Intent intent) {
    super.onReceive(context, intent);
    if (isPlaybackBroadcast(intent)) {
      update(context, intent);
    }
  }

  @Override public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    requestRefresh(context);
  }

  /** Redraws the widget from the playback extras of the given intent. */
  public static void update(Context context, Intent extras) {
    JobIntentService.enqueueWork(context, StandardWidgetIntentService.class, JOB_ID, new Intent().putExtras(extras));
  }

  static boolean isPlaybackBroadcast(Intent intent) {
    String action = intent.getAction();
    return META_CHANGED.equals(action) || PLAYSTATE_CHANGED.equals(action) || REFRESH.equals(action);
  }

  /** The service answers REFRESH by broadcasting the current track, which redraws the widgets. */
  static void requestRefresh(Context context) {
    Intent refresh = new Intent(context, MusicService.class).setAction(REFRESH);
    refresh.putExtra("Sender", "Widget");
    ContextCompat.startForegroundService(context, refresh);
  }
}
