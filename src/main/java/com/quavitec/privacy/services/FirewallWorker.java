/*
 * Runs background firewall maintenance jobs: doWork reads a command label from the input data and
 * sends it to one of four actions. Three of them build a Retrofit client and queue an asynchronous
 * request for TrafficControllerAttributes. Each request carries the device identifier from
 * RMHelper, a tracker version and the default time zone ID. The tracker version comes from the
 * in-memory TrackerLibrary, or else from the "TrackerDefinitionVersion" preference with default
 * "2.0.4". The responses drive the updates: activation parameters are saved to the default
 * SharedPreferences, the device falls back to standard protection when it is freemium or its trial
 * has expired, and RemoteTrackerDefinitionService or RemoteProfileDefinitionService is started to
 * download newer definitions. For the network commands, doWork reports success once the request is
 * queued, and the results are handled later in Retrofit callbacks.
 */
package com.quavitec.privacy.services;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.quavitec.intelligent.privacy.sentinel.abstracts.ActivationPortalInterface;
import com.quavitec.intelligent.privacy.sentinel.enums.firewall.TrialStatus;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.DevicePhase;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.models.containers.TrafficControllerAttributes;
import com.quavitec.intelligent.privacy.sentinel.services.SentinelService;
import com.quavitec.privacy.R;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.enums.workers.FirewallWorkerCommand;
import com.quavitec.privacy.events.ServiceToFragmentEvent;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.containers.TrackerLibrary;
import com.quavitec.privacy.receivers.RMHouseHoldingReceiver;
import com.quavitec.privacy.utils.blocker.Util;

