package com.quavitec.privacy.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.quavitec.privacy.services.BlockerService;

/**
 * Target of BlockerService's 8-hourly alarm (action BLOCKER_SERVICE_CHECK_BROADCAST). While the
 * blocker is enabled it sends the service its watchdog command, which restarts the tunnel when it
 * is down.
 */
public class BlockerServiceWatchDogReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("BLOCKER_SERVICE_CHECK_BROADCAST".equals(intent.getAction())
                && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("blockerEnabled", false)) {
            Intent watchdog = new Intent(context, BlockerService.class);
            watchdog.setAction(BlockerService.ACTION_WATCHDOG);
            ContextCompat.startForegroundService(context, watchdog);
        }
    }
}
