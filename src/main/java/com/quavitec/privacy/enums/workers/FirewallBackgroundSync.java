package com.quavitec.privacy.enums.workers;

/**
 * Commands for FirewallPeriodicWorker, sent as toString() in the input data "commandKey".
 */
public enum FirewallBackgroundSync {
    performSystemBackgroundSyncAsPerUserPreferences;

    /**
     * An unknown or null label returns null instead of throwing.
     */
    public static FirewallBackgroundSync findByLabel(String label) {
        if (label == null)
            return null;
        try {
            return valueOf(label);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
