/*
 * Shows the installed apps' firewall rules as a searchable list, together with a global protection
 * control, a location-settings shortcut and a risk-colour legend. GetApplicationsList loads Rule
 * objects off the main thread and hands them to SecurityTabAdapter, and lifecycle callbacks,
 * preference changes and EventBus events all start that reload again. A global protection choice
 * goes from the dialog through changeProtectionLevel into FirewallHandler.queue, which runs it on
 * protectionThread. There handleMessage writes PROTECTION_LEVEL, the database's global setting and
 * each app's rule via updateRule. updateRule persists the rule, reloads BlockerService and posts
 * the event that triggers the next reload. protectionThread has to be started in onViewCreated
 * before queue can move work off the main looper.
 */
package com.quavitec.privacy.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ceryle.radiorealbutton.RadioRealButton;
import co.ceryle.radiorealbutton.RadioRealButtonGroup;

import com.android.tools.r8.GeneratedOutlineSupport;
import com.eyalbira.loadingdots.LoadingDots;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.SecurityHelpActivity;
import com.quavitec.privacy.activities.SecurityTabMenuSettingsActivity;
import com.quavitec.privacy.adapters.SecurityTabAdapter;
import com.quavitec.privacy.events.AppProfileServiceToUIControllersEvent;
import com.quavitec.privacy.events.FirewallServiceToUIControllersEvent;
import com.quavitec.privacy.events.FragmentToActivityEvent;
import com.quavitec.privacy.events.FragmentToServiceEvent;
import com.quavitec.privacy.events.ReleaseResourcesEvent;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.listeners.SecurityTabAppItemClickListener;
import com.quavitec.privacy.models.datasaver.UserConsentToCustomizeAppSettings;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blanket.Utils;
import com.quavitec.privacy.utils.blocker.Util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the adapter's item-click listener through onAppLocationClicked and as a
 * preference-change listener. Through ComponentCallbacks2 it also receives onTrimMemory, and
 * FragmentLifeCycle lets it be told to refresh through onResumeFragment.
 */
