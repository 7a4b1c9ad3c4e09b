/*
 * Stand-in for DensityUtils of the com.zjsoft.funnyad effects library (served by no Maven registry):
 * only dp2px, converting density-independent pixels to pixels.
 */
package com.zjsoft.funnyad.effects;

import android.content.Context;

public class DensityUtils {

    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
