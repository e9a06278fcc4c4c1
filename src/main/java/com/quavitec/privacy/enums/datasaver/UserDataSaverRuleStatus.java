package com.quavitec.privacy.enums.datasaver;

/**
 * Data saver rule stored per package in UserDataSaverPreferencesEntity: whitelisted by the user,
 * or whitelisted or blacklisted by the app profile.
 */
public enum UserDataSaverRuleStatus {
    WHITELISTED_BY_USER,
    WHITELISTED_BY_APP,
    BLACKLISTED_BY_APP
}
