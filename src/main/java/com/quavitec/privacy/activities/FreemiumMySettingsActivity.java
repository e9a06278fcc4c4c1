/*
 * Shows and drives the freemium edition's settings screen: tracker and profile definition status,
 * a switch for automatic weekly tracker updates, subscription and trial details, and redemption of
 * an activation code. Most actions follow one path. An AsyncTask fetches the device serial number
 * off the main thread, then a Retrofit or Volley call goes to the backend. Its callback updates
 * SharedPreferences and views, or hands a download to RemoteTrackerDefinitionService or
 * RemoteProfileDefinitionService. The default SharedPreferences file is the shared state, and
 * other components change it and reach this screen through the preference listener and EventBus.
 * onCreate must bind views before loadUIComponents runs, and onStart queues the profile-metadata
 * and trial messages that MySettingsHandler later runs on the main looper.
 */
package com.quavitec.privacy.activities;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import co.ceryle.radiorealbutton.BackgroundHelper;

import com.android.tools.r8.GeneratedOutlineSupport;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.eyalbira.loadingdots.LoadingDots;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.quavitec.intelligent.privacy.sentinel.abstracts.ActivationPortalInterface;
import com.quavitec.intelligent.privacy.sentinel.enums.firewall.ActivationOrderSubscriptionTypes;
import com.quavitec.intelligent.privacy.sentinel.enums.firewall.ActivationSource;
import com.quavitec.intelligent.privacy.sentinel.enums.firewall.TrialStatus;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.DevicePhase;
import com.quavitec.intelligent.privacy.sentinel.enums.workers.AppProfileWorkerCommand;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.models.containers.TrafficControllerAttributes;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileVersionMeta;
import com.quavitec.privacy.R;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.constants.DefinitionUpdateCategories;
import com.quavitec.privacy.events.AppProfileServiceToMySettingsEvent;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.containers.TrackerLibrary;
import com.quavitec.privacy.receivers.RemoteTrackerDefinitionReceiver;
import com.quavitec.privacy.services.AppProfileJobIntentService;
import com.quavitec.privacy.services.RemoteProfileDefinitionService;
import com.quavitec.privacy.services.RemoteTrackerDefinitionService;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;
import com.quavitec.privacy.utils.blocker.Util;
import com.quavitec.privacy.validators.TextValidator;

import java.io.File;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Registered as a SharedPreferences listener and as an EventBus subscriber only between onStart
 * and onStop, so preference changes and events that arrive while the screen is stopped do not
 * reach it.
 */
