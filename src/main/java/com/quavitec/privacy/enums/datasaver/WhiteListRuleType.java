package com.quavitec.privacy.enums.datasaver;

/**
 * How background connections of the apps shown on the data tab are treated. The label is stored
 * in the preference "GLOBAL_CONTROL_BACKGROUND_CONNECTIONS_FOR_ALL_APPS".
 */
public enum WhiteListRuleType {
    /**
     * DataTabFragment.RULE_TYPE_CASES fixes these positions: markAsWhitelist 0, markAsBlacklist 1, appDefaults 2.
     */
    markAsWhitelist,
    markAsBlacklist,
    appDefaults
}
