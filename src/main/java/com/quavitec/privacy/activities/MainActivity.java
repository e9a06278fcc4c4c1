/*
 * Splash screen that prepares the app and, after a 1500 ms delay, routes to onboarding
 * (TestimonialsActivity, only when online) or to PrimaryScreenActivity. onCreate applies the
 * theme, starts the package scan when no scan data is stored, retries a failed device activation
 * when a saved subscription exists, and sets default preferences once. onStart opens the app
 * profile database, starts or stops the sentinel service based on a preference, and enqueues a
 * version check. onResume schedules the routing and onPause cancels it. The activation fetches an
 * identifier on an AsyncTask, then posts JSON through a Volley queue and clears the retry keys on
 * a SUCCESS reply.
 */
package com.quavitec.privacy.activities;

import android.annotation.SuppressLint;
import android.content.Context;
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import co.ceryle.radiorealbutton.BackgroundHelper;

import com.android.tools.r8.GeneratedOutlineSupport;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.eyalbira.loadingdots.LoadingDots;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.quavitec.intelligent.privacy.sentinel.enums.workers.ChecklistWorkerCommand;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.services.SentinelService;
import com.quavitec.privacy.R;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.containers.TrackerLibrary;
import com.quavitec.privacy.services.ChecklistJobIntentService;
import com.quavitec.privacy.services.PackageScannerService;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Activity class which shows the splash screen and then moves on to the on boarding or home screen
 */
public class MainActivity extends AppCompatActivity
{
    public static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Splash loading indicator. It is hidden only when the activation request returns SUCCESS, so
     * on the normal path the dots stay visible until the next screen opens.
     */
    public LoadingDots mLoadingDots;
    /**
     * Created during construction on the main thread, so it posts to the main looper. It holds at
     * most one pending routing runnable, which goToNextScreen and onPause cancel by clearing all
     * its callbacks.
     */
    private final Handler mNextScreenHandler = new Handler();

    /**
     * enable tracker blocker preference
     */
    private void enableTrackerBlockerPreferences() {

        // With readAgain false, the defaults in R.xml.preferences are applied only if they have
        // never been applied, and they do not overwrite keys that already hold values.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
    }

