/*
 * Runs the device-activation step of onboarding and sends the user on to VPN-permission onboarding
 * or the primary screen, depending on stored preferences and the activation server's answer. When
 * a referral ID arrives as an intent extra, onCreate either shows a dialog straight away or calls
 * validateDevice after 500 ms; otherwise, after 2000 ms, it calls goToNextScreen, which checks
 * stored trial flags and then runs validateDevice and getLatestAttributesFromBackend. The meta
 * object in validateDevice's response picks deviceValidated, a dialog that leads to
 * deviceValidated, or callOnFailureResult, which may start a trial through initiateTrialPeriod and
 * initiateTrialPeriodAPI. These steps share the default SharedPreferences (FIRST_LAUNCH,
 * UniqueReferralID, trialStatus, the trial flags, AtuoRenewal) and the running flag. The retry
 * button of showErrorDialog calls goToNextScreen again.
 */
package com.quavitec.privacy.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import co.ceryle.radiorealbutton.BackgroundHelper;

import com.android.tools.r8.GeneratedOutlineSupport;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.eyalbira.loadingdots.LoadingDots;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.gson.Gson;
import com.quavitec.intelligent.privacy.sentinel.abstracts.ActivationPortalInterface;
import com.quavitec.intelligent.privacy.sentinel.enums.firewall.TrialStatus;
import com.quavitec.intelligent.privacy.sentinel.models.containers.TrafficControllerAttributes;
import com.quavitec.privacy.R;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.containers.TrackerLibrary;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;
import com.quavitec.privacy.utils.blocker.Util;
import com.quavitec.privacy.validators.TextValidator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * This Activity displays below screen
 *
 * Secure and Protect
 * Activation Code EDIT TEXT
 * ENABLE BUTTON
 * <p>
 * It validates the device (or starts the trial period) and moves on to the next onboarding or main screen.
 */

public class SecureAndProtectOnBoardingActivity extends AppCompatActivity {

