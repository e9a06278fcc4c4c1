/*
 * Shared string and int constants for preference keys, event names, intent actions, message ids
 * and notification values used across the sentinel code. As interface fields they are implicitly
 * public, static and final, so any class can read them or implement the interface to use them
 * unqualified.
 */
package com.quavitec.intelligent.privacy.sentinel.utils;

public interface SentinelConstants {
    /**
     * Preference key under which the bootstrap code stores the settings object as Gson JSON text.
     */
    String KEY_SETTINGS = "settings";

    String PAYWALL_INTENT_EXTRA_KEY = "paywall";
    String PAYWALL_INTENT_EXTRA_VALUE = "paywallCheckRequired";
    String JSON_DATA_KEY = "data";
    /**
     * Holds the quoted key followed by a colon, the exact text the profile definition serializer
     * writes before the applications list, so it can be found in raw JSON text.
     */
    String JSON_APP_PROFILES_KEY = "\"applications\":";
    String JSON_DNS_KEY = "\"resolvedDomains\":";
    String PAY_WALL_ENABLED_STATUS = "Enabled";

    String PROFILE_DEFINITION_FILE_NAME = "downloaded_profile_definition.json";
    String BACKGROUND_WORKER_COMMAND_KEY = "commandKey";


    /**
     * Sentinel Constants
     */
    String SENTINEL_ENABLED = "sentinelEnabled";
    String BLOCKER_ENABLED = "blockerEnabled";
    int SENTINEL_FOREGROUND_NOTIFICATION_ID = 934442;

    String RESET_SENTINEL_LIVE_VIEW = "ResetSentinelLiveView";

    String APP_HOUSEHOLDING_NOTIFICATION = "HouseHoldingNotification";
    String APP_SENTINEL_STOP_SERVICE = "stopService";
    String APP_SENTINEL_UPDATE_STATS = "updateSentinelStats";
    String APP_SENTINEL_REMOVE_FOREGROUND = "removeForeground";
    String APP_SENTINEL_RESET_OVERLAY_STATES = "resetOverlayStates";
    String APP_SENTRY_UNINSTALL_OFFENDER_INITIATED_EVENT = "csAppUninstallEvent";
    String APP_SENTRY_STOP_KILLING_BACKGROUND_PROCESSES_EVENT = "csStopPrecludingOffenderProcesses";
    /**
     * Posted by the bootstrap code each time it creates or deletes a control center entry, so the
     * live view refreshes.
     */
    String APP_SENTRY_PACKAGE_ADDED_OR_REMOVED_EVENT = "csAppPackageAddedOrRemovedEvent";
    String PROFILE_DEFINITION_PACKAGE = "com.quavitec.intelligent.privacy.data.saver.profile.definition";
    String PROFILE_DEFINITION_PACKAGE_SIMPLIFIED = "com.quavitec.intelligent.privacy.firewall.profile.definition";

    /**
     * Global Constants
     */
    String GLOBAL_BLOCK_INTERNET = "GLOBAL_BLOCK_INTERNET";
    String GLOBAL_APP_THEME = "GLOBAL_APP_THEME";
    String IS_TRIAL_PERIOD_ACTIVATED = "isTrialPeriodActivated";
    String MSG_SETTINGS_UPDATED = "OP_UPDATE_SETTINGS";
    String FOREGROUND_APP_SHARE_EVENT = "currentForegroundAppShareEvent";

    /**
     * Sentinel Constants
     */
    String DEVICE_PHASE_KEY = "devicePhase";
    String JSON_COLON = ":";

    /**
     * Sentinel Constants
     * An int to represent all individual message ids
     */
    int SENTINEL_KILL_BACKGROUND_PROCESSES_MESSAGE_ID = 9;
    int SENTINEL_CURB_BACKGROUND_ACTIVITY_FOR_MALICIOUS_APP_MESSAGE_ID = 12;
    /**
     * Shares the value 10 with UPDATE_SENTRY_LIVE_VIEW below, and
     * SENTINEL_KILL_BACKGROUND_PROCESSES_MESSAGE_ID shares 9 with UPDATE_SENTRY_TERRAIN, so these
     * ids are only distinct within their own group.
     */
    int DETERMINE_FOREGROUND_APP_MESSAGE_ID = 10;
    int SENTINEL_HOUSE_HOLDING_MESSAGE_ID = 11;

    String NOTIFICATION_CHANNEL_NOTIFY = "notify";

    /**
     * Sentinel Constants
     * An int to represent all individual request codes
     */
    int SENTINEL_HOUSE_HOLDING_REQUEST_CODE = 2508;

    /**
     * An int to update home view with stats
     */
    int UPDATE_HOME_SCREEN_STATS = 8;
    int UPDATE_SENTRY_LIVE_VIEW = 10;
    int UPDATE_SENTRY_TERRAIN = 9;

    /**
     * Some general Sentinel constants
     */
    String ACTION_HOUSE_HOLDING = "com.quavitec.privacy.HOUSE_HOLDING";
    String ACTION_SCHEDULE_SENTINEL_HOUSE_HOLDING = "com.quavitec.privacy.SCHEDULE_SENTINEL_HOUSE_HOLDING";
}
