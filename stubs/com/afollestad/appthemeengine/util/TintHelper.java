package com.afollestad.appthemeengine.util;

import android.content.res.ColorStateList;
import android.support.v4.view.ViewCompat;
import android.view.View;

/**
 * Stand-in for AppThemeEngine's TintHelper (served by no Maven registry).
 */
public final class TintHelper {
    private TintHelper() {
    }

    /** Tints the view's background (an EditText's line) with the colour. */
    public static void setTint(View view, int color, boolean isDark) {
        ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color));
    }
}
