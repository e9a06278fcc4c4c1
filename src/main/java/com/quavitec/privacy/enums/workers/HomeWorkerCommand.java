package com.quavitec.privacy.enums.workers;

/**
 * Commands for HomeScreenIntentService, sent as toString() in the intent extra "command".
 */
public enum HomeWorkerCommand {
    turnOnFirewall,
    turnOffFirewall;

    /**
     * An unknown or null label returns null instead of throwing.
     */
    public static HomeWorkerCommand findByLabel(String label) {
        if (label == null)
            return null;
        try {
            return valueOf(label);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
