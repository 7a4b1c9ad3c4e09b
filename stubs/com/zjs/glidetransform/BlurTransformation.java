/*
 * Stand-in for BlurTransformation of the com.zjs.glidetransform library (Glide 3 transformations,
 * served by no Maven registry): blurs the loaded bitmap with the app's BitmapUtils.blur.
 */
package com.zjs.glidetransform;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import musicplayer.musicapps.music.mp3player.utils.BitmapUtils;

public class BlurTransformation extends BitmapTransformation {
    private final int radius;

    public BlurTransformation(Context context, int radius) {
        super(context);
        this.radius = radius;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return BitmapUtils.blur(toTransform, radius);
    }

    @Override
    public String getId() {
        return "BlurTransformation(radius=" + radius + ")";
    }
}
