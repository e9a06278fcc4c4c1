package com.quavitec.privacy.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import com.quavitec.privacy.activities.PrimaryScreenActivity;
import com.quavitec.privacy.services.BlockerService;

/**
 * "Enable" of the protection-off warning (notification 67955): turns protection back on. With
 * VPN consent still granted the blocker is enabled and started; without it the home screen opens,
 * where the user grants consent by turning protection on.
 */
public class EnableBlockerServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManagerCompat.from(context).cancel(67955);
        enableProtection(context, EnableBlockerServiceReceiver.class.getSimpleName());
    }

    static void enableProtection(Context context, String caller) {
        if (VpnService.prepare(context) == null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("blockerEnabled", true).apply();
            BlockerService.start("enabled from notification", context, caller);
        } else {
            Intent main = new Intent(context, PrimaryScreenActivity.class);
            main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(main);
        }
    }
}
