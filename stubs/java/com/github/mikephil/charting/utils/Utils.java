// Stand-in for MPAndroidChart 3.0.x com.github.mikephil.charting.utils.Utils (library not served by any registry):
// keeps the display metrics the charts use to turn dp sizes into pixels.
package com.github.mikephil.charting.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public abstract class Utils {
    private static DisplayMetrics metrics;

    public static void init(Context context) {
        metrics = context.getResources().getDisplayMetrics();
    }

    /** dp to pixels with the metrics from init, or the system's before init. */
    public static float convertDpToPixel(float dp) {
        DisplayMetrics m = metrics != null ? metrics : Resources.getSystem().getDisplayMetrics();
        return dp * m.density;
    }
}
