/*
 * Fetches tracker definitions over HTTP and, when they decode, stores them and announces them.
 * onHandleIntent only queues a Volley GET on a new request queue. The response arrives later in a
 * callback, which stops the queue and passes the body to storeTrackerDefinition. That method
 * decodes and parses first, then writes the file, then the preferences, then swaps the
 * application's library and posts it, so each step runs only after the earlier ones succeeded.
 */
package com.quavitec.privacy.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.containers.TrackerLibrary;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Downloads the tracker definitions from the "trackerUrl" extra. The payload {"data": ...} is
 * decrypted by RMHelper.convertTrackerLibJsonToString; the result replaces files/tracker_list.json
 * and the application's definitions, its subscription.rmSettingVersion becomes the stored
 * TrackerDefinitionVersion, and the library is posted on EventBus with message
 * "RemoteTrackerDownloadIsSuccessful" (BlockerService reloads, the settings screen refreshes). A
 * failed download or an unreadable payload changes nothing.
 */
public class RemoteTrackerDefinitionService extends IntentService {

    public static final String TAG = "RemoteTracker.Service";

    public RemoteTrackerDefinitionService() {
        super("RemoteTrackerDefinitionService");
    }

    @Override
    public void onHandleIntent(final Intent intent) {
        // With no intent or no URL extra, nothing is requested.
        String trackerUrl = intent == null ? null : intent.getStringExtra("trackerUrl");
        if (trackerUrl == null) return;
        final Context context = getApplicationContext();

        // The callbacks run after this service may have stopped; they use only the application
        // context.
        final RequestQueue queue = Volley.newRequestQueue(context);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, trackerUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Each call builds its own queue, so it is stopped once this single
                        // request ends, on success or on error.
                        queue.stop();
                        storeTrackerDefinition(context, response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                queue.stop();
                error.printStackTrace();
            }
        });
        queue.add(stringRequest);
    }

    /**
     * Takes the raw response body and returns at the first step that fails, leaving every later
     * step undone.
     */
    static void storeTrackerDefinition(Context context, String response) {
        TrackerLibrary trackerLibrary;
        String trackerJson;
        try {
            trackerJson = RMHelper.convertTrackerLibJsonToString(new JSONObject(response));
            trackerLibrary = new Gson().fromJson(trackerJson, TrackerLibrary.class);
        } catch (Exception e) {
            // Not JSON, not decryptable, or not a tracker library.
            e.printStackTrace();
            return;
        }
        // A payload that parses but has no analyticsLinks is treated as unusable and is stored
        // nowhere.
        if (trackerLibrary == null || trackerLibrary.analyticsLinks == null) return;

        try {
            File file = new File(context.getFilesDir(), UltimatePrivacyApplication.TRACKER_FILE);
            // Passing false truncates the file, so the old content is fully replaced; the text is
            // written as UTF-8 rather than in the platform default charset.
            OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(file, false), "UTF-8");
            try {
                out.write(trackerJson);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // When the write fails, the version, the update date and the application's library all
            // stay as they were.
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The version is saved only when the payload carries one; otherwise the previously stored
        // version stays, while the update date below is still refreshed.
        if (trackerLibrary.subscription != null && trackerLibrary.subscription.rmSettingVersion != null) {
            prefs.edit().putString("TrackerDefinitionVersion", trackerLibrary.subscription.rmSettingVersion).apply();
        }
        // The date is recorded in local time, formatted with the device's default locale.
        prefs.edit().putString("RemoteTrackerLastUpdateDate",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Calendar.getInstance().getTime())).apply();

        // The application's copy is swapped before the post, so subscribers that read it from the
        // application see the new definitions.
        UltimatePrivacyApplication.getInstance().setTrackerLibrary(trackerLibrary);
        // Subscribers recognise this event by its message field, which is set on the same object
        // just stored in the application.
        trackerLibrary.message = "RemoteTrackerDownloadIsSuccessful";
        EventBus.getDefault().post(trackerLibrary);
    }
}
