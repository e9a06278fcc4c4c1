/*
 * Runs as a WorkManager job. For the performSystemBackgroundSyncAsPerUserPreferences command named
 * by the commandKey input, it sets the device-wide automatic sync switch from the user's Wi-Fi and
 * mobile-data preferences. A command that resolves to null or to any other value fails the work.
 */
package com.quavitec.privacy.services;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.quavitec.privacy.enums.workers.FirewallBackgroundSync;
import com.quavitec.privacy.utils.blocker.Util;

public class FirewallPeriodicWorker extends Worker {

    public FirewallPeriodicWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data inputData = getInputData();
        String commandKey = inputData.getString("commandKey");
        FirewallBackgroundSync command = FirewallBackgroundSync.findByLabel(commandKey);
        Context context = getApplicationContext();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (command != null && command == FirewallBackgroundSync.performSystemBackgroundSyncAsPerUserPreferences) {
            // If the user never set these preferences, Wi-Fi sync defaults to on and mobile sync
            // to off.
            boolean isWifiSyncEnabled = sharedPreferences.getBoolean("ALLOW_BACKGROUND_SYNC_IN_WIFI", true);
            boolean isMobileDataSyncEnabled = sharedPreferences.getBoolean("ALLOW_BACKGROUND_SYNC_IN_MOBILE", false);
            boolean isMeteredNetwork = Util.isMeteredNetwork(context);

            // Wi-Fi is checked first, so a metered Wi-Fi network follows the Wi-Fi preference. A
            // network that is neither active Wi-Fi nor metered leaves the switch as it was.
            if (Util.isWifiActive(context)) {
                ContentResolver.setMasterSyncAutomatically(isWifiSyncEnabled);
            } else if (isMeteredNetwork) {
                ContentResolver.setMasterSyncAutomatically(isMobileDataSyncEnabled);
            }
            ContentResolver.getMasterSyncAutomatically();
            // The work reports success even when neither branch changed the switch.
            return Result.success();
        } else {
            return Result.failure();
        }
    }
}
