package com.afollestad.appthemeengine.a;

/**
 * Stand-in for AppThemeEngine's ATEActivityThemeCustomizer (served by no Maven registry), under the
 * name its callers use.
 */
public interface a_2 {
    /** getActivityTheme(): the style the activity is themed with. */
    int b();
}
