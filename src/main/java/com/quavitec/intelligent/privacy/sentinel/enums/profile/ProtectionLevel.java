package com.quavitec.intelligent.privacy.sentinel.enums.profile;

/**
 * Protection level of a profile rule. Switched on by position (0 ADVANCED, 1 STANDARD, 2 NO,
 * 3 unchanged), so the order must stay as it is.
 */
public enum ProtectionLevel {
    HIGH, LOW, NONE, NA;
}
