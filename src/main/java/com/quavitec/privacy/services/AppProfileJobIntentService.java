/*
 * Runs background jobs that apply a stored app profile to the installed apps, one job per enqueued
 * intent, with the intent's "command" extra choosing a branch of onHandleWork. Most branches read
 * AppProfileRule rows through ORMLite and run a fixed chain of per-package steps: system-app
 * monitoring, overlay (sentinel) rating, internet blocking, data saver and protection level. Each
 * step comes in a variant that keeps user choices and one that wipes them, and each returns
 * whether it changed something; the flags are OR-ed along the chain. A changed rule is written to
 * several SharedPreferences files by updateRule, its profile row is marked InEffect, and
 * BlockerService.reload runs once at the end. Progress is reported to the UI over EventBus.
 */
package com.quavitec.privacy.services;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.MyJobIntentService;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.dao.Dao;
import com.quavitec.intelligent.privacy.sentinel.enums.appcategory.LastOperationSource;
import com.quavitec.intelligent.privacy.sentinel.enums.appcategory.PreserveIndicator;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.BackgroundDataAllow;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.BlockInternet;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.MonitorSystemApp;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileRuleAppliedUnder;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileRuleStatus;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileUser;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProtectionLevel;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.SentinelBlacklist;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.AppCategory;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.AppSentryDetectionEngines;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.Outcome;
import com.quavitec.intelligent.privacy.sentinel.enums.workers.AppProfileWorkerCommand;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.events.AppProfileServiceProfileProcessedEvent;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.profile.ProfileHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.JSONResourceReader;
import com.quavitec.intelligent.privacy.sentinel.models.appcategory.AppByOsCategory;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayControlCenter;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileRule;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileVersionMeta;
import com.quavitec.intelligent.privacy.sentinel.models.profile.DecryptedProfileDefinition;
import com.quavitec.intelligent.privacy.sentinel.models.profile.IndividualAppProfileDefinition;
import com.quavitec.intelligent.privacy.sentinel.serializers.DecryptedProfileDefinitionSerializer;
import com.quavitec.intelligent.privacy.sentinel.serializers.IndividualAppProfileDefinitionSerializer;
import com.quavitec.intelligent.privacy.sentinel.utils.appsentry.SentinelUtils;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.ApplyProfileWithAnimationActivity;
import com.quavitec.privacy.enums.datasaver.UserDataSaverRuleStatus;
import com.quavitec.privacy.enums.datasaver.UserGlobalWhiteListSettingStatus;
import com.quavitec.privacy.enums.datasaver.WhiteListRuleType;
import com.quavitec.privacy.enums.vip.VipFrame;
import com.quavitec.privacy.events.AppProfileServiceToMySettingsEvent;
import com.quavitec.privacy.events.AppProfileServiceToUIControllersEvent;
import com.quavitec.privacy.events.VipNavigationEvent;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.profile.RMUtil;
import com.quavitec.privacy.models.datasaver.UserDataSaverPreferencesEntity;
import com.quavitec.privacy.models.datasaver.UserGlobalDataSaverSettingsEntity;
import com.quavitec.privacy.utils.blocker.Util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service keeps no state between jobs apart from the unused-at-runtime TAG constant.
 * Everything it reads or writes lives in SharedPreferences files or in the profile, sentinel and
 * data saver databases. Each onHandleWork call fetches this state again from those stores.
 */
public class AppProfileJobIntentService extends MyJobIntentService {

    public static final String TAG = "Profile.Worker";

    /**
     * Static entry point used by other components and by case 11 below. The intent must carry a
     * "command" string extra, or onHandleWork returns at once. 2319 is the job id handed to
     * JobIntentService for this service class, so every enqueue must pass that same id.
     */
    public static void enqueueWork(@NonNull Context context, @NonNull Intent intent) {
        JobIntentService.enqueueWork(context,
                AppProfileJobIntentService.class, 2319, intent);
    }

    @Override
    public void onHandleWork(@NonNull Intent intent) {
        // The label is looked up in AppProfileWorkerCommand below. Without this extra there is
        // nothing to dispatch, so the job ends without posting any event.
        String jobType = intent.getStringExtra("command");
        if (jobType == null) {
            return;
        }

        Context context = getApplicationContext();
        // findByLabel returns null for a label it does not know. In that case the whole switch is
        // skipped and the job ends silently, with no started or completed event for the UI.
        Enum cmd = AppProfileWorkerCommand.findByLabel(jobType);
        // The default preferences hold the global switches and the per-uid keys
        // APP_PROTECTION_LEVEL_<uid> and APP_BLOCK_INTERNET_<uid>. The user_wifi and user_other
        // files hold per-package network choices. Whether a package appears in either file is what
        // the preserving block-internet step treats as a user override.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences user_wifi = context.getSharedPreferences(
                "user_wifi", Context.MODE_PRIVATE);
        final SharedPreferences user_other = context.getSharedPreferences(
                "user_other", Context.MODE_PRIVATE);

