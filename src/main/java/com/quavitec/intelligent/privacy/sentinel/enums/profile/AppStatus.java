/*
 * Two constants, ENABLED then DISABLED, with no fields or methods.
 */
package com.quavitec.intelligent.privacy.sentinel.enums.profile;

public enum AppStatus {
    ENABLED, DISABLED;
}
