/*
 * Shows the privacy notice that ends onboarding and lets the user accept or decline it. Accepting
 * keeps any stored protection level, or stores STANDARD when none is set, and clears the
 * first-launch flag. It then hands over to the profile-apply screen with a reset command.
 * Declining sends a turn-off command to the home-screen service and closes the app's screens. A
 * helper reads a device identifier off the main thread, posts it with the tracker definition
 * version and time zone to a backend, and stores the returned attributes through RMHelper.
 */
package com.quavitec.privacy.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.quavitec.intelligent.privacy.sentinel.abstracts.ActivationPortalInterface;
import com.quavitec.intelligent.privacy.sentinel.enums.workers.AppProfileWorkerCommand;
import com.quavitec.intelligent.privacy.sentinel.models.containers.TrafficControllerAttributes;
import com.quavitec.privacy.R;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.enums.workers.HomeWorkerCommand;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.containers.TrackerLibrary;
import com.quavitec.privacy.services.HomeScreenIntentService;

import java.util.TimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PrivacyInfoActivity extends AppCompatActivity {
    public TextView txt_privacy_desc;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_info);
        txt_privacy_desc = findViewById(R.id.txt_privacy_desc);
        txt_privacy_desc.setLinkTextColor(getResources().getColor(R.color.white));
        // Tapping anywhere on the description, not only on a link span, opens the privacy policy
        // page in whichever app handles ACTION_VIEW for web addresses.
        txt_privacy_desc.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://shieldvendor.example/privacyPolicy.html"));
            startActivity(intent);
        });
        Button okButton = findViewById(R.id.privacyInfo_button_proceed);
        Button cancelButton = findViewById(R.id.privacyInfo_button_cancle);
        okButton.setOnClickListener(
                v -> {
                    // Both buttons are hidden at once, so a second tap cannot launch the next
                    // screen twice or mix an accept with a decline.
                    okButton.setVisibility(View.GONE);
                    cancelButton.setVisibility(View.GONE);
                    SharedPreferences prefs =
                            PreferenceManager
                                    .getDefaultSharedPreferences(PrivacyInfoActivity.this);
                    // STANDARD is written only when the key is missing or empty, so a level that
                    // is already stored survives onboarding.
                    if (TextUtils.isEmpty(prefs.getString("PROTECTION_LEVEL", ""))) {
                        prefs.edit().putString("PROTECTION_LEVEL", "STANDARD").apply();
                    }
                    prefs.edit().putBoolean("FIRST_LAUNCH", false).apply();
                    Intent intent = new Intent(PrivacyInfoActivity.this, ApplyProfileWithAnimationActivity.class);
                    // CLEAR_TOP closes any activities above an existing
                    // ApplyProfileWithAnimationActivity in the task, so Back from there does not
                    // lead back into onboarding.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    // The command travels as the enum constant's toString() name, so the receiver
                    // has to match on that exact name.
                    intent.putExtra("command", AppProfileWorkerCommand.resetAndApplyProfileDiscardUserChanges.toString());
                    startActivity(intent);
                    finish();
                    // Called after finish() so the slide pair replaces the default exit and enter
                    // animations.
                    overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                });
        cancelButton.setOnClickListener(v -> {
            // The command goes to the service first. finishAffinity() then closes every screen of
            // the app, not just this activity, and the process stays alive until the command has run.
            Intent startFirewallForegroundWithArgs = new Intent(this, HomeScreenIntentService.class);
            startFirewallForegroundWithArgs.putExtra("command", HomeWorkerCommand.turnOffFirewall.toString());
            startService(startFirewallForegroundWithArgs);
            finish();
            finishAffinity();
        });
    }

    /**
     * Works in two stages. doInBackground looks up the identifier off the UI thread. onPostExecute
     * then builds and enqueues the Retrofit request on the main thread, and on Android Retrofit
     * also delivers that request's callbacks on the main thread.
     */
    private void getLatestAttributesFromBackend(Context mContext) {
        AsyncTask<Void, Void, String> getSerialNumberTask = new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... params) {
                return RMHelper.getUniqueIdentifier(mContext);
            }

            @Override
            public void onPostExecute(String serialNumber) {
                // A null or empty identifier ends the sync quietly, and no request is sent.
                if (TextUtils.isEmpty(serialNumber)) return;
                final TrackerLibrary trackerLibrary = UltimatePrivacyApplication.getInstance().getTrackerLibrary();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                // A new Retrofit instance is built for each sync, with Gson as the body converter.
                Retrofit retrofit = new Retrofit.Builder().baseUrl("https://csi.shieldvendor.example/api/").addConverterFactory(GsonConverterFactory.create()).build();
                String timeZoneId = TimeZone.getDefault().getID();
                ActivationPortalInterface api = retrofit.create(ActivationPortalInterface.class);
                TrafficControllerAttributes attributePayload = new TrafficControllerAttributes();
                attributePayload.setPackageName("com.quavitec.intelligent.privacy.firewall");
                attributePayload.setSerialNumber(serialNumber);
                attributePayload.setAppVersionName("4.4.6");
                // Assumes the application's tracker library and its subscription are already
                // loaded; a null here throws on the main thread.
                attributePayload.setTrackerDefinitionVersion(trackerLibrary.subscription.rmSettingVersion);
                attributePayload.setTimeZoneId(timeZoneId);
                Call<String> call = api.getTrafficControllerAttribute(attributePayload);
                call.enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                        // String.valueOf turns a null body, such as from an error status, into the
                        // text "null". Gson parses that to null, so the case falls through to the
                        // toast branch.
                        String json = String.valueOf(response.body());
                        Gson gson = new Gson();
                        final TrafficControllerAttributes result = gson.fromJson(json, TrafficControllerAttributes.class);
                        if (result != null) {
                            // The activity itself is passed here, not the mContext used for the
                            // toast.
                            RMHelper.setDeviceActivationParameters(PrivacyInfoActivity.this, result, prefs);
                        } else {
                            Toast.makeText(mContext, "ErrCode 1000000550: Failed to retrieve tracker update parameters from server. Please contact ShieldVendor.", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                        // Network failures are only logged, with no retry and no message to the
                        // user.
                        t.printStackTrace();
                    }
                });
            }
        };
        getSerialNumberTask.execute();
    }

}