@SuppressWarnings({"ALL", "Guava"})
public class FreemiumMySettingsActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    // The three int constants are Message.what codes for MySettingsHandler. onDestroy removes any
    // of them still pending, so a new code must be added to both the switch in handleMessage and
    // the removal list in onDestroy.
    public static final int CHECK_LATEST_PROFILE = 1608;
    public static final int UPDATE_TRIAL_PERIOD_UI = 2039;
    public static final int UPDATE_PROFILE_METADATA_ON_SCREEN = 1609;
    public static final String TAG = FreemiumMySettingsActivity.class.getName();
    public Calendar calendar = Calendar.getInstance();
    public DateFormat formatter = new SimpleDateFormat("dd/MMM/yyyy", Locale.getDefault());
    public String subscriptionType;
    public CoordinatorLayout mCoordinatorLayout;
    public SwitchCompat switchTrackerDefUpdate;
    // Created in onCreate on the main looper and used by onStart and onDestroy. It must exist
    // before onStart runs, because queue is called on it there.
    public volatile MySettingsHandler mySettingsHandler;
    public TextView mCurrentTrackerVersion;
    public TextView mTrackerDefinitionLastUpdatedDate;
    public LinearLayout linearLayoutManageSubscriptions;
    public TextView mProfileLastUpdatedDate;
    public ImageView mRefreshTrackerDefinition;
    public ImageView mRefreshProfileDefinition;
    public LoadingDots mLoadingDots;
    public Button btnRedeemCode;
    public TextView textStatusValue;
    public TextView textPlanLabel;
    public TextView textPlanValue;
    public TextView textRenewDateValue;
    public TextView textStatusLabel;
    public TextView textRenewLabel;
    public TextView textExpiryLabel;
    public TextView textExpiryDateValue;
    public Button btnSelectPlan;
    public Button btnManageSubscription;
    public TextView textManageSubscriptions;
    public String validatedSource;
    public TextView mCurrentProfileVersion;
    // Mirrors the RemoteTrackerUpdatePreference key. loadUIComponents reads it first, and
    // onSharedPreferenceChanged updates it when the key changes. It decides the switch's initial
    // state.
    public boolean trackerDefAutoUpdate;
    // The three fields from here to mActivationCodeLoadingDots stay null until
    // showActivationCodeDialog binds them to the dialog's views. The request callbacks and
    // showErrorDialog null-check them for that reason.
    public EditText mActivationCodeText;
    public TextView mErrorMessageView;
    public LoadingDots mActivationCodeLoadingDots;
    // Trial views are bound at the end of onCreate, after loadUIComponents has run. They are only
    // touched by the UPDATE_TRIAL_PERIOD_UI message, which onStart queues later.
    public LinearLayout mTrialPeriodLayout;
    public TextView mTextDaysLeft;
    public TextView mTrialDaysLeftValue;
    public Button mBuyFullVersion;
    public TextView text_trial_version_expiry;

    // Sets the switch's state from trackerDefAutoUpdate without firing the change listener.
    // Removing the listener first means the setChecked calls cannot schedule, cancel or rewrite
    // preferences. When auto-update is on but checkForAlarm finds no pending broadcast, the weekly
    // alarm is scheduled again, for example after the alarm was lost.
    private void initialiseSwitchControls(Context mContext) {
        switchTrackerDefUpdate.setOnCheckedChangeListener(null);
        if (trackerDefAutoUpdate) {
            switchTrackerDefUpdate.setChecked(true);

            if (!checkForAlarm(mContext)) {
                scheduleTrackerDefinitionUpdate(mContext, DefinitionUpdateCategories.SCHEDULE_FOR_LATER);
            }
        } else {
            switchTrackerDefUpdate.setChecked(false);
        }

        setDefaultColorsForSwitch();

    }

    // Thumb tint is always the same colour list. Track tint depends on the current checked state,
    // so this must run after every change to the switch for the track colour to match it.
    private void setDefaultColorsForSwitch() {
        switchTrackerDefUpdate.setThumbTintList(getResources().getColorStateList(R.color.thumbcolorsfor_my_settings, null));
        switchTrackerDefUpdate.setTrackTintList(switchTrackerDefUpdate.isChecked() ? getResources().getColorStateList(R.color.color_redmorph_red_primary_warm, null) : getResources().getColorStateList(R.color.live_view_text_warm_grey, null));
    }

    // Wires the settings screen once views are bound. It starts a background refresh of backend
    // attributes, reads the auto-update preference, and sets the switch before its listener is
    // attached, so the first setChecked causes no side effects. It then hides the renew, expiry
    // and redeem views, which later callbacks may show again, and attaches the click listeners.
    // The captured sharedPreferences is the default preferences file shared with the rest of the
    // app.
    private void loadUIComponents(Context mContext) {
        getLatestAttributesFromBackend(mContext);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);


        trackerDefAutoUpdate = sharedPreferences.getBoolean("RemoteTrackerUpdatePreference", false);

        initialiseSwitchControls(FreemiumMySettingsActivity.this);

        textRenewLabel.setVisibility(View.GONE);
        textRenewDateValue.setVisibility(View.GONE);
        textExpiryLabel.setVisibility(View.GONE);
        textExpiryDateValue.setVisibility(View.GONE);

        btnRedeemCode.setVisibility(View.GONE);


        // Switching on schedules the weekly alarm through a backend check, and switching off
        // cancels it. Either way the new state is saved, the track colour and last-updated text
        // are refreshed, and backend attributes are fetched again.
        switchTrackerDefUpdate.setOnCheckedChangeListener((button, isChecked) -> {
            if (!isChecked) {

                cancelAlarm(mContext);
                sharedPreferences.edit().putBoolean("RemoteTrackerUpdatePreference", isChecked).apply();

            } else {
                scheduleTrackerDefinitionUpdate(mContext, DefinitionUpdateCategories.SCHEDULE_FOR_LATER);
                sharedPreferences.edit().putBoolean("RemoteTrackerUpdatePreference", isChecked).apply();
            }

            setDefaultColorsForSwitch();

            setLastUpdatedTime(sharedPreferences);

            getLatestAttributesFromBackend(mContext);

        });

        // The payload step below is reached only when the trial flag is absent or false, the
        // stored trialStatus is not EXPIRED (compared without regard to case), and the validated
        // source is none of the listed activation sources.
        if (!sharedPreferences.contains("isTrialPeriodActivated") || !sharedPreferences.getBoolean("isTrialPeriodActivated", true)) {

            //check if trial status is not expired
            if (!TrialStatus.EXPIRED.toString().equalsIgnoreCase(sharedPreferences.getString("trialStatus", ""))) {

                if (!"ACTIVATION_PORTAL".equalsIgnoreCase(sharedPreferences.getString("ValidatedSource", "")) && !"SPECIALS".equalsIgnoreCase(sharedPreferences.getString("ValidatedSource", ""))) {

                    if (!"PAYU_MONEY".equalsIgnoreCase(sharedPreferences.getString("ValidatedSource", "")) && !"PAYU_MONEY".equalsIgnoreCase(sharedPreferences.getString("RAZORPAY", ""))) {
                        fetchPayloadInfoAndUpdateServer();
                    }
                }
            }
        }

        setCurrentTrackerDetails(sharedPreferences);

        // When DISABLE_TRACKER_DEFINITION is set, which happens after a successful download event,
        // no request is made. The button is dimmed, a latest-definition toast appears after 500
        // ms, and the button is re-enabled after 20 s. Otherwise the button stays disabled until
        // the RUN_IT_NOW response, a failure or the download event re-enables it.
        mRefreshTrackerDefinition.setOnClickListener(view -> {
            if (Util.isConnected(mContext)) {
                if (sharedPreferences.getBoolean("DISABLE_TRACKER_DEFINITION", false)) {

                    mRefreshTrackerDefinition.setClickable(false);
                    mRefreshTrackerDefinition.setAlpha(0.5f);
                    new Handler().postDelayed(() -> {
                        Toast.makeText(mContext, mContext.getString(R.string.using_latest_tracker_definition), Toast.LENGTH_LONG).show();
                    }, 500);
                    new Handler().postDelayed(() -> {
                        mRefreshTrackerDefinition.setClickable(true);
                        mRefreshTrackerDefinition.setAlpha(1.0f);

                    }, 20000);
                } else {
                    mRefreshTrackerDefinition.setClickable(false);
                    mRefreshTrackerDefinition.setAlpha(0.5f);
                    scheduleTrackerDefinitionUpdate(mContext, DefinitionUpdateCategories.RUN_IT_NOW);

                }
            } else {
                Snackbar.make(mCoordinatorLayout, mContext.getString(R.string.no_internet_connection), Snackbar.LENGTH_LONG).show();
            }

        });
        // The profile refresh button is dimmed for a fixed 32 s whatever the outcome of the
        // request. Repeated taps within that window therefore cannot start overlapping profile
        // checks.
        mRefreshProfileDefinition.setOnClickListener(view -> {
            if (Util.isConnected(mContext)) {
                mRefreshProfileDefinition.setClickable(false);
                mRefreshProfileDefinition.setAlpha(0.5f);
                new Handler().postDelayed(() -> {
                    mRefreshProfileDefinition.setClickable(true);
                    mRefreshProfileDefinition.setAlpha(1.0f);
                }, 32000);
                scheduleProfileDefinitionUpdate(mContext);


            } else {
                Snackbar.make(mCoordinatorLayout, mContext.getString(R.string.no_internet_connection), Snackbar.LENGTH_LONG).show();
            }
        });

        // Both locals shadow the fields of the same name and are captured by the click listener.
        // The listener therefore uses the values read here, not values stored later.
        String subscriptionType = sharedPreferences.getString("SubscriptionType", "");
        String validatedSource = sharedPreferences.getString("ValidatedSource", "");
        // Managing a subscription is offered only when the plan is not device-lifetime and
        // isPlayStore accepts the stored source. In every other case the whole
        // manage-subscriptions section is hidden.
        if (!ActivationOrderSubscriptionTypes.DEVICE_LIFETIME.getSubscriptionTitle().equals(subscriptionType) && ActivationSource.isPlayStore(validatedSource)) {
            btnManageSubscription.setOnClickListener(view -> {


                // Only the monthly and yearly titles open the store's subscription page, each with
                // its own SKU. For any other title nothing is launched, but the transition
                // animation is still applied.
                if (ActivationOrderSubscriptionTypes.MONTHLY.getSubscriptionTitle().equals(subscriptionType)) {
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + "com.quavitec.intelligent.privacy.firewall.subs.monthly.may19" + "&package=" + "com.quavitec.intelligent.privacy.firewall")));
                } else if (ActivationOrderSubscriptionTypes.YEARLY.getSubscriptionTitle().equals(subscriptionType)) {
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/account/subscriptions?sku=" + "com.quavitec.intelligent.privacy.firewall.subs.yearly.may19" + "&package=" + "com.quavitec.intelligent.privacy.firewall")));
                }
                overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
            });
        } else {

            textManageSubscriptions.setVisibility(View.GONE);
            linearLayoutManageSubscriptions.setVisibility(View.GONE);

        }


        btnRedeemCode.setOnClickListener(view -> showActivationCodeDialog());
    }

    // Refreshes device activation parameters from the backend. The serial number is read off the
    // main thread. onPostExecute then builds the request on the main thread, and Retrofit delivers
    // the callbacks there, so views can be changed directly. If the serial number is empty,
    // nothing is sent and the loading dots stay as they were.
    private void getLatestAttributesFromBackend(Context mContext) {


        new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... voids) {
                return RMHelper.getUniqueIdentifier(mContext);
            }

            @Override
            public void onPostExecute(String serialNumber) {

                if (TextUtils.isEmpty(serialNumber)) {
                    return;
                }
                mLoadingDots.setVisibility(View.VISIBLE);

                UltimatePrivacyApplication mUltimatePrivacyApplication = UltimatePrivacyApplication.getInstance();

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

                final TrackerLibrary trackerLibrary = mUltimatePrivacyApplication.getTrackerLibrary();

                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://csi.exampleco.example/api/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();


                String defaultTimeZone = TimeZone.getDefault().getID();
                ActivationPortalInterface activationPortalInterface = retrofit.create(ActivationPortalInterface.class);

                // The request body carries package name, serial number, app version, the tracker
                // library's rmSettingVersion and the device's time-zone ID, for example a zone
                // such as Europe/Paris.
                TrafficControllerAttributes trafficControllerAttributes = new TrafficControllerAttributes();

                trafficControllerAttributes.setPackageName("com.quavitec.intelligent.privacy.firewall");
                trafficControllerAttributes.setSerialNumber(serialNumber);
                trafficControllerAttributes.setAppVersionName("4.4.6");
                //pass the tracker defintion version here
                trafficControllerAttributes.setTrackerDefinitionVersion(trackerLibrary.subscription.rmSettingVersion);
                trafficControllerAttributes.setTimeZoneId(defaultTimeZone);

                Call<String> callToFetchAttributes = activationPortalInterface.getTrafficControllerAttribute(trafficControllerAttributes);

                callToFetchAttributes.enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                        // The body is converted with String.valueOf, so a missing body becomes the
                        // text "null". Gson parses that to a null object, which takes the toast
                        // branch below instead of throwing.
                        String responseString = String.valueOf(response.body());
                        Gson gson = new Gson();

                        TrafficControllerAttributes mTrafficControllerAttributesFromBE = gson.fromJson(responseString, TrafficControllerAttributes.class);
                        if (mTrafficControllerAttributesFromBE == null) {
                            Toast.makeText(mContext, "ErrCode 1000000553: Failed to retrieve tracker update parameters from server. Please contact Exampleco.", Toast.LENGTH_LONG).show();
                        } else {

                            // Hands the backend attributes to RMHelper to store with the shared
                            // preferences before the plan views are adjusted.
                            RMHelper.setDeviceActivationParameters(FreemiumMySettingsActivity.this, mTrafficControllerAttributesFromBE, sharedPreferences);

                            ActivationOrderSubscriptionTypes subscriptionTypes = mTrafficControllerAttributesFromBE.getSubscriptionType();


                            // Plan and expiry views change only when the backend returned a
                            // subscription type. In the FREEMIUM device phase the plan value is
                            // hidden. In any other phase the plan is shown as Device lifetime,
                            // whatever the returned type is.
                            if (subscriptionTypes != null) {

                                String currentDevicePhase = sharedPreferences.getString("devicePhase", "");
                                if (DevicePhase.FREEMIUM.getKey().equals(currentDevicePhase)) {
                                    textPlanValue.setVisibility(View.GONE);
                                } else {
                                    textPlanLabel.setVisibility(View.VISIBLE);
                                    textPlanValue.setVisibility(View.VISIBLE);
                                    textPlanValue.setText("Device lifetime");
                                }
                                textExpiryLabel.setVisibility(View.GONE);
                                textExpiryDateValue.setVisibility(View.GONE);

                            }
                            // The loading dots are hidden only on a parsed response. After a null
                            // result or a network failure they keep the visibility set before the
                            // call.
                            mLoadingDots.setVisibility(View.GONE);
                        }

                    }

                    @Override
                    public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                        // A network failure is only logged, and the screen keeps its previous
                        // values.
                        t.printStackTrace();
                    }
                });
            }
        }.execute();

    }

    private void fetchPayloadInfoAndUpdateServer() {
    }

    // Shows the stored TrackerDefinitionVersion, or "2.0.4" when the key is missing or empty, and
    // then the last-updated line. The empty check is needed because getString's default applies
    // only when the key is missing, not when it holds an empty string.
    private void setCurrentTrackerDetails(SharedPreferences sharedPreferences) {

        if (TextUtils.isEmpty(sharedPreferences.getString("TrackerDefinitionVersion", ""))) {
            mCurrentTrackerVersion.setText(getString(R.string.current_tracker_version, "2.0.4"));
        } else {
            mCurrentTrackerVersion.setText(getString(R.string.current_tracker_version, sharedPreferences.getString("TrackerDefinitionVersion", "2.0.4")));

        }
        setLastUpdatedTime(sharedPreferences);

    }

    // Leaves the previous text in place when no update date has been stored. The date is stored in
    // yyyy-MM-dd HH:mm:ss format, for example 2020-01-31 14:05:00.
    private void setLastUpdatedTime(SharedPreferences defaultSharedPreferences) {
        String lastUpdate = defaultSharedPreferences.getString("RemoteTrackerLastUpdateDate", "");
        if (!TextUtils.isEmpty(lastUpdate)) {
            mTrackerDefinitionLastUpdatedDate.setText(getString(R.string.last_updated_on, lastUpdate));
        }
    }

    // Starts RemoteTrackerDefinitionService with the URL from the backend attributes. The fixed
    // data URI marks the intent as a download request. The download result arrives later as a
    // TrackerLibrary event handled by onMessageEvent.
    private void runTrackerDefinitionUpdate(final TrafficControllerAttributes trafficControllerAttributes, final Context mContext) {
        Intent intentToRemoteTrackerService = new Intent(mContext, RemoteTrackerDefinitionService.class);
        intentToRemoteTrackerService.setData(Uri.parse("DownloadRemoteTrackerDefinition"));
        intentToRemoteTrackerService.putExtra("trackerUrl", trafficControllerAttributes.getTrackerUrl());
        mContext.startService(intentToRemoteTrackerService);
    }

    // Asks the backend for the tracker attributes of this device and then acts according to the
    // category. SCHEDULE_FOR_LATER passes them to periodicTrackerDefinitionUpdate to decide on the
    // weekly alarm. RUN_IT_NOW compares versions and either downloads straight away or only stamps
    // the date. Every branch that does not start a download re-enables the refresh button, so it
    // cannot stay disabled.
    private void scheduleTrackerDefinitionUpdate(final Context mContext, final DefinitionUpdateCategories definitionUpdateCategories) {

        new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... voids) {
                return RMHelper.getUniqueIdentifier(mContext);
            }

            @Override
            public void onPostExecute(String serialNumber) {

                if (TextUtils.isEmpty(serialNumber)) {
                    return;
                }

                UltimatePrivacyApplication mUltimatePrivacyApplication = UltimatePrivacyApplication.getInstance();
                final TrackerLibrary trackerLibrary = mUltimatePrivacyApplication.getTrackerLibrary();
                final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://accounts.exampleco.example/prod_api/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();

                String defaultTimeZone = TimeZone.getDefault().getID();
                ActivationPortalInterface activationPortalInterface = retrofit.create(ActivationPortalInterface.class);

                // The query form of the attributes call, sending the same values as the body form
                // in getLatestAttributesFromBackend. Retrofit converts the response straight into
                // TrafficControllerAttributes.
                Call<TrafficControllerAttributes> callToFetchAttributes = activationPortalInterface.getTrafficControllerAttributeForType("com.quavitec.intelligent.privacy.firewall", serialNumber, "4.4.6",
                        trackerLibrary.subscription.rmSettingVersion, defaultTimeZone);

                callToFetchAttributes.enqueue(new Callback<TrafficControllerAttributes>() {
                    @Override
                    public void onResponse(@NonNull Call<TrafficControllerAttributes> call, @NonNull Response<TrafficControllerAttributes> response) {


                        TrafficControllerAttributes mTrafficControllerAttributesFromBE = response.body();

                        if (mTrafficControllerAttributesFromBE == null) {
                            Toast.makeText(mContext, "ErrCode 1000000554: Failed to retrieve tracker update parameters from server. Please contact Exampleco.", Toast.LENGTH_LONG).show();
                            mRefreshTrackerDefinition.setClickable(true);
                            mRefreshTrackerDefinition.setAlpha(1.0f);
                        } else {

                            // Only the two categories are handled. After either one, the
                            // attributes are stored through RMHelper and the loading dots are
                            // hidden.
                            switch (definitionUpdateCategories) {
                                case SCHEDULE_FOR_LATER:

                                    periodicTrackerDefinitionUpdate(mTrafficControllerAttributesFromBE, mContext);

                                    break;
                                case RUN_IT_NOW:
                                    // tracker_list.json in the app's private files directory is
                                    // the downloaded tracker definition. If it is missing, the
                                    // download starts whatever the stored version is.
                                    File newTrackerFile = new File(getApplicationContext().getFilesDir(), "tracker_list.json");
                                    String defaultTrackerVersion = "2.0.4";

                                    String currentTrackerVersion = sharedPreferences.getString("TrackerDefinitionVersion", defaultTrackerVersion);


                                    // A download starts when the tracker file is missing or the
                                    // stored version is older than the server's actual tracker
                                    // version. The refresh button stays disabled in that case
                                    // until the RemoteTrackerDownloadIsSuccessful event re-enables
                                    // it.
                                    if (!newTrackerFile.exists() || (currentTrackerVersion != null && Util.compareVersions(currentTrackerVersion, mTrafficControllerAttributesFromBE.getActualTrackerVersion()) < 0)) {
                                        Toast.makeText(mContext, getResources().getString(R.string.updating_tracker_definition_text), Toast.LENGTH_LONG).show();

                                        runTrackerDefinitionUpdate(mTrafficControllerAttributesFromBE, mContext);
                                    } else {
                                        // The equality test uses String.compareTo against
                                        // getTrackerVersion, not the actual tracker version used
                                        // above, so only identical strings count as the latest.
                                        // For example, a stored "2.0.4" against "2.0.4" shows the
                                        // toast, while against "2.0.5" it takes the else branch.
                                        if (currentTrackerVersion == null || currentTrackerVersion.compareTo(mTrafficControllerAttributesFromBE.getTrackerVersion()) == 0) {
                                            Toast.makeText(FreemiumMySettingsActivity.this, mContext.getString(R.string.using_latest_tracker_definition), Toast.LENGTH_LONG).show();

                                            Calendar calendar = Calendar.getInstance();
                                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                            String strDate2 = simpleDateFormat.format(calendar.getTime());
                                            sharedPreferences.edit().putString("RemoteTrackerLastUpdateDate", strDate2).apply();
                                            if (!TextUtils.isEmpty(strDate2)) {
                                                mTrackerDefinitionLastUpdatedDate.setText(getString(R.string.last_updated_on, strDate2));
                                            }
                                            mRefreshTrackerDefinition.setClickable(true);
                                            mRefreshTrackerDefinition.setAlpha(1.0f);

                                        } else {
                                            // Records the server's tracker version and the current
                                            // time without downloading anything. The version label
                                            // is then refreshed from preferences, falling back to
                                            // "2.0.4".
                                            Toast.makeText(mContext, getResources().getString(R.string.updating_tracker_definition_text), Toast.LENGTH_SHORT).show();
                                            sharedPreferences.edit().putString("TrackerDefinitionVersion", mTrafficControllerAttributesFromBE.getTrackerVersion()).apply();
                                            Calendar calendar = Calendar.getInstance();
                                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                            String strDate2 = simpleDateFormat.format(calendar.getTime());
                                            sharedPreferences.edit().putString("RemoteTrackerLastUpdateDate", strDate2).apply();
                                            if (!TextUtils.isEmpty(strDate2)) {
                                                mTrackerDefinitionLastUpdatedDate.setText(getString(R.string.last_updated_on, strDate2));
                                            }
                                            mRefreshTrackerDefinition.setClickable(true);
                                            mRefreshTrackerDefinition.setAlpha(1.0f);
                                            mCurrentTrackerVersion.setText(getString(R.string.current_tracker_version, sharedPreferences.getString("TrackerDefinitionVersion", "2.0.4")));
                                        }
                                    }
                                    break;
                            }

                            RMHelper.setDeviceActivationParameters(FreemiumMySettingsActivity.this, mTrafficControllerAttributesFromBE, sharedPreferences);
                            mLoadingDots.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<TrafficControllerAttributes> call, @NonNull Throwable t) {
                        t.printStackTrace();
                        mRefreshTrackerDefinition.setClickable(true);
                        mRefreshTrackerDefinition.setAlpha(1.0f);
                    }
                });

            }
        }.execute();

    }

    // Rebuilds the same broadcast PendingIntent as the scheduling code: same receiver, same action
    // and request code 67946. Extras do not count when PendingIntents are matched, so this one
    // matches the scheduled alarm. FLAG_UPDATE_CURRENT creates it if none exists. Cancelling the
    // PendingIntent as well as the alarm makes checkForAlarm's FLAG_NO_CREATE lookup return null
    // afterwards.
    private void cancelAlarm(final Context mContext) {
        Intent intent = new Intent(mContext, RemoteTrackerDefinitionReceiver.class);
        intent.setAction("com.quavitec.privacy.DOWNLOAD_TRACKER_DEFINITION");
        PendingIntent sender = PendingIntent.getBroadcast(mContext, 67946, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(ALARM_SERVICE);
        alarmManager.cancel(sender);
        if (sender != null) {
            sender.cancel();
        }
    }

    // Reports whether a matching broadcast PendingIntent still exists, using the receiver, action
    // and request code 67946 that the scheduling code uses. A change to any of these in one place
    // breaks the match.
    private boolean checkForAlarm(final Context context) {
        boolean canAlarmSetted = false;
        Intent intent = new Intent(context, RemoteTrackerDefinitionReceiver.class);
        intent.setAction("com.quavitec.privacy.DOWNLOAD_TRACKER_DEFINITION");
        // FLAG_NO_CREATE returns null when no matching alarm intent exists
        PendingIntent sender = PendingIntent.getBroadcast(context, 67946, intent,
                PendingIntent.FLAG_NO_CREATE);
        if (sender != null) {
            canAlarmSetted = true;
        }

        return canAlarmSetted;
    }


    // The AsyncTask does no background work. It only defers the decision to onPostExecute on the
    // main thread, where views are updated.
    @SuppressLint("StaticFieldLeak")
    private void periodicTrackerDefinitionUpdate(final TrafficControllerAttributes mTrafficControllerAttributesFromBE, final Context mContext) {

        final SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... voids) {
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {

                String defaultTrackerVersion = "2.0.4";
                String currentTrackerVersion = mSharedPreferences.getString("TrackerDefinitionVersion", defaultTrackerVersion);

                // The version check compares the dot-separated parts numerically. An alarm is set
                // only when the stored version (defaulting to 2.0.4) is older than the server's
                // tracker version.
                if (currentTrackerVersion != null && Util.compareVersions(currentTrackerVersion, mTrafficControllerAttributesFromBE.getTrackerVersion()) < 0) {
                    // The alarm fires the download broadcast with the tracker URL as an extra. It
                    // starts at the current elapsed time and repeats about every 7 days, that is
                    // 604,800,000 ms. ELAPSED_REALTIME does not wake the device, so a delivery can
                    // wait until the device is awake.
                    Intent alarmIntent = new Intent(mContext, RemoteTrackerDefinitionReceiver.class);
                    alarmIntent.setAction("com.quavitec.privacy.DOWNLOAD_TRACKER_DEFINITION");
                    alarmIntent.putExtra("trackerUrl", mTrafficControllerAttributesFromBE.getTrackerUrl());
                    // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent, so a
                    // rescheduled alarm carries the newest tracker URL.
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 67946, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager manager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                    manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                            SystemClock.elapsedRealtime(),
                            TimeUnit.DAYS.toMillis(7), pendingIntent);

                } else {

                    // The stored version is not older than the server's, so no alarm is set. The
                    // server version and the current time are recorded, and both labels are
                    // refreshed.
                    mSharedPreferences.edit().putString("TrackerDefinitionVersion", mTrafficControllerAttributesFromBE.getTrackerVersion()).apply();
                    Calendar calendar = Calendar.getInstance();
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    String strDate2 = simpleDateFormat.format(calendar.getTime());
                    mSharedPreferences.edit().putString("RemoteTrackerLastUpdateDate", strDate2).apply();
                    if (!TextUtils.isEmpty(strDate2)) {
                        mTrackerDefinitionLastUpdatedDate.setText(getString(R.string.last_updated_on, strDate2));
                    }
                    mCurrentTrackerVersion.setText(getString(R.string.current_tracker_version, mSharedPreferences.getString("TrackerDefinitionVersion", "2.0.4")));

                }
            }
        }.execute();


    }


    // Same flow as the tracker check, but with the package name ending in .profile.definition. In
    // this response the server's tracker version and tracker URL fields carry the profile's
    // version and download URL.
    private void scheduleProfileDefinitionUpdate(final Context mContext) {


        new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... voids) {
                return RMHelper.getUniqueIdentifier(mContext);
            }

            @Override
            public void onPostExecute(String serialNumber) {

                if (TextUtils.isEmpty(serialNumber)) {
                    return;
                }

                UltimatePrivacyApplication mUltimatePrivacyApplication = UltimatePrivacyApplication.getInstance();
                final TrackerLibrary trackerLibrary = mUltimatePrivacyApplication.getTrackerLibrary();
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl("https://accounts.exampleco.example/prod_api/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();

                String defaultTimeZone = TimeZone.getDefault().getID();
                ActivationPortalInterface activationPortalInterface = retrofit.create(ActivationPortalInterface.class);

                Call<TrafficControllerAttributes> callToFetchAttributes = activationPortalInterface.getTrafficControllerAttributeForType("com.quavitec.intelligent.privacy.firewall.profile.definition", serialNumber, "4.4.6",
                        trackerLibrary.subscription.rmSettingVersion, defaultTimeZone);

                callToFetchAttributes.enqueue(new Callback<TrafficControllerAttributes>() {
                    @Override
                    public void onResponse(@NonNull Call<TrafficControllerAttributes> call, @NonNull Response<TrafficControllerAttributes> response) {


                        TrafficControllerAttributes mTrafficControllerAttributesFromBE = response.body();

                        if (mTrafficControllerAttributesFromBE == null) {
                            Toast.makeText(mContext, "ErrCode 1000000551: Failed to retrieve tracker update parameters from server. Please contact Exampleco.", Toast.LENGTH_LONG).show();
                        } else {


                            try {
                                String trackerVersion = mTrafficControllerAttributesFromBE.getTrackerVersion();

                                // The installed profile's version comes from the first row of the
                                // app-profile version table. A database error is caught below and
                                // only logged, so no toast is shown in that case.
                                AppProfileVersionMeta appProfileVersionMeta = (AppProfileVersionMeta) AppProfileDatabaseHelper.getHelper(mContext).getAppProfileVersionMetaDao().queryBuilder().queryForFirst();
                                String appProfileVersion = appProfileVersionMeta.getProfileVersion();
                                // Profile versions are compared part by part, numerically.
                                // Newer on the server means download, equal means toast, and a
                                // newer local version does nothing.
                                if (Util.compareVersions(appProfileVersion, trackerVersion) < 0) {
                                    Toast.makeText(mContext, mContext.getString(R.string.updating_profile_definition_text), Toast.LENGTH_LONG).show();
                                    downloadAndApplyNewProfileDefinition(mContext, mTrafficControllerAttributesFromBE);


                                } else if (appProfileVersion.compareTo(trackerVersion) == 0) {
                                    Toast.makeText(mContext, mContext.getString(R.string.using_latest_profile_definition), Toast.LENGTH_LONG).show();
                                }


                            } catch (SQLException e) {
                                e.printStackTrace();
                            }

                        }

                    }

                    @Override
                    public void onFailure(@NonNull Call<TrafficControllerAttributes> call, @NonNull Throwable t) {
                        t.printStackTrace();
                    }
                });

            }
        }.execute();

    }

    // Passes the returned URL to RemoteProfileDefinitionService under profileUrl, asking it to
    // apply the profile in foreground mode. The service is started from the activity, not from
    // mContext.
    private void downloadAndApplyNewProfileDefinition(Context mContext, TrafficControllerAttributes mTrafficControllerAttributesFromBE) {

        Intent serviceIntent = new Intent(mContext, RemoteProfileDefinitionService.class);
        serviceIntent.putExtra("profileUrl", mTrafficControllerAttributesFromBE.getTrackerUrl());
        serviceIntent.putExtra("profileApplyMode", "foreground");
        startService(serviceIntent);

    }

    // Opens the activation-code dialog. Nothing happens while the activity is finishing, so a
    // dialog is never attached to a closing window. The dialog's views are looked up only after
    // show(), because before that the layout given to setView has not been inflated and
    // findViewById would return null.
    private void showActivationCodeDialog() {
        if (isFinishing()) {
            return;
        }
        AlertDialog mSetUpKeyEntryDialog = new MaterialAlertDialogBuilder(FreemiumMySettingsActivity.this)
                .setView(R.layout.dialog_activate_activation_code)
                .create();
        mSetUpKeyEntryDialog.setCancelable(true);
        mSetUpKeyEntryDialog.show();


        TextView setUpKeyTitle = mSetUpKeyEntryDialog.findViewById(R.id.text_enterActivationCodeText);
        mActivationCodeText = mSetUpKeyEntryDialog.findViewById(R.id.editText_activationCode);
        Button proceedButton = mSetUpKeyEntryDialog.findViewById(R.id.button_proceed);
        mActivationCodeLoadingDots = mSetUpKeyEntryDialog.findViewById(R.id.loadingDots_activateCode);
        mErrorMessageView = mSetUpKeyEntryDialog.findViewById(R.id.textView_errorMsg);
        mErrorMessageView.setVisibility(View.GONE);
        FreemiumMySettingsActivity mContext = FreemiumMySettingsActivity.this;

        Typeface appNameTypeFace = ResourcesCompat.getFont(mContext, R.font.rubik_medium);
        setUpKeyTitle.setTypeface(appNameTypeFace);
        proceedButton.setTypeface(appNameTypeFace);

        // The proceed button starts disabled. An empty field is outside the 9 to 15 character
        // range that the validator below enforces.
        proceedButton.setAlpha(0.5f);
        proceedButton.setEnabled(false);

        // Enable the proceed button only for codes of 9 to 15 characters
        mActivationCodeText.addTextChangedListener(new TextValidator(mActivationCodeText) {
            @Override
            public void validate(TextView textView, String text) {
                //reset error message
                if (!TextUtils.isEmpty(text)) {
                    if (mErrorMessageView.getVisibility() == View.VISIBLE) {
                        mErrorMessageView.setVisibility(View.GONE);
                    }
                }
                // The length check uses the untrimmed text. For example, 8 characters keep the
                // button disabled, 9 or 15 enable it, and 16 disables it again.
                if (!TextUtils.isEmpty(text) && (text.length() >= 9) && (text.length() <= 15)) {
                    proceedButton.setAlpha(1.0f);
                    proceedButton.setEnabled(true);
                } else {
                    proceedButton.setAlpha(0.5f);
                    proceedButton.setEnabled(false);
                }

            }
        });

        // On tap the button is disabled to block duplicate submissions until a response re-enables
        // the flow. Validation is posted to the main Handler, so it runs after the keyboard hides.
        // Whether or not the device is online, the backend attributes are refreshed 500 ms later
        // with the loading dots shown.
        proceedButton.setOnClickListener(v -> {

            mActivationCodeLoadingDots.setVisibility(View.VISIBLE);
            proceedButton.setEnabled(false);
            proceedButton.setAlpha(0.5f);
            mActivationCodeText.clearFocus();
            RedmorphUtils.hideKeyboard(FreemiumMySettingsActivity.this);


            //explicit check for internet availability
            if (RMHelper.isInternetConnected(mContext)) {

                new Handler().post(() -> validateActivationCode(mContext, mActivationCodeText.getText().toString(), mSetUpKeyEntryDialog));
            } else {
                // Offline case: the error dialog's Try Again button resubmits the code that is
                // currently typed.
                showErrorDialog(FreemiumMySettingsActivity.this, getString(R.string.no_internet_title), getString(R.string.no_internet_desc), null, null);
            }
            mLoadingDots.setVisibility(View.VISIBLE);
            new Handler().postDelayed(() -> {
                getLatestAttributesFromBackend(mContext);
            }, 500);
        });
    }

    // Shows a dialog with a title, a message and a red info icon, and a Try Again button that
    // re-runs validation with the current activation code. It returns early while finishing, and
    // also when mActivationCodeText is null, because the retry reads that field.
    private void showErrorDialog(Context context, String msgTitle, String validationMessage, String errorMessage, String errorCode) {

        if (isFinishing()) {
            return;
        }

        if (mActivationCodeText == null) {
            return;
        }
        AlertDialog mOnBoardingDialog = new MaterialAlertDialogBuilder(FreemiumMySettingsActivity.this)
                .setView(R.layout.dialog_onboarding_completed)
                .create();

        mOnBoardingDialog.setCancelable(true);
        mOnBoardingDialog.show();

        TextView welcomeTextTitle = mOnBoardingDialog.findViewById(R.id.text_onBoardingCompletePageTitle);
        TextView welcomeMessageDesc = mOnBoardingDialog.findViewById(R.id.text_onBoardingCompleteDesc);
        Button doneButton = mOnBoardingDialog.findViewById(R.id.button_proceed);
        ImageView errorImage = mOnBoardingDialog.findViewById(R.id.image_onBoardingDone);
        Typeface appNameTypeFace = ResourcesCompat.getFont(context, R.font.rubik_medium);
        Typeface appVersionTypeFace = ResourcesCompat.getFont(context, R.font.rubik_light);

        welcomeTextTitle.setTypeface(appNameTypeFace);
        welcomeMessageDesc.setTypeface(appVersionTypeFace);
        doneButton.setTypeface(appNameTypeFace);

        Drawable errorIcon = getResources().getDrawable(R.drawable.ic_info_24px, null);
        final PorterDuffColorFilter errorColor =
                new PorterDuffColorFilter(context.getResources().getColor(R.color.color_redmorph_red_primary_warm, null), PorterDuff.Mode.SRC_IN);
        errorIcon.setColorFilter(errorColor);

        errorImage.setImageDrawable(errorIcon);


        welcomeTextTitle.setText(msgTitle);
        // The error code is appended only when both errorMessage and errorCode are non-empty, and
        // the error message text itself is never shown. For example, "desc" with message "x" and
        // code "E12" becomes "desc ErrorCode = E12". With a code but no message it stays "desc".
        welcomeMessageDesc.setText((!TextUtils.isEmpty(errorMessage) && !TextUtils.isEmpty(errorCode)) ? validationMessage + " ErrorCode = " + errorCode : validationMessage);

        doneButton.setText(getResources().getString(R.string.try_again));

        doneButton.setOnClickListener(v -> {
            mOnBoardingDialog.dismiss();
            // The retry passes null as the dialog, so a success reached this way does not dismiss
            // the code-entry dialog.
            new Handler().post(() -> validateActivationCode(context, mActivationCodeText.getText().toString(), null));

        });
    }

    // Sends the activation code to the backend with Volley. The serial number is fetched off the
    // main thread first. An empty serial number stops silently, while the value "unknown" (in any
    // case) shows a non-cancellable alert and sends nothing. The passed dialog is dismissed only
    // on success.
    private void validateActivationCode(final Context mContext, final String activationCode, final AlertDialog mOnBoardingDialog) {


        new AsyncTask<Void, Void, String>() {
            @Override
            public String doInBackground(Void... voids) {
                return RMHelper.getUniqueIdentifier(mContext);
            }

            @Override
            public void onPostExecute(String serialNumber) {

                if (TextUtils.isEmpty(serialNumber)) {
                    return;
                }

                UltimatePrivacyApplication mUltimatePrivacyApplication = UltimatePrivacyApplication.getInstance();
                final TrackerLibrary trackerLibrary = mUltimatePrivacyApplication.getTrackerLibrary();
                final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                if (TextUtils.isEmpty(serialNumber) || StringUtils.equalsIgnoreCase(serialNumber, "unknown")) {
                    //alert
                    if (isFinishing()) return;

                    AlertDialog.Builder mErrorBuilder = new AlertDialog.Builder(FreemiumMySettingsActivity.this);

                    mErrorBuilder.setTitle(getString(R.string.error_title_for_unknown_serial));
                    mErrorBuilder.setMessage(getString(R.string.error_desc_for_unknown_serial));
                    mErrorBuilder.setPositiveButton("OKAY", (dialogInterface, i) -> dialogInterface.dismiss());
                    mErrorBuilder.setCancelable(false);
                    AlertDialog mAlertDialog = mErrorBuilder.create();
                    mAlertDialog.show();
                    mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(mContext.getResources().getColor(R.color.color_redmorph_red_primary_warm, null));

                    return;
                }
                // The date is formatted as dd/MM/yyyy in the default locale, for example
                // 05/03/2021. This differs from the dd/MMM/yyyy pattern of the formatter field.
                final String onBoardingCompletedDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());

                RequestQueue requestQueue = BackgroundHelper.newRequestQueue(mContext);
                // The JSON body holds the trimmed code, today's date, device details, serial
                // number, time-zone ID, app version, package name and tracker settings version.
                // JSONObject copies the map's string entries as they are.
                Map<String, String> jsonParams = new HashMap<>();
                jsonParams.put("activationCode", activationCode.trim());
                jsonParams.put("today", onBoardingCompletedDate.trim());
                jsonParams.put("deviceDetails", RMHelper.getDeviceDetails());
                jsonParams.put("serialNumber", serialNumber);
                jsonParams.put("timeZoneId", TimeZone.getDefault().getID());
                jsonParams.put("appVersionName", "4.4.6");
                jsonParams.put("forPackageName", "com.quavitec.intelligent.privacy.firewall");
                jsonParams.put("trackerDefinitionVersion", trackerLibrary.subscription.rmSettingVersion);
                JSONObject parameter = new JSONObject(jsonParams);


                Request<JSONObject> activateRMCodeRequest = new JsonObjectRequest(Request.Method.POST, "https://accounts.exampleco.example/prod_api/activateFreemiumDevice/activate", parameter, new com.android.volley.Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Only responses with a meta object are handled. Its result is either
                            // FAILED, which shows the error inline in the dialog, or SUCCESS. A
                            // missing meta key raises JSONException, which is caught below and
                            // only logged.
                            if (response != null && response.get("meta") != null) {
                                mLoadingDots.setVisibility(View.GONE);
                                JSONObject mMetaObject = (JSONObject) response.get("meta");
                                String result = mMetaObject.get("result").toString();


                                if ("FAILED".equalsIgnoreCase(result)) {

                                    // The attempt count defaults to 0 when meta has no
                                    // INVALID_ATTEMPT_COUNT. If the value is present but not an
                                    // integer, Integer.valueOf throws NumberFormatException, which
                                    // the JSONException catch does not handle.
                                    int invalidAttemptCount = 0;
                                    if (mMetaObject.has("INVALID_ATTEMPT_COUNT")) {

                                        invalidAttemptCount = Integer.valueOf(mMetaObject.get("INVALID_ATTEMPT_COUNT").toString());

                                    }
                                    if (mActivationCodeLoadingDots != null) {
                                        mActivationCodeLoadingDots.setVisibility(View.GONE);
                                    }
                                    if (mErrorMessageView != null) {
                                        mErrorMessageView.setVisibility(View.VISIBLE);
                                        // Three message levels. At 10 or more attempts, a
                                        // support-contact message. From 8 to 9, the remaining
                                        // count 10 minus attempts, for example 8 gives 2 and 9
                                        // gives 1. At 7 or fewer, the generic error text.
                                        if (invalidAttemptCount >= 10) {


                                            String message = getString(R.string.activation_attempts_exceeded);

                                            SpannableString spannableString = new SpannableString(message);

                                            // The clickable, bold span runs from the first
                                            // occurrence of the support address to the end of the
                                            // message. Tapping it opens a mail-app chooser
                                            // addressed to support. LinkMovementMethod is what
                                            // makes the span respond to taps.
                                            final int startPosition = message.indexOf("support@exampleco.example");
                                            int endPosition = message.length();

                                            ClickableSpan clickableSpan = new ClickableSpan() {
                                                @Override
                                                public void onClick(View widget) {
                                                    Intent emailSupportIntent = new Intent(Intent.ACTION_SENDTO,
                                                            Uri.fromParts("mailto", "support@exampleco.example", null));
                                                    startActivity(Intent.createChooser(emailSupportIntent, "Contact support"));

                                                }

                                                @Override
                                                public void updateDrawState(@NonNull TextPaint ds) {
                                                    ds.setUnderlineText(false);

                                                }
                                            };
                                            spannableString.setSpan(clickableSpan, startPosition, endPosition, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                                            StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
                                            spannableString.setSpan(styleSpan, startPosition, endPosition, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                            mErrorMessageView.setText(spannableString);
                                            mErrorMessageView.setMovementMethod(LinkMovementMethod.getInstance());
                                        } else if (invalidAttemptCount > 7) {
                                            mErrorMessageView.setText(getResources().getString(R.string.onboarding_error_less_attempts, (10 - invalidAttemptCount)));
                                        } else {
                                            mErrorMessageView.setText(getResources().getString(R.string.onboarding_error_desc));
                                        }

                                    }
                                } else if ("SUCCESS".equalsIgnoreCase(result)) {
                                    mLoadingDots.setVisibility(View.GONE);
                                    // A successful activation clears every stored trial key. The
                                    // next trial UI update then hides the trial section, and the
                                    // redeem button is hidden.
                                    removeTrialPeriodState(sharedPreferences);
                                    Snackbar.make(mCoordinatorLayout, getResources().getString(R.string.activation_code_applied), Snackbar.LENGTH_SHORT).show();
                                    btnRedeemCode.setVisibility(View.GONE);
                                    if (mOnBoardingDialog != null) {
                                        mOnBoardingDialog.dismiss();
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, error -> {
                    // No error dialog is shown if the activity is finishing. The server's
                    // errorMessage and errorCode response headers are read when present, but only
                    // the ServerError branch passes them on.
                    if (isFinishing()) return;

                    String errorMessage = null, errorCode = null;


                    if (error.networkResponse != null && error.networkResponse.headers != null) {
                        errorMessage = error.networkResponse.headers.get("errorMessage");
                        errorCode = error.networkResponse.headers.get("errorCode");
                    }
                    // The order of the checks matters. In Volley, NoConnectionError is a subclass
                    // of NetworkError, so it must be tested first to get its own message. Error
                    // types not listed here, such as ParseError, show nothing.
                    if (error instanceof TimeoutError) {
                        showErrorDialog(FreemiumMySettingsActivity.this, getString(R.string.error_title_timeout), getString(R.string.error_desc_timeout), null, null);
                    } else if (error instanceof NoConnectionError) {
                        showErrorDialog(FreemiumMySettingsActivity.this, getString(R.string.error_title_no_connection), getString(R.string.error_desc_no_connection), null, null);
                    } else if (error instanceof AuthFailureError) {
                        showErrorDialog(FreemiumMySettingsActivity.this, getString(R.string.error_title_auth_error), getString(R.string.error_desc_auth_error), null, null);
                    } else if (error instanceof ServerError) {
                        showErrorDialog(FreemiumMySettingsActivity.this, getString(R.string.error_title_server_error), getString(R.string.error_desc_server_error), errorMessage, errorCode);
                    } else if (error instanceof NetworkError) {
                        showErrorDialog(FreemiumMySettingsActivity.this, getString(R.string.error_title_network_error), getString(R.string.error_desc_network_error), null, null);
                    }
                }) {
                    // Declares the body as plain application/json, without the charset parameter
                    // that JsonObjectRequest would add by default.
                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }
                };

                // we are not using volley default retry policy we are creating custom one.
                // (initial timeout from intial request, maximum number of retries, backoff multiplier i.e num of retry*
                // initial timeout time.
                activateRMCodeRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 2, 1.0f));
                // With a 60,000 ms initial timeout, 2 retries and a multiplier of 1.0, Volley
                // makes up to three attempts with timeouts of 60 s, 120 s and 240 s.
                requestQueue.add(activateRMCodeRequest);
            }
        }.execute();


    }

    // Removes the eight trial-related keys, including Device_is_not_valid, each with its own
    // asynchronous apply. A missing key is ignored. Afterwards isTrialPeriodActivated reads as
    // false and trialStatus as empty, so UPDATE_TRIAL_PERIOD_UI takes its hidden branch.
    private void removeTrialPeriodState(SharedPreferences sharedPreferences) {

        sharedPreferences.edit().remove("trialStatus").apply();
        sharedPreferences.edit().remove("trialDaysUsed").apply();
        sharedPreferences.edit().remove("trialEndDate").apply();
        sharedPreferences.edit().remove("isTrialPeriodActivated").apply();
        sharedPreferences.edit().remove("isTrialPeriodExpired").apply();
        sharedPreferences.edit().remove("trialDays").apply();
        sharedPreferences.edit().remove("trialPeriodExpiredDate").apply();
        sharedPreferences.edit().remove("Device_is_not_valid").apply();
    }

    // Back, both the hardware button and the toolbar up arrow, always goes to
    // PrimaryScreenActivity. It is started before super finishes this screen, and the slide
    // transition applies to that change.
    @Override
    public void onBackPressed() {

        startActivity(new Intent(FreemiumMySettingsActivity.this, PrimaryScreenActivity.class));
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);

    }


    // The theme must be applied before super.onCreate and setContentView, so the inflated views
    // pick it up. Views must be bound before loadUIComponents runs, because it writes to them at
    // once. The handler is created on the main looper, so its messages can update views.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_freemium_my_settings);
        if (StringUtils.equalsIgnoreCase("release", "developer")) {
            GeneratedOutlineSupport.outline20();
        }
        mySettingsHandler = new MySettingsHandler(getMainLooper());
        mLoadingDots = findViewById(R.id.freemium_mysettings_loadingDots);
        Toolbar toolbar = findViewById(R.id.mySettings_toolbar);
        // The toolbar title is a custom TextView in place of the default title.
        // DISPLAY_SHOW_CUSTOM replaces the action bar's display options so that only the custom
        // view shows, with the up arrow enabled after that.
        TextView toolBarTitle = new TextView(getApplicationContext());
        toolBarTitle.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        toolBarTitle.setText(getResources().getString(R.string.nav_Settings));
        toolBarTitle.setTextSize(18);
        toolBarTitle.setTextColor(Color.parseColor("#cfe2fc"));
        Typeface myCustomFont = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);
        toolBarTitle.setTypeface(myCustomFont);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(toolBarTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Tints the up arrow white. This relies on setDisplayHomeAsUpEnabled above having given
        // the toolbar a navigation icon.
        Drawable upArrow = toolbar.getNavigationIcon();
        upArrow.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        toolbar.setNavigationOnClickListener(view -> onBackPressed());
        textRenewLabel = findViewById(R.id.text_renew);
        textRenewDateValue = findViewById(R.id.text_renewal_date);
        switchTrackerDefUpdate = findViewById(R.id.switch_Freemium_dailyTrackerDefinitionUpdate);
        mCurrentTrackerVersion = findViewById(R.id.text_version);
        mCurrentProfileVersion = findViewById(R.id.text_profile_version);
        mTrackerDefinitionLastUpdatedDate = findViewById(R.id.text_last_update);
        mProfileLastUpdatedDate = findViewById(R.id.text_profile_last_updated);
        mRefreshTrackerDefinition = findViewById(R.id.imageView_UpdateTracker);
        mRefreshProfileDefinition = findViewById(R.id.imageView_apply_latest_profile);
        btnRedeemCode = findViewById(R.id.btn_Redeem_code);
        btnSelectPlan = findViewById(R.id.btn_select_plan);
        btnManageSubscription = findViewById(R.id.btn_manage_subscription);
        mCoordinatorLayout = findViewById(R.id.freemium_coordinatorLayout_mySettings);

        textExpiryDateValue = findViewById(R.id.text_expiry_date);
        textExpiryLabel = findViewById(R.id.text_Expiry);
        textStatusLabel = findViewById(R.id.text_status);
        textStatusValue = findViewById(R.id.text_current_status);
        textPlanLabel = findViewById(R.id.text_plan);
        textPlanValue = findViewById(R.id.text_current_plan);

        TextView textAutoTrackerUpdate = findViewById(R.id.text_check_for_updates_in_tracker_Definition);
        TextView textCheckForNewProfile = findViewById(R.id.text_check_for_new_profile);

        textManageSubscriptions = findViewById(R.id.text_manage_subscriptions);
        linearLayoutManageSubscriptions = findViewById(R.id.linear_layout_manage_subscriptions);
        Typeface appContentTypeFace = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_light);
        TextView subsTitle = findViewById(R.id.text_freemium_subscription);
        TextView subsSettingTitle = findViewById(R.id.text_App_Settings);
        TextView def_title = findViewById(R.id.text_definition_update);
        TextView textUpdateTrackerDef = findViewById(R.id.text_update_tracker_def);
        TextView textUpdateProfileDef = findViewById(R.id.text_apply_latest_profile);
        subsTitle.setTypeface(myCustomFont);
        subsSettingTitle.setTypeface(myCustomFont);
        // Shows the installed version name next to the App Settings heading. The
        // NameNotFoundException is required by the API, and when it happens the heading keeps its
        // layout text.
        try {
            subsSettingTitle.setText("App Settings" + " (" +
                    getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName + ")");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        def_title.setTypeface(myCustomFont);
        btnRedeemCode.setTypeface(myCustomFont);
        btnSelectPlan.setTypeface(myCustomFont);
        mTrackerDefinitionLastUpdatedDate.setTypeface(myCustomFont);
        mProfileLastUpdatedDate.setTypeface(myCustomFont);
        textUpdateTrackerDef.setTypeface(myCustomFont);
        textUpdateProfileDef.setTypeface(myCustomFont);
        mCurrentTrackerVersion.setTypeface(myCustomFont);
        mCurrentProfileVersion.setTypeface(myCustomFont);
        textStatusValue.setTypeface(myCustomFont);

        textPlanValue.setTypeface(myCustomFont);
        textRenewDateValue.setTypeface(myCustomFont);
        textStatusLabel.setTypeface(appContentTypeFace);
        textPlanLabel.setTypeface(appContentTypeFace);
        textExpiryLabel.setTypeface(appContentTypeFace);
        textRenewLabel.setTypeface(appContentTypeFace);

        textAutoTrackerUpdate.setTypeface(appContentTypeFace);
        textCheckForNewProfile.setTypeface(appContentTypeFace);

        // Passes the application context, so the listeners and async callbacks created inside hold
        // that context for toasts and services, not the activity.
        loadUIComponents(getApplicationContext());

        mTrialPeriodLayout = findViewById(R.id.linearLayout_trialPeriodLayout);
        mTextDaysLeft = findViewById(R.id.text_days_left);
        mTrialDaysLeftValue = findViewById(R.id.days_Left);
        mBuyFullVersion = findViewById(R.id.button_buyNow);
        text_trial_version_expiry = findViewById(R.id.text_trial_version_expiry);

        // The trial section starts hidden. The UPDATE_TRIAL_PERIOD_UI message, queued in onStart,
        // shows it when a trial is active or expired.
        mTrialPeriodLayout.setVisibility(View.GONE);
    }

    // Removes any pending handler messages before the activity is torn down, so none of them runs
    // against a destroyed activity. handleMessage also checks isFinishing for messages already
    // being delivered.
    @Override
    public void onDestroy() {
        if (mySettingsHandler.hasMessages(CHECK_LATEST_PROFILE)) {
            mySettingsHandler.removeMessages(CHECK_LATEST_PROFILE);
        }
        if (mySettingsHandler.hasMessages(UPDATE_TRIAL_PERIOD_UI)) {
            mySettingsHandler.removeMessages(UPDATE_TRIAL_PERIOD_UI);
        }

        if (mySettingsHandler.hasMessages(UPDATE_PROFILE_METADATA_ON_SCREEN)) {
            mySettingsHandler.removeMessages(UPDATE_PROFILE_METADATA_ON_SCREEN);
        }
        super.onDestroy();
    }

    // Runs on the main thread in posting order after a tracker download result. On success it
    // re-enables the refresh button and shows the stored date and version.
    // DISABLE_TRACKER_DEFINITION is set only when a date was stored, and from then on the refresh
    // click shows a latest-definition toast instead of contacting the backend.
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(TrackerLibrary mEvent) {

        if ("RemoteTrackerDownloadIsSuccessful".equals(mEvent.message)) {
            if (mRefreshTrackerDefinition != null) {

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

                mRefreshTrackerDefinition.setClickable(true);
                mRefreshTrackerDefinition.setAlpha(1.0f);
                String lastUpdate = sharedPreferences.getString("RemoteTrackerLastUpdateDate", "");
                if (!TextUtils.isEmpty(lastUpdate)) {
                    mTrackerDefinitionLastUpdatedDate.setText(getString(R.string.last_updated_on, lastUpdate));
                    sharedPreferences.edit().putBoolean("DISABLE_TRACKER_DEFINITION", true).apply();
                }
                mCurrentTrackerVersion.setText(getString(R.string.current_tracker_version, sharedPreferences.getString("TrackerDefinitionVersion", "2.0.4")));

            }
        }


    }

    // Shows the text that the profile service sends with the event as a long toast.
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(AppProfileServiceToMySettingsEvent mEvent) {

        Toast.makeText(this, mEvent.message, Toast.LENGTH_LONG).show();


    }

    // Keeps the version label and trackerDefAutoUpdate in step with preference writes made while
    // the listener is registered, between onStart and onStop, including writes by the services.
    // Any other key is ignored.
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("TrackerDefinitionVersion".equals(key)) {
            mCurrentTrackerVersion.setText(getString(R.string.current_tracker_version, sharedPreferences.getString(key, "2.0.4")));

        } else if ("RemoteTrackerUpdatePreference".equals(key)) {
            boolean isActive = sharedPreferences.getBoolean(key, false);
            trackerDefAutoUpdate = isActive;
        }
    }

    // Queues the profile-metadata and trial updates before registering the listeners. The messages
    // are delivered on a later pass of the main looper, after onStart returns. The listeners are
    // unregistered in onStop, and registering them again in the next onStart keeps the two calls
    // paired.
    @Override
    public void onStart() {
        super.onStart();

        mySettingsHandler.queue(UPDATE_PROFILE_METADATA_ON_SCREEN);

        mySettingsHandler.queue(UPDATE_TRIAL_PERIOD_UI);

        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(this);

        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);

        EventBus.getDefault().unregister(this);


    }


    // Runs screen updates on the looper given in onCreate, the main one, so its cases can touch
    // views directly. Messages that arrive while the activity is finishing are dropped.
    public final class MySettingsHandler extends Handler {
        public MySettingsHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            if (isFinishing()) {
                return;
            }

            FreemiumMySettingsActivity context = FreemiumMySettingsActivity.this;


            switch (msg.what) {
                // Hands the check for a new profile to AppProfileJobIntentService as enqueued work
                // with the checkForNewProfileFromMySettings command. Its messages come back
                // through the AppProfileServiceToMySettingsEvent handler.
                case CHECK_LATEST_PROFILE: {
                    Toast.makeText(context, "Please wait...", Toast.LENGTH_LONG).show();
                    Intent workIntent = new Intent(FreemiumMySettingsActivity.this, AppProfileJobIntentService.class);
                    workIntent.putExtra("command", AppProfileWorkerCommand.checkForNewProfileFromMySettings.toString());
                    AppProfileJobIntentService.enqueueWork(FreemiumMySettingsActivity.this, workIntent);


                }
                break;
                case UPDATE_PROFILE_METADATA_ON_SCREEN: {
                    try {
                        AppProfileVersionMeta appProfileVersionMeta;

                        appProfileVersionMeta = (AppProfileVersionMeta) AppProfileDatabaseHelper.getHelper(context).getAppProfileVersionMetaDao().queryBuilder().queryForFirst();

                        Locale locale = Locale.getDefault();
                        SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
                        // The displayed time is the row's updated date, or its created date when
                        // it has never been updated, in yyyy-MM-dd HH:mm:ss format.
                        String mProfileAppliedTime = mSimpleDateFormat.format(appProfileVersionMeta.getUpdatedDate() == null ? appProfileVersionMeta.getCreatedDate() : appProfileVersionMeta.getUpdatedDate());
                        mProfileLastUpdatedDate.setText(getString(R.string.last_updated_on, mProfileAppliedTime));
                        mCurrentProfileVersion.setText(getString(R.string.current_tracker_version, appProfileVersionMeta.getProfileVersion()));
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                }
                break;
                case UPDATE_TRIAL_PERIOD_UI: {
                    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    Long daysLeft;
                    // A short trial is recognised only when trialDays is stored and equals 3.
                    // Otherwise the trial length is taken as 14 days.
                    boolean isShortTrialActive = sharedPreferences.contains("trialDays") && Long.valueOf(3L).equals(sharedPreferences.getLong("trialDays", 14L));
                    boolean isTrialPeriodIsActive = sharedPreferences.getBoolean("isTrialPeriodActivated", false);
                    if (isTrialPeriodIsActive) {

                        mTrialPeriodLayout.setVisibility(View.VISIBLE);

                        Long trialDays = isShortTrialActive ? 3L : 14L;


                        // Days left is the trial length minus trialDaysUsed, which is 0 when the
                        // key is missing. For example, a 3-day trial with 2 days used shows 1 and
                        // changes the label, while a 14-day trial with 5 used shows 9.
                        Long trialDaysUsed = sharedPreferences.contains("trialDaysUsed") ? sharedPreferences.getLong("trialDaysUsed", 0) : 0L;

                        daysLeft = trialDays - trialDaysUsed;
                        mTrialDaysLeftValue.setText(String.valueOf(daysLeft));
                        if (daysLeft <= 2) {
                            mTextDaysLeft.setText("day\nleft");
                        }

                    } else if (TrialStatus.EXPIRED.name().equalsIgnoreCase(sharedPreferences.getString("trialStatus", ""))) {
                        mTrialPeriodLayout.setVisibility(View.VISIBLE);
                        Long trialDays = isShortTrialActive ? 3L : 14L;

                        Long trialDaysUsed = sharedPreferences.contains("trialDaysUsed") ? sharedPreferences.getLong("trialDaysUsed", 0) : 0L;

                        daysLeft = trialDays - trialDaysUsed;
                        mTrialDaysLeftValue.setText(String.valueOf(daysLeft));
                        text_trial_version_expiry.setText(getText(R.string.your_trial_version_expired));
                        if (daysLeft <= 2) {
                            mTextDaysLeft.setText("days\nleft");
                        }
                    } else {
                        mTrialPeriodLayout.setVisibility(View.GONE);
                    }

                    // The buy button's listener is set on every run of this message, whichever
                    // branch ran. It opens TrialEndedActivity with TrialPeriodActive set to true.
                    mBuyFullVersion.setOnClickListener(v -> {
                        Intent mTrialEndedIntent = new Intent(FreemiumMySettingsActivity.this, TrialEndedActivity.class);
                        mTrialEndedIntent.putExtra("TrialPeriodActive", true);
                        startActivity(mTrialEndedIntent);
                        overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                    });
                }
                break;

            }

        }


        /**
         * Sends an empty message with the given code. It is handled on a later pass of the looper,
         * not during this call, and several queued codes run in the order they were sent.
         */
        public void queue(int message) {
            sendEmptyMessage(message);
        }
    }
}
