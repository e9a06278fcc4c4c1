package com.quavitec.privacy.enums.workers;

/**
 * Commands for FirewallJobIntentService (intent extra "command") and FirewallWorker (input data
 * "commandKey"); both send toString() and resolve it with findByLabel.
 */
public enum FirewallWorkerCommand {
    turnOffMainControls,
    turnOffFirewall,
    turnOffSentinel,
    performDisableBlockAllInternetInEssentialMode,
    performDisableBlockAllInternetInOffMode,
    homeTabTransitionToOffMode,
    homeTabTransitionToEssentialMode,
    homeTabTransitionToMaxMode,
    undoMaxPreConditions,
    enableBlockAllInternetAndTryYieldingMax,
    markAllSystemAppsAsNonSystemAndTryYieldingMax,
    unMarkAllSystemAppsAsNonSystem,
    whiteListAllAppsShownOnDataTab,
    blackListAllAppsShownOnDataTab,
    resetGlobalWhiteListToAppDefaults,
    prepareVip,
    applyVipMode,
    reApplyVipRules,
    stopVipMode,
    getLatestAttributesFromBackend,
    triggerAutomaticUpdates,
    checkForNewProfile,
    updatePayloadInfoToDatabase;

    /**
     * An unknown or null label returns null instead of throwing.
     */
    public static FirewallWorkerCommand findByLabel(String label) {
        if (label == null)
            return null;
        try {
            return valueOf(label);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
