package com.quavitec.intelligent.privacy.sentinel.enums.workers;

/**
 * A list of AppProfileWorkerCommand that tells what action needs to be taken on a AppProfile.
 */
public enum AppProfileWorkerCommand {
    /**
     * findByLabel resolves these names by exact string, so renaming a constant stops any label
     * that uses the old name from resolving.
     */
    initializeAppProfileDatabase,
    resetAndApplyProfilePreserveUserChanges,
    applyProfile,
    resetAndReApplyProfileClearSettings,
    reApplyProfileWithOverride,
    reApplyProfileWithNoOverride,
    reApplyProfileRulesForSystemApps,
    reApplyProfileRulesForBlockInternetByApp,
    /**
     * To apply rules on a single package. Called when a new package is installed
     */
    applyAppProfileForNewlyInstalledPackage,
    reApplyDataSaverRulesWithOverride,
    checkForNewProfileFromMySettings,
    checkForNewProfileAtHouseHolding,
    trustThisApp,
    untrustThisApp,
    resetAndApplyProfileDiscardUserChanges;


    /**
     * An unknown label returns null instead of throwing.
     */
    public static AppProfileWorkerCommand findByLabel(String label) {
        try {
            return valueOf(label);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
