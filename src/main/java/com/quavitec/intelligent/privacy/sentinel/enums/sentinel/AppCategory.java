/*
 * Three constants, System, Non_System and Not_Installed; valueOf is case-sensitive.
 */
package com.quavitec.intelligent.privacy.sentinel.enums.sentinel;

public enum AppCategory {
    System, Non_System, Not_Installed;
}
