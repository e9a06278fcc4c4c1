/*
 * Three constants, FOUND_IN_MALICIOUS_LIST first, with no fields or methods.
 */
package com.quavitec.intelligent.privacy.sentinel.enums.sentinel;

public enum SuspiciousBehavior {
    FOUND_IN_MALICIOUS_LIST, DRAW_OVER_OTHER_APPS_WITH_USAGE_STATS, DRAW_OVER_OTHER_APPS_WITH_GET_TASKS;
}
