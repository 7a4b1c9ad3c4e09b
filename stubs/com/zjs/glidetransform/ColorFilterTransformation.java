/*
 * Stand-in for ColorFilterTransformation of the com.zjs.glidetransform library (Glide 3
 * transformations, served by no Maven registry): covers the loaded bitmap with an ARGB colour.
 */
package com.zjs.glidetransform;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class ColorFilterTransformation extends BitmapTransformation {
    private final int color;

    public ColorFilterTransformation(Context context, int color) {
        super(context);
        this.color = color;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        Bitmap result = toTransform.copy(Bitmap.Config.ARGB_8888, true);
        new Canvas(result).drawColor(color);
        return result;
    }

    @Override
    public String getId() {
        return "ColorFilterTransformation(color=" + color + ")";
    }
}
