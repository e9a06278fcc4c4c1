package com.quavitec.privacy.enums.datasaver;

/**
 * Block-all-internet state remembered for the Off and Essential modes (preference
 * "previousBlockAllOnInOffOrEssential"): on, off, or per-app custom rules.
 */
public enum LastBlockInternetState {
    ON,
    OFF,
    CUSTOM;

    /**
     * An unknown or null label returns null instead of throwing.
     */
    public static LastBlockInternetState findByLabel(String label) {
        if (label == null)
            return null;
        try {
            return valueOf(label);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
