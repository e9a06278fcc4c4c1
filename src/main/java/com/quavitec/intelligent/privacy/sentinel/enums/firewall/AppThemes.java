/*
 * Lists the three app themes; findByLabel returns Cool for any non-null label that is not an exact
 * constant name.
 */
package com.quavitec.intelligent.privacy.sentinel.enums.firewall;

public enum AppThemes {

    Cool, Warm, Simplified;

    public static AppThemes findByLabel(String label) {
        try {
            return valueOf(label);
        } catch (IllegalArgumentException e){
            return Cool;
        }
    }

}
