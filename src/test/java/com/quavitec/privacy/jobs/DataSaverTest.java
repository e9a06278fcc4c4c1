/*
 * Robolectric tests that drive the data-saver home screen, the VIP slots screen and
 * FirewallJobIntentService commands, then check SharedPreferences and database rows. The nested
 * Jobs shadow records the intent of every JobWorkItem enqueued on JobScheduler into one static
 * list. firewallWork filters that list down to FirewallJobIntentService intents, and
 * runFirewallJobs drains it by handing each item to onHandleWork. Most tests follow the same
 * steps: set preferences, act through the UI or inject a command, run the queued jobs, then assert
 * on stored state. setUp clears the static list and installs two user packages and one system
 * package, whose uids key the per-app block preferences the tests check.
 */
package com.quavitec.privacy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.INetworkStatsService;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.AppCategory;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appcategory.AppByOsCategory;
import com.quavitec.privacy.AppTest;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.DataHomeScreenActivity;
import com.quavitec.privacy.activities.VipAccessActivity;
import com.quavitec.privacy.enums.datasaver.UserDataSaverRuleStatus;
import com.quavitec.privacy.enums.datasaver.UserGlobalWhiteListSettingStatus;
import com.quavitec.privacy.enums.vip.VipSlotStatus;
import com.quavitec.privacy.fragments.DataHomeTabFragment;
import com.quavitec.privacy.fragments.VipChildFragment;
import com.quavitec.privacy.fragments.VipParentFragment;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.models.datasaver.VipSelectedAppEntity;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.services.FirewallJobIntentService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** C1 data-saver modes, C2 VIP slots, E3 FirewallJobIntentService commands. */
@Config(shadows = DataSaverTest.Jobs.class)
public class DataSaverTest extends AppTest {

    /** JobScheduler that keeps the work items JobIntentService.enqueueWork hands it. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Static so the helpers can read it without the shadow instance. It outlives a single
         * test, so setUp in both test classes clears it first.
         */
        public static final List<Intent> sent = new ArrayList<>();