    private void showErrorDialog(Context context, String errorDialogTitle, String errorDialogDesc)
    {

        // Once the activity is finishing its window is going away, so no dialog is shown.
        if (MainActivity.this.isFinishing())
        {
            return;
        }

        // The onboarding-completed layout is reused as an error dialog. Its child views are looked
        // up after show(), because the dialog installs its content only when shown.
        AlertDialog alertDialog = new MaterialAlertDialogBuilder(MainActivity.this).setView(R.layout.dialog_onboarding_completed).create();
        alertDialog.setCancelable(true);
        alertDialog.show();

        TextView onBoardingCompletedTitle = alertDialog.findViewById(R.id.text_onBoardingCompletePageTitle);
        TextView onBoardingCompletedDesc = alertDialog.findViewById(R.id.text_onBoardingCompleteDesc);
        Button proceedButton = alertDialog.findViewById(R.id.button_proceed);
        ImageView doneImage = alertDialog.findViewById(R.id.image_onBoardingDone);

        Typeface typefaceTitle = ResourcesCompat.getFont(context, R.font.rubik_medium);
        Typeface typefaceDesc = ResourcesCompat.getFont(context, R.font.rubik_light);

        onBoardingCompletedTitle.setTypeface(typefaceTitle);
        onBoardingCompletedDesc.setTypeface(typefaceDesc);
        proceedButton.setTypeface(typefaceTitle);

        Drawable drawable = getResources().getDrawable(R.drawable.ic_info_24px, null);
        // SRC_IN tints only the icon's opaque pixels with the warm red colour, marking this as an
        // error rather than a completion.
        drawable.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R.color.color_redmorph_red_primary_warm, null), PorterDuff.Mode.SRC_IN));
        doneImage.setImageDrawable(drawable);

        onBoardingCompletedTitle.setText(errorDialogTitle);
        onBoardingCompletedDesc.setText(errorDialogDesc);
        proceedButton.setText(getResources().getString(R.string.try_again));

        proceedButton.setOnClickListener(_view ->
        {
            /**
             * check if internet is connected or not
             * if not connected -> show a dialog box indicating the
             * user is not connected
             *
             * if internet is connected, start the testimonials activity
             * else show the error dialog box
             */
            alertDialog.cancel();
            // Try again repeats the connectivity check. If the device is still offline, a fresh
            // error dialog opens, so the loop ends only when online or when the user dismisses the
            // cancelable dialog.
            showOnBoardingScreens(context);

        });

        alertDialog.show();
    }

    private void showHomeScreen() {

        Intent homeScreenIntent = new Intent(getApplicationContext(), PrimaryScreenActivity.class);
        startActivity(homeScreenIntent);
        this.finish();
        overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
    }


    private void showOnBoardingScreens(Context context)
    {

        // Onboarding needs a connection. Online, TestimonialsActivity opens and the splash
        // finishes; offline, the retry dialog appears and the splash stays.
        if (RMHelper.isInternetConnected(context))
        {
            Intent onBoardIntent = new Intent(getApplicationContext(), TestimonialsActivity.class);
            startActivity(onBoardIntent);

            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
            this.finish();
        }
        else
            {
            showErrorDialog(MainActivity.this, getString(R.string.no_internet_title), getString(R.string.no_internet_desc));
        }
    }


    private void updateDeviceDetailsToServer(Context context, String subscriptionJSON)
    {
        // The identifier is fetched off the main thread in doInBackground. onPostExecute runs back
        // on the main thread, where the Volley request is built and queued.
        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, String> asyncUDID = new AsyncTask<Void, Void, String>()
        {
            @Override
            public String doInBackground(Void... voidParam)
            {
                return RMHelper.getUniqueIdentifier(context);
            }

            @Override
            public void onPostExecute(String serialNum)
            {

                // An empty or null identifier ends the attempt silently. updateFailed and
                // subscriptionJSON stay stored, so onCreate retries on the next launch.
                if (TextUtils.isEmpty(serialNum))
                {
                    return;
                }
                else
                {

                    TrackerLibrary trackerLibrary = UltimatePrivacyApplication.getInstance().getTrackerLibrary();
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                    // Today's date is formatted day/month/year with the device's default locale,
                    // then trimmed before being sent as "today".
                    String str = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date());

                    RequestQueue requestQueue = BackgroundHelper.newRequestQueue(context);
                    Map<String, Object> params = new HashMap<>();

                    params.put("activationCode", "");

                    params.put("today", str.trim());

                    params.put("deviceDetails", RMHelper.getDeviceDetails());

                    params.put("serialNumber", serialNum);

                    params.put("purchasePayload", subscriptionJSON);

                    // The tracker definition version comes from the subscription held by the
                    // application's tracker library.
                    params.put("trackerDefinitionVersion", trackerLibrary.subscription.rmSettingVersion);

                    params.put("appVersionName", "4.4.6");

                    params.put("forPackageName", "com.quavitec.intelligent.privacy.firewall");

                    // The body is the params map converted to a JSONObject. Volley delivers both
                    // the response and the error callback on the main thread, so the view and
                    // preference updates below need no thread hop.
                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                            "https://accounts.privacyapp.example/prod_api/activateFreemiumDevice/activate",
                            new JSONObject(params),
                            response -> {
                        if (response != null)
                        {
                            try
                            {
                                JSONObject jObject;

                                // If "meta", or "result" inside it, is absent, get throws
                                // JSONException instead of returning null. The catch below then
                                // prints it and leaves both retry keys stored.
                                if (response.get("meta") != null)
                                {
                                    jObject = (JSONObject) response.get("meta");

                                    String result = jObject.get("result").toString();

                                    // Only a SUCCESS result, in any letter case, clears
                                    // updateFailed and subscriptionJSON. Any other result keeps
                                    // both, so onCreate retries on a later launch.
                                    if ("SUCCESS".equalsIgnoreCase(result))
                                    {
                                        //remove the update failed key in the preferences
                                        sharedPreferences.edit().remove("updateFailed").apply();
                                        //remove the subscription key which was used for this work request
                                        sharedPreferences.edit().remove("subscriptionJSON").apply();

                                        if (jObject.has("psSubscriptionEndDate"))
                                        {
                                            // A zero end date is not written, so any earlier
                                            // stored SubscriptionEndDate stays.
                                            if (jObject.getLong("psSubscriptionEndDate") != 0L)
                                            {

                                                sharedPreferences.edit().putLong("SubscriptionEndDate", jObject.getLong("psSubscriptionEndDate")).apply();

                                            }

                                        }

                                        if (jObject.has("psAutoRenewal"))
                                        {
                                            if (!TextUtils.isEmpty(jObject.get("psAutoRenewal").toString()))
                                            {

                                                // getBoolean accepts a boolean or the strings
                                                // "true"/"false" and throws JSONException for
                                                // anything else. The value is stored under the key
                                                // "AtuoRenewal", so readers must use that exact
                                                // spelling.
                                                sharedPreferences.edit().putBoolean("AtuoRenewal", jObject.getBoolean("psAutoRenewal")).apply();
                                            }

                                        }

                                        // request completed successfully
                                        mLoadingDots.setVisibility(View.GONE);
                                    }

                                }

                            }
                            catch (JSONException exception)
                            {
                                exception.printStackTrace();

                            }

                        }
                            },
                            error -> {
                            })
                    {
                        @Override
                        public String getBodyContentType()
                        {

                            // Declares the body as plain application/json in place of Volley's
                            // default JSON content type, which carries a charset suffix.
                            return "application/json";

                        }
                    };

                    //Make the request
                    requestQueue.add(jsonObjectRequest);
                }
            }
        };

        // execute uses AsyncTask's serial executor, so the identifier lookup waits behind any
        // other AsyncTask the app has already queued.
        asyncUDID.execute();

    }

    public void goToNextScreen(Context context)
    {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Context con = getApplicationContext();
        // Pending callbacks are cleared first, so repeated resumes leave a single routing runnable
        // rather than stacking several.
        mNextScreenHandler.removeCallbacksAndMessages(null);
        mNextScreenHandler.postDelayed(() ->{
            // FIRST_LAUNCH defaults to true, so with no stored key the user goes to onboarding.
            // This class only reads the key and never writes it.
            boolean firstLaunch = sharedPreferences.getBoolean("FIRST_LAUNCH", true);
            if (firstLaunch) {
                showOnBoardingScreens(con);
            } else {
                showHomeScreen();
            }
        }, 1500);

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        // developer builds only
        if (StringUtils.equalsIgnoreCase("release", "developer"))
        {
            GeneratedOutlineSupport.outline20();
        }

        // The theme is applied before super.onCreate and setContentView so the splash layout
        // inflates with it.
        PreferenceUtils.applyAppTheme(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash_screen);
        mLoadingDots = findViewById(R.id.loadingDots);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String packageData = sharedPreferences.getString("scanData", null);

        // A missing "scanData" entry means no scan result is stored yet, so PackageScannerService
        // is started.
        if (packageData == null)
        {
            startService(new Intent(getApplicationContext(), PackageScannerService.class));
            sharedPreferences.edit().putString("scanData", packageData).apply();
        }

        /**
         * Check if the device activation update has failed or not.
         * If the boolean value corresponding to "updateFailed" is set to true
         * then need to call the same APIs here.
         *
         */
        boolean updateFailed = sharedPreferences.getBoolean("updateFailed", false);

        // A retry needs both updateFailed and a stored subscriptionJSON. The nested posts on
        // main-thread handlers push the call two message-loop passes past onCreate, so the splash
        // finishes setting up first.
        if (updateFailed)
        {
            String subscription = sharedPreferences.getString("subscriptionJSON", null);

            /**
             * If the subscription is not null, then set the device details to the server
             */
            if (subscription != null)
            {

                Handler handle = new Handler();

                handle.post(() -> {

                    Handler handler = new Handler();

                    handler.post(() ->updateDeviceDetailsToServer(getApplicationContext(), subscription));
                });
            }
        }

        // The key defaults to true, so the defaults are written on the first launch. The flag is
        // then stored as false, and the block does not run again unless preferences are cleared.
        boolean initializedDefaultPreferencesForOneTime = sharedPreferences.getBoolean("initializedDefaultPreferencesForOneTime", true);

        /**
         * If the app is launched for the first time, enable all the preferences you want
         * such as adblocker, tracker blocker etc
         *
         */
        if (initializedDefaultPreferencesForOneTime)
        {

            enableTrackerBlockerPreferences();
            sharedPreferences.edit().putBoolean("initializedDefaultPreferencesForOneTime", false).apply();

        }

    }


    /**
     * If the app is showing onBoarding screens then we need to go to those activities
     * If showing home screen, need to perform actions based on various parameters
     *
     */

    @Override
    public void onResume()
    {

        super.onResume();

        // Routing is rescheduled on every resume, so returning to the splash restarts the full
        // 1500 ms wait.
        goToNextScreen(getApplicationContext());
    }

    @Override
    public void onPause()
    {

        // Cancelling here stops a splash left before the delay ends from starting the next screen
        // while in the background.
        mNextScreenHandler.removeCallbacksAndMessages(null);

        super.onPause();
    }

    @Override
    public void onStart()
    {

        super.onStart();

        // touch the app profile table early so the database gets opened
        new Handler().post(() -> {


            try {
                //get all the app profiles
                AppProfileDatabaseHelper.getHelper(getApplicationContext())
                        .getAppProfileVersionMetaDao()
                        .queryForAll()
                        .size();
            } catch (SQLException sqlException) {
                sqlException.printStackTrace();
            }
        });

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

        /**
         * Instantiate sentinel service in onStart() method
         *
         */
        if(sharedPreferences.getBoolean("sentinelEnabled", false))
        {
            SentinelService.initSentinelService(getApplicationContext());
        }
        else
        {
            SentinelService.removeForeground(getApplicationContext(), "MainActivity 114");
        }

        // Every onStart enqueues a checkNewVersion command, passed as the enum's name in the
        // "command" string extra.
        Intent i = new Intent(MainActivity.this, ChecklistJobIntentService.class);
        i.putExtra("command", ChecklistWorkerCommand.checkNewVersion.toString());
        ChecklistJobIntentService.enqueueWork(this, i);
    }
}
