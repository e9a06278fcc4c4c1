/*
 * Two constants, SYSTEM then NON_SYSTEM, with no fields or methods.
 */
package com.quavitec.intelligent.privacy.sentinel.enums.profile;

public enum InstalledAppCategory {
    SYSTEM, NON_SYSTEM;
}
