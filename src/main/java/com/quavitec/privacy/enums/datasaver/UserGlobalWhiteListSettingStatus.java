package com.quavitec.privacy.enums.datasaver;

import android.text.TextUtils;

/**
 * Global data saver mode. The label (toString) is what the preferences "userSelectedDataSaverMode"
 * and "previousNonVipMode" hold.
 */
public enum UserGlobalWhiteListSettingStatus {
    /**
     * Callers switch on ordinal() (BlockerService) and on fixed positions (BlockerService$14,
     * DataTabFragment.STATUS_CASES): OFF must stay 0, ESSENTIAL 1, VIP 2 and MAX 3.
     */
    OFF,
    ESSENTIAL,
    VIP,
    MAX;

    /**
     * Null, empty or unknown labels return null.
     */
    public static UserGlobalWhiteListSettingStatus findByLabel(String label) {
        if (TextUtils.isEmpty(label))
            return null;
        for (UserGlobalWhiteListSettingStatus status : values())
            if (status.toString().equals(label))
                return status;
        return null;
    }
}
