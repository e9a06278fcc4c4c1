/*
 * Collects one installed package's details through setters only: names, split names, category,
 * status, version code and name, base revision, permissions, outcome, internet access, installer
 * and loading mechanism. With no getters, values are read back from the public fields.
 */
package com.quavitec.intelligent.privacy.sentinel.models.profile;

import com.quavitec.intelligent.privacy.sentinel.enums.profile.AppStatus;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.InstalledAppCategory;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.InternetAccess;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.LoadingMechanism;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.SentinelOutcome;

/**
 * One installed package as reported by the package scanner (field names are the JSON keys sent).
 */
public class InstalledPackage {
    /**
     * Every field starts null, or 0 for the ints, until its setter is called.
     */
    public String uuid;
    public String applicationName;
    public String packageName;
    /**
     * One String, so several split names have to be joined into it; the same holds for
     * manifestPermissions.
     */
    public String splitNames;
    /**
     * Enum fields hold a constant or null; nothing here picks a default category, status or
     * outcome.
     */
    public InstalledAppCategory appCategory;
    public AppStatus status;
    public int versionCode;
    /**
     * Defaults to 0 when its setter is never called, the same value as a real zero revision.
     */
    public int baseRevisionCode;
    public String versionName;
    public String manifestPermissions;
    public SentinelOutcome sentinelOutcome;
    public InternetAccess internetAccess;
    /**
     * Installer package name and app name are set separately, so one may be filled while the other
     * stays null.
     */
    public String installerPackageName;
    public String installerAppName;
    public LoadingMechanism loadingMechanism;

    /**
     * Setters assign values as given, with no checks or trimming.
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setSplitNames(String splitNames) {
        this.splitNames = splitNames;
    }

    public void setAppCategory(InstalledAppCategory appCategory) {
        this.appCategory = appCategory;
    }

    public void setStatus(AppStatus status) {
        this.status = status;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setBaseRevisionCode(int baseRevisionCode) {
        this.baseRevisionCode = baseRevisionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public void setManifestPermissions(String manifestPermissions) {
        this.manifestPermissions = manifestPermissions;
    }

    public void setSentinelOutcome(SentinelOutcome sentinelOutcome) {
        this.sentinelOutcome = sentinelOutcome;
    }

    public void setInternetAccess(InternetAccess internetAccess) {
        this.internetAccess = internetAccess;
    }

    public void setInstallerPackageName(String installerPackageName) {
        this.installerPackageName = installerPackageName;
    }

    public void setInstallerAppName(String installerAppName) {
        this.installerAppName = installerAppName;
    }

    public void setLoadingMechanism(LoadingMechanism loadingMechanism) {
        this.loadingMechanism = loadingMechanism;
    }

}
