package com.quavitec.privacy.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

/**
 * "Dismiss" of a notification: cancels the one whose id is in the extra notificationId.
 */
public class NotificationCancelReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.hasExtra("notificationId")) {
            NotificationManagerCompat.from(context).cancel(intent.getIntExtra("notificationId", 0));
        }
    }
}
