/*
 * Two constants; inside this enum the name System means the constant, not java.lang.System.
 */
package com.quavitec.intelligent.privacy.sentinel.enums.profile;

public enum ProfileUser {
    System, User;
}
