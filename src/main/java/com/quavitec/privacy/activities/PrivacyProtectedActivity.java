/*
 * Shows the screen that follows setup, asks a backend for device activation attributes, and uses
 * trial and purchase-source flags in the default SharedPreferences to decide whether a bonus
 * banner and a redeem-code link are visible. Tapping the redeem link opens a dialog whose button
 * becomes usable only for codes of 9 to 15 characters; submitting posts the code to an activation
 * endpoint through Volley. Each network call first resolves a device identifier on an AsyncTask
 * background thread and then builds and queues its request in onPostExecute on the main thread,
 * where touching views is allowed. Failures open a dialog whose try-again button re-runs either
 * code validation or the device-details upload, and both calls lead on success to goToHomeScreen.
 * goToHomeScreen marks first launch as done, stamps the tracker update time and starts
 * PrimaryScreenActivity.
 */
package com.quavitec.privacy.activities;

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
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import co.ceryle.radiorealbutton.BackgroundHelper;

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
import com.quavitec.intelligent.privacy.sentinel.abstracts.ActivationPortalInterface;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.DevicePhase;
import com.quavitec.intelligent.privacy.sentinel.models.containers.TrafficControllerAttributes;
import com.quavitec.privacy.R;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.containers.TrackerLibrary;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;
import com.quavitec.privacy.validators.TextValidator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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

