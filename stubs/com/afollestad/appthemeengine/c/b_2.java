package com.afollestad.appthemeengine.c;

import android.content.res.ColorStateList;
import android.support.v4.view.ViewCompat;
import android.view.View;

/**
 * Stand-in for AppThemeEngine's TintHelper (served by no Maven registry), under the name its
 * callers use.
 */
public final class b_2 {
    private b_2() {
    }

    /** setTint(view, color, isDark): tints the view's background (an EditText's line) with the colour. */
    public static void a(View view, int color, boolean isDark) {
        ViewCompat.setBackgroundTintList(view, ColorStateList.valueOf(color));
    }
}
