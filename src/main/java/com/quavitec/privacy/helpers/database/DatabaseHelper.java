/*
 * Stores the blocker's data in SQLite: logged packets, one access row per app and destination
 * endpoint with hit counters, a per-hit accessactivity trail, DNS answers, port forwards, daily
 * totals and a previous-day copy of access. getInstance hands out one shared helper. Queries
 * usually take the read side of the fair mLock and changing methods the write side, wrapping their
 * change in a non-exclusive transaction; returned cursors are left for the caller to close. Many
 * writes to log, access and forward post a message to a background handler, which merges bursts
 * and then calls that table's listeners. custom_flag 12, written by updateAccessReq, marks user
 * rules that the protection methods skip.
 */
package com.quavitec.privacy.helpers.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.quavitec.intelligent.privacy.sentinel.models.profile.IndividualDnsResolutionDefinition;
import com.quavitec.privacy.models.blocker.Packet;
import com.quavitec.privacy.models.blocker.ResourceRecord;
import com.quavitec.privacy.models.blocker.Usage;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * As a SQLiteOpenHelper subclass, schema creation and upgrades run when the database is first
 * opened. The instance also owns the notification thread and the lock that its queries share.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String TAG = "RedMorph.Database";
    /**
     * Used by getInstance as the database file name under the app's databases directory.
     */
    public static final String DB_NAME = "RedMorph";
    /**
     * Raising this needs a matching step in onUpgrade, which throws when its chain of steps does
     * not end on this value.
     */
    public static final int DB_VERSION = 10;

    /**
     * Message.what codes read by handleChangedNotification, one per listener list, so bursts are
     * merged separately for each table.
     */
    public static final int MSG_LOG = 1;
    public static final int MSG_ACCESS = 2;
    public static final int MSG_FORWARD = 3;

    /**
     * Static, so listeners are shared by any helper instance. Copy-on-write lists let the handler
     * thread walk a snapshot while other threads add or remove listeners.
     */
    public static final List<LogChangedListener> logChangedListeners = new CopyOnWriteArrayList<>();
    public static final List<AccessChangedListener> accessChangedListeners = new CopyOnWriteArrayList<>();
    public static final List<ForwardChangedListener> forwardChangedListeners = new CopyOnWriteArrayList<>();

    public interface AccessChangedListener {
        void onChanged();
    }

    public interface ForwardChangedListener {
        void onChanged();
    }

    public interface LogChangedListener {
        void onChanged();
    }

    /**
     * Held so that onUpgrade can reach the app's files directory.
     */
    public AtomicReference<Context> context = new AtomicReference<>();

    /**
     * The shared instance handed out by getInstance; null until its first call.
     */
    public static DatabaseHelper dbHelper = null;


    /**
     * Bound to the looper of the thread started in the constructor, so listener callbacks run
     * there and not on the thread that made the change.
     */
    public Handler handler;

    /**
     * Passes a null cursor factory and DB_VERSION to the base class. Opening is deferred until the
     * first getReadableDatabase or getWritableDatabase call, which is when onConfigure, onCreate
     * or onUpgrade run.
     */
    public DatabaseHelper(Context context, String dbfile) {
        super(context, dbfile, null, DB_VERSION);
        this.context.set(context);

        // The thread is started before its looper is read, because HandlerThread.getLooper returns
        // null for a thread that has not been started.
        HandlerThread handlerThread = new HandlerThread("DatabaseHelper");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                handleChangedNotification(msg);
            }
        };
    }

    /**
     * Left empty, so a close() call from any holder leaves the connection open for the shared
     * instance.
     */
    @Override
    public void close() {
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        // Write-ahead logging lets SQLite serve reads while a write transaction is open.
        db.enableWriteAheadLogging();
        super.onConfigure(db);
    }

    /**
     * Runs only for a brand-new database and builds the current schema directly, so no upgrade
     * step runs. access_previous_day is not created here; replicateAccessForPDSummary creates it
     * later.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createTableLog(db);
        createTableAccess(db);
        createTableDns(db);
        createTableForward(db);
        createTableAccessActivity(db);
        createTableAccessTableHistory(db);
    }

    /**
     * One row per logged packet. insertLog fills this table and cleanupLog trims it by time, which
     * idx_log_time supports.
     */
    private void createTableLog(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE log ( ID INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER DEFAULT 0, version INTEGER DEFAULT 0, protocol INTEGER DEFAULT 0, flags TEXT DEFAULT '', saddr TEXT DEFAULT '', sport INTEGER DEFAULT 0, daddr TEXT DEFAULT '', dport INTEGER DEFAULT 0, dname TEXT DEFAULT '', uid INTEGER DEFAULT 0, data TEXT DEFAULT '', allowed INTEGER DEFAULT 0, connection INTEGER DEFAULT 0, interactive INTEGER DEFAULT 0, port INTEGER DEFAULT 0);");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_log_time ON log(time)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_log_dest ON log(daddr)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_log_source ON log(saddr)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_log_uid ON log(uid)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_log_dport ON log(dport)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_log_dname ON log(dname)");
    }

    /**
     * The unique index on uid, version, protocol, daddr and dport is the key that updateAccess,
     * updateUsage and isCustomChangePresent use to find rows, so at most one row exists per app
     * and endpoint.
     */
    private void createTableAccess(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE access ( ID INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER DEFAULT 0, pkgname TEXT DEFAULT '', version INTEGER DEFAULT 0, protocol INTEGER DEFAULT 0, daddr TEXT DEFAULT '', country TEXT DEFAULT '', dport INTEGER DEFAULT 0, time INTEGER DEFAULT 0, allowed INTEGER DEFAULT 0, block INTEGER DEFAULT 0,countOfAllowedInWhiteList INTEGER DEFAULT 0, countOfAllowedInForeground INTEGER DEFAULT 0, countOfBlockedInBackground INTEGER DEFAULT 0, protection_flag INTEGER DEFAULT 0, is_blockable INTEGER DEFAULT 0, custom_flag INTEGER DEFAULT 0, sent INTEGER DEFAULT 0, received INTEGER DEFAULT 0, connections INTEGER DEFAULT 0, block_count INTEGER DEFAULT 0, allow_count INTEGER DEFAULT 0, received_count INTEGER DEFAULT 0, block_flag INTEGER DEFAULT 0);");
        db.execSQL("CREATE UNIQUE INDEX idx_access ON access(uid, version, protocol, daddr, dport)");
        db.execSQL("CREATE INDEX idx_access_daddr ON access(daddr)");
        db.execSQL("CREATE INDEX idx_access_block ON access(block)");
    }

    /**
     * Has the same endpoint columns as access but no unique key and no counters, so updateAccess
     * can append one row per packet.
     */
    private void createTableAccessActivity(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE accessactivity ( ID INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER DEFAULT 0, pkgname TEXT DEFAULT '', version INTEGER DEFAULT 0, protocol INTEGER DEFAULT 0, daddr TEXT DEFAULT '', country TEXT DEFAULT '', dport INTEGER DEFAULT 0, time INTEGER DEFAULT 0, allowed INTEGER DEFAULT 0, block INTEGER DEFAULT 0, block_flag INTEGER DEFAULT 0);");
        db.execSQL("CREATE INDEX idx_accessactivity_daddr ON accessactivity(daddr)");
        db.execSQL("CREATE INDEX idx_accessactivity_block ON accessactivity(block)");
    }

    /**
     * Each updateAccessTableHistory call adds one row. clearAccessTableHistory keeps only the rows
     * with the highest IDs.
     */
    private void createTableAccessTableHistory(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE access_table_history ( ID INTEGER PRIMARY KEY AUTOINCREMENT, trackers_count INTEGER DEFAULT 0, attacks_count INTEGER DEFAULT 0, summary_for_date INTEGER DEFAULT 0);");
    }

    /**
     * Holds the access columns except allow_count and the three countOf columns.
     * replicateAccessForPDSummary fills it with a snapshot of access.
     */
    private void createTableAccessForPD(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE access_previous_day ( ID INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER DEFAULT 0, pkgname TEXT DEFAULT '', version INTEGER DEFAULT 0, protocol INTEGER DEFAULT 0, daddr TEXT DEFAULT '', country TEXT DEFAULT '', dport INTEGER DEFAULT 0, time INTEGER DEFAULT 0, allowed INTEGER DEFAULT 0, block INTEGER DEFAULT 0,protection_flag INTEGER DEFAULT 0, is_blockable INTEGER DEFAULT 0, custom_flag INTEGER DEFAULT 0, sent INTEGER DEFAULT 0, received INTEGER DEFAULT 0, connections INTEGER DEFAULT 0, block_count INTEGER DEFAULT 0, received_count INTEGER DEFAULT 0, block_flag INTEGER DEFAULT 0);");
    }

    /**
     * The unique qname, aname and resource index lets insertDns and batchInsertDnsRecordsForQ
     * refresh the time and ttl of a known answer instead of adding a duplicate.
     */
    private void createTableDns(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE dns ( ID INTEGER PRIMARY KEY AUTOINCREMENT, time INTEGER DEFAULT 0, qname TEXT DEFAULT '', aname TEXT DEFAULT '', resource TEXT DEFAULT '', ttl INTEGER DEFAULT 0);");
        db.execSQL("CREATE UNIQUE INDEX idx_dns ON dns(qname, aname, resource)");
        db.execSQL("CREATE INDEX idx_dns_resource ON dns(resource)");
    }

    /**
     * idx_forward allows at most one forward per protocol and dport.
     */
    private void createTableForward(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE forward ( ID INTEGER PRIMARY KEY AUTOINCREMENT, protocol INTEGER DEFAULT 0, dport INTEGER DEFAULT 0, raddr TEXT DEFAULT '', rport INTEGER DEFAULT 0, ruid INTEGER DEFAULT 0);");
        db.execSQL("CREATE UNIQUE INDEX idx_forward ON forward(protocol, dport)");
    }

    /**
     * Each step runs only while oldVersion is below its target and then raises oldVersion, so the
     * steps chain in order inside one transaction, and a failure in any step rolls all of them
     * back. Starting from 5, for example: the rebuild step ends at 7, the allow_count step is
     * skipped, the tracker file is truncated to reach 9, and accessactivity is checked to reach
     * 10.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.beginTransactionNonExclusive();
        try {
            // Versions 2 and 3 only add counter and flag columns to the existing access table;
            // existing rows get the defaults.
            if (oldVersion < 2) {
                db.execSQL("ALTER TABLE access ADD COLUMN block_count INTEGER DEFAULT 0;");
                db.execSQL("ALTER TABLE access ADD COLUMN received_count INTEGER DEFAULT 0;");
                oldVersion = 2;
            }

            if (oldVersion < 3) {
                db.execSQL("ALTER TABLE access ADD COLUMN block_flag INTEGER DEFAULT 0;");
                oldVersion = 3;
            }

            if (oldVersion < 4) {
                // A renamed table keeps its indexes under their old names. They are dropped so
                // that createTableAccess can create indexes with the same names without a clash.
                db.execSQL("ALTER TABLE access RENAME TO access_original;");

                db.execSQL("DROP INDEX idx_access;");
                db.execSQL("DROP INDEX idx_access_daddr;");
                db.execSQL("DROP INDEX idx_access_block;");

                // accessactivity is first created in this step; the version 10 step creates it
                // only when it is still missing.
                createTableAccess(db);
                createTableAccessActivity(db);

                // The old protection columns are copied into protection_flag and is_blockable
                String columns = "ID, uid, pkgname, version, protocol, daddr, dport, time, allowed, block, ";
                columns += "protection_flag, is_blockable, custom_flag, sent, received, connections, ";
                columns += "block_count, received_count, block_flag";
                String sourceColumns = "ID, uid, pkgname, version, protocol, daddr, dport, time, allowed, block, ";
                sourceColumns += "highprotect_flag, lowprotect_flag, custom_flag, sent, received, connections, ";
                sourceColumns += "block_count, received_count, block_flag";
                // Rows keep their IDs. Columns of the new schema that are not listed, such as
                // country and allow_count, take their defaults.
                String query = "INSERT INTO access(" + columns + ") SELECT " + sourceColumns + " FROM access_original;";
                db.execSQL(query);

                db.execSQL("DROP TABLE access_original;");
                oldVersion = 4;
            }

            if (oldVersion < 5) {
                createTableAccessTableHistory(db);
                oldVersion = 5;
            }

            // Rebuilds access with the current createTableAccess schema and copies only the listed
            // columns. Columns that are new in that schema start at their defaults.
            if (oldVersion < 6) {
                db.execSQL("ALTER TABLE access RENAME TO access_original;");

                db.execSQL("DROP INDEX idx_access;");
                db.execSQL("DROP INDEX idx_access_daddr;");
                db.execSQL("DROP INDEX idx_access_block;");

                createTableAccess(db);

                String columns = "ID, uid, pkgname, version, protocol, daddr, dport, time, allowed, block, ";
                columns += "protection_flag, is_blockable, custom_flag, sent, received, connections, ";
                columns += "block_count, received_count, block_flag";
                String query = "INSERT INTO access(" + columns + ") SELECT " + columns + " FROM access_original;";
                db.execSQL(query);

                // The old copy is dropped only after the insert, so a failed copy aborts the
                // transaction with the original data intact.
                db.execSQL("DROP TABLE access_original;");

                // access_previous_day exists only once replicateAccessForPDSummary has run, hence
                // the check.
                if (isTableExists(db, "access_previous_day")) {
                    db.execSQL("ALTER TABLE access_previous_day RENAME TO access_pd_original;");
                    createTableAccessForPD(db);
                    columns = "ID, uid, pkgname, version, protocol, daddr, dport, time, allowed, block, ";
                    columns += "protection_flag, is_blockable, custom_flag, sent, received, connections, ";
                    columns += "block_count, received_count, block_flag";
                    String query1 = "INSERT INTO access_previous_day(" + columns + ") SELECT " + columns + " FROM access_pd_original;";
                    db.execSQL(query1);
                    db.execSQL("DROP TABLE access_pd_original;");
                }
                // The rebuilt access table already has allow_count, so the version 7 step is done.
                oldVersion = 7;
            }

            // Runs only when the upgrade started at version 6, because the rebuild step above ends
            // at 7.
            if (oldVersion < 7) {
                db.execSQL("ALTER TABLE access ADD COLUMN allow_count INTEGER DEFAULT 0;");
                oldVersion = 7;
            }

            // No step targets 8, so a database at 7 or 8 comes here. Opening a FileWriter without
            // append and closing it right away leaves tracker_list.json empty, creating it when
            // needed. An IOException is printed and the upgrade goes on.
            if (oldVersion < 9) {
                File file = new File(context.get().getFilesDir(), "tracker_list.json");
                FileWriter fileWriter = null;
                try {
                    fileWriter = new FileWriter(file, false);
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                oldVersion = 9;
            }

            if (oldVersion < 10) {
                // A database rebuilt by the version 4 step already has accessactivity, so the
                // table is created only when it is absent.
                if (!isTableExists(db, "accessactivity"))
                    createTableAccessActivity(db);
                oldVersion = 10;
            }

            // Catches a DB_VERSION increase that has no matching step. The exception is thrown
            // before setTransactionSuccessful, so nothing from this upgrade is committed.
            if (oldVersion != DB_VERSION)
                throw new IllegalArgumentException("RedMorph upgraded to " + oldVersion + " but required " + DB_VERSION);

            db.setVersion(oldVersion);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one helper. Later calls ignore their
     * context argument and return the first instance.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {

        if (dbHelper == null) {
            // The path is the parent of the files directory, then databases, then DB_NAME; it is
            // handed to the helper as the database name.
            String defaultDbFile = new File(context.getFilesDir().getParent() + "/databases/" + DB_NAME).getAbsolutePath();
            File dbFile = context.getDatabasePath(defaultDbFile);
            dbHelper = new DatabaseHelper(context, dbFile.getPath());
        }
        return dbHelper;
    }

    // Listeners
    public void addAccessChangedListener(AccessChangedListener listener) {
        // There is no duplicate check, so a listener added twice runs twice per notification.
        accessChangedListeners.add(listener);
    }

    public void removeAccessChangedListener(AccessChangedListener listener) {
        synchronized (accessChangedListeners) {
            // Removes only the first matching entry, so a listener that was added twice stays
            // registered once.
            accessChangedListeners.remove(listener);
        }
    }

    public void addForwardChangedListener(ForwardChangedListener listener) {
        forwardChangedListeners.add(listener);
    }

    public void removeForwardChangedListener(ForwardChangedListener listener) {
        forwardChangedListeners.remove(listener);
    }

    public void addLogChangedListener(LogChangedListener listener) {
        logChangedListeners.add(listener);
    }

    public void removeLogChangedListener(LogChangedListener listener) {
        logChangedListeners.remove(listener);
    }


    /**
     * Runs on the handler thread. The one-second sleep lets more notifications of the same kind
     * queue up, and removing them means a burst of writes ends in about one callback per listener.
     * For example, ten access updates within that second produce one access callback, and because
     * it fires after the sleep, listeners see all ten changes.
     */
    private void handleChangedNotification(Message message) {
        // Batch process messages
        try {
            Thread.sleep(1000);
            // Only messages with the same what are removed, so pending notices for other tables
            // still arrive.
            if (handler.hasMessages(message.what))
                handler.removeMessages(message.what);
        } catch (InterruptedException ignored) {
        }

        if (message.what == MSG_LOG) {
            // The array is a snapshot, so listeners added or removed during the callbacks do not
            // affect this round.
            Object[] listeners = logChangedListeners.toArray();
            for (Object listener : listeners) ((LogChangedListener) listener).onChanged();

        } else if (message.what == MSG_ACCESS) {
            Object[] listeners = accessChangedListeners.toArray();
            for (Object listener : listeners) ((AccessChangedListener) listener).onChanged();

        } else if (message.what == MSG_FORWARD) {
            Object[] listeners = forwardChangedListeners.toArray();
            for (Object listener : listeners) ((ForwardChangedListener) listener).onChanged();
        }
    }

    private void notifyLogChanged() {
        // obtainMessage takes a Message from the pool. Only what is set, because
        // handleChangedNotification reads nothing else.
        Message message = handler.obtainMessage();
        message.what = MSG_LOG;
        handler.sendMessage(message);
    }

    private void notifyAccessChanged() {
        Message message = handler.obtainMessage();
        message.what = MSG_ACCESS;
        handler.sendMessage(message);
    }

    private void notifyForwardChanged() {
        Message message = handler.obtainMessage();
        message.what = MSG_FORWARD;
        handler.sendMessage(message);
    }

    // Log
    public void insertLog(Packet packet, String dname, int connection, boolean interactive) {
        // The log listeners are notified only after the transaction and the lock have ended, so a
        // listener that queries sees the committed row.
        mLock.writeLock().lock();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransactionNonExclusive();
            try {
                ContentValues cv = new ContentValues();
                cv.put("time", packet.time);
                cv.put("version", packet.version);
                // Negative protocol, port and uid values are stored as NULL instead of a number;
                // for example, sport -1 leaves sport NULL, so it cannot be mistaken for port 0.
                if (packet.protocol < 0)
                    cv.putNull("protocol");
                else
                    cv.put("protocol", packet.protocol);
                cv.put("flags", packet.flags);
                cv.put("saddr", packet.saddr);
                if (packet.sport < 0)
                    cv.putNull("sport");
                else
                    cv.put("sport", packet.sport);
                cv.put("daddr", packet.daddr);
                if (packet.dport < 0)
                    cv.putNull("dport");
                else
                    cv.put("dport", packet.dport);
                if (dname == null)
                    cv.putNull("dname");
                else
                    cv.put("dname", dname);
                cv.put("data", packet.data);
                if (packet.uid < 0)
                    cv.putNull("uid");
                else
                    cv.put("uid", packet.uid);
                cv.put("allowed", packet.allowed ? 1 : 0);
                cv.put("connection", connection);
                cv.put("interactive", interactive ? 1 : 0);

                // A failed insert returns -1 instead of throwing, so the transaction still commits
                // and the listeners are still notified.
                long rowId = db.insert("log", null, cv);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            mLock.writeLock().unlock();
        }

        notifyLogChanged();
    }

    /**
     * A fair lock grants itself roughly in arrival order, so a steady stream of readers cannot
     * starve a writer. A thread that holds the write side may also take the read side, which
     * clearAccess relies on.
     */
    public ReentrantReadWriteLock mLock = new ReentrantReadWriteLock(true);

    public void cleanupLog(long time) {

        mLock.writeLock().lock();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransactionNonExclusive();
            // When the log table is absent the method returns early. The finally blocks still end
            // the empty transaction and release the lock.
            try {

                //CHECK IF THIS TABLE EXISTS
                if (!isTableExists(db, "log"))
                    return;

                // Only rows with time strictly below the cutoff are removed; a row stamped exactly
                // at the cutoff stays.
                db.delete("log", "time < ?", new String[]{Long.toString(time)});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            mLock.writeLock().unlock();
        }

        // No change notification required
    }

    public void clearLog() {
        mLock.writeLock().lock();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransactionNonExclusive();
            try {
                // A null where clause deletes every row; the empty argument array binds nothing.
                db.delete("log", null, new String[]{});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            mLock.writeLock().unlock();
        }

        notifyLogChanged();
    }


    public Cursor getAccess() {
        // Rows with block below zero are left out. Elsewhere, allowed rows are written with block
        // -1 and blocked rows with 1, while the column default is 0. The lock covers only the
        // query call, and the caller owns and closes the cursor.
        mLock.readLock().lock();
        try {
            SQLiteDatabase db = getReadableDatabase();
            return db.query("access", null, "block >= 0", null, null, null, "uid");
        } finally {
            mLock.readLock().unlock();
        }
    }

    public Cursor getAccess(int uid) {
        mLock.readLock().lock();
        try {
            SQLiteDatabase db = getReadableDatabase();

            // ID is aliased to _id because CursorAdapter requires that column. The result is the
            // 25 newest rows of the uid.
            String query = "SELECT ID AS _id, * FROM access";
            query += " WHERE uid = ?";
            query += " ORDER BY time DESC";
            query += " LIMIT 25";

            return db.rawQuery(query, new String[]{Integer.toString(uid)});
        } finally {
            mLock.readLock().unlock();
        }
    }

    public Cursor getCompleteAccess() {
        mLock.readLock().lock();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Unlike getAccess, there is no block filter: every access row is returned, ordered by
            // uid.
            return db.query("access", null, null, null, null, null, "uid");
        } finally {
            mLock.readLock().unlock();
        }
    }

    public Cursor getCompleteAccessActivty() {
        mLock.readLock().lock();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Creates accessactivity when it is missing, so an older database gives an empty
            // cursor instead of an unknown-table error.
            if (!doesTableExist(db, "accessactivity")) {
                createTableAccessActivity(db);
            }
            return db.query("accessactivity", null, null, null, null, null, "uid");
        } finally {
            mLock.readLock().unlock();
        }
    }

    public void updateDomainCountryInAccess(String tableName, String domain, String countrycode) {
        // Sets country on every row of tableName whose daddr equals domain. When tableName does
        // not exist, accessactivity is created instead and no row changes.
        mLock.writeLock().lock();

        SQLiteDatabase db = getWritableDatabase();
        try {
            if (doesTableExist(db, tableName)) {
                db.beginTransactionNonExclusive();
                ContentValues cv = new ContentValues();
                cv.put("country", countrycode);
                String[] args = {domain};

                db.update(tableName, cv, "daddr = ?", args);
                db.setTransactionSuccessful();
            } else {
                createTableAccessActivity(db);
            }
        } finally {
            // A transaction is open only on the update branch, so endTransaction runs only when
            // one was begun.
            if (db.inTransaction())
                db.endTransaction();
            mLock.writeLock().unlock();
        }
    }

    public Cursor getCompleteAccess1() {
        mLock.readLock().lock();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Two package names are excluded by value, and rows never counted as received are
            // skipped. Newest rows come first.
            return db.rawQuery("SELECT allowed, daddr, time, uid,pkgname,version FROM ACCESS WHERE pkgname NOT IN (\"com.quavitec.intelligent.privacy.firewall\", \"system.system\") AND\n" +
                    " received_count > 0 ORDER BY time DESC;", null);

        } finally {
            mLock.readLock().unlock();
        }
    }


    public Cursor getAccessPDCompleteRecords() {
        mLock.readLock().lock();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Returns null, not an empty cursor, when the previous-day table has not been created
            // yet, so callers must check for null.
            if (!isTableExists(db, "access_previous_day"))
                return null;
            return db.rawQuery("select daddr, time, allowed, uid, block_count, received_count, protection_flag, is_blockable, block_flag from access_previous_day where received_count > 0 order by time desc ;", null);
        } finally {
            mLock.readLock().unlock();
        }
    }

    public Cursor getAccessCompleteRecords() {
        mLock.readLock().lock();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Only the time column, newest first, for every access row.
            return db.rawQuery("select time from access order by time desc;", null);
        } finally {
            mLock.readLock().unlock();
        }
    }

    /*
    uid,pkgname, daddr,time,block_count,received_count,allowed,is_blockable,block_flag,protection_flag
     */
    public Cursor getAccessCompleteRecordsWithReceivedCount() {
        mLock.readLock().lock();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Same row filter as getAccessRecordsForUID but across all uids, newest first;
            // clearAccess uses it to test whether any received row remains.
            return db.rawQuery("select uid, pkgname, daddr, time, block_count, received_count, allowed, is_blockable, block_flag, protection_flag from access where received_count > 0 order by time desc;", null);
        } finally {
            mLock.readLock().unlock();
        }
    }

    public Cursor getAccessCustomRecordsByDescTime(boolean All, long startDate, long endDate) {
        SQLiteDatabase db;
        mLock.readLock().lock();
        try {
            db = getReadableDatabase();
            // All selects the rows carrying custom_flag 12, the marker that updateAccessReq
            // writes, newest first. Otherwise rows are picked by time between startDate and
            // endDate with both ends included, with no custom_flag filter and in no set order.
            if (All) {
                return db.rawQuery("SELECT ID as _id, pkgname, daddr, allowed, uid FROM access where custom_flag = ? " + " ORDER BY time DESC", new String[]{Integer.toString(12)});
            } else {
                return db.rawQuery("SELECT ID as _id, pkgname, daddr, allowed, uid FROM access where time between ? AND ?", new String[]{Long.toString(startDate), Long.toString(endDate)});
            }
        } finally {
            mLock.readLock().unlock();
        }
    }


    public Cursor getAccessOrderedRecords(int totalBlockCount) {
        mLock.readLock().lock();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // The correlated subquery counts the rows of the same uid with a higher id, and a row
            // is kept while that count is below totalBlockCount, so each uid keeps its
            // totalBlockCount newest rows by id. Example: limit 3 and ids 4, 7, 9, 12 give counts
            // 3, 2, 1, 0, which keeps 7, 9 and 12. The union then adds received rows whose daddr
            // is also used by another package. UNION removes duplicate rows, and allowed_cnt is
            // the constant 1.
            return db.rawQuery("select uid,pkgname,daddr,block,block_flag,1 as allowed_cnt \n" +
                    "FROM access  e WHERE e.received_count > 0 and " +
                    totalBlockCount + " > (SELECT COUNT(*) FROM access where id > e.id and uid = e.uid )\n" +
                    "and uid in (select uid from access group by uid having count(uid)>=1)\n" +
                    " union select A.uid,A.pkgname,A.daddr, A.block,A.block_flag,1 as allowed_cnt \n" +
                    "from access A, access B where A.daddr = B.daddr and A.received_count > 0 \n" +
                    "and A.pkgname <> B.pkgname order by uid,block_flag;", null);
        } finally {
            mLock.readLock().unlock();
        }
    }

    public Cursor getAccessOrderedRecordsForPackage(int totalBlockCountForPackage, String packageName) {
        mLock.readLock().lock();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Applies the same per-uid cap as getAccessOrderedRecords, limited to one package name
            // that is bound as an argument.
            return db.rawQuery("select uid,pkgname,daddr,block,block_flag,1 as allowed_cnt \n" +
                    "FROM access  e WHERE e.received_count > 0 and " +
                    totalBlockCountForPackage + " > (SELECT COUNT(*) FROM access where id > e.id and uid = e.uid )\n" +
                    "and pkgname = ?;", new String[]{packageName});
        } finally {
            mLock.readLock().unlock();
        }
    }

    public Cursor getAccessOrderedRecordsForTop5Apps(int totalBlockCountTop5Apps) {
        mLock.readLock().lock();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Keeps only the five uids with the largest total block_count; which uid wins a tie at
            // the cut is left to SQLite.
            return db.rawQuery("select uid,pkgname,daddr,block,block_flag,1 as allowed_cnt \n" +
                    "FROM access  e WHERE e.received_count > 0 and " +
                    totalBlockCountTop5Apps + " > (SELECT COUNT(*) FROM access where id > e.id and uid = e.uid )\n" +
                    "and uid in (SELECT uid from access group by uid order by sum(block_count) desc limit 5);", null);
        } finally {
            mLock.readLock().unlock();
        }
    }

    public Cursor getAccessOrderedRecordsForRecent5Apps(int totalBlockCountRecent5Apps) {
        mLock.readLock().lock();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Keeps only the five uids whose newest row has the latest time.
            return db.rawQuery("select uid,pkgname,daddr,block,block_flag,1 as allowed_cnt \n" +
                    "FROM access  e WHERE e.received_count > 0 and " +
                    totalBlockCountRecent5Apps + " > (SELECT COUNT(*) FROM access where id > e.id and uid = e.uid )\n" +
                    "and uid in (SELECT uid from access group by uid order by max(time) desc limit 5);", null);
        } finally {
            mLock.readLock().unlock();
        }
    }

    public Cursor getAccessOrderedRecordsForTimeInterval(int totalBlockCountForTimeInterval, int time) {
        mLock.readLock().lock();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // time is a number of hours pasted into the datetime modifier. STRFTIME('%s') gives
            // seconds, which are multiplied by 1000 to compare with the millisecond time column;
            // for time 24 the cutoff is now minus 24 hours. Only uids with more than one row in
            // that window qualify, but the rows returned and the per-uid cap are not limited to
            // the window.
            return db.rawQuery("select uid,pkgname,daddr,block,block_flag,1 allowed_cnt \n" +
                    "FROM access e WHERE e.received_count > 0 and " +
                    totalBlockCountForTimeInterval + " > (SELECT COUNT(*) FROM access where id > e.id and uid = e.uid )\n" +
                    "and uid in (select uid from access where time >= STRFTIME('%s', datetime('now','-" + time + " hours') ) * 1000 group by uid having count(uid)>1);", null);
        } finally {
            mLock.readLock().unlock();
        }
    }

    public Cursor getAccessRecords() {
        mLock.readLock().lock();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Every row with received_count above zero, with its counters, in no set order.
            return db.rawQuery("select A.pkgname, A.daddr, A.block, A.block_count, A.received_count\n" +
                    "FROM access A where A.received_count > 0", null);

        } finally {
            mLock.readLock().unlock();
        }
    }

    public Cursor getSharedConnections() {
        mLock.readLock().lock();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // The self-join pairs each row with the rows of other packages for the same daddr, so
            // only domains reached by at least two package names survive. GROUP_CONCAT of the
            // distinct names gives one comma-separated list per domain. allowed is a bare column,
            // so its value comes from one row of the group.
            String sql = "select GROUP_CONCAT(DISTINCT(A.pkgname)) as Nodes, A.daddr as Domain, A.allowed\n" +
                    "from access A, access B\n" +
                    "where A.daddr = B.daddr\n" +
                    "and A.pkgname <> B.pkgname\n" +
                    "group by A.daddr;";
            return db.rawQuery(sql, null);

        } finally {
            mLock.readLock().unlock();
        }
    }



    public Cursor getCompleteAccessTableHistory() {
        mLock.readLock().lock();
        SQLiteDatabase db = getReadableDatabase();
        try {
            // Ordered by summary_for_date ascending, so the oldest summary comes first.
            String sql = "select summary_for_date, trackers_count, attacks_count  from access_table_history order by summary_for_date";
            return db.rawQuery(sql, null);
        } finally {
            mLock.readLock().unlock();
        }
    }

    public long getCompleteAccessTableHistoryCount() {
        mLock.readLock().lock();
        try {

            // Counts the rows without loading them.
            return DatabaseUtils.queryNumEntries(getReadableDatabase(), "access_table_history");
        } finally {
            mLock.readLock().unlock();
        }
    }

    public long getAccessCustomRecordsForUID(String uid) {
        mLock.readLock().lock();
        try {

            // Counts the rows of this uid that carry custom_flag 12. The ORDER BY rides along in
            // the count query's where text and does not change the number.
            return DatabaseUtils.queryNumEntries(getReadableDatabase(), "access",
                    "uid = ? and custom_flag = ? ORDER BY time DESC", new String[]{uid, Integer.toString(12)});
        } finally {
            mLock.readLock().unlock();
        }
    }

    public Cursor getAccessDns(String dname) {
        mLock.readLock().lock();
        try {
            SQLiteDatabase db = getReadableDatabase();

            // The LEFT JOIN keeps access rows that have no DNS answer, with resource NULL, and
            // repeats a row once for each matching dns record.
            String query = "SELECT a.uid, a.version, a.protocol, a.daddr, d.resource, a.dport, a.block";
            query += " FROM access AS a";
            query += " LEFT JOIN dns AS d";
            query += "   ON d.qname = a.daddr";
            // WHERE 1 = 1 lets the optional daddr filter be appended with AND; a null dname
            // returns every row.
            query += " WHERE 1 = 1 ";
            query += (dname == null ? "" : " AND a.daddr = ?");

            return db.rawQuery(query, dname == null ? new String[]{} : new String[]{dname});
        } finally {
            mLock.readLock().unlock();
        }
    }

    public Cursor getAccessRecordsForUID(int uid) {
        mLock.readLock().lock();
        try {
            SQLiteDatabase db = getReadableDatabase();

            // Returns only the rows of this uid that were received at least once, with the _id
            // alias for adapters.
            String query = "SELECT ID AS _id, daddr, time, allowed, uid, block_count";
            query += " FROM access";
            query += " WHERE uid = ? AND received_count > 0";

            return db.rawQuery(query, new String[]{Integer.toString(uid)});
        } finally {
            mLock.readLock().unlock();
        }
    }

    public Cursor getApplicationListFromAccessRecords(String accessTable) {
        mLock.readLock().lock();
        try {
            SQLiteDatabase db = getReadableDatabase();

            // The second select's condition is never true, so it adds no rows, but UNION drops
            // duplicate uid and pkgname pairs, so each app appears once. Rows for uid 0 and 10192
            // are left out, and accessTable goes straight into the SQL text.
            return db.rawQuery("select uid,pkgname \n" +
                    "from " + accessTable + " where uid not in (0,10192) AND received_count > 0 " +
                    "union select uid,pkgname from " + accessTable + " where 1=2 ", null);
        } finally {
            mLock.readLock().unlock();
        }
    }

    public Cursor getAccessGeoByBlockFlag(String accessTable, String pkgName, boolean blockAll, int blockFlag) {
        mLock.readLock().lock();
        try {
            SQLiteDatabase db = getReadableDatabase();
            StringBuilder wClause = new StringBuilder();
            String[] wherArgs = null;
            List<String> argList = new ArrayList<>();
            // pkgName must not be null because trim is called on it; a blank name drops the
            // package filter. Example: pkgName "", blockAll false and blockFlag 1 give
            // ifnull(length(country), 0) > 0 and block_flag=? and received_count > 0 with
            // arguments ["1"].
            if (!TextUtils.isEmpty(pkgName.trim())) {
                wClause.append("pkgname = ? and ");
                argList.add(pkgName);
            }
            if (blockAll) {
                wClause.append("ifnull(length(country), 0) > 0 and received_count > 0");
            } else {
                wClause.append("ifnull(length(country), 0) > 0 and block_flag=? and received_count > 0");
                argList.add(Integer.toString(blockFlag));
            }
            // With no arguments null is passed, because the clause then has no placeholders.
            if (!argList.isEmpty()) {
                wherArgs = argList.toArray(new String[0]);
            }

            // Rows come back newest first and only for domains whose country has been filled in.
            return db.query(accessTable, new String[]{"uid", "pkgname", "daddr", "country", "time", "block_flag", "allowed"}, wClause.toString(), wherArgs, null, null, "time desc");
        } finally {
            mLock.readLock().unlock();
        }
    }

    public long getAccessGeoByBlockFlagCount(String accessTable, String pkgName, boolean blockAll, int blockFlag) {
        // Builds the same clause as getAccessGeoByBlockFlag and counts the matches, so a list and
        // its count agree when both get the same arguments.
        mLock.readLock().lock();
        try {
            SQLiteDatabase db = getReadableDatabase();
            StringBuilder wClause = new StringBuilder();
            String[] wherArgs = null;
            List<String> argList = new ArrayList<>();
            if (!TextUtils.isEmpty(pkgName.trim())) {
                wClause.append("pkgname = ? and ");
                argList.add(pkgName);
            }
            if (blockAll) {
                wClause.append("ifnull(length(country), 0) > 0 and received_count > 0");
            } else {
                wClause.append("ifnull(length(country), 0) > 0 and block_flag=? and received_count > 0");
                argList.add(Integer.toString(blockFlag));
            }
            if (!argList.isEmpty()) {
                wherArgs = argList.toArray(new String[0]);
            }
            return (long) DatabaseUtils.queryNumEntries(db, accessTable, wClause.toString(), wherArgs);
        } finally {
            mLock.readLock().unlock();
        }
    }


    public Cursor getGreenLightApp() {
        mLock.readLock().lock();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // DISTINCT covers the pkgname and time pair together, so a package appears once for
            // each distinct time value.
            String query = "select distinct pkgname as packageName, time as createdDate from access order by time desc;";
            return db.rawQuery(query, null);
        } finally {
            mLock.readLock().unlock();
        }
    }

    public Cursor getTop5AppsForDashboard() {
        mLock.readLock().lock();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Only uids with a positive block_count sum compete, and the five largest are kept.
            // Rows are then grouped per uid and package, and Total_Trackers_Count counts that
            // uid's rows with block_count above zero through the inner alias e3. _id comes from
            // one row of each group.
            String sql = "select id as _id,uid,pkgname,sum(block_count) as Total_Block_Count, sum(e.received_count) as Total_Received_Count," +
                    "(select count(*) cnt from access e3 where uid=e.uid and block_count>0) Total_Trackers_Count \n" +
                    "FROM access e WHERE uid in (SELECT uid from access group by uid having sum(block_count) > 0 order by sum(block_count) desc limit 5) \n" +
                    "group by uid,pkgname order by Total_Block_Count desc;";
            return db.rawQuery(sql, null);
        } finally {
            mLock.readLock().unlock();
        }
    }


    /**
     * Undoes a user rule for one uid and domain. If a custom_flag 12 row exists, allowed is
     * flipped using the first such row's value and custom_flag is cleared on every matching row:
     * allowed 1 becomes allowed 0 with block 1, and allowed 0 becomes allowed 1 with block -1.
     * Returns the number of rows changed (0 when there was no rule) and sends no notification.
     */
    public int resetCustomUrlChangeIfPresent(int uid, String daddr) {
        int count = 0;
        mLock.writeLock().lock();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransactionNonExclusive();
            Cursor cursor = null;

            try {
                if (db.isOpen()) {
                    String[] args = {Integer.toString(uid), daddr, Integer.toString(12)};
                    cursor = db.query("access", new String[]{"uid", "allowed", "custom_flag"}, " uid = ? AND daddr = ? and custom_flag = ?", args, null, null, null);
                    int customFlagIndex = cursor.getColumnIndex("custom_flag");
                    int allowedCompColumnIndex = cursor.getColumnIndex("allowed");
                    int customfalag = 0;
                    int allowedIndex = 0;
                    // With no matching row customfalag stays 0 and nothing is updated, though the
                    // empty transaction is still marked successful.
                    if (cursor.moveToNext()) {
                        customfalag = cursor.getInt(customFlagIndex);
                        allowedIndex = cursor.getInt(allowedCompColumnIndex);
                    }
                    if (customfalag == 12) {
                        String[] args1 = {Integer.toString(uid), Integer.toString(12), daddr};
                        ContentValues cv = new ContentValues();
                        cv.put("allowed", allowedIndex == 1 ? 0 : 1 );
                        cv.put("block", allowedIndex == 1 ? 1 : -1);
                        cv.put("custom_flag", 0);
                        count = db.update("access", cv, " uid = ? AND custom_flag = ? AND daddr = ? ", args1);
                    }
                    db.setTransactionSuccessful();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.endTransaction();
            }
        } finally {
            mLock.writeLock().unlock();
        }
        return count;
    }



    /**
     * Undoes every rule of a uid, flipping allowed per domain in the same way as
     * resetCustomUrlChangeIfPresent, and then notifies the access listeners.
     */
    public void resetCustomChangeIfPresent(int uid) {
        mLock.writeLock().lock();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransactionNonExclusive();
            Cursor cursor = null;

            try {
                String[] args = {Integer.toString(uid), Integer.toString(12)};
                if (db.isOpen()) {
                    cursor = db.query("access", new String[]{"allowed", "daddr"}, "uid = ? and custom_flag = ?", args, null, null, null);
                }

                if (cursor != null) {
                    int daddrIndex = cursor.getColumnIndex("daddr");
                    int allowedCompColumnIndex = cursor.getColumnIndex("allowed");
                    int allowedIndex = 0;
                    String daddr = "";
                    while (cursor.moveToNext()) {
                        allowedIndex = cursor.getInt(allowedCompColumnIndex);
                        daddr = cursor.getString(daddrIndex);
                        // The update clears custom_flag on every rule row for this uid and domain,
                        // so a later cursor row for the same domain updates nothing.
                        String[] newargs = {Integer.toString(uid), Integer.toString(12), daddr};

                        ContentValues cv = new ContentValues();
                        cv.put("allowed", allowedIndex == 1 ? 0 : 1 );
                        cv.put("block", allowedIndex == 1 ? 1 : -1);
                        cv.put("custom_flag", 0);
                        db.update("access", cv, "uid = ? AND custom_flag = ? AND daddr = ?", newargs);
                    }

                    // The transaction is marked successful only when the query ran; with a closed
                    // database it ends without committing.
                    db.setTransactionSuccessful();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.endTransaction();
            }
        } finally {
            mLock.writeLock().unlock();
        }

        notifyAccessChanged();
    }

    /**
     * Records one packet against its access row. The row is read, its counters are raised and
     * written back, or, when the update matches nothing, the row is created with first-packet
     * values. Every call also appends to accessactivity. Any SQLiteException rolls the whole
     * transaction back without a trace, and the listeners are notified either way.
     */
    public void updateAccess(Packet packet, String destination, String packageName) {
        boolean connectionFlag = false;
        int blockCount = 0;
        int receivedCount = 0;
        int allowedCount = 0;
        int isBlockable = 0;
        int countOfAllowedInWhiteList = 0;
        int countOfAllowedInForeground = 0;
        int countOfBlockedInBackground = 0;

        // Read before taking the write lock; isCustomChangePresent takes the lock itself. Any
        // nonzero custom_flag counts as a user rule.
        connectionFlag = isCustomChangePresent(packet, destination) != 0;
        mLock.writeLock().lock();
        try {
            // When destination is given it replaces packet.daddr, and surrounding spaces are
            // trimmed before the lookup.
            String daddr = (destination == null ? packet.daddr : destination);
            if (daddr != null) {
                daddr = daddr.trim();
            }
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransactionNonExclusive();
            Cursor cursor = null;
            try {
                if (db.isOpen()) {
                    // The numeric key parts are pasted into the SQL text, while daddr is bound as
                    // an argument.
                    String query = "SELECT block_count,allow_count,received_count,is_blockable,countOfAllowedInWhiteList,countOfAllowedInForeground,countOfBlockedInBackground FROM access WHERE uid = " +
                            packet.uid + " AND version = " + packet.version + " AND protocol = " + packet.protocol + " AND daddr = ? AND dport = " + packet.dport;
                    cursor = db.rawQuery(query, new String[]{String.valueOf(daddr)});
                }
                if (cursor != null) {
                    int block_count_column_index = cursor.getColumnIndex("block_count");
                    int allow_count_column_index = cursor.getColumnIndex("allow_count");
                    int received_count_column_index = cursor.getColumnIndex("received_count");
                    int is_blockable_count_column_index = cursor.getColumnIndex("is_blockable");

                    int countOfAllowedInWhiteList_count_column_index = cursor.getColumnIndex("countOfAllowedInWhiteList");
                    int countOfAllowedInForeground_count_column_index = cursor.getColumnIndex("countOfAllowedInForeground");
                    int countOfBlockedInBackground_count_column_index = cursor.getColumnIndex("countOfBlockedInBackground");

                    // Counters are taken only from an existing row; without one they stay 0 here
                    // and the insert branch below sets them. Example: block_count 2, allow_count 5
                    // and received_count 7 with an allowed packet become 2, 6 and 8.
                    if (cursor.moveToNext()) {
                        blockCount = cursor.getInt(block_count_column_index);
                        allowedCount = cursor.getInt(allow_count_column_index);
                        receivedCount = cursor.getInt(received_count_column_index);
                        isBlockable = cursor.getInt(is_blockable_count_column_index);

                        receivedCount = receivedCount + 1;
                        if (packet.allowed) {
                            allowedCount = allowedCount + 1;
                        } else {
                            blockCount = blockCount + 1;
                        }
                        // These packet flags count as a hit only when they equal exactly 1.
                        if (packet.isBlockable == 1) {
                            isBlockable = isBlockable + 1;
                        }

                        countOfAllowedInWhiteList = cursor.getInt(countOfAllowedInWhiteList_count_column_index);
                        countOfAllowedInForeground = cursor.getInt(countOfAllowedInForeground_count_column_index);
                        countOfBlockedInBackground = cursor.getInt(countOfBlockedInBackground_count_column_index);

                        if (packet.countOfAllowedInWhiteList == 1) {
                            countOfAllowedInWhiteList = countOfAllowedInWhiteList + 1;
                        }
                        if (packet.countOfAllowedInForeground == 1) {
                            countOfAllowedInForeground = countOfAllowedInForeground + 1;
                        }
                        if (packet.countOfBlockedInBackground == 1) {
                            countOfBlockedInBackground = countOfBlockedInBackground + 1;
                        }
                    }
                    ContentValues cv = new ContentValues();
                    cv.put("time", packet.time);
                    cv.put("block_count", blockCount);
                    cv.put("allow_count", allowedCount);
                    cv.put("received_count", receivedCount);
                    // When a user rule exists, allowed and block stay as the user set them; only
                    // counters, time, labels and block_flag change.
                    if (!connectionFlag) {
                        cv.put("allowed", packet.allowed ? 1 : 0);
                        cv.put("block", packet.allowed ? -1 : 1);
                    }

                    cv.put("countOfAllowedInWhiteList", countOfAllowedInWhiteList);
                    cv.put("countOfAllowedInForeground", countOfAllowedInForeground);
                    cv.put("countOfBlockedInBackground", countOfBlockedInBackground);
                    // The null check is on the packageName argument, but the name stored comes
                    // from packet.packageName. A null argument labels the row system.system.
                    if (packageName != null) {
                        cv.put("pkgname", packet.packageName);
                    } else {
                        cv.put("pkgname", "system.system");
                    }
                    cv.put("protection_flag", packet.protectionFlagValue);
                    cv.put("is_blockable", isBlockable);
                    // block_flag follows this packet's verdict even on rule rows: 0 when allowed,
                    // 1 when blocked.
                    cv.put("block_flag", packet.allowed ? 0 : 1);

                    int i;
                    // Every connection is also recorded in the activity table
                    ContentValues cv1 = new ContentValues();
                    cv1.put("uid", packet.uid);
                    if (packageName != null) {
                        cv1.put("pkgname", packet.packageName);
                    } else {
                        cv1.put("pkgname", "system.system");
                    }
                    cv1.put("version", packet.version);
                    cv1.put("protocol", packet.protocol);
                    cv1.put("daddr", destination == null ? packet.daddr : destination);
                    cv1.put("dport", packet.dport);
                    cv1.put("time", packet.time);
                    cv1.put("block_flag", packet.allowed ? 0 : 1);
                    // Appended before the access upsert, using destination or packet.daddr as
                    // given, without the trimming applied to the access key.
                    long rowId1 = db.insert("accessactivity", null, cv1);
                    int inserted = rowId1 < -1L ? -1 : (rowId1 == -1L ? 0 : 1);

                    // The trimmed daddr is the key here, matching the lookup above.
                    int updated = db.update("access", cv, "uid = ? AND version = ? AND protocol = ? AND daddr = ? AND dport = ?",
                            new String[]{Integer.toString(packet.uid), Integer.toString(packet.version), Integer.toString(packet.protocol), daddr, Integer.toString(packet.dport)});

                    // No row matched, so the key columns are added and the counters restart from
                    // this packet: received_count 1, plus either allow_count 1 or block_count 1.
                    if (updated == 0) {
                        cv.put("uid", packet.uid);
                        cv.put("version", packet.version);
                        cv.put("protocol", packet.protocol);
                        cv.put("daddr", destination == null ? packet.daddr : destination);
                        cv.put("dport", packet.dport);

                        cv.put("block_count", packet.allowed ? 0 : 1);
                        cv.put("allow_count", packet.allowed ? 1 : 0);
                        cv.put("received_count", 1);
                        cv.put("is_blockable", packet.isBlockable);
                        cv.put("countOfAllowedInWhiteList", packet.countOfAllowedInWhiteList == 1 ? 1 : 0);
                        cv.put("countOfAllowedInForeground", packet.countOfAllowedInForeground == 1 ? 1 : 0);
                        cv.put("countOfBlockedInBackground", packet.countOfBlockedInBackground == 1 ? 1 : 0);

                        long rowId = db.insert("access", null, cv);
                        i = rowId < -1L ? -1 : (rowId == -1L ? 0 : 1);
                    }

                    db.setTransactionSuccessful();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.endTransaction();
            }
        } catch (SQLiteException ignored) {
        } finally {
            mLock.writeLock().unlock();
        }

        notifyAccessChanged();
    }

    /**
     * Returns the custom_flag of the access row with the packet's key, or 0 when there is no such
     * row or the query throws an SQLiteException.
     */
    private int isCustomChangePresent(Packet packet, String destination) {
        mLock.writeLock().lock();
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor userCursor = null;
            int customFlag = 0;

            try {
                String daddr = destination == null ? packet.daddr : destination;
                if (daddr != null) {
                    daddr = daddr.trim();
                }
                String[] args = {Integer.toString(packet.uid), Integer.toString(packet.version), Integer.toString(packet.protocol), daddr, Integer.toString(packet.dport)};

                userCursor = db.query("access", new String[]{"custom_flag"}, "uid = ? AND version = ? AND protocol = ? AND daddr = ? AND dport = ?", args, (String) null, (String) null, (String) null);
                if (userCursor != null && userCursor.moveToNext()) {
                    customFlag = userCursor.getInt(userCursor.getColumnIndex("custom_flag"));
                }
            } finally {
                if (userCursor != null) {
                    userCursor.close();
                }
            }
            return customFlag;
        } catch (SQLiteException e) {
            return 0;
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Adds traffic to an existing access row: sent and received grow by the usage amounts and
     * connections by one; for example, sent 100 plus usage.Sent 50 stores 150. NULL columns, as
     * left by resetUsage, count as 0. When no row has the key, the update changes nothing and no
     * row is created.
     */
    public void updateUsage(Usage usage, String destination) {
        mLock.writeLock().lock();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransactionNonExclusive();
            Cursor cursor = null;
            try {
                // destination replaces usage.DAddr when given; unlike updateAccess, it is not
                // trimmed.
                String[] args = {Integer.toString(usage.Uid), Integer.toString(usage.Version), Integer.toString(usage.Protocol), (destination == null ? usage.DAddr : destination), Integer.toString(usage.DPort)};

                if (db.isOpen()) {
                    cursor = db.query("access", new String[]{"sent", "received", "connections"}, "uid = ? AND version = ? AND protocol = ? AND daddr = ? AND dport = ?", args, null, null, null);

                    long sent = 0;
                    long received = 0;
                    int connections = 0;
                    if (cursor != null) {
                        int colSent = cursor.getColumnIndex("sent");
                        int colReceived = cursor.getColumnIndex("received");
                        int colConnections = cursor.getColumnIndex("connections");
                        if (cursor.moveToNext()) {
                            sent = (cursor.isNull(colSent) ? 0 : cursor.getLong(colSent));
                            received = (cursor.isNull(colReceived) ? 0 : cursor.getLong(colReceived));
                            connections = (cursor.isNull(colConnections) ? 0 : cursor.getInt(colConnections));
                        }
                    }

                    ContentValues cv = new ContentValues();
                    cv.put("sent", sent + usage.Sent);
                    cv.put("received", received + usage.Received);
                    cv.put("connections", connections + 1);
                    db.update("access", cv, "uid = ? AND version = ? AND protocol = ? AND daddr = ? AND dport = ?", args);
                    db.setTransactionSuccessful();
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.endTransaction();
            }
        } finally {
            mLock.writeLock().unlock();
        }

        notifyAccessChanged();
    }

    public void updateAccessReq(String uid, String daddr, int allow) {
        // Applies a user rule to every row of the uid and domain. allow 0 blocks (block 1,
        // block_flag 1), any other value allows (block -1, block_flag 0), and allowed stores allow
        // as given. custom_flag 12 marks these rows so that the protection methods skip them and
        // updateAccess keeps their verdict.
        mLock.writeLock().lock();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransactionNonExclusive();
            try {
                ContentValues cv = new ContentValues();
                cv.put("block", allow == 0 ? 1 : -1);
                cv.put("allowed", allow);
                cv.put("block_flag", allow == 0 ? 1 : 0);
                cv.put("custom_flag", 12);

                db.update("access", cv, " uid = ? AND daddr = ? ", new String[]{uid, daddr});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            mLock.writeLock().unlock();
        }
        notifyAccessChanged();
    }


    /**
     * With clearAll every access row is deleted. Otherwise, after the delete, if any remaining row
     * has received_count above zero, the counters on all remaining rows are zeroed and their time
     * is set one second ahead of now.
     */
    public void clearAccess(boolean clearAll) {
        mLock.writeLock().lock();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransactionNonExclusive();
            Cursor cursor = null;
            try {
                if (clearAll) {
                    db.delete("access", null, null);
                } else {
                    // Keep custom and blocked entries, then reset their counters
                    db.delete("access", "not (custom_flag = ? or allowed = ?)", new String[]{"12", "0"});
                    // This call takes the read lock while the write lock is held, which
                    // ReentrantReadWriteLock allows for the owning thread. It reads through the
                    // same database object, inside this transaction.
                    cursor = getAccessCompleteRecordsWithReceivedCount();
                    if (db.isOpen() && cursor != null && cursor.moveToNext()) {
                        ContentValues cv = new ContentValues();
                        cv.put("is_blockable", 0);
                        cv.put("block_count", 0);
                        cv.put("received_count", 0);
                        cv.put("time", Calendar.getInstance().getTimeInMillis() + 1000L);
                        // No where clause, so every remaining row is reset, not only the rows the
                        // cursor returned.
                        db.update("access", cv, null, null);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                db.endTransaction();
            }
        } finally {
            mLock.writeLock().unlock();
        }

        notifyAccessChanged();
    }

    public void clearAccess(int uid, boolean keeprules) {

        mLock.writeLock().lock();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransactionNonExclusive();
            try {
                // With keeprules only the rows with block below zero, the allowed ones, are
                // deleted, so the uid's blocked and default rows remain. Without it every row of
                // the uid goes.
                if (keeprules)
                    db.delete("access", "uid = ? AND block < 0", new String[]{Integer.toString(uid)});
                else
                    db.delete("access", "uid = ?", new String[]{Integer.toString(uid)});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            mLock.writeLock().unlock();
        }

        notifyAccessChanged();
    }


    public void clearAccessTableHistory(int limit) {

        mLock.writeLock().lock();
        SQLiteDatabase db = getWritableDatabase();
        try {

            db.beginTransactionNonExclusive();
            // Keeps the limit rows with the highest IDs; with 45 rows and limit 30, the 15 lowest
            // IDs are deleted. limit is pasted into the SQL as a number, and a negative value
            // means no limit in SQLite, so nothing is deleted.
            db.execSQL("DELETE FROM access_table_history where id not in  \n" +
                    "(select id  from ( select id from access_table_history ORDER BY id desc limit " + limit + ") T1);");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            mLock.writeLock().unlock();
        }

        // No change notification required
    }

    /**
     * Sets the usage columns to NULL, which updateUsage later reads as 0. A negative uid resets
     * every row.
     */
    public void resetUsage(int uid) {
        mLock.writeLock().lock();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransactionNonExclusive();
            try {
                ContentValues cv = new ContentValues();
                cv.putNull("sent");
                cv.putNull("received");
                cv.putNull("connections");

                db.update("access", cv, (uid < 0 ? null : "uid = ?"), (uid < 0 ? null : new String[]{Integer.toString(uid)}));

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            mLock.writeLock().unlock();
        }

        notifyAccessChanged();
    }

    /**
     * The unique key on protocol and dport makes a second forward for the same pair fail. insert
     * then returns -1 without throwing, the empty transaction commits, and the listeners are
     * notified anyway.
     */
    public void addForward(int protocol, int dport, String raddr, int rport, int ruid) {
        mLock.writeLock().lock();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransactionNonExclusive();
            try {
                ContentValues cv = new ContentValues();
                cv.put("protocol", protocol);
                cv.put("dport", dport);
                cv.put("raddr", raddr);
                cv.put("rport", rport);
                cv.put("ruid", ruid);

                long rowId = db.insert("forward", null, cv);
                int inserted = rowId < -1 ? -1 : (rowId == -1 ? 0 : 1);

                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            mLock.writeLock().unlock();
        }

        notifyForwardChanged();
    }

    public void deleteForward(int protocol, int dport) {
        mLock.writeLock().lock();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransactionNonExclusive();
            try {
                // Both key parts are bound, so at most one row is removed because of the unique
                // index.
                db.delete("forward", "protocol = ? AND dport = ?", new String[]{Integer.toString(protocol), Integer.toString(dport)});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            mLock.writeLock().unlock();
        }

        notifyForwardChanged();
    }

    public void deleteForward() {
        mLock.writeLock().lock();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransactionNonExclusive();
            try {
                // Removes every forward in one statement.
                db.delete("forward", null, null);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            mLock.writeLock().unlock();
        }

        notifyForwardChanged();
    }

    public Cursor getForwarding() {
        mLock.readLock().lock();
        try {
            SQLiteDatabase db = getReadableDatabase();

            // The _id alias is for adapter use; rows are ordered by local port.
            String query = "SELECT ID AS _id, protocol, dport, raddr, rport, ruid";
            query += " FROM forward";
            query += " ORDER BY dport";

            return db.rawQuery(query, new String[]{});
        } finally {
            mLock.readLock().unlock();
        }
    }

    public Cursor getDns() {
        mLock.readLock().lock();
        try {
            SQLiteDatabase db = getReadableDatabase();

            // Every dns column plus the _id alias, ordered by query name.
            String query = "SELECT ID AS _id, *";
            query += " FROM dns";
            query += " ORDER BY qname";

            return db.rawQuery(query, new String[]{});
        } finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * Refreshes the time and ttl of an existing qname, aname and resource answer, or inserts it
     * when the update matches nothing. Returns false for a refresh. inserted starts as true, so it
     * also returns true when the database is not open and nothing ran.
     */
    public boolean insertDns(ResourceRecord rr) {
        boolean inserted = true;
        mLock.writeLock().lock();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransactionNonExclusive();
            try {
                if (db.isOpen()) {
                    ContentValues cv = new ContentValues();
                    cv.put("time", rr.Time);
                    cv.put("ttl", rr.TTL);

                    int updated = db.update("dns", cv, "qname = ? AND aname = ? AND resource = ?", new String[]{rr.QName, rr.AName, rr.Resource});

                    if (updated == 0) {
                        cv.put("qname", rr.QName);
                        cv.put("aname", rr.AName);
                        cv.put("resource", rr.Resource);

                        long rowId = db.insert("dns", null, cv);
                        int result = rowId < -1 ? -1 : (rowId == -1 ? 0 : 1);
                    }

                    // True when no existing record was updated
                    inserted = updated == 0;
                    db.setTransactionSuccessful();
                }
            } finally {
                db.endTransaction();
            }
        } finally {
            mLock.writeLock().unlock();
        }

        return inserted;
    }

    /**
     * Runs the same upsert as insertDns for a whole list inside one exclusive transaction, so the
     * batch commits together or is rolled back together. Every row gets time 1 and ttl 1, so a
     * cleanupDns cutoff above 1 removes these rows. No listeners are notified.
     */
    public void batchInsertDnsRecordsForQ(List<IndividualDnsResolutionDefinition> definitions) {
        mLock.writeLock().lock();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransaction();
            try {
                if (db.isOpen()) {
                    for (IndividualDnsResolutionDefinition definition : definitions) {
                        // rr only carries the three names, plus constants that match the values
                        // written below.
                        ResourceRecord rr = new ResourceRecord();
                        rr.AName = definition.getAname();
                        rr.QName = definition.getQname();
                        rr.Resource = definition.getResource();
                        rr.Time = 1L;
                        rr.TTL = 1;

                        ContentValues cv = new ContentValues();
                        cv.put("time", 1L);
                        cv.put("ttl", rr.TTL);

                        int updated = db.update("dns", cv, "qname = ? AND aname = ? AND resource = ?", new String[]{rr.QName, rr.AName, rr.Resource});
                        if (updated == 0) {
                            cv.put("qname", rr.QName);
                            cv.put("aname", rr.AName);
                            cv.put("resource", rr.Resource);

                            long rowId = db.insert("dns", null, cv);
                            int result = rowId < -1 ? -1 : (rowId == -1 ? 0 : 1);
                        }
                    }

                    db.setTransactionSuccessful();
                }
            } finally {
                db.endTransaction();
            }
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Returns the qname of the dns row with the highest ID whose resource equals the address. When
     * there is no such row, simpleQueryForString throws SQLiteDoneException and null is returned.
     */
    public String getQName(String ipAddress) {
        String qname = null;
        mLock.readLock().lock();
        try {
            SQLiteDatabase db = getReadableDatabase();

            String query = "SELECT qname ";
            query += " FROM dns ";
            // The address is placed inside single quotes with each quote doubled, so a'b becomes
            // 'a''b'.
            query += " WHERE id = (select max(id) from dns where resource = " + "'" + ipAddress.replace("'", "''") + "')";
            query += " ORDER BY time DESC ";

            SQLiteStatement stmt = db.compileStatement(query);
            try {
                return stmt.simpleQueryForString();
            } finally {
                stmt.close();
            }

        } catch (SQLiteDoneException ignored) {
        } finally {
            mLock.readLock().unlock();
        }
        return qname;
    }

    /**
     * Returns the resource of the first row found for qname, or null when none matches;
     * simpleQueryForString reads the first column of the first row only.
     */
    public String getIPAddressFromQName(String qname) {
        mLock.readLock().lock();
        try {
            SQLiteDatabase db = getReadableDatabase();
            SQLiteStatement stmt = db.compileStatement("SELECT resource FROM dns WHERE qname = ?");
            try {
                // String.valueOf turns a null qname into the text null before binding.
                stmt.bindString(1, String.valueOf(qname));
                return stmt.simpleQueryForString();
            } finally {
                stmt.close();
            }

        } catch (SQLiteDoneException ignored) {
        } finally {
            mLock.readLock().unlock();
        }
        return null;
    }

    /**
     * trackers counts the access rows received and blocked at least once, and attacks sums their
     * block_count. An aggregate without GROUP BY yields exactly one row, so both keys are set;
     * with no matching rows SUM is NULL.
     */
    public Map<String, Integer> getDashboardCounter() {
        Map<String, Integer> counterMap = new HashMap<>();
        mLock.readLock().lock();
        try {
            Cursor cursor = null;
            SQLiteDatabase db = getReadableDatabase();
            String query = "select count(*) as trackers,sum(block_count) as attacks from access where received_count > 0 and block_count > 0";
            try {
                cursor = db.rawQuery(query, null);
                if (db.isOpen() && cursor != null) {
                    if (cursor.moveToNext()) {
                        counterMap.put("trackers", cursor.getInt(cursor.getColumnIndex("trackers")));
                        counterMap.put("attacks", cursor.getInt(cursor.getColumnIndex("attacks")));
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } finally {
            mLock.readLock().unlock();
        }
        return counterMap;
    }

    public int blockedAttacksCount() {
        mLock.readLock().lock();
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = null;
        try {
            // SUM over an empty match gives one row holding NULL, not an empty cursor.
            cursor = db.rawQuery("select sum(block_count) as total_block_count from access where received_count > 0", null);
            if (db.isOpen() && cursor != null && cursor.moveToNext()) {
                return cursor.getInt(cursor.getColumnIndex("total_block_count"));
            }
            return 0;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            mLock.readLock().unlock();
        }
    }


    /**
     * Deletes dns rows older than the cutoff; rows from batchInsertDnsRecordsForQ carry time 1.
     * Returns early, with nothing changed, when the dns table is missing.
     */
    public void cleanupDns(long time) {
        mLock.writeLock().lock();
        try {

            SQLiteDatabase db = getWritableDatabase();
            db.beginTransactionNonExclusive();
            try {
                //CHECK IF THIS TABLE EXISTS
                if (!isTableExists(db, "dns"))
                    return;

                db.delete("dns", "time < ?", new String[]{Long.toString(time)});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            mLock.writeLock().unlock();
        }
        // No change notification required
    }

    /**
     * Deletes access rows older than time, rules included, because custom_flag is not checked; no
     * listeners are notified.
     */
    public void cleanupAccess(long time) {
        mLock.writeLock().lock();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransactionNonExclusive();
            try {
                //CHECK IF THIS TABLE EXISTS
                if (!isTableExists(db, "access"))
                    return;

                db.delete("access", "time < ?", new String[]{Long.toString(time)});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            mLock.writeLock().unlock();
        }
        // No change notification required
    }


    /**
     * For one uid, blocks the rows with protection_flag 10, standard protection as noted in
     * isRecordPresentForUidAndFlagValue, that carry custom_flag 0. Returns true when no row
     * changed.
     */
    public boolean setStandardProtection(int uid) {
        int count = 0;
        mLock.writeLock().lock();

        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransactionNonExclusive();

            try {
                ContentValues cv = new ContentValues();
                cv.put("block", 1);
                count = db.update("access", cv, "uid = ? and protection_flag = ? and custom_flag = ?", new String[]{Integer.toString(uid), Integer.toString(10), Integer.toString(0)});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            mLock.writeLock().unlock();
        }

        notifyAccessChanged();

        return count == 0;
    }

    /**
     * is_blockable chooses block 1 or -1 for the uid's rows with protection_flag 8 or 10 and
     * custom_flag 0; true means nothing changed.
     */
    public boolean setAdvancedProtection(int uid, boolean is_blockable) {
        mLock.writeLock().lock();
        int count;
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransactionNonExclusive();
            try {
                ContentValues cv = new ContentValues();
                cv.put("block", is_blockable ? 1 : -1);
                count = db.update("access", cv, " uid = ? and (protection_flag = ? or protection_flag = ?) and custom_flag = ?", new String[]{Integer.toString(uid), Integer.toString(8), Integer.toString(10), Integer.toString(0)});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            mLock.writeLock().unlock();
        }
        notifyAccessChanged();
        return count == 0;
    }

    /**
     * Allows every row of the uid except user rules; returns true when no row changed.
     */
    public boolean setNoProtection(int uid) {
        int count = 0;
        mLock.writeLock().lock();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransactionNonExclusive();
            try {
                ContentValues cv = new ContentValues();
                cv.put("block", -1);
                count = db.update("access", cv, "uid = ? and custom_flag != ?", new String[]{Integer.toString(uid), Integer.toString(12)});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            mLock.writeLock().unlock();
        }
        notifyAccessChanged();
        return count == 0;
    }

    /**
     * First resets every non-rule row to block -1, in its own transaction with its own
     * notification, then blocks the non-rule rows with protection_flag 10. Between the two
     * transactions a reader can see the reset state. protectSystemApp also writes custom_flag 0 on
     * the blocked rows.
     */
    public boolean setStandardProtectionGlobal(boolean protectSystemApp) {
        setNoProtectionGlobal(false);

        int count = 0;
        mLock.writeLock().lock();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransactionNonExclusive();

            try {
                ContentValues cv = new ContentValues();
                cv.put("block", 1);
                if (protectSystemApp)
                    cv.put("custom_flag", 0);
                count = db.update("access", cv, "protection_flag = ? and custom_flag != ?", new String[]{Integer.toString(10), Integer.toString(12)});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            mLock.writeLock().unlock();
        }
        notifyAccessChanged();
        return count == 0;
    }

    public boolean setAdvancedProtectionGlobal(boolean is_blockable, boolean protectSystemApp) {
        // After the same reset, sets block on rows that are neither rules nor protection_flag 0,
        // and reports true when none matched.
        setNoProtectionGlobal(false);
        mLock.writeLock().lock();
        int count;
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransactionNonExclusive();
            try {
                ContentValues cv = new ContentValues();
                cv.put("block", is_blockable ? 1 : -1);
                if (protectSystemApp) {
                    cv.put("custom_flag", 0);
                }
                count = db.update("access", cv, "not (custom_flag = ? or protection_flag = ?)", new String[]{"12", "0"});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            mLock.writeLock().unlock();
        }
        notifyAccessChanged();
        return count == 0;
    }


    /**
     * Sets block -1 on every row except user rules. removeCustom also writes custom_flag 0 on
     * those rows, and rows carrying 12 are never touched.
     */
    public boolean setNoProtectionGlobal(boolean removeCustom) {
        int count = 0;
        mLock.writeLock().lock();
        try {
            SQLiteDatabase db = getWritableDatabase();
            db.beginTransactionNonExclusive();
            try {
                ContentValues cv = new ContentValues();
                cv.put("block", -1);
                if (removeCustom)
                    cv.put("custom_flag", 0);
                count = db.update("access", cv, "custom_flag != ?", new String[]{Integer.toString(12)});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            mLock.writeLock().unlock();
        }
        notifyAccessChanged();
        return count == 0;
    }

    /**
     * Replaces access_previous_day with a copy of the current access rows, IDs kept, in one
     * transaction. allow_count and the countOf columns are not part of the copy. The database is
     * opened before the lock is taken.
     */
    public void replicateAccessForPDSummary() {
        SQLiteDatabase db = getWritableDatabase();
        mLock.writeLock().lock();
        try {
            db.beginTransactionNonExclusive();
            try {
                db.execSQL("DROP TABLE IF EXISTS access_previous_day;");
                createTableAccessForPD(db);
                String columns = "ID, uid, pkgname, version, protocol, daddr, country, ";
                columns += "dport, time, allowed, block, ";
                columns += "protection_flag, is_blockable, custom_flag, sent, received, connections, ";
                columns += "block_count, received_count, block_flag";
                db.execSQL("INSERT INTO access_previous_day" + "(" + columns + ") " + "SELECT " + columns + " FROM access;");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } finally {
            mLock.writeLock().unlock();
        }
        // No change notification required
    }


    /**
     * Returns the rows of this uid, package and domain that carry custom_flag 12, oldest first;
     * the flag in the query is fixed at 12. A null pkgname or daddr makes binding throw
     * IllegalArgumentException, which is printed, and null is returned.
     */
    public Cursor getRecordsForUidUrlAndFlagValue(int uid, String pkgname, String daddr, int customFlagNew) {
        Cursor cursor = null;
        try {
            mLock.readLock().lock();
            try {
                SQLiteDatabase db = getReadableDatabase();
                String args[] = {Integer.toString(uid), pkgname, daddr, Integer.toString(12)};
                cursor = db.query("access", new String[]{"protection_flag", "block"}, "uid = ? and pkgname = ? and daddr = ? and custom_flag = ?", args, null, null, "time");
            } finally {
                DatabaseHelper.this.mLock.readLock().unlock();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return cursor;
    }

    /**
     * Looks only at the oldest matching row without a user rule. For 10 it needs protection_flag
     * 10 and answers true when that row is blocked (allowed 0). For 8 it accepts protection_flag 8
     * or 10 or is_blockable 1, and answers true when the row is blocked or is_blockable is
     * positive.
     */
    public boolean isRecordPresentForUidAndFlagValue(int uid, String pkgName, String daddr, int flagValue) {
        mLock.readLock().lock();
        try {
            String selection = null, selectionArgs[] = null;
            SQLiteDatabase db = getReadableDatabase();
            // 10: standard protection, 8: advanced protection
            switch (flagValue) {
                case 10:
                    selection = "uid = ? and pkgname = ? and daddr = ? and protection_flag = ? and custom_flag = ?";
                    selectionArgs = new String[]{Integer.toString(uid), pkgName, daddr, Integer.toString(10), "0"};
                    break;
                case 8:
                    selection = "uid = ? and pkgname = ? and daddr = ? and (protection_flag = ? or protection_flag = ? or is_blockable = ?) and custom_flag = ?";
                    selectionArgs = new String[]{Integer.toString(uid), pkgName, daddr, Integer.toString(8), Integer.toString(10), "1", "0"};
                    break;
                default:
                    break;
            }
            // Any other flagValue leaves the selection null, so the query reads all rows, but the
            // switch below returns true only for 10 or 8.
            Cursor cursor = null;
            try {
                if (db.isOpen()) {
                    cursor = db.query("access", new String[]{"allowed", "is_blockable"}, selection, selectionArgs, null, null, "time");
                    if (cursor != null && cursor.moveToNext()) {
                        int allowedIndex = cursor.getColumnIndex("allowed");
                        int isBlockableIndex = cursor.getColumnIndex("is_blockable");
                        switch (flagValue) {
                            case 10:
                                if (cursor.getInt(allowedIndex) == 0) {
                                    return true;
                                }
                                break;
                            case 8:
                                if (cursor.getInt(allowedIndex) == 0 || cursor.getInt(isBlockableIndex) > 0) {
                                    return true;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return false;
        } finally {
            mLock.readLock().unlock();
        }
    }


    /**
     * Deletes every access row of a package, rules included. The name is bound, not inlined, and
     * no listeners are notified.
     */
    public void removeUninstalledAppData(String pkgname) {
        mLock.writeLock().lock();
        SQLiteDatabase db = getWritableDatabase();
        try {
            db.beginTransactionNonExclusive();
            db.execSQL("Delete from access where pkgname = ?", new Object[]{pkgname});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            mLock.writeLock().unlock();
        }

        // No change notification required
    }


    /**
     * Reports whether access_previous_day has been created, which happens in
     * replicateAccessForPDSummary.
     */
    public boolean isPreviousDayTableExists() {
        mLock.writeLock().lock();
        try {
            SQLiteDatabase db = getReadableDatabase();
            return isTableExists(db, "access_previous_day");
        } finally {
            mLock.writeLock().unlock();
        }
    }

    /**
     * Counts sqlite_master entries of type table with this name. A null name or database, or a
     * closed database, gives false. This method takes no lock of its own.
     */
    private boolean isTableExists(SQLiteDatabase db, String tableName) {
        boolean isExist = false;
        if (tableName == null || db == null)
            return isExist;
        Cursor cursor = null;
        try {

            if (!db.isOpen())
                return false;
            cursor = db.rawQuery(
                    "SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?",
                    new String[]{"table", tableName});
            int count = 0;
            if (null != cursor && cursor.moveToNext())
                count = cursor.getInt(0);
            if (count > 0)
                isExist = true;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return isExist;
    }

    /**
     * Empties access_previous_day but keeps the table, so isPreviousDayTableExists stays true.
     * execSQL throws if the table was never created.
     */
    public void removePreviousDayTableData() {
        mLock.writeLock().lock();
        SQLiteDatabase db = getWritableDatabase();
        try {

            db.beginTransactionNonExclusive();

            db.execSQL("DELETE FROM access_previous_day");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            mLock.writeLock().unlock();
        }

        // No change notification required
    }



    public Cursor getAccessByDescTime() {
        mLock.readLock().lock();
        try {
            SQLiteDatabase db = getReadableDatabase();
            // Same rows and order as getCompleteAccess1, without the pkgname and version columns.
            return db.rawQuery("SELECT allowed, daddr, time, uid FROM ACCESS" +
                    " WHERE pkgname NOT IN (\"com.quavitec.intelligent.privacy.firewall\", \"system.system\") AND\n" +
                    " received_count > 0 ORDER BY time DESC;", null);
        } finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * IS '' matches only the empty string, so rows with a NULL country are left out. The set drops
     * repeated domains, and accessTable goes straight into the SQL text.
     */
    public Set<String> getAccessByBlockFlagAndEmptyCountry(String accessTable, boolean blockAll, int blockFlag) {
        mLock.readLock().lock();
        SQLiteDatabase db = getReadableDatabase();
        Set<String> set = new HashSet<>();
        Cursor cursor = null;
        try {
            if (blockAll) {
                cursor = db.rawQuery("select distinct(daddr) from " + accessTable + " where country is ''", null);
            } else {
                cursor = db.rawQuery("select distinct(daddr) from " + accessTable + " where country is '' and block_flag = ?", new String[]{Integer.toString(blockFlag)});
            }
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    if (cursor.isAfterLast()) {
                        break;
                    }
                    String daddr = cursor.getString(cursor.getColumnIndex("daddr"));
                    set.add(daddr);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            mLock.readLock().unlock();
        }
        return set;
    }


    /**
     * Fills trackers and attacks as getDashboardCounter does, then trusted and requests from rows
     * received and allowed at least once. Each aggregate returns one row, so all four keys are set
     * when both queries run.
     */
    public Map<String, Integer> getHomeTabCounter() {
        Map<String, Integer> counterMap = new HashMap<>();
        mLock.readLock().lock();
        try {
            Cursor cursor = null;
            SQLiteDatabase db = getReadableDatabase();
            String query = "select count(*) as trackers,sum(block_count) as attacks from access where received_count > " +
                    "0 and block_count > 0";
            try {
                cursor = db.rawQuery(query, null);
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        counterMap.put("trackers", cursor.getInt(cursor.getColumnIndex("trackers")));
                        counterMap.put("attacks", cursor.getInt(cursor.getColumnIndex("attacks")));
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // cursor is reused for the second query once the first one has been closed.
            try {
                cursor = db.rawQuery("select count(*) as trusted, sum(allow_count) as requests from access where received_count > 0 and allow_count > 0", null);
                if (cursor != null) {
                    if (cursor.moveToNext()) {
                        counterMap.put("trusted", cursor.getInt(cursor.getColumnIndex("trusted")));
                        counterMap.put("requests", cursor.getInt(cursor.getColumnIndex("requests")));
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } finally {
            mLock.readLock().unlock();
        }
        return counterMap;
    }

    /**
     * Appends one summary row with the three numbers written into the SQL text.
     * clearAccessTableHistory later trims the rows with the lowest IDs.
     */
    public void updateAccessTableHistory(int trackersCount, int attacksCount, long dateInLong) {
        mLock.writeLock().lock();
        SQLiteDatabase db = getWritableDatabase();
        try {

            db.beginTransactionNonExclusive();
            db.execSQL("insert into access_table_history(trackers_count,attacks_count,summary_for_date)  \n" +
                    "values(" + trackersCount + "," + attacksCount + "," + dateInLong + ");");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            mLock.writeLock().unlock();
        }
        // No change notification required

    }

    /**
     * Matches tbl_name in sqlite_master, which a table shares with its indexes and triggers, so
     * any object attached to that name reports true. Takes no lock and closes its cursor on both
     * paths.
     */
    public boolean doesTableExist(SQLiteDatabase db, String tableName) {

        String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
        Cursor cursor = db.rawQuery(query, new String[]{tableName});
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }


        return false;
    }

}
