/*
 * Records whether a package's background data is whitelisted or blacklisted, and who decided it.
 * WhiteListHelper sets createdBy and createdDate when it creates a row and updatedBy and
 * updatedDate on each later change, so a row's update fields stay null until its first update.
 */
package com.quavitec.privacy.models.datasaver;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileUser;
import com.quavitec.privacy.enums.datasaver.UserDataSaverRuleStatus;

import java.util.Date;

/**
 * Data saver rule of one package, looked up by the column "packageName". The package name is
 * unique, so a second insert for a package fails instead of leaving two rows.
 */
@DatabaseTable(tableName = "user_data_saver_preferences")
public class UserDataSaverPreferencesEntity {
    /**
     * Generated on create and used as the DAO's Integer key, though WhiteListHelper finds rows by
     * packageName.
     */
    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField(unique = true)
    public String packageName;
    @DatabaseField
    public UserDataSaverRuleStatus userDataSaverRuleStatus;
    /**
     * System or User; WhiteListHelper sets it back to System on a defaults reset, so it can change
     * after creation.
     */
    @DatabaseField
    public ProfileUser createdBy;
    @DatabaseField
    public Date createdDate;
    @DatabaseField
    public ProfileUser updatedBy;
    @DatabaseField
    public Date updatedDate;

    /**
     * The no-argument constructor lets ORMLite build rows when reading query results.
     */
    public UserDataSaverPreferencesEntity() {
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public UserDataSaverRuleStatus getUserDataSaverRuleStatus() {
        return userDataSaverRuleStatus;
    }

    public void setUserDataSaverRuleStatus(UserDataSaverRuleStatus userDataSaverRuleStatus) {
        this.userDataSaverRuleStatus = userDataSaverRuleStatus;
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

    public ProfileUser getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(ProfileUser updatedBy) {
        this.updatedBy = updatedBy;
    }

    public Date getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(Date updatedDate) {
        this.updatedDate = updatedDate;
    }
}
