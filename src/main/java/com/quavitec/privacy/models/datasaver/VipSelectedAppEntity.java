/*
 * Row for one VIP slot. The slot is identified by vipSlotId, which is separate from the generated
 * id, and an empty slot is told apart by its status, placeholder package name and icon id. Fields
 * are exposed through plain getters and setters with no checks.
 */
package com.quavitec.privacy.models.datasaver;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavitec.privacy.enums.vip.VipSlotStatus;

/**
 * One of the six VIP slots (vipSlotId 1 to 6) and the app chosen for it. An empty slot is
 * Not_Filled, holds its placeholder package name and icon id -1.
 */
@DatabaseTable(tableName = "vip_selected_app")
public class VipSelectedAppEntity {
    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField
    public int vipSlotId;
    @DatabaseField
    public String packageName;
    @DatabaseField
    public String appName;
    /**
     * -1 marks an empty slot and is not a usable resource id.
     */
    @DatabaseField
    public int iconId;
    @DatabaseField
    public VipSlotStatus vipSlotStatus;

    /**
     * The no-argument constructor lets ORMLite build rows when reading query results.
     */
    public VipSelectedAppEntity() {
    }

    public int getVipSlotId() {
        return vipSlotId;
    }

    public void setVipSlotId(int vipSlotId) {
        this.vipSlotId = vipSlotId;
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

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    public VipSlotStatus getVipSlotStatus() {
        return vipSlotStatus;
    }

    public void setVipSlotStatus(VipSlotStatus vipSlotStatus) {
        this.vipSlotStatus = vipSlotStatus;
    }
}
