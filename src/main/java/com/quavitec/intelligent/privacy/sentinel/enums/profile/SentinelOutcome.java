/*
 * Three constants, SAFE first at ordinal 0, with no fields or methods.
 */
package com.quavitec.intelligent.privacy.sentinel.enums.profile;

public enum SentinelOutcome {
    SAFE, DOT_WITH_GET_TASKS, DOT_WITH_PACKAGE_USAGE_STATS;
}
