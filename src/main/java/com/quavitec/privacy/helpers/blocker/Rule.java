package com.quavitec.privacy.helpers.blocker;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileRuleAppliedUnder;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.AppCategory;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appcategory.AppByOsCategory;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileRule;
import com.quavitec.privacy.enums.datasaver.UserDataSaverRuleStatus;
import com.quavitec.privacy.enums.datasaver.WhiteListRuleType;
import com.quavitec.privacy.enums.vip.VipSlotStatus;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.datasaver.UserDataSaverPreferencesEntity;
import com.quavitec.privacy.models.datasaver.VipSelectedAppEntity;
import com.quavitec.privacy.services.BlockerService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The firewall rule of one app (one package), and the store it is read from and written to.
 *
 * Per package, by package name: the SharedPreferences files "wifi" and "other" (blocked on
 * unmetered / metered networks), "screen_wifi" and "screen_other" (allowed anyway while the screen
 * is on), "roaming" (blocked while roaming), "apply" and "notify" (both true when absent). A value
 * equal to its default is not stored. Per uid, in the default preferences:
 * APP_PROTECTION_LEVEL_uid, APP_BLOCK_INTERNET_uid and USER_UPDATED_RULE_uid.
 */
public class Rule {

    /**
     * Pseudo packages for system uids that own traffic but no installed package (root, media
     * server, multicast, GPS, DNS, nobody). getRules lists them so the blocker knows their uids;
     * they are system rules and are never installed.
     */
    public static final String[] PLACE_HOLDER_PACKAGES = {
            "root", "android.media", "android.multicast", "android.gps", "android.dns", "nobody"};
    private static final int[] PLACE_HOLDER_UIDS = {0, 1013, 1020, 1021, 1051, 9999};

    private static List<PackageInfo> cachePackageInfo = null;
    private static final Map<String, String> cacheLabel = new HashMap<>();

    public PackageInfo info;
    public String name;
    /** Launch intent; only filled for the display list (all == false), null when none. */
    public Intent intent;
    /** Rules of the other packages sharing this uid. */
    public String[] related = new String[0];

    public boolean system;
    public boolean userModified;
    public boolean ruleUpdatedByUser;
    public boolean appProfileMatchesByPackageOnly;

    public boolean wifi_default = false;
    public boolean other_default = false;
    public boolean screen_wifi_default = false;
    public boolean screen_other_default = false;
    public boolean roaming_default = false;

    public boolean wifi_blocked;
    public boolean other_blocked;
    public boolean screen_wifi;
    public boolean screen_other;
    public boolean roaming;
    public boolean apply = true;
    public boolean notify = true;
    public boolean block_internet;

    public String app_level_protection;
    public String app_level_protection_default;

    public boolean whiteListed;
    public WhiteListRuleType globalWhiteListRuleType = WhiteListRuleType.appDefaults;
    public boolean vip_selected;

    public boolean hasLocationPermissions;
    public boolean locationPermissionEnabled;
    /** RMHelper.calculateRiskLevelForApp; only computed for the display list (all == false). */
    public int app_risk_level;

    /** True when any stored setting of the app differs from its default; see updateChanged. */
    public boolean changed;

    /**
     * Rules for the installed packages, sorted by name, as a new list of new objects.
     *
     * @param all              true: every package plus the pseudo packages, as the blocker needs
     *                         (display-only fields intent and app_risk_level stay unset); false:
     *                         the list the screens show: non-system apps that request INTERNET,
     *                         without this app itself.
     * @param loadVipSelection also fill vip_selected from the VIP slots.
     */
    public static List<Rule> getRules(boolean all, Context context, boolean loadVipSelection) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences wifi = context.getSharedPreferences("wifi", Context.MODE_PRIVATE);
        SharedPreferences other = context.getSharedPreferences("other", Context.MODE_PRIVATE);
        SharedPreferences screenWifi = context.getSharedPreferences("screen_wifi", Context.MODE_PRIVATE);
        SharedPreferences screenOther = context.getSharedPreferences("screen_other", Context.MODE_PRIVATE);
        SharedPreferences roaming = context.getSharedPreferences("roaming", Context.MODE_PRIVATE);
        SharedPreferences apply = context.getSharedPreferences("apply", Context.MODE_PRIVATE);
        SharedPreferences notify = context.getSharedPreferences("notify", Context.MODE_PRIVATE);
        SharedPreferences userSystem = context.getSharedPreferences("user_system", Context.MODE_PRIVATE);

