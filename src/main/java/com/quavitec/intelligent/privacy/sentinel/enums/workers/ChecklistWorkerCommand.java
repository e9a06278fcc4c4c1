package com.quavitec.intelligent.privacy.sentinel.enums.workers;

/**
 * Commands for the checklist job. ChecklistJobIntentService.COMMAND_CASES maps position 0 to checkNewVersion.
 */
public enum ChecklistWorkerCommand {
    checkNewVersion;

    /**
     * An unknown label returns null instead of throwing.
     */
    public static ChecklistWorkerCommand findByLabel(String label) {
        try {
            return valueOf(label);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
