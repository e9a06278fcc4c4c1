package com.quavitec.privacy.models.checklist;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Version of the checklist content stored in the database (one row), compared with the version
 * in raw/checklist_items.
 */
@DatabaseTable(tableName = "checklist_version")
public class ChecklistVersion {
    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField
    public int version;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
