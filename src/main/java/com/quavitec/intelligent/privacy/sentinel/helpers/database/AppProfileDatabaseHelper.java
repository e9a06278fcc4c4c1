/*
 * ORMLite helper for the SQLite database "AppProfiles" that holds profile version metadata,
 * per-app rules, apply results and app categories. Callers get one shared instance through
 * getHelper and fetch DAOs through the getters, which create each DAO on first use and keep it
 * until close() clears them. When the database file is first created, onCreate builds all four
 * tables and then queues a background job with the initializeAppProfileDatabase command. onUpgrade
 * is empty, so a version change makes no schema changes.
 */
package com.quavitec.intelligent.privacy.sentinel.helpers.database;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.quavitec.intelligent.privacy.sentinel.enums.workers.AppProfileWorkerCommand;
import com.quavitec.intelligent.privacy.sentinel.models.appcategory.AppByOsCategory;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileApplyResults;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileRule;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileVersionMeta;
import com.quavitec.intelligent.privacy.sentinel.services.AppProfileInitializeDbJobIntentService;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicReference;

public class AppProfileDatabaseHelper extends OrmLiteSqliteOpenHelper {
    public static final String TAG = "Profile.Db";
    // name of the database file for profile information
    public static final String databaseName = "AppProfiles";
    // any time you make changes to your database objects, you may have to increase the database version
    public static final int databaseVersion = 1;
    /**
     * Shared instance, assigned once by getHelper and kept for the life of the process; the
     * Context passed on any later getHelper call is ignored.
     */
    public static AppProfileDatabaseHelper instance = null;
    public Dao<AppByOsCategory, Integer> appByOsUserCategoryDao = null;
    public Dao<AppProfileApplyResults, Integer> appProfileApplyResultsDao = null;
    public Dao<AppProfileRule, Integer> appProfileRuleDao = null;
    public Dao<AppProfileVersionMeta, Integer> appProfileVersionMetaDao = null;
    /**
     * Keeps the construction Context so that onCreate can use it later. SQLiteOpenHelper calls
     * onCreate only when the database is first opened, not from the constructor.
     */
    public AtomicReference<Context> context;

    public AppProfileDatabaseHelper(Context context) {
        super(context, databaseName, null, databaseVersion);
        this.context = new AtomicReference<>();
        this.context.set(context);
    }

    /**
     * Synchronized so that two threads racing on the first call cannot each build a helper. Only
     * the Context from the very first call is stored.
     */
    public static synchronized AppProfileDatabaseHelper getHelper(Context context) {
        if (instance == null) {
            instance = new AppProfileDatabaseHelper(context);
        }
        return instance;
    }

    /**
     * After the superclass closes the connection, the cached DAOs are nulled so that the next
     * getter call fetches them again through getDao.
     */
    @Override
    public void close() {
        super.close();
        appProfileVersionMetaDao = null;
        appProfileRuleDao = null;
        appProfileApplyResultsDao = null;
        appByOsUserCategoryDao = null;
    }

    /**
     * Lazy getter, also the pattern of the three getters below: the first call fetches the DAO
     * from ORMLite and caches it in the public field. It is not synchronized, so two threads may
     * both reach getDao on the first call.
     */
    public Dao<AppByOsCategory, Integer> getAppByOsUserCategoryDao() throws SQLException {
        if (appByOsUserCategoryDao == null) {
            appByOsUserCategoryDao = getDao(AppByOsCategory.class);
        }
        return appByOsUserCategoryDao;
    }

    public Dao<AppProfileApplyResults, Integer> getAppProfileApplyResultsDao() throws SQLException {
        if (appProfileApplyResultsDao == null) {
            appProfileApplyResultsDao = getDao(AppProfileApplyResults.class);
        }
        return appProfileApplyResultsDao;
    }

    public Dao<AppProfileRule, Integer> getAppProfileRuleDao() throws SQLException {
        if (appProfileRuleDao == null) {
            appProfileRuleDao = getDao(AppProfileRule.class);
        }
        return appProfileRuleDao;
    }

    public Dao<AppProfileVersionMeta, Integer> getAppProfileVersionMetaDao() throws SQLException {
        if (appProfileVersionMetaDao == null) {
            appProfileVersionMetaDao = getDao(AppProfileVersionMeta.class);
        }
        return appProfileVersionMetaDao;
    }

    /**
     * Tables are created in a fixed order. An SQLException is only printed, so the background job
     * is still queued even if some tables were not created.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, AppProfileVersionMeta.class);
            TableUtils.createTable(connectionSource, AppProfileRule.class);
            TableUtils.createTable(connectionSource, AppProfileApplyResults.class);
            TableUtils.createTable(connectionSource, AppByOsCategory.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        //this will initialize the system profile in the background
        Intent intent = new Intent(context.get(), AppProfileInitializeDbJobIntentService.class);
        // The worker receives its command as the enum constant's name in the "command" extra.
        // enqueueWork hands the intent to the job service, so initialization runs off the caller's
        // thread after onCreate returns.
        intent.putExtra("command", AppProfileWorkerCommand.initializeAppProfileDatabase.toString());
        AppProfileInitializeDbJobIntentService.enqueueWork(context.get(), intent);
    }

    /**
     * Empty, so raising databaseVersion leaves existing tables and rows exactly as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {

    }
}
