package com.quavitec.privacy.models.checklist;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One checklist entry, read by Gson from raw/checklist_items (same key names as the fields) and
 * stored by ChecklistDatabaseHelper. category is "privacy" or "data" (the two checklist tabs);
 * action is the settings intent action that helps with the entry, or null; checked is set by the
 * user once the entry is done.
 */
@DatabaseTable(tableName = "checklist_item")
public class ChecklistItem {
    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField
    public String title;
    @DatabaseField
    public String description;
    @DatabaseField
    public String category;
    @DatabaseField
    public String action;
    @DatabaseField
    public int minSdkVersion;
    @DatabaseField
    public boolean checked;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getAction() {
        return action;
    }

    public int getMinSdkVersion() {
        return minSdkVersion;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
