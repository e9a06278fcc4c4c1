/*
 * Fills two static int tables, one for UserGlobalWhiteListSettingStatus and one for
 * BlockerService.Command. Each is sized to its enum's constant count, with a case number written
 * at a fixed slot for each listed constant. A constant missing at run time raises
 * NoSuchFieldError, which is ignored and leaves its slot 0.
 */
package com.quavitec.privacy.services;

import com.quavitec.privacy.enums.datasaver.UserGlobalWhiteListSettingStatus;

public class BlockerService$14 {
    public static final int[] $SwitchMap$com$ultimate$privacy$enums$datasaver$UserGlobalWhiteListSettingStatus;
    public static final int[] $SwitchMap$com$ultimate$privacy$services$BlockerService$Command;

    static {
        // Only slots 1 and 3 are written: ESSENTIAL gives 1 and MAX gives 2, so every other slot
        // reads 0.
        int[] statusMap = new int[UserGlobalWhiteListSettingStatus.values().length];
        $SwitchMap$com$ultimate$privacy$enums$datasaver$UserGlobalWhiteListSettingStatus = statusMap;
        try {
            UserGlobalWhiteListSettingStatus essential = UserGlobalWhiteListSettingStatus.ESSENTIAL;
            statusMap[1] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            UserGlobalWhiteListSettingStatus max = UserGlobalWhiteListSettingStatus.MAX;
            statusMap[3] = 2;
        } catch (NoSuchFieldError ignored) {
        }

        // Slots 0 to 2 take cases 1 to 3 in order, then slot 6 gets 4 and slot 5 gets 5. Slots 3
        // and 4 stay 0, and the array must have at least seven entries.
        int[] commandMap = new int[BlockerService.Command.values().length];
        $SwitchMap$com$ultimate$privacy$services$BlockerService$Command = commandMap;
        try {
            BlockerService.Command start = BlockerService.Command.start;
            commandMap[0] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            BlockerService.Command reload = BlockerService.Command.reload;
            commandMap[1] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            BlockerService.Command stop = BlockerService.Command.stop;
            commandMap[2] = 3;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            BlockerService.Command householding = BlockerService.Command.householding;
            commandMap[6] = 4;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            BlockerService.Command watchdog = BlockerService.Command.watchdog;
            commandMap[5] = 5;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
