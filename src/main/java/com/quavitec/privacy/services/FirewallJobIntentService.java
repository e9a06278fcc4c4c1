/*
 * Runs firewall and data-saver mode changes as queued background work. Each intent carries a
 * "command" extra naming a FirewallWorkerCommand, and onHandleWork switches on it. State is spread
 * over the default SharedPreferences (blockerEnabled, GLOBAL_BLOCK_INTERNET,
 * MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM, manage_system, per-uid APP_BLOCK_INTERNET_ keys), the wifi,
 * other, screen_wifi and screen_other preference files, and the first row of the data-saver
 * settings table. Most branches update these stores, then call BlockerService.reload and post a
 * refreshTabsIfAlive event so open screens redraw. Follow-up work goes to
 * AppProfileJobIntentService, or back to this service when VIP mode stops.
 */
package com.quavitec.privacy.services;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.MyJobIntentService;
import androidx.preference.PreferenceManager;

import com.j256.ormlite.dao.Dao;
import com.quavitec.intelligent.privacy.sentinel.enums.workers.AppProfileWorkerCommand;
import com.quavitec.intelligent.privacy.sentinel.services.SentinelService;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.enums.datasaver.LastBlockInternetState;
import com.quavitec.privacy.enums.datasaver.LastMarkAllSystemAppsState;
import com.quavitec.privacy.enums.datasaver.UserGlobalWhiteListSettingStatus;
import com.quavitec.privacy.enums.datasaver.WhiteListRuleType;
import com.quavitec.privacy.enums.workers.FirewallWorkerCommand;
import com.quavitec.privacy.events.FirewallJobServiceToSystemAppsFragmentEvent;
import com.quavitec.privacy.events.FirewallServiceToUIControllersEvent;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.helpers.resource.SystemAppsHelper;
import com.quavitec.privacy.helpers.resource.WhiteListHelper;
import com.quavitec.privacy.models.datasaver.UserGlobalDataSaverSettingsEntity;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * The class keeps no instance fields: every private helper gets the context and preferences it
 * needs as arguments and rereads preference values, so helpers can be called in any branch without
 * setup.
 */
public class FirewallJobIntentService extends MyJobIntentService {
    public static final String TAG = "Firewall.Worker";

    /**
     * Public no-argument constructor, which the system needs to create the service.
     */
    public FirewallJobIntentService(){
    }

    /**
     * Entry point for callers: the intent must carry a "command" string extra matching a
     * FirewallWorkerCommand label, or onHandleWork ignores it.
     */
    public static void enqueueWork(Context context, Intent intent) {
        // JobIntentService needs every enqueue for one service class to use the same job id, so
        // 1011 must stay fixed for this class and differ from the ids of other job services.
        JobIntentService.enqueueWork(context, FirewallJobIntentService.class, 1011, intent);
    }

