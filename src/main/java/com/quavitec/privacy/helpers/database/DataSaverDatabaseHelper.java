/*
 * Builds and serves the "DataSaver" SQLite database through ORMLite, at schema version 4. A shared
 * instance from getHelper hands out lazily cached Dao objects for five entity tables. onCreate
 * makes all five tables and seeds them with a global setting of ESSENTIAL, one unfilled row per
 * VipAppSlot value, and whitelist rows for a fixed package list. It also adds single id-1 rows for
 * the max-turned-off flag and the customize consent flag, both false. onUpgrade adds the tables
 * and seed rows introduced after version 1, and SQLException failures are printed, not rethrown.
 */
package com.quavitec.privacy.helpers.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.quavitec.privacy.constants.FirewallConstants;
import com.quavitec.privacy.enums.datasaver.UserDataSaverRuleStatus;
import com.quavitec.privacy.enums.datasaver.UserGlobalWhiteListSettingStatus;
import com.quavitec.privacy.enums.vip.VipAppSlot;
import com.quavitec.privacy.enums.vip.VipSlotStatus;
import com.quavitec.privacy.models.datasaver.MaxTurnedOffEntity;
import com.quavitec.privacy.models.datasaver.UserConsentToCustomizeAppSettings;
import com.quavitec.privacy.models.datasaver.UserDataSaverPreferencesEntity;
import com.quavitec.privacy.models.datasaver.UserGlobalDataSaverSettingsEntity;
import com.quavitec.privacy.models.datasaver.VipSelectedAppEntity;

import java.sql.SQLException;

public class DataSaverDatabaseHelper extends OrmLiteSqliteOpenHelper {
    public static final String databaseName = "DataSaver";
    public final String TAG = DataSaverDatabaseHelper.class.getSimpleName();
    public final static int databaseVersion = 4;
    public Dao<UserDataSaverPreferencesEntity, Integer> userDataSaverPreferencesDao;
    public Dao<UserGlobalDataSaverSettingsEntity, Integer> userGlobalWhiteListSettingsDao;
    public Dao<VipSelectedAppEntity, Integer> vipSelectedAppEntityDao;
    public Dao<MaxTurnedOffEntity, Integer> maxTurnedOffEntityDao;
    public Dao<UserConsentToCustomizeAppSettings, Integer>  userConsentToCustomizeAppSettingsDao;
    public static DataSaverDatabaseHelper instance;

    public DataSaverDatabaseHelper(Context applicationContext) {
        super(applicationContext, databaseName, null, databaseVersion);
    }

    /**
     * Returns one shared helper. Only the first call's context reaches the constructor; later
     * arguments are ignored.
     */
    public static synchronized DataSaverDatabaseHelper getHelper(Context applicationContext) {
        if (instance == null)
            instance = new DataSaverDatabaseHelper(applicationContext);

        return instance;
    }

    @Override
    public void close() {
        super.close();
        // Clears all five cached Daos so each getter calls getDao again on next use after closing.
        userDataSaverPreferencesDao = null;
        userGlobalWhiteListSettingsDao = null;
        vipSelectedAppEntityDao = null;
        maxTurnedOffEntityDao = null;
        userConsentToCustomizeAppSettingsDao = null;
    }

    /**
     * Each getter fetches its Dao from ORMLite only while the field is null and then caches it.
     * onCreate, onUpgrade and the whitelist helper all reach the Daos through these getters.
     */
    public Dao<MaxTurnedOffEntity, Integer> getMaxTurnedOffEntityDao() throws SQLException {
        if (maxTurnedOffEntityDao == null)
            maxTurnedOffEntityDao = getDao(MaxTurnedOffEntity.class);

        return maxTurnedOffEntityDao;
    }

    public Dao<UserConsentToCustomizeAppSettings, Integer> getUserConsentToCustomizeAppSettingsDao() throws SQLException {
        if (userConsentToCustomizeAppSettingsDao == null)
            userConsentToCustomizeAppSettingsDao = getDao(UserConsentToCustomizeAppSettings.class);

        return userConsentToCustomizeAppSettingsDao;
    }

