/*
 * Marks or unmarks every stored app-category row at once. It loads all AppByOsCategory rows
 * through the DAO, sets on each the applied category, the update time, System as updater and
 * modifier, and the operation source, then writes the row back. A true toggle maps to Non_System
 * with UnMarkAll, and false maps to System with MarkAll. A SQLException stops the loop and only
 * prints a stack trace, so rows already written stay changed.
 */
package com.quavitec.privacy.helpers.resource;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.quavitec.intelligent.privacy.sentinel.enums.appcategory.LastOperationSource;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileUser;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.AppCategory;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appcategory.AppByOsCategory;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;

public class SystemAppsHelper {
    public final static String TAG = "SystemApps.Helper";

    public static void toggleAllSystemApps(Context context, boolean toggle, String placeHolder) {
        try {
            Dao<AppByOsCategory, Integer> appByOsUserCategoryDao = AppProfileDatabaseHelper.getHelper(context)
                    .getAppByOsUserCategoryDao();
            QueryBuilder<AppByOsCategory, Integer> queryBuilder = appByOsUserCategoryDao.queryBuilder();
            // A query builder with no where clause returns every row of the table.
            List<AppByOsCategory> appByOsCategories = queryBuilder.query();
            for (AppByOsCategory appByOsCategory : appByOsCategories) {
                final AppCategory category;
                category = toggle ? AppCategory.Non_System : AppCategory.System;
                appByOsCategory.setAppliedCategory(category);
                // Each row reads its own Calendar time, so timestamps can differ slightly across
                // rows.
                appByOsCategory.setUpdatedDate(Calendar.getInstance().getTime());
                appByOsCategory.setUpdatedBy(ProfileUser.System);
                appByOsCategory.setLastModifier(ProfileUser.System);
                if (toggle)
                    appByOsCategory.setLastOperationSource(LastOperationSource.UnMarkAll);
                else
                    appByOsCategory.setLastOperationSource(LastOperationSource.MarkAll);
                appByOsUserCategoryDao.update(appByOsCategory);
            }
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }
}
