/*
 * Tests AppSentry under Robolectric: the bootstrap scan run by SentinelWorker through WorkManager,
 * the install watcher and overlay detection of SentinelService, the dashboard tabs with their
 * search and actions, the event detail and citizenship screens, the settings switch, and the
 * nightly clean-up alarm. Packages and profile rules have to exist before bootstrap() opens the
 * AppSentry database, because that first opening queues the scan that classifies them.
 * startSentinel() creates the service and drains its detection thread, and foreground() feeds
 * usage stats so the service's next poll sees a new app in front. Results are read back from the
 * database DAOs, the activities' views, and the shadows of the notification and alarm managers.
 * settle(), bootstrap() and awaitScans() are static so other test classes can wait for the scan as
 * well.
 */
package com.quavitec.privacy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.quavitec.intelligent.privacy.sentinel.R;
import com.quavitec.intelligent.privacy.sentinel.activities.AppSentryCitizenshipActivity;
import com.quavitec.intelligent.privacy.sentinel.activities.AppSentrySettingsActivity;
import com.quavitec.intelligent.privacy.sentinel.activities.AppSentryTerrainActivity;
import com.quavitec.intelligent.privacy.sentinel.activities.SentryLiveViewElementActivity;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.SentinelBlacklist;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.AppSentryDetectionEngines;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.Outcome;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.SuspiciousBehavior;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToServiceEvent;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OffenderUILoopEvents;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayControlCenter;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.SuspiciousApp;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileRule;
import com.quavitec.intelligent.privacy.sentinel.receivers.SentinelHouseHoldingReceiver;
import com.quavitec.intelligent.privacy.sentinel.services.SentinelService;
import com.quavitec.intelligent.privacy.sentinel.services.SentinelWorker;
import com.quavitec.privacy.AppTest;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** F1-F5: AppSentry dashboard, event detail, bootstrap scan and install watcher, sentinel service, nightly clean-up. */
public class AppSentryTest extends AppTest {
    private static final String SAW = Manifest.permission.SYSTEM_ALERT_WINDOW;
    private final Application ctx = ApplicationProvider.getApplicationContext();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    private ServiceController<SentinelService> sentinel;
    /**
     * Starts at the current time and grows by one for each foreground() call. Each package
     * reported in front therefore has the newest lastTimeUsed of all the usage stats added.
     */
    private long clock = System.currentTimeMillis();

    @After
    public void stopSentinel() {
        if (sentinel != null) sentinel.destroy();
    }

    /**
     * The label goes into nonLocalizedLabel, which loadLabel returns first. With no permissions,
     * requestedPermissions stays null, as for a package that requests none.
     */
    private void install(String pkg, String label, boolean system, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.requestedPermissions = permissions.length == 0 ? null : permissions;
        shadowOf(ctx.getPackageManager()).installPackage(info);
    }

    /**
     * Sets only the package and its verdict. It has to run before bootstrap(), because the scan
     * reads these rules when it classifies each app.
     */
    private void profileRule(String pkg, SentinelBlacklist verdict) throws Exception {
        AppProfileRule rule = new AppProfileRule();
        rule.setPackageName(pkg);
        rule.setSentinelBlacklist(verdict);
        AppProfileDatabaseHelper.getHelper(ctx).getAppProfileRuleDao().create(rule);
    }

    /**
     * 200 ms of main-looper time. That is enough for the main-thread posts and broadcasts these
     * tests wait on.
     */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** The first creation of the AppSentry database enqueues the scan: waits for SentinelWorker. */
    static void bootstrap() throws Exception {
        // Asking for the writable database forces its creation, which queues the first
        // SentinelWorker run.
        AppSentryDatabaseHelper.getHelper(ApplicationProvider.getApplicationContext()).getWritableDatabase();
        awaitScans(1);
    }