    @Override
    public void onHandleWork(@NonNull Intent intent) {
        // A missing extra ends the work item here; a label that findByLabel does not resolve gives
        // null, and the null check below skips the whole switch.
        String command = intent.getStringExtra("command");
        if(command == null) return;
        FirewallWorkerCommand firewallWorkerCommand = FirewallWorkerCommand.findByLabel(command);

        Context context = getApplicationContext();

        // One preferences handle is shared by every branch and passed into the helpers, so all
        // reads and writes go to the same default preference file.
        SharedPreferences defaultSharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        if(firewallWorkerCommand != null){
            Intent appProfileJobIntentService;
            // These flags let a branch gather several rule changes and then reload the blocker and
            // refresh the UI once at its end, instead of after each step.
            boolean reloadFirewallRules = false;
            boolean refreshTabsIfAlive = false;
            switch (firewallWorkerCommand){
                // Shuts down both the firewall and the sentinel; the firewall shutdown runs again
                // after the sentinel stop, so the blocker ends stopped and blockerEnabled ends
                // false whatever the sentinel stop did.
                case turnOffMainControls:
                    turnOffFirewall(context);
                    turnOffSentinel(context);
                    turnOffFirewall(context);
                    break;
                case turnOffFirewall:
                    turnOffFirewall(context);
                    break;
                case turnOffSentinel:
                    turnOffSentinel(context);
                    break;
                // Moves the stored mode to ESSENTIAL and, if block-all is on, clears it and has
                // the profile worker put per-app block rules back.
                case performDisableBlockAllInternetInEssentialMode:
                    try {
                        // Reads the first row of the global data-saver settings table and writes
                        // only when the stored status differs; notifyChanges then tells observers
                        // of this DAO that the row changed.
                        Dao<UserGlobalDataSaverSettingsEntity, Integer> userGlobalDataSaverSettingsEntityDao = DataSaverDatabaseHelper.getHelper(context).getUserGlobalDataSaverSettingsEntityDao();
                        UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntity = userGlobalDataSaverSettingsEntityDao.queryBuilder().queryForFirst();
                        if(!UserGlobalWhiteListSettingStatus.ESSENTIAL.equals(userGlobalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus())){
                            userGlobalDataSaverSettingsEntity.setUserGlobalWhiteListSettingStatus(UserGlobalWhiteListSettingStatus.ESSENTIAL);
                            userGlobalDataSaverSettingsEntityDao.update(userGlobalDataSaverSettingsEntity);
                            userGlobalDataSaverSettingsEntityDao.notifyChanges();
                        }
                    } catch (SQLException e) {
                        // A database failure is only printed; the preference step below still
                        // runs, so the block-all state can change even when the mode row was not
                        // updated.
                        e.printStackTrace();
                    }

                    // Passing true to turnOffBlockAllInternet also forces blockerEnabled on.
                    // Because that helper removes every APP_BLOCK_INTERNET_ key, the profile
                    // worker is queued right after to re-apply the per-app block rules it wiped.
                    if(defaultSharedPrefs.getBoolean("GLOBAL_BLOCK_INTERNET", false)){
                        turnOffBlockAllInternet(context, defaultSharedPrefs, true);
                        appProfileJobIntentService = new Intent(context, AppProfileJobIntentService.class);
                        appProfileJobIntentService.putExtra("command", AppProfileWorkerCommand.reApplyProfileRulesForBlockInternetByApp.toString());
                        AppProfileJobIntentService.enqueueWork(context, appProfileJobIntentService);
                    }

                    break;
                // Same flow as the essential branch above, but the stored mode becomes OFF.
                case performDisableBlockAllInternetInOffMode:
                    try {
                        Dao<UserGlobalDataSaverSettingsEntity, Integer> userGlobalDataSaverSettingsEntityDao = DataSaverDatabaseHelper.getHelper(context).getUserGlobalDataSaverSettingsEntityDao();
                        UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntity = userGlobalDataSaverSettingsEntityDao.queryBuilder().queryForFirst();
                        if(!UserGlobalWhiteListSettingStatus.OFF.equals(userGlobalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus())){
                            userGlobalDataSaverSettingsEntity.setUserGlobalWhiteListSettingStatus(UserGlobalWhiteListSettingStatus.OFF);
                            userGlobalDataSaverSettingsEntityDao.update(userGlobalDataSaverSettingsEntity);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    if(defaultSharedPrefs.getBoolean("GLOBAL_BLOCK_INTERNET", false)){
                        turnOffBlockAllInternet(context, defaultSharedPrefs, true);
                        appProfileJobIntentService = new Intent(context, AppProfileJobIntentService.class);
                        appProfileJobIntentService.putExtra("command", AppProfileWorkerCommand.reApplyProfileRulesForBlockInternetByApp.toString());
                        AppProfileJobIntentService.enqueueWork(context, appProfileJobIntentService);
                    }

                    break;
                // Both commands move the stored mode to OFF. They unwind MAX if it was active,
                // then restore the block-all and mark-all states saved under the previous...
                // preference keys.
                case homeTabTransitionToOffMode:
                case undoMaxPreConditions:
                    enableOffMode(context);

                    // Read once, before any flag is cleared below, so later checks still know
                    // whether MAX was active on entry. For example blockerEnabled,
                    // GLOBAL_BLOCK_INTERNET and MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM all true gives
                    // true.
                    boolean maxModeEnabled = isMaxConditionsEnabled(defaultSharedPrefs);

                    // Unwinding MAX clears the two system-app flags and the block-all state;
                    // blockerEnabled is left as it was because the third argument is false.
                    if(maxModeEnabled){
                        defaultSharedPrefs.edit().putBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false).apply();
                        defaultSharedPrefs.edit().putBoolean("manage_system", false).apply();
                        turnOffBlockAllInternet(context, defaultSharedPrefs, false);
                    }

                    // A missing key falls back to the OFF label through the default argument, and
                    // a label findByLabel cannot resolve falls back to OFF through the null check,
                    // so the switch below always gets a value.
                    LastBlockInternetState previousBlockAllOnInOffOrEssential = LastBlockInternetState.findByLabel(defaultSharedPrefs.getString("previousBlockAllOnInOffOrEssential", LastBlockInternetState.OFF.toString()));
                    if(previousBlockAllOnInOffOrEssential == null) previousBlockAllOnInOffOrEssential = LastBlockInternetState.OFF;

                    LastMarkAllSystemAppsState previousMarkAllSystemOnInOffOrEssential = LastMarkAllSystemAppsState.findByLabel(defaultSharedPrefs.getString("previousMarkAllSystemOnInOffOrEssential", LastMarkAllSystemAppsState.OFF.toString()));
                    if(previousMarkAllSystemOnInOffOrEssential == null) previousMarkAllSystemOnInOffOrEssential = LastMarkAllSystemAppsState.OFF;

                    // ON turns block-all back on; that helper reloads the blocker itself, and the
                    // flag reloads it once more below.
                    switch (previousBlockAllOnInOffOrEssential){
                        case ON:
                            turnOnBlockAllInternet(context, defaultSharedPrefs);
                            reloadFirewallRules = true;
                            break;
                        case OFF:
                            // Skipped when MAX was active, because block-all was already cleared
                            // in the unwind step above. Otherwise block-all is cleared and per-app
                            // profile rules are re-applied without override.
                            if(!maxModeEnabled){
                                turnOffBlockAllInternet(context, defaultSharedPrefs, false);
                                reloadFirewallRules = true;
                                appProfileJobIntentService = new Intent(context, AppProfileJobIntentService.class);
                                appProfileJobIntentService.putExtra("command", AppProfileWorkerCommand.reApplyProfileWithNoOverride.toString());
                                AppProfileJobIntentService.enqueueWork(context, appProfileJobIntentService);
                            }
                            // A saved mark-all ON marks the system apps again, even if the MAX
                            // unwind just cleared that flag. Example: the user marked system apps
                            // while in Essential, then went to MAX and came back, so marking is
                            // restored.
                            if(LastMarkAllSystemAppsState.ON.equals(previousMarkAllSystemOnInOffOrEssential)){
                                defaultSharedPrefs.edit().putBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", true).apply();
                                SystemAppsHelper.toggleAllSystemApps(context, true, FirewallJobIntentService.class.getSimpleName()+" line 230");
                                reloadFirewallRules = true;
                            }
                            break;
                        // CUSTOM rebuilds per-app rules from the user_wifi and user_other files
                        // and leaves blockerEnabled untouched (false argument). The profile worker
                        // then re-applies profiles on top.
                        case CUSTOM:
                            applyCustomBlockInternetRules(context, defaultSharedPrefs, false);
                            appProfileJobIntentService = new Intent(context, AppProfileJobIntentService.class);
                            appProfileJobIntentService.putExtra("command", AppProfileWorkerCommand.reApplyProfileWithNoOverride.toString());
                            AppProfileJobIntentService.enqueueWork(context, appProfileJobIntentService);
                            reloadFirewallRules = true;
                            break;
                    }
                    // The reload comes before the UI event, so refreshed tabs read rules the
                    // blocker already uses.
                    if(reloadFirewallRules) BlockerService.reload("rule changed", context, FirewallJobIntentService.class.getSimpleName()+" 157");
                    if(reloadFirewallRules) EventBus.getDefault().post(new FirewallServiceToUIControllersEvent("refreshTabsIfAlive"));
                    // Only after a MAX unwind: system-app profile rules and per-app block-internet
                    // rules are re-applied, in that enqueue order, to replace what the unwind
                    // cleared.
                    if(maxModeEnabled){
                        appProfileJobIntentService = new Intent(context, AppProfileJobIntentService.class);
                        appProfileJobIntentService.putExtra("command", AppProfileWorkerCommand.reApplyProfileRulesForSystemApps.toString());
                        AppProfileJobIntentService.enqueueWork(context, appProfileJobIntentService);
                    }
                    if(maxModeEnabled){
                        appProfileJobIntentService = new Intent(context, AppProfileJobIntentService.class);
                        appProfileJobIntentService.putExtra("command", AppProfileWorkerCommand.reApplyProfileRulesForBlockInternetByApp.toString());
                        AppProfileJobIntentService.enqueueWork(context, appProfileJobIntentService);
                    }
                    break;
                // Same steps as the Off transition above, but the stored mode becomes ESSENTIAL.
                // The saved previous states are read from the same preference keys, so Off and
                // Essential share one memory of block-all and mark-all.
                case homeTabTransitionToEssentialMode:
                    enableEssentialMode(context);

                    boolean maxModeEnability = isMaxConditionsEnabled(defaultSharedPrefs);

                    if(maxModeEnability){
                        defaultSharedPrefs.edit().putBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false).apply();
                        defaultSharedPrefs.edit().putBoolean("manage_system", false).apply();
                        turnOffBlockAllInternet(context, defaultSharedPrefs, false);
                    }

                    LastBlockInternetState previousBlockAllOnInOffOrEssential2 = LastBlockInternetState.findByLabel(defaultSharedPrefs.getString("previousBlockAllOnInOffOrEssential", LastBlockInternetState.OFF.toString()));
                    if(previousBlockAllOnInOffOrEssential2 == null) previousBlockAllOnInOffOrEssential2 = LastBlockInternetState.OFF;

                    LastMarkAllSystemAppsState previousMarkAllSystemOnInOffOrEssential2 = LastMarkAllSystemAppsState.findByLabel(defaultSharedPrefs.getString("previousMarkAllSystemOnInOffOrEssential", LastMarkAllSystemAppsState.OFF.toString()));
                    if(previousMarkAllSystemOnInOffOrEssential2 == null) previousMarkAllSystemOnInOffOrEssential2 = LastMarkAllSystemAppsState.OFF;

                    switch (previousBlockAllOnInOffOrEssential2){
                        case ON:
                            turnOnBlockAllInternet(context, defaultSharedPrefs);
                            reloadFirewallRules = true;
                            break;
                        case OFF:
                            if(!maxModeEnability){
                                turnOffBlockAllInternet(context, defaultSharedPrefs, false);
                                reloadFirewallRules = true;
                                appProfileJobIntentService = new Intent(context, AppProfileJobIntentService.class);
                                appProfileJobIntentService.putExtra("command", AppProfileWorkerCommand.reApplyProfileWithNoOverride.toString());
                                AppProfileJobIntentService.enqueueWork(context, appProfileJobIntentService);
                            }
                            if(LastMarkAllSystemAppsState.ON.equals(previousMarkAllSystemOnInOffOrEssential2)){
                                defaultSharedPrefs.edit().putBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", true).apply();
                                SystemAppsHelper.toggleAllSystemApps(context, true, FirewallJobIntentService.class.getSimpleName()+" line 315");
                                reloadFirewallRules = true;
                            }
                            break;
                        case CUSTOM:
                            applyCustomBlockInternetRules(context, defaultSharedPrefs, false);
                            appProfileJobIntentService = new Intent(context, AppProfileJobIntentService.class);
                            appProfileJobIntentService.putExtra("command", AppProfileWorkerCommand.reApplyProfileWithNoOverride.toString());
                            AppProfileJobIntentService.enqueueWork(context, appProfileJobIntentService);
                            reloadFirewallRules = true;
                            break;
                    }
                    if(reloadFirewallRules) BlockerService.reload("rule changed", context, FirewallJobIntentService.class.getSimpleName()+" 157");
                    if(reloadFirewallRules) EventBus.getDefault().post(new FirewallServiceToUIControllersEvent("refreshTabsIfAlive"));
                    if(maxModeEnability){
                        appProfileJobIntentService = new Intent(context, AppProfileJobIntentService.class);
                        appProfileJobIntentService.putExtra("command", AppProfileWorkerCommand.reApplyProfileRulesForSystemApps.toString());
                        AppProfileJobIntentService.enqueueWork(context, appProfileJobIntentService);
                    }
                    if(maxModeEnability){
                        appProfileJobIntentService = new Intent(context, AppProfileJobIntentService.class);
                        appProfileJobIntentService.putExtra("command", AppProfileWorkerCommand.reApplyProfileRulesForBlockInternetByApp.toString());
                        AppProfileJobIntentService.enqueueWork(context, appProfileJobIntentService);
                    }

                    break;
                // Sets every flag isMaxConditionsEnabled checks, plus manage_system, then marks
                // all system apps and blocks all apps. turnOnBlockAllInternet also forces
                // blockerEnabled on and reloads the blocker, so after this branch the MAX check
                // returns true.
                case homeTabTransitionToMaxMode:
                    enableMaxMode(context);
                    defaultSharedPrefs.edit().putBoolean("manage_system", true).apply();
                    defaultSharedPrefs.edit().putBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", true).apply();
                    defaultSharedPrefs.edit().putBoolean("GLOBAL_BLOCK_INTERNET", true).apply();
                    SystemAppsHelper.toggleAllSystemApps(context, true, FirewallJobIntentService.class.getSimpleName()+" line 286");
                    turnOnBlockAllInternet(context, defaultSharedPrefs);
                    EventBus.getDefault().post(new FirewallServiceToUIControllersEvent("refreshTabsIfAlive"));
                    break;
                // Block-all completes MAX only when the firewall is on and system apps are already
                // marked. Example: blockerEnabled true and MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM
                // false gives yieldMax false, so the mode row stays as it is and only block-all is
                // turned on.
                case enableBlockAllInternetAndTryYieldingMax:
                    boolean blockerEnabled = defaultSharedPrefs.getBoolean("blockerEnabled", false);
                    boolean markAsNonSystem = defaultSharedPrefs.getBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false);
                    boolean yieldMax = blockerEnabled && markAsNonSystem;
                    if (yieldMax) {
                        enableMaxMode(context);
                        defaultSharedPrefs.edit().putString("userSelectedDataSaverMode", UserGlobalWhiteListSettingStatus.MAX.toString()).apply();
                    }
                    // Runs in both cases and reloads the blocker inside the helper.
                    turnOnBlockAllInternet(context,defaultSharedPrefs);
                    EventBus.getDefault().post(new FirewallServiceToUIControllersEvent("refreshTabsIfAlive"));
                    break;
                // Marking system apps completes MAX only when the firewall and block-all are both
                // on. In MAX the saved mark-all state is set to OFF, otherwise to ON, so a later
                // Off or Essential transition marks system apps again only when marking was chosen
                // outside MAX.
                case markAllSystemAppsAsNonSystemAndTryYieldingMax:
                    boolean blockerEnabled2 = defaultSharedPrefs.getBoolean("blockerEnabled", false);
                    boolean globalBlockInternet = defaultSharedPrefs.getBoolean("GLOBAL_BLOCK_INTERNET", false);
                    boolean yieldMax2 = blockerEnabled2 && globalBlockInternet;

                    if(yieldMax2){
                        enableMaxMode(context);
                        defaultSharedPrefs.edit().putBoolean("manage_system", true).apply();
                        defaultSharedPrefs.edit().putString("userSelectedDataSaverMode", UserGlobalWhiteListSettingStatus.MAX.toString()).apply();
                        defaultSharedPrefs.edit().putString("previousMarkAllSystemOnInOffOrEssential", LastMarkAllSystemAppsState.OFF.toString()).apply();
                    }
                    else defaultSharedPrefs.edit().putString("previousMarkAllSystemOnInOffOrEssential", LastMarkAllSystemAppsState.ON.toString()).apply();

                    // The flag is written before toggleAllSystemApps runs, and the blocker reload
                    // follows the toggle so it picks up the marked apps.
                    defaultSharedPrefs.edit().putBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", true).apply();
                    SystemAppsHelper.toggleAllSystemApps(context, true, FirewallJobIntentService.class.getSimpleName()+" line 111");

                    BlockerService.reload("rule changed", context, FirewallJobIntentService.class.getSimpleName()+" 112");
                    EventBus.getDefault().post(new FirewallJobServiceToSystemAppsFragmentEvent("markedAllSystemAsNonSystem"));
                    EventBus.getDefault().post(new FirewallServiceToUIControllersEvent("refreshTabsIfAlive"));
                    break;
                // Clears the mark flag and the saved mark state together, so a later Off or
                // Essential transition will not mark system apps again. The system-app profile
                // rules are re-applied by the profile worker; this branch itself does not reload
                // the blocker.
                case unMarkAllSystemAppsAsNonSystem:
                    defaultSharedPrefs.edit().putBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false).apply();
                    defaultSharedPrefs.edit().putString("previousMarkAllSystemOnInOffOrEssential", LastMarkAllSystemAppsState.OFF.toString()).apply();
                    SystemAppsHelper.toggleAllSystemApps(context, false, FirewallJobIntentService.class.getSimpleName()+" line 118");
                    appProfileJobIntentService = new Intent(context, AppProfileJobIntentService.class);
                    appProfileJobIntentService.putExtra("command", AppProfileWorkerCommand.reApplyProfileRulesForSystemApps.toString());
                    AppProfileJobIntentService.enqueueWork(context, appProfileJobIntentService);
                    break;
                // The global choice is stored before the rules are applied to every app shown on
                // the data tab, then the blocker reloads.
                case whiteListAllAppsShownOnDataTab:
                    defaultSharedPrefs.edit().putString("GLOBAL_CONTROL_BACKGROUND_CONNECTIONS_FOR_ALL_APPS", WhiteListRuleType.markAsWhitelist.toString()).apply();
                    WhiteListHelper.applyWhiteListRulesByTypeToAllAppsShownInDataTab(context, WhiteListRuleType.markAsWhitelist);
                    BlockerService.reload("rule changed", context, FirewallJobIntentService.class.getSimpleName()+" 212");
                    EventBus.getDefault().post(new FirewallServiceToUIControllersEvent("refreshTabsIfAlive"));
                    break;
                // Same as the whitelist branch, with the blacklist rule type.
                case blackListAllAppsShownOnDataTab:
                    defaultSharedPrefs.edit().putString("GLOBAL_CONTROL_BACKGROUND_CONNECTIONS_FOR_ALL_APPS", WhiteListRuleType.markAsBlacklist.toString()).apply();
                    WhiteListHelper.applyWhiteListRulesByTypeToAllAppsShownInDataTab(context, WhiteListRuleType.markAsBlacklist);
                    BlockerService.reload("rule changed", context, FirewallJobIntentService.class.getSimpleName()+" 218");
                    EventBus.getDefault().post(new FirewallServiceToUIControllersEvent("refreshTabsIfAlive"));
                    break;
                // Stores the appDefaults choice and resets the global whitelist rules through
                // WhiteListHelper; only the UI refresh event is posted here.
                case resetGlobalWhiteListToAppDefaults:
                    defaultSharedPrefs.edit().putString("GLOBAL_CONTROL_BACKGROUND_CONNECTIONS_FOR_ALL_APPS", WhiteListRuleType.appDefaults.toString()).apply();
                    WhiteListHelper.resetGlobalWhiteListRulesToAppDefaults(context);
                    EventBus.getDefault().post(new FirewallServiceToUIControllersEvent("refreshTabsIfAlive"));
                    break;
                // Clears the mark, manage_system and block-all flags ahead of VIP mode. The mark
                // flag is read first so the branch below knows whether system-app rules need
                // re-applying.
                case prepareVip:
                    // Lowers the priority of the thread running this work item.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    boolean markAllSystemAppsToNonSystem = defaultSharedPrefs.getBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false);
                    defaultSharedPrefs.edit().putBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false).apply();
                    defaultSharedPrefs.edit().putBoolean("manage_system", false).apply();
                    defaultSharedPrefs.edit().putBoolean("GLOBAL_BLOCK_INTERNET", false).apply();

