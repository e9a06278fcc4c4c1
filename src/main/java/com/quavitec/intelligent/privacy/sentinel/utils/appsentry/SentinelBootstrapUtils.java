/*
 * Rebuilds the app sentry's suspicious-app records from the installed packages. The scan runs only
 * while the settings saved in default shared preferences carry no positive scan timestamp, and it
 * stamps one when it completes. It wipes the SuspiciousApp table, then for each package checks its
 * requested permissions and its AppProfileRule, and writes SuspiciousApp rows and creates or
 * updates OverlayControlCenter entries. Each new entry posts a live-view event, and the finished
 * scan posts a stats event. The two delete helpers remove rows for one package; only the control
 * center one notifies the live view.
 */
package com.quavitec.intelligent.privacy.sentinel.utils.appsentry;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.LongSerializationPolicy;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.SentinelBlacklist;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.AppCategory;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.AppSentryDetectionEngines;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.Outcome;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.SuspiciousBehavior;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToServiceEvent;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.AppSentrySettings;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayControlCenter;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.SuspiciousApp;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileRule;
import com.quavitec.intelligent.privacy.sentinel.utils.SentinelConstants;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SentinelBootstrapUtils {
    public static final String TAG = "Sentry.DBUtils";

    public static void bootStrapSuspiciousApps(final Context context) {
        // Only @Expose fields are read and written, with Java field names as JSON keys; the same
        // instance parses and saves the settings, so both sides share this field set.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
                .setLongSerializationPolicy(LongSerializationPolicy.DEFAULT)
                .setFieldNamingPolicy(FieldNamingPolicy.IDENTITY).create();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The empty default means no settings were saved yet; blank or whitespace-only text is
        // also skipped below, leaving a new AppSentrySettings.
        String settingsToRead = prefs.getString(SentinelConstants.KEY_SETTINGS, "");
        AppSentrySettings settings;
        settings = new AppSentrySettings();
        if (!TextUtils.isEmpty(settingsToRead) &&
                TextUtils.getTrimmedLength(settingsToRead) > 0) {
            // Malformed JSON makes Gson throw here, outside the try below, so the exception leaves
            // this method; the null checks that follow cover a null parse result.
            settings = gson.fromJson(settingsToRead, AppSentrySettings.class);
        }
        // Any positive timestamp means a scan already completed, so the method returns before
        // touching the database and without posting the stats event.
        if (settings != null && settings.getSuspectedAppUpdateTimestamp() > 0) {
            return;
        }
        PackageManager pm = context.getPackageManager();
        // The permissions flag is what fills requestedPermissions for each package.
        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_PERMISSIONS |
                PackageManager.GET_PROVIDERS);
        try {
            Dao<SuspiciousApp, Integer> suspiciousAppDao = AppSentryDatabaseHelper
                    .getHelper(context).getSuspiciousAppDao();
            Dao<OverlayControlCenter, Integer> overlayControlCenterDao = AppSentryDatabaseHelper
                    .getHelper(context).getOverlayControlCenterDao();
            Dao<AppProfileRule, Integer> appProfileRuleDao = AppProfileDatabaseHelper
                    .getHelper(context).getAppProfileRuleDao();
            DeleteBuilder<SuspiciousApp, Integer> suspiciousAppDeleteBuilder = suspiciousAppDao
                    .deleteBuilder();
            // Matching every positive id clears all earlier suspicious-app rows, so the table
            // holds only what this run finds; control center entries are kept, and they are what
            // the count below looks at.
            suspiciousAppDeleteBuilder.where().gt("id", 0);
            suspiciousAppDeleteBuilder.delete();
            for (PackageInfo info : packages) {
                // A package that requests no permissions is skipped before the malicious-list
                // check too, so a MALICIOUS rule has no effect for it here.
                if (info == null || info.requestedPermissions == null) {
                    continue;
                }
                // The app never records itself.
                if (info.packageName != null && info.packageName.equals(context.getPackageName
                        ())) {
                    continue;
                }
                List<String> requestedPermissions = Arrays.asList(info.requestedPermissions);
                // Both combinations need SYSTEM_ALERT_WINDOW; one adds GET_TASKS, the other
                // PACKAGE_USAGE_STATS.
                boolean getTasksPermissionRequestedWithSystemOverlayPermission =
                        requestedPermissions.contains(Manifest.permission.SYSTEM_ALERT_WINDOW) &&
                        requestedPermissions.contains(Manifest.permission.GET_TASKS);
                boolean usageStatsPermissionRequestedWithSystemOverlayPermission =
                        requestedPermissions.contains(Manifest.permission.SYSTEM_ALERT_WINDOW) &&
                                requestedPermissions.contains(Manifest.permission
                                        .PACKAGE_USAGE_STATS);
                SuspiciousApp suspiciousApp = new SuspiciousApp();
                suspiciousApp.setPackageName(info.packageName);
                String appName = pm.getApplicationLabel(info.applicationInfo).toString();
                suspiciousApp.setAppName(appName);
                QueryBuilder<OverlayControlCenter, Integer> queryBuilder =
                        overlayControlCenterDao.queryBuilder();
                // Matches this package's control center entries with any outcome from
                // Outcome.allOutcomes(); the list is loaded only to take its size, and only
                // whether that size is above zero is used.
                Where<OverlayControlCenter, Integer> where = queryBuilder.where();
                where = where.eq("packageName", info.packageName).and();
                where = where.in("outcome", Outcome.allOutcomes());
                PreparedQuery<OverlayControlCenter> preparedQuery = where.prepare();
                long overlayControlCenterEntryCount = overlayControlCenterDao
                        .query(preparedQuery).size();
                // Decides the AppCategory of new entries and, for a flagged app whose rule is not
                // BLOCK, whether its outcome is ALLOWED or QUARANTINED.
                boolean isSystemApp = SentinelUtils.isSystem(info.packageName, context);
                // One timestamp per package, used for both created and updated dates.
                Calendar currentDate = Calendar.getInstance();
                QueryBuilder<AppProfileRule, Integer> appProfileRuleQueryBuilder =
                        appProfileRuleDao.queryBuilder();
                Where<AppProfileRule, Integer> appProfileRuleWhere =
                        appProfileRuleQueryBuilder.where();
                appProfileRuleWhere = appProfileRuleWhere.eq("package_name", info.packageName);
                PreparedQuery<AppProfileRule> appProfileRulePreparedQuery =
                        appProfileRuleWhere.prepare();
                // The first rule for the package, or null when it has none; null acts like a rule
                // that is neither MALICIOUS nor BLOCK, except that it never yields ALLOWED.
                AppProfileRule queriedAppProfileRule =
                        appProfileRuleDao.queryForFirst(appProfileRulePreparedQuery);
                // A MALICIOUS rule wins over the permission checks: the package is recorded even
                // if it requests no overlay permission. If it already has a control center entry
                // it is skipped instead, and after the wipe above it gets no SuspiciousApp row in
                // this run.
                if (queriedAppProfileRule != null && SentinelBlacklist.MALICIOUS.equals(
                        queriedAppProfileRule.getSentinelBlacklist())) {
                    if (overlayControlCenterEntryCount > 0){
                        continue;
                    }
                    suspiciousApp.setSuspiciousBehavior(SuspiciousBehavior
                            .FOUND_IN_MALICIOUS_LIST);
                    suspiciousAppDao.createIfNotExists(suspiciousApp);
                    OverlayControlCenter controlCenterEntry = new OverlayControlCenter();
                    controlCenterEntry.setApplicationName(appName);
                    controlCenterEntry.setPackageName(info.packageName);
                    // The entry is blocked under the malicious engine type whether or not the app
                    // is a system app; only its category differs.
                    controlCenterEntry.setOverlayType(AppSentryDetectionEngines.MARKED_MALICIOUS);
                    controlCenterEntry.setOutcome(Outcome.BLOCKED);
                    controlCenterEntry.setCreatedBy("system");
                    controlCenterEntry.setCreatedDate(currentDate.getTime());
                    if (isSystemApp) {
                        controlCenterEntry.setAppCategory(AppCategory.System);
                    } else {
                        controlCenterEntry.setAppCategory(AppCategory.Non_System);
                    }
                    overlayControlCenterDao.create(controlCenterEntry);
                    //Update the live view with this new package
                    EventBus.getDefault().post(new AdapterToFragmentEvent(
                            SentinelConstants.APP_SENTRY_PACKAGE_ADDED_OR_REMOVED_EVENT));
                    // Skips the permission checks so the package is not recorded twice.
                    continue;
                }
                // Packages without one of the two overlay combinations get no rows at all.
                boolean drawOverPrivilegePermission =
                        usageStatsPermissionRequestedWithSystemOverlayPermission ||
                                getTasksPermissionRequestedWithSystemOverlayPermission;
                if (drawOverPrivilegePermission) {
                    // When both combinations are requested, the usage-stats behavior is chosen;
                    // for example, SYSTEM_ALERT_WINDOW, GET_TASKS and PACKAGE_USAGE_STATS together
                    // give DRAW_OVER_OTHER_APPS_WITH_USAGE_STATS.
                    if (usageStatsPermissionRequestedWithSystemOverlayPermission) {
                        suspiciousApp.setSuspiciousBehavior(SuspiciousBehavior
                                .DRAW_OVER_OTHER_APPS_WITH_USAGE_STATS);
                    } else if (getTasksPermissionRequestedWithSystemOverlayPermission) {
                        suspiciousApp
                                .setSuspiciousBehavior(SuspiciousBehavior
                                        .DRAW_OVER_OTHER_APPS_WITH_GET_TASKS);
                    }
                    //Existing control center entries mean the app is already recorded
                    if (overlayControlCenterEntryCount > 0) {
                        // On this path the behavior set above is not saved, and only a system app
                        // whose rule is BLOCK can have an existing entry changed; every other
                        // recorded app keeps its entries as they are.
                        if (isSystemApp) {
                            //If this app is marked for blocking with a system-set entry
                            // still ALLOWED, mark that entry as blocked and malicious.
                            if (queriedAppProfileRule != null && SentinelBlacklist.BLOCK.equals(
                                    queriedAppProfileRule.getSentinelBlacklist())) {
                                QueryBuilder<OverlayControlCenter, Integer> overlayControlCenterQueryBuilder =
                                        overlayControlCenterDao.queryBuilder();

                                Where<OverlayControlCenter, Integer> overlayControlCenterWhere =
                                        overlayControlCenterQueryBuilder.where();
                                // The isNull test is needed beside ne because SQL inequality does
                                // not match NULL, so entries never updated would otherwise be left
                                // out; entries last changed by "user" stay untouched.
                                List<OverlayControlCenter> queriedOverlayControlCenterEntries =
                                        overlayControlCenterWhere.and(
                                        overlayControlCenterWhere.eq("packageName", info.packageName),
                                        overlayControlCenterWhere.in("overlayType", AppSentryDetectionEngines.getAllEngines()),
                                        overlayControlCenterWhere.or(overlayControlCenterWhere.isNull("updatedBy"),
                                                overlayControlCenterWhere.ne("updatedBy", "user")),
                                        overlayControlCenterWhere.eq("appCategory", AppCategory.System),
                                        overlayControlCenterWhere.in("outcome", Outcome.ALLOWED)).query();
                                // Only the first matching entry is changed, even when several
                                // match.
                                if (queriedOverlayControlCenterEntries.size() > 0) {

                                    OverlayControlCenter queriedOverlayControlCenterEntry =
                                            queriedOverlayControlCenterEntries.get(0);

                                    // The entry now reads as a system decision: blocked under the
                                    // malicious engine type, with this run's time as its update
                                    // date.
                                    queriedOverlayControlCenterEntry.setUpdatedBy("system");
                                    queriedOverlayControlCenterEntry.setUpdatedDate(currentDate.getTime());
                                    queriedOverlayControlCenterEntry.setOverlayType(
                                            AppSentryDetectionEngines.MARKED_MALICIOUS);
                                    queriedOverlayControlCenterEntry.setOutcome(Outcome.BLOCKED);
                                    overlayControlCenterDao.update(queriedOverlayControlCenterEntry);

                                }
                            }
                        }
                    } else {
                        // First sighting of a flagged package: the behavior row is saved and a
                        // control center entry is created for it.
                        suspiciousAppDao.createIfNotExists(suspiciousApp);
                        OverlayControlCenter controlCenterEntry = new OverlayControlCenter();
                        controlCenterEntry.setApplicationName(appName);
                        controlCenterEntry.setPackageName(info.packageName);
                        controlCenterEntry.setOverlayType(AppSentryDetectionEngines.SYSTEM_ALERT_WINDOW);
                        // Outcome by rule and category: a BLOCK rule gives BLOCKED; any other rule
                        // gives ALLOWED for a system app and QUARANTINED otherwise; no rule gives
                        // QUARANTINED. For example, a non-system app with a non-BLOCK rule is
                        // QUARANTINED, while the same rule on a system app is ALLOWED.
                        if (queriedAppProfileRule != null) {
                            if (isSystemApp) {
                                if (SentinelBlacklist.BLOCK.equals(queriedAppProfileRule.getSentinelBlacklist())) {
                                    controlCenterEntry.setOutcome(Outcome.BLOCKED);
                                } else {
                                    controlCenterEntry.setOutcome(Outcome.ALLOWED);
                                }
                            } else {
                                if (SentinelBlacklist.BLOCK.equals(queriedAppProfileRule.getSentinelBlacklist())) {
                                    controlCenterEntry.setOutcome(Outcome.BLOCKED);
                                } else {
                                    controlCenterEntry.setOutcome(Outcome.QUARANTINED);
                                }
                            }
                        } else {
                            controlCenterEntry.setOutcome(Outcome.QUARANTINED);
                        }
                        controlCenterEntry.setCreatedBy("system");
                        controlCenterEntry.setCreatedDate(currentDate.getTime());
                        if (isSystemApp) {
                            controlCenterEntry.setAppCategory(AppCategory.System);
                        } else {
                            controlCenterEntry.setAppCategory(AppCategory.Non_System);
                        }
                        overlayControlCenterDao.create(controlCenterEntry);
                        //Update the live view with this new package
                        EventBus.getDefault().post(new AdapterToFragmentEvent(
                                SentinelConstants.APP_SENTRY_PACKAGE_ADDED_OR_REMOVED_EVENT));
                    }
                }
            }
            // This is reached only when every database call succeeded, so a SQLException leaves
            // the timestamp unset and the next call scans again.
            if (settings != null) {
                settings.setSuspectedAppUpdateTimestamp(System.currentTimeMillis());
                String stringToSave = gson.toJson(settings);
                // apply() writes the preference asynchronously, while later reads through these
                // preferences see the new value at once.
                prefs.edit().putString(SentinelConstants.KEY_SETTINGS, stringToSave).apply();
            }
        } catch (SQLException sqlException) {
            // Database failures are printed and not rethrown; rows written before the failure
            // stay, and the stats event below is still posted.
            sqlException.printStackTrace();
        }
        // Posted after every scan that was not skipped by the early return, whether it succeeded
        // or failed.
        EventBus.getDefault().post(new AdapterToServiceEvent(SentinelConstants
                .APP_SENTINEL_UPDATE_STATS, ""));
    }

    /**
     * This method deletes control center's entry associated with the packageName
     *
     * @param overlayControlCenterDao The helper to access
     * {@link OverlayControlCenter}
     * @param packageName             The package whose
     *                                {@link OverlayControlCenter} entry is to be
     *                                deleted
     * @throws SQLException An exception thrown if this database operation fails.
     */
    public static void deleteSentryRuleFromControlCenter
    (Dao<OverlayControlCenter, Integer> overlayControlCenterDao, String packageName) throws
            SQLException {
        DeleteBuilder<OverlayControlCenter, Integer> deleteBuilder = overlayControlCenterDao
                .deleteBuilder();
        // Removes every entry for the package, whatever its outcome, engine type or author; for a
        // package with no entries the delete affects no rows.
        deleteBuilder.where().eq("packageName", packageName);
        // If this delete throws, the exception reaches the caller and the live-view event is not
        // posted.
        overlayControlCenterDao.delete(deleteBuilder.prepare());
        //Notify the live view of the removed package
        EventBus.getDefault().post(new AdapterToFragmentEvent(
                SentinelConstants.APP_SENTRY_PACKAGE_ADDED_OR_REMOVED_EVENT));
    }

    /**
     * This method deletes a {@link SuspiciousApp} entity acquired from the
     * {@link PackageManager}
     *
     * @param suspiciousAppDao the  {@link SuspiciousApp} dao.
     * @param packageName      The package whose contextual {@link SuspiciousApp}
     *                         entry is to be deleted.
     * @throws SQLException An exception thrown if this
     *                      database operation fails.
     */
    public static void deleteSuspiciousBehavior(Dao<SuspiciousApp, Integer> suspiciousAppDao,
                                                String packageName) throws SQLException {

        DeleteBuilder<SuspiciousApp, Integer> deleteBuilder = suspiciousAppDao.deleteBuilder();
        // Removes every SuspiciousApp row for the package; unlike the control center delete, no
        // live-view event is posted here.
        deleteBuilder.where().eq("packageName", packageName);
        suspiciousAppDao.delete(deleteBuilder.prepare());
    }
}
