package com.quavitec.privacy;

import androidx.test.core.app.ApplicationProvider;

import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.ChecklistDatabaseHelper;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.helpers.database.DatabaseHelper;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Base of the app's Robolectric tests. Robolectric gives every test a new application and new files,
 * but the app's singletons (database helpers, the rule cache, EventBus' default bus, WorkManager, JobIntentService's enqueuers) live in static
 * fields of the sandbox: they are dropped after each test so that no test sees another's database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void setUpProcess() throws Exception {
        // Android names the app's process after its package (Robolectric leaves it null): WorkManager runs work only there
        android.content.Context app = ApplicationProvider.getApplicationContext();
        app.getApplicationInfo().processName = app.getPackageName();
        dropJobEnqueuers();
        // the end of the last test (its activities and services going down) may have opened one again
        dropDatabaseHelpers();
    }

    private static void dropDatabaseHelpers() {
        DatabaseHelper.dbHelper = null;
        DataSaverDatabaseHelper.instance = null;
        ChecklistDatabaseHelper.instance = null;
        AppProfileDatabaseHelper.instance = null;
        AppSentryDatabaseHelper.instance = null;
    }

    /** JobIntentService keeps each service's JobScheduler enqueuer (of the application it first met) in a static map. */
    private static void dropJobEnqueuers() throws Exception {
        Field enqueuers = androidx.core.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((java.util.Map<?, ?>) enqueuers.get(null)).clear();
    }

    @After
    public void dropSingletons() throws Exception {
        for (android.database.sqlite.SQLiteOpenHelper helper : new android.database.sqlite.SQLiteOpenHelper[]{
                DatabaseHelper.dbHelper, DataSaverDatabaseHelper.instance, ChecklistDatabaseHelper.instance,
                AppProfileDatabaseHelper.instance, AppSentryDatabaseHelper.instance}) {
            if (helper != null) {
                helper.close();
            }
        }
        dropDatabaseHelpers();
        Rule.clearCache(ApplicationProvider.getApplicationContext());
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field workManager = androidx.work.impl.WorkManagerImpl.class.getDeclaredField(name);
            workManager.setAccessible(true);
            workManager.set(null, null);
        }
    }
}