                    // If system apps were marked, the profile worker re-applies their rules and
                    // the reload and refresh are left out here. Otherwise the blocker reloads and
                    // the UI refreshes right away.
                    if(markAllSystemAppsToNonSystem){
                        appProfileJobIntentService = new Intent(context, AppProfileJobIntentService.class);
                        appProfileJobIntentService.putExtra("command", AppProfileWorkerCommand.reApplyProfileRulesForSystemApps.toString());
                        AppProfileJobIntentService.enqueueWork(context, appProfileJobIntentService);
                        reloadFirewallRules = false;
                        refreshTabsIfAlive = false;
                    }
                    else {
                        reloadFirewallRules = true;
                        refreshTabsIfAlive = true;
                    }

                    if(reloadFirewallRules) BlockerService.reload("rule changed", context, FirewallJobIntentService.class.getSimpleName()+" 367");
                    if(refreshTabsIfAlive) EventBus.getDefault().post(new FirewallServiceToUIControllersEvent("refreshTabsIfAlive"));

                    break;
                // Applies VIP mode: manage_system is cleared when MAX conditions held, the VIP
                // label is saved as the selected mode, and all non-VIP apps are blocked.
                case applyVipMode:
                case reApplyVipRules:
                    boolean maxModeOn = isMaxConditionsEnabled(defaultSharedPrefs);
                    if(maxModeOn){
                        defaultSharedPrefs.edit().putBoolean("manage_system", false).apply();
                    }