public class PrivacyProtectedActivity extends AppCompatActivity {
    /**
     * Tag used by every Log call in this activity; it is the simple class name.
     */
    public static final String TAG = PrivacyProtectedActivity.class.getSimpleName();
    public Calendar calendar = Calendar.getInstance();
    public DateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    /**
     * Purchase payloads handed to updateDeviceDetailsToServer and saveSubscriptionDetailsToResend.
     * Only element 0 is ever read: it is sent as purchasePayload and cached as subscriptionJSON.
     * An empty list means neither the request field nor the cached copy is written.
     */
    public ArrayList subscriptionDetails = new ArrayList<>();
    /**
     * mloadingDots is the screen-level indicator shown while a backend call runs.
     * mActivationCodeLoadingDots lives inside the activation dialog and is only assigned once that
     * dialog is shown, which is why the validation callback null-checks it.
     */
    public LoadingDots mloadingDots, mActivationCodeLoadingDots;
    /**
     * mErrorMessageView belongs to the activation dialog and is reassigned each time the dialog
     * opens. The other views are bound once in onCreate.
     */
    public TextView txtRedeemCode, mErrorMessageView, txtAwesome, textEnjoyBonus;
    public LinearLayout linearBonus;
    public Button btnProceed;
    /**
     * Assigned by showActivationCodeDialog. The validation retry in showErrorDialog reads its
     * current text, so that path depends on the dialog having been opened first.
     */
    public EditText mActivationCodeText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the window and the
        // inflated layout pick it up; applying it later would leave the first inflation on the
        // manifest theme.
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_protected);
        txtAwesome = (TextView) findViewById(R.id.text_awesome);
        TextView txtPrivacyProtected = (TextView) findViewById(R.id.text_privacyProtected);
        TextView txtBonus = (TextView) findViewById(R.id.text_bonus);
        textEnjoyBonus = (TextView) findViewById(R.id.text_enjoyBonus);
        mloadingDots = (LoadingDots) findViewById(R.id.privacyloadingDots);
        txtRedeemCode = (TextView) findViewById(R.id.text_Redeem);
        linearBonus = (LinearLayout) findViewById(R.id.LinearLayoutBonus);
        btnProceed = (Button) findViewById(R.id.button_privacyProtected_continue);
        // One font instance is loaded and shared by the four headline views below.
        Typeface customFont = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);
        txtAwesome.setTypeface(customFont);
        txtPrivacyProtected.setTypeface(customFont);
        textEnjoyBonus.setTypeface(customFont);
        txtBonus.setTypeface(customFont);
        // The banner and redeem link start hidden. Later onResume, based on the stored source, and
        // the backend response, based on trial state, decide whether they appear, so neither
        // flashes before that state is known.
        linearBonus.setVisibility(View.INVISIBLE);
        txtRedeemCode.setVisibility(View.INVISIBLE);
        // The redeem link is the only entry point to the activation-code dialog.
        txtRedeemCode.setOnClickListener(view -> {
            showActivationCodeDialog();
        });
        // Runs on each creation. Its response arrives after onResume and overwrites the visibility
        // that fetchPayloadInfoAndUpdateServer set there.
        getLatestAttributesFromBackend(getApplicationContext());
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both the label choice below and the click listener read the default preferences. The
        // listener captures this instance, and each resume installs a fresh listener.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Context mContext = getApplicationContext();
        String devicePhase = prefs.getString("devicePhase", "");
        if (TextUtils.equals("Enabled", "Disabled") && (prefs.getBoolean("isTrialPeriodActivated", false) || DevicePhase.FREEMIUM.getKey().equals(devicePhase))) {
            btnProceed.setText(mContext.getResources().getText(R.string.continue_to_payment));
        } else {
            btnProceed.setText(mContext.getResources().getText(R.string.continue_text));
        }
        btnProceed.setOnClickListener(view -> {
            // Uses the same first-launch and timestamp writes as goToHomeScreen, but this path
            // does not finish this activity after starting the next one.
            prefs.edit().putBoolean("FIRST_LAUNCH", false).apply();
            Calendar cal = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // The timestamp is stored in yyyy-MM-dd HH:mm:ss form in the device's default locale,
            // so anything reading RemoteTrackerLastUpdateDate must parse that same pattern.
            prefs.edit().putString("RemoteTrackerLastUpdateDate", sdf.format(cal.getTime())).apply();
            Intent primary = new Intent(mContext, PrimaryScreenActivity.class);
            // CLEAR_TOP removes activities above an existing PrimaryScreenActivity. NEW_TASK is
            // needed because the intent is built with the application context rather than an
            // activity context.
            primary.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(primary);
        });
        overridePendingTransition(R.anim.slide_dialog_in_left,
                R.anim.slide_out_left);
        // Re-checks the stored purchase source on every resume, so the redeem link follows
        // ValidatedSource changes made elsewhere.
        fetchPayloadInfoAndUpdateServer(getApplicationContext());
    }

    /**
     * Every branch hides the bonus banner; the branches differ only in the redeem link. Any listed
     * source hides the link, and any other value, including the empty default when nothing is
     * stored, shows it. Matching is exact and case-sensitive, unlike the equalsIgnoreCase checks
     * in the attribute response.
     */
    private void fetchPayloadInfoAndUpdateServer(Context mContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String payloadSource = prefs.getString("ValidatedSource", "");
        if (payloadSource != null) {
            switch (payloadSource) {
                case "ACTIVATION_PORTAL":
                case "SPECIALS":
                case "PAYU_MONEY":
                case "PLAYSTORE_INDIA":
                case "RAZORPAY":
                case "STRIPE":
                case "ORDER_MANAGEMENT":
                case "PLAYSTORE_USA":
                    linearBonus.setVisibility(View.INVISIBLE);
                    txtRedeemCode.setVisibility(View.INVISIBLE);
                    break;
                default:
                    linearBonus.setVisibility(View.INVISIBLE);
                    txtRedeemCode.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Resolves the device identifier off the main thread, because RMHelper.getUniqueIdentifier is
     * run inside doInBackground. The Retrofit request is then started from onPostExecute, which
     * runs on the main thread.
     */
    private void getLatestAttributesFromBackend(Context context) {
        new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... params) {
                return RMHelper.getUniqueIdentifier(context);
            }

            @Override
            public void onPostExecute(String serial) {
                // With no identifier the request is skipped entirely. The loading dots stay hidden
                // and the continue button stays usable.
                if (TextUtils.isEmpty(serial)) {
                    return;
                }
                mloadingDots.setVisibility(View.VISIBLE);
                // The continue button is locked while the request is in flight. Both onResponse
                // and onFailure unlock it, so leaving the screen cannot race the attribute update.
                btnProceed.setClickable(false);
                btnProceed.setEnabled(false);
                UltimatePrivacyApplication defaultInstance = UltimatePrivacyApplication.getInstance();
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                final TrackerLibrary trackerLibrary = defaultInstance.getTrackerLibrary();
                // A new Retrofit instance with a Gson converter is built for each call. The base
                // URL ends with a slash so that relative endpoint paths in
                // ActivationPortalInterface resolve under it.
                Retrofit.Builder builder = new Retrofit.Builder().baseUrl("https://accounts.portal.example/prod_api/").addConverterFactory(GsonConverterFactory.create());
                Retrofit retrofit = builder.build();
                String timeZoneID = TimeZone.getDefault().getID();
                final ActivationPortalInterface client = retrofit.create(ActivationPortalInterface.class);
                // The query carries the package name, the device identifier, the app version, the
                // rmSettingVersion of the application's tracker library, and the device time zone
                // ID.
                Call<TrafficControllerAttributes> call = client.getTrafficControllerAttributeForType("com.quavitec.intelligent.privacy.firewall", serial, "4.4.6", trackerLibrary.subscription.rmSettingVersion, timeZoneID);
                // Retrofit delivers enqueue callbacks on the Android main thread, which is why
                // both callbacks update views directly.
                call.enqueue(new Callback<TrafficControllerAttributes>() {
                    @Override
                    public void onResponse(@NonNull Call<TrafficControllerAttributes> call, @NonNull Response<TrafficControllerAttributes> response) {
                        mloadingDots.setVisibility(View.GONE);
                        btnProceed.setClickable(true);
                        btnProceed.setEnabled(true);
                        // Retrofit returns a null body for non-2xx responses or an empty body, and
                        // that case falls through to the toast below.
                        TrafficControllerAttributes trafficControllerAttributes = response.body();
                        if (trafficControllerAttributes != null) {
                            // Runs before the trial keys are read below, so any values it stores
                            // are the ones those reads see.
                            RMHelper.setDeviceActivationParameters(PrivacyProtectedActivity.this, trafficControllerAttributes, prefs);
                            Long remoteNumberOfDaysForTrialPeriod;
                            // Normalises the trial length: only a stored 3 is kept, and any other
                            // stored value or a missing key becomes 14. For example, a stored 7 is
                            // shown and computed as 14.
                            if (prefs.contains("trialDays")) {
                                remoteNumberOfDaysForTrialPeriod = prefs.getLong("trialDays", 14);
                                if (Long.valueOf(3).equals(remoteNumberOfDaysForTrialPeriod)) {
                                    remoteNumberOfDaysForTrialPeriod = 3L;
                                } else {
                                    remoteNumberOfDaysForTrialPeriod = 14L;
                                }
                            } else {
                                remoteNumberOfDaysForTrialPeriod = 14L;
                            }
                            long numberOfDaysUsed;
                            if (prefs.contains("trialDaysUsed")) {
                                numberOfDaysUsed = prefs.getLong("trialDaysUsed", 0);
                            } else {
                                numberOfDaysUsed = 0;
                            }
                            // While a trial is active the banner text shows the trial length.
                            // newTrialDays is the length minus the days used: with 14 days and 0
                            // used it equals 14, so the banner is GONE and takes no layout space;
                            // with 5 used it is 9, so the banner is INVISIBLE but keeps its space.
                            // The redeem link is shown in both cases.
                            if (prefs.contains("isTrialPeriodActivated") && prefs.getBoolean("isTrialPeriodActivated", false)) {
                                textEnjoyBonus.setText(String.format(
                                        getResources().getString(R.string.enjoy_bonus_days),
                                        remoteNumberOfDaysForTrialPeriod + ""));
                                long newTrialDays = remoteNumberOfDaysForTrialPeriod - numberOfDaysUsed;
                                if (newTrialDays == remoteNumberOfDaysForTrialPeriod) {
                                    linearBonus.setVisibility(View.GONE);
                                } else {
                                    linearBonus.setVisibility(View.INVISIBLE);
                                }
                                txtRedeemCode.setVisibility(View.VISIBLE);
                            } else if (prefs.contains("isTrialPeriodExpired") && prefs.getBoolean("isTrialPeriodExpired", false)) {
                                linearBonus.setVisibility(View.INVISIBLE);
                                txtRedeemCode.setVisibility(View.VISIBLE);
                            } else if ("ACTIVATION_PORTAL".equalsIgnoreCase(prefs.getString("ValidatedSource", "")) ||
                                    "SPECIALS".equalsIgnoreCase(prefs.getString("ValidatedSource", "")) ||
                                    "PAYU_MONEY".equalsIgnoreCase(prefs.getString("ValidatedSource", "")) ||
                                    "PAYU_MONEY".equalsIgnoreCase(prefs.getString("RAZORPAY", ""))) {
                                linearBonus.setVisibility(View.INVISIBLE);
                                txtRedeemCode.setVisibility(View.INVISIBLE);
                            }
                        } else {
                            Toast.makeText(context, "ErrCode 1000000552: " +
                                    "Failed to retrieve tracker update parameters from server. Please contact Veltrano.", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<TrafficControllerAttributes> call, @NonNull Throwable t) {
                        // Failure unlocks the continue button and prints the stack trace; no
                        // message is shown to the user.
                        btnProceed.setClickable(true);
                        btnProceed.setEnabled(true);
                        t.printStackTrace();
                    }
                });
            }
        }.execute();
    }

    /**
     * Bails out when the activity is finishing, since showing a dialog on a window that is going
     * away can throw or leak the window.
     */
    private void showActivationCodeDialog() {
        if (isFinishing()) {
            return;
        }
        final Context context = getApplicationContext();
        final AlertDialog dialog = new MaterialAlertDialogBuilder(PrivacyProtectedActivity.this)
                .setView(R.layout.dialog_activate_activation_code)
                .create();
        dialog.setCancelable(true);
        // The dialog is shown before its views are looked up, because an AlertDialog only installs
        // its custom view when it is shown; findViewById would return null before that.
        dialog.show();
        TextView titleView = dialog.findViewById(R.id.text_enterActivationCodeText);
        // The code field, loading dots and error text are stored in fields so that
        // validateActivationCode and showErrorDialog can reach them after this method returns.
        mActivationCodeText = dialog.findViewById(R.id.editText_activationCode);
        Button btnCancelOrProceedCancel = dialog.findViewById(R.id.button_proceed);
        mActivationCodeLoadingDots = dialog.findViewById(R.id.loadingDots_activateCode);
        mErrorMessageView = dialog.findViewById(R.id.textView_errorMsg);
        mErrorMessageView.setVisibility(View.GONE);
        Typeface customFont = ResourcesCompat.getFont(context, R.font.rubik_medium);
        titleView.setTypeface(customFont);
        btnCancelOrProceedCancel.setTypeface(customFont);
        // The submit button starts dimmed and disabled, matching the empty field, until the
        // validator sees a code of acceptable length.
        btnCancelOrProceedCancel.setAlpha(0.5f);
        btnCancelOrProceedCancel.setEnabled(false);
        mActivationCodeText.addTextChangedListener(new TextValidator(mActivationCodeText) {
            @Override
            public void validate(TextView textView, String text) {
                // Typing again hides an error left by a previous failed submission.
                if (!TextUtils.isEmpty(text)) {
                    if (mErrorMessageView.getVisibility() == View.VISIBLE) {
                        mErrorMessageView.setVisibility(View.GONE);
                    }
                }
                // Accepted codes are 9 to 15 characters inclusive: 8 characters keeps the button
                // disabled, 9 or 15 enables it, and 16 disables it again.
                if (TextUtils.isEmpty(text) || text.length() < 9 || text.length() > 15) {
                    btnCancelOrProceedCancel.setAlpha(0.5f);
                    btnCancelOrProceedCancel.setEnabled(false);
                } else {
                    btnCancelOrProceedCancel.setAlpha(1f);
                    btnCancelOrProceedCancel.setEnabled(true);
                }
            }
        });
        btnCancelOrProceedCancel.setOnClickListener(mView -> {
            // On submit the button is disabled and dimmed to prevent a double send, and focus and
            // the keyboard are dropped so the loading dots and any error text are visible.
            mActivationCodeLoadingDots.setVisibility(View.VISIBLE);
            btnCancelOrProceedCancel.setEnabled(false);
            btnCancelOrProceedCancel.setAlpha(0.5f);
            mActivationCodeText.clearFocus();
            RedmorphUtils.hideKeyboard(PrivacyProtectedActivity.this);
            if (RMHelper.isInternetConnected(context)) {
                // The Handler is created on the main thread, so validation is posted to run after
                // this click handler returns.
                Handler handler = new Handler();
                handler.post(() -> validateActivationCode(context, mActivationCodeText.getText().toString()));
            } else {
                // Offline submissions open the error dialog with the validation flag set, so its
                // try-again button re-submits the same code.
                showErrorDialog(PrivacyProtectedActivity.this, getString(R.string.no_internet_title), getString(R.string.no_internet_desc), true, null, null);
            }
        });
    }

    /**
     * Shows a failure dialog whose try-again button re-runs the failed call. The
     * isActivationCodeValidationError flag chooses between re-validating the code and re-sending
     * device details. errorMessage is only used to decide whether errorCode is appended.
     */
    private void showErrorDialog(Context context, String titleMessage, String errorDescription, boolean isActivationCodeValidationError, String errorMessage, String errorCode) {
        if (isFinishing()) {
            return;
        }
        AlertDialog dialog = new MaterialAlertDialogBuilder(PrivacyProtectedActivity.this)
                .setView(R.layout.dialog_onboarding_completed)
                .create();
        dialog.setCancelable(true);
        dialog.show();
        TextView mtitleView = dialog.findViewById(R.id.text_onBoardingCompletePageTitle);
        TextView mDescriptionView = dialog.findViewById(R.id.text_onBoardingCompleteDesc);
        Button mActivateOrSkip = dialog.findViewById(R.id.button_proceed);
        ImageView imgDone = dialog.findViewById(R.id.image_onBoardingDone);
        Typeface customFont = ResourcesCompat.getFont(context, R.font.rubik_medium);
        Typeface customFont1 = ResourcesCompat.getFont(context, R.font.rubik_light);
        mtitleView.setTypeface(customFont);
        mDescriptionView.setTypeface(customFont1);
        mActivateOrSkip.setTypeface(customFont);
        // The info icon is tinted with SRC_IN so every opaque pixel takes the warm red, whatever
        // the drawable's own colour.
        Drawable drawableFailed = getResources().getDrawable(R.drawable.ic_info_24px, null);
        drawableFailed.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.color_redmorph_red_primary_warm, null), PorterDuff.Mode.SRC_IN));
        imgDone.setImageDrawable(drawableFailed);
        mtitleView.setText(titleMessage);
        // The code is appended only when both header values are non-empty. For example, the
        // description "Server error." with code E42 becomes "Server error. ErrorCode = E42".
        if (!TextUtils.isEmpty(errorMessage) && !TextUtils.isEmpty(errorCode)) {
            errorDescription = errorDescription + " ErrorCode = " + errorCode;
        }
        mDescriptionView.setText(errorDescription);
        mActivateOrSkip.setText(getResources().getString(R.string.try_again));
        // Try again closes this dialog first. The validation retry reads the field's current text,
        // so edits made since the failure are what gets sent.
        mActivateOrSkip.setOnClickListener(view -> {
            dialog.cancel();
            if (isActivationCodeValidationError) {
                Handler handler = new Handler();
                handler.post(() -> validateActivationCode(context, mActivationCodeText.getText().toString()));
            } else {
                Handler handler = new Handler();
                handler.post(() -> updateDeviceDetailsToServer(context, subscriptionDetails));
            }
        });
    }

    /**
     * Posts device details, with an empty activation code, to the same activation endpoint used
     * for code redemption. Like the other calls, it resolves the device identifier in the
     * background before building the request on the main thread.
     */
    private void updateDeviceDetailsToServer(Context context, ArrayList subscriptionDetails) {
        new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... params) {
                return RMHelper.getUniqueIdentifier(context);
            }

            @Override
            public void onPostExecute(String serial) {
                if (TextUtils.isEmpty(serial)) {
                    return;
                }
                mloadingDots.setVisibility(View.VISIBLE);
                UltimatePrivacyApplication defaultInstance = UltimatePrivacyApplication.getInstance();
                TrackerLibrary trackerLibrary = defaultInstance.getTrackerLibrary();
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SimpleDateFormat parser = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                String date = parser.format(new Date());
                RequestQueue requestQueue = BackgroundHelper.newRequestQueue(context);
                Map<String, Object> params = new HashMap<>();
                // The log call runs after only activationCode is added, so the logged JSON holds
                // just that key and not the device details.
                params.put("activationCode", "");
                Log.d(TAG, "validate device JSON is " + new JSONObject(params));
                // The date is sent as dd/MM/yyyy in the device's default locale and time zone.
                params.put("today", date.trim());
                params.put("deviceDetails", RMHelper.getDeviceDetails());
                params.put("serialNumber", serial);
                params.put("forPackageName", "com.quavitec.intelligent.privacy.firewall");
                if (subscriptionDetails.size() > 0) {
                    params.put("purchasePayload", subscriptionDetails.get(0).toString());
                }
                // The tracker version comes from the tracker library when it is loaded, otherwise
                // from the TrackerDefinitionVersion preference. If that yields null, 2.0.4 is sent
                // instead.
                String trackerDefinitionVersion = trackerLibrary == null ? prefs.getString("TrackerDefinitionVersion", "2.0.4") : trackerLibrary.subscription.rmSettingVersion;
                params.put("trackerDefinitionVersion", trackerDefinitionVersion != null ? trackerDefinitionVersion : "2.0.4");
                params.put("appVersionName", "4.4.6");
                JSONObject sendingParams = new JSONObject(params);
                sendingParams.toString();
                String url = "https://accounts.portal.example/prod_api/activateFreemiumDevice/activate";
                // The params map is turned into the JSON request body. The success listener and
                // the error listener below each route to either home navigation or the resend
                // cache.
                JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, sendingParams,
                        response -> {
                            try {
                                // JSONObject.get throws JSONException when the key is absent, so a
                                // response without meta lands in the catch block, which only
                                // prints the trace.
                                if (response != null && response.get("meta") != null) {
                                    Object metaResult = response.get("meta");
                                    JSONObject object = (JSONObject) metaResult;
                                    Object result = object.get("result");
                                    // The result is compared case-insensitively. Any value other
                                    // than SUCCESS is treated as a failed registration.
                                    if ("SUCCESS".equalsIgnoreCase(result.toString())) {
                                        // The end date is stored only when the server sends a
                                        // non-zero value, so a 0 leaves any earlier
                                        // SubscriptionEndDate in place.
                                        if (object.has("psSubscriptionEndDate") && object.getLong("psSubscriptionEndDate") != 0) {
                                            prefs.edit().putLong("SubscriptionEndDate", object.getLong("psSubscriptionEndDate")).apply();
                                        }
                                        if (object.has("psAutoRenewal") && !TextUtils.isEmpty(object.get("psAutoRenewal").toString())) {
                                            prefs.edit().putBoolean("AtuoRenewal", object.getBoolean("psAutoRenewal")).apply();
                                        }
                                        mloadingDots.setVisibility(View.GONE);
                                        goToHomeScreen(context);
                                        Toast.makeText(context, getResources().getString(R.string.user_Subscribed), Toast.LENGTH_SHORT).show();
                                    } else {
                                        // The payload is cached for resend before the toast is
                                        // built. If failed-reason or error_code is missing, get
                                        // throws and the toast is skipped, but the payload is
                                        // already saved.
                                        saveSubscriptionDetailsToResend(context, subscriptionDetails);
                                        Object errorCode = object.get("error_code");
                                        Toast.makeText(context, "Failed Reason: " + object.get("failed-reason").toString() + "\nError code: " + errorCode, Toast.LENGTH_SHORT).show();
                                        Log.e(TAG, "Unable to register user for subscription trial. Error Code = " + errorCode);
                                    }
                                } else {
                                    saveSubscriptionDetailsToResend(context, subscriptionDetails);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }, error -> {
                    // Every Volley error caches the payload first, whatever the error type.
                    saveSubscriptionDetailsToResend(context, subscriptionDetails);
                    if (isFinishing()) {
                        return;
                    }
                    String errorMessage = null;
                    String contentBaseUrL = null;
                    // The server's errorMessage and errorCode response headers are read when a
                    // response exists. The errorCode value is held in contentBaseUrL and shown
                    // only for ServerError.
                    if (error.networkResponse != null && error.networkResponse.headers != null) {
                        errorMessage = error.networkResponse.headers.get("errorMessage");
                        contentBaseUrL = error.networkResponse.headers.get("errorCode");
                    }
                    // In Volley, NoConnectionError is a subclass of NetworkError, so it has to be
                    // tested before the NetworkError branch to get its own message. ParseError is
                    // only logged.
                    if (error instanceof TimeoutError) {
                        Log.e(TAG, "Time out error " + error);
                        showErrorDialog(context, getString(R.string.error_title_timeout),
                                getString(R.string.error_desc_timeout), false, null, null);
                    } else if (error instanceof NoConnectionError) {
                        Log.e(TAG, "No Connection error " + error);
                        showErrorDialog(context, getString(R.string.error_title_no_connection),
                                getString(R.string.error_desc_no_connection), false, null, null);
                    } else if (error instanceof AuthFailureError) {
                        Log.e(TAG, "Authentication Failed " + error);
                        showErrorDialog(context, getString(R.string.error_title_auth_error),
                                getString(R.string.error_desc_auth_error), false, null, null);
                    } else if (error instanceof ServerError) {
                        Log.e(TAG, "Server error " + error);
                        showErrorDialog(context, getString(R.string.error_title_server_error),
                                getString(R.string.error_desc_server_error), false, errorMessage, contentBaseUrL);
                    } else if (error instanceof NetworkError) {
                        Log.e(TAG, "Network error " + error);
                        showErrorDialog(context, getString(R.string.error_title_network_error),
                                getString(R.string.error_desc_network_error), false, null, null);
                    } else if (error instanceof ParseError) {
                        Log.e(TAG, "Parser error " + error);
                    }
                }) {
                    // Overrides Volley's JsonRequest content type, which adds a charset parameter,
                    // so the body is sent as plain application/json.
                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }
                };
                requestQueue.add(jsObjRequest);
            }
        }.execute();
    }

    /**
     * Marks onboarding as complete, records the tracker update time in yyyy-MM-dd HH:mm:ss form,
     * opens PrimaryScreenActivity and finishes this activity.
     */
    private void goToHomeScreen(Context mContext) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        prefs.edit().putBoolean("FIRST_LAUNCH", false).apply();
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        prefs.edit().putString("RemoteTrackerLastUpdateDate", sdf.format(cal.getTime())).apply();
        Intent primary = new Intent(this, PrimaryScreenActivity.class);
        primary.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(primary);
        // finish comes before overridePendingTransition so that the slide animation applies to
        // this activity's exit.
        this.finish();
        overridePendingTransition(R.anim.slide_dialog_in_left,
                R.anim.slide_out_left);
    }

    /**
     * Records that the device update failed and caches the first purchase payload so it can be
     * sent again later. It then navigates home whatever the outcome.
     */
    private void saveSubscriptionDetailsToResend(Context context, ArrayList subscriptionDetails) {
        String purchaseInfo = "";
        if (subscriptionDetails.size() > 0) {
            purchaseInfo = subscriptionDetails.get(0).toString();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // updateFailed is set on every call, even when there is no payload to cache.
        prefs.edit().putBoolean("updateFailed", true).apply();
        if (!TextUtils.isEmpty(purchaseInfo)) {
            prefs.edit().putString("subscriptionJSON", purchaseInfo).apply();
        }
        try {
            // An empty payload makes the JSONObject constructor throw, and so does a missing
            // psAutoRenewal key. In both cases the exception is caught and the existing
            // AtuoRenewal value is left unchanged.
            JSONObject metaData = new JSONObject(purchaseInfo);
            // Compares against Boolean.TRUE, so only a JSON boolean true counts. A string "true"
            // takes the false branch.
            if (metaData.get("psAutoRenewal").equals(true)) {
                prefs.edit().remove("AtuoRenewal").apply();
                prefs.edit().putBoolean("AtuoRenewal", true).apply();
            } else {
                prefs.edit().remove("AtuoRenewal").apply();
                prefs.edit().putBoolean("AtuoRenewal", false).apply();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        goToHomeScreen(context);
    }

    /**
     * Sends the entered activation code together with device details to the activation endpoint,
     * and turns the reply into navigation, an attempt-count message or an error dialog.
     */
    private void validateActivationCode(Context context, String activationCode) {
        new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... params) {
                return RMHelper.getUniqueIdentifier(context);
            }

            @Override
            public void onPostExecute(String serial) {
                if (TextUtils.isEmpty(serial)) {
                    return;
                }
                mloadingDots.setVisibility(View.VISIBLE);
                UltimatePrivacyApplication defaultInstance = UltimatePrivacyApplication.getInstance();
                TrackerLibrary trackerLibrary = defaultInstance.getTrackerLibrary();
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                if (!TextUtils.isEmpty(serial)) {
                    // A device identifier equal to unknown, in any case, is not sent. Instead a
                    // non-cancelable dialog is shown that closes the activity.
                    if (!StringUtils.equalsIgnoreCase(serial, "unknown")) {
                        SimpleDateFormat parser = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                        String date = parser.format(new Date());
                        RequestQueue requestQueue = BackgroundHelper.newRequestQueue(context);
                        Map<String, Object> params = new HashMap<>();
                        // The code is trimmed before sending. The validator counted untrimmed
                        // length, so surrounding spaces count toward the 9 to 15 character check.
                        params.put("activationCode", activationCode.trim());
                        params.put("today", date.trim());
                        params.put("deviceDetails", RMHelper.getDeviceDetails());
                        params.put("serialNumber", serial);
                        params.put("timeZoneId", TimeZone.getDefault().getID());
                        params.put("appVersionName", "4.4.6");
                        params.put("forPackageName", "com.quavitec.intelligent.privacy.firewall");
                        params.put("trackerDefinitionVersion", trackerLibrary.subscription.rmSettingVersion);
                        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, "https://accounts.portal.example/prod_api/activateFreemiumDevice/activate", new JSONObject(params),
                                response -> {
                                    try {
                                        if (response != null && response.get("meta") != null) {
                                            // The screen-level dots are hidden only when meta is
                                            // present.
                                            mloadingDots.setVisibility(View.GONE);
                                            JSONObject object = (JSONObject) response.get("meta");
                                            Object result = object.get("result");
                                            // The end date and auto-renewal flag are stored before
                                            // the result is checked, so they are saved even on a
                                            // FAILED reply.
                                            if (object.has("psSubscriptionEndDate") && object.getLong("psSubscriptionEndDate") != 0) {
                                                prefs.edit().putLong("SubscriptionEndDate", object.getLong("psSubscriptionEndDate")).apply();
                                            }
                                            if (object.has("psAutoRenewal") && !TextUtils.isEmpty(object.get("psAutoRenewal").toString())) {
                                                prefs.edit().putBoolean("AtuoRenewal", object.getBoolean("psAutoRenewal")).apply();
                                            }
                                            if ("FAILED".equalsIgnoreCase(result.toString())) {
                                                // The attempt count is parsed from its string form,
                                                // so the server may send it as a number or as a
                                                // numeric string.
                                                int invalidAttemptCount = 0;
                                                if (object.has("INVALID_ATTEMPT_COUNT")) {
                                                    invalidAttemptCount = Integer.valueOf(object.get("INVALID_ATTEMPT_COUNT").toString());
                                                }
                                                if (mActivationCodeLoadingDots != null) {
                                                    mActivationCodeLoadingDots.setVisibility(View.GONE);
                                                }
                                                if (mErrorMessageView != null) {
                                                    mErrorMessageView.setVisibility(View.VISIBLE);
                                                    // At 10 or more attempts a lockout message is shown.
                                                    // Its tail, from a fixed address substring to the
                                                    // end, is made bold and tappable; tapping pre-fills
                                                    // the code field with a fixed prefix, moves the
                                                    // cursor to the end and hides the message.
                                                    if (invalidAttemptCount >= 10) {
                                                        String attemptsExceeded = getString(R.string.activation_attempts_exceeded);
                                                        SpannableString spannableString = new SpannableString(attemptsExceeded);
                                                        int indexOfRedmorphSupport = attemptsExceeded.indexOf("support@veltrano.example");
                                                        spannableString.setSpan(new ClickableSpan() {
                                                            @Override
                                                            public void onClick(@NonNull View view) {
                                                                mActivationCodeText.setText("VELTRANO-11F01110-");
                                                                mActivationCodeText.setSelection(mActivationCodeText.getText().length());
                                                                mErrorMessageView.setVisibility(View.GONE);
                                                            }
                                                        }, indexOfRedmorphSupport,
                                                                attemptsExceeded.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                                        spannableString.setSpan(new StyleSpan(Typeface.BOLD), indexOfRedmorphSupport,
                                                                attemptsExceeded.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                                        mErrorMessageView.setText(spannableString);
                                                        // A ClickableSpan only receives taps when the
                                                        // TextView uses LinkMovementMethod.
                                                        mErrorMessageView.setMovementMethod(LinkMovementMethod.getInstance());
                                                    } else if (invalidAttemptCount > 7) {
                                                        int remainingAttempts = 10 - invalidAttemptCount;
                                                        mErrorMessageView.setText(getResources().getString(R.string.onboarding_error_less_attempts, remainingAttempts));
                                                    } else {
                                                        mErrorMessageView.setText(getResources().getString(R.string.onboarding_error_desc));
                                                    }
                                                }
                                            } else if ("SUCCESS".equalsIgnoreCase(result.toString())) {
                                                goToHomeScreen(context);
                                                Toast.makeText(context, getResources().getString(R.string.activation_code_applied), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }, error -> {
                            // Skipped when the activity is finishing, because the branches below
                            // would show a dialog on a window that is going away.
                            if (isFinishing()) {
                                return;
                            }
                            String errorMessage = null;
                            String contentBaseUrL = null;
                            if (error.networkResponse != null && error.networkResponse.headers != null) {
                                errorMessage = error.networkResponse.headers.get("errorMessage");
                                contentBaseUrL = error.networkResponse.headers.get("errorCode");
                            }
                            if (error instanceof TimeoutError) {
                                Log.e(TAG, "Time out error " + error);
                                // Each branch passes true so the dialog's try-again button
                                // re-submits the code.
                                showErrorDialog(PrivacyProtectedActivity.this, getString(R.string.error_title_timeout),
                                        getString(R.string.error_desc_timeout), true, null, null);
                            } else if (error instanceof NoConnectionError) {
                                Log.e(TAG, "No Connection error " + error);
                                showErrorDialog(PrivacyProtectedActivity.this, getString(R.string.error_title_no_connection),
                                        getString(R.string.error_desc_no_connection), true, null, null);
                            } else if (error instanceof AuthFailureError) {
                                Log.e(TAG, "Authentication Failed " + error);
                                showErrorDialog(PrivacyProtectedActivity.this, getString(R.string.error_title_auth_error),
                                        getString(R.string.error_desc_auth_error), true, null, null);
                            } else if (error instanceof ServerError) {
                                Log.e(TAG, "Server error " + error);
                                showErrorDialog(PrivacyProtectedActivity.this, getString(R.string.error_title_server_error),
                                        getString(R.string.error_desc_server_error), true, errorMessage, contentBaseUrL);
                            } else if (error instanceof NetworkError) {
                                Log.e(TAG, "Network error " + error);
                                showErrorDialog(PrivacyProtectedActivity.this, getString(R.string.error_title_network_error),
                                        getString(R.string.error_desc_network_error), true, null, null);
                            } else if (error instanceof ParseError) {
                                Log.e(TAG, "Parser error " + error);
                            }
                        }) {
                            @Override
                            public String getBodyContentType() {
                                return "application/json";
                            }
                        };
                        // 60-second initial timeout with 2 retries. Volley grows the timeout by
                        // the current timeout times the multiplier on each retry, so the attempts
                        // wait up to 60, 120 and 240 seconds.
                        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 2, 1f));
                        requestQueue.add(jsObjRequest);
                    } else {
                        if (isFinishing()) {
                            return;
                        }
                        // Reached only for an unknown device identifier. The dialog cannot be
                        // dismissed except through OKAY, which also finishes the activity.
                        AlertDialog.Builder builder = new AlertDialog.Builder(PrivacyProtectedActivity.this);
                        builder.setTitle(getString(R.string.error_title_for_unknown_serial));
                        builder.setMessage(getString(R.string.error_desc_for_unknown_serial));
                        builder.setPositiveButton("OKAY", (dialog, which) -> {
                            dialog.dismiss();
                            finish();
                        });
                        builder.setCancelable(false);
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                        // getButton returns the button only after the dialog is shown, which is
                        // why the colouring comes after show.
                        Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        positiveButton.setTextColor(context.getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
                    }
                }
            }
        }.execute();
    }
}
