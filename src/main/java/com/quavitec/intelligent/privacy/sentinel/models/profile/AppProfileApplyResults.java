/*
 * Stores one ORMLite row of results in app_profile_apply_results: four app counts, plus who
 * created the row and when. Nothing here computes the counts; they are set from outside through
 * the setters or fields.
 */
package com.quavitec.intelligent.privacy.sentinel.models.profile;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileUser;

import java.util.Date;

/**
 * Counts of apps affected by the last profile apply.
 */
@DatabaseTable(tableName = "app_profile_apply_results")
public class AppProfileApplyResults {
    /**
     * Assigned by the database on create, so each saved result gets its own id.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    public int id;
    /**
     * Counts are primitive ints that start at 0, so one never set is saved and read back as 0, not
     * as missing.
     */
    @DatabaseField(columnName = "blocked_internet_apps_count")
    public int blockedInternetAppsCount;
    @DatabaseField(columnName = "background_internet_allowed_apps_count")
    public int backgroundInternetAllowedAppsCount;
    @DatabaseField(columnName = "foreground_internet_allowed_apps_count")
    public int foregroundInternetAllowedAppsCount;
    @DatabaseField(columnName = "overlays_blocked_apps_count")
    public int overlaysBlockedAppsCount;
    /**
     * ProfileUser is stored by constant name under ORMLite's default enum handling.
     */
    @DatabaseField(columnName = "created_by")
    public ProfileUser createdBy;
    /**
     * Stays null unless set before saving, since the class never fills it.
     */
    @DatabaseField(columnName = "created_date")
    public Date createdDate;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBlockedInternetAppsCount() {
        return blockedInternetAppsCount;
    }

    /**
     * No check is made, so a negative value is stored as given.
     */
    public void setBlockedInternetAppsCount(int blockedInternetAppsCount) {
        this.blockedInternetAppsCount = blockedInternetAppsCount;
    }

    public int getBackgroundInternetAllowedAppsCount() {
        return backgroundInternetAllowedAppsCount;
    }

    public void setBackgroundInternetAllowedAppsCount(int backgroundInternetAllowedAppsCount) {
        this.backgroundInternetAllowedAppsCount = backgroundInternetAllowedAppsCount;
    }

    public int getForegroundInternetAllowedAppsCount() {
        return foregroundInternetAllowedAppsCount;
    }

    public void setForegroundInternetAllowedAppsCount(int foregroundInternetAllowedAppsCount) {
        this.foregroundInternetAllowedAppsCount = foregroundInternetAllowedAppsCount;
    }

    public int getOverlaysBlockedAppsCount() {
        return overlaysBlockedAppsCount;
    }

    public void setOverlaysBlockedAppsCount(int overlaysBlockedAppsCount) {
        this.overlaysBlockedAppsCount = overlaysBlockedAppsCount;
    }

    public ProfileUser getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(ProfileUser createdBy) {
        this.createdBy = createdBy;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

}
