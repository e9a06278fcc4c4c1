/*
 * Holds an app's name, icon, and blocked and allowed counters; equals and hashCode use only the
 * name, so the counters and icon do not affect lookups in sets or maps.
 */
package com.quavitec.intelligent.privacy.sentinel.models.containers;

import android.graphics.drawable.Drawable;

/**
 * Connection counts of one app for the housekeeping statistics. Apps are equal by name.
 */
public class AccessModel {
    public String name;
    public Drawable icon;
    public int blocked;
    public int allowed;

    public AccessModel(String name, Drawable icon) {
        this.name = name;
        this.icon = icon;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AccessModel)) return false;
        // Two null names count as equal.
        return name != null ? name.equals(((AccessModel) o).name) : ((AccessModel) o).name == null;
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }
}
