/*
 * Runs checklist maintenance as queued background work. enqueueWork hands an intent to the
 * JobIntentService queue under a fixed job id. onHandleWork maps the intent's command label to a
 * ChecklistWorkerCommand and dispatches it through COMMAND_CASES; checkNewVersion is the only job.
 * That job parses the bundled JSON with Gson and compares its version with the stored row; on an
 * upgrade it drops and recreates both tables, then restores ticks by matching titles.
 */
package com.quavitec.privacy.services;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.MyJobIntentService;

import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.quavitec.intelligent.privacy.sentinel.enums.workers.ChecklistWorkerCommand;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.JSONResourceReader;
import com.quavitec.privacy.R;
import com.quavitec.privacy.helpers.database.ChecklistDatabaseHelper;
import com.quavitec.privacy.models.checklist.ChecklistItem;
import com.quavitec.privacy.models.checklist.ChecklistVersion;
import com.quavitec.privacy.models.containers.ChecklistItems;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Checklist jobs, by the "command" extra (a ChecklistWorkerCommand name). checkNewVersion compares
 * the version of raw/checklist_items with the stored ChecklistVersion row and, when the resource is
 * newer, re-seeds the checklist tables from it, keeping the entries the user already ticked.
 */
public class ChecklistJobIntentService extends MyJobIntentService {

    public static final String TAG = "Checklist.Service";
    /** One fixed job id for this class; 1011, 2319 and 2320 belong to the other JobIntentServices. */
    public static final int JOB_ID = 2321;

    /**
     * Single-entry case table: only position 0 (checkNewVersion) maps to 1; any other command reads
     * 0.
     */
    private static final int[] COMMAND_CASES;

    static {
        // The table is sized to the enum so that any command ordinal can index it without going
        // out of bounds.
        int[] commandMap = new int[ChecklistWorkerCommand.values().length];
        COMMAND_CASES = commandMap;
        // Catching NoSuchFieldError lets class initialisation finish even if the enum lacks this
        // constant at run time.
        try {
            ChecklistWorkerCommand checkNewVersion = ChecklistWorkerCommand.checkNewVersion;
            commandMap[0] = 1;
        } catch (NoSuchFieldError ignored) {
        }
    }

    public static void enqueueWork(@NonNull Context context, @NonNull Intent intent) {
        JobIntentService.enqueueWork(context, ChecklistJobIntentService.class, JOB_ID, intent);
    }

    @Override
    public void onHandleWork(@NonNull Intent intent) {
        String label = intent.getStringExtra("command");
        // A missing extra, or a label that findByLabel turns into null, ends the job without doing
        // anything.
        ChecklistWorkerCommand command = label == null ? null : ChecklistWorkerCommand.findByLabel(label);
        if (command == null) return;
        // Ordinals with no case read 0 and fall to default, which does nothing.
        switch (COMMAND_CASES[command.ordinal()]) {
            case 1:
                checkNewVersion(getApplicationContext());
                break;
            default:
                break;
        }
    }

    private void checkNewVersion(Context context) {
        ChecklistItems bundled = new Gson().fromJson(
                new JSONResourceReader(context.getResources(), R.raw.checklist_items).getJson(), ChecklistItems.class);
        // A resource that parses to nothing, such as an empty JSON text, leaves the stored
        // checklist alone.
        if (bundled == null) return;
        ChecklistDatabaseHelper helper = ChecklistDatabaseHelper.getHelper(context);
        try {
            // The first access creates and seeds the database (ChecklistDatabaseHelper.onCreate).
            Dao<ChecklistVersion, Integer> versionDao = helper.getChecklistVersionDao();
            ChecklistVersion stored = versionDao.queryBuilder().queryForFirst();
            // An equal or newer stored version skips the reseed: stored 2 and bundled 2 returns
            // here, stored 1 and bundled 2 reseeds, and no stored row at all also reseeds.
            if (stored != null && stored.getVersion() >= bundled.getVersion()) return;

            Dao<ChecklistItem, Integer> itemDao = helper.getChecklistItemDao();
            // Ticks are remembered by title because the recreated rows get new generated ids; an
            // entry whose title changed in the new resource loses its tick.
            Set<String> checkedTitles = new HashSet<>();
            for (ChecklistItem item : itemDao.queryForAll()) {
                if (item.isChecked()) checkedTitles.add(item.getTitle());
            }
            // Passing true ignores errors from dropping a table that is absent, so onCreate can
            // recreate and seed both tables, including the new version row.
            TableUtils.dropTable(helper.getConnectionSource(), ChecklistItem.class, true);
            TableUtils.dropTable(helper.getConnectionSource(), ChecklistVersion.class, true);
            helper.onCreate(helper.getWritableDatabase(), helper.getConnectionSource());

            // Re-read the freshly seeded rows with their new ids, then re-tick each one whose
            // title was ticked before.
            List<ChecklistItem> items = itemDao.queryForAll();
            for (ChecklistItem item : items) {
                if (checkedTitles.contains(item.getTitle())) {
                    item.setChecked(true);
                    itemDao.update(item);
                }
            }
        } catch (SQLException e) {
            // A database error here is only printed, and the job ends normally even if it came
            // after the tables were dropped.
            e.printStackTrace();
        }
    }
}
