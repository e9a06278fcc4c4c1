// Stand-in for MPAndroidChart 3.0.x com.github.mikephil.charting.components.Description (library not served by any
// registry): the chart's description label; this app only switches it off, and it carries no text here.
package com.github.mikephil.charting.components;

public class Description {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
