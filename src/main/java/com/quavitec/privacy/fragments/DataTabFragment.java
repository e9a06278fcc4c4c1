/*
 * Shows every installed app with its internet, Wi-Fi, mobile and background-data state, with a
 * header that holds the global block-all and background-connections controls. GetApplicationsList
 * loads the rules into a DataTabAdapter, which reports row taps back through
 * DataTabAppInternetClickListener. Network taps are stored in the default preferences and the
 * user_wifi and user_other files, then passed to Rule.updateRule. Background-data taps are written
 * to the DataSaver database, followed by BlockerService.reload. The header controls hand their
 * work to FirewallJobIntentService as FirewallWorkerCommand names. The screen refreshes on resume,
 * on three watched preference keys, and on two EventBus messages. Every reload is dropped once the
 * fragment is detached or has no view.
 */
package com.quavitec.privacy.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eyalbira.loadingdots.LoadingDots;
import com.j256.ormlite.dao.Dao;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.BackgroundDataAllow;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileUser;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileRule;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.DataTabMenuSettingsActivity;
import com.quavitec.privacy.adapters.DataTabAdapter;
import com.quavitec.privacy.enums.datasaver.LastBlockInternetState;
import com.quavitec.privacy.enums.datasaver.UserDataSaverRuleStatus;
import com.quavitec.privacy.enums.datasaver.UserGlobalWhiteListSettingStatus;
import com.quavitec.privacy.enums.datasaver.WhiteListRuleType;
import com.quavitec.privacy.enums.workers.FirewallWorkerCommand;
import com.quavitec.privacy.events.AppProfileServiceToUIControllersEvent;
import com.quavitec.privacy.events.FirewallServiceToUIControllersEvent;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.listeners.DataTabAppInternetClickListener;
import com.quavitec.privacy.models.datasaver.UserDataSaverPreferencesEntity;
import com.quavitec.privacy.models.datasaver.UserGlobalDataSaverSettingsEntity;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.services.FirewallJobIntentService;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blanket.Utils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

/**
 * Data tab: every app with its internet, Wi-Fi, mobile and background-data (whitelist) state,
 * plus the global block-all and background-connections controls.
 * <p>
 * The switches here go through the case tables below, which hold the case numbers by enum
 * position.
 */
