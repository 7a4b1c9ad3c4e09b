package com.afollestad.appthemeengine;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Stand-in for AppThemeEngine's Config (com.afollestad:app-theme-engine, served by no Maven registry),
 * under the name its callers use. The stand-in keeps no configs of its own: each colour is read from
 * the context's theme, which the key's theme was applied to.
 */
public final class e {
    private e() {
    }

    private static int attr(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** accentColor(context, key) */
    public static int c(Context context, String key) {
        return attr(context, android.support.v7.appcompat.R.attr.colorAccent);
    }

    /** primaryColorDark(context, key) */
    public static int e(Context context, String key) {
        return attr(context, android.support.v7.appcompat.R.attr.colorPrimaryDark);
    }

    /** textColorSecondary(context, key) */
    public static int i(Context context, String key) {
        return attr(context, android.R.attr.textColorSecondary);
    }

    /** textColorPrimary(context, key) */
    public static int k(Context context, String key) {
        return attr(context, android.R.attr.textColorPrimary);
    }
}
