// Stand-in for MPAndroidChart 3.0.x com.github.mikephil.charting.listener.ChartTouchListener (library not served by
// any registry): only its gesture kinds are used; the PieChart stand-in handles touches itself.
package com.github.mikephil.charting.listener;

public abstract class ChartTouchListener {

    public enum ChartGesture {
        NONE, ROTATE, SINGLE_TAP, DOUBLE_TAP, LONG_PRESS, FLING
    }
}
