package com.afollestad.appthemeengine;

import android.app.Activity;
import android.os.Build;

/**
 * Stand-in for AppThemeEngine's ATE (com.afollestad:app-theme-engine, served by no Maven registry):
 * only apply.
 */
public final class ATE {
    private ATE() {
    }

    /**
     * Colours the activity's status bar with the config's dark primary colour.
     */
    public static void apply(Activity activity, String key) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(Config.primaryColorDark(activity, key));
        }
    }
}
