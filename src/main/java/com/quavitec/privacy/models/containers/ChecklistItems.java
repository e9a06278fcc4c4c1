/*
 * Gson target for the bundled checklist resource; fields are filled by key name, and a missing key
 * leaves version 0 or the list null.
 */
package com.quavitec.privacy.models.containers;

import com.quavitec.privacy.models.checklist.ChecklistItem;

import java.util.List;

/**
 * Root object of raw/checklist_items: {"version": 1, "checklistItems": [ {...}, ... ]}.
 */
public class ChecklistItems {
    public int version;
    public List<ChecklistItem> checklistItems;

    public int getVersion() {
        return version;
    }

    public List<ChecklistItem> getChecklistItems() {
        return checklistItems;
    }
}
