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
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Base of the app's Robolectric tests. Robolectric gives every test a new application and new files,
 * but the app's singletons (database helpers, the rule cache, EventBus' default bus) live in static
 * fields of the sandbox: they are dropped after each test so that no test sees another's database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @After
    public void dropSingletons() throws Exception {
        DatabaseHelper.dbHelper = null;
        DataSaverDatabaseHelper.instance = null;
        ChecklistDatabaseHelper.instance = null;
        AppProfileDatabaseHelper.instance = null;
        AppSentryDatabaseHelper.instance = null;
        Rule.clearCache(ApplicationProvider.getApplicationContext());
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }
}
