package musicplayer.musicapps.music.mp3player.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.content.res.AppCompatResources;
import android.widget.RemoteViews;

/**
 * Sets icons on RemoteViews; before Lollipop a RemoteViews cannot inflate a vector drawable, so
 * the icon is drawn into a bitmap there.
 */
public class RemoteViewsHelper {

    public static void setIconResource(Context context, RemoteViews views, int viewId, int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            views.setImageViewResource(viewId, resId);
            return;
        }
        Drawable drawable = AppCompatResources.getDrawable(context, resId);
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        views.setImageViewBitmap(viewId, bitmap);
    }
}