    public Dao<UserDataSaverPreferencesEntity, Integer> getUserDataSaverPreferencesEntityDao() throws SQLException {
        if (userDataSaverPreferencesDao == null)
            userDataSaverPreferencesDao = getDao(UserDataSaverPreferencesEntity.class);
        return userDataSaverPreferencesDao;
    }

    public Dao<UserGlobalDataSaverSettingsEntity, Integer> getUserGlobalDataSaverSettingsEntityDao() throws SQLException {
        if (userGlobalWhiteListSettingsDao == null)
            userGlobalWhiteListSettingsDao = getDao(UserGlobalDataSaverSettingsEntity.class);

        return userGlobalWhiteListSettingsDao;
    }

    public Dao<VipSelectedAppEntity, Integer> getVipSelectedAppEntityDao() throws SQLException {
        if (vipSelectedAppEntityDao == null)
            vipSelectedAppEntityDao = getDao(VipSelectedAppEntity.class);

        return vipSelectedAppEntityDao;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {

            // All five tables are created before any row is inserted, since the seeding below
            // writes to several of them.
            TableUtils.createTable(connectionSource, UserDataSaverPreferencesEntity.class);

            TableUtils.createTable(connectionSource, UserGlobalDataSaverSettingsEntity.class);

            TableUtils.createTable(connectionSource, VipSelectedAppEntity.class);

            TableUtils.createTable(connectionSource, MaxTurnedOffEntity.class);

            TableUtils.createTable(connectionSource, UserConsentToCustomizeAppSettings.class);

            UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntity = new UserGlobalDataSaverSettingsEntity();

            // A new database starts with one global settings row set to ESSENTIAL.
            userGlobalDataSaverSettingsEntity.setUserGlobalWhiteListSettingStatus(UserGlobalWhiteListSettingStatus.ESSENTIAL);

            getUserGlobalDataSaverSettingsEntityDao().create(userGlobalDataSaverSettingsEntity);

            Dao<VipSelectedAppEntity, Integer> vipSelectedAppEntityDao = getVipSelectedAppEntityDao();

            // Slot ids start at 1 and follow the enum's declaration order, so three constants
            // would get ids 1, 2 and 3. Each slot starts as Not_Filled with icon id -1 and its
            // constant's package name, and the constant's toString becomes the app name.
            int counter = 0;
            for (VipAppSlot vipAppSlot : VipAppSlot.values()) {
                VipSelectedAppEntity vipSelectedAppEntity = new VipSelectedAppEntity();
                vipSelectedAppEntity.setVipSlotId(++counter);
                vipSelectedAppEntity.setPackageName(vipAppSlot.getPackageName());
                vipSelectedAppEntity.setAppName(vipAppSlot.toString());
                vipSelectedAppEntity.setIconId(-1);
                vipSelectedAppEntity.setVipSlotStatus(VipSlotStatus.Not_Filled);

                vipSelectedAppEntityDao.create(vipSelectedAppEntity);
            }

            // Shared with onUpgrade so new and upgraded databases receive the same whitelist rows.
            applyDefaultWhiteListForCoreSystemApps();

            Dao<MaxTurnedOffEntity, Integer> maxTurnedOffEntityDao = getMaxTurnedOffEntityDao();

            MaxTurnedOffEntity maxTurnedOffEntity = new MaxTurnedOffEntity();
            // A fixed id of 1 lets the createIfNotExists call in onUpgrade recognise this row if
            // it already exists.
            maxTurnedOffEntity.setId(1);
            maxTurnedOffEntity.setMaxTurnedOff(false);

            maxTurnedOffEntityDao.create(maxTurnedOffEntity);

            Dao<UserConsentToCustomizeAppSettings, Integer>  userConsentToCustomizeAppSettingsDao = getUserConsentToCustomizeAppSettingsDao();

            UserConsentToCustomizeAppSettings userConsentToCustomizeAppSettings = new UserConsentToCustomizeAppSettings();
            // The consent flag uses the same single-row, id-1 layout and starts as not
            // customizable.
            userConsentToCustomizeAppSettings.setId(1);
            userConsentToCustomizeAppSettings.setCustomizable(false);

            userConsentToCustomizeAppSettingsDao.create(userConsentToCustomizeAppSettings);

        } catch (SQLException exception) {
            // A SQLException stops seeding at the failing step and is only printed, so later
            // tables may be left empty.
            exception.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {

        // The steps test newVersion rather than oldVersion, so any upgrade to version 4 runs all
        // three blocks. The two later blocks use create-if-not-exists forms for their tables and
        // id-1 rows, which skip whatever already exists.
        if (newVersion > 1) {
            applyDefaultWhiteListForCoreSystemApps();
        }

        if (newVersion > 2) {
            try {
                // Version 3 added this table; createTableIfNotExists leaves an existing one
                // untouched.
                TableUtils.createTableIfNotExists(connectionSource, MaxTurnedOffEntity.class);

                Dao<MaxTurnedOffEntity, Integer> maxTurnedOffEntityDao = getMaxTurnedOffEntityDao();

                MaxTurnedOffEntity maxTurnedOffEntity = new MaxTurnedOffEntity();
                maxTurnedOffEntity.setId(1);
                maxTurnedOffEntity.setMaxTurnedOff(false);

                // ORMLite's createIfNotExists inserts only when no row with id 1 is found, so an
                // existing flag keeps its value.
                maxTurnedOffEntityDao.createIfNotExists(maxTurnedOffEntity);

            } catch (SQLException exception) {
                exception.printStackTrace();
            }
        }

        if (newVersion > 3) {
            try {
                // Version 4 added the consent table, seeded the same way with id 1 and false.
                TableUtils.createTableIfNotExists(connectionSource, UserConsentToCustomizeAppSettings.class);

                Dao<UserConsentToCustomizeAppSettings, Integer>  userConsentToCustomizeAppSettingsDao = getUserConsentToCustomizeAppSettingsDao();

                UserConsentToCustomizeAppSettings userConsentToCustomizeAppSettings = new UserConsentToCustomizeAppSettings();
                userConsentToCustomizeAppSettings.setId(1);
                userConsentToCustomizeAppSettings.setCustomizable(false);

                userConsentToCustomizeAppSettingsDao.createIfNotExists(userConsentToCustomizeAppSettings);

            } catch (SQLException exception) {
                exception.printStackTrace();
            }
        }

    }

    /**
     * Writes one WHITELISTED_BY_APP preference per package in
     * FirewallConstants.PACKAGES_ALLOWED_TO_ACCESS_INTERNET_ALL_TIMES. It runs from onCreate and
     * from every upgrade to a version above 1.
     */
    private void applyDefaultWhiteListForCoreSystemApps() {
        try {
            String[] packageNames = FirewallConstants.PACKAGES_ALLOWED_TO_ACCESS_INTERNET_ALL_TIMES;

            Dao<UserDataSaverPreferencesEntity, Integer> userDataSaverPreferencesEntityDao = getUserDataSaverPreferencesEntityDao();

            for (String packageName : packageNames) {
                UserDataSaverPreferencesEntity userDataSaverPreferencesEntity = new UserDataSaverPreferencesEntity();
                userDataSaverPreferencesEntity.setPackageName(packageName);
                userDataSaverPreferencesEntity.setUserDataSaverRuleStatus(UserDataSaverRuleStatus.WHITELISTED_BY_APP);

                userDataSaverPreferencesEntityDao.createIfNotExists(userDataSaverPreferencesEntity);
            }

        } catch (SQLException exception) {
            // A SQLException ends the loop early and is printed, so packages after the failing one
            // get no row.
            exception.printStackTrace();
        }
    }
}