        boolean markAllNonSystem = prefs.getBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false);
        String defaultLevel = prefs.getString("PROTECTION_LEVEL", "STANDARD");
        if (defaultLevel == null || defaultLevel.trim().length() == 0) defaultLevel = "STANDARD";
        WhiteListRuleType globalType = WhiteListRuleType.appDefaults;
        String storedType = prefs.getString("GLOBAL_CONTROL_BACKGROUND_CONNECTIONS_FOR_ALL_APPS", null);
        for (WhiteListRuleType type : WhiteListRuleType.values()) {
            if (type.toString().equals(storedType)) globalType = type;
        }

        // The system apps the user (or mark-all) chose to monitor are recorded as Non_System.
        Set<String> monitoredSystemApps = new HashSet<>();
        Set<String> profileMatchedByPackage = new HashSet<>();
        Set<String> whiteListedApps = new HashSet<>();
        Set<String> vipApps = new HashSet<>();
        try {
            AppProfileDatabaseHelper profileHelper = AppProfileDatabaseHelper.getHelper(context);
            for (AppByOsCategory category : profileHelper.getAppByOsUserCategoryDao().queryForAll()) {
                if (AppCategory.Non_System.equals(category.getAppliedCategory()))
                    monitoredSystemApps.add(category.getPackageName());
            }
            for (AppProfileRule profileRule : profileHelper.getAppProfileRuleDao().queryBuilder().where()
                    .eq("profile_rule_applied_under", ProfileRuleAppliedUnder.Package_Only_Matched).query()) {
                profileMatchedByPackage.add(profileRule.getPackageName());
            }
            DataSaverDatabaseHelper dataSaverHelper = DataSaverDatabaseHelper.getHelper(context);
            for (UserDataSaverPreferencesEntity entity : dataSaverHelper.getUserDataSaverPreferencesEntityDao().queryForAll()) {
                if (UserDataSaverRuleStatus.WHITELISTED_BY_USER.equals(entity.getUserDataSaverRuleStatus())
                        || UserDataSaverRuleStatus.WHITELISTED_BY_APP.equals(entity.getUserDataSaverRuleStatus()))
                    whiteListedApps.add(entity.getPackageName());
            }
            if (loadVipSelection) {
                for (VipSelectedAppEntity slot : dataSaverHelper.getVipSelectedAppEntityDao().queryForAll()) {
                    if (VipSlotStatus.Filled.equals(slot.getVipSlotStatus())) vipApps.add(slot.getPackageName());
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        List<PackageInfo> packages = getPackages(context);
        Map<Integer, List<String>> packagesByUid = new HashMap<>();
        for (PackageInfo info : packages) {
            List<String> sharing = packagesByUid.get(info.applicationInfo.uid);
            if (sharing == null) {
                sharing = new ArrayList<>();
                packagesByUid.put(info.applicationInfo.uid, sharing);
            }
            sharing.add(info.packageName);
        }

        List<String> placeHolders = Arrays.asList(PLACE_HOLDER_PACKAGES);
        PackageManager pm = context.getPackageManager();
        ArrayList<Rule> listRules = new ArrayList<>();
        for (PackageInfo info : packages) {
            boolean placeHolder = placeHolders.contains(info.packageName);
            boolean osSystem = (info.applicationInfo.flags
                    & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
            boolean system = placeHolder || (osSystem && !markAllNonSystem
                    && !monitoredSystemApps.contains(info.packageName));
            List<String> permissions = info.requestedPermissions == null
                    ? Collections.<String>emptyList() : Arrays.asList(info.requestedPermissions);
            if (!all && (system || !permissions.contains(Manifest.permission.INTERNET)
                    || info.packageName.equals(context.getPackageName())))
                continue;

            Rule rule = new Rule();
            int uid = info.applicationInfo.uid;
            rule.info = info;
            rule.name = getLabel(info, pm);
            rule.system = system;
            rule.userModified = userSystem.contains(info.packageName);
            rule.ruleUpdatedByUser = prefs.getBoolean("USER_UPDATED_RULE_" + uid, false);
            rule.appProfileMatchesByPackageOnly = profileMatchedByPackage.contains(info.packageName);

            rule.wifi_blocked = wifi.getBoolean(info.packageName, rule.wifi_default);
            rule.other_blocked = other.getBoolean(info.packageName, rule.other_default);
            rule.screen_wifi = screenWifi.getBoolean(info.packageName, rule.screen_wifi_default);
            rule.screen_other = screenOther.getBoolean(info.packageName, rule.screen_other_default);
            rule.roaming = roaming.getBoolean(info.packageName, rule.roaming_default);
            rule.apply = apply.getBoolean(info.packageName, true);
            rule.notify = notify.getBoolean(info.packageName, true);
            rule.block_internet = prefs.getBoolean("APP_BLOCK_INTERNET_" + uid, false);

            rule.app_level_protection_default = defaultLevel;
            String level = prefs.getString("APP_PROTECTION_LEVEL_" + uid, defaultLevel);
            rule.app_level_protection = (level == null || level.trim().length() == 0) ? defaultLevel : level;

            rule.whiteListed = whiteListedApps.contains(info.packageName);
            rule.globalWhiteListRuleType = globalType;
            rule.vip_selected = vipApps.contains(info.packageName);

            for (int i = 0; i < permissions.size(); i++) {
                String permission = permissions.get(i);
                if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)
                        || Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) {
                    rule.hasLocationPermissions = true;
                    if (info.requestedPermissionsFlags != null
                            && (info.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0)
                        rule.locationPermissionEnabled = true;
                }
            }

            List<String> related = new ArrayList<>(packagesByUid.get(uid));
            related.remove(info.packageName);
            rule.related = related.toArray(new String[0]);

            if (!all) {
                rule.intent = pm.getLaunchIntentForPackage(info.packageName);
                rule.app_risk_level = RMHelper.calculateRiskLevelForApp(context, info);
            }
            rule.updateChanged(context);
            listRules.add(rule);
        }

        Collections.sort(listRules, (first, second) -> String.CASE_INSENSITIVE_ORDER.compare(first.name, second.name));
        return listRules;
    }

    /**
     * Drops the cached package list and labels, so the next getRules sees installs, updates and
     * removals.
     */
    public static synchronized void clearCache(Context context) {
        cachePackageInfo = null;
        cacheLabel.clear();
    }

    private static synchronized List<PackageInfo> getPackages(Context context) {
        if (cachePackageInfo == null) {
            List<PackageInfo> packages = new ArrayList<>(
                    context.getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS));
            for (int i = 0; i < PLACE_HOLDER_PACKAGES.length; i++) {
                PackageInfo placeHolder = new PackageInfo();
                placeHolder.packageName = PLACE_HOLDER_PACKAGES[i];
                placeHolder.applicationInfo = new ApplicationInfo();
                placeHolder.applicationInfo.packageName = PLACE_HOLDER_PACKAGES[i];
                placeHolder.applicationInfo.uid = PLACE_HOLDER_UIDS[i];
                placeHolder.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
                packages.add(placeHolder);
            }
            cachePackageInfo = packages;
        }
        return cachePackageInfo;
    }

    private static synchronized String getLabel(PackageInfo info, PackageManager pm) {
        String label = cacheLabel.get(info.packageName);
        if (label == null) {
            // Without a label of its own (the pseudo packages) this is the package name.
            label = pm.getApplicationLabel(info.applicationInfo).toString();
            cacheLabel.put(info.packageName, label);
        }
        return label;
    }

    /**
     * Stores the rule's network flags in the per-package files (a value equal to its default is
     * removed), copies them to the related packages found in listRule and stores those too. The
     * root call works on a copy of listRule, cancels the app's notification (id = uid) and reloads
     * the blocker once. The protection level and the per-uid keys are the callers' to store.
     */
    public static void updateRule(Context context, Rule rule, boolean root, List<Rule> listRule) {
        SharedPreferences wifi = context.getSharedPreferences("wifi", Context.MODE_PRIVATE);
        SharedPreferences other = context.getSharedPreferences("other", Context.MODE_PRIVATE);
        SharedPreferences apply = context.getSharedPreferences("apply", Context.MODE_PRIVATE);
        SharedPreferences screenWifi = context.getSharedPreferences("screen_wifi", Context.MODE_PRIVATE);
        SharedPreferences screenOther = context.getSharedPreferences("screen_other", Context.MODE_PRIVATE);
        SharedPreferences roaming = context.getSharedPreferences("roaming", Context.MODE_PRIVATE);
        SharedPreferences notify = context.getSharedPreferences("notify", Context.MODE_PRIVATE);
        String packageName = rule.info.packageName;

        store(wifi, packageName, rule.wifi_blocked, rule.wifi_default);
        store(other, packageName, rule.other_blocked, rule.other_default);
        store(apply, packageName, rule.apply, true);
        store(screenWifi, packageName, rule.screen_wifi, rule.screen_wifi_default);
        store(screenOther, packageName, rule.screen_other, rule.screen_other_default);
        store(roaming, packageName, rule.roaming, rule.roaming_default);
        store(notify, packageName, rule.notify, true);
        rule.updateChanged(context);

        List<Rule> listModified = new ArrayList<>();
        if (listRule != null) {
            for (String related : rule.related) {
                for (Rule relatedRule : listRule) {
                    if (relatedRule != rule && relatedRule.info.packageName.equals(related)) {
                        relatedRule.wifi_blocked = rule.wifi_blocked;
                        relatedRule.other_blocked = rule.other_blocked;
                        relatedRule.apply = rule.apply;
                        relatedRule.screen_wifi = rule.screen_wifi;
                        relatedRule.screen_other = rule.screen_other;
                        relatedRule.roaming = rule.roaming;
                        relatedRule.notify = rule.notify;
                        listModified.add(relatedRule);
                    }
                }
            }
            // Rules already written leave the (copied) list, so packages relating to each other
            // are written once.
            if (root) listRule = new ArrayList<>(listRule);
            listRule.remove(rule);
            listRule.removeAll(listModified);
            for (Rule modified : listModified) updateRule(context, modified, false, listRule);
        }

        if (root) {
            NotificationManagerCompat.from(context).cancel(rule.info.applicationInfo.uid);
            BlockerService.reload("rule changed", context, Rule.class.getSimpleName());
        }
    }

    private static void store(SharedPreferences file, String packageName, boolean value, boolean defaultValue) {
        if (value == defaultValue)
            file.edit().remove(packageName).apply();
        else
            file.edit().putBoolean(packageName, value).apply();
    }

    /**
     * Recomputes changed: whether any setting of the app differs from its default (network
     * flags, apply, notify, internet block, or a protection level of its own).
     */
    public void updateChanged(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int uid = info.applicationInfo.uid;
        changed = wifi_blocked != wifi_default || other_blocked != other_default
                || screen_wifi != screen_wifi_default || screen_other != screen_other_default
                || roaming != roaming_default || !apply || !notify
                || prefs.getBoolean("APP_BLOCK_INTERNET_" + uid, false)
                || (prefs.contains("APP_PROTECTION_LEVEL_" + uid)
                && !prefs.getString("APP_PROTECTION_LEVEL_" + uid, "").equals(app_level_protection_default));
    }
}
