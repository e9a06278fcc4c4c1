/*
 * Holds one stored record, in table user_consent_customize_app_settings, of whether app settings
 * may be customized. ORMLite maps the two annotated public fields to its columns.
 */
package com.quavitec.privacy.models.datasaver;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "user_consent_customize_app_settings")
public class UserConsentToCustomizeAppSettings {
    /**
     * generatedId makes the database assign the id on insert, so a new record should leave it
     * unset.
     */
    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField
    public boolean customizable;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isCustomizable() {
        return customizable;
    }

    public void setCustomizable(boolean customizable) {
        this.customizable = customizable;
    }
}
