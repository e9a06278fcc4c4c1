/*
 * ORMLite helper for the SQLite database "AppSentry", which stores overlay control, suspicious app
 * and UI loop event records. It uses the same pattern as the profile helper: one shared instance
 * from getHelper, and lazily cached DAOs that close() resets. onCreate builds the three tables and
 * then asks SentinelHelper to run the bootStrapSuspiciousApps command on a worker. A table
 * creation failure is rethrown as a RuntimeException, so the bootstrap job never starts on a
 * partly built schema.
 */
package com.quavitec.intelligent.privacy.sentinel.helpers.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.SentinelWorkerCommand;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OffenderUILoopEvents;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayControlCenter;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.SuspiciousApp;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicReference;

public class AppSentryDatabaseHelper extends OrmLiteSqliteOpenHelper {
    public static final String DATABASE_NAME = "AppSentry";
    public static final int DATABASE_VERSION = 2;
    /**
     * Set once by getHelper; later Context arguments have no effect.
     */
    public static AppSentryDatabaseHelper instance = null;
    public final String TAG = AppSentryDatabaseHelper.class.getSimpleName();
    // the DAO objects used to access the app sentry tables
    public Dao<OverlayControlCenter, Integer> overlayControlCenterDao = null;
    public Dao<SuspiciousApp, Integer> suspiciousAppDao = null;
    public Dao<OffenderUILoopEvents, Integer> offenderUILoopEventsDao = null;
    /**
     * Context kept for onCreate, which SQLiteOpenHelper calls only on the first open of a new
     * database file, not at construction.
     */
    public AtomicReference<Context> contextReference;

    public AppSentryDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        contextReference = new AtomicReference<>();
        contextReference.set(context);
    }

    /**
     * Synchronized so the first concurrent callers cannot build two helpers over the same
     * database.
     */
    public static synchronized AppSentryDatabaseHelper getHelper(Context context) {
        if (instance == null) {
            instance = new AppSentryDatabaseHelper(context);
        }
        return instance;
    }

    /**
     * Clears the cached DAOs after closing, so the getters obtain fresh ones on their next call.
     */
    @Override
    public void close() {
        super.close();
        overlayControlCenterDao = null;
        suspiciousAppDao = null;
        offenderUILoopEventsDao = null;
    }

    /**
     * Creates the DAO on first request and reuses it afterwards. It is not synchronized, so
     * concurrent first calls may each call getDao.
     */
    public Dao<OffenderUILoopEvents, Integer> getOffenderUILoopEventsDao() throws SQLException {
        if (offenderUILoopEventsDao == null) {
            offenderUILoopEventsDao = getDao(OffenderUILoopEvents.class);
        }
        return offenderUILoopEventsDao;
    }

    public Dao<OverlayControlCenter, Integer> getOverlayControlCenterDao() throws SQLException {
        if (overlayControlCenterDao == null) {
            overlayControlCenterDao = getDao(OverlayControlCenter.class);
        }
        return overlayControlCenterDao;
    }

    public Dao<SuspiciousApp, Integer> getSuspiciousAppDao() throws SQLException {
        if (suspiciousAppDao == null) {
            suspiciousAppDao = getDao(SuspiciousApp.class);
        }
        return suspiciousAppDao;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, OverlayControlCenter.class);
            TableUtils.createTable(connectionSource, SuspiciousApp.class);
            TableUtils.createTable(connectionSource, OffenderUILoopEvents.class);
            // Runs only after all three createTable calls succeed. If any of them throws, control
            // jumps to the catch block and this line is skipped.
            SentinelHelper.runJobOnWorker(SentinelWorkerCommand.bootStrapSuspiciousApps, contextReference.get());
        } catch (SQLException e) {
            e.printStackTrace();
            // Rethrowing aborts the open, so the failure reaches the caller that opened the
            // database.
            throw new RuntimeException(e);
        }
    }

    /**
     * Empty body: moving from one version to another changes no tables.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int i, int i1) {
    }
}