        if (cmd != null) {
            StringBuilder buffer = new StringBuilder();
            buffer.append("Applying command ").append(cmd.toString()).append(" with intent ").append(intent);
            // Commands are dispatched by their position in AppProfileWorkerCommand
            switch (cmd.ordinal()) {
                // The profile database is re-initialized first, and this block then falls into the
                // apply loop of the next case. That loop therefore reads New and InEffect rows
                // only after the re-initialization has run.
                case 1:
                {
                    // New profile installed
                    ProfileHelper.reInitializeProfileDatabaseWithNewProfile(context);
                    // Any exception in this block is caught and printed, whether from the database
                    // or from a missing global settings row. Execution still falls through to the
                    // apply loop below.
                    try {
                        Dao<UserGlobalDataSaverSettingsEntity, Integer> userGlobalDataSaverSettingsEntityDao =
                                DataSaverDatabaseHelper.getHelper(context).getUserGlobalDataSaverSettingsEntityDao();
                        UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntity =
                                userGlobalDataSaverSettingsEntityDao.queryBuilder().queryForFirst();
                        // Only in ESSENTIAL data saver mode is a global override switched off, and
                        // at most one per run. GLOBAL_BLOCK_INTERNET takes priority;
                        // MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM is cleared only when the first flag
                        // was already false. Example: with both flags true, only
                        // GLOBAL_BLOCK_INTERNET becomes false and
                        // MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM stays true.
                        if (UserGlobalWhiteListSettingStatus.ESSENTIAL.equals(userGlobalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus())) {
                            boolean globalBlockInternetIsEnabled =
                                    prefs.getBoolean(
                                            "GLOBAL_BLOCK_INTERNET",
                                            false);

                            boolean globalSystemMarkedAsNonSystemIsEnabled =
                                    prefs.getBoolean(
                                            "MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM",
                                            false);

                            if (globalBlockInternetIsEnabled) {
                                prefs.edit().putBoolean("GLOBAL_BLOCK_INTERNET", false).apply();
                            } else if (globalSystemMarkedAsNonSystemIsEnabled) {
                                prefs.edit().putBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false).apply();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // fall through: apply the profile while preserving user changes
                case 5:
                {
                    // Three events bracket the run: started, completed and results-ready. The last
                    // two are posted after the try block, so they arrive even when an SQLException
                    // stopped the loops part way.
                    EventBus.getDefault().post(new AppProfileServiceToUIControllersEvent(
                            "applyingProfileStarted"));
                    final PackageManager packageManager = context.getPackageManager();

                    try {
                        Dao<UserGlobalDataSaverSettingsEntity, Integer> userGlobalDataSaverSettingsEntityDao =
                                DataSaverDatabaseHelper.getHelper(context).getUserGlobalDataSaverSettingsEntityDao();
                        // The global settings row is read once for the whole run. It is then
                        // passed to the monitor and block-internet steps, which both return false
                        // when its status is VIP.
                        UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntity =
                                userGlobalDataSaverSettingsEntityDao.queryBuilder().queryForFirst();
                        Dao<OverlayControlCenter, Integer> overlayControlCenterDao =
                                AppSentryDatabaseHelper.getHelper(context).getOverlayControlCenterDao();
                        Dao<AppProfileRule, Integer> appProfileRuleDao =
                                AppProfileDatabaseHelper.getHelper(context).getAppProfileRuleDao();
                        Dao<UserDataSaverPreferencesEntity, Integer> userDataSaverPreferencesEntityDao =
                                DataSaverDatabaseHelper.getHelper(context).getUserDataSaverPreferencesEntityDao();
                        // This same list object is later handed to updateRule. updateRule needs it
                        // to find and update the related packages of each changed rule.
                        List<Rule> rules = Rule.getRules(true, context, false);
                        // Changes are collected across all packages so that the blocker is
                        // reloaded at most once, after the loop, and not once per package.
                        boolean changed = false;
                        for (Rule rule : rules) {
                            // Packages in Rule.PLACE_HOLDER_PACKAGES are never matched against the
                            // profile and never receive any of the steps.
                            if (Arrays.asList(Rule.PLACE_HOLDER_PACKAGES).contains(rule.info.packageName)) continue;
                            // Only the unversioned profile entry for the package counts
                            // (version_name IS NULL). It must also be New or already InEffect.
                            // When several rows match, queryForFirst takes the first one.
                            AppProfileRule appProfileRule = appProfileRuleDao.queryBuilder()
                                    .where()
                                    .eq("package_name", rule.info.packageName)
                                    .and()
                                    .isNull("version_name")
                                    .and()
                                    .in("profile_rule_status", (Arrays.asList(ProfileRuleStatus.New, ProfileRuleStatus.InEffect)))
                                    .queryForFirst();
                            // A package with no matching profile row gets none of the five steps.
                            // It is reached only by the whitelist pass further down.
                            if (appProfileRule != null) {
                                // The monitor step returns false in VIP mode. Otherwise it records
                                // the package's OS category from the profile, unless a row last
                                // changed by the user has to be kept.
                                boolean monitorSystemUpdated = applyMonitorSystemRuleForPackagePreservingUserChanges(
                                        context, appProfileRule, rule, userGlobalDataSaverSettingsEntity);
                                // The non-short-circuit | keeps every later step running after an
                                // earlier one reported a change. With || a true monitor result
                                // would skip the sentinel, block-internet and data saver rules for
                                // this package. Each step also receives the OR of all earlier
                                // results as its changed argument.
                                boolean sentinelRuleUpdated = monitorSystemUpdated | applySentinelRuleForPackagePreservingUserChanges(
                                        context, overlayControlCenterDao, appProfileRule, monitorSystemUpdated,
                                        packageManager, rule.info.applicationInfo);
                                // This step returns false, not the incoming flag, when VIP mode is
                                // on or the user set a per-network choice. The leading
                                // sentinelRuleUpdated | is what keeps earlier changes counted.
                                // Example: sentinel true and the package present in user_wifi give
                                // a step result of false, yet blockInternetRuleUpdated is still
                                // true.
                                boolean blockInternetRuleUpdated = sentinelRuleUpdated | applyBlockInternetRuleForPackagePreservingUserChanges(
                                        prefs, user_wifi, user_other, appProfileRule,
                                        sentinelRuleUpdated, rule.info.applicationInfo, rule,
                                        userGlobalDataSaverSettingsEntity);
                                // The data saver step returns false outright for rows the user
                                // created or updated, so again the leading OR carries the earlier
                                // result forward.
                                boolean dataSaverRuleUpdated = blockInternetRuleUpdated |
                                        applyDataSaverRuleForPackagePreservingUserChanges(
                                                context, userDataSaverPreferencesEntityDao, appProfileRule, blockInternetRuleUpdated, rule);
                                // The protection-level call is written before the | so it always
                                // runs. Its own result is false for a CUSTOM level or for
                                // ProtectionLevel ordinal 3. OR-ing dataSaverRuleUpdated
                                // afterwards keeps any earlier change.
                                boolean protectionLevelRuleUpdated =
                                        applyProtectionLevelRuleForPackagePreservingUserChanges(
                                                prefs, appProfileRule, dataSaverRuleUpdated,
                                                rule.info.applicationInfo, rule) | dataSaverRuleUpdated;
                                // Only a package that actually changed has its in-memory rule
                                // persisted by updateRule and its profile row marked InEffect.
                                // updateRule copies the list on this first call, so its removals
                                // do not disturb this for-each over rules.
                                if (protectionLevelRuleUpdated) {
                                    updateRule(context, rule, true, rules);
                                    updateAppProfileMetadata(appProfileRuleDao, appProfileRule,
                                            protectionLevelRuleUpdated, ProfileRuleAppliedUnder.Package_Only_Matched);
                                }
                                changed |= protectionLevelRuleUpdated;
                            }
                        }

                        // This second pass covers every rule except those whose
                        // appProfileMatchesByPackageOnly flag is set. It does not depend on
                        // whether a profile row was found above, and it never sets changed.
                        for (Rule rule : Rule.getRules(true, context, false)) {
                            if (Arrays.asList(Rule.PLACE_HOLDER_PACKAGES).contains(rule.info.packageName)) continue;
                            if (!rule.appProfileMatchesByPackageOnly) {
                                UserDataSaverPreferencesEntity appToManage =
                                        userDataSaverPreferencesEntityDao.queryBuilder().where()
                                                .eq("packageName", rule.info.packageName)
                                                .queryForFirst();
                                // System and non-system apps are handled the same here. An
                                // existing row is rewritten to WHITELISTED_BY_APP, including one
                                // the user created or updated, and a missing row is created as
                                // WHITELISTED_BY_APP with System as creator.
                                if (appToManage != null) {
                                    if (Util.isSystem(rule.info.packageName, context)) {
                                        updateWhiteListUserPreference(userDataSaverPreferencesEntityDao, appToManage);
                                    } else {
                                        updateWhiteListUserPreference(userDataSaverPreferencesEntityDao, appToManage);
                                    }
                                } else {
                                    if (Util.isSystem(rule.info.packageName, context)) {
                                        createWhiteListUserPreference(userDataSaverPreferencesEntityDao, rule.info.packageName);
                                    } else {
                                        createWhiteListUserPreference(userDataSaverPreferencesEntityDao, rule.info.packageName);
                                    }
                                }
                                // A protection level of STANDARD is stored only when nothing
                                // usable is stored for the app's uid; a blank string counts as
                                // nothing. Any existing level is kept, including one just written
                                // by the first loop.
                                final String preferenceKey = "APP_PROTECTION_LEVEL_" + rule.info.applicationInfo.uid;
                                String level = prefs.getString(preferenceKey, "");
                                if (level == null || level.trim().length() == 0) {
                                    prefs.edit().putString(preferenceKey,
                                            "STANDARD").apply();
                                }
                            }
                        }
                        // The whitelist pass never sets changed, so a reload happens only when
                        // some profile step changed a rule. The third argument is only a label
                        // string passed to BlockerService.reload.
                        if (changed) {
                            BlockerService.reload("rule changed", context, "AppProfileJobIntentService 677");
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    EventBus.getDefault().post(new AppProfileServiceToUIControllersEvent(
                            "applyingProfileCompleted"));
                    EventBus.getDefault().post(new AppProfileServiceToUIControllersEvent(
                            "applyingProfileResultsReady"));

                    return;
                }

                // This case picks up only New rows; rows already InEffect are left alone. Each row
                // that produced a change is set to InEffect by updateAppProfileMetadata, so
                // repeated runs apply such a row at most once. A row whose steps all returned
                // false stays New and is retried next time.
                case 2:
                {
                    // Apply only new profile rules while preserving user changes
                    EventBus.getDefault().post(new AppProfileServiceToUIControllersEvent(
                            "applyingProfileStarted"));
                    final PackageManager packageManager = context.getPackageManager();

                    try {
                        Dao<UserGlobalDataSaverSettingsEntity, Integer> userGlobalDataSaverSettingsEntityDao =
                                DataSaverDatabaseHelper.getHelper(context).getUserGlobalDataSaverSettingsEntityDao();
                        UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntity =
                                userGlobalDataSaverSettingsEntityDao.queryBuilder().queryForFirst();
                        Dao<OverlayControlCenter, Integer> overlayControlCenterDao =
                                AppSentryDatabaseHelper.getHelper(context).getOverlayControlCenterDao();
                        Dao<AppProfileRule, Integer> appProfileRuleDao =
                                AppProfileDatabaseHelper.getHelper(context).getAppProfileRuleDao();
                        Dao<UserDataSaverPreferencesEntity, Integer> userDataSaverPreferencesEntityDao =
                                DataSaverDatabaseHelper.getHelper(context).getUserDataSaverPreferencesEntityDao();
                        List<Rule> rules = Rule.getRules(true, context, false);
                        boolean changed = false;
                        for (Rule rule : rules) {
                            if (Arrays.asList(Rule.PLACE_HOLDER_PACKAGES).contains(rule.info.packageName)) continue;
                            // The query matches New only, unlike the New-or-InEffect set used by
                            // the full apply.
                            AppProfileRule appProfileRule = appProfileRuleDao.queryBuilder()
                                    .where()
                                    .eq("package_name", rule.info.packageName)
                                    .and()
                                    .isNull("version_name")
                                    .and()
                                    .eq("profile_rule_status", ProfileRuleStatus.New)
                                    .queryForFirst();
                            if (appProfileRule != null) {
                                // The same five-step chain as the full apply, with the same order,
                                // the same non-short-circuit ORs and the same user-preserving
                                // variants.
                                boolean monitorSystemUpdated = applyMonitorSystemRuleForPackagePreservingUserChanges(
                                        context, appProfileRule, rule, userGlobalDataSaverSettingsEntity);
                                boolean sentinelRuleUpdated = monitorSystemUpdated | applySentinelRuleForPackagePreservingUserChanges(
                                        context, overlayControlCenterDao, appProfileRule, monitorSystemUpdated,
                                        packageManager, rule.info.applicationInfo);
                                boolean blockInternetRuleUpdated = sentinelRuleUpdated | applyBlockInternetRuleForPackagePreservingUserChanges(
                                        prefs, user_wifi, user_other, appProfileRule,
                                        sentinelRuleUpdated, rule.info.applicationInfo, rule,
                                        userGlobalDataSaverSettingsEntity);
                                boolean dataSaverRuleUpdated = blockInternetRuleUpdated |
                                        applyDataSaverRuleForPackagePreservingUserChanges(
                                                context, userDataSaverPreferencesEntityDao, appProfileRule, blockInternetRuleUpdated, rule);
                                boolean protectionLevelRuleUpdated =
                                        applyProtectionLevelRuleForPackagePreservingUserChanges(
                                                prefs, appProfileRule, dataSaverRuleUpdated,
                                                rule.info.applicationInfo, rule) | dataSaverRuleUpdated;
                                if (protectionLevelRuleUpdated) {
                                    updateRule(context, rule, true, rules);
                                    updateAppProfileMetadata(appProfileRuleDao, appProfileRule,
                                            protectionLevelRuleUpdated, ProfileRuleAppliedUnder.Package_Only_Matched);
                                }
                                changed |= protectionLevelRuleUpdated;
                            }
                        }

                        // The whitelist pass covers all apps, not only those whose New rows were
                        // processed above. So even a run with no New rows whitelists every app not
                        // matched by package only.
                        for (Rule rule : Rule.getRules(true, context, false)) {
                            if (Arrays.asList(Rule.PLACE_HOLDER_PACKAGES).contains(rule.info.packageName)) continue;
                            if (!rule.appProfileMatchesByPackageOnly) {
                                UserDataSaverPreferencesEntity appToManage =
                                        userDataSaverPreferencesEntityDao.queryBuilder().where()
                                                .eq("packageName", rule.info.packageName)
                                                .queryForFirst();
                                if (appToManage != null) {
                                    if (Util.isSystem(rule.info.packageName, context)) {
                                        updateWhiteListUserPreference(userDataSaverPreferencesEntityDao, appToManage);
                                    } else {
                                        updateWhiteListUserPreference(userDataSaverPreferencesEntityDao, appToManage);
                                    }
                                } else {
                                    if (Util.isSystem(rule.info.packageName, context)) {
                                        createWhiteListUserPreference(userDataSaverPreferencesEntityDao, rule.info.packageName);
                                    } else {
                                        createWhiteListUserPreference(userDataSaverPreferencesEntityDao, rule.info.packageName);
                                    }
                                }
                                final String preferenceKey = "APP_PROTECTION_LEVEL_" + rule.info.applicationInfo.uid;
                                String level = prefs.getString(preferenceKey, "");
                                if (level == null || level.trim().length() == 0) {
                                    prefs.edit().putString(preferenceKey,
                                            "STANDARD").apply();
                                }
                            }
                        }
                        // The blocker reloads only if the first loop changed a rule. Whitelist
                        // rows written in the second pass alone do not trigger a reload.
                        if (changed) {
                            BlockerService.reload("rule changed", context, "AppProfileJobIntentService 677");
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    EventBus.getDefault().post(new AppProfileServiceToUIControllersEvent(
                            "applyingProfileCompleted"));
                    EventBus.getDefault().post(new AppProfileServiceToUIControllersEvent(
                            "applyingProfileResultsReady"));

                    return;
                }

                case 3:
                case 14:
                {
                    // Reset global settings to their defaults
                    prefs.edit().remove("clearCacheIsCompleted").apply();
                    // Each preference edit is its own apply(). Removing clearCacheIsCompleted and
                    // then putting it therefore leaves the key set to true.
                    prefs.edit().putBoolean("clearCacheIsCompleted", true).apply();
                    if (prefs.contains("CUSTOM_URL_AVAILABLE")) {
                        prefs.edit().remove("CUSTOM_URL_AVAILABLE").apply();
                    }
                    // Background connections for all apps go back to the appDefaults rule type.
                    prefs.edit().putString("GLOBAL_CONTROL_BACKGROUND_CONNECTIONS_FOR_ALL_APPS",
                            WhiteListRuleType.appDefaults.toString()).apply();
                    // Both global overrides are cleared here unconditionally. Case 1, by contrast,
                    // clears at most one of them and only in ESSENTIAL mode.
                    prefs.edit().putBoolean("GLOBAL_BLOCK_INTERNET", false).apply();
                    prefs.edit().putBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false).apply();
                    // This clears the global and per-app internet blocks, forces the blocker
                    // master switch on and reloads the blocker. All of this happens before the
                    // profile is reapplied by the fall-through below.
                    turnOffBlockAllInternet(context, prefs, true);
                    try {
                        Dao<UserGlobalDataSaverSettingsEntity, Integer> userGlobalDataSaverSettingsEntityDao =
                                DataSaverDatabaseHelper.getHelper(context).getUserGlobalDataSaverSettingsEntityDao();
                        UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntity =
                                userGlobalDataSaverSettingsEntityDao.queryBuilder().queryForFirst();
                        // The data saver mode is forced to ESSENTIAL in the database, written only
                        // when it differs. It is then mirrored into the userSelectedDataSaverMode
                        // preference whether or not the row changed.
                        if (!UserGlobalWhiteListSettingStatus.ESSENTIAL.equals(userGlobalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus())) {
                            userGlobalDataSaverSettingsEntity.setUserGlobalWhiteListSettingStatus(UserGlobalWhiteListSettingStatus.ESSENTIAL);
                            userGlobalDataSaverSettingsEntityDao.update(userGlobalDataSaverSettingsEntity);
                        }
                        prefs.edit().putString("userSelectedDataSaverMode",
                                UserGlobalWhiteListSettingStatus.ESSENTIAL.toString()).apply();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                // fall through: apply the profile discarding user changes
                case 4:
                {
                    EventBus.getDefault().post(new AppProfileServiceToUIControllersEvent(
                            "applyingProfileStarted"));

                    final PackageManager packageManager = context.getPackageManager();
                    try {
                        Dao<OverlayControlCenter, Integer> overlayControlCenterDao =
                                AppSentryDatabaseHelper.getHelper(context).getOverlayControlCenterDao();
                        Dao<AppProfileRule, Integer> appProfileRuleDao =
                                AppProfileDatabaseHelper.getHelper(context).getAppProfileRuleDao();
                        Dao<UserDataSaverPreferencesEntity, Integer> userDataSaverPreferencesEntityDao =
                                DataSaverDatabaseHelper.getHelper(context).getUserDataSaverPreferencesEntityDao();
                        List<Rule> rules = Rule.getRules(true, context, false);
                        boolean changed = false;
                        for (Rule rule : rules) {
                            if (Arrays.asList(Rule.PLACE_HOLDER_PACKAGES).contains(rule.info.packageName)) continue;
                            // The same New-or-InEffect unversioned-row query as the preserving
                            // full apply.
                            AppProfileRule appProfileRule = appProfileRuleDao.queryBuilder()
                                    .where()
                                    .eq("package_name", rule.info.packageName)
                                    .and()
                                    .isNull("version_name")
                                    .and()
                                    .in("profile_rule_status", (Arrays.asList(ProfileRuleStatus.New, ProfileRuleStatus.InEffect)))
                                    .queryForFirst();
                            if (appProfileRule != null) {
                                // This returns true for every profile value other than NA. That
                                // holds even when the category helper found no profile row or
                                // swallowed an SQLException, so the package is still marked as
                                // changed.
                                boolean monitorSystemUpdated = applyMonitorSystemRuleForPackageDiscardingUserChanges(
                                        context, appProfileRule, rule);
                                // Any existing overlay record is overwritten, including one last
                                // updated by "user". No record is created for a package that has
                                // none.
                                boolean sentinelRuleUpdated = monitorSystemUpdated | applySentinelRuleForPackageDiscardingUserChanges(
                                        context, overlayControlCenterDao, appProfileRule, monitorSystemUpdated,
                                        packageManager, rule.info.applicationInfo);
                                // The package is also removed from user_wifi and user_other. Later
                                // preserving runs will therefore treat its internet setting as
                                // profile-owned.
                                boolean blockInternetRuleUpdated = sentinelRuleUpdated | applyBlockInternetRuleForPackageDiscardUserChanges(
                                        prefs, user_wifi, user_other, appProfileRule, sentinelRuleUpdated,
                                        rule.info.applicationInfo, rule, rules);
                                // Existing data saver rows are rewritten even when the user
                                // created or updated them.
                                boolean dataSaverRuleUpdated = blockInternetRuleUpdated |
                                        applyDataSaverRuleForPackageDiscardingUserChanges(
                                                context, userDataSaverPreferencesEntityDao, appProfileRule, blockInternetRuleUpdated, rule);
                                // This step applies over a CUSTOM level too. It also drops the
                                // per-uid USER_UPDATED_RULE_ and RECENT_APP_LEVEL_PROTECTION keys
                                // whenever ApplicationInfo is present.
                                boolean protectionLevelRuleUpdated =
                                        applyProtectionLevelRuleForPackageDiscardingUserChanges(
                                                prefs, appProfileRule, dataSaverRuleUpdated,
                                                rule.info.applicationInfo, rule) | dataSaverRuleUpdated;
                                if (protectionLevelRuleUpdated) {
                                    updateRule(context, rule, true, rules);
                                    updateAppProfileMetadata(appProfileRuleDao,
                                            appProfileRule, protectionLevelRuleUpdated, ProfileRuleAppliedUnder.Package_Only_Matched);
                                }
                                changed |= protectionLevelRuleUpdated;
                            }
                        }

                        // Every app not matched by package only is whitelisted, and STANDARD is
                        // seeded where no level is stored, exactly as on the preserving paths.
                        for (Rule rule : Rule.getRules(true, context, false)) {
                            if (Arrays.asList(Rule.PLACE_HOLDER_PACKAGES).contains(rule.info.packageName)) continue;
                            if (!rule.appProfileMatchesByPackageOnly) {
                                UserDataSaverPreferencesEntity appToManage =
                                        userDataSaverPreferencesEntityDao.queryBuilder().where()
                                                .eq("packageName", rule.info.packageName)
                                                .queryForFirst();
                                if (appToManage != null) {
                                    if (Util.isSystem(rule.info.packageName, context)) {
                                        updateWhiteListUserPreference(userDataSaverPreferencesEntityDao, appToManage);
                                    } else {
                                        updateWhiteListUserPreference(userDataSaverPreferencesEntityDao, appToManage);
                                    }
                                } else {
                                    if (Util.isSystem(rule.info.packageName, context)) {
                                        createWhiteListUserPreference(userDataSaverPreferencesEntityDao, rule.info.packageName);
                                    } else {
                                        createWhiteListUserPreference(userDataSaverPreferencesEntityDao, rule.info.packageName);
                                    }
                                }
                                final String preferenceKey = "APP_PROTECTION_LEVEL_" + rule.info.applicationInfo.uid;
                                String level = prefs.getString(preferenceKey, "");
                                if (level == null || level.trim().length() == 0) {
                                    prefs.edit().putString(preferenceKey,
                                            "STANDARD").apply();
                                }
                            }
                        }
                        if (changed) {
                            BlockerService.reload("rule changed", context, "AppProfileJobIntentService 677");
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    EventBus.getDefault().post(new AppProfileServiceToUIControllersEvent(
                            "applyingProfileCompleted"));
                    EventBus.getDefault().post(new AppProfileServiceToUIControllersEvent(
                            "applyingProfileResultsReady"));

                    return;
                }

                // Only the package in the packageName extra is handled, instead of the whole rule
                // list. The full rule list is still loaded so that updateRule can reach the
                // package's related rules.
                case 8:
                {
                    // New app installed or updated
                    final String packageName = intent.getStringExtra("packageName");
                    if (packageName == null) {
                        return;
                    }
                    final PackageManager packageManager = context.getPackageManager();
                    final List<Rule> rules = Rule.getRules(true, context, false);
                    // A missing rule list, a package not among the rules or a null PackageInfo
                    // ends the job early. These early returns post no completed event.
                    if (rules == null) return;
                    Rule rule = findRuleForApp(packageName, rules);
                    if (rule == null) return;
                    try {
                        // This throws NameNotFoundException when the package is not installed. The
                        // exception is caught at the end of the case, which then still posts the
                        // completed event.
                        PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
                        if (packageInfo == null) return;
                        Dao<OverlayControlCenter, Integer> overlayControlCenterDao =
                                AppSentryDatabaseHelper.getHelper(context).getOverlayControlCenterDao();
                        Dao<AppProfileRule, Integer> appProfileRuleDao =
                                AppProfileDatabaseHelper.getHelper(context).getAppProfileRuleDao();
                        Dao<UserDataSaverPreferencesEntity, Integer> userDataSaverPreferencesEntityDao =
                                DataSaverDatabaseHelper.getHelper(context).getUserDataSaverPreferencesEntityDao();
                        Dao<UserGlobalDataSaverSettingsEntity, Integer> userGlobalDataSaverSettingsEntityDao =
                                DataSaverDatabaseHelper.getHelper(context).getUserGlobalDataSaverSettingsEntityDao();
                        UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntity =
                                userGlobalDataSaverSettingsEntityDao.queryBuilder().queryForFirst();


                        // Only a New unversioned row is applied. For an app whose row is already
                        // InEffect, this block changes nothing. The package name is taken from
                        // PackageInfo.
                        AppProfileRule appProfileRule = appProfileRuleDao.queryBuilder()
                                .where()
                                .eq("package_name", packageInfo.packageName)
                                .and()
                                .isNull("version_name")
                                .and()
                                .eq("profile_rule_status", ProfileRuleStatus.New)
                                .queryForFirst();
                        if (appProfileRule != null) {
                            // The chain mirrors the batch cases but takes ApplicationInfo from
                            // PackageInfo. That ApplicationInfo supplies the uid used in the
                            // preference keys.
                            boolean monitorSystemUpdated = applyMonitorSystemRuleForPackagePreservingUserChanges(
                                    context, appProfileRule, rule, userGlobalDataSaverSettingsEntity);
                            boolean sentinelRuleUpdated = monitorSystemUpdated | applySentinelRuleForPackagePreservingUserChanges(
                                    context, overlayControlCenterDao, appProfileRule, monitorSystemUpdated,
                                    packageManager, packageInfo.applicationInfo);
                            boolean blockInternetRuleUpdated = sentinelRuleUpdated | applyBlockInternetRuleForPackagePreservingUserChanges(
                                    prefs, user_wifi, user_other, appProfileRule,
                                    sentinelRuleUpdated, packageInfo.applicationInfo, rule,
                                    userGlobalDataSaverSettingsEntity);
                            boolean dataSaverRuleUpdated = blockInternetRuleUpdated |
                                    applyDataSaverRuleForPackagePreservingUserChanges(
                                            context, userDataSaverPreferencesEntityDao, appProfileRule, blockInternetRuleUpdated, rule);
                            boolean protectionLevelRuleUpdated =
                                    applyProtectionLevelRuleForPackagePreservingUserChanges(
                                            prefs, appProfileRule, dataSaverRuleUpdated,
                                            packageInfo.applicationInfo, rule) | dataSaverRuleUpdated;
                            if (protectionLevelRuleUpdated) {
                                // The rules list from the top of the case is passed in, so related
                                // packages are rewritten along with this one.
                                updateRule(context, rule, true, rules);
                                updateAppProfileMetadata(appProfileRuleDao, appProfileRule,
                                        protectionLevelRuleUpdated, ProfileRuleAppliedUnder.Package_Only_Matched);
                            }
                        }

                        // This looks for the first rule for this package among rules not matched
                        // by package only. It whitelists the package for data saver, seeds
                        // STANDARD protection if needed and records an overlay entry. The break
                        // stops after that first match.
                        for (Rule eachRule : Rule.getRules(true, context, false)) {
                            if (eachRule.appProfileMatchesByPackageOnly) continue;
                            if (TextUtils.equals(eachRule.info.packageName, packageName)) {
                                UserDataSaverPreferencesEntity appToManage =
                                        userDataSaverPreferencesEntityDao.queryBuilder().where()
                                                .eq("packageName", eachRule.info.packageName)
                                                .queryForFirst();
                                if (appToManage != null) {
                                    if (Util.isSystem(eachRule.info.packageName, context)) {
                                        updateWhiteListUserPreference(userDataSaverPreferencesEntityDao, appToManage);
                                    } else {
                                        updateWhiteListUserPreference(userDataSaverPreferencesEntityDao, appToManage);
                                    }
                                } else {
                                    if (Util.isSystem(eachRule.info.packageName, context)) {
                                        createWhiteListUserPreference(userDataSaverPreferencesEntityDao, eachRule.info.packageName);
                                    } else {
                                        createWhiteListUserPreference(userDataSaverPreferencesEntityDao, eachRule.info.packageName);
                                    }
                                }
                                final String preferenceKey = "APP_PROTECTION_LEVEL_" + eachRule.info.applicationInfo.uid;
                                String level = prefs.getString(preferenceKey, "");
                                if (level == null || level.trim().length() == 0) {
                                    prefs.edit().putString(preferenceKey,
                                            "STANDARD").apply();
                                }

                                // A package counts as an overlay candidate when its rule's
                                // requested permissions include SYSTEM_ALERT_WINDOW together with
                                // GET_TASKS or PACKAGE_USAGE_STATS. Example: SYSTEM_ALERT_WINDOW
                                // plus PACKAGE_USAGE_STATS sets hasPermissionsForSystemOverlay_2;
                                // SYSTEM_ALERT_WINDOW alone sets neither flag, so no record is
                                // touched.
                                if (eachRule.info != null && eachRule.info.requestedPermissions != null) {
                                    List<String> packagePermissions = Arrays.asList(eachRule.info.requestedPermissions);
                                    boolean hasPermissionsForSystemOverlay_1 =
                                            packagePermissions.contains(Manifest.permission.SYSTEM_ALERT_WINDOW)
                                                    && packagePermissions.contains(Manifest.permission.GET_TASKS);
                                    boolean hasPermissionsForSystemOverlay_2 =
                                            packagePermissions.contains(Manifest.permission.SYSTEM_ALERT_WINDOW)
                                                    && packagePermissions.contains(Manifest.permission.PACKAGE_USAGE_STATS);
                                    if (hasPermissionsForSystemOverlay_1 || hasPermissionsForSystemOverlay_2) {
                                        OverlayControlCenter isOverlayPackageAlreadyKnown = overlayControlCenterDao.queryBuilder()
                                                .where()
                                                .eq("packageName", eachRule.info.packageName)
                                                .queryForFirst();
                                        // A known overlay package is re-rated without checking who
                                        // last updated it. Rules flagged system become ALLOWED and
                                        // others QUARANTINED. updatedBy becomes "system", so the
                                        // preserving sentinel step may overwrite this record
                                        // later.
                                        if (isOverlayPackageAlreadyKnown != null) {
                                            if (eachRule.system) {
                                                isOverlayPackageAlreadyKnown.setOutcome(Outcome.ALLOWED);
                                            } else {
                                                isOverlayPackageAlreadyKnown.setOutcome(Outcome.QUARANTINED);
                                            }
                                            isOverlayPackageAlreadyKnown.setAppCategory(eachRule.system ? AppCategory.System : AppCategory.Non_System);
                                            isOverlayPackageAlreadyKnown.setOverlayType(AppSentryDetectionEngines.SYSTEM_ALERT_WINDOW);
                                            isOverlayPackageAlreadyKnown.setUpdatedDate(Calendar.getInstance().getTime());
                                            isOverlayPackageAlreadyKnown.setUpdatedBy("system");
                                            overlayControlCenterDao.update(isOverlayPackageAlreadyKnown);
                                        } else {
                                            // A new entry needs the app's visible label, which
                                            // PackageManager reads from the rule's
                                            // ApplicationInfo. The record is created with the same
                                            // outcome and category rules as an update.
                                            String appname = packageManager.getApplicationLabel(
                                                    eachRule.info.applicationInfo).toString();
                                            OverlayControlCenter isOverlayNewPackage = new OverlayControlCenter();
                                            isOverlayNewPackage.setApplicationName(appname);
                                            isOverlayNewPackage.setPackageName(eachRule.info.packageName);
                                            isOverlayNewPackage.setOverlayType(AppSentryDetectionEngines.SYSTEM_ALERT_WINDOW);
                                            if (eachRule.system) {
                                                isOverlayNewPackage.setOutcome(Outcome.ALLOWED);
                                            } else {
                                                isOverlayNewPackage.setOutcome(Outcome.QUARANTINED);
                                            }
                                            isOverlayNewPackage.setCreatedBy("system");
                                            isOverlayNewPackage.setCreatedDate(Calendar.getInstance().getTime());
                                            isOverlayNewPackage.setAppCategory(eachRule.system ? AppCategory.System : AppCategory.Non_System);
                                            overlayControlCenterDao.create(isOverlayNewPackage);
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    } catch (SQLException | PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    // Only the completed event is posted here; this case sends neither started nor
                    // results-ready.
                    EventBus.getDefault().post(new AppProfileServiceToUIControllersEvent(
                            "applyingProfileCompleted"));
                    return;
                }

                // This case revisits only rows already InEffect and runs only the preserving
                // monitor-system step. A VIP global status makes every package return false, so
                // nothing changes and no reload happens.
                case 6:
                {
                    // Reapply system app monitoring rules in effect
                    try {
                        UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntity =
                                DataSaverDatabaseHelper.getHelper(context).getUserGlobalDataSaverSettingsEntityDao().queryBuilder().queryForFirst();
                        Dao<AppProfileRule, Integer> appProfileRuleDao =
                                AppProfileDatabaseHelper.getHelper(context).getAppProfileRuleDao();
                        List<Rule> rules = Rule.getRules(true, context, false);
                        boolean changed = false;
                        for (Rule rule : rules) {
                            if (Arrays.asList(Rule.PLACE_HOLDER_PACKAGES).contains(rule.info.packageName)) continue;
                            AppProfileRule appProfileRule = appProfileRuleDao.queryBuilder()
                                    .where()
                                    .eq("package_name", rule.info.packageName)
                                    .and()
                                    .isNull("version_name")
                                    .and()
                                    .eq("profile_rule_status", ProfileRuleStatus.InEffect)
                                    .queryForFirst();
                            if (appProfileRule != null) {
                                boolean monitorSystemUpdated = applyMonitorSystemRuleForPackagePreservingUserChanges(
                                        context, appProfileRule, rule, userGlobalDataSaverSettingsEntity);
                                // Only packages whose category record was actually written get
                                // their rule persisted and their profile row refreshed.
                                if (monitorSystemUpdated) {
                                    updateRule(context, rule, true, rules);
                                    updateAppProfileMetadata(appProfileRuleDao, appProfileRule, monitorSystemUpdated,
                                            ProfileRuleAppliedUnder.Package_Only_Matched);
                                }
                                changed |= monitorSystemUpdated;
                            }
                        }
                        if (changed) {
                            BlockerService.reload("rule changed", context, "AppProfileJobIntentService 291");
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    EventBus.getDefault().post(new AppProfileServiceToUIControllersEvent(
                            "applyingProfileCompleted"));

                    // After the completed event, a VipNavigationEvent with RELOAD_CHILD and
                    // loadItems set is posted for listeners on the EventBus.
                    VipNavigationEvent vipNavigationEvent = new VipNavigationEvent();
                    vipNavigationEvent.setVipFrame(VipFrame.RELOAD_CHILD);
                    vipNavigationEvent.setLoadItems(true);
                    EventBus.getDefault().post(vipNavigationEvent);

                    return;
                }

                // This reruns only the preserving block-internet step on InEffect rows, and only
                // when the global status is not VIP.
                case 7:
                {
                    // Reapply block internet rules in effect
                    try {
                        UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntity =
                                DataSaverDatabaseHelper.getHelper(context).getUserGlobalDataSaverSettingsEntityDao().queryBuilder().queryForFirst();
                        Dao<AppProfileRule, Integer> appProfileRuleDao =
                                AppProfileDatabaseHelper.getHelper(context).getAppProfileRuleDao();
                        List<Rule> rules = Rule.getRules(true, context, false);
                        boolean changed = false;
                        for (Rule rule : rules) {
                            if (Arrays.asList(Rule.PLACE_HOLDER_PACKAGES).contains(rule.info.packageName)) continue;
                            AppProfileRule appProfileRule = appProfileRuleDao.queryBuilder()
                                    .where()
                                    .eq("package_name", rule.info.packageName)
                                    .and()
                                    .isNull("version_name")
                                    .and()
                                    .eq("profile_rule_status", ProfileRuleStatus.InEffect)
                                    .queryForFirst();
                            if (appProfileRule != null) {
                                // false is passed as the incoming flag because no earlier step
                                // runs. The result is true only when this step itself wrote or
                                // removed APP_BLOCK_INTERNET_<uid>.
                                boolean blockInternetRuleUpdated = applyBlockInternetRuleForPackagePreservingUserChanges(
                                        prefs, user_wifi, user_other, appProfileRule,
                                        false, rule.info.applicationInfo, rule,
                                        userGlobalDataSaverSettingsEntity);
                                if (blockInternetRuleUpdated) {
                                    updateRule(context, rule, true, rules);
                                    updateAppProfileMetadata(appProfileRuleDao, appProfileRule,
                                            blockInternetRuleUpdated, ProfileRuleAppliedUnder.Package_Only_Matched);
                                }
                                changed |= blockInternetRuleUpdated;
                            }
                        }
                        if (changed) {
                            BlockerService.reload("rule changed", context, "AppProfileJobIntentService");
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    EventBus.getDefault().post(new AppProfileServiceToUIControllersEvent(
                            "applyingProfileCompleted"));
                    return;
                }

                // This case runs only the discarding data saver step on New or InEffect rows. It
                // then whitelists every app not matched by package only. Unlike the apply cases,
                // it seeds no protection level.
                case 9:
                {
                    // Reapply data saver rules discarding user changes
                    EventBus.getDefault().post(new AppProfileServiceToUIControllersEvent(
                            "applyingProfileStarted"));

                    try {
                        Dao<AppProfileRule, Integer> appProfileRuleDao =
                                AppProfileDatabaseHelper.getHelper(context).getAppProfileRuleDao();
                        Dao<UserDataSaverPreferencesEntity, Integer> userDataSaverPreferencesEntityDao =
                                DataSaverDatabaseHelper.getHelper(context).getUserDataSaverPreferencesEntityDao();
                        List<Rule> rules = Rule.getRules(true, context, false);
                        boolean changed = false;
                        for (Rule rule : rules) {
                            if (Arrays.asList(Rule.PLACE_HOLDER_PACKAGES).contains(rule.info.packageName)) continue;
                            AppProfileRule appProfileRule = appProfileRuleDao.queryBuilder()
                                    .where()
                                    .eq("package_name", rule.info.packageName)
                                    .and()
                                    .isNull("version_name")
                                    .and()
                                    .in("profile_rule_status", (Arrays.asList(ProfileRuleStatus.New, ProfileRuleStatus.InEffect)))
                                    .queryForFirst();
                            if (appProfileRule != null) {
                                // The flag starts false, so dataSaverRuleUpdated is true only when
                                // BackgroundDataAllow had ordinal 0, 1 or 2.
                                boolean dataSaverRuleUpdated =
                                        applyDataSaverRuleForPackageDiscardingUserChanges(
                                                context, userDataSaverPreferencesEntityDao, appProfileRule, false, rule);
                                if (dataSaverRuleUpdated) {
                                    updateRule(context, rule, true, rules);
                                    updateAppProfileMetadata(appProfileRuleDao, appProfileRule,
                                            dataSaverRuleUpdated, ProfileRuleAppliedUnder.Package_Only_Matched);
                                }
                                changed |= dataSaverRuleUpdated;
                            }
                        }
                        for (Rule rule : Rule.getRules(true, context, false)) {
                            if (Arrays.asList(Rule.PLACE_HOLDER_PACKAGES).contains(rule.info.packageName)) continue;
                            if (!rule.appProfileMatchesByPackageOnly) {
                                UserDataSaverPreferencesEntity appToManage =
                                        userDataSaverPreferencesEntityDao.queryBuilder().where()
                                                .eq("packageName", rule.info.packageName)
                                                .queryForFirst();
                                if (appToManage != null) {
                                    if (Util.isSystem(rule.info.packageName, context)) {
                                        updateWhiteListUserPreference(userDataSaverPreferencesEntityDao, appToManage);
                                    } else {
                                        updateWhiteListUserPreference(userDataSaverPreferencesEntityDao, appToManage);
                                    }
                                } else {
                                    if (Util.isSystem(rule.info.packageName, context)) {
                                        createWhiteListUserPreference(userDataSaverPreferencesEntityDao, rule.info.packageName);
                                    } else {
                                        createWhiteListUserPreference(userDataSaverPreferencesEntityDao, rule.info.packageName);
                                    }
                                }
                            }
                        }
                        if (changed) {
                            BlockerService.reload("rule changed", context, "AppProfileJobIntentService 926");
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    EventBus.getDefault().post(new AppProfileServiceToUIControllersEvent(
                            "applyingProfileCompleted"));
                    return;
                }

                case 10:
                {
                    // Check the bundled profile version and open the apply screen when newer
                    try {
                        // The profile definition is bundled as a raw resource. Its JSON holds a
                        // "data" string that goes through RMUtil.decrypt, and the result is parsed
                        // by Gson with the two serializers registered here. serializeNulls affects
                        // output only.
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        gsonBuilder.serializeNulls();
                        gsonBuilder.registerTypeAdapter(DecryptedProfileDefinition.class,
                                new DecryptedProfileDefinitionSerializer());
                        gsonBuilder.registerTypeAdapter(IndividualAppProfileDefinition.class,
                                new IndividualAppProfileDefinitionSerializer());
                        final Gson gson = gsonBuilder.create();
                        JSONResourceReader jsonReader = new JSONResourceReader(
                                context.getResources(), R.raw.app_profile_definition);
                        String json = jsonReader.getJson();
                        JSONObject jsonObject = new JSONObject(json);
                        // getString throws JSONException when "data" is missing. The catch below
                        // swallows it, so the check ends with no message posted.
                        String data = jsonObject.getString("data");
                        String decryptedAppProfileDefinition = RMUtil.decrypt(data);
                        DecryptedProfileDefinition definition = gson.fromJson(
                                decryptedAppProfileDefinition, DecryptedProfileDefinition.class);

                        // This compares the stored profile version with the bundled one. Equal
                        // versions post an already-latest message. A negative
                        // Util.compareVersions(stored, bundled) posts an applying message and
                        // opens the apply screen. When the stored version compares higher, nothing
                        // is posted at all.
                        AppProfileVersionMeta appProfileVersionMeta =
                                AppProfileDatabaseHelper.getHelper(context).getAppProfileVersionMetaDao().queryBuilder().queryForFirst();
                        if (appProfileVersionMeta.getProfileVersion().compareTo(definition.getProfileVersion()) == 0) {//Equal
                            EventBus.getDefault().post(new AppProfileServiceToMySettingsEvent(
                                    context.getString(R.string.already_have_latest_app_profile_definition)));
                        } else if (Util.compareVersions(appProfileVersionMeta.getProfileVersion(), definition.getProfileVersion()) < 0) {//newer
                            EventBus.getDefault().post(new AppProfileServiceToMySettingsEvent(
                                    context.getString(R.string.applying_latest_app_profile_definition)));
                            Intent callBackIntentForNewAppProfileDefinition = new Intent(context, ApplyProfileWithAnimationActivity.class);
                            // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a
                            // non-activity context such as this service.
                            callBackIntentForNewAppProfileDefinition.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The activity receives resetAndApplyProfilePreserveUserChanges in the
                            // same "command" extra that this service reads.
                            callBackIntentForNewAppProfileDefinition.putExtra("command", AppProfileWorkerCommand.resetAndApplyProfilePreserveUserChanges.toString());
                            startActivity(callBackIntentForNewAppProfileDefinition);
                        }
                    } catch (JSONException | SQLException e) {
                        e.printStackTrace();
                    }
                    return;
                }

                case 11:
                {
                    // Check the bundled profile version and enqueue the apply work when newer
                    try {
                        // This repeats the resource read, decryption and version comparison of the
                        // previous case, but posts no user-facing messages.
                        GsonBuilder gsonBuilder = new GsonBuilder();
                        gsonBuilder.serializeNulls();
                        gsonBuilder.registerTypeAdapter(DecryptedProfileDefinition.class,
                                new DecryptedProfileDefinitionSerializer());
                        gsonBuilder.registerTypeAdapter(IndividualAppProfileDefinition.class,
                                new IndividualAppProfileDefinitionSerializer());
                        final Gson gson = gsonBuilder.create();
                        JSONResourceReader jsonReader = new JSONResourceReader(
                                context.getResources(), R.raw.app_profile_definition);
                        String json = jsonReader.getJson();
                        JSONObject jsonObject = new JSONObject(json);
                        String data = jsonObject.getString("data");
                        String decryptedAppProfileDefinition = RMUtil.decrypt(data);
                        DecryptedProfileDefinition definition = gson.fromJson(
                                decryptedAppProfileDefinition, DecryptedProfileDefinition.class);

                        AppProfileVersionMeta appProfileVersionMeta =
                                AppProfileDatabaseHelper.getHelper(context).getAppProfileVersionMetaDao().queryBuilder().queryForFirst();
                        // Equal versions do nothing. A newer bundled version enqueues this service
                        // again with resetAndApplyProfilePreserveUserChanges, so the apply runs as
                        // a separate job.
                        if (appProfileVersionMeta.getProfileVersion().compareTo(definition.getProfileVersion()) == 0) {//Equal
                        } else if (Util.compareVersions(appProfileVersionMeta.getProfileVersion(), definition.getProfileVersion()) < 0) {//newer
                            Intent callBackIntentForNewAppProfileDefinition = new Intent(context, AppProfileJobIntentService.class);
                            callBackIntentForNewAppProfileDefinition.putExtra("command", AppProfileWorkerCommand.resetAndApplyProfilePreserveUserChanges.toString());
                            AppProfileJobIntentService.enqueueWork(context, callBackIntentForNewAppProfileDefinition);
                        }
                    } catch (JSONException | SQLException e) {
                        e.printStackTrace();
                    }
                    return;
                }

                // This records a user-chosen category for the package in the packageName extra. A
                // missing "system" extra defaults to false, which pins the app as Non_System.
                case 12:
                {
                    final String packageName = intent.getStringExtra("packageName");
                    final boolean isSystem = intent.getBooleanExtra("system", false);
                    if (packageName == null) {
                        return;
                    }
                    greenLightApp(context, packageName, isSystem);
                    return;
                }

                // Same as the previous case, except that the stored last operation source is
                // MonitorApp instead of WhitelistApp.
                case 13:
                {
                    final String packageName = intent.getStringExtra("packageName");
                    final boolean isSystem = intent.getBooleanExtra("system", false);
                    if (packageName == null) {
                        return;
                    }
                    orangeLightApp(context, packageName, isSystem);
                    return;
                }
                // Any other ordinal, including 0, is ignored without posting events.
                default:
                    return;
            }
        }
    }

    /**
     * This maps the profile's SentinelBlacklist onto an existing overlay record: ALLOW, BLOCK and
     * QUARANTINE become ALLOWED, BLOCKED and QUARANTINED. Ordinals 1 to 3 select the
     * SYSTEM_ALERT_WINDOW engine and ordinal 4 selects MARKED_MALICIOUS. No record is created for
     * a package without one. The incoming changed flag is returned, set to true only when a record
     * was rewritten.
     */
    private boolean applySentinelRuleForPackagePreservingUserChanges(
            Context context, Dao<OverlayControlCenter, Integer> overlayControlCenterDao,
            AppProfileRule appProfileRule, boolean changed,
            PackageManager packageManager, ApplicationInfo applicationInfo) throws SQLException {
        SentinelBlacklist sentinelBlacklist = appProfileRule.getSentinelBlacklist();
        // For every non-NA value an AdapterToFragmentEvent is posted after the lookup, even when
        // no record existed or the record was left untouched.
        if (!SentinelBlacklist.NA.equals(sentinelBlacklist)) {
            String packageNameToManage = appProfileRule.getPackageName();
            OverlayControlCenter overlayControlCenterExistingRecord =
                    overlayControlCenterDao.queryBuilder()
                            .where()
                            .eq("packageName", packageNameToManage)
                            .queryForFirst();
            Calendar date = Calendar.getInstance();
            if (overlayControlCenterExistingRecord != null) {
                // A value other than the three named ones leaves the outcome null, and an ordinal
                // outside 1 to 4 leaves the engine null. Either null is written to the record as
                // it is.
                Outcome overlayControlCenterOutcome = null;
                if (SentinelBlacklist.ALLOW.equals(sentinelBlacklist)) {
                    overlayControlCenterOutcome = Outcome.ALLOWED;
                } else if (SentinelBlacklist.BLOCK.equals(sentinelBlacklist)) {
                    overlayControlCenterOutcome = Outcome.BLOCKED;
                } else if (SentinelBlacklist.QUARANTINE.equals(sentinelBlacklist)) {
                    overlayControlCenterOutcome = Outcome.QUARANTINED;
                }
                String appName = (String) (applicationInfo != null ?
                        packageManager.getApplicationLabel(applicationInfo) : packageNameToManage);
                AppSentryDetectionEngines appSentryDetectionEngine = null;
                // Detection engine by position in SentinelBlacklist
                switch (sentinelBlacklist.ordinal()) {
                    case 1:
                    case 2:
                    case 3:
                        appSentryDetectionEngine =
                                AppSentryDetectionEngines.SYSTEM_ALERT_WINDOW;
                        break;
                    case 4:
                        appSentryDetectionEngine =
                                AppSentryDetectionEngines.MARKED_MALICIOUS;
                        break;
                }
                // Records last updated by the user are left untouched
                if (!"user".equals(overlayControlCenterExistingRecord.getUpdatedBy())) {
                    overlayControlCenterExistingRecord.setOverlayType(appSentryDetectionEngine);
                    overlayControlCenterExistingRecord.setOutcome(overlayControlCenterOutcome);
                    overlayControlCenterExistingRecord.setAppCategory(
                            Util.isSystem(packageNameToManage, context) ? AppCategory.System : AppCategory.Non_System);
                    overlayControlCenterExistingRecord.setUpdatedBy("system");
                    overlayControlCenterExistingRecord.setUpdatedDate(date.getTime());
                    overlayControlCenterDao.update(overlayControlCenterExistingRecord);
                    changed = true;
                }
            }
            EventBus.getDefault().post(new AdapterToFragmentEvent(
                    "csAppPackageAddedOrRemovedEvent"));
        }
        return changed;
    }

    /**
     * This uses the same mapping as the preserving variant. Here, though, an existing record is
     * overwritten whatever its updatedBy, which turns a user-set record back into a system one.
     */
    private boolean applySentinelRuleForPackageDiscardingUserChanges(
            Context context, Dao<OverlayControlCenter, Integer> overlayControlCenterDao,
            AppProfileRule appProfileRule, boolean changed,
            PackageManager packageManager, ApplicationInfo applicationInfo) throws SQLException {
        SentinelBlacklist sentinelBlacklist = appProfileRule.getSentinelBlacklist();
        if (!SentinelBlacklist.NA.equals(sentinelBlacklist)) {
            String packageNameToManage = appProfileRule.getPackageName();
            OverlayControlCenter overlayControlCenterExistingRecord =
                    overlayControlCenterDao.queryBuilder()
                            .where()
                            .eq("packageName", packageNameToManage)
                            .queryForFirst();
            Calendar date = Calendar.getInstance();
            if (overlayControlCenterExistingRecord != null) {
                Outcome overlayControlCenterOutcome = null;
                if (SentinelBlacklist.ALLOW.equals(sentinelBlacklist)) {
                    overlayControlCenterOutcome = Outcome.ALLOWED;
                } else if (SentinelBlacklist.BLOCK.equals(sentinelBlacklist)) {
                    overlayControlCenterOutcome = Outcome.BLOCKED;
                } else if (SentinelBlacklist.QUARANTINE.equals(sentinelBlacklist)) {
                    overlayControlCenterOutcome = Outcome.QUARANTINED;
                }
                String appName = (String) (applicationInfo != null ?
                        packageManager.getApplicationLabel(applicationInfo) : packageNameToManage);
                AppSentryDetectionEngines appSentryDetectionEngine = null;
                // Detection engine by position in SentinelBlacklist
                switch (sentinelBlacklist.ordinal()) {
                    case 1:
                    case 2:
                    case 3:
                        appSentryDetectionEngine =
                                AppSentryDetectionEngines.SYSTEM_ALERT_WINDOW;
                        break;
                    case 4:
                        appSentryDetectionEngine =
                                AppSentryDetectionEngines.MARKED_MALICIOUS;
                        break;
                }
                overlayControlCenterExistingRecord.setOverlayType(appSentryDetectionEngine);
                overlayControlCenterExistingRecord.setOutcome(overlayControlCenterOutcome);
                overlayControlCenterExistingRecord.setAppCategory(
                        Util.isSystem(packageNameToManage, context) ? AppCategory.System : AppCategory.Non_System);
                overlayControlCenterExistingRecord.setUpdatedBy("system");
                overlayControlCenterExistingRecord.setUpdatedDate(date.getTime());
                overlayControlCenterDao.update(overlayControlCenterExistingRecord);
                changed = true;
            }
            EventBus.getDefault().post(new AdapterToFragmentEvent(
                    "csAppPackageAddedOrRemovedEvent"));
        }
        return changed;
    }

    /**
     * This writes APP_PROTECTION_LEVEL_<uid> and rule.app_level_protection from the profile's
     * ProtectionLevel ordinal: 0 gives ADVANCED, 1 STANDARD and 2 NO. A rule at CUSTOM or ordinal
     * 3 returns false without writing. A null ApplicationInfo returns the incoming flag untouched.
     */
    private boolean applyProtectionLevelRuleForPackagePreservingUserChanges(
            SharedPreferences prefs, AppProfileRule appProfileRule, boolean changed,
            ApplicationInfo applicationInfo, Rule rule) {
        // A CUSTOM level is never overwritten by this variant. Returning false here is safe only
        // because the caller ORs dataSaverRuleUpdated into the result.
        if ("CUSTOM".equals(rule.app_level_protection)) return false;
        ProtectionLevel protectionLevel = appProfileRule.getProtectionLevel();
        if (applicationInfo != null) {
            // Protection level by position in ProtectionLevel
            switch (protectionLevel.ordinal()) {
                case 0:
                    prefs.edit().putString("APP_PROTECTION_LEVEL_" + applicationInfo.uid,
                            "ADVANCED").apply();
                    rule.app_level_protection = "ADVANCED";
                    changed = true;
                    break;
                case 1:
                    prefs.edit().putString("APP_PROTECTION_LEVEL_" + applicationInfo.uid,
                            "STANDARD").apply();
                    rule.app_level_protection = "STANDARD";
                    changed = true;
                    break;
                case 2:
                    prefs.edit().putString("APP_PROTECTION_LEVEL_" + applicationInfo.uid,
                            "NO").apply();
                    rule.app_level_protection = "NO";
                    changed = true;
                    break;
                case 3:
                    return false;
            }
        }
        return changed;
    }

    /**
     * This uses the same ordinal mapping as the preserving variant but also applies over CUSTOM.
     * Ordinal 3 forces changed to false even if earlier steps changed something, so callers must
     * OR dataSaverRuleUpdated back in.
     */
    private boolean applyProtectionLevelRuleForPackageDiscardingUserChanges(
            SharedPreferences prefs, AppProfileRule appProfileRule, boolean changed,
            ApplicationInfo applicationInfo, Rule rule) {
        ProtectionLevel protectionLevel = appProfileRule.getProtectionLevel();
        if (applicationInfo != null) {
            // Protection level by position in ProtectionLevel
            switch (protectionLevel.ordinal()) {
                case 0:
                    prefs.edit().putString("APP_PROTECTION_LEVEL_" + applicationInfo.uid,
                            "ADVANCED").apply();
                    rule.app_level_protection = "ADVANCED";
                    changed = true;
                    break;
                case 1:
                    prefs.edit().putString("APP_PROTECTION_LEVEL_" + applicationInfo.uid,
                            "STANDARD").apply();
                    rule.app_level_protection = "STANDARD";
                    changed = true;
                    break;
                case 2:
                    prefs.edit().putString("APP_PROTECTION_LEVEL_" + applicationInfo.uid,
                            "NO").apply();
                    rule.app_level_protection = "NO";
                    changed = true;
                    break;
                case 3:
                    changed = false;
                    break;
            }
            // Both per-uid markers are cleared whenever ApplicationInfo is present, ordinal 3
            // included. The uid here is taken from rule.info.applicationInfo, not from the
            // applicationInfo argument.
            prefs.edit().remove("USER_UPDATED_RULE_" + rule.info.applicationInfo.uid).apply();
            prefs.edit().remove("RECENT_APP_LEVEL_PROTECTION" + rule.info.applicationInfo.uid).apply();
        }
        return changed;
    }

    /**
     * NA leaves the package untouched and returns false. Any other value records the category,
     * sets rule.system (true only for NO) and clears userModified, returning true without checking
     * what the helper wrote.
     */
    private boolean applyMonitorSystemRuleForPackageDiscardingUserChanges(
            Context context, AppProfileRule appProfileRule, Rule rule) {
        MonitorSystemApp monitorSystemApp = appProfileRule.getMonitorSystemApp();
        if (!MonitorSystemApp.NA.equals(monitorSystemApp)) {
            applySystemAppMonitoringRuleDiscardingUserChanges(context, appProfileRule.getPackageName(),
                    MonitorSystemApp.NO.equals(monitorSystemApp));
            rule.system = MonitorSystemApp.NO.equals(monitorSystemApp) ? true : false;
            rule.userModified = false;
            return true;
        }
        return false;
    }

    /**
     * This deletes the package's user_system override first. It then updates or creates the
     * AppByOsCategory row as DISCARDABLE with System as last modifier. A package without an
     * unversioned profile row gets only the preference removal.
     */
    private void applySystemAppMonitoringRuleDiscardingUserChanges(
            Context context, String packageNameToManage, boolean monitorAsSystemApp) {
        context.getSharedPreferences("user_system", Context.MODE_PRIVATE)
                .edit().remove(packageNameToManage).apply();
        try {
            AppProfileRule _appProfileRule = AppProfileDatabaseHelper.getHelper(context).getAppProfileRuleDao().queryBuilder().where()
                    .eq("package_name", packageNameToManage)
                    .and()
                    .isNull("version_name")
                    .queryForFirst();
            if (_appProfileRule == null) {
                return;
            }
            Dao<AppByOsCategory, Integer> appByOsUserCategoryDao =
                    AppProfileDatabaseHelper.getHelper(context).getAppByOsUserCategoryDao();
            AppByOsCategory appByOsUserCategory =
                    appByOsUserCategoryDao.queryBuilder()
                            .where()
                            .eq("package_name", packageNameToManage)
                            .queryForFirst();
            if (appByOsUserCategory != null) {
                appByOsUserCategory.setPreserveIndicator(PreserveIndicator.DISCARDABLE);
                // NO means monitorAsSystemApp is true and the applied category becomes System; any
                // other non-NA value gives Non_System.
                appByOsUserCategory.setAppliedCategory(monitorAsSystemApp ? AppCategory.System : AppCategory.Non_System);
                appByOsUserCategory.setUpdatedDate(Calendar.getInstance().getTime());
                appByOsUserCategory.setLastModifier(ProfileUser.System);
                appByOsUserCategory.setUpdatedBy(ProfileUser.System);
                appByOsUserCategory.setLastOperationSource(LastOperationSource.RunAppProfile);
                appByOsUserCategoryDao.update(appByOsUserCategory);
            } else {
                AppByOsCategory newAppByOsUserCategory = new AppByOsCategory();
                newAppByOsUserCategory.setPackageName(packageNameToManage);
                newAppByOsUserCategory.setPreserveIndicator(PreserveIndicator.DISCARDABLE);
                newAppByOsUserCategory.setLastModifier(ProfileUser.System);
                newAppByOsUserCategory.setCreatedBy(ProfileUser.System);
                newAppByOsUserCategory.setCreatedDate(Calendar.getInstance().getTime());
                // For a new row, the OS category is Not_Installed when the package is missing,
                // otherwise System or Non_System as SentinelUtils reports. The applied category
                // comes from the profile alone.
                boolean isAppAlreadyInstalled = SentinelUtils.isPackageInstalled(packageNameToManage, context);
                boolean isAppSystem = SentinelUtils.isSystem(packageNameToManage, context);
                if (!isAppAlreadyInstalled) {
                    newAppByOsUserCategory.setSystemCategory(AppCategory.Not_Installed);
                } else {
                    newAppByOsUserCategory.setSystemCategory(isAppSystem ? AppCategory.System : AppCategory.Non_System);
                }
                newAppByOsUserCategory.setAppliedCategory(monitorAsSystemApp ? AppCategory.System : AppCategory.Non_System);
                newAppByOsUserCategory.setLastOperationSource(LastOperationSource.RunAppProfile);
                appByOsUserCategoryDao.create(newAppByOsUserCategory);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * This returns false without touching anything when the global status is VIP or the profile
     * value is NA. Otherwise rule.system and rule.userModified change only if the category helper
     * reports that it wrote a row.
     */
    private boolean applyMonitorSystemRuleForPackagePreservingUserChanges(
            Context context, AppProfileRule appProfileRule,
            Rule rule, UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntity) {
        boolean isThisEssentialMode =
                UserGlobalWhiteListSettingStatus.VIP.equals(
                        userGlobalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus());
        if (isThisEssentialMode) {
            return false;
        }
        MonitorSystemApp monitorSystemApp = appProfileRule.getMonitorSystemApp();
        if (!MonitorSystemApp.NA.equals(monitorSystemApp)) {
            boolean applied = applySystemAppMonitoringRulePreservingUserChanges(context, appProfileRule.getPackageName(),
                    MonitorSystemApp.NO.equals(monitorSystemApp));
            if (applied) {
                rule.system = MonitorSystemApp.NO.equals(monitorSystemApp) ? true : false;
                rule.userModified = false;
                return true;
            }
        }
        return false;
    }

    /**
     * The applied category is written while honouring a user_system entry, which takes precedence
     * over the profile: a stored true means Non_System and false means System. Example:
     * user_system holds false and the profile asks for monitoring, so monitorAsSystemApp is false,
     * yet the applied category is System. The method returns whether a row was created or updated.
     */
    private boolean applySystemAppMonitoringRulePreservingUserChanges(
            Context context, String packageNameToManage, boolean monitorAsSystemApp) {
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("user_system", Context.MODE_PRIVATE);
            // Only the presence of the key is checked here. Its boolean value is read further
            // down, only when deciding the category.
            boolean userModified = sharedPreferences.contains(packageNameToManage);
            AppProfileRule _appProfileRule = AppProfileDatabaseHelper.getHelper(context).getAppProfileRuleDao().queryBuilder().where()
                    .eq("package_name", packageNameToManage)
                    .and()
                    .isNull("version_name")
                    .queryForFirst();
            if (_appProfileRule == null) {
                return false;
            }
            Dao<AppByOsCategory, Integer> appByOsUserCategoryDao =
                    AppProfileDatabaseHelper.getHelper(context).getAppByOsUserCategoryDao();
            AppByOsCategory appByOsUserCategory =
                    appByOsUserCategoryDao.queryBuilder()
                            .where()
                            .eq("package_name", packageNameToManage)
                            .queryForFirst();
            // A missing row is created as DISCARDABLE with System as creator, and its creation
            // always counts as a change.
            if (appByOsUserCategory == null) {
                appByOsUserCategory = new AppByOsCategory();
                appByOsUserCategory.setPackageName(packageNameToManage);
                appByOsUserCategory.setPreserveIndicator(PreserveIndicator.DISCARDABLE);
                appByOsUserCategory.setLastModifier(ProfileUser.System);
                appByOsUserCategory.setCreatedBy(ProfileUser.System);
                appByOsUserCategory.setCreatedDate(Calendar.getInstance().getTime());
                boolean isAppAlreadyInstalled = SentinelUtils.isPackageInstalled(packageNameToManage, context);
                boolean isAppSystem = SentinelUtils.isSystem(packageNameToManage, context);
                if (!isAppAlreadyInstalled) {
                    appByOsUserCategory.setSystemCategory(AppCategory.Not_Installed);
                } else {
                    appByOsUserCategory.setSystemCategory(isAppSystem ? AppCategory.System : AppCategory.Non_System);
                }
                if (userModified) {
                    appByOsUserCategory.setAppliedCategory(sharedPreferences.getBoolean(packageNameToManage, false)
                            ? AppCategory.Non_System : AppCategory.System);
                } else {
                    appByOsUserCategory.setAppliedCategory(monitorAsSystemApp ? AppCategory.System : AppCategory.Non_System);
                }
                appByOsUserCategory.setLastOperationSource(LastOperationSource.RunAppProfile);
                appByOsUserCategoryDao.create(appByOsUserCategory);
                return true;
            } else {
                // An existing row is changed only while its last modifier is System. Rows pinned
                // by greenLightApp or orangeLightApp carry User, so this returns false for them.
                // When a user_system entry decides the category, updatedBy becomes User but
                // lastModifier stays System.
                if (ProfileUser.System.equals(appByOsUserCategory.getLastModifier())) {
                    if (userModified) {
                        appByOsUserCategory.setAppliedCategory(sharedPreferences.getBoolean(packageNameToManage, false)
                                ? AppCategory.Non_System : AppCategory.System);
                        appByOsUserCategory.setUpdatedBy(ProfileUser.User);
                    } else {
                        appByOsUserCategory.setAppliedCategory(monitorAsSystemApp ? AppCategory.System : AppCategory.Non_System);
                        appByOsUserCategory.setUpdatedBy(ProfileUser.System);
                    }
                    appByOsUserCategory.setUpdatedDate(Calendar.getInstance().getTime());
                    appByOsUserCategory.setLastOperationSource(LastOperationSource.RunAppProfile);
                    appByOsUserCategoryDao.update(appByOsUserCategory);
                    return true;
                }
            }
            // This is reached only for rows last modified by someone other than System. false is
            // also returned for a missing profile row or an SQLException.
            return false;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * YES stores APP_BLOCK_INTERNET_<uid>=true, any other non-NA value removes that key, and the
     * rule's block_internet, wifi_blocked and other_blocked follow. VIP mode or a package present
     * in user_wifi or user_other returns false. NA or a null ApplicationInfo returns the incoming
     * flag.
     */
    private boolean applyBlockInternetRuleForPackagePreservingUserChanges(
            SharedPreferences prefs, SharedPreferences user_wifi, SharedPreferences user_other,
            AppProfileRule appProfileRule, boolean changed, ApplicationInfo applicationInfo,
            Rule rule, UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntity) {
        boolean isThisEssentialMode = UserGlobalWhiteListSettingStatus.VIP.equals(userGlobalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus());
        if (isThisEssentialMode) {
            return false;
        }
        boolean isPackageInUserUpdatedInternetAccessPreference_wifi = user_wifi.contains(appProfileRule.getPackageName());
        boolean isPackageInUserUpdatedInternetAccessPreference_other = user_other.contains(appProfileRule.getPackageName());
        if (!isPackageInUserUpdatedInternetAccessPreference_wifi
                && !isPackageInUserUpdatedInternetAccessPreference_other) {
            BlockInternet blockInternet = appProfileRule.getBlockInternet();
            if (!BlockInternet.NA.equals(blockInternet)) {
                boolean blockInternetBool = BlockInternet.YES.equals(blockInternet) ? true : false;
                if (applicationInfo != null) {
                    if (blockInternetBool == true) {
                        // The unblocked state is stored by removing the key rather than by writing
                        // false.
                        prefs.edit().putBoolean("APP_BLOCK_INTERNET_" + applicationInfo.uid, blockInternetBool).apply();
                    } else {
                        prefs.edit().remove("APP_BLOCK_INTERNET_" + applicationInfo.uid).apply();
                    }
                    changed = true;
                    rule.block_internet = blockInternetBool;
                    rule.wifi_blocked = blockInternetBool;
                    rule.other_blocked = blockInternetBool;
                }
            }
            return changed;
        }
        return false;
    }

    /**
     * This uses the same mapping as the preserving variant but with no VIP or user checks. When
     * ApplicationInfo is present, the package's entries in user_wifi and user_other are also
     * removed, so the profile value stands alone.
     */
    private boolean applyBlockInternetRuleForPackageDiscardUserChanges(
            SharedPreferences prefs, SharedPreferences user_wifi, SharedPreferences user_other,
            AppProfileRule appProfileRule, boolean changed,
            ApplicationInfo applicationInfo, Rule rule, List<Rule> rules) {
        BlockInternet blockInternet = appProfileRule.getBlockInternet();
        if (!BlockInternet.NA.equals(blockInternet)) {
            boolean blockInternetBool = BlockInternet.YES.equals(blockInternet) ? true : false;
            if (applicationInfo != null) {
                if (blockInternetBool == true) {
                    prefs.edit().putBoolean("APP_BLOCK_INTERNET_" + applicationInfo.uid, blockInternetBool).apply();
                } else {
                    prefs.edit().remove("APP_BLOCK_INTERNET_" + applicationInfo.uid).apply();
                }
                user_wifi.edit().remove(appProfileRule.getPackageName()).apply();
                user_other.edit().remove(appProfileRule.getPackageName()).apply();
                changed = true;
                rule.block_internet = blockInternetBool;
                rule.wifi_blocked = blockInternetBool;
                rule.other_blocked = blockInternetBool;
            }
        }
        return changed;
    }

    /**
     * A data saver row created or updated by User makes this return false. Otherwise
     * BackgroundDataAllow ordinal 0 whitelists, 1 blacklists and 2 whitelists, updating the
     * existing row or creating one. For ordinal 2, system and non-system apps get the same result.
     * Any other ordinal writes nothing and returns the incoming flag.
     */
    private boolean applyDataSaverRuleForPackagePreservingUserChanges(
            Context context,
            Dao<UserDataSaverPreferencesEntity, Integer> userDataSaverPreferencesEntityDao,
            AppProfileRule appProfileRule, boolean changed, Rule rule) throws SQLException {
        BackgroundDataAllow backgroundDataAllow = appProfileRule.getBackgroundDataAllow();
        UserDataSaverPreferencesEntity existingEntity = userDataSaverPreferencesEntityDao.queryBuilder()
                .where()
                .eq("packageName", appProfileRule.getPackageName())
                .queryForFirst();
        if (existingEntity != null) {
            if (ProfileUser.User.equals(existingEntity.getCreatedBy())
                    || ProfileUser.User.equals(existingEntity.getUpdatedBy())) {
                return false;
            }
        }
        // Data saver rule by position in BackgroundDataAllow
        if (existingEntity != null) {
            switch (backgroundDataAllow.ordinal()) {
                case 0:
                    // updateWhiteListUserPreference leaves updatedBy as it was, whereas the
                    // blacklist update sets it to System.
                    updateWhiteListUserPreference(userDataSaverPreferencesEntityDao, existingEntity);
                    changed = true;
                    rule.whiteListed = true;
                    break;
                case 1:
                    updateBlackListUserPreference(userDataSaverPreferencesEntityDao, existingEntity);
                    changed = true;
                    rule.whiteListed = false;
                    break;
                case 2:
                    if (Util.isSystem(appProfileRule.getPackageName(), context)) {
                        updateWhiteListUserPreference(userDataSaverPreferencesEntityDao, existingEntity);
                        changed = true;
                        rule.whiteListed = true;
                    } else {
                        updateWhiteListUserPreference(userDataSaverPreferencesEntityDao, existingEntity);
                        changed = true;
                        rule.whiteListed = true;
                    }
                    break;
            }
        } else {
            switch (backgroundDataAllow.ordinal()) {
                case 0:
                    //WHITE_LISTED_BY_APP
                    createWhiteListUserPreference(userDataSaverPreferencesEntityDao, appProfileRule.getPackageName());
                    changed = true;
                    rule.whiteListed = true;
                    break;
                case 1:
                    // BLACKLISTED_BY_APP
                    createBlackListUserPreference(userDataSaverPreferencesEntityDao, appProfileRule.getPackageName());
                    changed = true;
                    rule.whiteListed = false;
                    break;
                case 2:
                    //WHITE_LISTED_BY_APP
                    if (Util.isSystem(appProfileRule.getPackageName(), context)) {
                        createWhiteListUserPreference(userDataSaverPreferencesEntityDao, appProfileRule.getPackageName());
                        changed = true;
                        rule.whiteListed = true;
                    } else {
                        createWhiteListUserPreference(userDataSaverPreferencesEntityDao, appProfileRule.getPackageName());
                        changed = true;
                        rule.whiteListed = true;
                    }
                    break;
            }
        }
        return changed;
    }

    /**
     * This uses the same mapping without the User check, so user-created or user-updated rows are
     * overwritten too. A whitelisted row whose updatedBy was User keeps that value, so later
     * preserving runs still skip it.
     */
    private boolean applyDataSaverRuleForPackageDiscardingUserChanges(
            Context context,
            Dao<UserDataSaverPreferencesEntity, Integer> userDataSaverPreferencesEntityDao,
            AppProfileRule appProfileRule, boolean changed, Rule rule) throws SQLException {
        BackgroundDataAllow backgroundDataAllow = appProfileRule.getBackgroundDataAllow();
        UserDataSaverPreferencesEntity existingEntity = userDataSaverPreferencesEntityDao.queryBuilder()
                .where()
                .eq("packageName", appProfileRule.getPackageName())
                .queryForFirst();
        // Data saver rule by position in BackgroundDataAllow
        if (existingEntity != null) {
            switch (backgroundDataAllow.ordinal()) {
                case 0:
                    updateWhiteListUserPreference(userDataSaverPreferencesEntityDao, existingEntity);
                    changed = true;
                    rule.whiteListed = true;
                    break;
                case 1:
                    updateBlackListUserPreference(userDataSaverPreferencesEntityDao, existingEntity);
                    changed = true;
                    rule.whiteListed = false;
                    break;
                case 2:
                    if (Util.isSystem(appProfileRule.getPackageName(), context)) {
                        updateWhiteListUserPreference(userDataSaverPreferencesEntityDao, existingEntity);
                        changed = true;
                        rule.whiteListed = true;
                    } else {
                        updateWhiteListUserPreference(userDataSaverPreferencesEntityDao, existingEntity);
                        changed = true;
                        rule.whiteListed = true;
                    }
                    break;
            }
        } else {
            switch (backgroundDataAllow.ordinal()) {
                case 0:
                    //WHITE_LISTED_BY_APP
                    createWhiteListUserPreference(userDataSaverPreferencesEntityDao, appProfileRule.getPackageName());
                    changed = true;
                    rule.whiteListed = true;
                    break;
                case 1:
                    // BLACKLISTED_BY_APP
                    createBlackListUserPreference(userDataSaverPreferencesEntityDao, appProfileRule.getPackageName());
                    changed = true;
                    rule.whiteListed = false;
                    break;
                case 2:
                    //WHITE_LISTED_BY_APP
                    if (Util.isSystem(appProfileRule.getPackageName(), context)) {
                        createWhiteListUserPreference(userDataSaverPreferencesEntityDao, appProfileRule.getPackageName());
                        changed = true;
                        rule.whiteListed = true;
                    } else {
                        createWhiteListUserPreference(userDataSaverPreferencesEntityDao, appProfileRule.getPackageName());
                        changed = true;
                        rule.whiteListed = true;
                    }
                    break;
            }
        }
        return changed;
    }

    /**
     * This switches off every internet block. It turns blockerEnabled on when asked and currently
     * off, then stores GLOBAL_BLOCK_INTERNET as false. It empties the wifi, other, screen_wifi and
     * screen_other files and removes APP_BLOCK_INTERNET_<uid> for every rule. Finally it reloads
     * the blocker once.
     */
    private void turnOffBlockAllInternet(
            Context context, SharedPreferences prefs, boolean enableBlocker) {
        // Check master
        if (enableBlocker && !prefs.getBoolean("blockerEnabled", false)) {
            prefs.edit().putBoolean("blockerEnabled", true).apply();
        }

        prefs.edit().remove("GLOBAL_BLOCK_INTERNET").apply();

        prefs.edit().putBoolean("GLOBAL_BLOCK_INTERNET", false).apply();

        // Global wifi
        SharedPreferences wifi = context.getSharedPreferences("wifi", Context.MODE_PRIVATE);
        // Emptying these files matches how updateRule stores a rule equal to its defaults, because
        // updateRule keeps a key only for a non-default value.
        for (Map.Entry<String, ?> entry : wifi.getAll().entrySet()) {
            wifi.edit().remove(entry.getKey()).apply();
        }

        // Global mobile
        SharedPreferences other = context.getSharedPreferences("other", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : other.getAll().entrySet()) {
            other.edit().remove(entry.getKey()).apply();
        }

        // Global screen wifi
        SharedPreferences screen_wifi = context.getSharedPreferences("screen_wifi", Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : screen_wifi.getAll().entrySet()) {
            screen_wifi.edit().remove(entry.getKey()).apply();
        }

        // Global screen other
        SharedPreferences screen_other = context.getSharedPreferences("screen_other",
                Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : screen_other.getAll().entrySet()) {
            screen_other.edit().remove(entry.getKey()).apply();
        }

        // Application defaults
        List<Rule> listRule = Rule.getRules(true, context, false);
        // Placeholder packages are included here, unlike in the apply loops, so their per-uid
        // block keys are removed as well.
        for (Rule rule : listRule) {
            prefs.edit().remove("APP_BLOCK_INTERNET_" + rule.info.applicationInfo.uid).apply();
        }
        // The third argument is a label string for BlockerService.reload; it names
        // FirewallJobIntentService, not this class.
        BlockerService.reload("blocking rules changed", context,
                FirewallJobIntentService.class.getSimpleName() + " 161");
    }

    /**
     * Nothing happens when changed is false. Otherwise a progress event naming the package is
     * posted, with the same text whether or not a version name exists. The row then becomes
     * InEffect with the given applied-under value, updatedBy System and the current date. InEffect
     * keeps New-only commands from picking the row again.
     */
    private void updateAppProfileMetadata(
            Dao<AppProfileRule, Integer> appProfileRuleDao, AppProfileRule appProfileRule,
            boolean changed, ProfileRuleAppliedUnder profileRuleAppliedUnderOnlyMatchingPackage) throws SQLException {
        if (changed) {
            if (TextUtils.isEmpty(appProfileRule.getVersionName())) {
                EventBus.getDefault().post(new AppProfileServiceProfileProcessedEvent(
                        "nextProfilePackageBeingProcessed", "\nApplying profile for package" + "\n" + appProfileRule.getPackageName()));
            } else {
                EventBus.getDefault().post(new AppProfileServiceProfileProcessedEvent(
                        "nextProfilePackageBeingProcessed", "\nApplying profile for package" + "\n" + appProfileRule.getPackageName()));
            }
            appProfileRule.setProfileRuleStatus(ProfileRuleStatus.InEffect);
            appProfileRule.setProfileRuleAppliedUnder(profileRuleAppliedUnderOnlyMatchingPackage);
            appProfileRule.setUpdatedDate(Calendar.getInstance().getTime());
            appProfileRule.setUpdatedBy(ProfileUser.System);
            appProfileRuleDao.update(appProfileRule);
        }
    }

    /**
     * A linear search that returns the first rule whose package name matches, or null.
     * TextUtils.equals also tolerates a null name on either side.
     */
    private Rule findRuleForApp(String packageName, List<Rule> rules) {
        for (Rule rule : rules) {
            if (TextUtils.equals(packageName, rule.info.packageName)) {
                return rule;
            }
        }
        return null;
    }

    /**
     * This inserts a row created by System with WHITELISTED_BY_APP. Because createdBy is not User,
     * the preserving data saver step still treats the row as profile-managed. An SQLException is
     * printed and swallowed, so callers never learn of a failed insert.
     */
    public static void createWhiteListUserPreference(
            Dao<UserDataSaverPreferencesEntity, Integer> dao, String packageName) {
        try {
            UserDataSaverPreferencesEntity newEntity = new UserDataSaverPreferencesEntity();
            newEntity.setCreatedBy(ProfileUser.System);
            newEntity.setCreatedDate(Calendar.getInstance().getTime());
            newEntity.setPackageName(packageName);
            newEntity.setUserDataSaverRuleStatus(UserDataSaverRuleStatus.WHITELISTED_BY_APP);
            dao.create(newEntity);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * This inserts a System-created row with BLACKLISTED_BY_APP. Failures are swallowed the same
     * way as in the whitelist insert.
     */
    public static void createBlackListUserPreference(
            Dao<UserDataSaverPreferencesEntity, Integer> dao, String packageName) {
        try {
            UserDataSaverPreferencesEntity newEntity = new UserDataSaverPreferencesEntity();
            newEntity.setCreatedBy(ProfileUser.System);
            newEntity.setCreatedDate(Calendar.getInstance().getTime());
            newEntity.setPackageName(packageName);
            newEntity.setUserDataSaverRuleStatus(UserDataSaverRuleStatus.BLACKLISTED_BY_APP);
            dao.create(newEntity);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the status and updatedDate change. createdBy and updatedBy keep their values, so a row
     * the user touched stays marked as such.
     */
    public static void updateWhiteListUserPreference(
            Dao<UserDataSaverPreferencesEntity, Integer> dao,
            UserDataSaverPreferencesEntity existingEntity) {
        try {
            existingEntity.setUserDataSaverRuleStatus(UserDataSaverRuleStatus.WHITELISTED_BY_APP);
            existingEntity.setUpdatedDate(Calendar.getInstance().getTime());
            dao.update(existingEntity);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * This also sets updatedBy to System. After a blacklist update, a row the user created is
     * still skipped through createdBy, but no longer through updatedBy.
     */
    public static void updateBlackListUserPreference(
            Dao<UserDataSaverPreferencesEntity, Integer> dao,
            UserDataSaverPreferencesEntity existingEntity) {
        try {
            existingEntity.setUserDataSaverRuleStatus(UserDataSaverRuleStatus.BLACKLISTED_BY_APP);
            existingEntity.setUpdatedBy(ProfileUser.System);
            existingEntity.setUpdatedDate(Calendar.getInstance().getTime());
            dao.update(existingEntity);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * This persists one rule's in-memory state and then, recursively, that of its related
     * packages. The network, screen and roaming files keep a key only when the value differs from
     * its default; apply and notify keep one only when false; the protection level is always
     * written per uid. Example: wifi_blocked true with wifi_default false stores wifi[pkg]=true,
     * while equal values delete the key.
     */
    private void updateRule(Context context, Rule rule, boolean initial,
                            List<Rule> listRule) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences wifi = context.getSharedPreferences("wifi", Context.MODE_PRIVATE);
        SharedPreferences other = context.getSharedPreferences("other", Context.MODE_PRIVATE);
        SharedPreferences apply = context.getSharedPreferences("apply", Context.MODE_PRIVATE);
        SharedPreferences screenWifi = context.getSharedPreferences("screen_wifi", Context.MODE_PRIVATE);
        SharedPreferences screenOther = context.getSharedPreferences("screen_other", Context.MODE_PRIVATE);
        SharedPreferences roaming = context.getSharedPreferences("roaming", Context.MODE_PRIVATE);
        SharedPreferences notify = context.getSharedPreferences("notify", Context.MODE_PRIVATE);

        if (rule.wifi_blocked == rule.wifi_default) {
            wifi.edit().remove(rule.info.packageName).apply();
        } else {
            wifi.edit().putBoolean(rule.info.packageName, rule.wifi_blocked).apply();
        }

        if (rule.other_blocked == rule.other_default) {
            other.edit().remove(rule.info.packageName).apply();
        } else {
            other.edit().putBoolean(rule.info.packageName, rule.other_blocked).apply();
        }

        if (rule.apply) {
            apply.edit().remove(rule.info.packageName).apply();
        } else {
            apply.edit().putBoolean(rule.info.packageName, rule.apply).apply();
        }

        if (rule.screen_wifi == rule.screen_wifi_default) {
            screenWifi.edit().remove(rule.info.packageName).apply();
        } else {
            screenWifi.edit().putBoolean(rule.info.packageName, rule.screen_wifi).apply();
        }

        if (rule.screen_other == rule.screen_other_default) {
            screenOther.edit().remove(rule.info.packageName).apply();
        } else {
            screenOther.edit().putBoolean(rule.info.packageName, rule.screen_other).apply();
        }

        if (rule.roaming == rule.roaming_default) {
            roaming.edit().remove(rule.info.packageName).apply();
        } else {
            roaming.edit().putBoolean(rule.info.packageName, rule.roaming).apply();
        }

        if (rule.notify) {
            notify.edit().remove(rule.info.packageName).apply();
        } else {
            notify.edit().putBoolean(rule.info.packageName, rule.notify).apply();
        }

        // A null level falls back to the rule's default so that the stored per-uid level is the
        // default, not null.
        if (rule.app_level_protection == null) {
            rule.app_level_protection = rule.app_level_protection_default;
        }
        prefs.edit().putString("APP_PROTECTION_LEVEL_" + rule.info.applicationInfo.uid, rule.app_level_protection).apply();

        rule.updateChanged(context);

        // Related packages take over this rule's network, screen, roaming, apply and notify
        // settings. They keep their own protection level, which their recursive call writes for
        // their own uid.
        List<Rule> listRelated = new ArrayList<>();
        for (String related : rule.related) {
            for (Rule relatedRule : listRule) {
                if (relatedRule.info.packageName.equals(related)) {
                    relatedRule.wifi_blocked = rule.wifi_blocked;
                    relatedRule.other_blocked = rule.other_blocked;
                    relatedRule.apply = rule.apply;
                    relatedRule.screen_wifi = rule.screen_wifi;
                    relatedRule.screen_other = rule.screen_other;
                    relatedRule.roaming = rule.roaming;
                    relatedRule.notify = rule.notify;
                    listRelated.add(relatedRule);
                }
            }
        }
        // On the first call the list is copied, so the removals below never touch the caller's
        // list that the apply loops are iterating. Recursive calls share this copy.
        if (initial) {
            listRule = new ArrayList<>(listRule);
        }
        // Removing this rule and its related rules before recursing stops cycles. A package that
        // lists an already handled package as related no longer finds it in the shared list.
        listRule.remove(rule);
        for (Rule remove : listRelated) {
            listRule.remove(remove);
        }
        for (Rule relatedRule : listRelated) {
            updateRule(context, relatedRule, false, listRule);
        }

        // Only the top-level call cancels the notification whose id is the app's uid.
        if (initial) {
            NotificationManagerCompat.from(context)
                    .cancel(rule.info.applicationInfo.uid);
        }
    }

    /**
     * This removes the package's user_system entry and pins its applied category in
     * AppByOsCategory: System when the system extra was true, otherwise Non_System. The row is
     * marked PERMANENT with User as last modifier and WhitelistApp as source. Because of that, the
     * preserving monitor step leaves the row alone.
     */
    private void greenLightApp(Context context, String packageNameToManage, boolean isAppSystem) {
        context.getSharedPreferences("user_system", Context.MODE_PRIVATE)
                .edit().remove(packageNameToManage).apply();
        try {
            Dao<AppByOsCategory, Integer> appByOsUserCategoryDao =
                    AppProfileDatabaseHelper.getHelper(context).getAppByOsUserCategoryDao();
            AppByOsCategory appByOsUserCategory =
                    appByOsUserCategoryDao.queryBuilder()
                            .where()
                            .eq("package_name", packageNameToManage)
                            .queryForFirst();
            // An existing row keeps its stored OS category. Only a new row gets Not_Installed,
            // System or Non_System from SentinelUtils.
            if (appByOsUserCategory != null) {
                appByOsUserCategory.setAppliedCategory(isAppSystem ? AppCategory.System : AppCategory.Non_System);
                appByOsUserCategory.setUpdatedDate(Calendar.getInstance().getTime());
                appByOsUserCategory.setLastModifier(ProfileUser.User);
                appByOsUserCategory.setUpdatedBy(ProfileUser.User);
                appByOsUserCategory.setLastOperationSource(LastOperationSource.WhitelistApp);
                appByOsUserCategory.setPreserveIndicator(PreserveIndicator.PERMANENT);
                appByOsUserCategoryDao.update(appByOsUserCategory);
            } else {
                AppByOsCategory newAppByOsUserCategory = new AppByOsCategory();
                newAppByOsUserCategory.setPackageName(packageNameToManage);
                newAppByOsUserCategory.setPreserveIndicator(PreserveIndicator.PERMANENT);
                newAppByOsUserCategory.setLastModifier(ProfileUser.User);
                newAppByOsUserCategory.setCreatedBy(ProfileUser.User);
                newAppByOsUserCategory.setCreatedDate(Calendar.getInstance().getTime());
                boolean isAppAlreadyInstalled = SentinelUtils.isPackageInstalled(packageNameToManage, context);
                boolean isAppSystemByOs = SentinelUtils.isSystem(packageNameToManage, context);
                if (!isAppAlreadyInstalled) {
                    newAppByOsUserCategory.setSystemCategory(AppCategory.Not_Installed);
                } else {
                    newAppByOsUserCategory.setSystemCategory(isAppSystemByOs ? AppCategory.System : AppCategory.Non_System);
                }
                newAppByOsUserCategory.setAppliedCategory(isAppSystem ? AppCategory.System : AppCategory.Non_System);
                newAppByOsUserCategory.setLastOperationSource(LastOperationSource.WhitelistApp);
                appByOsUserCategoryDao.create(newAppByOsUserCategory);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Identical to greenLightApp apart from recording MonitorApp as the last operation source.
     * Either pin is undone only by the discarding monitor step, which sets the last modifier back
     * to System.
     */
    private void orangeLightApp(Context context, String packageNameToManage, boolean isAppSystem) {
        context.getSharedPreferences("user_system", Context.MODE_PRIVATE)
                .edit().remove(packageNameToManage).apply();
        try {
            Dao<AppByOsCategory, Integer> appByOsUserCategoryDao =
                    AppProfileDatabaseHelper.getHelper(context).getAppByOsUserCategoryDao();
            AppByOsCategory appByOsUserCategory =
                    appByOsUserCategoryDao.queryBuilder()
                            .where()
                            .eq("package_name", packageNameToManage)
                            .queryForFirst();
            // The applied category follows the caller's system extra, not the platform's view of
            // the app.
            if (appByOsUserCategory != null) {
                appByOsUserCategory.setAppliedCategory(isAppSystem ? AppCategory.System : AppCategory.Non_System);
                appByOsUserCategory.setUpdatedDate(Calendar.getInstance().getTime());
                appByOsUserCategory.setLastModifier(ProfileUser.User);
                appByOsUserCategory.setUpdatedBy(ProfileUser.User);
                appByOsUserCategory.setLastOperationSource(LastOperationSource.MonitorApp);
                appByOsUserCategory.setPreserveIndicator(PreserveIndicator.PERMANENT);
                appByOsUserCategoryDao.update(appByOsUserCategory);
            } else {
                AppByOsCategory newAppByOsUserCategory = new AppByOsCategory();
                newAppByOsUserCategory.setPackageName(packageNameToManage);
                newAppByOsUserCategory.setPreserveIndicator(PreserveIndicator.PERMANENT);
                newAppByOsUserCategory.setLastModifier(ProfileUser.User);
                newAppByOsUserCategory.setCreatedBy(ProfileUser.User);
                newAppByOsUserCategory.setCreatedDate(Calendar.getInstance().getTime());
                boolean isAppAlreadyInstalled = SentinelUtils.isPackageInstalled(packageNameToManage, context);
                boolean isAppSystemByOs = SentinelUtils.isSystem(packageNameToManage, context);
                if (!isAppAlreadyInstalled) {
                    newAppByOsUserCategory.setSystemCategory(AppCategory.Not_Installed);
                } else {
                    newAppByOsUserCategory.setSystemCategory(isAppSystemByOs ? AppCategory.System : AppCategory.Non_System);
                }
                newAppByOsUserCategory.setAppliedCategory(isAppSystem ? AppCategory.System : AppCategory.Non_System);
                newAppByOsUserCategory.setLastOperationSource(LastOperationSource.MonitorApp);
                appByOsUserCategoryDao.create(newAppByOsUserCategory);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }


}
