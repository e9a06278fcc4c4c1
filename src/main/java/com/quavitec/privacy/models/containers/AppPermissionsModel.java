/*
 * Plain holder for one permission row: four private fields, each read and written only through its
 * getter and setter, with no checks, so a null name, description or icon passes through unchanged.
 */
package com.quavitec.privacy.models.containers;

import android.graphics.drawable.Drawable;

/**
 * One permission an app requests. The protection level orders the list: dangerous permissions
 * carry Integer.MAX_VALUE, unknown ones 5, others their PermissionInfo level.
 */
public class AppPermissionsModel {
    private String permissionName;
    private String permissionDescription;
    private Drawable permissionIcon;
    /**
     * No range check here: any int is stored as given, including the Integer.MAX_VALUE used for
     * dangerous permissions.
     */
    private int permissionProtectionLevel;

    public String getPermissionName() {
        return permissionName;
    }

    public void setPermissionName(String permissionName) {
        this.permissionName = permissionName;
    }

    public String getPermissionDescription() {
        return permissionDescription;
    }

    public void setPermissionDescription(String permissionDescription) {
        this.permissionDescription = permissionDescription;
    }

    public Drawable getPermissionIcon() {
        return permissionIcon;
    }

    public void setPermissionIcon(Drawable permissionIcon) {
        this.permissionIcon = permissionIcon;
    }

    public int getPermissionProtectionLevel() {
        return permissionProtectionLevel;
    }

    public void setPermissionProtectionLevel(int permissionProtectionLevel) {
        this.permissionProtectionLevel = permissionProtectionLevel;
    }
}
