package com.quavitec.privacy.enums.datasaver;

/**
 * Whether system apps were marked as non-system in the Off and Essential modes (preference
 * "previousMarkAllSystemOnInOffOrEssential").
 */
public enum LastMarkAllSystemAppsState {
    ON,
    OFF;

    /**
     * An unknown or null label returns null instead of throwing.
     */
    public static LastMarkAllSystemAppsState findByLabel(String label) {
        if (label == null)
            return null;
        try {
            return valueOf(label);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
