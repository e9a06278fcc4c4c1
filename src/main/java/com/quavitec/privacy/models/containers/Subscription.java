/*
 * Holds subscription settings as strings: setting versions and a date, tracker and package counts,
 * and info messages. The counts are text, so callers must parse them before doing arithmetic.
 */
package com.quavitec.privacy.models.containers;

public class Subscription {


    public String userSettingVersion;
    public String rmSettingVersion;
    public String rmSettingVersionDate;
    public String advanceTrackerCount;
    public String standTrackerCount;
    public String blockInternetPackagesCount;
    public String dashboardInfoMessage;
    public String manageSecurityInfoMessage;

    public String liveViewInfoMessage;

    /**
     * Leaves every field null until assigned.
     */
    public Subscription() {
    }

    @Override
    public String toString() {
        // A null field prints as the word null inside quotes, e.g. userSettingVersion='null'.
        return "Subscription{" +
                "userSettingVersion='" + userSettingVersion + '\'' +
                "rmSettingVersion='" + rmSettingVersion + '\'' +
                "rmSettingVersionDate='" + rmSettingVersionDate + '\'' +
                "advanceTrackerCount='" + advanceTrackerCount + '\'' +
                "standTrackerCount='" + standTrackerCount + '\'' +
                "blockInternetPackagesCount='" + blockInternetPackagesCount + '\'' +
                "dashboardInfoMessage='" + dashboardInfoMessage + '\'' +
                "manageSecurityInfoMessage='" + manageSecurityInfoMessage + '\'' +
                "liveViewInfoMessage='" + liveViewInfoMessage + '\'' +
                '}';
    }








}
