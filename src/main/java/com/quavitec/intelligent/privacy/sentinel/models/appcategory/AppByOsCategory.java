/*
 * Maps one row of app_by_os_category through ORMLite: a package name, two AppCategory values, a
 * preserve indicator, the last operation source and modifier, and audit users and dates. Getters
 * and setters only copy fields and check nothing. No constructor is declared, so the implicit
 * no-argument one is what ORMLite uses to build objects from rows; adding a constructor with
 * arguments needs a no-argument one beside it.
 */
package com.quavitec.intelligent.privacy.sentinel.models.appcategory;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavitec.intelligent.privacy.sentinel.enums.appcategory.LastOperationSource;
import com.quavitec.intelligent.privacy.sentinel.enums.appcategory.PreserveIndicator;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileUser;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.AppCategory;

import java.util.Date;

/**
 * Whether a package is treated as a system app: its category by the OS, the category applied, and who set it last.
 */
@DatabaseTable(tableName = "app_by_os_category")
public class AppByOsCategory {
    /**
     * The database assigns id when the row is created; a new object holds 0 until then, and
     * ORMLite updates and deletes the row whose id matches this field.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    public int id;
    @DatabaseField(columnName = "package_name")
    public String packageName;
    /**
     * ORMLite stores enum fields by constant name by default, so renaming an AppCategory constant
     * leaves older rows with a name that no longer maps.
     */
    @DatabaseField(columnName = "system_category")
    public AppCategory systemCategory;
    @DatabaseField(columnName = "applied_category")
    public AppCategory appliedCategory;
    @DatabaseField(columnName = "preserve_indicator")
    public PreserveIndicator preserveIndicator;
    @DatabaseField(columnName = "last_operation_source")
    public LastOperationSource lastOperationSource;
    @DatabaseField(columnName = "last_modifier")
    public ProfileUser lastModifier;
    @DatabaseField(columnName = "created_by")
    public ProfileUser createdBy;
    @DatabaseField(columnName = "updated_by")
    public ProfileUser updatedBy;
    /**
     * Neither date is filled in here; the code that saves the row sets them, and a field left null
     * is saved as NULL.
     */
    @DatabaseField(columnName = "created_date")
    public Date createdDate;
    @DatabaseField(columnName = "updated_date")
    public Date updatedDate;

    public int getId() {
        return id;
    }

    /**
     * Setting id by hand points a later update or delete at the row with that id.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public AppCategory getSystemCategory() {
        return systemCategory;
    }

    public void setSystemCategory(AppCategory systemCategory) {
        this.systemCategory = systemCategory;
    }

    public AppCategory getAppliedCategory() {
        return appliedCategory;
    }

    public void setAppliedCategory(AppCategory appliedCategory) {
        this.appliedCategory = appliedCategory;
    }

    public PreserveIndicator getPreserveIndicator() {
        return preserveIndicator;
    }

    public void setPreserveIndicator(PreserveIndicator preserveIndicator) {
        this.preserveIndicator = preserveIndicator;
    }

    public LastOperationSource getLastOperationSource() {
        return lastOperationSource;
    }

    public void setLastOperationSource(LastOperationSource lastOperationSource) {
        this.lastOperationSource = lastOperationSource;
    }

    public ProfileUser getLastModifier() {
        return lastModifier;
    }

    public void setLastModifier(ProfileUser lastModifier) {
        this.lastModifier = lastModifier;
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

}
