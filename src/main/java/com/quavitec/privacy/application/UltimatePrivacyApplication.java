package com.quavitec.privacy.application;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.Configuration;

import com.google.gson.Gson;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.JSONResourceReader;
import com.quavitec.privacy.R;
import com.quavitec.privacy.models.containers.DomainCategory;
import com.quavitec.privacy.models.containers.Subscription;
import com.quavitec.privacy.models.containers.TrackerLibrary;

import java.io.File;

/**
 * The application: loads the native packet engine, creates the notification channels the app
 * posts to, configures WorkManager on demand, and holds the tracker definitions
 * (files/tracker_list.json, written by RemoteTrackerDefinitionService).
 */
public class UltimatePrivacyApplication extends Application implements Configuration.Provider {

    /** Native engine behind BlockerService's jni_* methods: libblockerengine.so. */
    public static final String NATIVE_LIBRARY = "blockerengine";
    public static final String TRACKER_FILE = "tracker_list.json";

    private static UltimatePrivacyApplication instance;
    private TrackerLibrary trackerLibrary;

    public static UltimatePrivacyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        System.loadLibrary(NATIVE_LIBRARY);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = getSystemService(NotificationManager.class);
            NotificationChannel foreground = new NotificationChannel("foreground",
                    getString(R.string.blocker_engine_channel_foreground), NotificationManager.IMPORTANCE_MIN);
            foreground.setShowBadge(false);
            nm.createNotificationChannel(foreground);
            nm.createNotificationChannel(new NotificationChannel("notify",
                    getString(R.string.blocker_engine_channel_notify), NotificationManager.IMPORTANCE_DEFAULT));
            nm.createNotificationChannel(new NotificationChannel("access",
                    getString(R.string.blocker_engine_channel_access), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    /**
     * WorkManager initialises itself from this on first use. Its JobScheduler ids stay clear of
     * the fixed ids of the app's JobIntentServices (1011, 2319-2321). The app runs in one process,
     * named after the package: WorkManager runs work only there.
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder()
                .setJobSchedulerJobIdRange(10000, 20000)
                .setDefaultProcessName(getPackageName())
                .build();
    }

    /**
     * The tracker definitions, read from files/tracker_list.json on first use. Never null: without
     * a (readable) file the lists are empty and subscription.rmSettingVersion is the stored
     * TrackerDefinitionVersion (default "2.0.4").
     */
    public synchronized TrackerLibrary getTrackerLibrary() {
        if (trackerLibrary == null) {
            TrackerLibrary library = null;
            File file = new File(getFilesDir(), TRACKER_FILE);
            if (file.exists()) {
                try {
                    library = new Gson().fromJson(new JSONResourceReader(file).getJson(), TrackerLibrary.class);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            setTrackerLibrary(library == null ? new TrackerLibrary() : library);
        }
        return trackerLibrary;
    }

    /**
     * Replaces the held definitions, filling absent lists with empty ones and an absent
     * subscription with the stored version.
     */
    public synchronized void setTrackerLibrary(TrackerLibrary library) {
        if (library.analyticsLinks == null) library.analyticsLinks = new String[0];
        if (library.lowProtection == null) library.lowProtection = new String[0];
        if (library.custAnalytics == null) library.custAnalytics = new String[0];
        if (library.custBasicAnalytics == null) library.custBasicAnalytics = new String[0];
        if (library.malwarePhishingLinks == null) library.malwarePhishingLinks = new String[0];
        if (library.category == null) library.category = new DomainCategory[0];
        if (library.subscription == null) library.subscription = new Subscription();
        if (library.subscription.rmSettingVersion == null) {
            library.subscription.rmSettingVersion = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString("TrackerDefinitionVersion", "2.0.4");
        }
        trackerLibrary = library;
    }
}
