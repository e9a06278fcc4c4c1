package com.quavitec.privacy.services;

import com.quavitec.intelligent.privacy.sentinel.enums.workers.ChecklistWorkerCommand;

/**
 * Single-entry case table: only position 0 (checkNewVersion) maps to 1; any other command reads 0.
 */
public class ChecklistJobIntentService$1 {
    public static final int[] $SwitchMap$com$ultimate$intelligent$privacy$sentinel$enums$workers$ChecklistWorkerCommand;

    static {
        int[] commandMap = new int[ChecklistWorkerCommand.values().length];
        $SwitchMap$com$ultimate$intelligent$privacy$sentinel$enums$workers$ChecklistWorkerCommand = commandMap;
        try {
            ChecklistWorkerCommand checkNewVersion = ChecklistWorkerCommand.checkNewVersion;
            commandMap[0] = 1;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
