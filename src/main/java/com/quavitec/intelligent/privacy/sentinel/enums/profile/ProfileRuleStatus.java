/*
 * Two constants, New then InEffect, with no fields or methods.
 */
package com.quavitec.intelligent.privacy.sentinel.enums.profile;

public enum ProfileRuleStatus {
    New, InEffect;
}