public class SecurityTabFragment extends Fragment implements FragmentLifeCycle,
        SharedPreferences.OnSharedPreferenceChangeListener, ComponentCallbacks2,
        SecurityTabAppItemClickListener {

    /**
     * Message code for position 1 of the protection radio group; handleMessage turns it into
     * PROTECTION_LEVEL "STANDARD".
     */
    public static final int APPLY_GLOBAL_LOW_PROTECTION = 3989;
    /**
     * Message code for position 2; handleMessage turns it into PROTECTION_LEVEL "ADVANCED" and
     * calls setAdvancedProtectionGlobal.
     */
    public static final int APPLY_GLOBAL_HIGH_PROTECTION = 3990;
    /**
     * Message code for position 0; handleMessage turns it into PROTECTION_LEVEL "NO".
     */
    public static final int APPLY_GLOBAL_NO_PROTECTION = 3988;
    /**
     * This is the only code that queue sends to the handler's own looper instead of the background
     * protection thread, so the pop-up can build and show a dialog.
     */
    public static final int TASK_SHOW_GREEN_LIGHT_POP_UP = 7474;

    /**
     * Holds the last value read by getGPSStatus; it reflects only the GPS provider, not other
     * location providers.
     */
    public boolean gpsStatus;
    /**
     * Request code passed to startActivityForResult for the location settings screen;
     * onActivityResult refreshes the location icon only when this code comes back.
     */
    public static final int ENABLE_LOCATION_SERVICE = 1024;
    public ImageView imageGlobalLocation;
    public RecyclerView mApplicationsRecyclerView;
    public ImageView mProtectionLevelImageView;
    public View mProtectionLevelDividerView;
    public ImageView mPermissionAndRiskLevelImage;
    public Typeface mRubikRegular;
    /**
     * Last list delivered by GetApplicationsList; setMenuVisibility walks and resets it, and it
     * stays null until the first load finishes.
     */
    public List<Rule> mApplications;
    public SecurityTabAdapter mManageSecurityAdapter;
    /**
     * Remembers the query so a reload in GetApplicationsList.onPostExecute can filter the new list
     * again; it is cleared by onResumeFragment and by closing the search view.
     */
    public String mSearchText = "";
    public SearchView mSearchView;
    public LoadingDots mLoadingDots;
    public ImageView searchIcon;
    /**
     * Set to true while GetApplicationsList is loading, so the settings menu item ignores taps
     * until the list is back.
     */
    public boolean disableMenuTouch = false;

    /**
     * Builds the global protection dialog with its current level preselected. On Apply, it refuses
     * when a subscribed device has the blocker off. Otherwise it queues the level change and
     * records LAST_GLOBAL_PROTECTION_LEVEL.
     */
    @SuppressLint("StaticFieldLeak")
    private void showGlobalProtectionDialog(Context context) {

        // Returns early when the fragment is detached or its activity is finishing, because a
        // dialog cannot be shown on a dead window.
        if (!isAdded()) return;

        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Inflated with no parent, because the dialog supplies its own container once setView is
        // called.
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View rootView = inflater.inflate(R.layout.partial_change_global_protection, null, false);

        TextView mTextGlobalProtectionLevel = rootView.findViewById(R.id.text_globalProtectionLevelTitle);
        RadioRealButtonGroup radioGroupProtectionLevel = rootView.findViewById(R.id.radioGroup_protectionLevel);
        CheckBox mCheckBoxApplyToCustomApps = rootView.findViewById(R.id.checkbox_applyCustomProtection);
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setView(rootView)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.apply_text, new DialogInterface.OnClickListener() {
                    @SuppressLint("StaticFieldLeak")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        // blockerEnabled defaults to false, so a subscribed device that has never
                        // turned the blocker on gets the explanation dialog and no level change.
                        boolean mEnabled = prefs.getBoolean("blockerEnabled", false);

                        if (Utils.isDeviceSubscribed(context) && !mEnabled) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            builder.setTitle(getResources().getText(R.string.firewall_off_title));
                            builder.setMessage(getResources().getText(R.string.firewall_off_message));
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.setCancelable(true);
                            builder.create().show();
                            return;
                        }

                        // Read into finals here because the AsyncTask below needs values it can
                        // capture.
                        final int position = radioGroupProtectionLevel.getPosition();
                        final boolean applyToCustomApps = mCheckBoxApplyToCustomApps.isChecked();

                        // With custom apps included, the queue call is made from doInBackground,
                        // and the header icon plus a delayed list reload follow in onPostExecute
                        // on the main thread.
                        if (applyToCustomApps) {
                            new AsyncTask<Void, Void, Void>() {

                                @Override
                                public Void doInBackground(Void... voids) {
                                    changeProtectionLevel(position, applyToCustomApps);
                                    return null;
                                }

                                @Override
                                public void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);
                                    updateProtectionLevelStateForGlobalProtectionControl(context);
                                    onResumeFragment(context);
                                }
                            }.execute();
                        } else {
                            // Without custom apps, the change is queued and the header icon is
                            // refreshed straight away on the main thread.
                            changeProtectionLevel(radioGroupProtectionLevel.getPosition(), applyToCustomApps);
                            updateProtectionLevelStateForGlobalProtectionControl(context);
                        }

                        // Positions 0, 1 and 2 map to NO, STANDARD and ADVANCED for
                        // LAST_GLOBAL_PROTECTION_LEVEL; any other position records nothing.
                        switch (radioGroupProtectionLevel.getPosition()) {
                            case 0:
                                GeneratedOutlineSupport.outline24(prefs, "LAST_GLOBAL_PROTECTION_LEVEL", "NO");
                                break;
                            case 1:
                                GeneratedOutlineSupport.outline24(prefs, "LAST_GLOBAL_PROTECTION_LEVEL", "STANDARD");
                                break;
                            case 2:
                                GeneratedOutlineSupport.outline24(prefs, "LAST_GLOBAL_PROTECTION_LEVEL", "ADVANCED");
                                break;
                        }
                    }
                })
                .create();
        // Shown before the colouring step, because applyProtectionLevelColors looks up the radio
        // buttons through the dialog, and those views exist only once the dialog content has been
        // created.
        dialog.show();

        Typeface type = ResourcesCompat.getFont(context, R.font.rubik_regular);
        if (mTextGlobalProtectionLevel != null) {
            mTextGlobalProtectionLevel.setTypeface(type);
        }

        if (mCheckBoxApplyToCustomApps != null) {
            mCheckBoxApplyToCustomApps.setTypeface(type);
            // A missing or blank PROTECTION_LEVEL is treated as STANDARD, so the middle button is
            // preselected; an unknown value leaves the buttons uncoloured.
            String protectionLevel = prefs.getString("PROTECTION_LEVEL", "STANDARD");
            if (protectionLevel == null || protectionLevel.trim().length() == 0) {
                protectionLevel = "STANDARD";
            }

            applyProtectionLevelColors(context, protectionLevel, dialog);

            mCheckBoxApplyToCustomApps.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            });
        }

        if (radioGroupProtectionLevel != null) {
            // Each tap only recolours the buttons; the level actually applied is read from
            // getPosition when Apply is pressed.
            radioGroupProtectionLevel.setOnClickedButtonListener((button, position) -> {
                switch (position) {
                    case 0:
                        applyProtectionLevelColors(context, "NO", dialog);
                        break;
                    case 1:
                        applyProtectionLevelColors(context, "STANDARD", dialog);
                        break;
                    case 2:
                        applyProtectionLevelColors(context, "ADVANCED", dialog);
                        break;
                }
            });
        }
    }

    /**
     * Picks the on or off location icon from the GPS provider state, applying the same tint in
     * both cases. It runs when the view is created and again after the user returns from location
     * settings.
     */
    private void applyGlobalLocationImageColor(Context mContext) {
        gpsStatus = getGPSStatus(mContext);
        if (gpsStatus) {
            imageGlobalLocation.setImageResource(R.drawable.ic_location_on);
            GeneratedOutlineSupport.outline21(mContext, R.color.color_white_icon_text, null, imageGlobalLocation);
        } else {
            imageGlobalLocation.setImageResource(R.drawable.ic_location_off);
            GeneratedOutlineSupport.outline21(mContext, R.color.color_white_icon_text, null, imageGlobalLocation);
        }
    }

    /**
     * Selects the button for the given level and colours the group. The selected button gets white
     * text and a white drawable tint, and the other two take the level colour, grey for NO and
     * blue for STANDARD or ADVANCED. A null or unknown level changes nothing.
     */
    private void applyProtectionLevelColors(Context context, String protectionLevel, AlertDialog dialog) {
        if (protectionLevel != null) {
            RadioRealButtonGroup radioGroupProtectionLevel = dialog.findViewById(R.id.radioGroup_protectionLevel);
            RadioRealButton noProtectionRadioButton = dialog.findViewById(R.id.radioBtnNoProtection);
            RadioRealButton standardProtectionRadioButton = dialog.findViewById(R.id.radioBtnStandardProtection);
            RadioRealButton advancedProtectionRadioButton = dialog.findViewById(R.id.radioBtnAdvancedProtection);

            // All four views must be found in the dialog; if any is missing, no colours are
            // changed.
            if (radioGroupProtectionLevel != null && noProtectionRadioButton != null && standardProtectionRadioButton != null &&
                    advancedProtectionRadioButton != null) {

                switch (protectionLevel) {
                    case "NO":
                        radioGroupProtectionLevel.makeSelection(0, false, false);
                        radioGroupProtectionLevel.setSelectorColor(context.getResources().
                                getColor(R.color.internet_not_allowed_grey, null));
                        radioGroupProtectionLevel.setBorderColor(context.getResources().
                                getColor(R.color.internet_not_allowed_grey, null));
                        // Button text colours are set through the group's list by index (0 NO, 1
                        // STANDARD, 2 ADVANCED), while drawable tints go through the individually
                        // looked-up buttons.
                        RadioRealButton buttonNoProtection = radioGroupProtectionLevel.getButtons()
                                .get(0);
                        buttonNoProtection.setTextColor(context.getResources().
                                getColor(R.color.white, null));

                        radioGroupProtectionLevel.getButtons().get(1).setTextColor(context.getResources().
                                getColor(R.color.internet_not_allowed_grey, null));

                        radioGroupProtectionLevel.getButtons().get(2).setTextColor(context.getResources().
                                getColor(R.color.internet_not_allowed_grey, null));

                        noProtectionRadioButton.setDrawableTint(getResources().getColor(R.color.white, null));
                        standardProtectionRadioButton.setDrawableTint(getResources().
                                getColor(R.color.internet_not_allowed_grey, null));
                        advancedProtectionRadioButton.setDrawableTint(getResources().
                                getColor(R.color.internet_not_allowed_grey, null));
                        break;
                    case "STANDARD":
                        radioGroupProtectionLevel.makeSelection(1, false, false);
                        radioGroupProtectionLevel.setSelectorColor(context.getResources().
                                getColor(R.color.internet_allowed_blue, null));
                        radioGroupProtectionLevel.setBorderColor(context.getResources().
                                getColor(R.color.internet_allowed_blue, null));
                        buttonNoProtection = radioGroupProtectionLevel.getButtons()
                                .get(0);
                        buttonNoProtection.setTextColor(context.getResources().
                                getColor(R.color.internet_allowed_blue, null));

                        radioGroupProtectionLevel.getButtons().get(1).setTextColor(context.getResources().
                                getColor(R.color.white, null));

                        radioGroupProtectionLevel.getButtons().get(2).setTextColor(context.getResources().
                                getColor(R.color.internet_allowed_blue, null));

                        noProtectionRadioButton.setDrawableTint(getResources().getColor(R.color.internet_allowed_blue, null));
                        standardProtectionRadioButton.setDrawableTint(getResources().getColor(R.color.white, null));
                        advancedProtectionRadioButton.setDrawableTint(getResources().getColor(R.color.internet_allowed_blue, null));
                        break;
                    case "ADVANCED":
                        radioGroupProtectionLevel.makeSelection(2, false, false);
                        radioGroupProtectionLevel.setSelectorColor(context.getResources().
                                getColor(R.color.internet_allowed_blue, null));
                        radioGroupProtectionLevel.setBorderColor(context.getResources().
                                getColor(R.color.internet_allowed_blue, null));
                        buttonNoProtection = radioGroupProtectionLevel.getButtons()
                                .get(0);
                        buttonNoProtection.setTextColor(context.getResources().
                                getColor(R.color.internet_allowed_blue, null));

                        radioGroupProtectionLevel.getButtons().get(1).setTextColor(context.getResources().
                                getColor(R.color.internet_allowed_blue, null));

                        radioGroupProtectionLevel.getButtons().get(2).setTextColor(context.getResources().
                                getColor(R.color.white, null));

                        noProtectionRadioButton.setDrawableTint(getResources().getColor(R.color.internet_allowed_blue, null));
                        standardProtectionRadioButton.setDrawableTint(getResources().getColor(R.color.internet_allowed_blue, null));
                        advancedProtectionRadioButton.setDrawableTint(getResources().getColor(R.color.white, null));
                        break;
                }
            }
        }
    }

    /**
     * Checks only LocationManager.GPS_PROVIDER and caches the answer in gpsStatus as well as
     * returning it.
     */
    private boolean getGPSStatus(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.gpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return gpsStatus;
    }

    /**
     * Translates a radio position into a FirewallHandler message code; positions other than 0, 1
     * or 2 queue nothing.
     */
    private void changeProtectionLevel(int position, boolean applyToCustomApps) {
        switch (position) {
            case 0:
                firewallHandler.queue(APPLY_GLOBAL_NO_PROTECTION, applyToCustomApps);
                break;
            case 1:
                firewallHandler.queue(APPLY_GLOBAL_LOW_PROTECTION, applyToCustomApps);
                break;
            case 2:
                firewallHandler.queue(APPLY_GLOBAL_HIGH_PROTECTION, applyToCustomApps);
                break;
        }
    }

    /**
     * Sets the header shield icon from PROTECTION_LEVEL: off for NO, full for ADVANCED, half for
     * STANDARD. When GLOBAL_BLOCK_INTERNET is set, the divider turns cyan and the icon keeps its
     * existing drawable tint handling. Otherwise both icon and divider get the white icon colour.
     */
    private void updateProtectionLevelStateForGlobalProtectionControl(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (context != null && prefs != null) {
            boolean internetBlockGlobal = prefs.getBoolean("GLOBAL_BLOCK_INTERNET", false);
            if (internetBlockGlobal) {
                if (mProtectionLevelImageView != null) {
                    GeneratedOutlineSupport.outline21(context, R.color.color_white_icon_text, null, mProtectionLevelImageView);
                }

                if (mProtectionLevelDividerView != null) {
                    mProtectionLevelDividerView.setBackgroundColor(context.getResources()
                            .getColor(R.color.color_redmorph_cyan_primary_dark_cool, null));
                }

                // The default here is an empty string, which the blank check below turns into
                // STANDARD; a value other than the three known levels leaves the icon as it was.
                String protectionLevel = prefs.getString("PROTECTION_LEVEL", "");
                if (protectionLevel == null || protectionLevel.trim().length() == 0) {
                    protectionLevel = "STANDARD";
                }

                switch (protectionLevel) {
                    case "NO":
                        if (mProtectionLevelImageView != null) {
                            GeneratedOutlineSupport.outline22(context, R.drawable.ic_shield_off_black_24dp, null, mProtectionLevelImageView);
                        }
                        break;
                    case "ADVANCED":
                        if (mProtectionLevelImageView != null) {
                            GeneratedOutlineSupport.outline22(context, R.drawable.ic_shield_black_24dp, null, mProtectionLevelImageView);
                        }
                        break;
                    case "STANDARD":
                        if (mProtectionLevelImageView != null) {
                            GeneratedOutlineSupport.outline22(context, R.drawable.ic_shield_half_full_black_24dp, null, mProtectionLevelImageView);
                        }
                        break;
                }
            } else {
                String protectionLevel = prefs.getString("PROTECTION_LEVEL", "");
                if (protectionLevel == null || protectionLevel.trim().length() == 0) {
                    protectionLevel = "STANDARD";
                }

                switch (protectionLevel) {
                    case "NO":
                        if (mProtectionLevelImageView != null) {
                            GeneratedOutlineSupport.outline22(context, R.drawable.ic_shield_off_black_24dp, null, mProtectionLevelImageView);
                            GeneratedOutlineSupport.outline21(context, R.color.color_white_icon_text, null, mProtectionLevelImageView);
                        }

                        if (mProtectionLevelDividerView != null) {
                            mProtectionLevelDividerView.setBackgroundColor(context.getResources()
                                    .getColor(R.color.color_white_icon_text, null));
                        }
                        break;
                    case "ADVANCED":
                        if (mProtectionLevelImageView != null) {
                            GeneratedOutlineSupport.outline22(context, R.drawable.ic_shield_black_24dp, null, mProtectionLevelImageView);
                            GeneratedOutlineSupport.outline21(context, R.color.color_white_icon_text, null, mProtectionLevelImageView);
                        }

                        if (mProtectionLevelDividerView != null) {
                            mProtectionLevelDividerView.setBackgroundColor(context.getResources()
                                    .getColor(R.color.color_white_icon_text, null));
                        }
                        break;
                    case "STANDARD":
                        if (mProtectionLevelImageView != null) {
                            GeneratedOutlineSupport.outline22(context, R.drawable.ic_shield_half_full_black_24dp, null, mProtectionLevelImageView);
                            GeneratedOutlineSupport.outline21(context, R.color.color_white_icon_text, null, mProtectionLevelImageView);
                        }

                        if (mProtectionLevelDividerView != null) {
                            mProtectionLevelDividerView.setBackgroundColor(context.getResources()
                                    .getColor(R.color.color_white_icon_text, null));
                        }
                        break;
                }
            }
        }
    }

    /**
     * Persists one rule into several SharedPreferences files keyed by package name and into
     * APP_PROTECTION_LEVEL_<uid>. It then copies the settings to related packages and recurses
     * with root false. Only the outermost call cancels the app's notification, reloads
     * BlockerService and posts the event that reloads this list.
     */
    private void updateRule(final Context context, final Rule rule, boolean root,
                            List<Rule> listRule) {
        SharedPreferences defaultSharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences wifi = context.getSharedPreferences("wifi", Context.MODE_PRIVATE);
        SharedPreferences other = context.getSharedPreferences("other", Context.MODE_PRIVATE);
        SharedPreferences apply = context.getSharedPreferences("apply", Context.MODE_PRIVATE);
        SharedPreferences screenWifi = context.getSharedPreferences("screen_wifi", Context.MODE_PRIVATE);
        SharedPreferences screenOther = context.getSharedPreferences("screen_other", Context.MODE_PRIVATE);
        SharedPreferences roaming = context.getSharedPreferences("roaming", Context.MODE_PRIVATE);
        SharedPreferences notify = context.getSharedPreferences("notify", Context.MODE_PRIVATE);

        // Only differences from the default are stored. For example, wifi_blocked true with
        // wifi_default false writes true, while equal values remove the key, so an absent key
        // means the default.
        if (rule.wifi_blocked == rule.wifi_default)
            wifi.edit().remove(rule.info.packageName).apply();
        else
            wifi.edit().putBoolean(rule.info.packageName, rule.wifi_blocked).apply();

        if (rule.other_blocked == rule.other_default)
            other.edit().remove(rule.info.packageName).apply();
        else
            other.edit().putBoolean(rule.info.packageName, rule.other_blocked).apply();

        // For apply, a true value removes the key and a false value is stored, so only false is
        // ever written to the "apply" file.
        if (rule.apply)
            apply.edit().remove(rule.info.packageName).apply();
        else
            apply.edit().putBoolean(rule.info.packageName, rule.apply).apply();

        if (rule.screen_wifi == rule.screen_wifi_default)
            screenWifi.edit().remove(rule.info.packageName).apply();
        else
            screenWifi.edit().putBoolean(rule.info.packageName, rule.screen_wifi).apply();

        if (rule.screen_other == rule.screen_other_default)
            screenOther.edit().remove(rule.info.packageName).apply();
        else
            screenOther.edit().putBoolean(rule.info.packageName, rule.screen_other).apply();

        if (rule.roaming == rule.roaming_default)
            roaming.edit().remove(rule.info.packageName).apply();
        else
            roaming.edit().putBoolean(rule.info.packageName, rule.roaming).apply();

        // notify follows the same scheme as apply: true removes the key and false is stored.
        if (rule.notify)
            notify.edit().remove(rule.info.packageName).apply();
        else
            notify.edit().putBoolean(rule.info.packageName, rule.notify).apply();

        // A null level falls back to the rule's default before it is written, so putString never
        // stores null here.
        if (rule.app_level_protection == null)
            rule.app_level_protection = rule.app_level_protection_default;

        // The key carries the app's uid, for example uid 10123 gives APP_PROTECTION_LEVEL_10123;
        // setMenuVisibility removes the same key when resetting.
        defaultSharedPreferences.edit().putString("APP_PROTECTION_LEVEL_"
                + rule.info.applicationInfo.uid, rule.app_level_protection).apply();

        rule.updateChanged(context);

        // Apply related
        List<Rule> listModified = new ArrayList<>();
        // Related packages are matched by package name and receive every blocking flag, but not
        // app_level_protection; each keeps its own level, which its recursive call then writes.
        for (String pkg : rule.related) {
            for (Rule modRule : listRule) {
                if (modRule.info.packageName.equals(pkg)) {
                    modRule.wifi_blocked = rule.wifi_blocked;
                    modRule.other_blocked = rule.other_blocked;
                    modRule.apply = rule.apply;
                    modRule.screen_wifi = rule.screen_wifi;
                    modRule.screen_other = rule.screen_other;
                    modRule.roaming = rule.roaming;
                    modRule.notify = rule.notify;
                    listModified.add(modRule);
                }
            }
        }

        // The root call works on a copy, because handleMessage is iterating the list it passed in;
        // removing from that list during its for-each would break the iteration.
        if (root) {
            listRule = new ArrayList<>(listRule);
        }
        // Removing the rule and the modified ones before recursing stops cycles. If A lists B and
        // B lists A, A's call removes both, so B's recursive call finds no A to update again.
        // Non-root calls share this one shrinking list.
        listRule.remove(rule);
        for (Rule modified : listModified)
            listRule.remove(modified);
        for (Rule modRule : listModified)
            updateRule(context, modRule, false, listRule);

        // Runs once per top-level change. In handleMessage that means one BlockerService reload
        // and one list-reload event for every app updated.
        if (root) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.cancel(rule.info.applicationInfo.uid);

            BlockerService.reload("rule changed", context, "SecurityDetailActivity 685");
            // onMessageEvent(FragmentToActivityEvent) reacts to this message by reloading the list
            // and the header icon.
            EventBus.getDefault().post(new FragmentToActivityEvent("rulesUpdatedForManageSecurityTab"));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Any other request code is ignored here.
        if (ENABLE_LOCATION_SERVICE == requestCode) {
            applyGlobalLocationImageColor(requireContext());
        }
    }

    /**
     * Opens the system app-details screen for the tapped app as a new task, but only when some
     * activity resolves the intent, and then clears the Rule cache. A SQLException from the
     * consent query skips both steps.
     */
    @Override
    public void onAppLocationClicked(Rule item) {
        if (isAdded() && getContext() != null) {
            try {
                UserConsentToCustomizeAppSettings userConsentToCustomizeAppSettings =
                        (UserConsentToCustomizeAppSettings) DataSaverDatabaseHelper
                                .getHelper(getContext()).getUserConsentToCustomizeAppSettingsDao()
                                .queryBuilder().queryForFirst();

                PackageManager manager = getContext().getPackageManager();
                Intent appLocation = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                appLocation.setData(Uri.parse("package:" + item.info.packageName));
                appLocation.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (appLocation.resolveActivity(manager) != null) {
                    startActivity(appLocation);
                }

                Rule.clearCache(getContext());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        Context context = getContext();
        // Added in a posted runnable so it runs after the inflate call below has added the menu's
        // own items.
        firewallHandler.post(() -> {
            if (isAdded() && context != null) {
                MenuItem item;
                // Any earlier item with id 512 is removed first, so repeated menu creation leaves
                // a single help item.
                if (menu.findItem(512) != null) {
                    menu.removeItem(512);
                }

                // The click listener opens SecurityHelpActivity and returns false, leaving other
                // handling of the click to the menu system.
                item = menu.add(0, 512, 4, getString(R.string.option_menu_help_i));
                Drawable drawable = getResources().getDrawable(R.drawable.ic_baseline_info_24, null);
                RMHelper.applyFontToMenuItem(context, item);

                drawable = RMHelper.scaleDrawable(context, drawable);
                drawable.setColorFilter(getResources().getColor(R.color.color_redmorph_red_primary_warm, null),
                        PorterDuff.Mode.SRC_IN);
                item.setIcon(drawable);

                item.setOnMenuItemClickListener(menuItem -> {
                    Intent intent = new Intent(context, SecurityHelpActivity.class);
                    startActivity(intent);
                    return false;
                });
            }
        });
        inflater.inflate(R.menu.menu_manage_security, menu);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Only binds views here; click listeners, handlers and the first icon updates are set in
        // onViewCreated once the view exists.
        View rootView = inflater.inflate(R.layout.fragment_security_layout, container, false);
        mApplicationsRecyclerView = rootView.findViewById(R.id.recyclerView_appsList);
        mProtectionLevelImageView = rootView.findViewById(R.id.image_globalProtection);
        mProtectionLevelDividerView = rootView.findViewById(R.id.view_protectionLevelDivider);
        mPermissionAndRiskLevelImage = rootView.findViewById(R.id.image_riskLevel);
        imageGlobalLocation = rootView.findViewById(R.id.image_globalLocation);
        mLoadingDots = rootView.findViewById(R.id.loadingDots);

        mPermissionAndRiskLevelImage.setColorFilter(getResources().getColor(R.color.color_white_icon_text, null));

        return rootView;
    }

    @Override
    public void onDestroy() {
        // quitSafely lets protection changes already queued finish before the thread's looper
        // stops, and it drops anything posted later.
        protectionThread.quitSafely();
        // The release event is posted only when the device is not interactive.
        boolean interactive = Util.isInteractive(requireContext());
        if (!interactive) {
            EventBus.getDefault().post(new ReleaseResourcesEvent("gotohometabtoreleaseuires"));
        }

        super.onDestroy();
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        if (mManageSecurityAdapter != null) {
            // Clearing the filter when the menu is torn down brings back the full list, since the
            // search view holding the query goes away with it.
            mManageSecurityAdapter.getFilter().filter("");
        }
    }

    /**
     * MAIN_ORDERED delivers on the main thread, so new Handler() is bound to the main looper and
     * the reload runs on the next loop pass.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(FragmentToActivityEvent event) {
        if ("rulesUpdatedForManageSecurityTab".equalsIgnoreCase(event.message)) {
            Context context = getContext();
            if (context != null) {
                new Handler().post(() -> {
                    new GetApplicationsList(context).execute();
                    updateProtectionLevelStateForGlobalProtectionControl(context);
                });
            }
        }
    }

    /**
     * Wires the search action view to the adapter's filter and hooks the settings item each time
     * the menu is prepared. Typing filters live, while an empty query drops focus and hides the
     * keyboard. Submitting or closing moves focus back to the list.
     */
    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        Context context = getContext();
        MenuItem action_search = menu.findItem(R.id.menu_action_search);
        if (action_search != null) {
            action_search.setVisible(true);
            // The search view is cached in a field because the text listener below clears its
            // focus when the query becomes empty.
            mSearchView = (SearchView) action_search.getActionView();
            SearchView.SearchAutoComplete searchAutoComplete = mSearchView.findViewById(R.id.search_src_text);
            searchAutoComplete.setTextColor(getResources().getColor(R.color.white, null));

            searchIcon = mSearchView.findViewById(R.id.search_button);
            searchIcon.setColorFilter(Color.parseColor("#cfe2fc"));

            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextChange(String newText) {
                    mSearchText = newText;
                    if (mManageSecurityAdapter != null) {
                        mManageSecurityAdapter.getFilter().filter(newText);
                    }
                    if (newText.equals("")) {
                        mSearchView.clearFocus();
                        if (getActivity() != null) {
                            RedmorphUtils.hideKeyboard(getActivity());
                        }
                    }
                    return false;
                }

                @Override
                public boolean onQueryTextSubmit(String query) {
                    if (mManageSecurityAdapter != null) {
                        mSearchText = query;
                        mManageSecurityAdapter.getFilter().filter(query);
                    }
                    if (getActivity() != null) {
                        RedmorphUtils.hideKeyboard(getActivity());
                    }
                    mApplicationsRecyclerView.requestFocus();
                    if (mManageSecurityAdapter != null) {
                        mManageSecurityAdapter.notifyDataSetChanged();
                    }
                    return false;
                }
            });

            mSearchView.setOnCloseListener(() -> {
                if (mManageSecurityAdapter != null) {
                    // Filtering with null is used here to show the full list again, and
                    // mSearchText is reset so later reloads are not filtered.
                    mManageSecurityAdapter.getFilter().filter(null);
                }

                if (getActivity() != null) {
                    RedmorphUtils.hideKeyboard(getActivity());
                }
                mApplicationsRecyclerView.requestFocus();
                mSearchText = "";
                return false;
            });
        }

        MenuItem settingsMenuItem = menu.findItem(R.id.menu_action_settings);
        if (settingsMenuItem != null) {
            settingsMenuItem.setOnMenuItemClickListener(menuItem -> {
                // Taps are swallowed while a list load is running; disableMenuTouch is set in
                // GetApplicationsList.onPreExecute and cleared in onPostExecute.
                if (disableMenuTouch) {
                    return false;
                }
                Intent intent = new Intent(getActivity(), SecurityTabMenuSettingsActivity.class);
                if (context != null) {
                    context.startActivity(intent);
                }
                return false;
            });
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = getContext();
        // requireContext throws if the fragment is detached, whereas the nullable context is used
        // only for the delayed reload.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        if (context != null) {
            // The reload is delayed by 1000 ms and runs on the main looper; each resume starts its
            // own GetApplicationsList.
            new Handler().postDelayed(() -> new GetApplicationsList(context).execute(), 1000);
        }

        // The mere presence of the key, whatever its value, queues the pop-up; handleMessage
        // removes it after showing, so it appears once. firewallHandler is already set because
        // onViewCreated runs before onResume.
        if (prefs.contains("showGreenLightPopUpDialog")) {
            firewallHandler.queue(TASK_SHOW_GREEN_LIGHT_POP_UP, false);
        }
    }

    /**
     * Clears the remembered query so the reload shows every app, then after 1000 ms reloads the
     * list and refreshes the header icon.
     */
    @Override
    public void onResumeFragment(Context context) {
        mSearchText = "";
        new Handler().postDelayed(() -> {
            new GetApplicationsList(context).execute();
            updateProtectionLevelStateForGlobalProtectionControl(context);
        }, 1000);
    }

    /**
     * Only three keys trigger work. A protection level change or finished cache clear reloads
     * immediately, and a global block change goes through the delayed onResumeFragment path.
     * Nothing happens when the fragment is detached.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Context context = getContext();
        if (context == null) return;
        if (isAdded()) {
            switch (key) {
                case "PROTECTION_LEVEL":
                case "clearCacheIsCompleted":
                    new Handler().post(() -> {
                        new GetApplicationsList(context).execute();
                        updateProtectionLevelStateForGlobalProtectionControl(context);
                    });
                    break;
                case "GLOBAL_BLOCK_INTERNET":
                    onResumeFragment(context);
                    break;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus registration and the preference listener are paired with onStop, so events and
        // preference changes are handled only while the fragment is started.
        EventBus.getDefault().register(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onTrimMemory(int level) {
        // TRIM_MEMORY_UI_HIDDEN and every higher level, including the background levels, post the
        // UI-release request.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            EventBus.getDefault().post(new FragmentToActivityEvent("gotohometabtoreleaseuires"));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);

        // requireContext is safe here because onViewCreated runs only while the fragment is
        // attached.
        Context context = requireContext();
        updateProtectionLevelStateForGlobalProtectionControl(context);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        applyGlobalLocationImageColor(requireContext());

        TextView textTitleGlobalProtection = view.findViewById(R.id.text_globalProtection);

        mRubikRegular = ResourcesCompat.getFont(context, R.font.rubik_regular);
        textTitleGlobalProtection.setTypeface(mRubikRegular);

        // A new handler is made every time the view is created. The background thread, though, is
        // started only while protectionHandler is still null, because starting a HandlerThread a
        // second time throws IllegalThreadStateException.
        firewallHandler = new FirewallHandler(Looper.getMainLooper());
        if (protectionHandler == null) {
            protectionThread.start();
            protectionHandler = new Handler(protectionThread.getLooper());
        }

        // Listeners are attached in a posted runnable, so they are set after onViewCreated
        // returns, on the main looper.
        firewallHandler.post(() -> {
            mPermissionAndRiskLevelImage.setOnClickListener(view1 -> {

                if (!isAdded()) return;

                Activity activity = getActivity();
                if (activity == null || activity.isFinishing()) return;

                // Shows the risk-colour legend. Its views are looked up only after show, because
                // the dialog creates its content then, and each icon is tinted with its level's
                // colour.
                AlertDialog dialog = new MaterialAlertDialogBuilder(getActivity()).setView(R.layout.partial_permissions_and_risk_levels_layout)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialogInterface, final int i) {
                                dialogInterface.dismiss();
                            }
                        }).create();
                dialog.show();
                TextView mSuperSafeText = dialog.findViewById(R.id.text_superSafe);
                TextView mLowRiskText = dialog.findViewById(R.id.text_lowRisk);
                TextView mMediumRiskText = dialog.findViewById(R.id.text_mediumRisk);
                TextView mHighRiskText = dialog.findViewById(R.id.text_highRisk);
                TextView mHighestRiskText = dialog.findViewById(R.id.text_highestRisk);
                TextView mColorsDescText = dialog.findViewById(R.id.text_colorsDesc);

                ImageView mSuperSafeIconImageIcon = dialog.findViewById(R.id.image_superSafeIcon);
                ImageView mMediumRiskIconImageIcon = dialog.findViewById(R.id.image_mediumRiskIcon);
                ImageView mLowRiskIconImageIcon = dialog.findViewById(R.id.image_lowRiskIcon);
                ImageView mHighRiskIconImageIcon = dialog.findViewById(R.id.image_highRiskIcon);
                ImageView mHighestRiskIconImageIcon = dialog.findViewById(R.id.image_highestRiskIcon);

                mSuperSafeIconImageIcon.setColorFilter(context.getResources().getColor(R.color.super_safe_risk_color, null));
                mMediumRiskIconImageIcon.setColorFilter(context.getResources().getColor(R.color.medium_risk_color, null));
                mLowRiskIconImageIcon.setColorFilter(context.getResources().getColor(R.color.low_risk_color, null));
                mHighRiskIconImageIcon.setColorFilter(context.getResources().getColor(R.color.high_risk_color, null));
                mHighestRiskIconImageIcon.setColorFilter(context.getResources().getColor(R.color.highest_risk_color, null));

                mSuperSafeText.setTypeface(mRubikRegular);
                mLowRiskText.setTypeface(mRubikRegular);
                mMediumRiskText.setTypeface(mRubikRegular);
                mHighRiskText.setTypeface(mRubikRegular);
                mHighestRiskText.setTypeface(mRubikRegular);
                mColorsDescText.setTypeface(mRubikRegular);

                // Linkify marks web URLs in the description and LinkMovementMethod makes them
                // tappable; a tap elsewhere on that text dismisses the dialog.
                Linkify.addLinks(mColorsDescText, Linkify.WEB_URLS);
                mColorsDescText.setMovementMethod(LinkMovementMethod.getInstance());
                mColorsDescText.setOnClickListener(view2 -> dialog.dismiss());
            });

            mProtectionLevelImageView.setOnClickListener(view1 -> {
                // Unsubscribed devices get no response to the tap, and while GLOBAL_BLOCK_INTERNET
                // is on, a toast explains why the level cannot be changed.
                if (Utils.isDeviceSubscribed(context)) {
                    boolean internetBlockGlobal = prefs.getBoolean("GLOBAL_BLOCK_INTERNET", false);
                    if (internetBlockGlobal) {
                        Toast.makeText(context,
                                context.getText(R.string.protection_setting_change_not_allowed_globally_message),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    showGlobalProtectionDialog(context);
                }
            });

            // Returns with ENABLE_LOCATION_SERVICE, which onActivityResult uses to redraw the
            // location icon after the user leaves settings.
            imageGlobalLocation.setOnClickListener(v -> startActivityForResult(
                    new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    ENABLE_LOCATION_SERVICE));
        });
    }

    /**
     * Declared volatile because it is assigned on the main thread in onViewCreated and read from
     * AsyncTask.doInBackground when changeProtectionLevel runs there.
     */
    @SuppressLint("HandlerLeak")
    public volatile FirewallHandler firewallHandler;

    /**
     * One background-priority thread per fragment instance carries the protection changes; it is
     * started in onViewCreated and quit in onDestroy.
     */
    public final HandlerThread protectionThread = new HandlerThread("SecurityTabProtection",
            android.os.Process.THREAD_PRIORITY_BACKGROUND);
    /**
     * Stays null until protectionThread is started, and queue reads this as the sign to fall back
     * to the handler's own looper.
     */
    private volatile Handler protectionHandler;

    /**
     * When the tab becomes visible, waits 300 ms. If removeCustomURL is set, it resets every
     * loaded app to STANDARD with default blocking and clears its per-uid keys and database custom
     * change, then clears the flag and refreshes the adapter.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        if (menuVisible) {
            new Handler().postDelayed(() -> {
                if (getContext() != null && getActivity() != null) {
                    // Nothing is reset before the first list load has filled mApplications, so the
                    // flag stays set until a later visible pass finds a list.
                    if (mApplications != null && mApplications.size() > 0) {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
                        if (prefs.getBoolean("removeCustomURL", false)) {
                            for (Rule rule : mApplications) {
                                rule.app_level_protection = "STANDARD";

                                if (prefs.contains("RECENT_APP_LEVEL_PROTECTION" +
                                        rule.info.applicationInfo.uid)) {
                                    prefs.edit().remove("RECENT_APP_LEVEL_PROTECTION" +
                                            rule.info.applicationInfo.uid).apply();
                                }
                                prefs.edit().remove("APP_PROTECTION_LEVEL_" +
                                        rule.info.applicationInfo.uid).apply();
                                prefs.edit().remove("APP_BLOCK_INTERNET_" +
                                        rule.info.applicationInfo.uid).apply();

                                rule.wifi_blocked = false;
                                rule.screen_wifi = true;
                                rule.other_blocked = false;
                                rule.screen_other = true;
                                rule.block_internet = false;
                                rule.ruleUpdatedByUser = false;

                                // Calls Rule's static updateRule, not this fragment's private one,
                                // with root true for each app in turn.
                                Rule.updateRule(getActivity(), rule, true, mApplications);
                                // Each app gets its own background-priority thread for the
                                // database reset, so these resets can overlap and finish in any
                                // order.
                                new Thread(() -> {
                                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                                    DatabaseHelper.getInstance(getActivity()).resetCustomChangeIfPresent(rule.info.applicationInfo.uid);
                                }).start();
                            }
                            // The flag is cleared only after every app has been processed, so the
                            // reset runs once per time the flag is set.
                            prefs.edit().putBoolean("removeCustomURL", false).apply();
                        }
                        if (mManageSecurityAdapter != null) {
                            mManageSecurityAdapter.updateCursor(mApplications);
                            mManageSecurityAdapter.notifyDataSetChanged();
                        }
                        mApplications = mApplications;
                    }
                }
            }, 300);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(FragmentToServiceEvent event) {
        if ("UPDATE_MAP_IP_FILTERS".equalsIgnoreCase(event.message)) {
            new Handler().post(() -> {
                Context context = getContext();
                if (context != null) {
                    new GetApplicationsList(context).execute();
                }
            });
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(FirewallServiceToUIControllersEvent event) {
        Context context = getContext();
        if (context == null || !isAdded()) {
            return;
        }
        if ("refreshTabsIfAlive".equalsIgnoreCase(event.message)) {
            new Handler().post(() -> new GetApplicationsList(context).execute());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(AppProfileServiceToUIControllersEvent event) {
        Context context = getContext();
        if (context == null || !isAdded()) {
            return;
        }

        if ("applyingProfileCompleted".equals(event.message)) {
            onResumeFragment(context);
        }
    }

    /**
     * Runs the green-light pop-up on the looper it was built with and protection changes on a
     * background thread. Each message is dropped when the fragment is detached or has no context.
     */
    public final class FirewallHandler extends Handler {

        public FirewallHandler(@NonNull Looper looper) {
            super(looper);
        }

        /**
         * Reads the flag and a fresh rule list for every message. For a level code, it writes
         * PROTECTION_LEVEL and the database's global setting, then updates each app unless
         * internet is blocked globally or for that app. Apps at CUSTOM are skipped unless custom
         * apps are included.
         */
        @Override
        public void handleMessage(@NonNull Message message) {
            if (!isAdded()) return;

            Context context = getContext();
            if (context == null) {
                return;
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // obj is always a Boolean set by queue, so messages must be built through queue; an
            // obj of any other type would make this cast throw.
            boolean applyToCustomApps = (boolean) message.obj;

            // The rule list is loaded even for the pop-up code, which does not use it.
            List<Rule> listRules = Rule.getRules(false, context, false);

            // Read once per message: when true, every app is skipped, and only the global
            // preference and database setting change.
            boolean globalBlockInternet = prefs.getBoolean("GLOBAL_BLOCK_INTERNET", false);
            boolean applicationLevelBlockInternet;

            switch (message.what) {
                case APPLY_GLOBAL_NO_PROTECTION:
                    prefs.edit().putString("PROTECTION_LEVEL", "NO").apply();
                    DatabaseHelper.getInstance(getContext()).setNoProtectionGlobal(false);
                    for (Rule item : listRules) {
                        applicationLevelBlockInternet = prefs.getBoolean("APP_BLOCK_INTERNET_" +
                                item.info.applicationInfo.uid, false);

                        if (!globalBlockInternet && !applicationLevelBlockInternet) {
                            if (applyToCustomApps) {
                                DatabaseHelper.getInstance(context).resetCustomChangeIfPresent(item.info.applicationInfo.uid);
                                item.app_level_protection = "NO";
                                updateRule(context, item, true, listRules);
                            } else {
                                // Example with custom apps excluded: an app at CUSTOM keeps its
                                // settings, while an app at STANDARD is reset and set to NO.
                                if ("CUSTOM".equals(item.app_level_protection)) {
                                    continue;
                                } else {
                                    DatabaseHelper.getInstance(context)
                                            .resetCustomChangeIfPresent(item.info.applicationInfo
                                                    .uid);
                                    item.app_level_protection = "NO";
                                    updateRule(context, item, true, listRules);
                                }
                            }
                        }
                    }
                    break;
                case APPLY_GLOBAL_LOW_PROTECTION:

                    prefs.edit().putString("PROTECTION_LEVEL", "STANDARD").apply();
                    DatabaseHelper.getInstance(getContext()).setStandardProtectionGlobal(false);
                    for (Rule item : listRules) {
                        applicationLevelBlockInternet = prefs.getBoolean("APP_BLOCK_INTERNET_" +
                                item.info.applicationInfo.uid, false);

                        if (!globalBlockInternet && !applicationLevelBlockInternet) {
                            if (applyToCustomApps) {
                                DatabaseHelper.getInstance(context).resetCustomChangeIfPresent(item.info.applicationInfo.uid);
                                item.app_level_protection = "STANDARD";
                                updateRule(context, item, true, listRules);
                            } else {
                                if ("CUSTOM".equals(item.app_level_protection)) {
                                    continue;
                                } else {
                                    DatabaseHelper.getInstance(context)
                                            .resetCustomChangeIfPresent(item.info.applicationInfo
                                                    .uid);
                                    item.app_level_protection = "STANDARD";
                                    updateRule(context, item, true, listRules);
                                }
                            }
                        }
                    }
                    break;
                case APPLY_GLOBAL_HIGH_PROTECTION:

                    prefs.edit().putString("PROTECTION_LEVEL", "ADVANCED").apply();
                    DatabaseHelper.getInstance(getContext()).setAdvancedProtectionGlobal(true, false);
                    for (Rule item : listRules) {
                        applicationLevelBlockInternet = prefs.getBoolean("APP_BLOCK_INTERNET_" +
                                item.info.applicationInfo.uid, false);

                        if (!globalBlockInternet && !applicationLevelBlockInternet) {
                            if (applyToCustomApps) {
                                DatabaseHelper.getInstance(context).resetCustomChangeIfPresent(item.info.applicationInfo.uid);
                                item.app_level_protection = "ADVANCED";
                                updateRule(context, item, true, listRules);
                            } else {
                                if ("CUSTOM".equals(item.app_level_protection)) {
                                    continue;
                                } else {
                                    DatabaseHelper.getInstance(context)
                                            .resetCustomChangeIfPresent(item.info.applicationInfo
                                                    .uid);
                                    item.app_level_protection = "ADVANCED";
                                    updateRule(context, item, true, listRules);
                                }
                            }
                        }
                    }
                    break;
                // Needs a non-empty greenLightedApp. It shows the app's icon in a confirmation
                // dialog, then removes both keys so onResume stops queueing the pop-up.
                case TASK_SHOW_GREEN_LIGHT_POP_UP:
                    Activity activity = getActivity();
                    if (activity == null) return;
                    if (!prefs.contains("greenLightedApp")) {
                        return;
                    }

                    String greenLightedPackageName = prefs.getString("greenLightedApp", "");
                    if (TextUtils.isEmpty(greenLightedPackageName)) {
                        return;
                    }

                    PackageManager mPackageManager = activity.getPackageManager();

                    LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    @SuppressLint("InflateParams")
                    View inflatedView = inflater.inflate(R.layout.partial_green_light_confirm_layout, null, false);
                    ImageView mStarAppIconImage = inflatedView.findViewById(R.id.image_starAppIcon);

                    try {
                        PackageInfo packageInfo = mPackageManager.getPackageInfo(greenLightedPackageName,
                                PackageManager.GET_PERMISSIONS);
                        // No application info or an icon id of 0 means the app has no icon
                        // resource, so a null drawable is passed to SentinelHelper.
                        if (packageInfo.applicationInfo == null || packageInfo.applicationInfo.icon == 0) {
                            SentinelHelper.setImageDrawable(activity, null, mStarAppIconImage);
                        } else {
                            try {
                                SentinelHelper.setImageDrawable(activity,
                                        activity.getPackageManager().getApplicationIcon(packageInfo.packageName),
                                        mStarAppIconImage);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    new MaterialAlertDialogBuilder(activity)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setView(inflatedView).create().show();

                    prefs.edit().remove("greenLightedApp").apply();
                    prefs.edit().remove("showGreenLightPopUpDialog").apply();
                    break;
            }
        }

        /**
         * obj holds the autoboxed flag read back by handleMessage. Protection changes run in order
         * on a background thread; the pop-up runs on the looper passed to the constructor.
         */
        public void queue(int what, boolean applyToCustomApps) {
            Message message = obtainMessage();
            message.what = what;
            message.obj = applyToCustomApps;
            // Copied into a local variable so the null check and the post both use the same value
            // of the volatile field.
            Handler background = protectionHandler;
            if (what != TASK_SHOW_GREEN_LIGHT_POP_UP && background != null) {
                // handleMessage is called straight from a posted runnable on the background
                // thread, so the obtained message is never sent through this handler.
                background.post(() -> handleMessage(message));
                return;
            }
            // The pop-up, or any code queued before the background thread exists, goes to the
            // looper this handler was built with, which is the main looper in onViewCreated.
            sendMessage(message);
        }
    }

    /**
     * Loads the rule list off the main thread. While loading, it disables the list, the settings
     * item and the search icon and shows loading dots. On return it installs or updates the
     * adapter, re-applies any search text and posts updateDialogActivity.
     */
    @SuppressLint("StaticFieldLeak")
    public class GetApplicationsList extends AsyncTask<Void, Void, List<Rule>> {

        public final Context mContext;

        public GetApplicationsList(Context context) {
            mContext = context;
        }

        /**
         * Cancels the task once the fragment is detached; with cancel(true), AsyncTask calls
         * onCancelled instead of onPostExecute for a cancelled run.
         */
        private boolean isTaskCancelled() {
            if (!isAdded()) {
                cancel(true);
                return true;
            }
            return false;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();

            if (isTaskCancelled()) {
                return;
            }

            if (mApplicationsRecyclerView != null) {
                mApplicationsRecyclerView.setClickable(false);
                mApplicationsRecyclerView.setEnabled(false);
            }

            disableMenuTouch = true;
            if (searchIcon != null) {
                searchIcon.setEnabled(false);
            }

            mLoadingDots.setVisibility(View.VISIBLE);
            mLoadingDots.startAnimation();
        }

        @Override
        public List<Rule> doInBackground(Void... params) {

            if (isTaskCancelled()) {
                return null;
            }

            List<Rule> listRule = null;
            // Checked again because the fragment can detach between onPreExecute and the
            // background run; a detached fragment yields null.
            if (isAdded() && getContext() != null) {
                listRule = Rule.getRules(false, mContext, false);
            }
            return listRule;
        }

        @Override
        public void onPostExecute(List<Rule> rules) {
            // A null list means the load was skipped or cancelled, so the UI is left as it is.
            if (rules == null) {
                return;
            }

            if (isTaskCancelled()) {
                return;
            }

            super.onPostExecute(rules);
            mApplications = rules;
            // The adapter and layout manager are created only on the first successful load; later
            // loads swap in the new list through updateCursor.
            if (mManageSecurityAdapter == null) {
                mManageSecurityAdapter = new SecurityTabAdapter(mContext,
                        rules, SecurityTabFragment.this);
                WrapContentLinearLayoutManager wrapContentLinearLayoutManager =
                        new WrapContentLinearLayoutManager(mContext);
                mApplicationsRecyclerView.setLayoutManager(wrapContentLinearLayoutManager);
                mApplicationsRecyclerView.setAdapter(mManageSecurityAdapter);
            } else {
                mManageSecurityAdapter.updateCursor(rules);
                // The filter is re-applied only for non-blank text, for example "  " leaves the
                // full new list showing.
                if (mSearchText != null && mSearchText.trim().length() > 0) {
                    mManageSecurityAdapter.getFilter().filter(mSearchText);
                }
            }
            mManageSecurityAdapter.notifyDataSetChanged();
            mLoadingDots.setVisibility(View.GONE);
            mApplicationsRecyclerView.setVisibility(View.VISIBLE);

            if (mApplicationsRecyclerView != null) {
                mApplicationsRecyclerView.setClickable(true);
                mApplicationsRecyclerView.setEnabled(true);
            }

            // Re-enables the list, settings item and search icon that onPreExecute disabled.
            disableMenuTouch = false;
            if (searchIcon != null) {
                searchIcon.setEnabled(true);
            }

            EventBus.getDefault().post(new FragmentToActivityEvent("updateDialogActivity"));
        }
    }

    /**
     * Catches an IndexOutOfBoundsException thrown during layout and prints it, so that layout pass
     * ends early instead of crashing the app.
     */
    public class WrapContentLinearLayoutManager extends LinearLayoutManager {

        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }
}
