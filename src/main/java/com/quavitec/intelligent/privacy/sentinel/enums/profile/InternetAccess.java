/*
 * Two constants in mixed case, Yes and No; valueOf matches that exact case.
 */
package com.quavitec.intelligent.privacy.sentinel.enums.profile;

public enum InternetAccess {
    Yes, No;
}
