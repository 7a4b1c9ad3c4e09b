package com.afollestad.appthemeengine;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Stand-in for AppThemeEngine's Config (com.afollestad:app-theme-engine, served by no Maven registry).
 * The stand-in keeps no configs of its own: each colour is read from
 * the context's theme, which the key's theme was applied to.
 */
public final class Config {
    private Config() {
    }

    private static int attr(Context context, int attr) {
        TypedArray a = context.getTheme().obtainStyledAttributes(new int[] {attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    public static int accentColor(Context context, String key) {
        return attr(context, android.support.v7.appcompat.R.attr.colorAccent);
    }

    public static int primaryColorDark(Context context, String key) {
        return attr(context, android.support.v7.appcompat.R.attr.colorPrimaryDark);
    }

    public static int textColorSecondary(Context context, String key) {
        return attr(context, android.R.attr.textColorSecondary);
    }

    public static int textColorPrimary(Context context, String key) {
        return attr(context, android.R.attr.textColorPrimary);
    }
}
