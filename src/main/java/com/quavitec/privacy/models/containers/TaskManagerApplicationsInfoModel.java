/*
 * Carries one installed app's display data: its name, icon, ApplicationInfo, service list, uid and
 * a selection flag. Each is read and written through simple accessors with no checks.
 */
package com.quavitec.privacy.models.containers;

import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Drawable;

import java.util.List;

public class TaskManagerApplicationsInfoModel {

    public String applicationName;
    public Drawable applicationIcon;
    public ApplicationInfo applicationInfo;
    /**
     * Null by default rather than empty, so callers must check before iterating.
     */
    public List<ServiceInfo> applicationServices = null;
    public int UID;
    /**
     * A boxed Boolean that starts false; setSelected can store null, and unboxing that in a
     * condition would throw NullPointerException.
     */
    public Boolean isSelected = false;


    public int getUID() {
        return UID;
    }

    public void setUID(int UID) {
        this.UID = UID;
    }

    public Boolean getSelected() {
        return isSelected;
    }

    public void setSelected(Boolean selected) {
        isSelected = selected;
    }

    public List<ServiceInfo> getApplicationServices() {
        return applicationServices;
    }

    public void setApplicationServices(List<ServiceInfo> applicationServices) {
        this.applicationServices = applicationServices;
    }

    public ApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }

    public void setApplicationInfo(ApplicationInfo applicationInfo) {
        this.applicationInfo = applicationInfo;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public Drawable getApplicationIcon() {
        return applicationIcon;
    }

    public void setApplicationIcon(Drawable applicationIcon) {
        this.applicationIcon = applicationIcon;
    }


}