                    defaultSharedPrefs.edit().putString("userSelectedDataSaverMode", UserGlobalWhiteListSettingStatus.VIP.toString()).apply();
                    // Read before enableVipMode and before the flag is cleared below, so the
                    // branch further down still sees whether system apps were marked on entry.
                    boolean markAllSystemAppsAsNonSystem = defaultSharedPrefs.getBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false);
                    enableVipMode(context);
                    // This helper leaves GLOBAL_BLOCK_INTERNET false, so after VIP is applied
                    // isMaxConditionsEnabled returns false.
                    turnOnBlockAllInternetExcludingVipApps(context, defaultSharedPrefs);
                    defaultSharedPrefs.edit().putBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false).apply();

                    // Same choice as in prepareVip: a marked state hands the follow-up to the
                    // profile worker, otherwise reload and refresh happen now.
                    if(markAllSystemAppsAsNonSystem){
                        appProfileJobIntentService = new Intent(context, AppProfileJobIntentService.class);
                        appProfileJobIntentService.putExtra("command", AppProfileWorkerCommand.reApplyProfileRulesForSystemApps.toString());
                        AppProfileJobIntentService.enqueueWork(context, appProfileJobIntentService);
                        reloadFirewallRules = false;
                        refreshTabsIfAlive = false;
                    }
                    else {
                        reloadFirewallRules = true;
                        refreshTabsIfAlive = true;
                    }

                    if(reloadFirewallRules) BlockerService.reload("rule changed", context, FirewallJobIntentService.class.getSimpleName()+" 367");
                    if(refreshTabsIfAlive) EventBus.getDefault().post(new FirewallServiceToUIControllersEvent("refreshTabsIfAlive"));

                    break;
                // Clears block-all and copies previousNonVipMode back into
                // userSelectedDataSaverMode. It then enqueues a transition command on this same
                // service, so the mode is applied later as a separate work item, not inside this
                // one.
                case stopVipMode:
                    turnOffBlockAllInternet(context, defaultSharedPrefs, false);
                    String previousNonVipMode = defaultSharedPrefs.getString("previousNonVipMode", "");
                    defaultSharedPrefs.edit().putString("userSelectedDataSaverMode", previousNonVipMode).apply();
                    // Only MAX, ESSENTIAL and OFF lead to a follow-up job; any other stored label,
                    // VIP included, queues nothing and leaves block-all cleared.
                    UserGlobalWhiteListSettingStatus userGlobalWhiteListSettingStatus = UserGlobalWhiteListSettingStatus.findByLabel(previousNonVipMode);
                    if(UserGlobalWhiteListSettingStatus.MAX.equals(userGlobalWhiteListSettingStatus)){
                        Intent intent1 = new Intent(context, FirewallJobIntentService.class);
                        intent1.putExtra("command", FirewallWorkerCommand.homeTabTransitionToMaxMode.toString());
                        FirewallJobIntentService.enqueueWork(context, intent1);
                    }
                    else if(UserGlobalWhiteListSettingStatus.ESSENTIAL.equals(userGlobalWhiteListSettingStatus)){
                        Intent intent1 = new Intent(context, FirewallJobIntentService.class);
                        intent1.putExtra("command", FirewallWorkerCommand.homeTabTransitionToEssentialMode.toString());
                        FirewallJobIntentService.enqueueWork(context, intent1);
                    }
                    else if(UserGlobalWhiteListSettingStatus.OFF.equals(userGlobalWhiteListSettingStatus)){
                        Intent intent1 = new Intent(context, FirewallJobIntentService.class);
                        intent1.putExtra("command", FirewallWorkerCommand.homeTabTransitionToOffMode.toString());
                        FirewallJobIntentService.enqueueWork(context, intent1);
                    }

                    break;
            }
        }
    }

    /**
     * Turns the firewall off: blockerEnabled ends false, the blocker service is stopped,
     * notification 1100 is cancelled, PROTECTION_LEVEL becomes "NO" and the database's global
     * no-protection value is set to false.
     */
    private void turnOffFirewall(Context context){
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Each edit is applied in call order, so the remove followed by a put leaves the key
        // present with the value false.
        defaultSharedPreferences.edit().remove("blockerEnabled").apply();
        defaultSharedPreferences.edit().putBoolean("blockerEnabled", false).apply();
        BlockerService.stop("switch off", context, BlockerService.class.getSimpleName()+" 1126");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(1100);

        // The database write runs on a new background thread that is not joined, so this method
        // and the work item can return before the write finishes.
        new Thread(() -> {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            DatabaseHelper.getInstance(context).setNoProtectionGlobal(false);
        }).start();

        defaultSharedPreferences.edit().putString("PROTECTION_LEVEL", "NO").apply();
        BlockerService.stop("service off", context, "FirewallJobIntentService 357");
    }

    /**
     * Sets sentinelEnabled to false, with the same remove-then-put order as turnOffFirewall, and
     * force-stops SentinelService.
     */
    private void turnOffSentinel(Context context){
        UltimatePrivacyApplication.getInstance();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().remove("sentinelEnabled").apply();
        sharedPreferences.edit().putBoolean("sentinelEnabled", false).apply();
        SentinelService.forceStopSentinelService(context, "HomeFragment 201");
    }

    /**
     * Rebuilds the enforced per-app rules from the user's saved choices. For each rule it sets the
     * app's APP_BLOCK_INTERNET_ flag and copies its wifi and other settings from the user_wifi and
     * user_other files into the wifi, other and matching screen files. Passing true also forces
     * blockerEnabled on.
     */
    private void applyCustomBlockInternetRules(Context context, SharedPreferences defaultSharedPrefs, boolean turnOnBlockAllToggle){
        if(turnOnBlockAllToggle && !defaultSharedPrefs.getBoolean("blockerEnabled", false)){
            defaultSharedPrefs.edit().putBoolean("blockerEnabled", true).apply();
        }
        // Mode 0 is Context.MODE_PRIVATE. The user_ files hold the user's own choices; the
        // unprefixed and screen_ files are written here from them.
        SharedPreferences userWifi = context.getSharedPreferences("user_wifi", 0);
        SharedPreferences userOther = context.getSharedPreferences("user_other", 0);
        SharedPreferences wifi = context.getSharedPreferences("wifi", 0);
        SharedPreferences other = context.getSharedPreferences("other", 0);
        SharedPreferences screenWifi = context.getSharedPreferences("screen_wifi", 0);
        SharedPreferences screenOther = context.getSharedPreferences("screen_other", 0);
        List<Rule> rules = Rule.getRules(false, context, false);
        for (int i = 0, rulesSize = rules.size(); i < rulesSize; i++) {
            Rule rule = rules.get(i);
            boolean packageNameExistsInUserWifi = userWifi.contains(rule.info.packageName);
            boolean packageNameExistsInUserOther = userOther.contains(rule.info.packageName);

            boolean blockWifiInternetForApp = packageNameExistsInUserWifi && userWifi.getBoolean(rule.info.packageName, rule.wifi_default);
            boolean blockOtherInternetForApp = packageNameExistsInUserOther && userOther.getBoolean(rule.info.packageName, rule.other_default);

            // An app with no user entry in either file is blocked. An app is also blocked when
            // both user entries read true. Any other mix is unblocked. Example: user_wifi true and
            // no user_other entry gives blockOtherInternetForApp false, so the flag is false.
            if(!packageNameExistsInUserOther && !packageNameExistsInUserWifi) defaultSharedPrefs.edit().putBoolean("APP_BLOCK_INTERNET_" + rule.info.applicationInfo.uid, true).apply();
            else if(blockWifiInternetForApp && blockOtherInternetForApp) defaultSharedPrefs.edit().putBoolean("APP_BLOCK_INTERNET_" + rule.info.applicationInfo.uid, true).apply();
            else defaultSharedPrefs.edit().putBoolean("APP_BLOCK_INTERNET_" + rule.info.applicationInfo.uid, false).apply();

            // Without a user wifi entry, a wifi value reading false becomes true with screen_wifi
            // false, and a true value stays. With a user entry, true writes the same pair, and
            // false removes both keys so later reads fall back to their defaults.
            if(!packageNameExistsInUserWifi){
                if(!wifi.getBoolean(rule.info.packageName, rule.wifi_default)){
                    wifi.edit().putBoolean(rule.info.packageName, true).apply();
                    screenWifi.edit().putBoolean(rule.info.packageName, false).apply();
                }
            }
            else {
                if (userWifi.getBoolean(rule.info.packageName, rule.wifi_default)){
                    wifi.edit().putBoolean(rule.info.packageName, true).apply();
                    screenWifi.edit().putBoolean(rule.info.packageName, false).apply();
                }
                else {
                    wifi.edit().remove(rule.info.packageName).apply();
                    screenWifi.edit().remove(rule.info.packageName).apply();
                }
            }

            // The mobile side follows the same rules as wifi, using user_other, other and
            // screen_other, with other_default as the fallback value.
            if(!packageNameExistsInUserOther){
                if(!other.getBoolean(rule.info.packageName, rule.other_default)){
                    other.edit().putBoolean(rule.info.packageName, true).apply();
                    screenOther.edit().putBoolean(rule.info.packageName, false).apply();
                }
            }
            else {
                if (userOther.getBoolean(rule.info.packageName, rule.other_default)){
                    other.edit().putBoolean(rule.info.packageName, true).apply();
                    screenOther.edit().putBoolean(rule.info.packageName, false).apply();
                }
                else {
                    other.edit().remove(rule.info.packageName).apply();
                    screenOther.edit().remove(rule.info.packageName).apply();
                }
            }
        }
        // Called once after the loop, when all preference writes for every rule are done.
        Rule.clearCache(context);
    }

    /**
     * Sets the first settings row's status to OFF, writing only when it differs; a database error
     * is printed and ignored. The three helpers below follow the same pattern for ESSENTIAL, MAX
     * and VIP, so the row holds exactly one mode.
     */
    private void enableOffMode(Context context){
        try {
            Dao<UserGlobalDataSaverSettingsEntity, Integer> userGlobalDataSaverSettingsEntityDao = DataSaverDatabaseHelper.getHelper(context).getUserGlobalDataSaverSettingsEntityDao();
            UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntity = userGlobalDataSaverSettingsEntityDao.queryBuilder().queryForFirst();
            if(!UserGlobalWhiteListSettingStatus.OFF.equals(userGlobalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus())){
                userGlobalDataSaverSettingsEntity.setUserGlobalWhiteListSettingStatus(UserGlobalWhiteListSettingStatus.OFF);
                userGlobalDataSaverSettingsEntityDao.update(userGlobalDataSaverSettingsEntity);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as enableOffMode, but the target status is ESSENTIAL.
     */
    private void enableEssentialMode(Context context){
        try {
            Dao<UserGlobalDataSaverSettingsEntity, Integer> userGlobalDataSaverSettingsEntityDao = DataSaverDatabaseHelper.getHelper(context).getUserGlobalDataSaverSettingsEntityDao();
            UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntity = userGlobalDataSaverSettingsEntityDao.queryBuilder().queryForFirst();
            if(!UserGlobalWhiteListSettingStatus.ESSENTIAL.equals(userGlobalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus())){
                userGlobalDataSaverSettingsEntity.setUserGlobalWhiteListSettingStatus(UserGlobalWhiteListSettingStatus.ESSENTIAL);
                userGlobalDataSaverSettingsEntityDao.update(userGlobalDataSaverSettingsEntity);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern, with MAX as the target; this writes only the table row, and the MAX preference
     * flags are set by the callers.
     */
    private void enableMaxMode(Context context){
        try {
            Dao<UserGlobalDataSaverSettingsEntity, Integer> userGlobalDataSaverSettingsEntityDao = DataSaverDatabaseHelper.getHelper(context).getUserGlobalDataSaverSettingsEntityDao();
            UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntity = userGlobalDataSaverSettingsEntityDao.queryBuilder().queryForFirst();
            if(!UserGlobalWhiteListSettingStatus.MAX.equals(userGlobalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus())){
                userGlobalDataSaverSettingsEntity.setUserGlobalWhiteListSettingStatus(UserGlobalWhiteListSettingStatus.MAX);
                userGlobalDataSaverSettingsEntityDao.update(userGlobalDataSaverSettingsEntity);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern, with VIP as the target.
     */
    private void enableVipMode(Context context){
        try {
            Dao<UserGlobalDataSaverSettingsEntity, Integer> userGlobalDataSaverSettingsEntityDao = DataSaverDatabaseHelper.getHelper(context).getUserGlobalDataSaverSettingsEntityDao();
            UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntity = userGlobalDataSaverSettingsEntityDao.queryBuilder().queryForFirst();
            if(!UserGlobalWhiteListSettingStatus.VIP.equals(userGlobalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus())){
                userGlobalDataSaverSettingsEntity.setUserGlobalWhiteListSettingStatus(UserGlobalWhiteListSettingStatus.VIP);
                userGlobalDataSaverSettingsEntityDao.update(userGlobalDataSaverSettingsEntity);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * MAX counts as active only when all three flags are true, each defaulting to false. Example:
     * blockerEnabled true, GLOBAL_BLOCK_INTERNET true, MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM false
     * gives false.
     */
    private boolean isMaxConditionsEnabled(SharedPreferences sharedPreferences){
        boolean blockerEnabled = sharedPreferences.getBoolean("blockerEnabled", false);
        boolean GLOBAL_BLOCK_INTERNET = sharedPreferences.getBoolean("GLOBAL_BLOCK_INTERNET", false);
        boolean MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM = sharedPreferences.getBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false);
        return blockerEnabled && GLOBAL_BLOCK_INTERNET && MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM;
    }

    /**
     * Forces the firewall on, sets APP_BLOCK_INTERNET_<uid> to true for every rule returned, sets
     * GLOBAL_BLOCK_INTERNET, then reloads the blocker. Apps that share a uid write the same key.
     */
    private void turnOnBlockAllInternet(Context context, SharedPreferences defaultSharedPrefs){
        if(!defaultSharedPrefs.getBoolean("blockerEnabled", false)) defaultSharedPrefs.edit().putBoolean("blockerEnabled", true).apply();
        List<Rule> rules = Rule.getRules(false, context, true);
        for (int i = 0, rulesSize = rules.size(); i < rulesSize; i++) {
            Rule rule = rules.get(i);
            defaultSharedPrefs.edit().putBoolean("APP_BLOCK_INTERNET_" + rule.info.applicationInfo.uid, true).apply();
        }
        defaultSharedPrefs.edit().putBoolean("GLOBAL_BLOCK_INTERNET", true).apply();

        // The reload comes last, after every flag is written, so the blocker sees the full
        // block-all set.
        BlockerService.reload("blocking rules changed", context, FirewallJobIntentService.class.getSimpleName()+" 124");
    }

    /**
     * Undoes block-all: clears the global flag, empties the wifi, other, screen_wifi and
     * screen_other files one key at a time, and removes every rule's APP_BLOCK_INTERNET_ key.
     * Passing true also forces blockerEnabled on, and the blocker reloads at the end.
     */
    private void turnOffBlockAllInternet(Context context, SharedPreferences defaultSharedPrefs, boolean turnOnDefaultBlockAllToggle){
        if(turnOnDefaultBlockAllToggle && !defaultSharedPrefs.getBoolean("blockerEnabled", false)){
            defaultSharedPrefs.edit().putBoolean("blockerEnabled", true).apply();
        }
        // The remove and the later put leave GLOBAL_BLOCK_INTERNET present with false, so readers
        // with any default see it as off.
        defaultSharedPrefs.edit().remove("GLOBAL_BLOCK_INTERNET").apply();
        defaultSharedPrefs.edit().putBoolean("GLOBAL_BLOCK_INTERNET", false).apply();
        SharedPreferences wifi = context.getSharedPreferences("wifi", 0);
        for (Map.Entry<String, ?> settingEntry : wifi.getAll().entrySet()) {
            wifi.edit().remove(settingEntry.getKey()).apply();
        }

        SharedPreferences other = context.getSharedPreferences("other", 0);
        for (Map.Entry<String, ?> settingEntry : other.getAll().entrySet()) {
            other.edit().remove(settingEntry.getKey()).apply();
        }

        SharedPreferences screenWifi = context.getSharedPreferences("screen_wifi", 0);
        for (Map.Entry<String, ?> settingEntry : screenWifi.getAll().entrySet()) {
            screenWifi.edit().remove(settingEntry.getKey()).apply();
        }

        SharedPreferences screenOther = context.getSharedPreferences("screen_other", 0);
        for (Map.Entry<String, ?> settingEntry : screenOther.getAll().entrySet()) {
            screenOther.edit().remove(settingEntry.getKey()).apply();
        }

        // The per-uid flags are removed, not set to false, so after this call no app has an
        // APP_BLOCK_INTERNET_ entry until a caller or the profile worker writes new ones.
        List<Rule> rules = Rule.getRules(true, context, false);
        for (int i = 0, rulesSize = rules.size(); i < rulesSize; i++) {
            Rule rule = rules.get(i);
            defaultSharedPrefs.edit().remove("APP_BLOCK_INTERNET_" + rule.info.applicationInfo.uid).apply();
        }

        BlockerService.reload("blocking rules changed", context, FirewallJobIntentService.class.getSimpleName()+" 161");
    }

    // VIP apps lose their block entry, every other app gets blocked
    private void turnOnBlockAllInternetExcludingVipApps(Context context, SharedPreferences defaultSharedPrefs){
        // The firewall is forced on before the per-app flags are written, the same order as in
        // turnOnBlockAllInternet.
        if(!defaultSharedPrefs.getBoolean("blockerEnabled", false)) defaultSharedPrefs.edit().putBoolean("blockerEnabled", true).apply();
        List<Rule> rules = Rule.getRules(false, context, true);
        for (int i = 0, rulesSize = rules.size(); i < rulesSize; i++) {
            Rule rule = rules.get(i);
            if(rule.vip_selected) defaultSharedPrefs.edit().remove("APP_BLOCK_INTERNET_" + rule.info.applicationInfo.uid).apply();
            else defaultSharedPrefs.edit().putBoolean("APP_BLOCK_INTERNET_" + rule.info.applicationInfo.uid, true).apply();
        }
        // GLOBAL_BLOCK_INTERNET ends false because blocking here is per app; this keeps the VIP
        // state separate from block-all and from the MAX check.
        defaultSharedPrefs.edit().remove("GLOBAL_BLOCK_INTERNET").apply();
        defaultSharedPrefs.edit().putBoolean("GLOBAL_BLOCK_INTERNET", false).apply();

        // The cache is cleared after all flags are written and before the blocker reloads.
        Rule.clearCache(context);
        BlockerService.reload("blocking rules changed", context, FirewallJobIntentService.class.getSimpleName()+" 472");
    }
}
