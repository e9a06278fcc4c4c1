/*
 * Shows the upgrade screen reached while a trial is running or after it ends, with a headline
 * picked from launch extras and stored trial preferences, a monthly/yearly plan picker and a
 * feature list. The activation-code dialog sends the code, a device identifier read off the main
 * thread and device details as a JSON POST through Volley. The reply writes the subscription end
 * date and auto-renewal flag into the default shared preferences. On success the trial keys are
 * cleared and control moves on to onboarding, settings or the main screen. Failed requests open a
 * retry dialog that re-runs the same call. The dialog views, the plan selection and the
 * subscription details are kept in fields so that callbacks running later can reach them.
 */
package com.quavitec.privacy.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ceryle.radiorealbutton.BackgroundHelper;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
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
import com.quavitec.intelligent.privacy.sentinel.enums.firewall.TrialStatus;
import com.quavitec.intelligent.privacy.sentinel.models.containers.TrafficControllerAttributes;
import com.quavitec.intelligent.privacy.sentinel.services.SentinelService;
import com.quavitec.intelligent.privacy.sentinel.tasks.AppSentryServiceStatusTask;
import com.quavitec.privacy.R;
import com.quavitec.privacy.adapters.FeaturesAdapter;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.containers.TrackerLibrary;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;
import com.quavitec.privacy.validators.TextValidator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * The activity is its own checkbox listener, so both plan checkboxes report to the same
 * onCheckedChanged. selectMonthlySubscriptionLayout and selectYearlySubscriptionLayout detach and
 * re-attach this listener around their own setChecked calls.
 */
public class TrialEndedActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {
    public static final String TAG = TrialEndedActivity.class.getSimpleName();

    /**
     * playstoreSection is set to GONE on every onResume, whatever its layout default.
     */
    public LinearLayout sideLoadedSection, playstoreSection;
    public TextView text_currencyCodeYearly, text_currencyCodeMonthly;

    public TextView text_monthlyAmount, text_yearlyAmount;
    public CheckBox checkbox_selectMonthly, checkbox_selectYearly;

    public LoadingDots loadingDots;
    public Button button_upgrade, sideload_upgrade;

    /**
     * These three flags and mandatePaymentMethod are copied from the launch extras in onCreate.
     * When an extra is absent they keep these defaults: false for the flags and null for the
     * string.
     */
    public boolean isTrialPeriodEnded = false;
    /**
     * When true, removeTrialPeriodConstants goes straight to the VPN permission onboarding screen
     * instead of running the service status task.
     */
    public boolean goToActivationSuccess = false;
    /**
     * Chooses FreemiumMySettingsActivity over PrimaryScreenActivity as the destination after a
     * successful activation on a non-first launch.
     */
    public boolean goToMySettings = false;
    public String mandatePaymentMethod;
    public TextView text_seeAllFeatures, sideload_redeemText, text_redeemText;
    /**
     * These three fields are set only while the activation-code dialog is being built. The
     * response callback checks mActivationCodeLoadingDots and mErrorMessageView for null before
     * using them, and the error dialog's retry reads mActivationCodeText.
     */
    public LoadingDots mActivationCodeLoadingDots;
    public TextView mErrorMessageView;
    public EditText mActivationCodeText;

    /**
     * These are the upgrade button labels built from the prices. They stay null until
     * updateMonthlySquare or updateYearlySquare has run, and the select methods copy them onto
     * button_upgrade as they are.
     */
    public String monthlyText, yearlyText;
    /**
     * 0 means the monthly plan is selected and 1 means the yearly plan. The field starts at 0,
     * which matches monthlyText being put on the button by updateMonthlySquare.
     */
    public int selectedSubscriptionID = 0;

