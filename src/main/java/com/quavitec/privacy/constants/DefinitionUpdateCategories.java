package com.quavitec.privacy.constants;

/**
 * When a tracker definition update asked for from the settings screen runs: scheduled as the
 * weekly alarm, or downloaded at once.
 */
public enum DefinitionUpdateCategories {
    SCHEDULE_FOR_LATER,
    RUN_IT_NOW
}
