/*
 * Robolectric tests for the data tab's per-app internet toggles, system-app marking and
 * background-sync switches, reusing DataSaverTest's Jobs shadow and its helpers. Each tap waits
 * for the RecyclerView row to be bound before clicking a view inside it. Results are read from
 * SharedPreferences files, DAO rows, the service intents started on the application and queued job
 * intents. For the sync switches, the state of WorkManager work is checked as well. setUp clears
 * the shared static job list, installs the same three packages and enables the blocker.
 */
package com.quavitec.privacy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.AppCategory;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.privacy.AppTest;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.DataAndFirewallScreenActivity;
import com.quavitec.privacy.activities.DataTabMenuSettingsActivity;
import com.quavitec.privacy.enums.datasaver.UserDataSaverRuleStatus;
import com.quavitec.privacy.fragments.DataSettingsFragment;
import com.quavitec.privacy.fragments.ManageSystemAppsFragment;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.services.AppProfileJobIntentService;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.services.FirewallPeriodicWorker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

/** C3 data tab toggles and system apps, D6 background-sync switches. */
@Config(shadows = DataSaverTest.Jobs.class)
public class DataTabTest extends AppTest {

    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        // Jobs.sent is static and shared with DataSaverTest, so it is cleared before each test.
        DataSaverTest.Jobs.sent.clear();
        app = ApplicationProvider.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        DataSaverTest.install("com.example.game", 10101, false);
        DataSaverTest.install("com.example.mail", 10100, false);
        DataSaverTest.install("com.example.updater", 10102, true);
        // Every test here runs with the blocker enabled.
        prefs.edit().putBoolean("blockerEnabled", true).apply();
    }

    /** Whether the blocker was sent a reload since the last call. */
    boolean reloaded() {
        // Drains every started-service intent, so the result covers all starts since the last call
        // and the next call begins fresh. The |= keeps draining after the first match.
        boolean reload = false;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            reload |= BlockerService.Command.reload.equals(i.getSerializableExtra(BlockerService.EXTRA_COMMAND));
        }
        return reload;
    }

    /**
     * Like DataSaverTest.click, but clicks the child view with the given id inside the row instead
     * of the row itself.
     */
    void tap(RecyclerView list, int row, int view) throws InterruptedException {
        DataSaverTest.await(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(row) != null);
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void subscriberTogglesChangeTheRuleAndReloadTheBlocker() throws Exception {
        DataAndFirewallScreenActivity activity = Robolectric.buildActivity(DataAndFirewallScreenActivity.class).setup().get();
        RecyclerView list = activity.dataTabFragment.mApplicationsRecyclerView;
        SharedPreferences wifi = app.getSharedPreferences("wifi", Context.MODE_PRIVATE);
        // Discards the service starts made while the activity was set up.
        reloaded();
        // Row 1 is mail and row 0 is the game in these assertions. Without a subscription the
        // toggle writes nothing and sends no reload.
        tap(list, 1, R.id.image_wifiInternet);
        assertFalse(wifi.contains("com.example.mail")); // not subscribed: nothing changes
        assertFalse(reloaded());

        // These two preferences make the toggles take effect.
        prefs.edit().putBoolean("Device_is_not_valid", false).putString("SubscriptionType", "Device lifetime").apply();
        tap(list, 1, R.id.image_wifiInternet);
        assertTrue(wifi.getBoolean("com.example.mail", false));
        assertTrue(reloaded());
        // The mobile toggle writes to the "other" preferences file and also stores the per-uid
        // block for mail, 10100.
        tap(list, 1, R.id.image_mobileInternet);
        assertTrue(app.getSharedPreferences("other", Context.MODE_PRIVATE).getBoolean("com.example.mail", false));
        assertTrue(prefs.getBoolean("APP_BLOCK_INTERNET_10100", false));
        assertTrue(reloaded());
        // The app toggle removes both the Wi-Fi key and the per-uid block key.
        tap(list, 1, R.id.image_appInternet);
        assertFalse(wifi.contains("com.example.mail"));
        assertFalse(prefs.contains("APP_BLOCK_INTERNET_10100"));
        assertTrue(reloaded());

        tap(list, 0, R.id.image_toggleWhiteListImage);
        // no profile says otherwise, so whitelisting is the app's default
        assertEquals(UserDataSaverRuleStatus.WHITELISTED_BY_APP, DataSaverDatabaseHelper.getHelper(app)
                .getUserDataSaverPreferencesEntityDao().queryBuilder().where().eq("packageName", "com.example.game")
                .queryForFirst().getUserDataSaverRuleStatus());
        assertTrue(reloaded());
    }

    /**
     * Returns the first fragment of the requested type in the support fragment manager, or fails
     * with the type's simple name.
     */
    static <T> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type.getSimpleName());
    }

    @Test
    public void systemAppsAreMarkedOneByOneOrAllAtOnce() throws Exception {
        // The "command" extra loadSystemApps makes the screen list system apps; the updater sits
        // at row 0.
        DataTabMenuSettingsActivity activity = Robolectric.buildActivity(DataTabMenuSettingsActivity.class,
                new Intent().putExtra("command", "loadSystemApps")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ManageSystemAppsFragment fragment = fragment(activity, ManageSystemAppsFragment.class);
        tap(fragment.mSystemAppsRecyclerView, 0, R.id.checkbox_monitorApp);
        // The untrust work is taken out of Jobs.sent and handled directly by
        // AppProfileJobIntentService, so no helper here runs it again.
        Intent untrust = DataSaverTest.Jobs.sent.remove(DataSaverTest.Jobs.sent.size() - 1);
        assertEquals("untrustThisApp", untrust.getStringExtra("command"));
        Robolectric.setupService(AppProfileJobIntentService.class).onHandleWork(untrust);
        assertEquals(AppCategory.Non_System, AppProfileDatabaseHelper.getHelper(app).getAppByOsUserCategoryDao()
                .queryBuilder().where().eq("package_name", "com.example.updater").queryForFirst().getAppliedCategory());

        // Checking mark-all queues exactly one firewall command, and running it stores the
        // mark-all preference.
        fragment.mMarkAllCheckBox.performClick();
        assertEquals(List.of("markAllSystemAppsAsNonSystemAndTryYieldingMax"), DataSaverTest.firewallCommands());
        DataSaverTest.runFirewallJobs();
        assertTrue(prefs.getBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false));
        assertTrue(fragment.mMarkAllCheckBox.isChecked());
    }

    /**
     * Makes the active network a connected one of the given type, with subtype 0.
     */
    void network(int type) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * Waits until exactly count periodic-worker work items exist under the worker's tag and every
     * one has SUCCEEDED. The future's checked exceptions are wrapped because BooleanSupplier
     * cannot throw them.
     */
    void awaitSyncWork(int count) throws Exception {
        DataSaverTest.await(() -> {
            try {
                List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosByTag(FirewallPeriodicWorker.class.getName()).get();
                boolean done = infos.size() == count;
                for (WorkInfo info : infos) done &= info.getState() == WorkInfo.State.SUCCEEDED;
                return done;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    @Test
    public void backgroundSyncSwitchesSetSystemAutoSyncPerNetwork() throws Exception {
        DataTabMenuSettingsActivity activity = Robolectric.buildActivity(DataTabMenuSettingsActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        DataSettingsFragment fragment = fragment(activity, DataSettingsFragment.class);
        // On mobile with master sync off, allowing mobile background sync stores the preference
        // and its worker run turns master sync on.
        network(ConnectivityManager.TYPE_MOBILE);
        ContentResolver.setMasterSyncAutomatically(false);
        fragment.checkbox_allowBackgroundSyncInMobile.performClick();
        assertTrue(prefs.getBoolean("ALLOW_BACKGROUND_SYNC_IN_MOBILE", false));
        awaitSyncWork(1);
        assertTrue(ContentResolver.getMasterSyncAutomatically());

        // After switching to Wi-Fi and clicking the Wi-Fi switch, a second worker run turns master
        // sync off.
        network(ConnectivityManager.TYPE_WIFI);
        fragment.checkbox_allowBackgroundSyncInWifi.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        awaitSyncWork(2);
        assertFalse(ContentResolver.getMasterSyncAutomatically());
    }
}
