package com.quavitec.intelligent.privacy.sentinel.services;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.MyJobIntentService;

import com.quavitec.intelligent.privacy.sentinel.enums.workers.AppProfileWorkerCommand;
import com.quavitec.intelligent.privacy.sentinel.helpers.profile.ProfileHelper;

/**
 * Seeds the freshly created profile database from the bundled definition. Enqueued by
 * AppProfileDatabaseHelper.onCreate with "command" = initializeAppProfileDatabase.
 */
public class AppProfileInitializeDbJobIntentService extends MyJobIntentService {

    public static final String TAG = "Profile.InitDb";

    /**
     * One fixed job id for this class; 1011 and 2319 belong to the other JobIntentServices.
     */
    public static final int JOB_ID = 2320;

    public static void enqueueWork(@NonNull Context context, @NonNull Intent intent) {
        JobIntentService.enqueueWork(context, AppProfileInitializeDbJobIntentService.class, JOB_ID, intent);
    }

    @Override
    public void onHandleWork(@NonNull Intent intent) {
        String command = intent.getStringExtra("command");
        // findByLabel(null) would throw, so work without a command is dropped first.
        if (command != null && AppProfileWorkerCommand.initializeAppProfileDatabase == AppProfileWorkerCommand.findByLabel(command)) {
            ProfileHelper.initializeProfileDatabaseAtAppInstallTime(getApplicationContext());
        }
    }
}