    public static final String TAG = SecureAndProtectOnBoardingActivity.class.getSimpleName();
    /**
     * Enabled only while the activation-code field holds 9 to 15 characters. At other lengths it
     * is disabled and drawn at half opacity.
     */
    public Button mActivationCodeButton;
    /**
     * Made visible in onCreate. The validateDevice response and error handlers hide it, and so do
     * the trial-request handlers, which first restart its animation.
     */
    public LoadingDots mLoadingDots;
    /**
     * Set true in onCreate and false in onDestroy. The validateDevice error handler checks it
     * together with isFinishing, so no error dialog opens for a request that fails after the
     * activity is destroyed.
     */
    public boolean running = false;
    /**
     * Copied from the "uniqueReferrerID" intent extra. A success response takes the referral
     * branch when either this field is set or the stored UniqueReferralID preference exists.
     */
    public String uniqueReferrerID;
    /**
     * Shown only when a referral ID arrives with the intent. Hidden once validateDevice gets a
     * response or an error.
     */
    public TextView text_validatingRedeemCodeText;
    /**
     * While true, validateDevice leaves the stored referral ID out of the request, and
     * showActivationDialogForSubscriptions picks the subscription message over the new-install
     * success text.
     */
    public boolean autoRenewing = false;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_secure_protect);
        if (StringUtils.equalsIgnoreCase("release", "developer")) {
            GeneratedOutlineSupport.outline20();
        }
        running = true;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        TextView rm_title = this.findViewById(R.id.text_rmTitle);

        TextView rm_desc = this.findViewById(R.id.text_rmDesc);
        text_validatingRedeemCodeText = this.findViewById(R.id.text_validatingRedeemCodeText);
        EditText activationCodeEdit = this.findViewById(R.id.edit_activationCode);
        mActivationCodeButton = this.findViewById(R.id.button_submitActivation);

        TextView text_ActivationCodeText = this.findViewById(R.id.text_activationCode);

        mLoadingDots = this.findViewById(R.id.loadingDots);

        // validate receives the field's current text on each change. Example: 8 characters keep
        // the button disabled, 9 to 15 enable it, and 16 disable it again.
        activationCodeEdit.addTextChangedListener(new TextValidator(activationCodeEdit) {
            @Override
            public void validate(TextView textView, String activationCode) {
                if (!TextUtils.isEmpty(activationCode) && (activationCode.length() >= 9 && activationCode.length() <= 15)) {
                    mActivationCodeButton.setAlpha(1f);
                    mActivationCodeButton.setEnabled(true);
                } else {
                    mActivationCodeButton.setAlpha(0.5f);
                    mActivationCodeButton.setEnabled(false);
                }
            }
        });
        // The listener only runs when the text changes, so the empty field starts with the button
        // disabled here instead.
        mActivationCodeButton.setEnabled(false);
        mActivationCodeButton.setAlpha(0.5f);

        Typeface rubik_regular = ResourcesCompat.getFont(this, R.font.rubik_regular);
        Typeface rubik_medium = ResourcesCompat.getFont(this, R.font.rubik_medium);
        rm_title.setTypeface(rubik_medium);
        rm_desc.setTypeface(rubik_regular);
        text_ActivationCodeText.setTypeface(rubik_regular);
        mActivationCodeButton.setTypeface(rubik_regular);
        activationCodeEdit.setTypeface(rubik_regular);
        text_validatingRedeemCodeText.setTypeface(rubik_regular);

        TextView text_enablePermissionText = this.findViewById(R.id.text_enablePermissionText);
        Button button_retryNow = this.findViewById(R.id.button_retryNow);
        button_retryNow.setTypeface(rubik_medium);

        text_enablePermissionText.setTypeface(rubik_medium);

        // The dots stay visible until one of the network handlers hides them. A failure that no
        // handler maps to a dialog, or a JSON parse failure, leaves them running.
        mLoadingDots.setVisibility(View.VISIBLE);
        Intent intent = this.getIntent();
        // The referral path. Without the extra, the activity waits 2000 ms and then calls
        // goToNextScreen.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("uniqueReferrerID")) {
            uniqueReferrerID = intent.getExtras().getString("uniqueReferrerID");
            // Persisted because validateDevice and the success handler read the preference, not
            // only the field. deviceValidated removes this key again.
            sharedPreferences.edit().putString("UniqueReferralID", uniqueReferrerID).apply();
            text_validatingRedeemCodeText.setVisibility(View.VISIBLE);
            // ValidatedSource PLAYSTORE_INDIA with AtuoRenewal true sends no request. The "code
            // not used" dialog opens, and its button calls deviceValidated with null meta, which
            // removes the stored referral ID and routes on.
            if ("PLAYSTORE_INDIA".equalsIgnoreCase(sharedPreferences.getString("ValidatedSource", ""))) {
                boolean hasSubscription = sharedPreferences.getBoolean("AtuoRenewal", false);
                if (hasSubscription) {
                    showActivationSuccessDialog(this, getString(R.string.referral_code_not_used), getString(R.string.referral_error_code_not_used), getString(R.string.referrall_gotit_button), null);
                } else {
                    new Handler().postDelayed(() -> validateDevice(this, null), 500);
                }
            } else if ("SPECIALS".equalsIgnoreCase(sharedPreferences.getString("ValidatedSource", ""))) {
                showActivationSuccessDialog(this, getString(R.string.referral_code_not_used), getString(R.string.referral_error_already_has_lifetime), getString(R.string.proceed_btn), null);
            } else {
                // Any other or absent ValidatedSource validates the device with the referral ID
                // after 500 ms.
                new Handler().postDelayed(() -> validateDevice(this, null), 500);
            }
        } else {
            new Handler().postDelayed(() -> goToNextScreen(this), 2000);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void validateDevice(Context context, ArrayList pickedSubscriptions) {
        new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... voids) {
                return RMHelper.getUniqueIdentifier(context);
            }

            @Override
            public void onPostExecute(final String deviceUUID) {
                // An empty identifier ends the method with nothing shown, and the loading dots
                // keep running.
                if (TextUtils.isEmpty(deviceUUID)) {
                    return;
                }
                TrackerLibrary trackerLibrary = UltimatePrivacyApplication.getInstance().getTrackerLibrary();
                final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                // The identifier "unknown", in any letter case, skips the request and goes to the
                // non-cancelable dialog below, which finishes the activity.
                if (!TextUtils.isEmpty(deviceUUID) && !StringUtils.equalsIgnoreCase(deviceUUID, "unknown")) {
                    // Today's date as day/month/year, formatted in the device's default locale.
                    final String todayDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());
                    RequestQueue requestQueue = BackgroundHelper.newRequestQueue(context);
                    Map<String, Object> params = new HashMap<>();
                    // The activation code is sent as an empty string. This class reads the text
                    // field only to size-check it, never for this request.
                    params.put("activationCode", "");
                    // The referral ID is added only when it is stored and autoRenewing is false.
                    // Otherwise the key is absent from the body, not empty.
                    if (sharedPreferences.contains("UniqueReferralID") && !autoRenewing){
                        params.put("uniqueReferralId", sharedPreferences.getString("UniqueReferralID", ""));
                    }
                    if (pickedSubscriptions != null && pickedSubscriptions.size() > 0) {
                        params.put("purchasePayload", pickedSubscriptions.get(0).toString());
                    }
                    params.put("today", todayDate.trim());
                    params.put("deviceDetails", RMHelper.getDeviceDetails());
                    params.put("serialNumber", deviceUUID);
                    params.put("trackerDefinitionVersion", trackerLibrary.subscription.rmSettingVersion);
                    params.put("appVersionName", "4.4.6");
                    params.put("forPackageName", "com.quavitec.intelligent.privacy.firewall");
                    params.put("timeZoneId", TimeZone.getDefault().getID());
                    // Volley hands both listeners to the main thread, so they can touch views
                    // directly.
                    final Request<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.POST, "https://accounts.examplesoft.example/prod_api/activateFreemiumDevice/activate", new JSONObject(params), response -> {
                        if (response != null) {
                            try {
                                // org.json's get throws JSONException when "meta" is missing, so a
                                // response without it goes to the catch below and never reaches
                                // the null test.
                                if (response.get("meta") != null) {
                                    text_validatingRedeemCodeText.setVisibility(View.GONE);
                                    mLoadingDots.setVisibility(View.GONE);
                                    JSONObject metaData = (JSONObject) response.get("meta");
                                    String result = metaData.get("result").toString();
                                    String failedReason = "";
                                    if (metaData.has("failed-reason")) {
                                        failedReason = metaData.get("failed-reason").toString();
                                    }
                                    // A SUCCESS result with a referral in play takes three cases:
                                    // the device already has a lifetime subscription, the referral
                                    // ID was already used, or neither.
                                    if ("SUCCESS".equalsIgnoreCase(result)) {
                                        if (sharedPreferences.contains("UniqueReferralID") || !TextUtils.isEmpty(uniqueReferrerID)) {
                                            // Lifetime subscription: the dialog's proceed button
                                            // calls deviceValidated with this meta.
                                            if (metaData.has("deviceHasLifetimeSubs") && metaData.getBoolean("deviceHasLifetimeSubs")) {
                                                String heading = getString(R.string.referral_code_not_used);
                                                String desc = getString(R.string.referral_error_already_has_lifetime);
                                                String primaryButton = getString(R.string.proceed_btn);
                                                showActivationSuccessDialog(SecureAndProtectOnBoardingActivity.this, heading, desc, primaryButton, metaData);
                                            } else if (metaData.has("referralIDAlreadyUsed") && metaData.getBoolean("referralIDAlreadyUsed")) {
                                                deviceValidated(context, metaData);
                                            } else {
                                                showActivationDialogForSubscriptions(metaData);
                                            }
                                        } else {
                                            // Without a referral, success routes on at once.
                                            deviceValidated(context, metaData);
                                        }
                                    } else if ("FAILED".equalsIgnoreCase(result)) {
                                        // Only this failed reason, in any letter case, marks the
                                        // trial as expired in preferences. It opens VPN-permission
                                        // onboarding as a new task and clears the back stack, so
                                        // back cannot return here.
                                        if (!TextUtils.isEmpty(failedReason) && "Invalid status:EXPIRED".equalsIgnoreCase(failedReason)) {
                                            sharedPreferences.edit().putBoolean("isTrialPeriodExpired", true).apply();
                                            sharedPreferences.edit().putString("trialStatus", TrialStatus.EXPIRED.toString()).apply();
                                            Intent intent = new Intent(SecureAndProtectOnBoardingActivity.this, RequestVpnPermissionOnBoardingActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                            SecureAndProtectOnBoardingActivity.this.finish();
                                            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                                        } else {
                                            // Any other failed reason, and any result other than
                                            // SUCCESS or FAILED, goes to callOnFailureResult.
                                            callOnFailureResult(context, metaData);
                                        }
                                    } else {
                                        callOnFailureResult(context, metaData);
                                    }
                                }
                            } catch (JSONException e) {
                                // A parse failure is only printed, and the screen stays as it is.
                                e.printStackTrace();
                            }
                        }
                    }, error -> {
                        // Guards against showing a dialog on an activity that is finishing or
                        // already destroyed.
                        if (!isFinishing() && running) {
                            text_validatingRedeemCodeText.setVisibility(View.GONE);
                            mLoadingDots.setVisibility(View.GONE);
                            String errorMessage = null, errorCode = null;
                            // Only a response that reached the server carries these headers. They
                            // are passed on only for ServerError.
                            if (error.networkResponse != null && error.networkResponse.headers != null){
                                errorMessage = error.networkResponse.headers.get("errorMessage");
                                errorCode = error.networkResponse.headers.get("errorCode");
                            }
                            // Volley's NoConnectionError extends NetworkError, so it has to be
                            // tested before NetworkError to get its own message. ParseError and
                            // other VolleyError types match no branch, so no dialog opens.
                            if (error instanceof TimeoutError) {
                                showErrorDialog(SecureAndProtectOnBoardingActivity.this, getString(R.string.error_title_timeout), getString(R.string.error_desc_timeout), null, null);
                            } else if (error instanceof NoConnectionError) {
                                showErrorDialog(SecureAndProtectOnBoardingActivity.this, getString(R.string.error_title_no_connection), getString(R.string.error_desc_no_connection), null, null);
                            } else if (error instanceof AuthFailureError) {
                                showErrorDialog(SecureAndProtectOnBoardingActivity.this, getString(R.string.error_title_auth_error), getString(R.string.error_desc_auth_error), null, null);
                            } else if (error instanceof ServerError) {
                                showErrorDialog(SecureAndProtectOnBoardingActivity.this, getString(R.string.error_title_server_error), getString(R.string.error_desc_server_error), errorMessage, errorCode);
                            } else if (error instanceof NetworkError) {
                                showErrorDialog(SecureAndProtectOnBoardingActivity.this, getString(R.string.error_title_network_error), getString(R.string.error_desc_network_error), null, null);
                            }
                        }
                    }) {
                        // Sends the plain JSON media type in place of Volley's default JSON
                        // content type, which carries a charset suffix.
                        @Override
                        public String getBodyContentType() {
                            return "application/json";
                        }
                    };
                    // A 60000 ms timeout, 2 retries and a backoff multiplier of 1.0. Volley adds
                    // timeout times multiplier on each retry, so the attempts wait 60 s, 120 s and
                    // 240 s, about 420 s in all before the error listener runs.
                    jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                            60000,
                            2,
                            1.0f));
                    requestQueue.add(jsonRequest);
                } else {
                    if (isFinishing()) {
                        return;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(SecureAndProtectOnBoardingActivity.this);
                    builder.setTitle(getString(R.string.error_title_for_unknown_serial));
                    builder.setMessage(getString(R.string.error_desc_for_unknown_serial));
                    builder.setPositiveButton("OKAY", (dialog, which) -> {
                        dialog.dismiss();
                        SecureAndProtectOnBoardingActivity.this.finish();
                    });
                    // The dialog cannot be cancelled, so the OKAY button, which also finishes the
                    // activity, is the only way out.
                    builder.setCancelable(false);
                    AlertDialog al = builder.create();
                    al.show();
                    Button pbutton = al.getButton(DialogInterface.BUTTON_NEGATIVE);
                    pbutton.setTextColor(context.getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
                }
            }
        }.execute();

    }

    /**
     * Chooses the dialog text for a successful referral. Each of the three variants passes
     * metaData, so the proceed button always calls deviceValidated with it.
     */
    private void showActivationDialogForSubscriptions(JSONObject metaData){
        try {
            // A source of SPECIALS is tested before autoRenewing, so a SPECIALS device gets the
            // lifetime message even while autoRenewing is true.
            if (metaData.has("source") && "SPECIALS".equalsIgnoreCase(metaData.get("source").toString())) {
                String heading = getString(R.string.referral_code_not_used);
                String desc = getString(R.string.referral_error_already_has_lifetime);
                String primaryButton = getString(R.string.proceed_btn);
                showActivationSuccessDialog(SecureAndProtectOnBoardingActivity.this, heading, desc, primaryButton, metaData);
            } else if (autoRenewing) {
                String heading = getString(R.string.referral_code_not_used);
                String desc = getString(R.string.referral_error_subscription);
                String primaryButton = getString(R.string.proceed_btn);
                showActivationSuccessDialog(SecureAndProtectOnBoardingActivity.this, heading, desc, primaryButton, metaData);
            } else {
                String heading = getString(R.string.referral_success_title);
                String desc = getString(R.string.referral_success_desc_new_install);
                String primaryButton = getString(R.string.proceed_btn);
                showActivationSuccessDialog(SecureAndProtectOnBoardingActivity.this, heading, desc, primaryButton, metaData);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every dialog built here leaves the screen only through its button, which calls
     * deviceValidated. Dismissing the dialog some other way, which setCancelable(true) allows,
     * leaves the user on this screen.
     */
    private void showActivationSuccessDialog(Context context, String heading, String desc, String primaryButton, JSONObject metaData) {
        if (isFinishing()) {
            return;
        }
        AlertDialog dialog = new MaterialAlertDialogBuilder(SecureAndProtectOnBoardingActivity.this).setView(R.layout.dialog_onboarding_completed).create();
        dialog.setCancelable(true);
        dialog.show();
        // These lookups come after show(), because the dialog installs its layout when it is first
        // shown; found earlier, they would be null.
        TextView text_onBoardingCompleteTitle = dialog.findViewById(R.id.text_onBoardingCompletePageTitle);
        TextView text_onBoardingDescText = dialog.findViewById(R.id.text_onBoardingCompleteDesc);
        Button button_proceedToApp = dialog.findViewById(R.id.button_proceed);
        Typeface rubik_medium = ResourcesCompat.getFont(context, R.font.rubik_medium);
        Typeface rubik_light = ResourcesCompat.getFont(context, R.font.rubik_light);
        text_onBoardingCompleteTitle.setTypeface(rubik_medium);
        text_onBoardingDescText.setTypeface(rubik_light);
        button_proceedToApp.setTypeface(rubik_medium);
        button_proceedToApp.setText(primaryButton);
        text_onBoardingCompleteTitle.setText(heading);
        text_onBoardingDescText.setText(desc);
        button_proceedToApp.setOnClickListener(v -> deviceValidated(context, metaData));
    }

    /**
     * Handles any non-success result. If FIRST_LAUNCH is stored as false (default true here), it
     * opens the primary screen. Otherwise it stores the trial counters and routes on the
     * trialStatus preference, not on a status in metaData.
     */
    private void callOnFailureResult(Context context, JSONObject metaData) throws JSONException {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (!sharedPreferences.getBoolean("FIRST_LAUNCH", true)) {
            Intent intent = new Intent(SecureAndProtectOnBoardingActivity.this, PrimaryScreenActivity.class);
            startActivity(intent);
            SecureAndProtectOnBoardingActivity.this.finish();
            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
        } else {
            // Each trial value is copied only when present, so older stored values stay when the
            // server leaves a key out.
            if (metaData.has("totalTrialDays")) {
                sharedPreferences.edit().putLong("trialDays", metaData.getLong("totalTrialDays")).apply();
            }
            if (metaData.has("trialDaysUsed")) {
                sharedPreferences.edit().putLong("trialDaysUsed", metaData.getLong("trialDaysUsed")).apply();
            }
            if (metaData.has("statusLastUpdated")) {
                // The value goes through its string form, so a JSON number 42 and the text "42"
                // both store 42L.
                sharedPreferences.edit().putLong("trialPeriodExpiredDate", Long.valueOf(metaData.get("statusLastUpdated").toString())).apply();
            }
            // EXPIRED and AVAILABLE both open VPN-permission onboarding with the back stack
            // cleared. A missing or other status starts a new trial through initiateTrialPeriod.
            if (TrialStatus.EXPIRED.toString().equalsIgnoreCase(sharedPreferences.getString("trialStatus", ""))) {
                sharedPreferences.edit().putBoolean("isTrialPeriodExpired", true).apply();
                Intent intent = new Intent(SecureAndProtectOnBoardingActivity.this, RequestVpnPermissionOnBoardingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                SecureAndProtectOnBoardingActivity.this.finish();
                overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
            } else if (TrialStatus.AVAILABLE.toString().equalsIgnoreCase(sharedPreferences.getString("trialStatus", ""))) {
                sharedPreferences.edit().putBoolean("isTrialPeriodActivated", true).apply();
                Intent intent = new Intent(SecureAndProtectOnBoardingActivity.this, RequestVpnPermissionOnBoardingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                SecureAndProtectOnBoardingActivity.this.finish();
                overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
            } else {
                initiateTrialPeriod(SecureAndProtectOnBoardingActivity.this);
            }
        }
    }

    /**
     * Finishes a successful validation. It stores subscription details from meta and then routes
     * on FIRST_LAUNCH (default true): first launch goes to VPN-permission onboarding, later
     * launches to the primary screen. This activity finishes in every branch unless meta fails to
     * parse.
     */
    private void deviceValidated(Context context, JSONObject metaData) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            // Removed first, so the referral ID is gone from storage even if parsing meta then
            // fails, and later validations do not resend it.
            sharedPreferences.edit().remove("UniqueReferralID").apply();
            if (metaData != null) {
                // An end date of 0 is skipped, so a stored SubscriptionEndDate is not overwritten
                // with zero.
                if (metaData.has("psSubscriptionEndDate") && metaData.getLong("psSubscriptionEndDate") != 0) {
                    sharedPreferences.edit().putLong("SubscriptionEndDate", metaData.getLong("psSubscriptionEndDate")).apply();
                }
                // org.json's getBoolean accepts a JSON boolean or the strings "true"/"false" in
                // any case. Other text throws and lands in the catch, which ends the method before
                // any navigation.
                if (metaData.has("psAutoRenewal") && !TextUtils.isEmpty(metaData.get("psAutoRenewal").toString())) {
                    sharedPreferences.edit().putBoolean("AtuoRenewal", metaData.getBoolean("psAutoRenewal")).apply();
                }
                // A RAZORPAY source also clears the trial keys, so goToNextScreen's trial checks
                // no longer send this device to VPN-permission onboarding. The routing that
                // follows is the same as for other sources.
                if (metaData.has("source") && "RAZORPAY".equalsIgnoreCase(metaData.getString("source"))) {
                    removeTrialPeriodConstants(context);
                    if (sharedPreferences.getBoolean("FIRST_LAUNCH", true)) {
                        Intent intent = new Intent(this, RequestVpnPermissionOnBoardingActivity.class);
                        this.startActivity(intent);
                        this.finish();
                        overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                    } else {
                        Intent intent = new Intent(this, PrimaryScreenActivity.class);
                        this.startActivity(intent);
                        this.finish();
                        overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                    }
                } else {
                    if (sharedPreferences.getBoolean("FIRST_LAUNCH", true)) {
                        Intent intent = new Intent(this, RequestVpnPermissionOnBoardingActivity.class);
                        this.startActivity(intent);
                        this.finish();
                        overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                    } else {
                        Intent intent = new Intent(this, PrimaryScreenActivity.class);
                        this.startActivity(intent);
                        this.finish();
                        overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                    }
                }
            } else {
                // A null meta comes from the dialogs opened in onCreate. The routing is the same
                // but without the custom slide transition.
                if (sharedPreferences.getBoolean("FIRST_LAUNCH", true)) {
                    Intent intent = new Intent(this, RequestVpnPermissionOnBoardingActivity.class);
                    this.startActivity(intent);
                    this.finish();
                } else {
                    Intent intent = new Intent(this, PrimaryScreenActivity.class);
                    this.startActivity(intent);
                    this.finish();
                }
            }

        } catch (JSONException e) {
            // The activity stays open on this screen when meta cannot be parsed.
            e.printStackTrace();
        }
    }

    /**
     * Closes the screen without routing anywhere else.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onDestroy() {
        // Cleared before super.onDestroy so the validateDevice error handler stops opening
        // dialogs.
        running = false;
        super.onDestroy();
    }

    /**
     * The entry point when no referral ID arrives, and the target of the error dialog's retry
     * button. With no connection it shows an error dialog whose retry calls this method again.
     */
    private void goToNextScreen(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (RMHelper.isInternetConnected(context)) {
            // Defaults to false here, while callOnFailureResult and deviceValidated default
            // FIRST_LAUNCH to true. With no stored value, this method therefore always validates
            // the device.
            boolean isFirstLaunch = sharedPreferences.getBoolean("FIRST_LAUNCH", false);
            // Uses contains, so any stored value, even false, counts as a trial already started.
            if (isFirstLaunch && sharedPreferences.contains("isTrialPeriodActivated")) {
                Intent intent = new Intent(context, RequestVpnPermissionOnBoardingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                SecureAndProtectOnBoardingActivity.this.finish();
                overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
            } else if (isFirstLaunch && (sharedPreferences.contains("isTrialPeriodExpired") || sharedPreferences.contains("Device_is_not_valid"))) {
                Intent intent = new Intent(context, RequestVpnPermissionOnBoardingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                SecureAndProtectOnBoardingActivity.this.finish();
                overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
            } else {
                checkSubscriptionAndValidate(context);
            }
        } else {
            showErrorDialog(SecureAndProtectOnBoardingActivity.this, getString(R.string.no_internet_title), getString(R.string.no_internet_desc), null, null);
        }
    }

    /**
     * Both tasks are posted to the main thread in this order. Each then starts its own background
     * lookup and network call, so their responses arrive in no set order.
     */
    private void checkSubscriptionAndValidate(Context context) {
        new Handler().post(() -> validateDevice(context, null));
        new Handler().post(() -> getLatestAttributesFromBackend(getApplicationContext()));
    }

    /**
     * Fetches settings from a second backend over Retrofit and hands the parsed
     * TrafficControllerAttributes to RMHelper.setDeviceActivationParameters. Nothing else in this
     * class waits for the result.
     */
    private void getLatestAttributesFromBackend(Context appContext) {
        @SuppressLint("StaticFieldLeak")
        AsyncTask<Void, Void, String> deviceUUIDRetriever = new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... voids) {
                return RMHelper.getUniqueIdentifier(appContext);
            }

            @Override
            public void onPostExecute(String deviceUUID) {
                if (TextUtils.isEmpty(deviceUUID)) {
                    return;
                }
                TrackerLibrary trackerLibrary = UltimatePrivacyApplication.getInstance().getTrackerLibrary();
                final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
                Retrofit retrofit;
                retrofit = new Retrofit.Builder()
                        .baseUrl("https://csi.examplesoft.example/api/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
                String timeZoneId = TimeZone.getDefault().getID();
                ActivationPortalInterface mActivationPortal = retrofit.create(ActivationPortalInterface.class);
                // The request object carries the package name, device serial, app version, tracker
                // definition version and time zone ID. The reply is parsed into the same type.
                final TrafficControllerAttributes trafficControllerAttributes = new TrafficControllerAttributes();
                trafficControllerAttributes.setPackageName("com.quavitec.intelligent.privacy.firewall");
                trafficControllerAttributes.setSerialNumber(deviceUUID);
                trafficControllerAttributes.setAppVersionName("4.4.6");
                trafficControllerAttributes.setTrackerDefinitionVersion(trackerLibrary.subscription.rmSettingVersion);
                trafficControllerAttributes.setTimeZoneId(timeZoneId);
                Call<String> result = mActivationPortal.getTrafficControllerAttribute(trafficControllerAttributes);
                result.enqueue(new Callback<String>() {
                    @Override
                    public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                        // Transport failures are only printed, with no message to the user.
                        t.printStackTrace();
                    }

                    @Override
                    public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                        // A null body, as with an error response, becomes the text "null", which
                        // Gson parses to null, so it ends in the toast below.
                        String responseString = String.valueOf(response.body());
                        Gson gson = new Gson();
                        TrafficControllerAttributes trafficControllerAttributes = gson.fromJson(responseString, TrafficControllerAttributes.class);
                        if (trafficControllerAttributes == null) {
                            Toast.makeText(appContext, "ErrCode 1000000550: Failed to retrieve tracker update parameters from server. Please contact Examplesoft.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Passes this activity as the context even though the method was given the
                        // application context.
                        RMHelper.setDeviceActivationParameters(SecureAndProtectOnBoardingActivity.this, trafficControllerAttributes, sharedPreferences);
                    }
                });
            }
        };
        deviceUUIDRetriever.execute();
    }

    /**
     * Reuses the onboarding-completed dialog layout and swaps its image for an info icon tinted
     * with the warm red color. Its button cancels the dialog and calls goToNextScreen, so every
     * retry goes through the full route check.
     */
    private void showErrorDialog(Context context, String errorTitle, String errorMessage, String errorMessageInfo, String errorMessageCode) {
        if (isFinishing()) {
            return;
        }
        AlertDialog dialog = new MaterialAlertDialogBuilder(SecureAndProtectOnBoardingActivity.this).setView(R.layout.dialog_onboarding_completed).create();
        dialog.setCancelable(true);
        dialog.show();
        TextView text_onBoardingCompleteTitle = dialog.findViewById(R.id.text_onBoardingCompletePageTitle);
        TextView text_onBoardingDescText = dialog.findViewById(R.id.text_onBoardingCompleteDesc);
        Button button_proceedToApp = dialog.findViewById(R.id.button_proceed);
        ImageView imageView = dialog.findViewById(R.id.image_onBoardingDone);
        Typeface rubik_medium = ResourcesCompat.getFont(context, R.font.rubik_medium);
        Typeface rubik_light = ResourcesCompat.getFont(context, R.font.rubik_light);
        text_onBoardingCompleteTitle.setTypeface(rubik_medium);
        text_onBoardingDescText.setTypeface(rubik_light);
        button_proceedToApp.setTypeface(rubik_medium);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_info_24px, null);
        int color = context.getResources().getColor(R.color.color_redmorph_red_primary_warm, null);
        // SRC_IN keeps the icon's shape and replaces its colors with the single tint.
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        imageView.setImageDrawable(drawable);
        text_onBoardingCompleteTitle.setText(errorTitle);
        // The code is appended only when both info and code are non-empty, and the info text
        // itself is not shown. Example: "Server error" with info "x" and code "42" shows "Server
        // error ErrorCode = 42".
        text_onBoardingDescText.setText(!TextUtils.isEmpty(errorMessageInfo) && !TextUtils.isEmpty(errorMessageCode) ? errorMessage + " ErrorCode = " + errorMessageCode : errorMessage);
        button_proceedToApp.setText(getResources().getString(R.string.try_again));
        button_proceedToApp.setOnClickListener(v -> {
            dialog.cancel();
            new Handler().post(() -> goToNextScreen(context));
        });
    }

    /**
     * Checks connectivity before posting the trial request. Without a connection, the error
     * dialog's retry goes back through goToNextScreen, not straight to this method.
     */
    private void initiateTrialPeriod(Context context) {
        if (Util.isConnected(context)) {
            new Handler().post(() -> initiateTrialPeriodAPI(context));
        } else {
            showErrorDialog(context, getString(R.string.no_internet_title), getString(R.string.no_internet_desc), null, null);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void initiateTrialPeriodAPI(Context appContext) {
        AsyncTask<Void, Void, String> deviceUUIDRetriever = new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... voids) {
                return RMHelper.getUniqueIdentifier(appContext);
            }

            @Override
            public void onPostExecute(String deviceUUID) {
                TrackerLibrary trackerLibrary = UltimatePrivacyApplication.getInstance().getTrackerLibrary();
                // The dots are restarted here because the validateDevice handlers hid them before
                // this request.
                mLoadingDots.startAnimation();
                mLoadingDots.setVisibility(View.VISIBLE);
                RequestQueue requestQueue = BackgroundHelper.newRequestQueue(appContext);
                Map<String, Object> params = new HashMap<>();
                params.put("deviceSerialNumber", deviceUUID);
                params.put("deviceDetails", RMHelper.getDeviceDetails());
                params.put("appVersion", "4.4.6");
                params.put("forPackageName", "com.quavitec.intelligent.privacy.firewall");
                params.put("trackerVersion", trackerLibrary.subscription.rmSettingVersion);
                Request<JSONObject> jsonRequest = new JsonObjectRequest(Request.Method.POST, "https://accounts.examplesoft.example/prod_api/freemiumTrialing/activate", new JSONObject(params),
                        response -> {
                            try {
                                mLoadingDots.setVisibility(View.GONE);
                                if (response != null) {
                                    if (response.get("meta") != null) {
                                        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
                                        JSONObject metaData = (JSONObject) response.get("meta");
                                        String resonseResult = metaData.get("result").toString();
                                        // Only SUCCESS stores the trial counters and sets
                                        // isTrialPeriodActivated. A missing totalTrialDays or
                                        // trialDaysUsed throws, and the catch leaves the user on
                                        // this screen.
                                        if ("SUCCESS".equalsIgnoreCase(resonseResult)) {
                                            sharedPreferences.edit().putLong("trialDays", metaData.getLong("totalTrialDays")).apply();
                                            sharedPreferences.edit().putLong("trialDaysUsed", metaData.getLong("trialDaysUsed")).apply();
                                            sharedPreferences.edit().putBoolean("isTrialPeriodActivated", true).apply();
                                        }
                                        Intent intent = new Intent(appContext, RequestVpnPermissionOnBoardingActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                        SecureAndProtectOnBoardingActivity.this.finish();
                                        overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }, error -> {
                    // Maps errors to the same dialogs as validateDevice, but without checking
                    // running. showErrorDialog's own isFinishing check is the only guard.
                    mLoadingDots.setVisibility(View.GONE);
                    String errorMessage = null, errorCode = null;
                    if (error.networkResponse != null && error.networkResponse.headers != null){
                        errorMessage = error.networkResponse.headers.get("errorMessage");
                        errorCode = error.networkResponse.headers.get("errorCode");
                    }
                    if (error instanceof TimeoutError) {
                        showErrorDialog(appContext, getString(R.string.error_title_timeout), getString(R.string.error_desc_timeout), null, null);
                    } else if (error instanceof NoConnectionError) {
                        showErrorDialog(appContext, getString(R.string.error_title_no_connection), getString(R.string.error_desc_no_connection), null, null);
                    } else if (error instanceof AuthFailureError) {
                        showErrorDialog(appContext, getString(R.string.error_title_auth_error), getString(R.string.error_desc_auth_error), null, null);
                    } else if (error instanceof ServerError) {
                        showErrorDialog(appContext, getString(R.string.error_title_server_error), getString(R.string.error_desc_server_error), errorMessage, errorCode);
                    } else if (error instanceof NetworkError) {
                        showErrorDialog(appContext, getString(R.string.error_title_network_error), getString(R.string.error_desc_network_error), null, null);
                    }
                }) {
                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }
                };
                // Same policy as the validation request: at most three attempts with 60 s, 120 s
                // and 240 s timeouts.
                jsonRequest.setRetryPolicy(new DefaultRetryPolicy(
                        60000,
                        2,
                        1.0f));
                requestQueue.add(jsonRequest);
            }
        };
        deviceUUIDRetriever.execute();
    }

    /**
     * Deletes the four trial keys that goToNextScreen checks by presence. It is called only for a
     * RAZORPAY source in deviceValidated.
     */
    private void removeTrialPeriodConstants(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isFirstLaunch = sharedPreferences.getBoolean("FIRST_LAUNCH", false);
        sharedPreferences.edit().remove("isTrialPeriodActivated").apply();
        sharedPreferences.edit().remove("isTrialPeriodExpired").apply();
        sharedPreferences.edit().remove("trialPeriodExpiredDate").apply();
        sharedPreferences.edit().remove("Device_is_not_valid").apply();
    }

}
