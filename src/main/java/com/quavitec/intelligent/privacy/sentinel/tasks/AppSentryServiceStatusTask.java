/*
 * Reads a three-value array of sentinel prerequisites in doInBackground and passes its entries, in
 * order, to the listener from onPostExecute.
 */
package com.quavitec.intelligent.privacy.sentinel.tasks;

import android.content.Context;
import android.os.AsyncTask;

import com.quavitec.intelligent.privacy.sentinel.helpers.appsentry.AppSentrySystemHelper;

/**
 * Reads the three AppSentry prerequisites off the UI thread and hands them to the listener on the
 * UI thread.
 */
public class AppSentryServiceStatusTask extends AsyncTask<Void, Void, boolean[]> {

    public interface OnSentinelStatusListener {
        void onSentinelStatus(boolean isOverlayServicePermissionsEnabled, boolean isOverlayingServiceRunning,
                              boolean isAccessibilityServicePermissionEnabled);
    }

    public final Context context;
    public final OnSentinelStatusListener listener;

    public AppSentryServiceStatusTask(Context context, OnSentinelStatusListener listener) {
        // Keeps the application context, so the task holds no reference to a screen while it runs.
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    protected boolean[] doInBackground(Void... voids) {
        return AppSentrySystemHelper.getSentinelPermissionsState(context);
    }

    @Override
    protected void onPostExecute(boolean[] state) {
        // Array positions 0, 1 and 2 map in that order to the listener's three parameters.
        listener.onSentinelStatus(state[0], state[1], state[2]);
    }
}
