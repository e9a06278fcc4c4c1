/*
 * Robolectric tests that drive the blocker's broadcast receivers, alarms and services, then check
 * what they start, store, notify and enqueue. Each test begins with protection enabled, VPN
 * consent granted and this instance registered on the default EventBus, so any
 * ServiceToFragmentEvent posted during the test ends up in events. The helpers seed connection
 * history into the app database, take started services off the shadow application's queue, find
 * scheduled alarms by receiver class, and poll WorkManager until tagged work has finished. A test
 * fires a broadcast or an alarm and idles the main looper (and the service's command looper where
 * a service runs) so queued work executes. It then asserts on started intents, preferences, row
 * counts, notifications and finished work.
 */
package com.quavitec.privacy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.quavitec.intelligent.privacy.sentinel.services.SentinelService;
import com.quavitec.privacy.AppTest;
import com.quavitec.privacy.activities.PrimaryScreenActivity;
import com.quavitec.privacy.enums.workers.FirewallBackgroundSync;
import com.quavitec.privacy.events.ServiceToFragmentEvent;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.blocker.Packet;
import com.quavitec.privacy.models.blocker.ResourceRecord;
import com.quavitec.privacy.receivers.BlockerServiceWatchDogReceiver;
import com.quavitec.privacy.receivers.EnableBlockerServiceReceiver;
import com.quavitec.privacy.receivers.RMHouseHoldingReceiver;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.services.FirewallPeriodicWorker;
import com.quavitec.privacy.services.FirewallWorker;
import com.quavitec.privacy.services.PackageScannerService;
import com.quavitec.privacy.services.RMHouseHoldingService;
import com.quavitec.privacy.utils.blocker.Util;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** D4-D6: boot, watchdog, enable and notification receivers; the daily housekeeping chain; background sync per network. */
@Config(shadows = BlockerEngineTest.ShadowVpnBuilder.class)
public class BlockerReceiversAndHousekeepingTest extends AppTest {
    /**
     * JUnit builds a fresh instance for every test, so these fields are set up again each time,
     * but they all point at the same application context and default preferences.
     */
    private final Application ctx = ApplicationProvider.getApplicationContext();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    /**
     * Alarms that app code schedules through the system AlarmManager are recorded on this shadow,
     * where a test can list them and fire them by hand.
     */
    private final ShadowAlarmManager alarms = shadowOf(ctx.getSystemService(AlarmManager.class));
    /**
     * Filled by on() with the message of every event delivered while this instance is registered;
     * the watchdog test looks for one message in it.
     */
    final List<String> events = new ArrayList<>();

    @Subscribe
    public void on(ServiceToFragmentEvent event) {
        events.add(event.message);
    }

    @Before
    public void setUp() throws Exception {
        // commit() writes synchronously, so receivers and services that read these keys later in
        // the test already see them; apply() could leave the write pending.
        prefs.edit().putBoolean("blockerEnabled", true).putBoolean("log", true).commit();
        ShadowVpnService.setPrepareResult(null); // VPN consent granted
        // Registration happens after the preferences are written, so only events posted by the
        // code under test are collected.
        EventBus.getDefault().register(this);
    }

    /**
     * Each call removes and returns the oldest service intent the app started, or null once none
     * are left, so successive calls walk the starts in the order they happened.
     */
    private Intent nextStart() {
        return shadowOf(ctx).getNextStartedService();
    }

    /**
     * Runs a single-value query against the app's database singleton; the SQL must yield one row
     * whose first column is numeric.
     */
    private long count(String sql) {
        return DatabaseUtils.longForQuery(DatabaseHelper.getInstance(ctx).getReadableDatabase(), sql, null);
    }

