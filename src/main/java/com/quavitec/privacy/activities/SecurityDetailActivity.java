/*
 * Shows one app's detail screen with its name and icon, a three-way protection selector (NO,
 * STANDARD, ADVANCED), and links to system app settings, launching the app, and its connections
 * and permissions screens. onCreate takes the selected Rule and the full rule list from
 * IntentHelper; onStart fills the views and wires the listeners, and onResume either leaves when
 * the package is gone or redraws the selector from preferences. A tap on the selector recolors the
 * buttons, records the choice in default SharedPreferences, writes the level through
 * DatabaseHelper on a background thread, and calls updateRule. updateRule persists per-package
 * toggles, copies them to related packages recursively, and on its top-level call reloads
 * BlockerService and posts an EventBus event. An "updateDialogActivity" event received while the
 * screen is started reloads the rules off the main thread and rewires the view.
 */
package com.quavitec.privacy.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import co.ceryle.radiorealbutton.RadioRealButton;
import co.ceryle.radiorealbutton.RadioRealButtonGroup;

import com.android.tools.r8.GeneratedOutlineSupport;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.IntentHelper;
import com.quavitec.privacy.R;
import com.quavitec.privacy.events.FragmentToActivityEvent;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;
import com.quavitec.privacy.utils.blocker.Util;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SecurityDetailActivity extends AppCompatActivity {
    public TextView mAppNameView;
    public ImageView mAppRiskLevelImageView;
    public TextView headerTextTV;
    public TextView mAppProtectionLevelView;
    public TextView connectionTextView, permissionTextView;
    /**
     * The Rule whose details are shown. It may be replaced by a freshly loaded copy after a
     * reload, and every click listener reads this field when it fires rather than capturing it, so
     * listeners always act on the current object.
     */
    public Rule mSelectedAppRule;
    public RadioRealButtonGroup radioRealButtonGroup;
    public ImageView appLauncher;
    public ImageView mAppSettingsImageView;
    public RelativeLayout connectionsRL, permissionsRL;
    public RadioRealButton radioBtnNoProtection, radioBtnStandardProtection, radioBtnAdvancedProtection;

    /**
     * Rule list handed to updateRule for finding related packages. When it is null or empty,
     * onResume and the selector handler skip updateRule entirely.
     */
    public List<Rule> mApplications;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the inflated views
        // pick it up.
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_detail);

        if (StringUtils.equalsIgnoreCase("release", "developer")) {
            GeneratedOutlineSupport.outline20();
        }

        Typeface rubikTitleTypeFace = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);

        mAppRiskLevelImageView = findViewById(R.id.image_appRiskLevel);
        mAppNameView = findViewById(R.id.text_appName);
        appLauncher = findViewById(R.id.appLauncher);
        ImageView backButton = findViewById(R.id.backButton);
        headerTextTV = findViewById(R.id.headerTextTV);
        ImageView expandCollapseImageView = findViewById(R.id.image_expandCollapse1);
        ImageView expandCollapseImageView2 = findViewById(R.id.image_expandCollapse2);
        ImageView permissionsChevronImage = findViewById(R.id.image_appSettings);
        mAppSettingsImageView = findViewById(R.id.appSettings);
        mAppProtectionLevelView = findViewById(R.id.text_protectionLevelTitle);
        connectionsRL = findViewById(R.id.connectionsRL);
        permissionsRL = findViewById(R.id.permissionsRL);
        radioRealButtonGroup = findViewById(R.id.radioGroup_protectionLevel);
        radioBtnNoProtection = findViewById(R.id.radioBtnNoProtection);
        radioBtnStandardProtection = findViewById(R.id.radioBtnStandardProtection);
        radioBtnAdvancedProtection = findViewById(R.id.radioBtnAdvancedProtection);
        connectionTextView = findViewById(R.id.connectionTextView);
        permissionTextView = findViewById(R.id.permissionTextView);

        backButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_back_arrow, null));
        expandCollapseImageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_keyboard_arrow_right_black_24dp, null));
        expandCollapseImageView2.setImageDrawable(getResources().getDrawable(R.drawable.ic_keyboard_arrow_right_black_24dp, null));

        // Both values are fetched by key and cast without checks, so a missing entry leaves the
        // field null; onResume then treats a null rule as a reason to close the screen.
        mSelectedAppRule = (Rule) IntentHelper.getObjectForKey("selectedRule");
        mApplications = (List<Rule>) IntentHelper.getObjectForKey("rulesList");

        // Buttons are addressed by index 0 to 2, so the group must hold at least three buttons or
        // get() throws.
        if (rubikTitleTypeFace != null) {
            ((RadioRealButton) radioRealButtonGroup.getButtons().get(0)).setTypeface(rubikTitleTypeFace);
            ((RadioRealButton) radioRealButtonGroup.getButtons().get(1)).setTypeface(rubikTitleTypeFace);
            ((RadioRealButton) radioRealButtonGroup.getButtons().get(2)).setTypeface(rubikTitleTypeFace);
        }

        headerTextTV.setText(getResources().getString(R.string.app_details_text));
        // INVISIBLE hides the chevron but keeps its space in the layout.
        permissionsChevronImage.setVisibility(View.INVISIBLE);

        backButton.setOnClickListener(v -> onBackPressed());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Any null in the rule, its package info or package name, or a package that is no longer
        // installed, sends the screen back.
        boolean doReturn = false;
        if (mSelectedAppRule == null || mSelectedAppRule.info == null || mSelectedAppRule.info.packageName == null || !Util.isPackageInstalled(mSelectedAppRule.info.packageName, getApplicationContext())) {
            doReturn = true;
        }
        if (doReturn) {
            // For a known rule whose app was uninstalled, updateRule's own install check fails
            // too, so it clears the Rule cache and schedules a reload instead of writing settings;
            // the screen then closes.
            if (mApplications != null && mApplications.size() > 0 && mSelectedAppRule != null) {
                updateRule(getApplicationContext(), mSelectedAppRule, true, mApplications);
            }
            onBackPressed();
        } else {
            // Redrawn on every resume because the stored level may have changed while another
            // screen was in front.
            if (mSelectedAppRule != null) {
                SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                setCurrentProtectionLevel(this, defaultSharedPreferences, mSelectedAppRule);
            }
        }
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread. The subscription only exists between
     * onStart and onStop, so events posted while the screen is stopped are not seen here; any
     * other message, including the one updateRule posts, is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(FragmentToActivityEvent event) {
        if ("updateDialogActivity".equalsIgnoreCase(event.message)) {
            if (getApplicationContext() != null) {
                // Posting defers the reload to a later pass of the main looper instead of running
                // it inside event delivery.
                new Handler().post(() -> {
                    getApplicationList();
                });
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void getApplicationList() {
        // The application context is captured for the background load and for the later view
        // rewiring in onPostExecute.
        Context context = getApplicationContext();
        if (context == null) {
            return;
        }

        new AsyncTask<Void, Void, List<Rule>>() {
            @Override
            public List<Rule> doInBackground(final Void... args) {
                // Runs off the main thread; the loaded list replaces mApplications only once
                // onPostExecute runs back on the main thread.
                List<Rule> listRule = Rule.getRules(false, context, false);
                return listRule;
            }

            @Override
            public void onPostExecute(List<Rule> listRule) {
                // Swaps the selected rule for the freshly loaded rule with the same uid, so later
                // writes go to the current object. If more than one rule matches, the last one wins.
                for (Rule rule : listRule) {
                    if (mSelectedAppRule != null && mSelectedAppRule.info != null && rule.info != null && mSelectedAppRule.info.applicationInfo.uid == rule.info.applicationInfo.uid) {
                        mSelectedAppRule = rule;
                    }
                }
                // The list is swapped before rewiring so later updateRule calls search the fresh
                // rules for related packages.
                mApplications = listRule;
                initializeAppDetailViewForTheSelectedApp(context);
                super.onPostExecute(listRule);
            }
        }.execute();
    }

    @Override
    public void onStart() {
        super.onStart();

        Context context = getApplicationContext();
        // Registration here is paired with unregister in onStop; EventBus rejects a second
        // registration of the same subscriber, so the pair must stay balanced.
        EventBus.getDefault().register(this);

        Typeface rubikTitleTypeFace = ResourcesCompat.getFont(context, R.font.rubik_medium);
        Typeface rubikRegularTypeFace = ResourcesCompat.getFont(context, R.font.rubik_regular);

        mAppNameView.setTypeface(rubikRegularTypeFace);
        headerTextTV.setTypeface(rubikTitleTypeFace);
        mAppProtectionLevelView.setTypeface(rubikRegularTypeFace);
        connectionTextView.setTypeface(rubikRegularTypeFace);
        permissionTextView.setTypeface(rubikRegularTypeFace);

        if (mSelectedAppRule != null && mSelectedAppRule.info != null) {
            // A rule without a launch intent hides the launcher icon, so the launch listener set
            // later is not reachable.
            if (mSelectedAppRule.intent == null) {
                appLauncher.setVisibility(View.INVISIBLE);
            }

            mAppNameView.setText(mSelectedAppRule.name);

            // An icon resource id of 0 means the app has none, so null is handed to SentinelHelper
            // instead of asking PackageManager.
            if (mSelectedAppRule.info != null && mSelectedAppRule.info.applicationInfo != null && mSelectedAppRule.info.applicationInfo.icon == 0) {
                SentinelHelper.setImageDrawable(context, null, mAppRiskLevelImageView);
            } else {
                try {
                    // If the package cannot be found, the failure is only logged and the image
                    // keeps whatever it showed before.
                    Drawable draw = context.getPackageManager().getApplicationIcon(mSelectedAppRule.info.packageName);
                    SentinelHelper.setImageDrawable(context, draw, mAppRiskLevelImageView);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // Wires the selector and the navigation listeners once the header views are filled.
            initializeAppDetailViewForTheSelectedApp(context);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Called from onStart and after every reload, so listeners are set again each time; each
     * setOnClickListener replaces the previous one.
     */
    private void initializeAppDetailViewForTheSelectedApp(Context context) {
        if(mSelectedAppRule == null){
            return;
        }

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Either the global flag or the per-app flag locks the selector. The per-app key embeds
        // the uid, e.g. uid 10123 reads "APP_BLOCK_INTERNET_10123"; both default to false when
        // absent.
        boolean isGlobalBlockInternetPolicyEnabled = sharedPreferences.getBoolean("GLOBAL_BLOCK_INTERNET", false);
        boolean isBlockInternetPolicyEnabledForThisApp =
                sharedPreferences.getBoolean("APP_BLOCK_INTERNET_" + mSelectedAppRule.info.applicationInfo.uid, false);

        if (mSelectedAppRule != null) {
            setCurrentProtectionLevel(this, sharedPreferences, mSelectedAppRule);
        }

        // With internet blocked by policy, the group's selection callback is removed so no level
        // is saved, and each button or the group shows a toast instead.
        if (isGlobalBlockInternetPolicyEnabled || isBlockInternetPolicyEnabledForThisApp) {
            radioRealButtonGroup.setOnClickedButtonListener(null);

            radioBtnNoProtection.setOnClickListener(v -> {
                // allow user to choose any protection setting but not in case when internet is blocked by the policy
                Toast.makeText(context, context.getText(R.string.protection_setting_change_not_allowed_for_app_message),Toast.LENGTH_LONG).show();
            });

            radioBtnStandardProtection.setOnClickListener(v -> {
                // allow user to choose any protection setting but not in case when internet is blocked by the policy
                Toast.makeText(context, context.getText(R.string.protection_setting_change_not_allowed_for_app_message),Toast.LENGTH_LONG).show();
            });

            radioBtnAdvancedProtection.setOnClickListener(v -> {
                // allow user to choose any protection setting but not in case when internet is blocked by the policy
                Toast.makeText(context, context.getText(R.string.protection_setting_change_not_allowed_for_app_message),Toast.LENGTH_LONG).show();
            });

            radioRealButtonGroup.setOnClickListener(v -> {
                // allow user to choose any protection setting but not in case when internet is blocked by the policy
                Toast.makeText(context, context.getText(R.string.protection_setting_change_not_allowed_for_app_message),Toast.LENGTH_LONG).show();
            });
        } else {
            // index is the clicked button's position, 0 for NO, 1 for STANDARD and 2 for ADVANCED,
            // matching the switch in processAppLevelProtectionRadioButtonClicks.
            radioRealButtonGroup.setOnClickedButtonListener((clickedView, index) -> {
                processAppLevelProtectionRadioButtonClicks(context, index);
            });
        }

        // Opens the system details page for the app; the "package:" URI names which app it shows.
        mAppSettingsImageView.setOnClickListener(v -> {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + mSelectedAppRule.info.packageName));
            // NEW_TASK is set on the intent before it is started.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Verify the intent will resolve to at least one activity
            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent);
                overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
            }
        });

        // A launch intent with no matching activity is caught and logged, leaving the screen
        // unchanged.
        appLauncher.setOnClickListener(v -> {
            try {
                context.startActivity(mSelectedAppRule.intent);
                overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        });

        // The connections screen receives the app's name, uid and package name as extras under
        // these keys.
        connectionsRL.setOnClickListener(v -> {
            Intent intent = new Intent(context, AppConnectionsActivity.class);
            intent.putExtra("selectedAppName", mSelectedAppRule.name);
            intent.putExtra("selectedAppUID", mSelectedAppRule.info.applicationInfo.uid);
            intent.putExtra("packageName", mSelectedAppRule.info.packageName);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
        });

        // The permissions screen receives only the package name.
        permissionsRL.setOnClickListener(v -> {
            Intent intent = new Intent(context, AppFreemiumPermissionsActivity.class);
            intent.putExtra("packageName", mSelectedAppRule.info.packageName);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
        });
    }

    private void showDebugInfo(Context context, View view) {
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SecurityDetailActivity.this);
        dialogBuilder.setTitle("debug info");
        dialogBuilder.setCancelable(true);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Uid: " + mSelectedAppRule.info.applicationInfo.uid + " Package: " + mSelectedAppRule.info.packageName
                        + " Version " + mSelectedAppRule.info.versionName + " system=" + Util.isSystem(mSelectedAppRule.info.packageName, context));
        dialogBuilder.setMessage(stringBuilder.toString());
        dialogBuilder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Maps a stored level string to a selected index and its colors: "NO" selects 0 in grey,
     * "STANDARD" selects 1 and "ADVANCED" selects 2 in blue. The selected button is white and the
     * others take the group color. A string matching no case leaves the group as it was.
     */
    private void applyProtectionLevelColors(Context context, String protectionLevel) {
        switch (protectionLevel) {
            case "NO":
                this.radioRealButtonGroup.makeSelection(0, false, false);
                this.radioRealButtonGroup.setSelectorColor(context.getResources().getColor(R.color.internet_not_allowed_grey, null));
                radioRealButtonGroup.setBorderColor(context.getResources().getColor(R.color.internet_not_allowed_grey, null));
                GeneratedOutlineSupport.outline23(context, R.color.white, null, (RadioRealButton) this.radioRealButtonGroup.getButtons().get(0));
                GeneratedOutlineSupport.outline23(context, R.color.internet_not_allowed_grey, null, (RadioRealButton) this.radioRealButtonGroup.getButtons().get(1));
                GeneratedOutlineSupport.outline23(context, R.color.internet_not_allowed_grey, null, (RadioRealButton) this.radioRealButtonGroup.getButtons().get(2));
                radioBtnNoProtection.setDrawableTint(getResources().getColor(R.color.white, null));
                radioBtnStandardProtection.setDrawableTint(getResources().getColor(R.color.internet_not_allowed_grey, null));
                radioBtnAdvancedProtection.setDrawableTint(getResources().getColor(R.color.internet_not_allowed_grey, null));
                break;
            case "STANDARD":
                this.radioRealButtonGroup.makeSelection(1, false, false);
                this.radioRealButtonGroup.setSelectorColor(context.getResources().getColor(R.color.internet_allowed_blue, null));
                radioRealButtonGroup.setBorderColor(context.getResources().getColor(R.color.internet_allowed_blue, null));
                GeneratedOutlineSupport.outline23(context, R.color.internet_allowed_blue, null, (RadioRealButton) this.radioRealButtonGroup.getButtons().get(0));
                GeneratedOutlineSupport.outline23(context, R.color.white, null, (RadioRealButton) this.radioRealButtonGroup.getButtons().get(1));
                GeneratedOutlineSupport.outline23(context, R.color.internet_allowed_blue, null, (RadioRealButton) this.radioRealButtonGroup.getButtons().get(2));
                radioBtnNoProtection.setDrawableTint(getResources().getColor(R.color.internet_allowed_blue, null));
                radioBtnStandardProtection.setDrawableTint(getResources().getColor(R.color.white, null));
                radioBtnAdvancedProtection.setDrawableTint(getResources().getColor(R.color.internet_allowed_blue, null));
                break;
            case "ADVANCED":
                this.radioRealButtonGroup.makeSelection(2, false, false);
                this.radioRealButtonGroup.setSelectorColor(context.getResources().getColor(R.color.internet_allowed_blue, null));
                radioRealButtonGroup.setBorderColor(context.getResources().getColor(R.color.internet_allowed_blue, null));
                GeneratedOutlineSupport.outline23(context, R.color.internet_allowed_blue, null, (RadioRealButton) this.radioRealButtonGroup.getButtons().get(0));
                GeneratedOutlineSupport.outline23(context, R.color.internet_allowed_blue, null, (RadioRealButton) this.radioRealButtonGroup.getButtons().get(1));
                GeneratedOutlineSupport.outline23(context, R.color.white, null, (RadioRealButton) this.radioRealButtonGroup.getButtons().get(2));
                radioBtnNoProtection.setDrawableTint(getResources().getColor(R.color.internet_allowed_blue, null));
                radioBtnStandardProtection.setDrawableTint(getResources().getColor(R.color.internet_allowed_blue, null));
                radioBtnAdvancedProtection.setDrawableTint(getResources().getColor(R.color.white, null));
                break;
        }
    }

    /**
     * finish closes the screen before the superclass handles up-navigation.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }


    /**
     * Recolors the buttons the same way applyProtectionLevelColors does, but without makeSelection
     * because the group has already moved to the tapped button. It then saves the choice and
     * applies it to storage and the blocker.
     */
    private void processAppLevelProtectionRadioButtonClicks(Context context, int index) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String selectedAppProtectionLevel = null;
        switch (index) {
            case 0: // NO
                this.radioRealButtonGroup.setSelectorColor(context.getResources().getColor(R.color.internet_not_allowed_grey, null));
                radioRealButtonGroup.setBorderColor(context.getResources().getColor(R.color.internet_not_allowed_grey, null));
                GeneratedOutlineSupport.outline23(context, R.color.white, null, (RadioRealButton) this.radioRealButtonGroup.getButtons().get(0));
                GeneratedOutlineSupport.outline23(context, R.color.internet_not_allowed_grey, null, (RadioRealButton) this.radioRealButtonGroup.getButtons().get(1));
                GeneratedOutlineSupport.outline23(context, R.color.internet_not_allowed_grey, null, (RadioRealButton) this.radioRealButtonGroup.getButtons().get(2));
                radioBtnNoProtection.setDrawableTint(getResources().getColor(R.color.white, null));
                radioBtnStandardProtection.setDrawableTint(getResources().getColor(R.color.internet_not_allowed_grey, null));
                radioBtnAdvancedProtection.setDrawableTint(getResources().getColor(R.color.internet_not_allowed_grey, null));

                selectedAppProtectionLevel = "NO";
                break;
            case 1: // STANDARD
                this.radioRealButtonGroup.setSelectorColor(context.getResources().getColor(R.color.internet_allowed_blue, null));
                radioRealButtonGroup.setBorderColor(context.getResources().getColor(R.color.internet_allowed_blue, null));
                GeneratedOutlineSupport.outline23(context, R.color.internet_allowed_blue, null, (RadioRealButton) this.radioRealButtonGroup.getButtons().get(0));
                GeneratedOutlineSupport.outline23(context, R.color.white, null, (RadioRealButton) this.radioRealButtonGroup.getButtons().get(1));
                GeneratedOutlineSupport.outline23(context, R.color.internet_allowed_blue, null, (RadioRealButton) this.radioRealButtonGroup.getButtons().get(2));
                radioBtnNoProtection.setDrawableTint(getResources().getColor(R.color.internet_allowed_blue, null));
                radioBtnStandardProtection.setDrawableTint(getResources().getColor(R.color.white, null));
                radioBtnAdvancedProtection.setDrawableTint(getResources().getColor(R.color.internet_allowed_blue, null));

                selectedAppProtectionLevel = "STANDARD";
                break;
            case 2: // ADVANCED
                this.radioRealButtonGroup.setSelectorColor(context.getResources().getColor(R.color.internet_allowed_blue, null));
                radioRealButtonGroup.setBorderColor(context.getResources().getColor(R.color.internet_allowed_blue, null));
                GeneratedOutlineSupport.outline23(context, R.color.internet_allowed_blue, null, (RadioRealButton) this.radioRealButtonGroup.getButtons().get(0));
                GeneratedOutlineSupport.outline23(context, R.color.internet_allowed_blue, null, (RadioRealButton) this.radioRealButtonGroup.getButtons().get(1));
                GeneratedOutlineSupport.outline23(context, R.color.white, null, (RadioRealButton) this.radioRealButtonGroup.getButtons().get(2));
                radioBtnNoProtection.setDrawableTint(getResources().getColor(R.color.internet_allowed_blue, null));
                radioBtnStandardProtection.setDrawableTint(getResources().getColor(R.color.internet_allowed_blue, null));
                radioBtnAdvancedProtection.setDrawableTint(getResources().getColor(R.color.white, null));

                selectedAppProtectionLevel = "ADVANCED";
                break;
        }

        // Marks the rule as changed by the user, both on the object and under
        // "USER_UPDATED_RULE_<uid>".
        mSelectedAppRule.ruleUpdatedByUser = true;
        pref.edit().putBoolean("USER_UPDATED_RULE_" + mSelectedAppRule.info.applicationInfo.uid, true).apply();
        // This key has no separator before the uid, e.g. "RECENT_APP_LEVEL_PROTECTION10123";
        // setCurrentProtectionLevel reads the same spelling, so both must change together.
        pref.edit().putString("RECENT_APP_LEVEL_PROTECTION" + mSelectedAppRule.info.applicationInfo.uid, selectedAppProtectionLevel).apply();
        // Setting "CUSTOM" makes setCurrentProtectionLevel read the level from the key just
        // written, and updateRule stores "CUSTOM" under "APP_PROTECTION_LEVEL_<uid>".
        mSelectedAppRule.app_level_protection = "CUSTOM";

        // The database write runs on its own background-priority thread. The thread is not joined,
        // so the updateRule call below does not wait for it.
        new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            switch (index) {
                case 0: // NO
                    DatabaseHelper.getInstance(context).setNoProtection(mSelectedAppRule.info.applicationInfo.uid
                    );
                    break;
                case 1: // STANDARD
                    DatabaseHelper.getInstance(context).setStandardProtection(mSelectedAppRule.info.applicationInfo.uid
                    );
                    break;
                case 2: // ADVANCED
                    DatabaseHelper.getInstance(context).setAdvancedProtection(mSelectedAppRule.info.applicationInfo.uid,
                            true
                    );
                    break;
            }
        }).start();

        // The in-memory rule change is propagated to related packages and the blocker only when a
        // rule list is available.
        if (mApplications != null && mApplications.size() > 0) {
            updateRule(context, mSelectedAppRule, true, mApplications);
        }
    }

    /**
     * Resolves which level to draw: a rule level of "CUSTOM" is replaced by the last user choice,
     * defaulting to "STANDARD". For example, "CUSTOM" with "ADVANCED" stored for uid 10123 selects
     * index 2. A null or empty level draws nothing.
     */
    private void setCurrentProtectionLevel(Context context, SharedPreferences pref, Rule rule) {
        String protectionLevel = rule.app_level_protection;
        if ("CUSTOM".equals(protectionLevel)) {
            // get the recently set protection level
            protectionLevel = pref.getString("RECENT_APP_LEVEL_PROTECTION" + rule.info.applicationInfo.uid, "STANDARD");
        }
        if (!TextUtils.isEmpty(protectionLevel)) {
            applyProtectionLevelColors(context, protectionLevel);
        }
    }

    /**
     * Persists a rule's toggles and protection level, then applies the same toggles to related
     * packages through recursive calls with root false. Only the top-level call, with root true,
     * clears the notification, reloads the blocker and posts the update event.
     */
    private void updateRule(Context context, Rule rule, boolean root, List<Rule>
            listRule) {
        // The install check always tests the selected app's package, including during recursive
        // calls. When that package is gone, the Rule cache is cleared, a reload is scheduled on
        // the next main-loop pass and nothing is written.
        if (!Util.isPackageInstalled(mSelectedAppRule.info.packageName, getApplicationContext())) {
            Rule.clearCache(context);
            new Handler().post(() -> {
                getApplicationList();
            });
            return;
        }

        // Get shared preferences
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Each toggle lives in its own named preference file keyed by package name. A toggle equal
        // to its default is removed rather than stored, so each file holds only overrides; e.g.
        // wifi_blocked true with wifi_default true removes the package's wifi entry.
        SharedPreferences wifi = context.getSharedPreferences("wifi", Context.MODE_PRIVATE);
        SharedPreferences other = context.getSharedPreferences("other", Context.MODE_PRIVATE);
        SharedPreferences apply = context.getSharedPreferences("apply", Context.MODE_PRIVATE);
        SharedPreferences screen_wifi = context.getSharedPreferences("screen_wifi", Context.MODE_PRIVATE);
        SharedPreferences screen_other = context.getSharedPreferences("screen_other", Context.MODE_PRIVATE);
        SharedPreferences roaming = context.getSharedPreferences("roaming", Context.MODE_PRIVATE);
        SharedPreferences notify = context.getSharedPreferences("notify", Context.MODE_PRIVATE);

        // Update setting
        if (rule.wifi_blocked == rule.wifi_default)
            wifi.edit().remove(rule.info.packageName).apply();
        else
            wifi.edit().putBoolean(rule.info.packageName, rule.wifi_blocked).apply();
        if (rule.other_blocked == rule.other_default)
            other.edit().remove(rule.info.packageName).apply();
        else
            other.edit().putBoolean(rule.info.packageName, rule.other_blocked).apply();
        // apply has no default field: true removes the entry and only false is stored.
        if (rule.apply)
            apply.edit().remove(rule.info.packageName).apply();
        else
            apply.edit().putBoolean(rule.info.packageName, rule.apply).apply();
        if (rule.screen_wifi == rule.screen_wifi_default)
            screen_wifi.edit().remove(rule.info.packageName).apply();
        else
            screen_wifi.edit().putBoolean(rule.info.packageName, rule.screen_wifi).apply();
        if (rule.screen_other == rule.screen_other_default)
            screen_other.edit().remove(rule.info.packageName).apply();
        else
            screen_other.edit().putBoolean(rule.info.packageName, rule.screen_other).apply();
        if (rule.roaming == rule.roaming_default)
            roaming.edit().remove(rule.info.packageName).apply();
        else
            roaming.edit().putBoolean(rule.info.packageName, rule.roaming).apply();
        // notify follows the same pattern as apply: true removes the entry and only false is
        // stored.
        if (rule.notify)
            notify.edit().remove(rule.info.packageName).apply();
        else
            notify.edit().putBoolean(rule.info.packageName, rule.notify).apply();

        // A null level falls back to the rule's default before being written, so the stored value
        // is never taken from an unset level.
        if (rule.app_level_protection == null) {
            rule.app_level_protection = rule.app_level_protection_default;
        }
        pref.edit().putString("APP_PROTECTION_LEVEL_" + rule.info.applicationInfo.uid, rule.app_level_protection).apply();

        // Update related
        rule.updateChanged(context);

        // Collects the rules whose package appears in rule.related. Each match receives the seven
        // toggles but not the protection level. Every rule in the list with a matching package is
        // copied and added, duplicates included.
        List<Rule> related = new ArrayList<>();
        for (String pkg : rule.related)
            for (Rule aRule : listRule)
                if (aRule.info.packageName.equals(pkg)) {
                    aRule.wifi_blocked = rule.wifi_blocked;
                    aRule.other_blocked = rule.other_blocked;
                    aRule.apply = rule.apply;
                    aRule.screen_wifi = rule.screen_wifi;
                    aRule.screen_other = rule.screen_other;
                    aRule.roaming = rule.roaming;
                    aRule.notify = rule.notify;
                    related.add(aRule);
                }

        // On the top-level call the list is copied so the caller's list, such as mApplications, is
        // not shrunk. Recursive calls share that copy, so removals made deeper also shrink what
        // later siblings search.
        if (root)
            listRule = new ArrayList<>(listRule);
        // Removing the rule and its related rules before recursing means a related package that
        // lists this one back cannot be handled again, which ends the recursion.
        listRule.remove(rule);
        for (Rule aRule : related)
            listRule.remove(aRule);

        // Apply related rules
        for (Rule aRule : related)
            updateRule(context, aRule, false, listRule);

        // These steps run once per user action, however many related packages were updated.
        if (root) {
            // Clear any notification for this app
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // The notification id used here is the app's uid.
            notificationManager.cancel(rule.info.applicationInfo.uid);

            // Reload settings
            BlockerService.reload("rule changed", context, "SecurityDetailActivity 685");

            // Let the security tab know the rules changed
            EventBus.getDefault().post(new FragmentToActivityEvent("rulesUpdatedForManageSecurityTab"));
        }
    }
}
