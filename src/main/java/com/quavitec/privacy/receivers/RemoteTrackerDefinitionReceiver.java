package com.quavitec.privacy.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.quavitec.privacy.services.RemoteTrackerDefinitionService;

/**
 * Target of the weekly tracker-definition alarm (action
 * com.quavitec.privacy.DOWNLOAD_TRACKER_DEFINITION, extra trackerUrl) set by the settings screen:
 * starts the download.
 */
public class RemoteTrackerDefinitionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.quavitec.privacy.DOWNLOAD_TRACKER_DEFINITION".equals(intent.getAction())) {
            Intent serviceIntent = new Intent(context, RemoteTrackerDefinitionService.class);
            serviceIntent.putExtra("trackerUrl", intent.getStringExtra("trackerUrl"));
            context.startService(serviceIntent);
        }
    }
}
