package com.quavitec.intelligent.privacy.sentinel.enums.profile;

/**
 * Background data rule of a profile. Switched on by position (0 whitelists, 1 blacklists, 2 whitelists),
 * so the order must stay as it is.
 */
public enum BackgroundDataAllow {
    YES, NO, NA;
}
