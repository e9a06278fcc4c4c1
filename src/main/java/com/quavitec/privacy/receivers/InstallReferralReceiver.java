/*
 * Pulls the part of an install referrer string that follows its "uid=" marker and saves it in
 * default shared preferences under UniqueReferralID. A null intent, missing extras, a missing
 * referrer, or a referrer without the marker change nothing.
 */
package com.quavitec.privacy.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

public class InstallReferralReceiver extends BroadcastReceiver {
    public static final String TAG = "Install.Referrer";

    @Override
    public void onReceive(Context context, Intent intent) {
        String msg = "Install Referral " + " " + intent;
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                String referral = extras.getString("referrer");
                // TextUtils.isEmpty covers both a null and an empty referrer, so contains is never
                // called on null.
                if (!TextUtils.isEmpty(referral) && referral.contains("uid=")) {
                    // Keep everything after the "uid=" marker
                    String prefix = referral.substring(referral.indexOf("uid=") + 4);
                    // For a referrer "uid=abc&x=1" the saved value is "abc&x=1": indexOf finds the
                    // first marker and every character after it is kept, later parameters
                    // included.
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
                    // apply writes in the background and replaces any value saved by an earlier
                    // broadcast.
                    sharedPref.edit().putString("UniqueReferralID", prefix).apply();
                }
            }
        }
    }
}
