/*
 * Runs home-screen commands that switch global protection off or on. Each intent carries a label
 * in its "command" extra, which is resolved to a HomeWorkerCommand. Turning off stops the blocker
 * service, clears a notification, updates a database flag and sets PROTECTION_LEVEL to "NO";
 * turning on restores an earlier level. IntentService hands intents over one at a time on a worker
 * thread, so these preference and database writes run off the UI thread.
 */
package com.quavitec.privacy.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.quavitec.privacy.enums.workers.HomeWorkerCommand;
import com.quavitec.privacy.helpers.database.DatabaseHelper;

public class HomeScreenIntentService extends IntentService {

    public static final String TAG = "Home.Worker";

    public HomeScreenIntentService() {
        super("HomeWorker");
    }

    public HomeScreenIntentService(String name) {
        super(name);
    }

    @Override
    public void onHandleIntent(@Nullable Intent intent) {
        // A null intent, a missing "command" extra or a label that findByLabel cannot match each
        // end the call with no effect.
        if (intent == null) return;

        final String command = intent.getStringExtra("command");
        if (command == null) return;
        final HomeWorkerCommand homeWorkerCommand = HomeWorkerCommand.findByLabel(command);
        if (homeWorkerCommand == null) return;

        final Context context = getApplicationContext();
        final SharedPreferences mainPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        switch (homeWorkerCommand) {
            case turnOffFirewall:
                BlockerService.stop("switch off", context, BlockerService.class.getSimpleName() + " 1126");
                final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Removes whatever notification the app holds under id 1100, once the blocker has
                // been stopped.
                notificationManager.cancel(1100);
                DatabaseHelper.getInstance(context).setNoProtectionGlobal(false);
                // "NO" is the value the turnOnFirewall branch tests for when it decides whether to
                // restore a level.
                mainPreferences.edit().putString("PROTECTION_LEVEL", "NO").apply();
                break;
            case turnOnFirewall:
                DatabaseHelper.getInstance(context).setStandardProtectionGlobal(false);
                final String currentProtectionLevel = mainPreferences.getString("PROTECTION_LEVEL", "STANDARD");
                final String lastProtectionLevel = mainPreferences.getString("LAST_GLOBAL_PROTECTION_LEVEL", "");
                // Restores the level from before the switch-off. If LAST_GLOBAL_PROTECTION_LEVEL
                // is empty and the current level is "NO", the result is "STANDARD". A non-empty
                // saved level is copied as it is. An empty saved level with any other current
                // level leaves the preference unchanged.
                if (TextUtils.isEmpty(lastProtectionLevel) && TextUtils.equals(currentProtectionLevel, "NO")) {
                    mainPreferences.edit().putString("PROTECTION_LEVEL", "STANDARD").apply();
                } else if (!TextUtils.isEmpty(lastProtectionLevel)) {
                    mainPreferences.edit().putString("PROTECTION_LEVEL", lastProtectionLevel).apply();
                }
                break;
        }
    }
}
