/*
 * Asks for Android VPN permission during onboarding and starts BlockerService once it is granted.
 * The proceed button calls VpnService.prepare. When no consent dialog is needed it passes
 * RESULT_OK straight to onActivityResult; otherwise the system dialog's result arrives there. That
 * result is stored as blockerEnabled, and when it is true the screen moves on to
 * PrivacyInfoActivity after a short delay. Every activity result also triggers the backend
 * attribute sync. While started, the activity listens on EventBus for a reboot-required message,
 * which shows a dialog once and resets blockerEnabled and the protection level.
 */
package com.quavitec.privacy.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import com.android.tools.r8.GeneratedOutlineSupport;
import com.google.gson.Gson;
import com.quavitec.intelligent.privacy.sentinel.abstracts.ActivationPortalInterface;
import com.quavitec.intelligent.privacy.sentinel.models.containers.TrafficControllerAttributes;
import com.quavitec.privacy.R;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.events.ServiceToFragmentEvent;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.containers.TrackerLibrary;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;

import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RequestVpnPermissionOnBoardingActivity extends AppCompatActivity {

    /**
     * Only its presence on the launching intent is checked; when it is present, the proceed button
     * skips starting or stopping BlockerService.
     */
    public final String EXTRA_APPROVE = "Approve";
    /**
     * Request code that ties the system VPN consent result back to onActivityResult.
     */
    public final int REQUEST_VPN = 1;
    public Button mProceedButton;
    public TextView mActivationDoneTitleView, mActivationDoneDescView, mSecurityReminderTitleView, mSecurityReminderDescView;
    /**
     * Kept in a field so onPause can dismiss the dialog if it is still showing.
     */
    public AlertDialog reboot;
    /**
     * Cleared after the first reboot dialog, so repeated events show it at most once per activity
     * instance.
     */
    public boolean mRebootHintOccurred = true;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_vpn_permission_onboarding_layout);
        if (StringUtils.equalsIgnoreCase("release", "developer")) {
            GeneratedOutlineSupport.outline20();
        }
        mRebootHintOccurred = true;
        mActivationDoneTitleView = findViewById(R.id.text_activationDoneTitle);
        mActivationDoneDescView = findViewById(R.id.text_activationDoneDesc);
        mSecurityReminderDescView = findViewById(R.id.text_securityReminderDesc);
        mSecurityReminderTitleView = findViewById(R.id.text_securityReminderTitle);
        mProceedButton = findViewById(R.id.button_proceed);
    }

    /**
     * Advances only when blockerEnabled is true; otherwise nothing happens and the user stays on
     * this screen.
     */
    private void transitionToDashboard(SharedPreferences prefs) {
        boolean blockerEnabled = prefs.getBoolean("blockerEnabled", false);
        if (blockerEnabled) {
            // The no-argument Handler binds to the calling thread's looper, here the main thread,
            // so the next screen opens about 1100 ms (1.1 s) after the flag is seen as true.
            new android.os.Handler().postDelayed(() -> saveDefaultProtectionLevel(prefs), 1100);
        }
    }

    /**
     * Opens PrivacyInfoActivity, finishes this screen and applies the slide animation pair.
     */
    private void saveDefaultProtectionLevel(SharedPreferences prefs) {
        startActivity(new Intent(RequestVpnPermissionOnBoardingActivity.this, PrivacyInfoActivity.class));
        finish();
        overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_VPN) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Every outcome of the consent request overwrites blockerEnabled, so a cancelled
            // dialog stores false.
            prefs.edit().putBoolean("blockerEnabled", resultCode == RESULT_OK).apply();
            if (resultCode == RESULT_OK) {
                // Passes the start reason "prepared" and a caller tag to BlockerService.
                BlockerService.start("prepared", getApplicationContext(), RequestVpnPermissionOnBoardingActivity.class.getSimpleName() + " 176");
                transitionToDashboard(prefs);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
        // Runs for every result code, including ones that did not come from the VPN request. It is
        // posted so that it runs after the current result handling finishes.
        new Handler().post(() -> getLatestAttributesFromBackend(RequestVpnPermissionOnBoardingActivity.this.getApplicationContext()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(ServiceToFragmentEvent event) {
        // Only this exact lowercase message is acted on; other events are ignored.
        if ("rebootrequiredforvpn".equals(event.message)) {
            if (mRebootHintOccurred) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                mRebootHintOccurred = false;
                View rebootHintView = LayoutInflater.from(RequestVpnPermissionOnBoardingActivity.this).inflate(R.layout.rm_reboot_hint_for_vpn, null, false);
                Button btnOk = rebootHintView.findViewById(R.id.tbOk);
                // Showing a dialog on a finishing activity can throw a BadTokenException, so the
                // method leaves before building the dialog.
                if (isFinishing()) {
                    return;
                }
                // The dialog is not cancelable, so only the OK button or onPause closes it.
                reboot = new AlertDialog.Builder(RequestVpnPermissionOnBoardingActivity.this).setView(rebootHintView).setCancelable(false).setOnDismissListener(dialog -> {
                }).create();
                btnOk.setOnClickListener(v -> {
                    if (reboot != null) reboot.dismiss();
                });
                if (reboot != null) reboot.show();
                // With the flag false and the level back to STANDARD, the next tap on proceed asks
                // for VPN consent again.
                prefs.edit().putBoolean("blockerEnabled", false).apply();
                prefs.edit().putString("PROTECTION_LEVEL", "STANDARD").apply();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissing on pause keeps the dialog's window from outliving the activity.
        if (reboot != null) {
            reboot.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final Context context = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The semiBold variable holds the regular font and bold holds the medium font.
        Typeface semiBold = ResourcesCompat.getFont(context, R.font.rubik_regular);
        Typeface bold = ResourcesCompat.getFont(context, R.font.rubik_medium);
        mActivationDoneTitleView.setTypeface(bold);
        mActivationDoneDescView.setTypeface(semiBold);
        mSecurityReminderTitleView.setTypeface(bold);
        mSecurityReminderDescView.setTypeface(semiBold);
        mProceedButton.setTypeface(semiBold);
        // The listener reads blockerEnabled at click time, so it sees any value written since
        // onResume.
        mProceedButton.setOnClickListener(v -> {
            final boolean blockerEnabled = prefs.getBoolean("blockerEnabled", false);
            if (!getIntent().hasExtra(EXTRA_APPROVE)) {
                if (blockerEnabled) {
                    BlockerService.start("UI", context, RequestVpnPermissionOnBoardingActivity.class.getSimpleName() + " 138");
                } else {
                    BlockerService.stop("UI", context, RequestVpnPermissionOnBoardingActivity.class.getSimpleName() + " 140");
                }
            }
            // prepare returns null when this app already holds VPN consent; otherwise it returns
            // the Intent for the system consent dialog.
            final Intent intent = VpnService.prepare(context);
            // Consent is requested only while the blocker is off; when it is already on, the
            // screen goes straight to the delayed transition.
            if (!blockerEnabled) {
                if (intent == null) {
                    // Calling onActivityResult directly sends an existing grant down the same path
                    // as a fresh one, including the service start and the sync.
                    onActivityResult(REQUEST_VPN, RESULT_OK, null);
                } else {
                    startActivityForResult(intent, REQUEST_VPN);
                }
            } else {
                transitionToDashboard(prefs);
            }
        });
    }

    /**
     * Same sync as in PrivacyInfoActivity: identifier lookup off the main thread, then a Retrofit
     * call whose parsed response is stored by RMHelper.
     */
    private void getLatestAttributesFromBackend(Context mContext) {
        AsyncTask<Void, Void, String> getSerialNumberTask = new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... params) {
                return RMHelper.getUniqueIdentifier(mContext);
            }

            @Override
            public void onPostExecute(String serialNumber) {
                // A null or empty identifier skips the request entirely.
                if (TextUtils.isEmpty(serialNumber)) return;
                final TrackerLibrary trackerLibrary = UltimatePrivacyApplication.getInstance().getTrackerLibrary();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                Retrofit retrofit = new Retrofit.Builder().baseUrl("https://csi.shieldvendor.example/api/").addConverterFactory(GsonConverterFactory.create()).build();
                String timeZoneId = TimeZone.getDefault().getID();
                ActivationPortalInterface api = retrofit.create(ActivationPortalInterface.class);
                TrafficControllerAttributes attributePayload = new TrafficControllerAttributes();
                attributePayload.setPackageName("com.quavitec.intelligent.privacy.firewall");
                attributePayload.setSerialNumber(serialNumber);
                attributePayload.setAppVersionName("4.4.6");
                attributePayload.setTrackerDefinitionVersion(trackerLibrary.subscription.rmSettingVersion);
                attributePayload.setTimeZoneId(timeZoneId);
                Call<String> call = api.getTrafficControllerAttribute(attributePayload);
                call.enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                        // A null body becomes the text "null", which Gson parses to null, so the
                        // toast branch handles it.
                        String json = String.valueOf(response.body());
                        Gson gson = new Gson();
                        final TrafficControllerAttributes result = gson.fromJson(json, TrafficControllerAttributes.class);
                        if (result != null) {
                            RMHelper.setDeviceActivationParameters(RequestVpnPermissionOnBoardingActivity.this, result, prefs);
                        } else {
                            Toast.makeText(mContext, "ErrCode 1000000550: Failed to retrieve tracker update parameters from server. Please contact ShieldVendor.", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                        // Failures are logged only; nothing retries the sync.
                        t.printStackTrace();
                    }
                });
            }
        };
        getSerialNumberTask.execute();
    }

    public void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so events reach only a started
        // activity. The pair has to stay balanced, because EventBus throws when an object is
        // registered twice.
        EventBus.getDefault().register(this);
    }

    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }
}
