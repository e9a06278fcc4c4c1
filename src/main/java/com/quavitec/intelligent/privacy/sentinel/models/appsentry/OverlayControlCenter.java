/*
 * Keeps one ORMLite row per app in overlay_control_center with its package and display name,
 * detection engine, outcome, category, and creation and update audit. Getters and setters copy
 * fields without checks, and no date is filled in here.
 */
package com.quavitec.intelligent.privacy.sentinel.models.appsentry;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.AppCategory;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.AppSentryDetectionEngines;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.Outcome;

import java.util.Date;

/**
 * Sentry rule of one app: the engine that flagged it, its outcome (trusted, quarantined, isolated)
 * and who set it ("system" or "user"). Columns keep the field names, as queried.
 */
@DatabaseTable(tableName = "overlay_control_center")
public class OverlayControlCenter {
    /**
     * Assigned by the database on create; updates and deletes find the row by this value.
     */
    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField
    public String packageName;
    @DatabaseField
    public String applicationName;
    /**
     * Holds an AppSentryDetectionEngines constant, stored by name like the other enum columns, so
     * renaming a constant leaves older rows unmapped.
     */
    @DatabaseField
    public AppSentryDetectionEngines overlayType;
    /**
     * The same Outcome enum type is used by OffenderUILoopEvents.eventStatus.
     */
    @DatabaseField
    public Outcome outcome;
    @DatabaseField
    public AppCategory appCategory;
    /**
     * createdBy and updatedBy are free text, unlike the ProfileUser enums of the profile tables,
     * so any string is stored as given, including a misspelling.
     */
    @DatabaseField
    public String createdBy;
    @DatabaseField
    public Date createdDate;
    @DatabaseField
    public String updatedBy;
    /**
     * An update writes every column from the object, so an updatedDate or updatedBy left null
     * overwrites the stored value with NULL.
     */
    @DatabaseField
    public Date updatedDate;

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

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public AppSentryDetectionEngines getOverlayType() {
        return overlayType;
    }

    public void setOverlayType(AppSentryDetectionEngines overlayType) {
        this.overlayType = overlayType;
    }

    public Outcome getOutcome() {
        return outcome;
    }

    public void setOutcome(Outcome outcome) {
        this.outcome = outcome;
    }

    public AppCategory getAppCategory() {
        return appCategory;
    }

    public void setAppCategory(AppCategory appCategory) {
        this.appCategory = appCategory;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    public Date getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(Date updatedDate) {
        this.updatedDate = updatedDate;
    }

}