    /**
     * Request code that onActivityResult matches before it handles a purchase result; results with
     * any other code are ignored here.
     */
    public static final int IAB_PURCHASE_REQUEST_CODE = 1122;
    public LinearLayout linearLayout_monthly, linearLayout_yearly;
    /**
     * Raw list of which only element 0 is ever used, through its toString(), as the purchase
     * payload JSON. The error dialog's retry for device updates sends this field, not the list
     * originally passed to updateDeviceDetailsToServer.
     */
    public ArrayList subscriptionDetails = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated layout
        // picks up its attributes.
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trial_ended);

        // Each key is checked with containsKey so a missing extra leaves the field default in
        // place instead of overwriting it with getBoolean's false or getString's null.
        if (getIntent() != null) {
            final Bundle extras = getIntent().getExtras();
            if (extras != null) {
                if (extras.containsKey("GoToActivationSuccess")) {
                    goToActivationSuccess = extras.getBoolean("GoToActivationSuccess");
                }

                if (extras.containsKey("isTrialPeriodEnded")) {
                    isTrialPeriodEnded = extras.getBoolean("isTrialPeriodEnded");
                }

                if (extras.containsKey("GoToMySettings")) {
                    goToMySettings = extras.getBoolean("GoToMySettings");
                }

                if (extras.containsKey("MandatePaymentMethod")) {
                    mandatePaymentMethod = extras.getString("MandatePaymentMethod");
                }
            }
        }

        playstoreSection = findViewById(R.id.playstoreSection);
        sideLoadedSection = findViewById(R.id.sideLoadedSection);
        loadingDots = findViewById(R.id.loadingDots);

        text_seeAllFeatures = findViewById(R.id.text_seeAllFeatures);
        text_redeemText = findViewById(R.id.text_redeemText);
        sideload_redeemText = findViewById(R.id.sideload_redeemText);

        text_yearlyAmount = findViewById(R.id.text_yearlyAmount);
        text_monthlyAmount = findViewById(R.id.text_monthlyAmount);
        text_currencyCodeYearly = findViewById(R.id.text_currencyCodeYearly);
        text_currencyCodeMonthly = findViewById(R.id.text_currencyCodeMonthly);

        final TextView premiumTitle = findViewById(R.id.premiumTitleTextView);
        final TextView premiumDescription = findViewById(R.id.premiumDescriptionTextView);
        final RecyclerView featuresList = findViewById(R.id.recyclerView_features);

        button_upgrade = findViewById(R.id.button_upgrade);
        sideload_upgrade = findViewById(R.id.sideload_upgrade);

        checkbox_selectYearly = findViewById(R.id.checkbox_selectYearly);
        checkbox_selectMonthly = findViewById(R.id.checkbox_selectMonthly);
        final LinearLayout cancelButton = findViewById(R.id.cancelBtnLL);

        linearLayout_monthly = findViewById(R.id.linearLayout_monthly);
        linearLayout_yearly = findViewById(R.id.linearLayout_yearly);

        final TextView closeText = findViewById(R.id.text_close);
        final TextView selectPlanText = findViewById(R.id.selectPlanTV);
        final TextView sideLoadedSelectPlanText = findViewById(R.id.sideLoadedSelectPlanTV);
        final TextView monthlySubsType = findViewById(R.id.text_subsTypeMonthly);
        final TextView yearlySubsType = findViewById(R.id.text_yearlySubsType);

        // Each font is loaded once and shared across all views below, rather than resolved per
        // view.
        Typeface typeface_faceRubikRegular = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);
        Typeface typeface_faceRubikMedium = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_medium);
        Typeface typeface_faceRubikLight = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_light);

        // The underline bit is OR-ed into the existing paint flags so anti-aliasing and any other
        // flags already set are kept.
        text_seeAllFeatures.setPaintFlags(text_seeAllFeatures.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        text_seeAllFeatures.setTypeface(typeface_faceRubikRegular);

        text_redeemText.setPaintFlags(text_redeemText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        text_redeemText.setTypeface(typeface_faceRubikRegular);

        sideload_redeemText.setPaintFlags(sideload_redeemText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        sideload_redeemText.setTypeface(typeface_faceRubikRegular);

        text_yearlyAmount.setTypeface(typeface_faceRubikRegular);
        text_monthlyAmount.setTypeface(typeface_faceRubikRegular);
        text_currencyCodeYearly.setTypeface(typeface_faceRubikRegular);
        text_currencyCodeMonthly.setTypeface(typeface_faceRubikRegular);

        premiumTitle.setTypeface(typeface_faceRubikMedium);
        selectPlanText.setTypeface(typeface_faceRubikRegular);
        premiumDescription.setTypeface(typeface_faceRubikRegular);

        yearlySubsType.setTypeface(typeface_faceRubikRegular);
        monthlySubsType.setTypeface(typeface_faceRubikRegular);

        sideload_upgrade.setTypeface(typeface_faceRubikRegular);
        sideLoadedSelectPlanText.setTypeface(typeface_faceRubikLight);
        closeText.setTypeface(typeface_faceRubikLight);

        // The same preferences object drives the headline choice below and is captured by the
        // cancel button's click handler.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Three headline cases, checked in order. An ended trial from the extras wins first. Then
        // any stored trialStatus other than EXPIRED (compared case-insensitively) is treated as an
        // active trial. Only an EXPIRED status reaches the last branch.
        if (isTrialPeriodEnded) {
            premiumTitle.setText(getResources().getString(R.string.trial_over_from_feature_title));
            premiumDescription.setText(getResources().getString(R.string.trial_over_description));
        } else if (!TrialStatus.EXPIRED.toString().equalsIgnoreCase(prefs.getString("trialStatus", ""))) {
            String trialPeriodEndedDate = prefs.getString("trialEndDate", "");
            SimpleDateFormat trialPeriodEndedDateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());

            Date trialPeriodEndDate;
            try {
                // An empty or malformed trialEndDate makes parse throw ParseException. The title
                // then keeps its layout text, while the active-trial description below is still
                // set.
                trialPeriodEndDate = trialPeriodEndedDateFormat.parse(trialPeriodEndedDate);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(trialPeriodEndDate);

                // The stored "dd MMM yyyy" date is re-rendered as full month name plus year in the
                // device locale, and that text fills the placeholder in trial_active_title.
                SimpleDateFormat dayFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());

                String dayValue = dayFormat.format(calendar.getTime());
                String value = dayValue + "";
                premiumTitle.setText(String.format(getResources().getString(R.string.trial_active_title), value));

            } catch (ParseException e) {
                e.printStackTrace();
            }

            premiumDescription.setText(getResources().getString(R.string.trial_active_description));
        } else {
            premiumTitle.setText(getResources().getString(R.string.trial_over_title));
            premiumDescription.setText(getResources().getString(R.string.trial_over_description));
        }

        checkbox_selectMonthly.setOnCheckedChangeListener(this);
        checkbox_selectYearly.setOnCheckedChangeListener(this);

        if (TextUtils.equals("Enabled", "Disabled") && TextUtils.equals(mandatePaymentMethod, "Required")) {
            cancelButton.setOnClickListener(v -> {
                if (TextUtils.isEmpty(prefs.getString("PROTECTION_LEVEL", "STANDARD"))) {
                    prefs.edit().putString("PROTECTION_LEVEL", "STANDARD").apply();
                }
                final Intent intent = new Intent(TrialEndedActivity.this, PrivacyProtectedActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intent);

                finish();
                overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
            });
        } else {
            // Cancel delegates to onBackPressed so the close control and the system back key share
            // one exit path, including its transition.
            cancelButton.setOnClickListener(v -> onBackPressed());
        }

        // Tapping either plan row selects it exactly as ticking its checkbox would, through the
        // same select method.
        linearLayout_monthly.setOnClickListener(view -> selectMonthlySubscriptionLayout());

        linearLayout_yearly.setOnClickListener(view -> selectYearlySubscriptionLayout());

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                fetchSKUDetailsFromServer(TrialEndedActivity.this);
                return null;
            }
        }.execute();

        // The list does not take focus or handle nested scrolling itself, so it does not steal
        // focus or scroll gestures from the surrounding layout.
        featuresList.setFocusable(false);
        featuresList.setNestedScrollingEnabled(false);
        // The title and description arrays are read from resources as two separate lists and
        // handed to FeaturesAdapter together.
        final ArrayList<String> featureTitles = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.feature_titles)));
        final ArrayList<String> featureDescriptions = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.feature_descriptions)));
        final FeaturesAdapter adapter = new FeaturesAdapter(this, featureTitles, featureDescriptions);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        // setHasFixedSize tells RecyclerView that adapter content changes do not alter the list's
        // own size, so it can skip a relayout on each change.
        featuresList.setHasFixedSize(true);
        featuresList.setLayoutManager(layoutManager);
        featuresList.setAdapter(adapter);
        featuresList.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // These click listeners are set on every resume, not once in onCreate; each call replaces
        // the previous listener, so they never stack.
        playstoreSection.setVisibility(View.GONE);

        sideload_upgrade.setOnClickListener(view -> sideloadBuy());

        sideload_redeemText.setOnClickListener(v -> showActivationCodeDialog());

        text_seeAllFeatures.setOnClickListener(v -> navigateToSeeAllFeatures());
    }

    /**
     * Opens the features comparison article in whichever app handles ACTION_VIEW for that URI,
     * then applies the same slide transition used by the other exits.
     */
    private void navigateToSeeAllFeatures() {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://help.privora.example/hc/en-us/articles/360017762811-Freemium-vs-Pro-version"));
        startActivity(intent);

        overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
    }

    /**
     * Runs after any successful activation or device update. It clears the four stored trial keys
     * and then leaves this screen by one of several routes, depending on goToActivationSuccess and
     * FIRST_LAUNCH.
     */
    private void removeTrialPeriodConstants(SharedPreferences prefs) {
        prefs.getBoolean("FIRST_LAUNCH", false);
        // Each removal is a separate apply(), so the writes are committed to disk asynchronously.
        // The in-memory preferences already reflect them for the reads that follow.
        prefs.edit().remove("isTrialPeriodActivated").apply();
        prefs.edit().remove("isTrialPeriodExpired").apply();
        prefs.edit().remove("trialPeriodExpiredDate").apply();
        prefs.edit().remove("Device_is_not_valid").apply();

        if (goToActivationSuccess) {
            // launch request VPN on boarding permission activity
            startActivity(new Intent(TrialEndedActivity.this, RequestVpnPermissionOnBoardingActivity.class));
            finish();

            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
        } else {
            // The status task reports three booleans. SentinelService is started only when all
            // three are true, but the navigation below runs whatever they are.
            new AppSentryServiceStatusTask(
                    TrialEndedActivity.this,
                    (result1, result2, result3) -> {
                        // Launch sentinel service
                        if (result1 && result2 && result3) {
                            SentinelService.initSentinelService(TrialEndedActivity.this);
                        }

                        // FIRST_LAUNCH defaults to true here, so a device that never stored the
                        // key is sent to the VPN permission onboarding, not to the main or
                        // settings screen.
                        if (prefs.getBoolean("FIRST_LAUNCH", true)) {
                            startActivity(new Intent(TrialEndedActivity.this, RequestVpnPermissionOnBoardingActivity.class));
                            finish();
                        } else {
                            // On a non-first launch the blocker is marked enabled and a fresh
                            // fetch of tracker attributes is started before this activity
                            // finishes.
                            prefs.edit().putBoolean("blockerEnabled", true).apply();
                            getLatestAttributesFromBackend(TrialEndedActivity.this);
                            final Intent intent;
                            if (goToMySettings) {
                                intent = new Intent(TrialEndedActivity.this, FreemiumMySettingsActivity.class);
                            } else {
                                intent = new Intent(TrialEndedActivity.this, PrimaryScreenActivity.class);
                            }

                            startActivity(intent);
                            finish();
                        }

                        // The transition is applied inside the callback after whichever finish()
                        // ran, so it animates the actual exit from this screen.
                        overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                    }).execute();

        }
    }

    /**
     * Records a failed server update so it can be resent. It sets updateFailed, stores the first
     * subscription entry as subscriptionJSON, and mirrors its psAutoRenewal value into the
     * AtuoRenewal key.
     */
    private void saveSubscriptionDetailsToResend(SharedPreferences prefs, @Nullable ArrayList subscriptionDetails) {
        // A null list returns before updateFailed is set, so nothing is marked for resend in that
        // case.
        if (subscriptionDetails == null) {
            return;
        }

        String subscriptionJSON = "";
        if (subscriptionDetails.size() > 0) {
            subscriptionJSON = subscriptionDetails.get(0).toString();
        }

        // The flag is set even for an empty list. In that case subscriptionJSON stays empty and is
        // not stored, and parsing it below throws, so AtuoRenewal is left unchanged.
        prefs.edit().putBoolean("updateFailed", true).apply();
        if (!TextUtils.isEmpty(subscriptionJSON)) {
            prefs.edit().putString("subscriptionJSON", subscriptionJSON).apply();
        }

        try {
            JSONObject jsonObject = new JSONObject(subscriptionJSON);
            Object object = jsonObject.get("psAutoRenewal");
            // The stored value is true only when psAutoRenewal is the JSON boolean true. A string
            // value such as "true" is not equal to Boolean.TRUE, so it stores false.
            if (object.equals(true)) {
                prefs.edit().putBoolean("AtuoRenewal", true).apply();
            } else {
                prefs.edit().putBoolean("AtuoRenewal", false).apply();
            }
        } catch (Throwable throwable) {
            // the auto renewal flag is left unchanged when the order JSON can't be read
        }
    }

    private void fetchPayloadInfoAndUpdateServer(Context context) {
        // Intentionally empty.
    }

    private void fetchSKUDetailsFromServer(Context context) {
        // Intentionally empty.
    }

    /**
     * Shows the monthly price and builds the monthly button label. A missing price key makes
     * getString throw JSONException, which is passed on to the caller.
     */
    private void updateMonthlySquare(@NonNull final Context context, @NonNull final JSONObject sku) throws JSONException {
        final String monthlyAmount = sku.getString("price");

        text_currencyCodeMonthly.setText(monthlyAmount);
        // The full price string, currency included, goes into the currency-code view while the
        // separate amount view is hidden.
        text_monthlyAmount.setVisibility(View.GONE);

        // The label is upgrade_text formatted with the price followed by the per_month suffix. It
        // is put on the button at once, since monthly is the default selection.
        monthlyText = String.format(context.getResources().getString(R.string.upgrade_text), monthlyAmount + context.getText(R.string.per_month));
        button_upgrade.setText(monthlyText);

    }

    private void updateYearlySquare(@NonNull final Context context, @NonNull final JSONObject sku) throws JSONException {
        final String yearlyAmount = sku.getString("price");

        text_currencyCodeYearly.setText(yearlyAmount);
        text_yearlyAmount.setVisibility(View.GONE);
        // The yearly label is only stored here; it reaches the button when
        // selectYearlySubscriptionLayout runs.
        yearlyText = String.format(context.getResources().getString(R.string.upgrade_text), yearlyAmount + context.getText(R.string.per_year));
    }

    private void onInitialiseSubscriptionClick(View v) {
        initialiseSubscription();
    }

    private void sideloadBuy() {
        final Toast toast = Toast.makeText(this, "Not supported!", Toast.LENGTH_SHORT);
        toast.show();
    }

    private void onShowActivationCodeClick(View v) {
        showActivationCodeDialog();
    }

    /**
     * Builds the activation-code dialog. It enables Proceed only for codes of valid length, and on
     * Proceed it sends the code to the server or shows a no-internet dialog whose retry validates
     * again.
     */
    private void showActivationCodeDialog() {
        // Returns early so no dialog window is attached to an activity that is already going away.
        if (isFinishing()) {
            return;
        }

        AlertDialog.Builder dialogBuilder = new MaterialAlertDialogBuilder(this).setView(R.layout.dialog_activate_activation_code);
        final AlertDialog dialog = dialogBuilder.create();
        dialog.setCancelable(true);
        dialog.show();

        // The views are looked up only after show(), because the dialog's custom layout is
        // installed when it is shown; before that, findViewById would return null.
        final TextView title = dialog.findViewById(R.id.text_enterActivationCodeText);
        mActivationCodeText = dialog.findViewById(R.id.editText_activationCode);
        final Button mProceedButton = dialog.findViewById(R.id.button_proceed);
        mActivationCodeLoadingDots = dialog.findViewById(R.id.loadingDots_activateCode);
        mErrorMessageView = dialog.findViewById(R.id.textView_errorMsg);

        mErrorMessageView.setVisibility(View.GONE);
        final Typeface typeface_faceRubikMedium = ResourcesCompat.getFont(this, R.font.rubik_medium);
        title.setTypeface(typeface_faceRubikMedium);
        mProceedButton.setTypeface(typeface_faceRubikMedium);

        // Proceed starts dimmed and disabled and is enabled only by the text validator below.
        mProceedButton.setAlpha(0.5f);
        mProceedButton.setEnabled(false);

        mActivationCodeText.addTextChangedListener(new TextValidator(mActivationCodeText) {
            @Override
            public void validate(TextView textView, String text) {
                // Any visible error from a previous attempt is hidden as soon as the field holds
                // text again.
                if (!TextUtils.isEmpty(text) && mErrorMessageView.getVisibility() == View.VISIBLE) {
                    mErrorMessageView.setVisibility(View.GONE);
                }

                // Codes of 9 to 15 characters inclusive enable Proceed. For example, 8 characters
                // keep it disabled, 9 or 15 enable it, and 16 disables it again.
                if (!TextUtils.isEmpty(text) && text.length() >= 9 && text.length() <= 15) {
                    mProceedButton.setAlpha(1f);
                    mProceedButton.setEnabled(true);
                } else {
                    mProceedButton.setAlpha(0.5f);
                    mProceedButton.setEnabled(false);
                }
            }
        });

        mProceedButton.setOnClickListener(v -> {
            mActivationCodeLoadingDots.setVisibility(View.VISIBLE);

            // Proceed is disabled during the request and nothing in the response handling
            // re-enables it. It becomes usable again only when the user edits the code and the
            // validator runs.
            mProceedButton.setEnabled(false);
            mProceedButton.setAlpha(0.5f);

            mActivationCodeText.clearFocus();
            // Focus is cleared and the keyboard hidden so the error text and loading dots are not
            // covered while the request runs.
            RedmorphUtils.hideKeyboard(TrialEndedActivity.this);

            final boolean result = RMHelper.isInternetConnected(TrialEndedActivity.this);
            if (result) {
                // The request is posted to the main-thread handler, so the code text is read when
                // the posted task runs, after the click handling returns.
                new Handler().post(() -> validateActivationCode(TrialEndedActivity.this, mActivationCodeText.getText().toString()));
            } else {
                showErrorDialog(TrialEndedActivity.this, getString(R.string.no_internet_title), getString(R.string.no_internet_desc), true, null, null);
            }

            // The tracker-attribute refresh is scheduled 500 ms later on every Proceed tap,
            // whether or not the device was online.
            new Handler().postDelayed(() -> getLatestAttributesFromBackend(TrialEndedActivity.this), 500L);
        });
    }

    /**
     * Shows a red-icon error dialog with a Try Again button. isValidateActivationCode selects the
     * retry: true re-runs validateActivationCode with the current code text, false re-runs
     * updateDeviceDetailsToServer.
     */
    @SuppressWarnings("SameParameterValue")
    private void showErrorDialog(final Context context, final String title, final String description, final boolean isValidateActivationCode, final String errorMessage, final String errorCode) {
        if (isFinishing()) {
            return;
        }

        // The onboarding-completed layout is reused; its title, description, button and image are
        // rewritten below to present an error.
        AlertDialog.Builder dialogBuilder = new MaterialAlertDialogBuilder(this).setView(R.layout.dialog_onboarding_completed);
        final AlertDialog dialog = dialogBuilder.create();
        dialog.setCancelable(true);
        dialog.show();

        TextView mErrorTitle = dialog.findViewById(R.id.text_onBoardingCompletePageTitle);
        TextView mErrorMessage = dialog.findViewById(R.id.text_onBoardingCompleteDesc);
        Button mErrorProceedButton = dialog.findViewById(R.id.button_proceed);
        ImageView mErrorImageView = dialog.findViewById(R.id.image_onBoardingDone);

        Typeface typeface_faceRubikMedium = ResourcesCompat.getFont(context, R.font.rubik_medium);
        Typeface typeface_faceRubikLight = ResourcesCompat.getFont(context, R.font.rubik_light);

        mErrorTitle.setTypeface(typeface_faceRubikMedium);
        mErrorMessage.setTypeface(typeface_faceRubikLight);
        mErrorProceedButton.setTypeface(typeface_faceRubikMedium);

        // SRC_IN keeps the icon's shape and fills it with the warm red color.
        Drawable drawable = getResources().getDrawable(R.drawable.ic_info_24px, null);
        drawable.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.color_redmorph_red_primary_warm, null), PorterDuff.Mode.SRC_IN));
        mErrorImageView.setImageDrawable(drawable);

        mErrorTitle.setText(title);

        String fullError = description;
        // The code is appended only when both header values are non-empty, and the message itself
        // is never shown. For example, description "D", message "M" and code "42" give "D
        // ErrorCode = 42"; with an empty message the text stays "D".
        if (!TextUtils.isEmpty(errorMessage) && !TextUtils.isEmpty(errorCode)) {
            fullError = description + " ErrorCode = " + errorCode;
        }

        mErrorMessage.setText(fullError);

        mErrorProceedButton.setText(getResources().getString(R.string.try_again));

        mErrorProceedButton.setOnClickListener(view -> {
            // The dialog is cancelled first and the retry is posted, so the request starts after
            // this dialog has gone.
            dialog.cancel();

            if (isValidateActivationCode) {
                new Handler().post(() -> validateActivationCode(context, mActivationCodeText.getText().toString()));
            } else {
                new Handler().post(() -> updateDeviceDetailsToServer(context, subscriptionDetails));
            }
        });
    }

    /**
     * Reports the device and its purchase payload to the activation endpoint with an empty
     * activation code. On success it clears the trial keys and shows a confirmation toast; on any
     * failure it saves the details for resend.
     */
    private void updateDeviceDetailsToServer(final Context context, @Nullable final ArrayList subscriptionDetails) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // The unique identifier is read in the background because getting it may block.
                // The request is built in onPostExecute on the main thread.
                return RMHelper.getUniqueIdentifier(context);
            }

            @Override
            protected void onPostExecute(String serialNumber) {
                // With no identifier nothing is sent and nothing is saved for resend.
                if (TextUtils.isEmpty(serialNumber)) {
                    return;
                }

                final TrackerLibrary trackerLibrary = UltimatePrivacyApplication.getInstance().getTrackerLibrary();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                // Today's date is sent as dd/MM/yyyy in the device's default locale and time zone.
                String today = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());

                // A new request queue is created on every call rather than shared between calls.
                RequestQueue queue = BackgroundHelper.newRequestQueue(context);
                JSONObject jsonObject;

                Map<String, String> params = new HashMap<>();

                params.put("activationCode", "");
                params.put("today", today.trim());
                params.put("deviceDetails", RMHelper.getDeviceDetails());
                params.put("serialNumber", serialNumber);
                // purchasePayload is added only for a non-empty list, and only element 0 is sent.
                if (subscriptionDetails != null && subscriptionDetails.size() > 0) {
                    params.put("purchasePayload", subscriptionDetails.get(0).toString());
                }

                params.put("trackerDefinitionVersion", trackerLibrary.subscription.rmSettingVersion);
                params.put("appVersionName", "4.4.6");
                params.put("forPackageName", "com.quavitec.intelligent.privacy.firewall");

                // Every value in the map is a string, so the JSON body contains only string
                // fields.
                jsonObject = new JSONObject(params);

                JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                        "https://accounts.privora.example/prod_api/activateFreemiumDevice/activate", jsonObject,
                        response -> {
                            try {
                                // A reply lacking meta, result, error_code or failed-reason makes
                                // the JSONObject getters throw JSONException, which the catch
                                // below only prints.
                                if (response != null && response.get("meta") != null) {
                                    JSONObject metaObject = (JSONObject) response.get("meta");

                                    if ("SUCCESS".equalsIgnoreCase(metaObject.get("result").toString())) {
                                        // A missing or zero psSubscriptionEndDate leaves the
                                        // stored end date as it was, so 0 never overwrites a known
                                        // value.
                                        if (metaObject.has("psSubscriptionEndDate") && metaObject.getLong("psSubscriptionEndDate") != 0) {
                                            prefs.edit().putLong("SubscriptionEndDate", metaObject.getLong("psSubscriptionEndDate")).apply();
                                        }

                                        // getBoolean accepts a JSON boolean or the strings
                                        // "true"/"false" in any case; other values throw
                                        // JSONException and skip the rest of this branch.
                                        if (metaObject.has("psAutoRenewal") && !TextUtils.isEmpty(metaObject.get("psAutoRenewal").toString())) {
                                            prefs.edit().putBoolean("AtuoRenewal", metaObject.getBoolean("psAutoRenewal")).apply();
                                        }

                                        // hide loading dots view
                                        loadingDots.setVisibility(View.GONE);

                                        // Clearing the trial keys also moves on to the next
                                        // screen, so the toast below is raised while this activity
                                        // is finishing.
                                        removeTrialPeriodConstants(prefs);

                                        Toast.makeText(context, getResources().getString(R.string.user_Subscribed), Toast.LENGTH_SHORT).show();
                                    } else {
                                        //if failed save orderdetails to resend the request
                                        saveSubscriptionDetailsToResend(prefs, subscriptionDetails);
                                        String errorCode = metaObject.get("error_code").toString();
                                        String message = "Failed Reason: " + metaObject.get("failed-reason").toString() + "\nError code: " + errorCode;
                                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                    }

                                } else {

                                    //if server gives null save orderdetails to resend the request
                                    saveSubscriptionDetailsToResend(prefs, subscriptionDetails);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }, error -> {
                    // on failure save the subscription details so the request can be resent
                    saveSubscriptionDetailsToResend(prefs, subscriptionDetails);

                    if (isFinishing()) {
                        return;
                    }

                    // errorMessage and errorCode come from the response headers, not the body, and
                    // are null when there was no network response.
                    NetworkResponse networkResponse = error.networkResponse;
                    String errorMessage = null;
                    String errorCode = null;

                    if (networkResponse != null && networkResponse.headers != null) {
                        errorMessage = networkResponse.headers.get("errorMessage");
                        errorCode = networkResponse.headers.get("errorCode");
                    }

                    // Each dialog is opened with isValidateActivationCode false, so its Try Again
                    // re-sends the device details instead of an activation code.
                    if (error instanceof TimeoutError) {
                        showErrorDialog(context, getString(R.string.error_title_timeout), getString(R.string.error_desc_timeout), false, null, null);

                    } else if (error instanceof NoConnectionError) {
                        showErrorDialog(context, getString(R.string.error_title_no_connection), getString(R.string.error_desc_no_connection), false, null, null);

                    } else if (error instanceof AuthFailureError) {
                        showErrorDialog(context, getString(R.string.error_title_auth_error), getString(R.string.error_desc_auth_error), false, null, null);

                    } else if (error instanceof ServerError) {
                        // no dialog for server errors here

                    } else if (error instanceof NetworkError) {
                        showErrorDialog(context, getString(R.string.error_title_server_error), getString(R.string.error_desc_server_error), false, errorMessage, errorCode);
                        showErrorDialog(context, getString(R.string.error_title_network_error), getString(R.string.error_desc_network_error), false, null, null);

                    } else if (error instanceof ParseError) {
                        // parse errors are ignored
                    }
                }) {
                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }
                };
                // Volley delivers both listeners on the main thread, which is why they can touch
                // views and show dialogs directly.
                queue.add(jsonObjReq);
            }
        }.execute();
    }

    private void initialiseSubscription() {
        // Intentionally empty.
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        if (requestCode == IAB_PURCHASE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The loading animation starts as soon as a successful purchase result arrives; it
                // is hidden later in a server reply handler.
                loadingDots.startAnimation();
                fetchPayloadInfoAndUpdateServer(TrialEndedActivity.this);

                if (TextUtils.equals("Enabled", "Disabled") && TextUtils.equals(mandatePaymentMethod, "Required")) {
                    new Handler().post(() -> RMHelper.updatePayloadInfoToDatabase(TrialEndedActivity.this));

                    prefs.edit().putBoolean("FIRST_LAUNCH", false).apply();

                    Calendar calendar = Calendar.getInstance();
                    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    final String todayTime = dateFormatter.format(calendar.getTime());
                    prefs.edit().putString("RemoteTrackerLastUpdateDate", todayTime).apply();

                    final Intent onBoardingIntent = new Intent(TrialEndedActivity.this, PrimaryScreenActivity.class);
                    onBoardingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(onBoardingIntent);

                    finish();
                    overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);

                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // On a cancelled purchase the payload update to the database is still posted,
                // before the check below.
                new Handler().post(() -> RMHelper.updatePayloadInfoToDatabase(TrialEndedActivity.this));

                if (TextUtils.equals("Enabled", "Disabled") && TextUtils.equals(mandatePaymentMethod, "Required")) {
                    if (TextUtils.isEmpty(prefs.getString("PROTECTION_LEVEL", ""))) {
                        prefs.edit().putString("PROTECTION_LEVEL", "STANDARD").apply();
                    }
                    final Intent intent = new Intent(TrialEndedActivity.this, PrivacyProtectedActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
                    startActivity(intent);

                    finish();
                    overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                }
            }
        }
    }

    /**
     * Validates an activation code with the server. On SUCCESS it clears the trial keys and shows
     * a toast; on FAILED it shows an attempt-aware error in the dialog; on request errors it opens
     * a dialog whose retry calls this method again.
     */
    private void validateActivationCode(Context context, String activationCode) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return RMHelper.getUniqueIdentifier(context);
            }

            @Override
            protected void onPostExecute(String serialNumber) {
                if (TextUtils.isEmpty(serialNumber)) {
                    return;
                }

                final TrackerLibrary trackerLibrary = UltimatePrivacyApplication.getInstance().getTrackerLibrary();
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                // An identifier equal to "unknown" in any case is treated like a missing one. It
                // leads to the blocking dialog in the else branch instead of a request.
                if (!TextUtils.isEmpty(serialNumber) && !StringUtils.equalsIgnoreCase(serialNumber, "unknown")) {
                    String today = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());

                    RequestQueue queue = BackgroundHelper.newRequestQueue(context);
                    JSONObject jsonObject;
                    Map<String, String> params = new HashMap<>();

                    // The code is trimmed before sending, so leading or trailing spaces typed into
                    // the field are not submitted.
                    params.put("activationCode", activationCode.trim());
                    params.put("today", today.trim());
                    params.put("deviceDetails", RMHelper.getDeviceDetails());
                    params.put("serialNumber", serialNumber);
                    params.put("timeZoneId", TimeZone.getDefault().getID());
                    params.put("appVersionName", "4.4.6");
                    params.put("forPackageName", "com.quavitec.intelligent.privacy.firewall");
                    params.put("trackerDefinitionVersion", trackerLibrary.subscription.rmSettingVersion);

                    jsonObject = new JSONObject(params);

                    JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST, "https://accounts.privora.example/prod_api/activateFreemiumDevice/activate", jsonObject,
                            response -> {

                                try {
                                    if (response != null && response.get("meta") != null) {
                                        //hide loading dots view
                                        loadingDots.setVisibility(View.GONE);

                                        JSONObject metaObject = (JSONObject) response.get("meta");

                                        String result = metaObject.get("result").toString();

                                        // The end date and auto-renewal flag are stored before
                                        // result is checked, so a FAILED reply can still update
                                        // them.
                                        if (metaObject.has("psSubscriptionEndDate") && metaObject.getLong("psSubscriptionEndDate") != 0) {
                                            prefs.edit().putLong("SubscriptionEndDate", metaObject.getLong("psSubscriptionEndDate")).apply();
                                        }

                                        if (metaObject.has("psAutoRenewal") && !TextUtils.isEmpty(metaObject.get("psAutoRenewal").toString())) {
                                            prefs.edit().putBoolean("AtuoRenewal", metaObject.getBoolean("psAutoRenewal")).apply();
                                        }

                                        if ("FAILED".equalsIgnoreCase(result)) {
                                            int invalidAttemptCount = 0;
                                            if (metaObject.has("INVALID_ATTEMPT_COUNT")) {
                                                invalidAttemptCount = Integer.valueOf(metaObject.get("INVALID_ATTEMPT_COUNT").toString());
                                            }

                                            if (mActivationCodeLoadingDots != null) {
                                                mActivationCodeLoadingDots.setVisibility(View.GONE);
                                            }

                                            if (mErrorMessageView != null) {
                                                mErrorMessageView.setVisibility(View.VISIBLE);

                                                // Attempt counts choose the message: 10 or more
                                                // shows the attempts-exceeded text with a mail link;
                                                // 8 or 9 shows the remaining count; 7 or fewer,
                                                // including a missing count read as 0, shows the
                                                // generic error.
                                                if (invalidAttemptCount >= 10) {
                                                    String string = getString(R.string.activation_attempts_exceeded);
                                                    final SpannableString ss = new SpannableString(string);
                                                    // The link range runs from the first occurrence of
                                                    // the support address to the end of the localized
                                                    // string, so any text after the address is clickable
                                                    // and bold too.
                                                    final int startIndexOfLink = string.indexOf("support@privora.example");
                                                    final int lengthOfString = string.length();
                                                    // the address is only made clickable when it appears in the text
                                                    if (startIndexOfLink >= 0) {
                                                        final ClickableSpan clickableSpan = new ClickableSpan() {
                                                            @Override
                                                            public void onClick(@NonNull View widget) {
                                                                final Intent intent = new Intent(Intent.ACTION_SEND);
                                                                intent.setType("plain/text");
                                                                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@privora.example"});
                                                                intent.putExtra(Intent.EXTRA_SUBJECT, "Subject");
                                                                intent.putExtra(Intent.EXTRA_TEXT, "Details");
                                                                startActivity(intent);
                                                            }
                                                        };
                                                        // Both spans use the same range so the clickable
                                                        // part is also the bold part.
                                                        ss.setSpan(clickableSpan, startIndexOfLink, lengthOfString, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                                        final StyleSpan characterStyle = new StyleSpan(Typeface.BOLD);
                                                        ss.setSpan(characterStyle, startIndexOfLink, lengthOfString, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                                    }
                                                    mErrorMessageView.setText(ss);
                                                    // LinkMovementMethod is required for the
                                                    // ClickableSpan to receive taps; without it the text
                                                    // is styled but inert.
                                                    mErrorMessageView.setMovementMethod(LinkMovementMethod.getInstance());
                                                } else if (invalidAttemptCount > 7) {
                                                    // The placeholder gets 10 minus the count; for
                                                    // example 8 gives 2 attempts left and 9 gives 1.
                                                    mErrorMessageView.setText(getResources().getString(R.string.onboarding_error_less_attempts, (10 - invalidAttemptCount)));
                                                } else {
                                                    mErrorMessageView.setText(getResources().getString(R.string.onboarding_error_desc));
                                                }
                                            }
                                        } else if ("SUCCESS".equalsIgnoreCase(result)) {
                                            removeTrialPeriodConstants(prefs);

                                            Toast.makeText(context, getResources().getString(R.string.activation_code_applied), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }, error -> {
                        // No dialog is shown once the activity is finishing, since it would have
                        // no window to attach to.
                        if (isFinishing()) {
                            return;
                        }

                        NetworkResponse networkResponse = error.networkResponse;
                        String errorMessage = null;
                        String errorCode = null;

                        if (networkResponse != null && networkResponse.headers != null) {
                            errorMessage = networkResponse.headers.get("errorMessage");
                            errorCode = networkResponse.headers.get("errorCode");
                        }

                        if (error instanceof TimeoutError) {
                            // Every error dialog here passes true, so its Try Again re-sends the
                            // code currently in mActivationCodeText.
                            showErrorDialog(TrialEndedActivity.this, getString(R.string.error_title_timeout), getString(R.string.error_desc_timeout), true, null, null);

                        } else if (error instanceof NoConnectionError) {
                            showErrorDialog(TrialEndedActivity.this, getString(R.string.error_title_no_connection), getString(R.string.error_desc_no_connection), true, null, null);

                        } else if (error instanceof AuthFailureError) {
                            showErrorDialog(TrialEndedActivity.this, getString(R.string.error_title_auth_error), getString(R.string.error_desc_auth_error), true, null, null);

                        } else if (error instanceof ServerError) {
                            showErrorDialog(TrialEndedActivity.this, getString(R.string.error_title_server_error), getString(R.string.error_desc_server_error), true, errorMessage, errorCode);

                        } else if (error instanceof NetworkError) {
                            showErrorDialog(TrialEndedActivity.this, getString(R.string.error_title_network_error), getString(R.string.error_desc_network_error), true, null, null);

                        } else if (error instanceof ParseError) {
                            // parse errors are ignored
                        }
                    }) {
                        @Override
                        public String getBodyContentType() {
                            return "application/json";
                        }
                    };

                    // Volley's policy here starts with a 60 s timeout and allows 2 retries; with a
                    // multiplier of 1.0 the timeout doubles each retry, giving up to three
                    // attempts of 60, 120 and 240 s.
                    jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(60000, 2, 1.0f));

                    queue.add(jsonObjReq);
                } else {
                    // This dialog cannot be cancelled, so the only way out is OKAY, which
                    // dismisses it and finishes this activity.
                    if (isFinishing()) {
                        return;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(TrialEndedActivity.this);
                    builder.setTitle(getString(R.string.error_title_for_unknown_serial));
                    builder.setMessage(getString(R.string.error_desc_for_unknown_serial));
                    builder.setPositiveButton("OKAY", (dialog, id) -> {
                        dialog.dismiss();
                        finish();
                    });
                    builder.setCancelable(false);
                    final AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                    // The positive button exists only after show(), which is why its color is set
                    // after the dialog is displayed.
                    Button okayButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                    okayButton.setTextColor(context.getResources().getColor(R.color.color_redmorph_red_primary_warm, null));
                }
            }
        }.execute();
    }

    @Override
    public void onBackPressed() {

        if (TextUtils.equals("Enabled", "Disabled") && TextUtils.equals(mandatePaymentMethod, "Required")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            if (TextUtils.isEmpty(prefs.getString("PROTECTION_LEVEL", ""))) {
                prefs.edit().putString("PROTECTION_LEVEL", "STANDARD").apply();
            }

            final Intent intent = new Intent(TrialEndedActivity.this, PrivacyProtectedActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
            finish();
        } else {
            // finish() after super.onBackPressed makes sure the activity ends even if the default
            // back handling does not finish it.
            super.onBackPressed();
            finish();
        }

        overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        if (buttonView == checkbox_selectMonthly) {
            selectMonthlySubscriptionLayout();
        } else if (buttonView == checkbox_selectYearly) {
            selectYearlySubscriptionLayout();
        }
    }

    private void selectMonthlySubscriptionLayout() {
        // Sets the monthly label on the upgrade button; it is null until updateMonthlySquare has
        // run.
        button_upgrade.setText(monthlyText);

        selectedSubscriptionID = 0;

        // The selected and unselected backgrounds are swapped between the two rows so exactly one
        // row looks selected.
        linearLayout_monthly.setBackground(getResources().getDrawable(R.drawable.background_subscription_selected_subscription_layout));
        linearLayout_yearly.setBackground(getResources().getDrawable(R.drawable.background_subscription_unselected_subscription_layout));

        // Both listeners are detached so the setChecked calls below do not call back into
        // onCheckedChanged and re-run a selection halfway through this one.
        checkbox_selectYearly.setOnCheckedChangeListener(null);
        checkbox_selectMonthly.setOnCheckedChangeListener(null);
        checkbox_selectMonthly.setChecked(true);
        checkbox_selectYearly.setChecked(false);

        // Listeners are re-attached only after both boxes hold their final state.
        checkbox_selectYearly.setOnCheckedChangeListener(this);
        checkbox_selectMonthly.setOnCheckedChangeListener(this);
    }

    private void selectYearlySubscriptionLayout() {
        // Sets the yearly label on the upgrade button; it is null until updateYearlySquare has
        // run.
        button_upgrade.setText(yearlyText);

        // 1 marks the yearly plan as selected, pairing with 0 for monthly.
        selectedSubscriptionID = 1;

        linearLayout_monthly.setBackground(getResources().getDrawable(R.drawable.background_subscription_unselected_subscription_layout));
        linearLayout_yearly.setBackground(getResources().getDrawable(R.drawable.background_subscription_selected_subscription_layout));

        checkbox_selectYearly.setOnCheckedChangeListener(null);
        checkbox_selectMonthly.setOnCheckedChangeListener(null);

        checkbox_selectMonthly.setChecked(false);
        checkbox_selectYearly.setChecked(true);

        checkbox_selectYearly.setOnCheckedChangeListener(this);
        checkbox_selectMonthly.setOnCheckedChangeListener(this);
    }

    /**
     * Fetches the traffic controller attributes for this device through Retrofit and hands them to
     * RMHelper.setDeviceActivationParameters, which receives the activity and the default
     * preferences.
     */
    private void getLatestAttributesFromBackend(Context context) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return RMHelper.getUniqueIdentifier(context);
            }

            @Override
            protected void onPostExecute(String serialNumber) {
                // With no identifier the fetch is skipped and no message is shown.
                if (TextUtils.isEmpty(serialNumber)) {
                    return;
                }

                final TrackerLibrary trackerLibrary = UltimatePrivacyApplication.getInstance().getTrackerLibrary();
                final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                // A Retrofit instance is built on each call. Its base URL ends in a slash, as
                // Retrofit requires for relative endpoint paths.
                final Retrofit.Builder builder = new Retrofit.Builder().baseUrl("https://accounts.privora.example/prod_api/").addConverterFactory(GsonConverterFactory.create());
                final Retrofit retrofit = builder.build();
                final String timeZoneId = TimeZone.getDefault().getID();

                final ActivationPortalInterface apiService = retrofit.create(ActivationPortalInterface.class);
                // The call sends the package name, the device identifier, the app version, the
                // tracker setting version and the time zone ID, and enqueue runs it
                // asynchronously.
                apiService.getTrafficControllerAttributeForType("com.quavitec.intelligent.privacy.firewall", serialNumber, "4.4.6", trackerLibrary.subscription.rmSettingVersion, timeZoneId).enqueue(new Callback<TrafficControllerAttributes>() {
                    @Override
                    public void onFailure(@NonNull Call<TrafficControllerAttributes> call, @NonNull Throwable t) {
                        t.printStackTrace();
                    }

                    @Override
                    public void onResponse(@NonNull Call<TrafficControllerAttributes> call, @NonNull Response<TrafficControllerAttributes> response) {
                        // Retrofit leaves the body null for non-2xx responses and for an empty
                        // body. Either case shows the long error toast instead of storing
                        // anything.
                        final TrafficControllerAttributes trafficControllerAttributes = response.body();
                        if (trafficControllerAttributes == null) {
                            Toast.makeText(context, "ErrCode 1000000558: Failed to retrieve tracker update parameters from server. Please contact Privora.", Toast.LENGTH_LONG).show();
                        } else {
                            RMHelper.setDeviceActivationParameters(TrialEndedActivity.this, trafficControllerAttributes, prefs);
                        }
                    }
                });
            }
        }.execute();
    }
}
