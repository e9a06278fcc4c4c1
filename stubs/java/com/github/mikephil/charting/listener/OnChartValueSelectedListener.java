// Stand-in for MPAndroidChart 3.0.x com.github.mikephil.charting.listener.OnChartValueSelectedListener (library not
// served by any registry): told when a tap selects a slice or clears the selection.
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.PieEntry;

public interface OnChartValueSelectedListener {

    void onValueSelected(PieEntry e, int index);

    void onNothingSelected();
}
