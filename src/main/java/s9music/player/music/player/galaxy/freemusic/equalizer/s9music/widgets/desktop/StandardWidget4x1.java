package s9music.player.music.player.galaxy.freemusic.equalizer.s9music.widgets.desktop;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.JobIntentService;

/**
 * The 4x1 desktop widget: like {@link StandardWidget}, drawn by {@link StandardWidget4x1Service}.
 */
public class StandardWidget4x1 extends AppWidgetProvider {
  private static final int JOB_ID = 1002;

  @Override public void onReceive(Context context, Intent intent) {
    super.onReceive(context, intent);
    if (StandardWidget.isPlaybackBroadcast(intent)) {
      update(context, intent);
    }
  }

  @Override public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    StandardWidget.requestRefresh(context);
  }

  /** Redraws the widget from the playback extras of the given intent. */
  public static void update(Context context, Intent extras) {
    JobIntentService.enqueueWork(context, StandardWidget4x1Service.class, JOB_ID, new Intent().putExtras(extras));
  }
}
