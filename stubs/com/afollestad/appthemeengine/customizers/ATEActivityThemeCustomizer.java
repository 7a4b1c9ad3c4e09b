package com.afollestad.appthemeengine.customizers;

/**
 * Stand-in for AppThemeEngine's ATEActivityThemeCustomizer (served by no Maven registry).
 */
public interface ATEActivityThemeCustomizer {
    /** The style the activity is themed with. */
    int getActivityTheme();
}
