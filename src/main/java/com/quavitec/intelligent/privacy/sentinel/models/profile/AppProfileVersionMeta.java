/*
 * Stores in app_profile_version_meta the loaded profile version, an overall status, the source
 * type of the profile image, and creation and update times. Getters and setters copy fields;
 * nothing here limits the table to one row, so that depends on how callers create and update it.
 */
package com.quavitec.intelligent.privacy.sentinel.models.profile;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.OverallProfileStatus;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileImageSourceType;

import java.util.Date;

/**
 * The version of the profile definition loaded into the database (one row), and where it came from.
 */
@DatabaseTable(tableName = "app_profile_version_meta")
public class AppProfileVersionMeta {
    /**
     * Assigned by the database on create; updates find the row by this value.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    public int id;
    /**
     * Stored as text, so versions compare as strings unless a caller parses them.
     */
    @DatabaseField(columnName = "profile_version")
    public String profileVersion;
    /**
     * Both enums are stored by constant name under ORMLite's default.
     */
    @DatabaseField(columnName = "overall_profile_status")
    public OverallProfileStatus overallProfileStatus;
    @DatabaseField(columnName = "profile_image_source_type")
    public ProfileImageSourceType profileImageSourceType;
    /**
     * Neither date is set here; null dates are saved as NULL, and an update writes them as they
     * stand on the object.
     */
    @DatabaseField(columnName = "created_date")
    public Date createdDate;
    @DatabaseField(columnName = "updated_date")
    public Date updatedDate;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getProfileVersion() {
        return profileVersion;
    }

    public void setProfileVersion(String profileVersion) {
        this.profileVersion = profileVersion;
    }

    public OverallProfileStatus getOverallProfileStatus() {
        return overallProfileStatus;
    }

    public void setOverallProfileStatus(OverallProfileStatus overallProfileStatus) {
        this.overallProfileStatus = overallProfileStatus;
    }

    public ProfileImageSourceType getProfileImageSourceType() {
        return profileImageSourceType;
    }

    public void setProfileImageSourceType(ProfileImageSourceType profileImageSourceType) {
        this.profileImageSourceType = profileImageSourceType;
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
