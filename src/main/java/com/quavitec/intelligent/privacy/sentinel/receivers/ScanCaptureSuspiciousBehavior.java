/*
 * Reacts to package install and removal broadcasts by keeping the suspicious-app and overlay
 * control-center tables in step. On an install it reads the package's requested permissions and
 * decides whether the app is flagged. An app is flagged when its profile rule marks it malicious,
 * or when it asks to draw over other apps together with usage-stats or task access. A flagged app
 * gets a suspicious-app row and a control-center row with an outcome, unless the control center
 * already has rows for it. On a removal that is not part of an update, both records are deleted.
 * Afterwards the suspected-app timestamp in the stored settings JSON is refreshed, and listeners
 * are told through EventBus.
 */
package com.quavitec.intelligent.privacy.sentinel.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.dao.Dao;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.SentinelBlacklist;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.AppCategory;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.AppSentryDetectionEngines;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.Outcome;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.SuspiciousBehavior;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.AppSentrySettings;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayControlCenter;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.SuspiciousApp;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileRule;
import com.quavitec.intelligent.privacy.sentinel.utils.appsentry.SentinelBootstrapUtils;
import com.quavitec.intelligent.privacy.sentinel.utils.appsentry.SentinelUtils;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ScanCaptureSuspiciousBehavior extends BroadcastReceiver {

    public String TAG = ScanCaptureSuspiciousBehavior.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both the action and the data URI are required; the package name comes from the URI.
        if (intent != null && intent.getAction() != null && intent.getData() != null) {
            // Turns a URI such as "package:com.example.app" into "com.example.app".
            String packageName = intent.getData().toString().replace("package:", "");
            String.format("Install/Uninstall intent for %s received!", packageName);
            try {
                // The DAOs are fetched before branching because the install and removal branches
                // use different subsets of them.
                Dao<SuspiciousApp, Integer> suspiciousAppDao = AppSentryDatabaseHelper.getHelper(context).getSuspiciousAppDao();
                Dao<OverlayControlCenter, Integer> overlayControlCenterDao = AppSentryDatabaseHelper.getHelper(context).getOverlayControlCenterDao();
                Dao<AppProfileRule, Integer> appProfileRuleDao = AppProfileDatabaseHelper.getHelper(context).getAppProfileRuleDao();
                if (TextUtils.equals(intent.getAction(), Intent.ACTION_PACKAGE_ADDED)) {
                    PackageManager packageManager = context.getPackageManager();
                    // Throws NameNotFoundException if the package is already gone. That jumps to
                    // the catch and skips the event post and the timestamp update.
                    PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
                    // A package that requests no permissions skips detection entirely but still
                    // reaches the event post below.
                    if (packageInfo != null && packageInfo.requestedPermissions != null) {
                        List<String> requestedPermissionsList = Arrays.asList(packageInfo.requestedPermissions);
                        // Both flags require SYSTEM_ALERT_WINDOW. An app asking for overlay plus
                        // GET_TASKS, without PACKAGE_USAGE_STATS, sets only this first flag.
                        boolean hasGetTasksAndAlertWindowPermission = requestedPermissionsList.contains("android.permission.SYSTEM_ALERT_WINDOW") && requestedPermissionsList.contains("android.permission.GET_TASKS");
                        boolean hasUsageStatsAndAlertWindowPermission = requestedPermissionsList.contains("android.permission.SYSTEM_ALERT_WINDOW") && requestedPermissionsList.contains("android.permission.PACKAGE_USAGE_STATS");
                        SuspiciousApp suspiciousApp = new SuspiciousApp();
                        suspiciousApp.setPackageName(packageInfo.packageName);
                        String applicationName = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
                        suspiciousApp.setAppName(applicationName);
                        // Counts existing control-center rows for this package with any listed
                        // outcome. A nonzero count means a decision was already recorded, so no
                        // new rows are written for it, for example when an update re-sends the
                        // added broadcast.
                        long controlCenterList = overlayControlCenterDao.queryBuilder().where().eq("packageName", packageName).and().in("outcome", Outcome.allOutcomes()).query().size();
                        boolean isSystem = SentinelUtils.isSystem(packageInfo.packageName, context);
                        // Takes the first rule for the package; null when the package has no rule.
                        AppProfileRule appProfileRule = appProfileRuleDao.queryBuilder().where().eq("package_name", packageName).queryForFirst();
                        // The malicious list is checked before any permission test. A package
                        // listed as MALICIOUS is blocked whatever permissions it requests, and the
                        // permission branch below is not reached.
                        if (appProfileRule != null && SentinelBlacklist.MALICIOUS.equals(appProfileRule.getSentinelBlacklist())) {
                            if (controlCenterList <= 0) {
                                suspiciousApp.setSuspiciousBehavior(SuspiciousBehavior.FOUND_IN_MALICIOUS_LIST);
                                suspiciousAppDao.createIfNotExists(suspiciousApp);
                                OverlayControlCenter overlayControlCenter = new OverlayControlCenter();
                                overlayControlCenter.setApplicationName(applicationName);
                                overlayControlCenter.setPackageName(packageName);
                                overlayControlCenter.setOverlayType(AppSentryDetectionEngines.MARKED_MALICIOUS);
                                overlayControlCenter.setOutcome(Outcome.BLOCKED);
                                overlayControlCenter.setCreatedBy("system");
                                overlayControlCenter.setCreatedDate(Calendar.getInstance().getTime());
                                overlayControlCenter.setAppCategory(isSystem ? AppCategory.System : AppCategory.Non_System);
                                overlayControlCenterDao.create(overlayControlCenter);
                                EventBus.getDefault().post(new AdapterToFragmentEvent("csAppPackageAddedOrRemovedEvent"));
                            }
                        } else if (hasUsageStatsAndAlertWindowPermission || hasGetTasksAndAlertWindowPermission) {
                            // When both permission pairs are present, the usage-stats behaviour
                            // wins.
                            if (hasUsageStatsAndAlertWindowPermission) {
                                suspiciousApp.setSuspiciousBehavior(SuspiciousBehavior.DRAW_OVER_OTHER_APPS_WITH_USAGE_STATS);
                            } else if (hasGetTasksAndAlertWindowPermission) {
                                suspiciousApp.setSuspiciousBehavior(SuspiciousBehavior.DRAW_OVER_OTHER_APPS_WITH_GET_TASKS);
                            }
                            if (controlCenterList <= 0) {
                                suspiciousAppDao.createIfNotExists(suspiciousApp);
                                OverlayControlCenter overlayControlCenter = new OverlayControlCenter();
                                overlayControlCenter.setApplicationName(applicationName);
                                overlayControlCenter.setPackageName(packageInfo.packageName);
                                overlayControlCenter.setOverlayType(AppSentryDetectionEngines.SYSTEM_ALERT_WINDOW);
                                // The outcome is chosen from the rule and the app category. A rule
                                // of BLOCK gives BLOCKED in both categories. Any other rule value
                                // gives ALLOWED for a system app and QUARANTINED for a non-system
                                // app. No rule at all gives QUARANTINED.
                                if (appProfileRule != null) {
                                    if (isSystem) {
                                        if (SentinelBlacklist.BLOCK.equals(appProfileRule.getSentinelBlacklist()))
                                            overlayControlCenter.setOutcome(Outcome.BLOCKED);
                                        else
                                            overlayControlCenter.setOutcome(Outcome.ALLOWED);
                                    } else {
                                        if (SentinelBlacklist.BLOCK.equals(appProfileRule.getSentinelBlacklist()))
                                            overlayControlCenter.setOutcome(Outcome.BLOCKED);
                                        else
                                            overlayControlCenter.setOutcome(Outcome.QUARANTINED);
                                    }
                                } else {
                                    overlayControlCenter.setOutcome(Outcome.QUARANTINED);
                                }
                                overlayControlCenter.setCreatedBy("system");
                                overlayControlCenter.setCreatedDate(Calendar.getInstance().getTime());
                                overlayControlCenter.setAppCategory(isSystem ? AppCategory.System : AppCategory.Non_System);
                                overlayControlCenterDao.create(overlayControlCenter);
                            }
                        }
                    }
                    // Posted after every added package, flagged or not, so subscribers refresh
                    // their lists.
                    EventBus.getDefault().post(new AdapterToFragmentEvent("csAppPackageAddedOrRemovedEvent"));
                } else if (TextUtils.equals(intent.getAction(), Intent.ACTION_PACKAGE_REMOVED) && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                    SentinelBootstrapUtils.deleteSuspiciousBehavior(suspiciousAppDao, packageName);
                    SentinelBootstrapUtils.deleteSentryRuleFromControlCenter(overlayControlCenterDao, packageName);
                    EventBus.getDefault().post(new AdapterToFragmentEvent("csAppPackageAddedOrRemovedEvent"));
                }
                // Reached after either branch, and also for any other action that passed the
                // guard, so the timestamp moves on every handled broadcast.
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                String settingsJson = pref.getString("settings", "");
                // Only fields marked with @Expose are read and written, so the JSON saved back
                // holds the same exposed subset that was parsed.
                Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                // The settings are rewritten only when they parse to an object; otherwise nothing
                // is stored.
                AppSentrySettings appSentrySettings = gson.fromJson(settingsJson, AppSentrySettings.class);
                if (appSentrySettings != null) {
                    appSentrySettings.setSuspectedAppUpdateTimestamp(System.currentTimeMillis());
                    pref.edit().putString("settings", gson.toJson(appSentrySettings)).apply();
                }
            } catch (SQLException | PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                e.getMessage();
            }
        }
    }
}
