/*
 * Stores one ORMLite row per rule in app_profile_rule: package and version name, five policy
 * enums, the rule's status and what it was applied under, and creation and update audit. The five
 * policy fields match IndividualAppProfileDefinition by name and type, so an entry's values map
 * onto a rule one to one. Getters and setters copy fields without checks.
 */
package com.quavitec.intelligent.privacy.sentinel.models.profile;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.BackgroundDataAllow;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.BlockInternet;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.MonitorSystemApp;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileRuleAppliedUnder;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileRuleStatus;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileUser;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProtectionLevel;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.SentinelBlacklist;

import java.util.Date;

/**
 * One rule of the app profile definition for a package (a null version name applies to every version).
 * Columns are queried by name: id, package_name, version_name, profile_rule_status.
 */
@DatabaseTable(tableName = "app_profile_rule")
public class AppProfileRule {
    /**
     * Assigned by the database on create; updates and deletes find the row by this value, so it
     * must be set on any object passed to them.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    public int id;
    /**
     * columnName fixes the column, so renaming the Java field keeps the schema, while changing the
     * columnName string breaks anything querying the old name.
     */
    @DatabaseField(columnName = "package_name")
    public String packageName;
    @DatabaseField(columnName = "version_name")
    public String versionName;
    /**
     * ORMLite stores enum fields by constant name by default, so renaming a constant in any of
     * these enums leaves older rows with names that no longer map.
     */
    @DatabaseField(columnName = "monitor_system_app")
    public MonitorSystemApp monitorSystemApp;
    @DatabaseField(columnName = "sentinel_blacklist")
    public SentinelBlacklist sentinelBlacklist;
    @DatabaseField(columnName = "block_internet")
    public BlockInternet blockInternet;
    @DatabaseField(columnName = "background_data_allow")
    public BackgroundDataAllow backgroundDataAllow;
    @DatabaseField(columnName = "protection_level")
    public ProtectionLevel protectionLevel;
    /**
     * canBeNull is left at its default, so this and every other field may be saved as NULL, and a
     * query for a given status value skips such rows.
     */
    @DatabaseField(columnName = "profile_rule_status")
    public ProfileRuleStatus profileRuleStatus;
    @DatabaseField(columnName = "profile_rule_applied_under")
    public ProfileRuleAppliedUnder profileRuleAppliedUnder;
    /**
     * The dates and the created and updated users are never filled in here; the code that saves
     * the row sets them.
     */
    @DatabaseField(columnName = "created_date")
    public Date createdDate;
    /**
     * ORMLite's update writes every column from the object, so an updatedDate or updatedBy left
     * null overwrites the stored value with NULL.
     */
    @DatabaseField(columnName = "updated_date")
    public Date updatedDate;
    @DatabaseField(columnName = "created_by")
    public ProfileUser createdBy;
    @DatabaseField(columnName = "updated_by")
    public ProfileUser updatedBy;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersionName() {
        return versionName;
    }

    /**
     * Passing null stores NULL, which a query by equality on version_name does not match.
     */
    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public MonitorSystemApp getMonitorSystemApp() {
        return monitorSystemApp;
    }

    public void setMonitorSystemApp(MonitorSystemApp monitorSystemApp) {
        this.monitorSystemApp = monitorSystemApp;
    }

    public SentinelBlacklist getSentinelBlacklist() {
        return sentinelBlacklist;
    }

    public void setSentinelBlacklist(SentinelBlacklist sentinelBlacklist) {
        this.sentinelBlacklist = sentinelBlacklist;
    }

    public BlockInternet getBlockInternet() {
        return blockInternet;
    }

    public void setBlockInternet(BlockInternet blockInternet) {
        this.blockInternet = blockInternet;
    }

    public BackgroundDataAllow getBackgroundDataAllow() {
        return backgroundDataAllow;
    }

    public void setBackgroundDataAllow(BackgroundDataAllow backgroundDataAllow) {
        this.backgroundDataAllow = backgroundDataAllow;
    }

    public ProtectionLevel getProtectionLevel() {
        return protectionLevel;
    }

    public void setProtectionLevel(ProtectionLevel protectionLevel) {
        this.protectionLevel = protectionLevel;
    }

    public ProfileRuleStatus getProfileRuleStatus() {
        return profileRuleStatus;
    }

    public void setProfileRuleStatus(ProfileRuleStatus profileRuleStatus) {
        // Changing the status on the object alone changes nothing stored until the row is updated.
        this.profileRuleStatus = profileRuleStatus;
    }

    public ProfileRuleAppliedUnder getProfileRuleAppliedUnder() {
        return profileRuleAppliedUnder;
    }

    public void setProfileRuleAppliedUnder(ProfileRuleAppliedUnder profileRuleAppliedUnder) {
        this.profileRuleAppliedUnder = profileRuleAppliedUnder;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public Date getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(Date updatedDate) {
        this.updatedDate = updatedDate;
    }

    public ProfileUser getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(ProfileUser createdBy) {
        this.createdBy = createdBy;
    }

    public ProfileUser getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(ProfileUser updatedBy) {
        this.updatedBy = updatedBy;
    }

}
