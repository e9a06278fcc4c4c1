/*
 * One constant, Package_Only_Matched; valueOf needs its exact spelling and case.
 */
package com.quavitec.intelligent.privacy.sentinel.enums.profile;

public enum ProfileRuleAppliedUnder {
    Package_Only_Matched;
}