import java.io.File;
import java.sql.SQLException;
import java.util.Map;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class FirewallWorker extends Worker {

    public static String TAG = "com.quavitec.privacy.services.FirewallWorker";

    public FirewallWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * A missing or unrecognised command is the only path to failure. Every recognised command
     * returns success, whatever happens later in its callbacks.
     */
    @NonNull
    @Override
    public Result doWork() {
        //Fetch Data
        Data data = getInputData();
        // findByLabel gives null when the key is absent or its value matches no label, and that
        // null is caught by the check below.
        String commandName = data.getString("commandKey");
        FirewallWorkerCommand command = FirewallWorkerCommand.findByLabel(commandName);

        Context context = getApplicationContext();
        if(command==null)
            //No Parameter has been found
            return Result.failure();

        switch (command) {
            case getLatestAttributesFromBackend:
                getLatestAttributesFromBackend(context);
                break;
            case triggerAutomaticUpdates:
                triggerAutomaticUpdates(context);
                break;
            case checkForNewProfile:
                // Only subscribed devices check for a new profile. For other devices the command
                // does nothing and still returns success.
                if(com.quavitec.privacy.utils.blanket.Utils.isDeviceSubscribed(context))
                    scheduleProfileDefinitionUpdate(context);
                break;
            case updatePayloadInfoToDatabase:
                // This is the one command that does its work on the worker thread before doWork
                // returns.
                RMHelper.updatePayloadInfoToDatabase(context);
                break;

        }

        return Result.success();
    }

    //Triggers Profile Definition Update
    private void scheduleProfileDefinitionUpdate(Context context){
        // The identifier lookup runs in doInBackground. The rest continues in onPostExecute, which
        // AsyncTask delivers on the main thread, so the Toast below can be shown.
        new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... voids) {
                String uniqueHardwareID = RMHelper.getUniqueIdentifier(context);
                return uniqueHardwareID;
            }

            @Override
            public void onPostExecute(String uniqueHardwareID) {
                // A null or empty identifier ends the check with no request sent.
                if(TextUtils.isEmpty(uniqueHardwareID))
                    return;

                // Get Access To Tracker Library
                UltimatePrivacyApplication ultimatePrivacyApplication = UltimatePrivacyApplication.getInstance();
                TrackerLibrary trackerLibrary = ultimatePrivacyApplication.getTrackerLibrary();

                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://accounts.privacy-backend.example/prod_api/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();

                final ActivationPortalInterface apService =
                        retrofit.create(ActivationPortalInterface.class);

                //Get Time Zone ID
                String timezoneID = TimeZone.getDefault().getID();

                //Perform Web Service Call for Activation
                String trackerVersion;
                // The loaded TrackerLibrary's setting version takes priority. The stored
                // preference, defaulting to "2.0.4", is used only when no library is loaded.
                if(trackerLibrary != null)
                    trackerVersion = trackerLibrary.subscription.rmSettingVersion;
                else
                    trackerVersion = PreferenceManager.getDefaultSharedPreferences(context).getString("TrackerDefinitionVersion", "2.0.4");
                // This request label differs from the one used by the other two network actions,
                // and here it asks for profile-definition attributes.
                Call<TrafficControllerAttributes> activationResponseCall = apService.getTrafficControllerAttributeForType("com.quavitec.intelligent.privacy.firewall.profile.definition", uniqueHardwareID, "4.4.6", trackerVersion, timezoneID);
                // Retrofit runs the call off the main thread. On Android it delivers onResponse or
                // onFailure on the main thread.
                activationResponseCall.enqueue(new Callback<TrafficControllerAttributes>() {
                    @Override
                    public void onResponse(@NonNull Call<TrafficControllerAttributes> call, @NonNull Response<TrafficControllerAttributes> response) {
                        try
                        {
                            TrafficControllerAttributes trafficControllerAttributes = response.body();
                            // Retrofit gives a null body for unsuccessful HTTP responses as well
                            // as empty ones. Both cases show the long error toast and stop.
                            if(trafficControllerAttributes == null) {
                                Toast.makeText(context, "ErrCode 1000000556: Failed to retrieve tracker update parameters from server. Please contact Acme Privacy.", Toast.LENGTH_LONG).show();
                                return;
                            }

                            String latestTrackerDefinitionVersion = trafficControllerAttributes.getTrackerVersion();
                            // The stored profile version is read from the first row of the
                            // app-profile version metadata table.
                            String currentTrackerDefinitionVersion = AppProfileDatabaseHelper.getHelper(context).getAppProfileVersionMetaDao().queryBuilder().queryForFirst().getProfileVersion();

                            // The new definition is fetched only when the stored version is
                            // older than the server's, compared part by part. Equal versions cause
                            // no download.
                            if(Util.compareVersions(currentTrackerDefinitionVersion, latestTrackerDefinitionVersion) < 0) {
                                //Install Definition
                                context.getString(R.string.updating_profile_definition_text);
                                // The download and install happen in
                                // RemoteProfileDefinitionService, not in this worker.
                                downloadAndApplyNewProfileDefinition(context, trafficControllerAttributes);
                            }
                        }
                        catch (SQLException e) {
                            // Database errors are only logged, so no profile update is attempted
                            // on this run.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<TrafficControllerAttributes> call, @NonNull Throwable t) {
                        // Network failures are only logged. Nothing here retries them.
                        t.printStackTrace();
                    }
                });
            }
        }.execute();
    }
    //Triggers Automatic Update & Installation of Profile Definition asynchronously
    private void downloadAndApplyNewProfileDefinition(Context context, TrafficControllerAttributes attributes){
        // The service receives the definition URL and the apply mode "background" as extras.
        Intent intent = new Intent(context, RemoteProfileDefinitionService.class);
        intent.putExtra("profileUrl", attributes.getTrackerUrl());
        intent.putExtra("profileApplyMode", "background");
        context.startService(intent);
    }

    //Gets latest tracker definition and attributes from backend
    private void getLatestAttributesFromBackend(Context context){
        UltimatePrivacyApplication ultimatePrivacyApplication = UltimatePrivacyApplication.getInstance();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        TrackerLibrary trackerLibrary = ultimatePrivacyApplication.getTrackerLibrary();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://accounts.privacy-backend.example/prod_api/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        final ActivationPortalInterface apService =
                retrofit.create(ActivationPortalInterface.class);

        //Get Time Zone ID
        String timezoneID = TimeZone.getDefault().getID();

        String trackerVersion;
        if(trackerLibrary!=null)
            trackerVersion = trackerLibrary.subscription.rmSettingVersion;
        else
            trackerVersion = sharedPreferences.getString("TrackerDefinitionVersion", "2.0.4");

        // The identifier is read synchronously on the worker thread here, unlike the AsyncTask
        // path in scheduleProfileDefinitionUpdate.
        Call<TrafficControllerAttributes> activationResponseCall = apService.getTrafficControllerAttributeForType("com.quavitec.intelligent.privacy.firewall", RMHelper.getUniqueIdentifier(context), "4.4.6", trackerVersion, timezoneID);

        activationResponseCall.enqueue(new Callback<TrafficControllerAttributes>() {
            @Override
            public void onResponse(@NonNull Call<TrafficControllerAttributes> call, @NonNull Response<TrafficControllerAttributes> response) {
                TrafficControllerAttributes trafficControllerAttributes = response.body();
                // An empty or failed response leaves every preference unchanged.
                if(trafficControllerAttributes == null)
                    return;

                // Activation parameters are stored before the downgrade check, on every response
                // that has a body.
                RMHelper.setDeviceActivationParameters(context, trafficControllerAttributes, sharedPreferences);

                // This event is posted on every response that has a body, before the downgrade
                // check and whether or not the trial expired.
                EventBus.getDefault().post(new ServiceToFragmentEvent("checkTrialExpiredShowPopUp"));
                DevicePhase devicePhase = trafficControllerAttributes.getDevicePhase();
                // The downgrade runs when the phase is FREEMIUM or the trial status text equals
                // EXPIRED, ignoring case. For example, a null phase with trial status "expired"
                // still downgrades, while a null phase with a null status does not.
                if( (devicePhase != null && devicePhase.equals(DevicePhase.FREEMIUM)) ||
                        (trafficControllerAttributes.getTrialStatus() != null && TrialStatus.EXPIRED.toString().equalsIgnoreCase(trafficControllerAttributes.getTrialStatus().toString()))){
                    // Remove all Customer URLs :
                    sharedPreferences.edit().putBoolean("removeCustomURL", true).apply();
                    // The active flag is removed and the expired flag set, and the expiry time is
                    // taken from the server's status-updated value.
                    sharedPreferences.edit().remove("isTrialPeriodActivated").apply();
                    sharedPreferences.edit().putBoolean("isTrialPeriodExpired", true).apply();
                    sharedPreferences.edit().putLong("trialPeriodExpiredDate", trafficControllerAttributes.getStatusLastUpdated()).apply();

                    // The global and per-app internet blocks are cleared before the protection
                    // level drops to STANDARD.
                    turnOffGlobalBlockInternet(context, sharedPreferences);
                    sharedPreferences.edit().putString("PROTECTION_LEVEL","STANDARD").apply();
                    sharedPreferences.edit().putBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false).apply();
                    if(sharedPreferences.contains("CUSTOM_URL_AVAILABLE")) {
                        sharedPreferences.edit().remove("CUSTOM_URL_AVAILABLE").apply();
                    }
                    // The key is removed and then put back, which leaves clearCacheIsCompleted set
                    // to true.
                    sharedPreferences.edit().remove("clearCacheIsCompleted").apply();
                    sharedPreferences.edit().putBoolean("clearCacheIsCompleted", true).apply();

                    // The database writes run on their own thread so the callback thread is not
                    // blocked. That thread is not joined, so the blocker reload below can begin
                    // before these writes finish.
                    new Thread(() -> {
                        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                        DatabaseHelper.getInstance(context).setStandardProtectionGlobal(true);
                        DatabaseHelper.getInstance(context).clearAccess(true);
                    }).start();
                    // The reload is given a reason text and a caller tag made from the receiver
                    // class name.
                    BlockerService.reload("clear cache", context, RMHouseHoldingReceiver.class.getSimpleName() + " 1264");
                    //Stop Sentinel Service
                    SentinelService.forceStopSentinelService(context, RMHouseHoldingReceiver.class.getSimpleName());
                    //Stop Sentinel Status Service
                    sharedPreferences.edit().putBoolean("sentinelEnabled",false).apply();
                }

                //Save auto renewal flag for PLAYSTORE_INDIA activations
                if(trafficControllerAttributes.getActivationSource() != null && "PLAYSTORE_INDIA".equalsIgnoreCase(trafficControllerAttributes.getActivationSource().toString())){
                    // The key "AtuoRenewal" is written as spelled, and only for PLAYSTORE_INDIA
                    // activations.
                    sharedPreferences.edit().putBoolean("AtuoRenewal", trafficControllerAttributes.isAutoRenewalEnabled()).apply();
                }

                //Check if Tracker Def Update is enabled by user in the app

                if(sharedPreferences.getBoolean("RemoteTrackerUpdatePreference", false)) {
                    // The tracker download on this path depends on a user preference that defaults
                    // to false. triggerAutomaticUpdates skips that check.
                    automaticTrackerDefinitionUpdate(trafficControllerAttributes, context);
                }
            }

            @Override
            public void onFailure(@NonNull Call<TrafficControllerAttributes> call, @NonNull Throwable t) {
                t.printStackTrace();
            }
        });
    }

    //Gets latest tracker definition URL and then continues with tracker version update
    private void triggerAutomaticUpdates(Context context) {
        UltimatePrivacyApplication ultimatePrivacyApplication = UltimatePrivacyApplication.getInstance();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        TrackerLibrary trackerLibrary = ultimatePrivacyApplication.getTrackerLibrary();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://accounts.privacy-backend.example/prod_api/")
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        final ActivationPortalInterface apService =
                retrofit.create(ActivationPortalInterface.class);

        //Get Time Zone ID
        String timezoneID = TimeZone.getDefault().getID();

        String trackerVersion;
        if(trackerLibrary != null)
            trackerVersion = trackerLibrary.subscription.rmSettingVersion;
        else
            trackerVersion = sharedPreferences.getString("TrackerDefinitionVersion", "2.0.4");

        // This request uses the same label as getLatestAttributesFromBackend but passes a
        // different version literal.
        Call<TrafficControllerAttributes> activationResponseCall = apService.getTrafficControllerAttributeForType("com.quavitec.intelligent.privacy.firewall", RMHelper.getUniqueIdentifier(context), "1.0.3", trackerVersion, timezoneID);

        activationResponseCall.enqueue(new Callback<TrafficControllerAttributes>() {
            @Override
            public void onResponse(@NonNull Call<TrafficControllerAttributes> call, @NonNull Response<TrafficControllerAttributes> response) {
                TrafficControllerAttributes trafficControllerAttributes = response.body();
                // A response is acted on only when it also carries an APK version code.
                if(trafficControllerAttributes == null || trafficControllerAttributes.getApkVersionCode() == null)
                    return;

                // The tracker update is started before the activation parameters are saved, and no
                // user preference is checked first.
                automaticTrackerDefinitionUpdate(trafficControllerAttributes, context);

                RMHelper.setDeviceActivationParameters(context, trafficControllerAttributes, sharedPreferences);
            }

            @Override
            public void onFailure(@NonNull Call<TrafficControllerAttributes> call, @NonNull Throwable t) {
                t.printStackTrace();
            }
        });
    }

    /**
     * A download is started when the local tracker file is missing, whatever the versions. When
     * the file is present, it is started only when the stored version compares lower than the
     * server's.
     */
    private void automaticTrackerDefinitionUpdate(TrafficControllerAttributes trafficControllerAttributes, Context context){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The tracker list is stored in the app's internal files directory.
        File trackerFile = new File(getApplicationContext().getFilesDir(), "tracker_list.json");

        // This version is read from the preference only and ignores any loaded TrackerLibrary,
        // unlike the request builders above.
        String localTrackerVersion = sharedPreferences.getString("TrackerDefinitionVersion", "2.0.4");

        if(trackerFile.exists()) {
            // With the file present, the download happens only when the local version is older than
            // the server's, compared part by part.
            if(localTrackerVersion != null && Util.compareVersions(localTrackerVersion, trafficControllerAttributes.getTrackerVersion()) < 0) {

                //Triggering the remote tracker definition update service.
                Intent serviceIntent = new Intent(context, RemoteTrackerDefinitionService.class);
                serviceIntent.putExtra("trackerUrl", trafficControllerAttributes.getTrackerUrl());
                context.startService(serviceIntent);
            }
        }
        else{
            // With no local file, the server's tracker URL is fetched unconditionally.
            Intent serviceIntent = new Intent(context, RemoteTrackerDefinitionService.class);
            serviceIntent.putExtra("trackerUrl", trafficControllerAttributes.getTrackerUrl());
            context.startService(serviceIntent);
        }
    }

    /**
     * The global flag is cleared at once on the calling thread. A background thread then deletes
     * every per-app block key and empties the four lockdown preference files.
     */
    private void turnOffGlobalBlockInternet(Context context, SharedPreferences sharedPreferences) {
        sharedPreferences.edit().putBoolean("GLOBAL_BLOCK_INTERNET", false).apply();
        new Thread(() -> {
            // Any key containing "APP_BLOCK_INTERNET_" is removed, with each removal applied on
            // its own.
            for (Map.Entry<String,?> entry : sharedPreferences.getAll().entrySet()) {
                if (entry.getKey().toString().contains("APP_BLOCK_INTERNET_")){
                    sharedPreferences.edit().remove(entry.getKey()).apply();
                }
            }

            //Lockdown Wifi
            SharedPreferences pref = context.getSharedPreferences("wifi", 0);
            // The "wifi", "other", "screen_wifi" and "screen_other" files are each emptied key by
            // key.
            for (Map.Entry<String,?> entry : pref.getAll().entrySet()) {
                pref.edit().remove(entry.getKey()).apply();
            }

            //Lockdown Non-Wifi (mobile data)
            pref = context.getSharedPreferences("other", 0);
            for (Map.Entry<String,?> entry : pref.getAll().entrySet()) {
                pref.edit().remove(entry.getKey()).apply();
            }

            //Lockdown Screen Wifi
            pref = context.getSharedPreferences("screen_wifi", 0);
            for (Map.Entry<String,?> entry : pref.getAll().entrySet()) {
                pref.edit().remove(entry.getKey()).apply();
            }

            //Lockdown Screen Non-Wifi
            pref = context.getSharedPreferences("screen_other", 0);
            for (Map.Entry<String,?> entry : pref.getAll().entrySet()) {
                pref.edit().remove(entry.getKey()).apply();
            }
        }).start();
    }

}
