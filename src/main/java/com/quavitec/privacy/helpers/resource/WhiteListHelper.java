package com.quavitec.privacy.helpers.resource;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.BackgroundDataAllow;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileUser;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileRule;
import com.quavitec.privacy.enums.datasaver.UserDataSaverRuleStatus;
import com.quavitec.privacy.enums.datasaver.WhiteListRuleType;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.models.datasaver.UserDataSaverPreferencesEntity;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * Global background-data (data saver whitelist) choices of the data tab, written into each shown
 * app's UserDataSaverPreferencesEntity, which the blocker reads in Essential mode.
 */
public class WhiteListHelper {

    /**
     * markAsWhitelist whitelists and markAsBlacklist blacklists every app the data tab shows, as
     * the user's choice; appDefaults puts each back to its profile default (see
     * resetGlobalWhiteListRulesToAppDefaults).
     */
    public static void applyWhiteListRulesByTypeToAllAppsShownInDataTab(Context context, WhiteListRuleType type) {
        try {
            Dao<UserDataSaverPreferencesEntity, Integer> preferencesDao =
                    DataSaverDatabaseHelper.getHelper(context).getUserDataSaverPreferencesEntityDao();
            Dao<AppProfileRule, Integer> profileDao = AppProfileDatabaseHelper.getHelper(context).getAppProfileRuleDao();
            List<String> placeHolders = Arrays.asList(Rule.PLACE_HOLDER_PACKAGES);
            for (Rule rule : Rule.getRules(false, context, false)) {
                String packageName = rule.info.packageName;
                if (placeHolders.contains(packageName)) continue;
                UserDataSaverRuleStatus status;
                ProfileUser changedBy;
                if (WhiteListRuleType.markAsWhitelist.equals(type)) {
                    status = UserDataSaverRuleStatus.WHITELISTED_BY_USER;
                    changedBy = ProfileUser.User;
                } else if (WhiteListRuleType.markAsBlacklist.equals(type)) {
                    status = UserDataSaverRuleStatus.BLACKLISTED_BY_APP;
                    changedBy = ProfileUser.User;
                } else {
                    // Profile default: background data NO blacklists; YES, NA or no profile row
                    // whitelists.
                    AppProfileRule profileRule = profileDao.queryBuilder().where()
                            .eq("package_name", packageName).and().isNull("version_name").queryForFirst();
                    boolean blacklisted = profileRule != null
                            && BackgroundDataAllow.NO.equals(profileRule.getBackgroundDataAllow());
                    status = blacklisted ? UserDataSaverRuleStatus.BLACKLISTED_BY_APP
                            : UserDataSaverRuleStatus.WHITELISTED_BY_APP;
                    changedBy = ProfileUser.System;
                }
                UserDataSaverPreferencesEntity entity = preferencesDao.queryBuilder().where()
                        .eq("packageName", packageName).queryForFirst();
                if (entity == null) {
                    entity = new UserDataSaverPreferencesEntity();
                    entity.setPackageName(packageName);
                    entity.setCreatedBy(changedBy);
                    entity.setCreatedDate(Calendar.getInstance().getTime());
                    entity.setUserDataSaverRuleStatus(status);
                    preferencesDao.create(entity);
                } else {
                    // A reset also clears a creation by the user, which profile updates would
                    // otherwise keep skipping.
                    if (ProfileUser.System.equals(changedBy)) entity.setCreatedBy(changedBy);
                    entity.setUserDataSaverRuleStatus(status);
                    entity.setUpdatedBy(changedBy);
                    entity.setUpdatedDate(Calendar.getInstance().getTime());
                    preferencesDao.update(entity);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Every app the data tab shows gets its profile's background-data default back, recorded as
     * made by the system so later profile updates manage it again.
     */
    public static void resetGlobalWhiteListRulesToAppDefaults(Context context) {
        applyWhiteListRulesByTypeToAllAppsShownInDataTab(context, WhiteListRuleType.appDefaults);
    }
}
