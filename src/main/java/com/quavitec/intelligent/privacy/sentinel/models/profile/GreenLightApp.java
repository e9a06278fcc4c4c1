/*
 * Pairs a package name with a last-used time and a system flag; equals and hashCode use only the
 * package name, so a set keeps one entry per package whatever its time.
 */
package com.quavitec.intelligent.privacy.sentinel.models.profile;

/**
 * A recently active app with the time of its last logged connection. Apps are equal by package
 * name.
 */
public class GreenLightApp {
    public String packageName;
    public Long lastTimeUsed;
    public boolean system;

    public GreenLightApp(String packageName, long lastTimeUsed, boolean system) {
        this.packageName = packageName;
        // The long is boxed into the Long field here, so an object built this way never holds a
        // null time.
        this.lastTimeUsed = lastTimeUsed;
        this.system = system;
    }

    public String getPackageName() {
        return packageName;
    }

    public Long getLastTimeUsed() {
        return lastTimeUsed;
    }

    public boolean isSystem() {
        return system;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GreenLightApp)) return false;
        return packageName != null ? packageName.equals(((GreenLightApp) o).packageName)
                : ((GreenLightApp) o).packageName == null;
    }

    @Override
    public int hashCode() {
        return packageName != null ? packageName.hashCode() : 0;
    }
}