        /**
         * Only the JobWorkItem overload of enqueue is recorded. Work scheduled without a work item
         * never reaches this list.
         */
        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            // Records the intent before delegating, so the shadow scheduler still returns its
            // usual result.
            sent.add(work.getIntent());
            return super.enqueue(job, work);
        }
    }

    /** Work sent to FirewallJobIntentService and not run yet, in order. */
    static List<Intent> firewallWork() {
        // Keeps only intents aimed at FirewallJobIntentService, in queue order. Work for other
        // services stays in Jobs.sent and is never run by these helpers.
        List<Intent> work = new ArrayList<>();
        for (Intent intent : Jobs.sent) {
            if (intent.getComponent().getClassName().equals(FirewallJobIntentService.class.getName())) work.add(intent);
        }
        return work;
    }

    /**
     * Maps pending firewall work to each item's "command" extra. An empty result means nothing is
     * pending, which the tests use to show that a refresh sent no further work.
     */
    static List<String> firewallCommands() {
        List<String> commands = new ArrayList<>();
        for (Intent intent : firewallWork()) commands.add(intent.getStringExtra("command"));
        return commands;
    }

    /** Runs the work the service was sent (and the work that sends), one item at a time as JobIntentService does. */
    static void runFirewallJobs() {
        // setupService creates the service so onHandleWork can be called directly, without
        // JobScheduler.
        FirewallJobIntentService service = Robolectric.setupService(FirewallJobIntentService.class);
        // The filtered list is rebuilt on every pass, so work the service enqueues while handling
        // an item is picked up too. The loop ends only once no firewall work is left.
        for (List<Intent> work; !(work = firewallWork()).isEmpty(); ) {
            // Removing the item before handling it keeps it from running twice. It also means work
            // queued during handling lands behind any older items, giving the same first-in,
            // first-out order the service would use.
            Jobs.sent.remove(work.get(0));
            service.onHandleWork(work.get(0));
        }
        // Runs whatever the handled work posted to the main thread, so the assertions that follow
        // see the updated UI.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Registers a package with the shadow PackageManager. Its uid is what the per-app preference
     * keys use: uid 10100 is checked as APP_BLOCK_INTERNET_10100.
     */
    static void install(String packageName, int uid, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        // Only the updater package gets FLAG_SYSTEM, making it the one package the system-app
        // commands act on.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.requestedPermissions = new String[]{android.Manifest.permission.INTERNET};
        shadowOf(ApplicationProvider.getApplicationContext().getPackageManager()).installPackage(info);
    }

    /**
     * Polls up to 200 times. Each pass advances the main looper by 50 ms of virtual time and
     * sleeps 50 ms of real time so background threads can progress, which caps the wait at about
     * 10 seconds. The final assert makes a timeout fail the test rather than return quietly.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * findViewHolderForAdapterPosition returns null until the row is bound, so the click waits for
     * it first. Idling afterwards runs the work the click handler posted.
     */
    static void click(RecyclerView list, int position) throws InterruptedException {
        await(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(position) != null);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    Application app;
    SharedPreferences prefs;

    @Before
    public void setUp() {
        // The list is static and would otherwise carry work over from an earlier test.
        Jobs.sent.clear();
        app = ApplicationProvider.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Uids 10100, 10101 and 10102 match the APP_BLOCK_INTERNET_ keys asserted below. The
        // updater is the system app.
        install("com.example.mail", 10100, false);
        install("com.example.game", 10101, false);
        install("com.example.updater", 10102, true);
    }

    /**
     * Reads the single global setting row, which holds the current mode. queryForFirst returns
     * null on an empty table, so this is only called after a screen or command has written the
     * row.
     */
    UserGlobalWhiteListSettingStatus row() throws Exception {
        return DataSaverDatabaseHelper.getHelper(app).getUserGlobalDataSaverSettingsEntityDao()
                .queryBuilder().queryForFirst().getUserGlobalWhiteListSettingStatus();
    }

    /**
     * setup() takes the activity through create, start and resume. Idling then runs work posted
     * during startup before the fragment is returned.
     */
    DataHomeTabFragment openDataHome() {
        ActivityController<DataHomeScreenActivity> controller = Robolectric.buildActivity(DataHomeScreenActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get().homeFragment;
    }

    @Test
    public void maxThenEssentialAreStoredSentAndRunOnce() throws Exception {
        prefs.edit().putBoolean("blockerEnabled", true).apply();
        DataHomeTabFragment home = openDataHome();
        // On a fresh start the group is at position 0, the same position it returns to after
        // Essential at the end of this test; Max is position 2.
        assertEquals(0, home.dataSaverRadioGroup.getPosition());

        // The mode preference and the start dialog change at once on click. The firewall
        // transition stays queued until runFirewallJobs.
        home.radioBtnDataSaverMax.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("MAX", prefs.getString("userSelectedDataSaverMode", ""));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getText(R.string.max_mode_start_desc).toString(),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        // Running the transition sets the row to MAX, blocks globally and blocks mail by its uid,
        // 10100.
        runFirewallJobs();
        assertEquals(UserGlobalWhiteListSettingStatus.MAX, row());
        assertTrue(prefs.getBoolean("GLOBAL_BLOCK_INTERNET", false));
        assertTrue(prefs.getBoolean("APP_BLOCK_INTERNET_10100", false));
        // the refresh that follows finds Max in place and sends nothing more
        assertTrue(firewallCommands().isEmpty());
        // Position 2 is Max.
        assertEquals(2, home.dataSaverRadioGroup.getPosition());

        // Leaving Max for Essential shows the stopped dialog and posts notification 6390 before
        // the queued work runs.
        home.radioBtnDataSaverEssential.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ESSENTIAL", prefs.getString("userSelectedDataSaverMode", ""));
        assertEquals(app.getText(R.string.max_mode_stopped_desc).toString(),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(shadowOf(nm).getNotification(6390));
        runFirewallJobs();
        assertEquals(UserGlobalWhiteListSettingStatus.ESSENTIAL, row());
        assertFalse(prefs.getBoolean("GLOBAL_BLOCK_INTERNET", true));
        assertFalse(prefs.getBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", true));
        // Essential removes the per-app key outright rather than storing false.
        assertFalse(prefs.contains("APP_BLOCK_INTERNET_10100"));
        assertEquals(0, home.dataSaverRadioGroup.getPosition());

        // the notification's button asks the running blocker to turn Max back on
        Robolectric.setupService(BlockerService.class);
        // This broadcast cancels notification 6390, stores MAX and queues exactly one transition
        // command, which is left unrun.
        app.sendBroadcast(new Intent("com.quavitec.privacy.ACTION_MAX_ENABLE_REQUESTED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(6390));
        assertEquals("MAX", prefs.getString("userSelectedDataSaverMode", ""));
        assertEquals(Arrays.asList("homeTabTransitionToMaxMode"), firewallCommands());
    }

    @Test
    public void firewallOffShowsOffAndUndoesMaxOnce() throws Exception {
        // blockerEnabled is left unset here. With the stored Max preconditions, the home screen
        // shows OFF and queues undoMaxPreConditions.
        prefs.edit().putString("userSelectedDataSaverMode", "MAX").putBoolean("GLOBAL_BLOCK_INTERNET", true)
                .putBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", true).apply();
        DataHomeTabFragment home = openDataHome();
        assertEquals(UserGlobalWhiteListSettingStatus.OFF, row());
        assertEquals(app.getString(R.string.data_saver_warning_firewall_off), home.textDataSaverSettingDescription.getText().toString());
        assertTrue(firewallCommands().contains("undoMaxPreConditions"));
        runFirewallJobs();
        assertFalse(prefs.getBoolean("GLOBAL_BLOCK_INTERNET", true));
        // A second refresh after the undo has run queues nothing, so the undo is sent once.
        home.updateHomeTabView();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(firewallCommands().isEmpty());
    }

    @Test
    public void vipOpensTheSlotsScreenAndPreparesVip() {
        prefs.edit().putBoolean("blockerEnabled", true).apply();
        DataHomeTabFragment home = openDataHome();
        home.radioBtnDataSaverVip.performClick();
        // idleFor advances the looper by 250 ms, so work posted with a delay up to that runs
        // before the next-activity check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(VipAccessActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.requireActivity().isFinishing());
        assertEquals(Arrays.asList("prepareVip"), firewallCommands());
        // GLOBAL_BLOCK_INTERNET is set before prepareVip runs, to show that the command clears it.
        prefs.edit().putBoolean("GLOBAL_BLOCK_INTERNET", true).apply();
        runFirewallJobs();
        assertFalse(prefs.getBoolean("GLOBAL_BLOCK_INTERNET", true));
    }

    @Test
    public void mobileDataUsageIsShownWithUsageAccess() {
        // Registers a default network stats binder so the screen can obtain NetworkStatsManager.
        ShadowServiceManager.addBinderService(Context.NETWORK_STATS_SERVICE, INetworkStatsService.class, new INetworkStatsService.Default());
        // A usage stats entry for the mail package is added before the screen opens.
        shadowOf(app.getSystemService(android.app.usage.UsageStatsManager.class)).addUsageStats(0,
                ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.example.mail")
                        .setFirstTimeStamp(1000).setLastTimeStamp(2000).build());
        // 1,500,000 tx plus 3,500,000 rx bytes is shown as "5.0 MB used (1.5 MB up, 3.5 MB down)".
        // A MB here is 1,000,000 bytes, up is tx and down is rx.
        ShadowTrafficStats.setMobileTxBytes(1_500_000);
        ShadowTrafficStats.setMobileRxBytes(3_500_000);
        DataHomeTabFragment home = openDataHome();
        assertEquals("5.0 MB used (1.5 MB up, 3.5 MB down)", home.textMobileDataUsageValue.getText().toString());
    }

    /**
     * Finds a VIP slot row by vipSlotId. The slot at adapter position 1 is vipSlotId 2.
     */
    VipSelectedAppEntity slot(int id) throws Exception {
        return DataSaverDatabaseHelper.getHelper(app).getVipSelectedAppEntityDao().queryBuilder()
                .where().eq("vipSlotId", id).queryForFirst();
    }

    @Test
    public void vipSlotFilledAndEmptiedThenLeavingStopsVip() throws Exception {
        // previousNonVipMode is the mode restored when the VIP screen is left, checked as
        // ESSENTIAL at the end of this test.
        prefs.edit().putBoolean("blockerEnabled", true).putString("previousNonVipMode", "ESSENTIAL").apply();
        ActivityController<VipAccessActivity> controller = Robolectric.buildActivity(VipAccessActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        VipAccessActivity vip = controller.get();
        // Pager page 0 lists the slots and page 1 lists the apps to put in a slot.
        VipParentFragment parent = (VipParentFragment) vip.pageChangeListener.getVipAccessPagerAdapter().getItem(0);
        VipChildFragment child = (VipChildFragment) vip.pageChangeListener.getVipAccessPagerAdapter().getItem(1);

        // Tapping the slot at position 1 moves the pager to the app list.
        click(parent.mSlotsRecyclerView, 1);
        assertEquals(1, vip.progressiveViewPager.getCurrentItem());
        // Picking app row 1 fills slot 2 with mail and returns the pager to page 0.
        click(child.mAppsRecyclerView, 1);
        assertEquals("com.example.mail", slot(2).getPackageName());
        assertEquals(VipSlotStatus.Filled, slot(2).getVipSlotStatus());
        assertEquals(0, vip.progressiveViewPager.getCurrentItem());
        runFirewallJobs();
        assertEquals(UserGlobalWhiteListSettingStatus.VIP, row());
        // In VIP, the game (uid 10101) is blocked while mail, the slotted app, has no block key.
        assertTrue(prefs.getBoolean("APP_BLOCK_INTERNET_10101", false));
        assertFalse(prefs.contains("APP_BLOCK_INTERNET_10100"));

        // Tapping a filled slot and confirming the dialog empties it without queueing firewall
        // work.
        click(parent.mSlotsRecyclerView, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VipSlotStatus.Not_Filled, slot(2).getVipSlotStatus());
        assertTrue(firewallCommands().isEmpty());

        // Back opens the data home screen. The queued work then unblocks the game and restores
        // Essential.
        vip.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DataHomeScreenActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        runFirewallJobs();
        assertFalse(prefs.contains("APP_BLOCK_INTERNET_10101"));
        assertEquals("ESSENTIAL", prefs.getString("userSelectedDataSaverMode", ""));
        assertEquals(UserGlobalWhiteListSettingStatus.ESSENTIAL, row());
    }

    /**
     * Appends an explicit command intent straight to Jobs.sent, bypassing enqueueWork, then
     * drains. Older pending firewall work runs before it.
     */
    static void command(String command) {
        Jobs.sent.add(new Intent(ApplicationProvider.getApplicationContext(), FirewallJobIntentService.class).putExtra("command", command));
        runFirewallJobs();
    }

    @Test
    public void offTransitionFromMaxRestoresTheStoredBlockAllChoice() throws Exception {
        prefs.edit().putBoolean("blockerEnabled", true).apply();
        // Max is applied first so the Off transition starts from Max.
        command("homeTabTransitionToMaxMode");
        prefs.edit().putString("previousBlockAllOnInOffOrEssential", "ON").apply();
        // Clearing here leaves Jobs.sent holding only what the Off transition sends.
        Jobs.sent.clear();
        command("homeTabTransitionToOffMode");
        assertEquals(UserGlobalWhiteListSettingStatus.OFF, row());
        assertTrue(prefs.getBoolean("GLOBAL_BLOCK_INTERNET", false));
        assertTrue(prefs.getBoolean("APP_BLOCK_INTERNET_10100", false));
        assertFalse(prefs.getBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", true));
        // Firewall items are drained by command, so these two are work sent to other services.
        assertEquals(2, Jobs.sent.size()); // profile rules for system apps and per-app blocking again
    }

    @Test
    public void dataTabCommandsReachTheirResults() throws Exception {
        // A profile row with the updater categorized as System gives the mark-all command
        // something to change.
        AppByOsCategory updater = new AppByOsCategory();
        updater.setPackageName("com.example.updater");
        updater.setSystemCategory(AppCategory.System);
        updater.setAppliedCategory(AppCategory.System);
        AppProfileDatabaseHelper.getHelper(app).getAppByOsUserCategoryDao().create(updater);
        prefs.edit().putBoolean("blockerEnabled", true).apply();

        // Marking alone leaves the mode at ESSENTIAL; Max is reached only after block-all is
        // enabled below.
        command("markAllSystemAppsAsNonSystemAndTryYieldingMax");
        assertEquals(AppCategory.Non_System, AppProfileDatabaseHelper.getHelper(app).getAppByOsUserCategoryDao()
                .queryForAll().get(0).getAppliedCategory());
        assertEquals(UserGlobalWhiteListSettingStatus.ESSENTIAL, row());
        command("enableBlockAllInternetAndTryYieldingMax");
        assertEquals(UserGlobalWhiteListSettingStatus.MAX, row());
        assertEquals("MAX", prefs.getString("userSelectedDataSaverMode", ""));
        assertTrue(prefs.getBoolean("APP_BLOCK_INTERNET_10102", false)); // marked, so no longer a system app
        command("performDisableBlockAllInternetInEssentialMode");
        assertEquals(UserGlobalWhiteListSettingStatus.ESSENTIAL, row());
        assertFalse(prefs.getBoolean("GLOBAL_BLOCK_INTERNET", true));

        // Whitelisting every listed app stores WHITELISTED_BY_USER for the game and sets the
        // background-connection control to markAsWhitelist.
        command("whiteListAllAppsShownOnDataTab");
        assertEquals(UserDataSaverRuleStatus.WHITELISTED_BY_USER, DataSaverDatabaseHelper.getHelper(app)
                .getUserDataSaverPreferencesEntityDao().queryBuilder().where().eq("packageName", "com.example.game")
                .queryForFirst().getUserDataSaverRuleStatus());
        assertEquals("markAsWhitelist", prefs.getString("GLOBAL_CONTROL_BACKGROUND_CONNECTIONS_FOR_ALL_APPS", ""));

        // These are set first so turnOffMainControls is shown clearing the blocker, the sentinel
        // and the protection level together.
        prefs.edit().putBoolean("sentinelEnabled", true).putString("PROTECTION_LEVEL", "ADVANCED").apply();
        command("turnOffMainControls");
        assertFalse(prefs.getBoolean("blockerEnabled", true));
        assertFalse(prefs.getBoolean("sentinelEnabled", true));
        assertEquals("NO", prefs.getString("PROTECTION_LEVEL", ""));
    }
}
