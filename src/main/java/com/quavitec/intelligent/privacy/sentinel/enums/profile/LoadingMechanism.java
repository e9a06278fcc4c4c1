/*
 * Two constants, MARKET_INSTALLED then SIDELOADED, with no fields or methods.
 */
package com.quavitec.intelligent.privacy.sentinel.enums.profile;

public enum LoadingMechanism {
    MARKET_INSTALLED, SIDELOADED;
}
