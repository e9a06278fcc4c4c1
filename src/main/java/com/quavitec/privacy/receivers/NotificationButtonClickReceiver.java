package com.quavitec.privacy.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

/**
 * "Enable" of BlockerService's error notification (id 100): removes it and turns protection back
 * on the same way as EnableBlockerServiceReceiver.
 */
public class NotificationButtonClickReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManagerCompat.from(context).cancel(100);
        EnableBlockerServiceReceiver.enableProtection(context, NotificationButtonClickReceiver.class.getSimpleName());
    }
}
