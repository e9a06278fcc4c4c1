/*
 * Stores one ORMLite row per flagged app in suspicious_app: package, display name and one
 * SuspiciousBehavior. Columns take the field names, since no columnName is set.
 */
package com.quavitec.intelligent.privacy.sentinel.models.appsentry;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.SuspiciousBehavior;

/**
 * An installed app whose permissions (or malicious listing) make it suspicious.
 */
@DatabaseTable(tableName = "suspicious_app")
public class SuspiciousApp {
    /**
     * Assigned by the database on create; 0 until then.
     */
    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField
    public String packageName;
    @DatabaseField
    public String appName;
    /**
     * Only one behavior fits a row, so an app flagged for two behaviors needs two rows; the
     * constant is stored by name.
     */
    @DatabaseField
    public SuspiciousBehavior suspiciousBehavior;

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

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public SuspiciousBehavior getSuspiciousBehavior() {
        return suspiciousBehavior;
    }

    public void setSuspiciousBehavior(SuspiciousBehavior suspiciousBehavior) {
        this.suspiciousBehavior = suspiciousBehavior;
    }

}