public class DataTabFragment extends Fragment implements FragmentLifeCycle,
        DataTabAppInternetClickListener, SharedPreferences.OnSharedPreferenceChangeListener {

    // Lookup tables mapping enum positions to switch case numbers
    /**
     * Each table maps an enum position to a case number; zero means no case matches.
     */
    private static final int[] STATUS_CASES = new int[UserGlobalWhiteListSettingStatus.values().length];
    /**
     * Each table is sized to its enum's constant count, so a constant added later gets a zero
     * entry. A zero entry reaches the default branch, or no branch at all, in the switches below.
     */
    private static final int[] BACKGROUND_DATA_ALLOW_CASES;
    private static final int[] RULE_TYPE_CASES;

    static {
        // Each entry sits in its own try block, so a NoSuchFieldError on one constant leaves only
        // that entry at zero and the other entries are still filled.
        try {
            // Positions are written as fixed numbers, not read from the enum, so reordering the
            // constants misaligns these tables. Here ESSENTIAL at position 1 selects case 1.
            UserGlobalWhiteListSettingStatus status = UserGlobalWhiteListSettingStatus.ESSENTIAL;
            STATUS_CASES[1] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            UserGlobalWhiteListSettingStatus status = UserGlobalWhiteListSettingStatus.OFF;
            // Only ESSENTIAL and OFF get cases. VIP (position 2) and MAX (position 3) stay at
            // zero.
            STATUS_CASES[0] = 2;
        } catch (NoSuchFieldError e) {}
        BACKGROUND_DATA_ALLOW_CASES = new int[BackgroundDataAllow.values().length];
        try {
            BackgroundDataAllow allow = BackgroundDataAllow.NA;
            // NA at position 2 selects case 1, YES at 0 case 2, NO at 1 case 3.
            BACKGROUND_DATA_ALLOW_CASES[2] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            BackgroundDataAllow allow = BackgroundDataAllow.YES;
            BACKGROUND_DATA_ALLOW_CASES[0] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            BackgroundDataAllow allow = BackgroundDataAllow.NO;
            BACKGROUND_DATA_ALLOW_CASES[1] = 3;
        } catch (NoSuchFieldError e) {}
        RULE_TYPE_CASES = new int[WhiteListRuleType.values().length];
        try {
            WhiteListRuleType markAsWhitelist = WhiteListRuleType.markAsWhitelist;
            // markAsWhitelist, markAsBlacklist and appDefaults take positions 0, 1 and 2 and cases
            // 1, 2 and 3.
            RULE_TYPE_CASES[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            WhiteListRuleType markAsBlacklist = WhiteListRuleType.markAsBlacklist;
            RULE_TYPE_CASES[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            WhiteListRuleType appDefaults = WhiteListRuleType.appDefaults;
            RULE_TYPE_CASES[2] = 3;
        } catch (NoSuchFieldError e) {}
    }

    public RecyclerView mApplicationsRecyclerView;
    public ImageView mGlobalBlockInternetImage;
    public TextView mGlobalBlockInternetText;
    public ImageView mGlobalWhiteListImage;
    public TextView mGlobalWhiteListText;
    public LoadingDots mLoadingDots;
    /**
     * This is the list handed to Rule.updateRule. It is replaced on each finished load, and is
     * null until the first load completes.
     */
    public List<Rule> mApplications;
    public DataTabAdapter mDataTabAdapter;
    /**
     * A later reload applies this text again as the adapter filter, so the search survives a
     * refresh.
     */
    public String mSearchText = "";
    public SearchView mSearchView;
    /**
     * True while the rule list is loading; the settings menu item ignores clicks then.
     */
    public boolean disableMenuTouch = false;
    /**
     * Reloads are posted to the main thread, so they run after the current callback returns rather
     * than inside it.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * The background-connections choices in the order of R.array.mui_background_connections_choices.
     */
    public static final WhiteListRuleType[] CHOICES = {WhiteListRuleType.markAsWhitelist,
            WhiteListRuleType.markAsBlacklist, WhiteListRuleType.appDefaults};

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_data_tab_layout, container, false);
        mApplicationsRecyclerView = rootView.findViewById(R.id.recyclerView_appsList);
        mGlobalBlockInternetImage = rootView.findViewById(R.id.image_globalBlockInternet);
        mGlobalBlockInternetText = rootView.findViewById(R.id.text_globalBlockInternet);
        mGlobalWhiteListImage = rootView.findViewById(R.id.image_globalWhiteList);
        mGlobalWhiteListText = rootView.findViewById(R.id.text_globalWhiteList);
        mLoadingDots = rootView.findViewById(R.id.loadingDots);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu are never invoked for
        // this fragment.
        setHasOptionsMenu(true);
        Context context = requireContext();
        mApplicationsRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mGlobalBlockInternetText.setTypeface(ResourcesCompat.getFont(context, R.font.rubik_regular));
        mGlobalWhiteListText.setTypeface(ResourcesCompat.getFont(context, R.font.rubik_regular));
        // The header is filled from the preferences before the first list load, so it appears
        // before the app rows do.
        updateGlobalControls(context);

        // The global controls, like the per-app toggles of DataTabAdapter, are for subscribed
        // devices only.
        mGlobalBlockInternetImage.setOnClickListener(v -> {
            // On a device without a subscription the tap is silently ignored, with no message.
            if (Utils.isDeviceSubscribed(context)) {
                toggleGlobalBlockInternet(context);
            }
        });
        mGlobalWhiteListImage.setOnClickListener(v -> {
            if (Utils.isDeviceSubscribed(context)) {
                showGlobalWhiteListDialog(context);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        // This listener is registered here and removed in onStop, so preference changes made while
        // the fragment is stopped cause no reload.
        PreferenceManager.getDefaultSharedPreferences(requireContext()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        PreferenceManager.getDefaultSharedPreferences(requireContext()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Context context = requireContext();
        // The context is captured now because reload runs later, from the handler queue.
        mHandler.post(() -> reload(context));
    }

    @Override
    public void onResumeFragment(Context context) {
        // The search text is cleared first, so onPostExecute will not apply an old query to the
        // new list.
        mSearchText = "";
        mHandler.post(() -> reload(context));
    }

    /**
     * Called by DataAndFirewallScreenActivity whenever the data saver settings row changes.
     */
    public void publishChanges(Context context) {
        mHandler.post(() -> reload(context));
    }

    private void reload(Context context) {
        // A posted reload can run after the fragment has been detached. This check stops it from
        // touching views or starting a task then.
        if (!isAdded() || getView() == null) return;
        updateGlobalControls(context);
        new GetApplicationsList(context).execute();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Context context = getContext();
        // A null key is ignored. Android sends one when the preference file is cleared.
        if (context == null || !isAdded() || key == null) return;
        // Only these three keys start a reload. Keys written on this screen, such as
        // APP_BLOCK_INTERNET_<uid> and previousBlockAllOnInOffOrEssential, do not; those rows are
        // refreshed by hand instead.
        switch (key) {
            case "GLOBAL_BLOCK_INTERNET":
            case "GLOBAL_CONTROL_BACKGROUND_CONNECTIONS_FOR_ALL_APPS":
            case "clearCacheIsCompleted":
                mHandler.post(() -> reload(context));
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(FirewallServiceToUIControllersEvent event) {
        Context context = getContext();
        // "refreshTabsIfAlive" is matched without regard to case, while "applyingProfileCompleted"
        // below must match case exactly.
        if (context != null && isAdded() && "refreshTabsIfAlive".equalsIgnoreCase(event.message)) {
            reload(context);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(AppProfileServiceToUIControllersEvent event) {
        Context context = getContext();
        if (context != null && isAdded() && "applyingProfileCompleted".equals(event.message)) {
            reload(context);
        }
    }

    /**
     * Block-all icon from GLOBAL_BLOCK_INTERNET; background-connections label from
     * GLOBAL_CONTROL_BACKGROUND_CONNECTIONS_FOR_ALL_APPS (app defaults when unset).
     */
    private void updateGlobalControls(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // GLOBAL_BLOCK_INTERNET is unset until something writes it, and an unset key reads as
        // false, so the icon shows internet allowed.
        if (prefs.getBoolean("GLOBAL_BLOCK_INTERNET", false)) {
            mGlobalBlockInternetImage.setImageResource(R.drawable.ic_internet_off);
            mGlobalBlockInternetImage.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.internet_not_allowed_grey, null));
        } else {
            mGlobalBlockInternetImage.setImageResource(R.drawable.ic_internet);
            mGlobalBlockInternetImage.setColorFilter(ResourcesCompat.getColor(getResources(), R.color.color_white_icon_text, null));
        }

        WhiteListRuleType type = getGlobalWhiteListRuleType(prefs);
        String[] labels = getResources().getStringArray(R.array.mui_background_connections_choices);
        // Example: a stored "markAsBlacklist" has ordinal 1, RULE_TYPE_CASES[1] is 2, so
        // choiceIndex gives 1 and the second label is shown.
        mGlobalWhiteListText.setText(labels[choiceIndex(type)]);
        // Only markAsBlacklist gets the "off" icon; markAsWhitelist and appDefaults share the "on"
        // icon.
        mGlobalWhiteListImage.setImageResource(WhiteListRuleType.markAsBlacklist.equals(type)
                ? R.drawable.baseline_invert_colors_off_white_24 : R.drawable.baseline_invert_colors_on_white_24);
    }

    private WhiteListRuleType getGlobalWhiteListRuleType(SharedPreferences prefs) {
        // A missing key or a value no constant matches both fall back to appDefaults rather than
        // failing.
        String stored = prefs.getString("GLOBAL_CONTROL_BACKGROUND_CONNECTIONS_FOR_ALL_APPS", WhiteListRuleType.appDefaults.toString());
        for (WhiteListRuleType type : WhiteListRuleType.values()) {
            if (type.toString().equals(stored)) return type;
        }
        return WhiteListRuleType.appDefaults;
    }

    /**
     * Position of the type in CHOICES, which is the order of the dialog's labels; the case
     * numbers of the type's switch table run 1, 2, 3 in that same order.
     */
    private int choiceIndex(WhiteListRuleType type) {
        // Example: appDefaults has ordinal 2, its case is 3, and 3 - 1 gives index 2, which is the
        // third dialog label and CHOICES[2].
        return RULE_TYPE_CASES[type.ordinal()] - 1;
    }

    private void enqueueFirewallCommand(Context context, FirewallWorkerCommand command) {
        Intent intent = new Intent(context, FirewallJobIntentService.class);
        // The command travels as its name in the "command" extra, and the service turns it back
        // into a constant with findByLabel.
        intent.putExtra("command", command.toString());
        FirewallJobIntentService.enqueueWork(context, intent);
    }

    /**
     * Turning block-all on may complete Max mode (the service decides). Turning it off goes
     * through the variant for the current data saver mode: Essential, or Off; any other mode
     * leaves Max or VIP for Essential. The choice is remembered in
     * previousBlockAllOnInOffOrEssential, which the Off and Essential transitions restore.
     */
    private void toggleGlobalBlockInternet(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // When the blocker is off, the tap only shows a message. Nothing is enqueued and the
        // remembered state is not touched.
        if (!prefs.getBoolean("blockerEnabled", false)) {
            Toast.makeText(context, context.getText(R.string.firewall_off_message), Toast.LENGTH_LONG).show();
            return;
        }
        // GLOBAL_BLOCK_INTERNET is not written in this method. The header changes only when that
        // key changes elsewhere and the listener reloads.
        if (!prefs.getBoolean("GLOBAL_BLOCK_INTERNET", false)) {
            // With system apps already marked the service enters Max, which is not an Off or
            // Essential state to remember.
            boolean yieldsMax = prefs.getBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false);
            // Example: with MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM true the value stored is "OFF";
            // with it false or unset, the value stored is "ON".
            prefs.edit().putString("previousBlockAllOnInOffOrEssential",
                    (yieldsMax ? LastBlockInternetState.OFF : LastBlockInternetState.ON).toString()).apply();
            enqueueFirewallCommand(context, FirewallWorkerCommand.enableBlockAllInternetAndTryYieldingMax);
            return;
        }

        // The mode comes from the first row of the global settings table. A missing row or an
        // SQLException leaves status null, which leads to the Essential variant.
        UserGlobalWhiteListSettingStatus status = null;
        try {
            Dao<UserGlobalDataSaverSettingsEntity, Integer> settingsDao =
                    DataSaverDatabaseHelper.getHelper(context).getUserGlobalDataSaverSettingsEntityDao();
            UserGlobalDataSaverSettingsEntity settings = settingsDao.queryBuilder().queryForFirst();
            if (settings != null) status = settings.getUserGlobalWhiteListSettingStatus();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // "OFF" is stored on every path that turns block-all off, before the mode is even known.
        prefs.edit().putString("previousBlockAllOnInOffOrEssential", LastBlockInternetState.OFF.toString()).apply();
        // Example: with VIP (ordinal 2), STATUS_CASES[2] is 0, so the default branch sends
        // performDisableBlockAllInternetInEssentialMode.
        int caseNumber = status == null ? 0
                : STATUS_CASES[status.ordinal()];
        switch (caseNumber) {
            case 1: // ESSENTIAL
                enqueueFirewallCommand(context, FirewallWorkerCommand.performDisableBlockAllInternetInEssentialMode);
                break;
            case 2: // OFF
                enqueueFirewallCommand(context, FirewallWorkerCommand.performDisableBlockAllInternetInOffMode);
                break;
            default:
                enqueueFirewallCommand(context, FirewallWorkerCommand.performDisableBlockAllInternetInEssentialMode);
                break;
        }
    }

    /**
     * Choices: allow background data for all apps, block it for all apps, or follow each app's
     * profile default.
     */
    private void showGlobalWhiteListDialog(Context context) {
        // The dialog builder needs a live activity, so the dialog is not shown while the fragment
        // is detached or the activity is finishing.
        if (!isAdded() || getActivity() == null || getActivity().isFinishing()) return;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.mui_background_connections_title)
                .setSingleChoiceItems(R.array.mui_background_connections_choices,
                        choiceIndex(getGlobalWhiteListRuleType(prefs)), (dialog, which) -> {
                            dialog.dismiss();
                            // This only enqueues a command. The header label changes later, once
                            // the stored type changes and the preference listener reloads.
                            applyGlobalWhiteListRuleType(context, CHOICES[which]);
                        })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss())
                .create().show();
    }

    private void applyGlobalWhiteListRuleType(Context context, WhiteListRuleType type) {
        // A zero entry matches no case, so nothing is enqueued.
        switch (RULE_TYPE_CASES[type.ordinal()]) {
            case 1: // markAsWhitelist
                enqueueFirewallCommand(context, FirewallWorkerCommand.whiteListAllAppsShownOnDataTab);
                break;
            case 2: // markAsBlacklist
                enqueueFirewallCommand(context, FirewallWorkerCommand.blackListAllAppsShownOnDataTab);
                break;
            case 3: // appDefaults
                enqueueFirewallCommand(context, FirewallWorkerCommand.resetGlobalWhiteListToAppDefaults);
                break;
        }
    }

    private boolean refuseWhileBlockAll(Context context) {
        // Only the three network toggles consult this check. The background-data toggle works even
        // while block-all is on.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("GLOBAL_BLOCK_INTERNET", false)) {
            Toast.makeText(context, context.getText(R.string.disable_global_block_internet), Toast.LENGTH_LONG).show();
            return true;
        }
        return false;
    }

    /**
     * Stores the app's network choice the way the other per-app screens do: the user files keep
     * the choice by package, APP_BLOCK_INTERNET_<uid> is set only while both networks are blocked.
     */
    private void saveInternetChoice(Context context, Rule rule) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Example: Wi-Fi blocked and mobile allowed gives block_internet false, so the uid key is
        // removed even though user_wifi still records Wi-Fi as blocked.
        rule.block_internet = rule.wifi_blocked && rule.other_blocked;
        if (rule.block_internet) {
            // This is the key CustomizedAppSettingsFragment checks, so an app with both networks
            // blocked appears in that list.
            prefs.edit().putBoolean("APP_BLOCK_INTERNET_" + rule.info.applicationInfo.uid, true).apply();
        } else {
            prefs.edit().remove("APP_BLOCK_INTERNET_" + rule.info.applicationInfo.uid).apply();
        }
        // These two files are keyed by package name, while the block key in the default
        // preferences is keyed by uid.
        context.getSharedPreferences("user_wifi", Context.MODE_PRIVATE).edit()
                .putBoolean(rule.info.packageName, rule.wifi_blocked).apply();
        context.getSharedPreferences("user_other", Context.MODE_PRIVATE).edit()
                .putBoolean(rule.info.packageName, rule.other_blocked).apply();
        Rule.updateRule(context, rule, true, mApplications);
        if (mDataTabAdapter != null) {
            // The preference listener ignores the keys written here, so the row has to be
            // refreshed by hand.
            mDataTabAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onAppInternetImageClicked(Rule rule) {
        Context context = getContext();
        if (context == null || refuseWhileBlockAll(context)) return;
        // Follows the icon DataTabAdapter shows: internet counts as off only when both networks
        // are blocked (or block_internet is set), and a tap turns both the other way.
        boolean block = !((rule.wifi_blocked && rule.other_blocked) || rule.block_internet);
        // Both networks get the same value. Example: Wi-Fi blocked, mobile allowed and
        // block_internet false give block true, so both networks become blocked.
        rule.wifi_blocked = block;
        rule.other_blocked = block;
        saveInternetChoice(context, rule);
    }

    @Override
    public void onAppInternetWiFiImageClicked(Rule rule) {
        Context context = getContext();
        if (context == null || refuseWhileBlockAll(context)) return;
        // Example: with mobile already blocked, blocking Wi-Fi here makes saveInternetChoice set
        // block_internet and store the uid key.
        rule.wifi_blocked = !rule.wifi_blocked;
        saveInternetChoice(context, rule);
    }

    @Override
    public void onAppInternetMobileImageClicked(Rule rule) {
        Context context = getContext();
        if (context == null || refuseWhileBlockAll(context)) return;
        rule.other_blocked = !rule.other_blocked;
        saveInternetChoice(context, rule);
    }

    /**
     * Flips the app's background-data whitelist entry. A change back to the app's profile default
     * (BackgroundDataAllow NO blacklists, YES and NA whitelist; no profile row whitelists) is
     * stored as made by the system, so later profile updates manage the app again; any other
     * change is stored as the user's. The global choice then follows each app's own entry.
     */
    @Override
    public void onAppWhiteListImageClicked(Rule rule) {
        Context context = getContext();
        if (context == null) return;
        // This is the state the app is meant to have after the tap, the opposite of what its row
        // shows now.
        boolean whiteList = !rule.whiteListed;
        try {
            // Only the profile row for this package whose version_name is null is consulted.
            AppProfileRule appProfileRule = AppProfileDatabaseHelper.getHelper(context).getAppProfileRuleDao()
                    .queryBuilder().where()
                    .eq("package_name", rule.info.packageName)
                    .and()
                    .isNull("version_name")
                    .queryForFirst();
            BackgroundDataAllow backgroundDataAllow = appProfileRule == null ? null : appProfileRule.getBackgroundDataAllow();
            boolean whiteListedByDefault = true;
            if (backgroundDataAllow != null) {
                // Example: NO has ordinal 1, BACKGROUND_DATA_ALLOW_CASES[1] is 3, so
                // whiteListedByDefault becomes false.
                switch (BACKGROUND_DATA_ALLOW_CASES[backgroundDataAllow.ordinal()]) {
                    case 1: // NA
                    case 2: // YES
                        whiteListedByDefault = true;
                        break;
                    case 3: // NO
                        whiteListedByDefault = false;
                        break;
                }
            }
            // Example: the profile says NO. A user who blacklists the app matches the default and
            // is recorded as System; a user who whitelists it is recorded as User with
            // WHITELISTED_BY_USER.
            ProfileUser changedBy = whiteList == whiteListedByDefault ? ProfileUser.System : ProfileUser.User;
            // A blacklist is always stored as BLACKLISTED_BY_APP. A blacklist the user made is
            // told apart only by the changedBy value in createdBy or updatedBy.
            UserDataSaverRuleStatus status = whiteList
                    ? (ProfileUser.User.equals(changedBy) ? UserDataSaverRuleStatus.WHITELISTED_BY_USER : UserDataSaverRuleStatus.WHITELISTED_BY_APP)
                    : UserDataSaverRuleStatus.BLACKLISTED_BY_APP;

            Dao<UserDataSaverPreferencesEntity, Integer> preferencesDao =
                    DataSaverDatabaseHelper.getHelper(context).getUserDataSaverPreferencesEntityDao();
            UserDataSaverPreferencesEntity entity = preferencesDao.queryBuilder().where()
                    .eq("packageName", rule.info.packageName).queryForFirst();
            // There is one row per package. The first change creates it with createdBy; later
            // changes update it with updatedBy.
            if (entity == null) {
                entity = new UserDataSaverPreferencesEntity();
                entity.setPackageName(rule.info.packageName);
                entity.setCreatedBy(changedBy);
                entity.setCreatedDate(Calendar.getInstance().getTime());
                entity.setUserDataSaverRuleStatus(status);
                preferencesDao.create(entity);
            } else {
                entity.setUserDataSaverRuleStatus(status);
                entity.setUpdatedBy(changedBy);
                entity.setUpdatedDate(Calendar.getInstance().getTime());
                preferencesDao.update(entity);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            // If the database fails, this return leaves the row's state unchanged and the blocker
            // is not reloaded.
            return;
        }
        rule.whiteListed = whiteList;
        // The blocker reload runs after the database write has finished.
        BlockerService.reload("rule changed", context, DataTabFragment.class.getSimpleName());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        WhiteListRuleType globalType = getGlobalWhiteListRuleType(prefs);
        // Once a single app's choice changes, the apps no longer share one global whitelist or
        // blacklist choice, so the global setting switches to following each app's own entry.
        switch (RULE_TYPE_CASES[globalType.ordinal()]) {
            case 1: // markAsWhitelist
            case 2: // markAsBlacklist
                // The listener reloads the list and the header.
                prefs.edit().putString("GLOBAL_CONTROL_BACKGROUND_CONNECTIONS_FOR_ALL_APPS",
                        WhiteListRuleType.appDefaults.toString()).apply();
                break;
            case 3: // appDefaults
                // The stored type stays appDefaults here, so the listener fires nothing and the
                // row is refreshed by hand.
                if (mDataTabAdapter != null) {
                    mDataTabAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // This fragment's search and settings items are added to the activity's menu.
        inflater.inflate(R.menu.menu_manage_security, menu);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.menu_action_search);
        if (searchItem != null) {
            mSearchView = (SearchView) searchItem.getActionView();
            SearchView.SearchAutoComplete searchAutoComplete = mSearchView.findViewById(R.id.search_src_text);
            searchAutoComplete.setTextColor(getResources().getColor(R.color.white, null));
            ImageView searchIcon = mSearchView.findViewById(R.id.search_button);
            searchIcon.setColorFilter(Color.parseColor("#cfe2fc"));
            // A new listener is set on every menu preparation; it replaces the old one rather than
            // adding another.
            mSearchView.setOnQueryTextListener(new SearchListener());
        }
        MenuItem settingsItem = menu.findItem(R.id.menu_action_settings);
        if (settingsItem != null) {
            settingsItem.setOnMenuItemClickListener(menuItem -> {
                // Taps are ignored while GetApplicationsList is running, meaning from onPreExecute
                // until onPostExecute clears the flag.
                if (disableMenuTouch) {
                    return false;
                }
                startActivity(new Intent(getActivity(), DataTabMenuSettingsActivity.class));
                return false;
            });
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        if (mDataTabAdapter != null) {
            // The adapter filter is cleared when the menu is torn down. mSearchText keeps its
            // value, and the next reload applies it again.
            mDataTabAdapter.getFilter().filter("");
        }
    }

    public class SearchListener implements SearchView.OnQueryTextListener {

        @Override
        public boolean onQueryTextSubmit(String query) {
            // The query is stored so that a later reload can apply it again.
            mSearchText = query;
            if (mDataTabAdapter != null) {
                mDataTabAdapter.getFilter().filter(query);
            }
            if (getActivity() != null) {
                RedmorphUtils.hideKeyboard(getActivity());
            }
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            mSearchText = newText;
            if (mDataTabAdapter != null) {
                mDataTabAdapter.getFilter().filter(newText);
            }
            // Clearing the search box also drops focus and hides the keyboard.
            if (newText.isEmpty()) {
                mSearchView.clearFocus();
                if (getActivity() != null) {
                    RedmorphUtils.hideKeyboard(getActivity());
                }
            }
            return false;
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class GetApplicationsList extends AsyncTask<Void, Void, List<Rule>> {

        public final Context mContext;

        public GetApplicationsList(Context context) {
            mContext = context;
        }

        @Override
        public void onPreExecute() {
            // Menu taps stay disabled until onPostExecute clears this flag.
            disableMenuTouch = true;
            mLoadingDots.setVisibility(View.VISIBLE);
            mLoadingDots.startAnimation();
        }

        @Override
        public List<Rule> doInBackground(Void... voids) {
            return Rule.getRules(false, mContext, false);
        }

        @Override
        public void onPostExecute(List<Rule> rules) {
            // Results that arrive after detach, or a null list, leave the current adapter and
            // mApplications unchanged.
            if (!isAdded() || rules == null) return;
            mApplications = rules;
            // The adapter is created only on the first load. Later loads swap its data through
            // updateCursor and apply the search text again only when it is not blank.
            if (mDataTabAdapter == null) {
                mDataTabAdapter = new DataTabAdapter(mContext, rules, DataTabFragment.this);
                mApplicationsRecyclerView.setAdapter(mDataTabAdapter);
            } else {
                mDataTabAdapter.updateCursor(rules);
                if (mSearchText != null && mSearchText.trim().length() > 0) {
                    mDataTabAdapter.getFilter().filter(mSearchText);
                }
            }
            mLoadingDots.stopAnimation();
            mLoadingDots.setVisibility(View.GONE);
            disableMenuTouch = false;
        }
    }
}