    /**
     * WorkManager tags each request with its worker's class name by default, which the lookup here
     * relies on. A poll counts as done only when exactly runs requests exist and all have
     * SUCCEEDED. For example, awaitScans(2) after a reset keeps waiting while the earlier run has
     * succeeded but the new one has not. After 200 polls of 50 ms, about 10 s of real time, the
     * test fails.
     */
    static void awaitScans(int runs) throws Exception {
        Application ctx = ApplicationProvider.getApplicationContext();
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<WorkInfo> infos = WorkManager.getInstance(ctx).getWorkInfosByTag(SentinelWorker.class.getName()).get();
            boolean done = infos.size() == runs;
            for (WorkInfo info : infos) done &= info.getState() == WorkInfo.State.SUCCEEDED;
            if (done) {
                settle();
                return;
            }
            Thread.sleep(50);
        }
        fail("the AppSentry scan did not finish");
    }

    /**
     * Keyed by package name. If a package had two rows, the later one would replace the earlier.
     */
    private Map<String, OverlayControlCenter> controlCenter() throws Exception {
        Map<String, OverlayControlCenter> rows = new HashMap<>();
        for (OverlayControlCenter row : AppSentryDatabaseHelper.getHelper(ctx).getOverlayControlCenterDao().queryForAll())
            rows.put(row.getPackageName(), row);
        return rows;
    }

    private List<OffenderUILoopEvents> liveEvents() throws Exception {
        return AppSentryDatabaseHelper.getHelper(ctx).getOffenderUILoopEventsDao().queryForAll();
    }

    /**
     * Only onCreate runs, not onStartCommand. The detection thread has its own looper, so it is
     * drained separately from the main looper.
     */
    private SentinelService startSentinel() {
        sentinel = Robolectric.buildService(SentinelService.class).create();
        shadowOf(sentinel.get().detectionThread.getLooper()).idle();
        return sentinel.get();
    }

    /** The app now in front, as usage stats report it; the sentinel polls them once a second. */
    private void foreground(String pkg) {
        UsageStatsManager usm = ctx.getSystemService(UsageStatsManager.class);
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(pkg).setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE / 2).setLastTimeUsed(++clock).build());
        if (sentinel != null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SentinelService.FOREGROUND_POLL_INTERVAL_MS));
            shadowOf(sentinel.get().detectionThread.getLooper()).idle();
        }
    }

    private ActivityController<AppSentryTerrainActivity> dashboard() {
        ActivityController<AppSentryTerrainActivity> controller = Robolectric.buildActivity(AppSentryTerrainActivity.class).setup();
        settle();
        return controller;
    }

    /**
     * Page 0 holds the control-center list and page 1 the live events. The list is found through
     * the fragment the pager adapter returns for that page, after the page switch has settled.
     */
    private RecyclerView list(AppSentryTerrainActivity activity, int page) {
        ViewPager pager = activity.findViewById(R.id.viewPager_manageApps);
        pager.setCurrentItem(page);
        settle();
        return ((AppSentryTerrainActivity.AppSentryTabsAdapter) pager.getAdapter()).getItem(page).getView()
                .findViewById(page == 0 ? R.id.recyclerView_controlCenter : R.id.recyclerView_liveEvents);
    }

    /**
     * Throws NullPointerException when the row is not laid out, because
     * findViewHolderForAdapterPosition then returns null.
     */
    private String text(RecyclerView list, int row, int id) {
        return text(list.findViewHolderForAdapterPosition(row).itemView, id);
    }

    private static String text(Object root, int id) {
        View view = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** The search filter runs on its own thread and publishes on the main one. */
    private void filtered(RecyclerView list, int rows) throws InterruptedException {
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() != rows; i++) {
            Thread.sleep(20);
            settle();
        }
        settle();
        assertEquals(rows, list.getAdapter().getItemCount());
    }

    @Test
    public void bootstrapScanClassifiesInstalledApps() throws Exception {
        // Five packages, but the next assertion expects four rows. Notes has only the overlay
        // permission, no profile rule and no system flag, and gets no row. Miner has no overlay
        // permission but a MALICIOUS rule, so it gets a BLOCKED, MARKED_MALICIOUS row.
        install("com.example.chathead", "Chat Heads", false, SAW, Manifest.permission.PACKAGE_USAGE_STATS);
        install("com.example.taskbar", "Task Bar", true, SAW, Manifest.permission.GET_TASKS);
        install("com.example.dialer", "Dialer", true, SAW, Manifest.permission.GET_TASKS);
        install("com.example.miner", "Miner", false, Manifest.permission.INTERNET);
        install("com.example.notes", "Notes", false, SAW);
        profileRule("com.example.taskbar", SentinelBlacklist.ALLOW);
        profileRule("com.example.dialer", SentinelBlacklist.BLOCK);
        profileRule("com.example.miner", SentinelBlacklist.MALICIOUS);
        bootstrap();

        Map<String, OverlayControlCenter> rows = controlCenter();
        assertEquals(4, rows.size());
        // Chat Heads has no rule but pairs drawing over other apps with usage-stats access, so it
        // is QUARANTINED and also listed as a suspicious app with that behaviour. Task Bar and
        // Dialer follow their ALLOW and BLOCK rules.
        assertEquals(Outcome.QUARANTINED, rows.get("com.example.chathead").getOutcome());
        assertEquals(Outcome.ALLOWED, rows.get("com.example.taskbar").getOutcome());
        assertEquals(Outcome.BLOCKED, rows.get("com.example.dialer").getOutcome());
        assertEquals(Outcome.BLOCKED, rows.get("com.example.miner").getOutcome());
        assertEquals(AppSentryDetectionEngines.MARKED_MALICIOUS, rows.get("com.example.miner").getOverlayType());
        assertEquals(AppSentryDetectionEngines.SYSTEM_ALERT_WINDOW, rows.get("com.example.chathead").getOverlayType());
        SuspiciousApp chatHeads = AppSentryDatabaseHelper.getHelper(ctx).getSuspiciousAppDao()
                .queryForEq("packageName", "com.example.chathead").get(0);
        assertEquals(SuspiciousBehavior.DRAW_OVER_OTHER_APPS_WITH_USAGE_STATS, chatHeads.getSuspiciousBehavior());
        // The regex requires a timestamp starting with a digit from 1 to 9, so a zero or a missing
        // stamp in the "settings" JSON fails the check.
        assertTrue(prefs.getString("settings", "").matches(".*\"suspectedAppUpdateTimestamp\":[1-9].*"));
    }

    @Test
    public void installWatcherOfTheSentinelClassifiesNewAppsAndForgetsRemovedOnes() throws Exception {
        bootstrap();
        startSentinel();
        install("com.example.chathead", "Chat Heads", false, SAW, Manifest.permission.GET_TASKS);
        // The watcher reacts to the broadcast, not to the install itself, so the package is
        // installed first and announced afterwards.
        ctx.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.chathead")));
        settle();
        assertEquals(Outcome.QUARANTINED, controlCenter().get("com.example.chathead").getOutcome());

        // an update (removed and added again, replacing) keeps the user's decision
        OverlayControlCenter trusted = controlCenter().get("com.example.chathead");
        trusted.setOutcome(Outcome.ALLOWED);
        AppSentryDatabaseHelper.getHelper(ctx).getOverlayControlCenterDao().update(trusted);
        // An update arrives as a removal and an addition, both flagged EXTRA_REPLACING. The user's
        // ALLOWED has to survive the pair.
        ctx.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.chathead")).putExtra(Intent.EXTRA_REPLACING, true));
        ctx.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.chathead")).putExtra(Intent.EXTRA_REPLACING, true));
        settle();
        assertEquals(Outcome.ALLOWED, controlCenter().get("com.example.chathead").getOutcome());

        // A real removal deletes the package before the broadcast, and it must clear both the
        // control-center row and the suspicious-app row.
        shadowOf(ctx.getPackageManager()).deletePackage("com.example.chathead");
        ctx.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.chathead")));
        settle();
        assertTrue(controlCenter().isEmpty());
        assertEquals(0, AppSentryDatabaseHelper.getHelper(ctx).getSuspiciousAppDao().countOf());
    }

    @Test
    public void settingsSwitchStartsAndStopsTheSentinelInTheForeground() {
        ActivityController<AppSentrySettingsActivity> settings = Robolectric.buildActivity(AppSentrySettingsActivity.class).setup();
        SwitchCompat sentinelSwitch = settings.get().findViewById(R.id.switch_sentinelEnabled);
        // The click stores the preference and starts SentinelService. Robolectric only records
        // that start, so startSentinel() builds the service to check its foreground notification.
        sentinelSwitch.performClick();
        assertTrue(prefs.getBoolean("sentinelEnabled", false));
        Intent start = shadowOf(ctx).getNextStartedService();
        assertEquals(SentinelService.class.getName(), start.getComponent().getClassName());

        SentinelService service = startSentinel();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(934442, shadowOf(service).getLastForegroundNotificationId());
        assertEquals(ctx.getString(R.string.sentry_svc_watching), shadowOf(notification).getContentText());

        // The second click clears the preference and stops the service. The static
        // removeForeground call must then make the running instance stop itself.
        sentinelSwitch.performClick();
        assertFalse(prefs.getBoolean("sentinelEnabled", true));
        assertEquals(SentinelService.class.getName(), shadowOf(ctx).getNextStoppedService().getComponent().getClassName());
        // a screen that finds the sentinel switched off drops its foreground state
        SentinelService.removeForeground(ctx, "test");
        settle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void sentinelRecordsAnOverlayThatTheLiveTabListsAndOpens() throws Exception {
        install("com.example.bank", "Bank", false);
        install("com.example.chathead", "Chat Heads", false, SAW, Manifest.permission.PACKAGE_USAGE_STATS);
        bootstrap();
        // The bank is in front before the sentinel starts, so the sentinel's first poll already
        // sees it. When Chat Heads then comes to the front, that counts as drawing over the bank.
        foreground("com.example.bank");
        SentinelService service = startSentinel();
        foreground("com.example.chathead");

        List<OffenderUILoopEvents> events = liveEvents();
        assertEquals(1, events.size());
        assertEquals("com.example.chathead", events.get(0).getOffenderPackage());
        assertEquals("com.example.bank", events.get(0).getTargetPackage());
        assertEquals(Outcome.QUARANTINED, events.get(0).getEventStatus());
        Notification alert = shadowOf(ctx.getSystemService(NotificationManager.class)).getNotification(934442);
        assertEquals("Chat Heads came up over Bank", shadowOf(alert).getContentText());

        // the same pair again is not recorded twice, until the dashboard's reset clears the overlay state
        foreground("com.example.bank");
        foreground("com.example.chathead");
        assertEquals(1, liveEvents().size());
        EventBus.getDefault().post(new AdapterToServiceEvent("resetOverlayStates", ""));
        awaitScans(2); // a reset also has the installed apps scanned again
        foreground("com.example.bank");
        foreground("com.example.chathead");
        assertEquals(2, liveEvents().size());

        AppSentryTerrainActivity activity = dashboard().get();
        RecyclerView live = list(activity, 1);
        // The live events are loaded off the main thread, so the adapter only appears after the
        // load finishes.
        ReportsTest.waitFor(() -> live.getAdapter() != null); // the events are read off the main thread
        assertEquals(2, live.getAdapter().getItemCount());
        assertEquals("Chat Heads", text(live, 0, R.id.text_OffenderName));
        assertEquals("Bank", text(live, 0, R.id.text_TargetName));

        // F2: the row opens the event's details
        live.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(SentryLiveViewElementActivity.class.getName(), open.getComponent().getClassName());
        SentryLiveViewElementActivity detail = Robolectric.buildActivity(SentryLiveViewElementActivity.class, open).setup().get();
        assertEquals("Chat Heads", text(detail, R.id.text_offenderAppName));
        assertEquals("Bank", text(detail, R.id.text_targetAppName));
        assertEquals("QUARANTINED", text(detail, R.id.text_outcomeValue));
        assertEquals("DRAW_OVER_FOREGROUND_APP: Drew a window over the app in use",
                text(detail, R.id.text_eventTypeDesc));
    }

    @Test
    public void dashboardCountsListsSearchesAndChangesOutcomes() throws Exception {
        install("com.example.chathead", "Chat Heads", false, SAW, Manifest.permission.PACKAGE_USAGE_STATS);
        install("com.example.taskbar", "Task Bar", true, SAW, Manifest.permission.GET_TASKS);
        install("com.example.dialer", "Dialer", true, SAW, Manifest.permission.GET_TASKS);
        profileRule("com.example.taskbar", SentinelBlacklist.ALLOW);
        profileRule("com.example.dialer", SentinelBlacklist.BLOCK);
        bootstrap();
        AppSentryTerrainActivity activity = dashboard().get();
        // One app falls in each state: Chat Heads quarantined, Task Bar trusted through its ALLOW
        // rule, and Dialer isolated through its BLOCK rule.
        assertEquals("Quarantined 1", text(activity, R.id.text_quarantineText));
        assertEquals("Trusted 1", text(activity, R.id.text_trustedText));
        assertEquals("Isolated 1", text(activity, R.id.text_IsolatedCount));

        RecyclerView apps = list(activity, 0);
        assertEquals(3, apps.getAdapter().getItemCount());
        assertEquals("Chat Heads", text(apps, 0, R.id.text_applicationName));
        assertEquals("Dialer", text(apps, 1, R.id.text_applicationName));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.menu_action_search).getActionView();
        // An upper-case query that matches "Task Bar" shows that the filter ignores case. Clearing
        // the query brings all three rows back.
        search.setQuery("BAR", false);
        filtered(apps, 1);
        assertEquals("Task Bar", text(apps, 0, R.id.text_applicationName));
        search.setQuery("", false);
        filtered(apps, 3);

        // Chat Heads: a non-system app that may draw over others can be uninstalled and have that permission changed
        apps.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_appUninstall).performClick();
        settle();
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.chathead", uninstall.getDataString());
        apps.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_appModifyDOTPermission).performClick();
        Intent overlay = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        assertEquals("package:com.example.chathead", overlay.getDataString());

        // its status icon opens the citizenship screen, where the user isolates it
        apps.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_appCitizenshipStatus).performClick();
        Intent citizenship = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppSentryCitizenshipActivity.class.getName(), citizenship.getComponent().getClassName());
        AppSentryCitizenshipActivity choose = Robolectric.buildActivity(AppSentryCitizenshipActivity.class, citizenship).setup().get();
        // Choosing isolate makes the citizenship screen finish and store BLOCKED by "user". The
        // still-open dashboard refreshes its counters: Quarantined goes from 1 to 0, and Isolated
        // from 1 to 2.
        choose.findViewById(R.id.radio_isolate).performClick();
        assertTrue(choose.isFinishing());
        settle();
        OverlayControlCenter chatHeads = controlCenter().get("com.example.chathead");
        assertEquals(Outcome.BLOCKED, chatHeads.getOutcome());
        assertEquals("user", chatHeads.getUpdatedBy());
        assertEquals("Quarantined 0", text(activity, R.id.text_quarantineText));
        assertEquals("Isolated 2", text(activity, R.id.text_IsolatedCount));

        shadowOf(activity).clickMenuItem(R.id.menu_action_settings);
        assertEquals(AppSentrySettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * A user-set ALLOWED row and one live event are stored, and the sentinel is running.
     * Confirming the reset dialog has to clear the events, and the rescan then classifies Chat
     * Heads as QUARANTINED again.
     */
    @Test
    public void resetClearsTheTablesAndRescansWhileTheSentinelRuns() throws Exception {
        install("com.example.chathead", "Chat Heads", false, SAW, Manifest.permission.PACKAGE_USAGE_STATS);
        bootstrap();
        OverlayControlCenter row = controlCenter().get("com.example.chathead");
        row.setOutcome(Outcome.ALLOWED);
        row.setUpdatedBy("user");
        AppSentryDatabaseHelper.getHelper(ctx).getOverlayControlCenterDao().update(row);
        OffenderUILoopEvents event = new OffenderUILoopEvents();
        event.setOffenderPackage("com.example.chathead");
        event.setTargetPackage("com.example.bank");
        event.setEventStatus(Outcome.ALLOWED);
        event.setTime(new Date());
        AppSentryDatabaseHelper.getHelper(ctx).getOffenderUILoopEventsDao().create(event);
        prefs.edit().putBoolean("sentinelEnabled", true).apply();
        startSentinel();

        AppSentryTerrainActivity activity = dashboard().get();
        shadowOf(activity).clickMenuItem(R.id.menu_action_reset);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, liveEvents().size());
        awaitScans(2);
        // the user's choice is gone: the rescan classifies the app again
        assertEquals(Outcome.QUARANTINED, controlCenter().get("com.example.chathead").getOutcome());
        assertEquals("Quarantined 1", text(activity, R.id.text_quarantineText));
    }

    @Test
    public void nightlyCleanUpIsArmedByTheSentinelAndClearsLiveEvents() throws Exception {
        bootstrap();
        OffenderUILoopEvents event = new OffenderUILoopEvents();
        event.setOffenderPackage("com.example.chathead");
        event.setEventStatus(Outcome.QUARANTINED);
        AppSentryDatabaseHelper.getHelper(ctx).getOffenderUILoopEventsDao().create(event);
        startSentinel();

        // Starting the sentinel must arm an alarm for SentinelHouseHoldingReceiver at 23:59 local
        // time.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(ctx.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertNotNull(alarm);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(SentinelHouseHoldingReceiver.class.getName(), fired.getComponent().getClassName());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(23, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(59, at.get(Calendar.MINUTE));

        // Firing the alarm's PendingIntent delivers the broadcast, and settling runs the receiver,
        // which empties the live-event table.
        alarm.operation.send();
        settle();
        assertEquals(0, liveEvents().size());
    }
}
