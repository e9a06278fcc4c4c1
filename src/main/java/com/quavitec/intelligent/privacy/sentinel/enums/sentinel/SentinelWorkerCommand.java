package com.quavitec.intelligent.privacy.sentinel.enums.sentinel;

/**
 * Commands for the sentinel worker; the name travels as the "commandKey" input.
 */
public enum SentinelWorkerCommand {
    bootStrapSuspiciousApps;

    /**
     * An unknown label returns null instead of throwing.
     */
    public static SentinelWorkerCommand findByLabel(String label) {
        try {
            return valueOf(label);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
