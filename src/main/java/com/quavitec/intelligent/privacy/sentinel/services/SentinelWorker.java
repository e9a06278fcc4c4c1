/*
 * Turns the string under the command key into a SentinelWorkerCommand and runs the matching job. A
 * missing or unknown name ends in failure, a known command with no work succeeds at once.
 */
package com.quavitec.intelligent.privacy.sentinel.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.SentinelWorkerCommand;
import com.quavitec.intelligent.privacy.sentinel.utils.SentinelConstants;
import com.quavitec.intelligent.privacy.sentinel.utils.appsentry.SentinelBootstrapUtils;

/**
 * Runs the sentinel command that SentinelHelper.runJobOnWorker put under "commandKey".
 */
public class SentinelWorker extends Worker {

    public static final String TAG = "Sentinel.Worker";

    public SentinelWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        String command = getInputData().getString(SentinelConstants.BACKGROUND_WORKER_COMMAND_KEY);
        if (command == null) {
            // Failure instead of retry: a rerun would get the same missing input.
            return Result.failure();
        }
        SentinelWorkerCommand sentinelWorkerCommand;
        try {
            // valueOf needs the exact, case-sensitive constant name.
            sentinelWorkerCommand = SentinelWorkerCommand.valueOf(command);
        } catch (IllegalArgumentException e) {
            return Result.failure();
        }
        if (sentinelWorkerCommand == SentinelWorkerCommand.bootStrapSuspiciousApps) {
            SentinelBootstrapUtils.bootStrapSuspiciousApps(getApplicationContext());
        }
        return Result.success();
    }
}
