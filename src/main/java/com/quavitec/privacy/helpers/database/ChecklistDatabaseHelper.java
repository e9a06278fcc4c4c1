/*
 * Builds and serves the "Checklist" SQLite database through ORMLite. A shared instance from
 * getHelper hands out cached Dao objects for checklist items and versions. When the database file
 * is first created, onCreate makes both tables and reads a bundled JSON resource with Gson. It
 * stores the resource's version as one row and copies its items in, keeping only the Data Saver
 * entry that fits the running Android release. Schema version 1 has no upgrade steps.
 */
package com.quavitec.privacy.helpers.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.JSONResourceReader;
import com.quavitec.privacy.R;
import com.quavitec.privacy.models.checklist.ChecklistItem;
import com.quavitec.privacy.models.checklist.ChecklistVersion;
import com.quavitec.privacy.models.containers.ChecklistItems;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicReference;

public class ChecklistDatabaseHelper extends OrmLiteSqliteOpenHelper {
    public static final String databaseName = "Checklist";
    public final String TAG = ChecklistDatabaseHelper.class.getSimpleName();
    public final static int databaseVersion = 1;
    /**
     * Holds the context given to the constructor; onCreate reads the raw JSON resource through it.
     */
    public AtomicReference<Context> context;
    public Dao<ChecklistItem, Integer> checklistItemDao;
    public Dao<ChecklistVersion, Integer> checklistVersionDao;
    public static ChecklistDatabaseHelper instance;

    public ChecklistDatabaseHelper(Context applicationContext) {
        super(applicationContext, databaseName, null, databaseVersion);
        context = new AtomicReference<>();
        context.set(applicationContext);
    }

    /**
     * Returns one shared helper. Only the first call's context is used; later arguments are
     * ignored once instance is set.
     */
    public static synchronized ChecklistDatabaseHelper getHelper(Context applicationContext) {
        if (instance == null)
            instance = new ChecklistDatabaseHelper(applicationContext);

        return instance;
    }

    @Override
    public void close() {
        super.close();
        // Clears the cached item Dao so getChecklistItemDao asks ORMLite for a fresh one after the
        // helper is closed.
        checklistItemDao = null;
    }

    /**
     * @return The checklist item Dao.
     * @throws SQLException
     */
    public Dao<ChecklistItem, Integer> getChecklistItemDao() throws SQLException {
        // Fetches the Dao from ORMLite only while the field is null, then caches it.
        if (checklistItemDao == null)
            checklistItemDao = getDao(ChecklistItem.class);

        return checklistItemDao;
    }

    public Dao<ChecklistVersion, Integer> getChecklistVersionDao() throws SQLException {
        if (checklistVersionDao == null)
            checklistVersionDao = getDao(ChecklistVersion.class);

        return checklistVersionDao;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, ChecklistItem.class);
            TableUtils.createTable(connectionSource, ChecklistVersion.class);

            // These getters also fill the cached fields, so later callers reuse the same Dao
            // objects.
            Dao<ChecklistItem, Integer> checklistItemDao = getChecklistItemDao();

            Dao<ChecklistVersion, Integer> checklistVersionDao = getChecklistVersionDao();

            JSONResourceReader jsonResourceReader = new JSONResourceReader(context.get().getResources(), R.raw.checklist_items);

            String json = jsonResourceReader.getJson();

            Gson gson = new Gson();
            // Parse the string and convert it to "ChecklistItems" object
            ChecklistItems checklistItems = gson.fromJson(json, ChecklistItems.class);

            // Create the checklist version in the db;
            ChecklistVersion checklistVersion = new ChecklistVersion();
            // Set the version value;
            checklistVersion.setVersion(checklistItems.getVersion());

            // Each newly created database gets one version row, taken from the JSON's version
            // value.
            checklistVersionDao.create(checklistVersion);

            for (ChecklistItem checklistItem : checklistItems.getChecklistItems()) {
                // The minSdkVersion decides which entry with this title is kept. On API 26 only an
                // entry marked 24 is stored, and on API 30 only one marked 28. An entry with this
                // title and any other minSdkVersion is never stored.
                if ("Enable Data Saver".equals(checklistItem.getTitle())) {
                    if (checklistItem.getMinSdkVersion() == 28) {
                        if (Build.VERSION.SDK_INT >= 28)
                            checklistItemDao.create(checklistItem);
                    } else if (checklistItem.getMinSdkVersion() == 24) {
                        if (Build.VERSION.SDK_INT >= 24 && Build.VERSION.SDK_INT < 28)
                            checklistItemDao.create(checklistItem);
                    }
                } else {
                    checklistItemDao.create(checklistItem);
                }
            }
        } catch (SQLException exception) {
            // Only SQLException is caught. It is printed and swallowed, so a failure midway leaves
            // the tables partly filled.
            exception.printStackTrace();
        }
    }

    /**
     * Version 1 is the only schema version, so there is nothing to migrate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int i, int i1) {
        // no op
    }
}
