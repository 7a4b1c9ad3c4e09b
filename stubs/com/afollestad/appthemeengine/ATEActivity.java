package com.afollestad.appthemeengine;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.afollestad.appthemeengine.customizers.ATEActivityThemeCustomizer;

/**
 * Stand-in for AppThemeEngine's ATEActivity (com.afollestad:app-theme-engine, served by no Maven
 * registry). An activity that implements {@link ATEActivityThemeCustomizer} gets the theme it names
 * before its views are made.
 */
public class ATEActivity extends AppCompatActivity {

    /**
     * The key of the theme config this activity uses; null for the default.
     */
    public String getATEKey() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (this instanceof ATEActivityThemeCustomizer) {
            setTheme(((ATEActivityThemeCustomizer) this).getActivityTheme());
        }
        super.onCreate(savedInstanceState);
    }
}
