/*
 * Downloads a profile definition with a Volley GET request for each handled intent and writes the
 * response body to downloaded_profile_definition.json in the app's files directory. The
 * "profileApplyMode" extra then decides whether ApplyProfileWithAnimationActivity is opened or
 * AppProfileJobIntentService work is enqueued; both carry the
 * resetAndApplyProfilePreserveUserChanges command. A new request queue is made per intent and
 * stopped in whichever listener fires. onHandleIntent returns once the request is queued, so the
 * write and apply steps happen later in the callback.
 */
package com.quavitec.privacy.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import co.ceryle.radiorealbutton.BackgroundHelper;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.quavitec.intelligent.privacy.sentinel.enums.workers.AppProfileWorkerCommand;
import com.quavitec.privacy.activities.ApplyProfileWithAnimationActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class RemoteProfileDefinitionService extends IntentService {

    public static final String TAG = "RemoteProfile.Service";

    /**
     * A public no-argument constructor lets the system instantiate the service; the name labels
     * the IntentService worker thread.
     */
    public RemoteProfileDefinitionService() {
        super("RemoteProfileDefinitionService");
    }

    public RemoteProfileDefinitionService(String name) {
        super(name);
    }

    @Override
    public void onHandleIntent(final Intent intent) {
        String profileUrl = intent.getStringExtra("profileUrl");
        final String profileApplyMode = intent.getStringExtra("profileApplyMode");
        final Context context = getApplicationContext();

        final RequestQueue queue = BackgroundHelper.newRequestQueue(context);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, profileUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The queue serves only this one request, so it is stopped as soon as a
                        // response arrives.
                        queue.stop();
                        String FILENAME = "downloaded_profile_definition.json";
                        try {
                            File html = new File(context.getFilesDir(), FILENAME);
                            if (html.exists()) {
                                // truncate the previously downloaded definition
                                FileWriter fwOb = new FileWriter(html, false);
                                fwOb.close();
                            } else {
                                // Creates the file on first download; later downloads truncate the
                                // existing file instead.
                                html.createNewFile();
                            }
                            // OutputStreamWriter encodes with the platform default charset;
                            // closing it also closes the underlying stream.
                            FileOutputStream fos = new FileOutputStream(html);
                            OutputStreamWriter out = new OutputStreamWriter(fos);
                            out.write(response);
                            out.close();
                            fos.flush();
                            fos.close();
                            String logpath = html.getAbsolutePath();
                            boolean fileCreated = html.exists();
                            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a
                            // non-activity context. A mode other than "foreground" or
                            // "background", including null, saves the file and applies nothing.
                            if (TextUtils.equals(profileApplyMode, "foreground")) {
                                Intent applyProfileWithAnimationIntent = new Intent(context, ApplyProfileWithAnimationActivity.class);
                                applyProfileWithAnimationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                applyProfileWithAnimationIntent.putExtra("command", AppProfileWorkerCommand.resetAndApplyProfilePreserveUserChanges.toString());
                                startActivity(applyProfileWithAnimationIntent);
                            } else if (TextUtils.equals(profileApplyMode, "background")) {
                                Intent applyProfileWithAnimationIntent = new Intent(context, AppProfileJobIntentService.class);
                                applyProfileWithAnimationIntent.putExtra("command", AppProfileWorkerCommand.resetAndApplyProfilePreserveUserChanges.toString());
                                AppProfileJobIntentService.enqueueWork(context, applyProfileWithAnimationIntent);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are printed and the queue is stopped; the error-type checks below take
                // no action.
                error.printStackTrace();
                queue.stop();
                if (error instanceof TimeoutError) {

                } else if (error instanceof NoConnectionError) {

                } else if (error instanceof AuthFailureError) {

                } else if (error instanceof ServerError) {

                } else if (error instanceof NetworkError) {

                } else if (error instanceof ParseError) {

                }
            }
        });

        queue.add(stringRequest);
    }
}
