package musicplayer.musicapps.music.mp3player.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Bitmap steps for the widgets' covers and the lock screen's background. Every step returns a new
 * bitmap and leaves its input alone.
 */
public class BitmapUtils {

    public static boolean isValid(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }

    public static void recycle(Bitmap bitmap) {
        if (isValid(bitmap)) {
            bitmap.recycle();
        }
    }

    /**
     * Scales the bitmap to fill width x height, cropping what sticks out around the centre.
     */
    public static Bitmap scale(Bitmap source, int width, int height) {
        float factor = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(factor, factor);
        matrix.postTranslate((width - source.getWidth() * factor) / 2f, (height - source.getHeight() * factor) / 2f);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(result).drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * A box blur of the given radius in pixels, run horizontally and then vertically.
     */
    public static Bitmap blur(Bitmap source, int radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        int[] pass = new int[pixels.length];
        boxBlur(pixels, pass, width, height, radius, 1, width);
        boxBlur(pass, pixels, height, width, radius, width, 1);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        return result;
    }

    /**
     * Averages each pixel with its neighbours within radius along one direction: lines of length
     * pixels, step apart inside a line and lineStep apart from line to line; edges are clamped.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            int start = line * lineStep;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int c = in[start + Math.min(Math.max(i, 0), length - 1) * step];
                a += c >>> 24; r += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff;
            }
            for (int i = 0; i < length; i++) {
                out[start + i * step] = (a / window) << 24 | (r / window) << 16 | (g / window) << 8 | (b / window);
                int add = in[start + Math.min(i + radius + 1, length - 1) * step];
                int drop = in[start + Math.max(i - radius, 0) * step];
                a += (add >>> 24) - (drop >>> 24);
                r += ((add >> 16) & 0xff) - ((drop >> 16) & 0xff);
                g += ((add >> 8) & 0xff) - ((drop >> 8) & 0xff);
                b += (add & 0xff) - (drop & 0xff);
            }
        }
    }

    /**
     * The bitmap scaled to width x height with its corners rounded by radius.
     */
    public static Bitmap roundCorners(Bitmap source, int width, int height, int radius) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        matrix.setScale((float) width / source.getWidth(), (float) height / source.getHeight());
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        new Canvas(result).drawRoundRect(new RectF(0, 0, width, height), radius, radius, paint);
        return result;
    }

    /**
     * The bitmap shrunk by downScale, blurred by radius and covered with color (an ARGB overlay).
     */
    public static Drawable createBlurredDrawable(Bitmap source, Context context, int downScale, int radius, int color) {
        Bitmap small = scale(source, Math.max(1, source.getWidth() / downScale), Math.max(1, source.getHeight() / downScale));
        Bitmap blurred = blur(small, radius);
        recycle(small);
        new Canvas(blurred).drawColor(color);
        return new BitmapDrawable(context.getResources(), blurred);
    }
}
