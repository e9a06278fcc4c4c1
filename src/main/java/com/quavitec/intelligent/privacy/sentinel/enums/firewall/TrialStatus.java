/*
 * Two constants, AVAILABLE then EXPIRED, with no fields or methods.
 */
package com.quavitec.intelligent.privacy.sentinel.enums.firewall;

public enum TrialStatus {
    AVAILABLE, EXPIRED;
}
