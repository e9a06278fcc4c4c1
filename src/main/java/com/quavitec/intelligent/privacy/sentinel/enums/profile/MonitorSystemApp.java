/*
 * Three constants, YES, NO and NA, with no fields or methods.
 */
package com.quavitec.intelligent.privacy.sentinel.enums.profile;

public enum MonitorSystemApp {
    YES, NO, NA;
}
