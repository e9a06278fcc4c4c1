/*
 * Handles the HOUSE_HOLDING broadcast, with the action compared case-insensitively. The preference
 * key UPDATE_APP_ONCE_INTERNET_IS_AVAILABLE acts as a pending flag. When the flag is present, the
 * receiver queues getLatestAttributesFromBackend and clears it. Otherwise it starts
 * RMHouseHoldingService, then sets the flag if offline, or if online queues the payload update
 * and, 1200 ms later, the attribute fetch.
 */
package com.quavitec.privacy.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.quavitec.privacy.enums.workers.FirewallWorkerCommand;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.services.RMHouseHoldingService;
import com.quavitec.privacy.utils.blocker.Util;

public class RMHouseHoldingReceiver extends BroadcastReceiver {
    public static String TAG = RMHouseHoldingReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Find the action
        String intentAction = intent.getAction();

        // The action is read before this check, so a null intent fails on that read, not here.
        if (context == null) {
            return;
        }

        if ("com.quavitec.privacy.HOUSE_HOLDING".equalsIgnoreCase(intentAction)) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // contains tests only that the key exists, so the flag counts as set whatever boolean
            // it holds.
            boolean needToSendAppVersionName = sharedPreferences.contains("UPDATE_APP_ONCE_INTERNET_IS_AVAILABLE");
            if (needToSendAppVersionName) {
                RMHelper.runJobOnWorker(FirewallWorkerCommand.getLatestAttributesFromBackend, context);
                // Removing the key after queuing sends the next broadcast back to the full
                // house-holding path.
                sharedPreferences.edit().remove("UPDATE_APP_ONCE_INTERNET_IS_AVAILABLE").apply();
            } else {
                /*
                 * Start the house holding service
                 * */
                Intent houseKeepingIntent = new Intent(context, RMHouseHoldingService.class);
                ContextCompat.startForegroundService(context, houseKeepingIntent);
                //Without an internet connection, remember to update once it becomes available.

                boolean isInternetAvialable = Util.isConnected(context);
                if (!isInternetAvialable) {
                    sharedPreferences.edit().putBoolean("UPDATE_APP_ONCE_INTERNET_IS_AVAILABLE", true).apply();
                } else {
                    // new Handler() uses the current thread's Looper. The payload update is posted
                    // at once, and the attribute fetch runs at least 1200 ms later, so the fetch
                    // is queued after the update.
                    new Handler().post(() -> RMHelper.runJobOnWorker(FirewallWorkerCommand.updatePayloadInfoToDatabase, context));
                    new Handler().postDelayed(() -> RMHelper.runJobOnWorker(FirewallWorkerCommand.getLatestAttributesFromBackend, context), 1200);
                }
            }
        }

    }
}
