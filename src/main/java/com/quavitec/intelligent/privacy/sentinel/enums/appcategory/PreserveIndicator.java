/*
 * Two constants, DISCARDABLE and PERMANENT, with no fields or methods.
 */
package com.quavitec.intelligent.privacy.sentinel.enums.appcategory;

public enum PreserveIndicator {
    DISCARDABLE, PERMANENT;
}