    /**
     * Returns the first scheduled alarm whose PendingIntent wraps an explicit intent for the given
     * class, or null; alarms with implicit intents are skipped.
     */
    private ShadowAlarmManager.ScheduledAlarm alarmFor(Class<?> target) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(target.getName()))
                return alarm;
        }
        return null;
    }

    /** A past connection as the blocker's log thread stores it. */
    private void traffic(String domain, boolean allowed, long time) {
        // The packet is written twice: once as a log row via insertLog and once into the
        // per-destination access counters via updateAccess, so both tables can be checked
        // afterwards.
        Packet packet = new Packet();
        packet.time = time;
        packet.version = 4;
        packet.protocol = 6;
        packet.daddr = domain;
        packet.dport = 443;
        packet.uid = 10123;
        packet.packageName = "com.example.browser";
        packet.allowed = allowed;
        packet.protectionFlagValue = allowed ? 0 : 10;
        DatabaseHelper.getInstance(ctx).insertLog(packet, domain, 1, true);
        DatabaseHelper.getInstance(ctx).updateAccess(packet, domain, packet.packageName);
    }

    /**
     * Polls up to 200 times with a 50 ms sleep (about 10 s), idling the main looper on each pass.
     * It stops once every WorkInfo tagged with the worker's class name is in a finished state and
     * returns the last list it read, even if time ran out.
     */
    private List<WorkInfo> finished(Class<?> worker) throws Exception {
        List<WorkInfo> infos = null;
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            infos = WorkManager.getInstance(ctx).getWorkInfosByTag(worker.getName()).get();
            // An empty list counts as not done, so a poll that runs before the work is enqueued
            // does not return early.
            boolean done = !infos.isEmpty();
            for (WorkInfo info : infos) done &= info.getState().isFinished();
            if (done) break;
            Thread.sleep(50);
        }
        return infos;
    }

    @Test
    public void bootCatchesUpTheSummaryAndRestoresProtection() {
        // Builds a timestamp in the previous month at the current time of day: on 15 March,
        // setting day 1 gives 1 March, and subtracting a day gives the last day of February.
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.set(Calendar.DAY_OF_MONTH, 1);
        lastMonth.add(Calendar.DAY_OF_MONTH, -1); // its last day: a later day-of-month than (most) today's
        long earlier = lastMonth.getTimeInMillis();
        traffic("tracker.example", false, earlier);
        // The boot broadcast reaches the app's receivers, and idling the main looper runs them
        // before any assertion.
        ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // The first service started must be the housekeeping service, flagged as coming from boot
        // and carrying the seeded traffic time as summaryForDate. The blocker start command
        // follows, and SentinelService is stopped.
        Intent summary = nextStart();
        assertEquals(RMHouseHoldingService.class.getName(), summary.getComponent().getClassName());
        assertTrue(summary.getBooleanExtra("fromOnBootReceiver", false));
        assertEquals(earlier, summary.getLongExtra("summaryForDate", 0));
        assertEquals(BlockerService.Command.start, nextStart().getSerializableExtra(BlockerService.EXTRA_COMMAND));
        assertEquals(SentinelService.class.getName(), shadowOf(ctx).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void watchdogAlarmRestartsTheBlocker() {
        // The service is only created, not started; creating it is what schedules the watchdog
        // alarm found on the next line.
        ServiceController<BlockerService> controller = Robolectric.buildService(BlockerService.class).create();
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(BlockerServiceWatchDogReceiver.class);
        // 8 × 3600 × 1000 = 28,800,000 ms, an eight-hour repeat interval.
        assertEquals(8 * 3600 * 1000L, alarm.interval);
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        // Firing the alarm runs its receiver, which starts the blocker with the watchdog action;
        // that intent is passed to the same service instance created above.
        Intent watchdog = nextStart();
        assertEquals(BlockerService.ACTION_WATCHDOG, watchdog.getAction());
        BlockerService service = controller.withIntent(watchdog).startCommand(0, 1).get();
        // Commands are handled on the service's own command looper, so that looper is idled first;
        // idling the main looper afterwards runs whatever the command posted back to it.
        shadowOf(service.commandLooper).idle();
        shadowOf(Looper.getMainLooper()).idle();
        // the tunnel was down: watchdog ran start(), which built the tunnel configuration
        assertNotNull(service.last_builder);
        assertTrue(events.contains("rebootrequiredforvpn"));
    }

    @Test
    public void errorNotificationEnableButtonTurnsProtectionBackOn() throws Exception {
        // Protection starts off here, so the final check shows that the Enable action itself
        // turned it back on.
        prefs.edit().putBoolean("blockerEnabled", false).commit();
        BlockerService service = Robolectric.buildService(BlockerService.class).create().get();
        // nativeError is private and is reached by reflection; the (int, String) signature must
        // match exactly, or getDeclaredMethod throws NoSuchMethodException.
        Method nativeError = BlockerService.class.getDeclaredMethod("nativeError", int.class, String.class);
        nativeError.setAccessible(true);
        nativeError.invoke(service, 1, "tunnel read failed");
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // The error notification is expected under id 100, with Enable as its first action.
        Notification error = shadowOf(nm).getNotification(100);
        assertEquals("Enable", error.actions[0].title.toString());

        // Sends the action's PendingIntent as a tap would; idling then runs its receiver, which
        // cancels notification 100.
        error.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(100));
        assertTrue(prefs.getBoolean("blockerEnabled", false));
        // All queued starts are drained, because creating the service and enabling it may each
        // start something; only the presence of a start command is checked, not its position.
        List<Object> commands = new ArrayList<>();
        for (Intent started = nextStart(); started != null; started = nextStart())
            commands.add(started.getSerializableExtra(BlockerService.EXTRA_COMMAND));
        assertTrue(commands.contains(BlockerService.Command.start));
    }

    @Test
    public void enableWithoutVpnConsentOpensTheHomeScreen() {
        prefs.edit().putBoolean("blockerEnabled", false).commit();
        // A non-null prepare result makes VpnService.prepare return an intent, which is how
        // missing VPN consent appears to the app.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.action.CONFIRM"));
        ctx.sendBroadcast(new Intent(ctx, EnableBlockerServiceReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        // Without consent the receiver opens the home screen instead, leaves the preference off
        // and starts no service.
        assertEquals(PrimaryScreenActivity.class.getName(), shadowOf(ctx).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs.getBoolean("blockerEnabled", false));
        assertNull(nextStart());
    }

    @Test
    public void midnightAlarmRunsTheDailyHousekeeping() throws Exception {
        // A day is 24 × 3600 × 1000 = 86,400,000 ms.
        long now = System.currentTimeMillis(), day = 24L * 3600 * 1000;
        // Two recent rows, one blocked and one allowed; the single blocked row is the "1 tracker
        // attempts" counted in the notification below.
        traffic("tracker.example", false, now - 3600 * 1000);
        traffic("news.example", true, now - 3600 * 1000);
        traffic("old.example", true, now - 4 * day); // beyond the 3-day log retention
        // A DNS record three days old, which housekeeping is expected to delete (the dns table
        // ends up empty).
        ResourceRecord rr = new ResourceRecord();
        rr.Time = now - 3 * day;
        rr.QName = rr.AName = "old.example";
        rr.Resource = "192.0.2.9";
        DatabaseHelper.getInstance(ctx).insertDns(rr);
        // Set only to check that housekeeping removes the key.
        prefs.edit().putBoolean("DISABLE_TRACKER_DEFINITION", true).commit();

        // The alarm must fall at hour 0 and lie after now, which puts it at the coming midnight.
        RMHelper.scheduleHouseHoldingService(ctx);
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(RMHouseHoldingReceiver.class);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(0, at.get(Calendar.HOUR_OF_DAY));
        assertTrue(alarm.triggerAtTime > now);
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent = nextStart();
        assertEquals(RMHouseHoldingService.class.getName(), intent.getComponent().getClassName());
        // Builds the housekeeping service from the forwarded intent and runs onStartCommand; the
        // assertions that follow read its results.
        ServiceController<RMHouseHoldingService> controller =
                Robolectric.buildService(RMHouseHoldingService.class, intent).create().startCommand(0, 1);

        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        Notification stats = shadowOf(nm).getNotification(1100);
        assertEquals("Hurray! 1 tracker attempts were blocked yesterday", stats.extras.getString(Notification.EXTRA_TEXT));
        // All three seeded access rows are copied into access_previous_day, and the Util-stored
        // list also holds three entries.
        assertEquals(3, count("SELECT count(*) FROM access_previous_day"));
        assertEquals(1, count("SELECT count(*) FROM access_table_history"));
        assertEquals(3, new Util().getArrayList("mAccessModelArray", ctx).size());
        // allowed rows go, the blocked one stays with its counters reset
        assertEquals(1, count("SELECT count(*) FROM access WHERE daddr = 'tracker.example' AND block_count = 0"));
        assertEquals(1, count("SELECT count(*) FROM access"));
        assertEquals(0, count("SELECT count(*) FROM dns"));
        // Of the three log rows, the one from four days ago is removed and the two from the last
        // hour stay.
        assertEquals(2, count("SELECT count(*) FROM log"));
        assertFalse(prefs.contains("DISABLE_TRACKER_DEFINITION"));
        // Housekeeping then starts the package scanner and leaves a housekeeping alarm scheduled
        // for the next night.
        assertEquals(PackageScannerService.class.getName(), nextStart().getComponent().getClassName());
        assertNotNull(alarmFor(RMHouseHoldingReceiver.class));

        // Moves the main-looper clock forward 1.3 s, so delayed posts due in that window run
        // before the WorkManager checks.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1300));
        // receiver: payload update + attribute fetch; service: tracker updates + profile check
        assertEquals(4, finished(FirewallWorker.class).size());
        assertEquals(1, finished(FirewallPeriodicWorker.class).size());
        // Waits up to 100 × 50 ms = 5 s for the service to call stopSelf after its background
        // work.
        for (int i = 0; i < 100 && !shadowOf(controller.get()).isStoppedBySelf(); i++) Thread.sleep(50);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());

        // "Dismiss" on the stats notification
        NotificationCompat.getAction(stats, 1).actionIntent.send();
        // Sending action index 1 ("Dismiss") and idling lets its receiver cancel notification
        // 1100.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(nm).getNotification(1100));
    }

    @Test
    public void pendingOfflineUpdateIsSentOnceTheNetworkIsBack() throws Exception {
        // The pending-update flag is set before the service is created, so the connectivity
        // broadcast finds it.
        prefs.edit().putBoolean("UPDATE_APP_ONCE_INTERNET_IS_AVAILABLE", true).commit();
        BlockerService service = Robolectric.buildService(BlockerService.class).create().get();
        // The broadcast is received on the main looper and handled on the command looper; the
        // second main-looper idle runs what that handling posted back.
        ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(service.commandLooper).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.contains("UPDATE_APP_ONCE_INTERNET_IS_AVAILABLE"));
        assertEquals(1, finished(FirewallWorker.class).size()); // the attribute fetch
    }

    @Test
    public void backgroundSyncFollowsTheNetwork() throws Exception {
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        // Wi-Fi is made the active network, and master sync is switched off first so that turning
        // it on can be observed.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ContentResolver.setMasterSyncAutomatically(false);
        RMHelper.runOneTimeBackgroundSyncJobOnWorker(FirewallBackgroundSync.performSystemBackgroundSyncAsPerUserPreferences, ctx);
        // get(0) reads the only WorkInfo, since this is the first run tagged with this worker in
        // this test.
        assertEquals(WorkInfo.State.SUCCEEDED, finished(FirewallPeriodicWorker.class).get(0).getState());
        assertTrue(ContentResolver.getMasterSyncAutomatically()); // Wi-Fi: allowed by default

        // With a mobile network active, the same job turns master sync off; the return value of
        // finished is ignored, as it only waits for the run to end.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        RMHelper.runOneTimeBackgroundSyncJobOnWorker(FirewallBackgroundSync.performSystemBackgroundSyncAsPerUserPreferences, ctx);
        finished(FirewallPeriodicWorker.class);
        assertFalse(ContentResolver.getMasterSyncAutomatically()); // metered: off unless the user allows it
    }
}
