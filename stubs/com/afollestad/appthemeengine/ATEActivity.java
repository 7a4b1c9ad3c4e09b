package com.afollestad.appthemeengine;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Stand-in for AppThemeEngine's ATEActivity (com.afollestad:app-theme-engine, served by no Maven
 * registry), under the names its callers use. An activity that implements {@link com.afollestad.appthemeengine.a.a_2}
 * gets the theme it names before its views are made.
 */
public class ATEActivity extends AppCompatActivity {

    /**
     * ATE's getATEKey(): the key of the theme config this activity uses; null for the default.
     */
    public String a() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (this instanceof com.afollestad.appthemeengine.a.a_2) {
            setTheme(((com.afollestad.appthemeengine.a.a_2) this).b());
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * ATE's apply(activity, key): colours the activity's status bar with the config's dark primary colour.
     */
    public void a(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(e.e(activity, a()));
        }
    }
}
