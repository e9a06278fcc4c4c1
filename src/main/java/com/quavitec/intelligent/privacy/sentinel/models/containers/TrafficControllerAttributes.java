/*
 * Groups device, app version, subscription, trial and tracker attributes into one mutable holder
 * with public fields and pass-through getters and setters. Nothing is validated or derived: each
 * value is stored exactly as given. Any relation between fields, such as trial days used against
 * total trial days or an end date against the last status update, is not checked here.
 */
package com.quavitec.intelligent.privacy.sentinel.models.containers;

import com.quavitec.intelligent.privacy.sentinel.enums.firewall.ActivationOrderSubscriptionTypes;
import com.quavitec.intelligent.privacy.sentinel.enums.firewall.ActivationSource;
import com.quavitec.intelligent.privacy.sentinel.enums.firewall.TrialStatus;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.DevicePhase;

public class TrafficControllerAttributes {

    public String packageName;

    public String appVersionName;

    public String serialNumber;

    public String timeZoneId;

    /**
     * Both booleans default to false until set, so an object that was never filled reads as an
     * invalid device without auto-renewal.
     */
    public boolean validDevice;

    public DevicePhase devicePhase;

    public boolean autoRenewalEnabled;

    /**
     * subscriptionEndDate and statusLastUpdated are boxed Longs that stay null until set;
     * assigning one to a long unboxes it and throws NullPointerException when it is null.
     */
    public Long subscriptionEndDate;

    /**
     * The version fields are kept as text; nothing in this class parses or compares them.
     */
    public String actualTrackerVersion;

    public String trackerDefinitionVersion;

    public String minimumAppVersion;

    public String apkVersionName;

    public String apkVersionCode;

    /**
     * apkUrl and trackerUrl are stored as given; no URL syntax is checked.
     */
    public String apkUrl;

    public Long statusLastUpdated;

    /**
     * trialEndDate is a String while subscriptionEndDate is a Long, and this class offers no
     * conversion between the two forms.
     */
    public String trialEndDate;

    /**
     * totalTrialDays and trialDaysUsed are boxed Longs that may be null, and nothing keeps
     * trialDaysUsed within totalTrialDays.
     */
    public Long totalTrialDays;

    public Long trialDaysUsed;

    /**
     * The enum fields default to null, so a switch on one that was never set throws
     * NullPointerException.
     */
    public ActivationSource activationSource;

    public TrialStatus trialStatus;

    public ActivationOrderSubscriptionTypes subscriptionType;

    public String trackerUrl;

    public String trackerVersion;

    public String getAppVersionName() {

        return appVersionName;
    }

    public void setAppVersionName(String appVersionName) {

        this.appVersionName = appVersionName;
    }

    public String getPackageName() {

        return packageName;
    }

    public void setPackageName(String packageName) {

        this.packageName = packageName;
    }

    public String getSerialNumber() {

        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {

        this.serialNumber = serialNumber;
    }

    public String getTimeZoneId() {

        return timeZoneId;
    }

    public void setTimeZoneId(String timeZoneId) {

        this.timeZoneId = timeZoneId;
    }

    public boolean isValidDevice() {

        return validDevice;
    }

    public void setValidDevice(boolean validDevice) {

        this.validDevice = validDevice;
    }

    public DevicePhase getDevicePhase() {

        return devicePhase;
    }

    public void setDevicePhase(DevicePhase devicePhase) {

        this.devicePhase = devicePhase;
    }

    public boolean isAutoRenewalEnabled() {

        return autoRenewalEnabled;
    }

    public void setAutoRenewalEnabled(boolean autoRenewalEnabled) {

        this.autoRenewalEnabled = autoRenewalEnabled;
    }

    /**
     * Returns the boxed value as stored, which may be null.
     */
    public Long getSubscriptionEndDate() {

        return subscriptionEndDate;
    }

    public void setSubscriptionEndDate(Long subscriptionEndDate) {

        this.subscriptionEndDate = subscriptionEndDate;
    }

    public String getActualTrackerVersion() {

        return actualTrackerVersion;
    }

    public void setActualTrackerVersion(String actualTrackerVersion) {

        this.actualTrackerVersion = actualTrackerVersion;
    }

    public String getTrackerDefinitionVersion() {

        return trackerDefinitionVersion;
    }

    public void setTrackerDefinitionVersion(String trackerDefinitionVersion) {

        this.trackerDefinitionVersion = trackerDefinitionVersion;
    }

    public String getMinimumAppVersion() {

        return minimumAppVersion;
    }

    public void setMinimumAppVersion(String minimumAppVersion) {

        this.minimumAppVersion = minimumAppVersion;
    }

    public String getApkVersionName() {

        return apkVersionName;
    }

    public void setApkVersionName(String apkVersionName) {

        this.apkVersionName = apkVersionName;
    }

    public String getApkVersionCode() {

        return apkVersionCode;
    }

    public void setApkVersionCode(String apkVersionCode) {

        this.apkVersionCode = apkVersionCode;
    }

    public String getApkUrl() {

        return apkUrl;
    }

    public void setApkUrl(String apkUrl) {

        this.apkUrl = apkUrl;
    }

    /**
     * Returns the boxed value as stored, which may be null.
     */
    public Long getStatusLastUpdated() {

        return statusLastUpdated;
    }

    public void setStatusLastUpdated(Long statusLastUpdated) {

        this.statusLastUpdated = statusLastUpdated;
    }

    public String getTrialEndDate() {

        return trialEndDate;
    }

    public void setTrialEndDate(String trialEndDate) {

        this.trialEndDate = trialEndDate;
    }

    public Long getTotalTrialDays() {

        return totalTrialDays;
    }

    public void setTotalTrialDays(Long totalTrialDays) {

        this.totalTrialDays = totalTrialDays;
    }

    public Long getTrialDaysUsed() {

        return trialDaysUsed;
    }

    public void setTrialDaysUsed(Long trialDaysUsed) {

        this.trialDaysUsed = trialDaysUsed;
    }

    public ActivationSource getActivationSource() {

        return activationSource;
    }

    public void setActivationSource(ActivationSource activationSource) {

        this.activationSource = activationSource;
    }

    public TrialStatus getTrialStatus() {

        return trialStatus;
    }

    public void setTrialStatus(TrialStatus trialStatus) {

        this.trialStatus = trialStatus;
    }

    public ActivationOrderSubscriptionTypes getSubscriptionType() {

        return subscriptionType;
    }

    public void setSubscriptionType(ActivationOrderSubscriptionTypes subscriptionType) {

        this.subscriptionType = subscriptionType;
    }

    public String getTrackerUrl() {

        return trackerUrl;
    }

    public void setTrackerUrl(String trackerUrl) {

        this.trackerUrl = trackerUrl;
    }

    public String getTrackerVersion() {

        return trackerVersion;
    }

    public void setTrackerVersion(String trackerVersion) {

        this.trackerVersion = trackerVersion;
    }
}
