/*
 * Builds four static int tables, one each for SentinelBlacklist, BackgroundDataAllow,
 * ProtectionLevel and AppProfileWorkerCommand. Each table is sized to its enum's number of
 * constants and gets a small case number at a fixed slot for each named constant. The static block
 * runs once, on first use of the class, so the tables are filled before anything reads them. Every
 * write has its own try: if a constant is missing at run time, reading it throws NoSuchFieldError,
 * which is ignored and leaves that slot 0 while the other writes go on. Slots no write touches
 * also stay 0.
 */
package com.quavitec.privacy.services;

import com.quavitec.intelligent.privacy.sentinel.enums.profile.BackgroundDataAllow;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProtectionLevel;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.SentinelBlacklist;
import com.quavitec.intelligent.privacy.sentinel.enums.workers.AppProfileWorkerCommand;

public class AppProfileJobIntentService$1 {
    public static final int[] $SwitchMap$com$ultimate$intelligent$privacy$sentinel$enums$profile$SentinelBlacklist;
    public static final int[] $SwitchMap$com$ultimate$intelligent$privacy$sentinel$enums$profile$BackgroundDataAllow;
    public static final int[] $SwitchMap$com$ultimate$intelligent$privacy$sentinel$enums$profile$ProtectionLevel;
    public static final int[] $SwitchMap$com$ultimate$intelligent$privacy$sentinel$enums$workers$AppProfileWorkerCommand;

    static {
        // Only slots 1 to 4 are written, each with a value equal to its index, so slot 0 keeps 0.
        int[] blacklistMap = new int[SentinelBlacklist.values().length];
        $SwitchMap$com$ultimate$intelligent$privacy$sentinel$enums$profile$SentinelBlacklist = blacklistMap;
        try {
            SentinelBlacklist allow = SentinelBlacklist.ALLOW;
            // The local variable is never read again. Only the access to the constant matters,
            // because that access is what can throw.
            blacklistMap[1] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            SentinelBlacklist block = SentinelBlacklist.BLOCK;
            blacklistMap[2] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            SentinelBlacklist quarantine = SentinelBlacklist.QUARANTINE;
            blacklistMap[3] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            SentinelBlacklist malicious = SentinelBlacklist.MALICIOUS;
            blacklistMap[4] = 4;
        } catch (NoSuchFieldError ignored) {
        }

        // Here values differ from indices: slot 2 gets 1, slot 0 gets 2 and slot 1 gets 3, so
        // looking up slot 0 yields case 2.
        int[] backgroundDataMap = new int[BackgroundDataAllow.values().length];
        $SwitchMap$com$ultimate$intelligent$privacy$sentinel$enums$profile$BackgroundDataAllow = backgroundDataMap;
        try {
            BackgroundDataAllow notApplicable = BackgroundDataAllow.NA;
            backgroundDataMap[2] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            BackgroundDataAllow yes = BackgroundDataAllow.YES;
            backgroundDataMap[0] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            BackgroundDataAllow no = BackgroundDataAllow.NO;
            backgroundDataMap[1] = 3;
        } catch (NoSuchFieldError ignored) {
        }

        // Slots 3, 1, 0 and 2 receive 1, 2, 3 and 4 in that order. If the enum holds exactly these
        // four constants, no slot is left at 0.
        int[] protectionLevelMap = new int[ProtectionLevel.values().length];
        $SwitchMap$com$ultimate$intelligent$privacy$sentinel$enums$profile$ProtectionLevel = protectionLevelMap;
        try {
            ProtectionLevel notApplicable = ProtectionLevel.NA;
            protectionLevelMap[3] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ProtectionLevel low = ProtectionLevel.LOW;
            protectionLevelMap[1] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ProtectionLevel high = ProtectionLevel.HIGH;
            protectionLevelMap[0] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            ProtectionLevel none = ProtectionLevel.NONE;
            protectionLevelMap[2] = 4;
        } catch (NoSuchFieldError ignored) {
        }

        // Fourteen constants get cases 1 to 14 at slots 1 to 14, and slot 0 is never written. The
        // array needs at least 15 entries, because a slot past its length throws
        // ArrayIndexOutOfBoundsException, which the NoSuchFieldError catches do not stop.
        int[] commandMap = new int[AppProfileWorkerCommand.values().length];
        $SwitchMap$com$ultimate$intelligent$privacy$sentinel$enums$workers$AppProfileWorkerCommand = commandMap;
        try {
            AppProfileWorkerCommand command = AppProfileWorkerCommand.applyProfile;
            // Case numbers follow the order of the writes, not the slot order: slot 2 gets 1, slot
            // 6 gets 2, slot 3 gets 6 and slot 1 gets 8.
            commandMap[2] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            AppProfileWorkerCommand command = AppProfileWorkerCommand.reApplyProfileRulesForSystemApps;
            commandMap[6] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            AppProfileWorkerCommand command = AppProfileWorkerCommand.reApplyProfileRulesForBlockInternetByApp;
            commandMap[7] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            AppProfileWorkerCommand command = AppProfileWorkerCommand.applyAppProfileForNewlyInstalledPackage;
            commandMap[8] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            AppProfileWorkerCommand command = AppProfileWorkerCommand.resetAndApplyProfileDiscardUserChanges;
            // This write uses the highest slot, 14, and stores case 5.
            commandMap[14] = 5;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            AppProfileWorkerCommand command = AppProfileWorkerCommand.resetAndReApplyProfileClearSettings;
            commandMap[3] = 6;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            AppProfileWorkerCommand command = AppProfileWorkerCommand.reApplyProfileWithOverride;
            commandMap[4] = 7;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            AppProfileWorkerCommand command = AppProfileWorkerCommand.resetAndApplyProfilePreserveUserChanges;
            commandMap[1] = 8;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            AppProfileWorkerCommand command = AppProfileWorkerCommand.reApplyProfileWithNoOverride;
            commandMap[5] = 9;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            AppProfileWorkerCommand command = AppProfileWorkerCommand.reApplyDataSaverRulesWithOverride;
            commandMap[9] = 10;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            AppProfileWorkerCommand command = AppProfileWorkerCommand.checkForNewProfileFromMySettings;
            commandMap[10] = 11;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            AppProfileWorkerCommand command = AppProfileWorkerCommand.checkForNewProfileAtHouseHolding;
            commandMap[11] = 12;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            AppProfileWorkerCommand command = AppProfileWorkerCommand.trustThisApp;
            commandMap[12] = 13;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            AppProfileWorkerCommand command = AppProfileWorkerCommand.untrustThisApp;
            commandMap[13] = 14;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
