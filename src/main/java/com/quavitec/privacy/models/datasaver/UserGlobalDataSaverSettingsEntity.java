package com.quavitec.privacy.models.datasaver;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavitec.privacy.enums.datasaver.UserGlobalWhiteListSettingStatus;

/**
 * Single row holding the global data saver mode. DataSaverDatabaseHelper seeds it with ESSENTIAL;
 * the blocker and the home screens observe this table.
 */
@DatabaseTable(tableName = "user_global_data_saver_settings")
public class UserGlobalDataSaverSettingsEntity {
    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField
    public UserGlobalWhiteListSettingStatus userGlobalWhiteListSettingStatus;

    public UserGlobalDataSaverSettingsEntity() {
    }

    public UserGlobalWhiteListSettingStatus getUserGlobalWhiteListSettingStatus() {
        return userGlobalWhiteListSettingStatus;
    }

    public void setUserGlobalWhiteListSettingStatus(UserGlobalWhiteListSettingStatus userGlobalWhiteListSettingStatus) {
        this.userGlobalWhiteListSettingStatus = userGlobalWhiteListSettingStatus;
    }
}
