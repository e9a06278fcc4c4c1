/*
 * Carries one application entry: package, optional version name and five policy enums, held in
 * public fields with getters only. equals and hashCode cover the same seven fields, so entries
 * that differ in any one of them, for example only in protectionLevel, stay apart in a set.
 */
package com.quavitec.intelligent.privacy.sentinel.models.profile;

import com.quavitec.intelligent.privacy.sentinel.enums.profile.BackgroundDataAllow;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.BlockInternet;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.MonitorSystemApp;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProtectionLevel;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.SentinelBlacklist;

import java.util.Objects;

/**
 * One application entry of the profile definition. Two entries with the same values are equal, so
 * a set drops repeated entries.
 */
public class IndividualAppProfileDefinition {
    /**
     * Public and unchecked, so any of the seven fields may be null.
     */
    public String packageName;
    public String versionName;
    public MonitorSystemApp monitorSystemApp;
    public SentinelBlacklist sentinelBlacklist;
    public BlockInternet blockInternet;
    public BackgroundDataAllow backgroundDataAllow;
    public ProtectionLevel protectionLevel;

    public String getPackageName() {
        return packageName;
    }

    public String getVersionName() {
        return versionName;
    }

    public MonitorSystemApp getMonitorSystemApp() {
        return monitorSystemApp;
    }

    public SentinelBlacklist getSentinelBlacklist() {
        return sentinelBlacklist;
    }

    public BlockInternet getBlockInternet() {
        return blockInternet;
    }

    public BackgroundDataAllow getBackgroundDataAllow() {
        return backgroundDataAllow;
    }

    public ProtectionLevel getProtectionLevel() {
        return protectionLevel;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof IndividualAppProfileDefinition)) return false;
        IndividualAppProfileDefinition that = (IndividualAppProfileDefinition) o;
        // Objects.equals counts two nulls as equal, so two entries with no version name match;
        // enum constants are singletons, so == compares them exactly, and null against null is
        // true.
        return Objects.equals(packageName, that.packageName)
                && Objects.equals(versionName, that.versionName)
                && monitorSystemApp == that.monitorSystemApp
                && sentinelBlacklist == that.sentinelBlacklist
                && blockInternet == that.blockInternet
                && backgroundDataAllow == that.backgroundDataAllow
                && protectionLevel == that.protectionLevel;
    }

    @Override
    public int hashCode() {
        // Objects.hash over the same seven fields keeps hashCode in step with equals; a field
        // added to one must go into the other too, or equal entries may hash apart.
        return Objects.hash(packageName, versionName, monitorSystemApp, sentinelBlacklist,
                blockInternet, backgroundDataAllow, protectionLevel);
    }
}
