/*
 * Robolectric tests that drive BlockerService the way the platform and its native engine would,
 * then check its in-memory maps, notifications and database rows. Commands arrive as start intents
 * through command() and deliver(), which reuse one ServiceController per test and then run drain()
 * so work queued on the service's loopers finishes before any assertion. DNS answers and packets
 * are fed through resolved() and connect(), which call the service's private callbacks by
 * reflection. Results are read back with count() on the SQLite database, and nextStart() pops the
 * intents the service queued for itself, such as reloads after package, network or screen changes.
 */
package com.quavitec.privacy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.VpnService;
import android.os.Looper;
import android.os.Process;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.j256.ormlite.dao.Dao;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileRuleStatus;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.profile.ProfileHelper;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileRule;
import com.quavitec.privacy.AppTest;
import com.quavitec.privacy.R;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.enums.datasaver.UserGlobalWhiteListSettingStatus;
import com.quavitec.privacy.events.FragmentToServiceEvent;
import com.quavitec.privacy.events.ServiceToFragmentEvent;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.models.blocker.Allowed;
import com.quavitec.privacy.models.blocker.Packet;
import com.quavitec.privacy.models.blocker.ResourceRecord;
import com.quavitec.privacy.models.containers.TrackerLibrary;
import com.quavitec.privacy.models.datasaver.UserGlobalDataSaverSettingsEntity;
import com.quavitec.privacy.services.AppProfileJobIntentService;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.services.RemoteTrackerDefinitionService;
import com.quavitec.stubserver.StubServer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** D1-D3: BlockerService start, reload and stop through the native stand-in; connection decisions and their rows; package, network, screen and hotspot changes. */
@Config(shadows = BlockerEngineTest.ShadowVpnBuilder.class)
public class BlockerEngineTest extends AppTest {
    /**
     * VpnService.Builder's String overloads call libcore's InetAddress.parseNumericAddress, which the JVM lacks
     * and Robolectric does not shadow; these hand the parsed literal to the InetAddress overloads instead.
     * verifyApp asks the platform package service, which Robolectric lacks (it never fails on a device either).
     */
    @Implements(VpnService.Builder.class)
    public static class ShadowVpnBuilder {
        /**
         * The builder instance this shadow is attached to, so each overload below can forward to
         * the unshadowed InetAddress version.
         */
        @RealObject VpnService.Builder real;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefix) throws Exception {
            // For a numeric literal, InetAddress.getByName parses the text without a DNS lookup,
            // so the address reaches the builder unchanged.
            return real.addAddress(InetAddress.getByName(address), prefix);
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefix) throws Exception {
            return real.addRoute(InetAddress.getByName(address), prefix);
        }

        @Implementation
        protected void verifyApp(String packageName) {
        }
    }

    /**
     * Uid given to the installed browser package; it stays below 65536, so it fits the low 16 bits
     * of the filter key built in customUrlRuleLetsABlockedTrackerThrough.
     */
    static final int UID = 10123;
    /**
     * Both addresses lie in reserved documentation ranges, so they cannot clash with real hosts
     * the service might see.
     */
    static final String TRACKER_IP = "203.0.113.7", NEWS_IP = "198.51.100.2";
    private final Context ctx = ApplicationProvider.getApplicationContext();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    private ServiceController<BlockerService> controller;
    private int startId;
    /**
     * Messages the service posts on the EventBus, collected by on() in the order they arrive.
     */
    final List<String> events = new ArrayList<>();

    @Subscribe
    public void on(ServiceToFragmentEvent event) {
        events.add(event.message);
    }

    @Before
    public void setUp() {
        // commit() writes synchronously, so the service reads these switches on its first command.
        prefs.edit().putBoolean("blockerEnabled", true).putBoolean("filter", true)
                .putBoolean("log", true).putBoolean("log_app", true).commit();
        install("com.example.browser", UID);
        // A library whose only tracker is tracker.example; news.example is therefore not a tracker
        // in any test that keeps this library.
        TrackerLibrary library = new TrackerLibrary();
        library.lowProtection = new String[]{"tracker.example"};
        UltimatePrivacyApplication.getInstance().setTrackerLibrary(library);
        // Registering is needed for on() to receive ServiceToFragmentEvent posts.
        EventBus.getDefault().register(this);
        ShadowVpnService.setPrepareResult(null); // VPN consent granted
    }

    private void install(String packageName, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.requestedPermissions = new String[]{"android.permission.INTERNET"};
        shadowOf(ctx.getPackageManager()).installPackage(info);
    }

    private BlockerService command(BlockerService.Command cmd) {
        return deliver(new Intent(ctx, BlockerService.class)
                .putExtra(BlockerService.EXTRA_COMMAND, cmd).putExtra(BlockerService.EXTRA_REASON, "test"));
    }

    private BlockerService deliver(Intent intent) {
        // The controller is built and created only on the first intent of a test; every later
        // intent goes to that same service instance.
        if (controller == null) controller = Robolectric.buildService(BlockerService.class, intent).create();
        // Each delivery gets a fresh, increasing start id, as the platform would assign.
        controller.withIntent(intent).startCommand(0, ++startId);
        drain();
        return controller.get();
    }

    /** Started, then reloaded: with no tunnel device only reload hands the rules to the engine's maps. */
    private BlockerService started() {
        command(BlockerService.Command.start);
        return command(BlockerService.Command.reload);
    }

    private void drain() {
        BlockerService service = controller.get();
        // Work on one looper can post to a looper already idled in the same round, so a second
        // round lets that follow-up work run too.
        for (int i = 0; i < 2; i++) {
            shadowOf(service.commandLooper).idle();
            shadowOf(service.logLooper).idle();
            shadowOf(service.dnsLooper).idle();
        }
        // The main looper is idled last, for broadcasts and notifications the service handlers
        // posted there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls one of the service's private callbacks the way the native engine does. */
    private Object callback(String name, Object arg) throws Exception {
        // The lookup needs the argument's exact runtime class to match the declared parameter
        // type, so a subclass instance would not be found.
        Method method = BlockerService.class.getDeclaredMethod(name, arg.getClass());
        method.setAccessible(true);
        Object result = method.invoke(controller.get(), arg);
        // Draining afterwards lets the log and DNS work the callback queued finish before the
        // caller checks rows.
        drain();
        return result;
    }

    private void resolved(String qname, String ip) throws Exception {
        ResourceRecord rr = new ResourceRecord();
        // The record is stamped now with a 300-second TTL, so it is still valid for the
        // connections made right after it.
        rr.Time = System.currentTimeMillis();
        rr.QName = qname;
        rr.AName = qname;
        rr.Resource = ip;
        rr.TTL = 300;
        callback("dnsResolved", rr);
    }

    private Allowed connect(int uid, int protocol, String daddr) throws Exception {
        Packet packet = new Packet();
        packet.time = System.currentTimeMillis();
        packet.version = 4;
        packet.protocol = protocol;
        // A TCP-style SYN from a fixed tunnel address to port 443; only uid, protocol and daddr
        // vary between calls.
        packet.flags = "S";
        packet.saddr = "10.1.10.1";
        packet.sport = 40000;
        packet.daddr = daddr;
        packet.dport = 443;
        packet.uid = uid;
        // A null return means the engine was told to drop the packet; the tests treat non-null as
        // allowed.
        return (Allowed) callback("isAddressAllowed", packet);
    }

    private long count(String sql, String... args) {
        // Returns the first column of the first result row, which for the count(*) queries here is
        // the row count.
        return DatabaseUtils.longForQuery(DatabaseHelper.getInstance(ctx).getReadableDatabase(), sql, args);
    }

    private Intent nextStart() {
        // Removes and returns the next intent started on the application, or null once the queue
        // is empty.
        return shadowOf((android.app.Application) ctx).getNextStartedService();
    }

    @Test
    public void startReloadStopThroughTheNativeEngine() throws Exception {
        BlockerService service = command(BlockerService.Command.start);
        // A nonzero native context shows that start set up the engine.
        assertNotEquals(0, BlockerService.jni_context);
        // The app's own package is excluded from the tunnel, so its own traffic never loops back
        // through the filter.
        assertTrue(service.last_builder.listDisallowed.contains(ctx.getPackageName()));
        // no tunnel device: establish gives none, the UI is told to suggest a reboot
        assertNull(service.vpn);
        assertTrue(events.contains("rebootrequiredforvpn"));
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(ctx.getString(R.string.msg_started), n.extras.getString(Notification.EXTRA_TEXT));

        // Only reload fills mapUidAllowed, because with no tunnel device start alone leaves the
        // rules outside the engine.
        command(BlockerService.Command.reload);
        assertTrue(service.mapUidAllowed.containsKey(UID));
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(nm).size()); // only the enforcing one: no auto-start or error notice

        command(BlockerService.Command.stop);
        // Stop ends the service from inside; destroy is then needed to release the native context
        // back to zero.
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertEquals(0, BlockerService.jni_context);
    }

    @Test
    public void trackerBlockedAtStandardLevelOtherDomainAllowed() throws Exception {
        started();
        resolved("tracker.example", TRACKER_IP);
        resolved("news.example", NEWS_IP);
        // The dns table now maps the tracker address back to its name, which is how later
        // connections by address are classified.
        assertEquals("tracker.example", DatabaseHelper.getInstance(ctx).getQName(TRACKER_IP));
        assertEquals(2, count("SELECT count(*) FROM dns"));

        // first connections pass the engine; the log thread classifies them
        assertNotNull(connect(UID, 6, TRACKER_IP));
        assertNotNull(connect(UID, 6, NEWS_IP));
        assertEquals(2, count("SELECT count(*) FROM log WHERE uid = ?", "" + UID));
        // The tracker row is marked blocked (block = 1) and attributed to the browser package,
        // while the other domain is marked -1.
        assertEquals(1, count("SELECT count(*) FROM access WHERE daddr = 'tracker.example' AND block = 1"
                + " AND protection_flag = 10 AND pkgname = 'com.example.browser'"));
        assertEquals(1, count("SELECT count(*) FROM access WHERE daddr = 'news.example' AND block = -1"));
        assertEquals(2, count("SELECT count(*) FROM accessactivity"));
        // later connections are answered from the decision tree built from those rows
        assertNull(connect(UID, 6, TRACKER_IP));
        assertNotNull(connect(UID, 6, NEWS_IP));
    }

    @Test
    public void customUrlRuleLetsABlockedTrackerThrough() throws Exception {
        BlockerService service = started();
        resolved("tracker.example", TRACKER_IP);
        // This first connection classifies tracker.example as blocked, so the rule change below
        // has a row to update.
        connect(UID, 6, TRACKER_IP);
        // the user allows it from the app's connection list (SelectedAppConnectionsAdapter)
        DatabaseHelper.getInstance(ctx).updateAccessReq("" + UID, "tracker.example", 1);
        prefs.edit().putBoolean("CUSTOM_URL_AVAILABLE", true).commit();
        EventBus.getDefault().post(new FragmentToServiceEvent("UPDATE_MAP_IP_FILTERS", "tracker.example"));
        // Packs version 4, protocol 6, port 443 and the uid into one key: 4398046511104 +
        // 25769803776 + 29032448 + 10123 = 4423845357451.
        long key = (4L << 40) | (6L << 32) | (443L << 16) | UID;
        // The filter map is updated off the test thread, so this polls every 50 ms for at most 5 s
        // while the entry still reads TRUE; null or FALSE ends the wait.
        for (int i = 0; i < 100 && Boolean.TRUE.equals(filter(service, key)); i++) {
            Thread.sleep(50);
        }
        assertEquals(Boolean.FALSE, filter(service, key));

        assertNotNull(connect(UID, 6, TRACKER_IP));
        // The earlier refusal and this pass are each counted once on the same row, which now
        // carries the custom rule flag.
        assertEquals(1, count("SELECT count(*) FROM access WHERE daddr = 'tracker.example' AND allowed = 1"
                + " AND custom_flag = 12 AND allow_count = 1 AND block_count = 1"));
    }

    private Boolean filter(BlockerService service, long key) {
        // The map is read under its own monitor, because another thread writes it in response to
        // the posted event.
        synchronized (service.mapUidIPFilters) {
            Map<String, Boolean> map = service.mapUidIPFilters.get(key);
            return map == null ? null : map.get("tracker.example");
        }
    }

    @Test
    public void definitionsDownloadedWhileRunningBlockTheirNewTracker() throws Exception {
        started();
        while (nextStart() != null) ;
        // The queue of started services was emptied just above, so the intent awaited below can
        // only come from the download.
        StubServer.start();
        Intent download = new Intent(ctx, RemoteTrackerDefinitionService.class)
                .putExtra("trackerUrl", "https://backend.example/definitions/tracker_list.json");
        // onHandleIntent runs synchronously on the test thread, bypassing the service's own work
        // queue.
        Robolectric.buildService(RemoteTrackerDefinitionService.class, download).create().get().onHandleIntent(download);
        Intent[] reload = new Intent[1];
        // The lambda cannot assign a local variable, so the polled intent is kept in a one-element
        // array.
        LicenceServerTest.waitFor(() -> (reload[0] = nextStart()) != null);
        deliver(reload[0]);

        // cdn.tracker.example is a standard-level tracker only in the served definitions
        resolved("cdn.tracker.example", TRACKER_IP);
        connect(UID, 6, TRACKER_IP);
        assertEquals(1, count("SELECT count(*) FROM access WHERE daddr = 'cdn.tracker.example' AND block = 1"));
        assertNull(connect(UID, 6, TRACKER_IP));
    }

    @Test
    public void blockAllAndMaxModeOverrideTheRules() throws Exception {
        started();
        resolved("news.example", NEWS_IP);
        prefs.edit().putBoolean("GLOBAL_BLOCK_INTERNET", true).commit();
        // Idling the main looper lets anything the preference change posted there run before the
        // next connection is judged.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(connect(UID, 6, NEWS_IP));
        // Only the app's own uid is exempt from the global block.
        assertNotNull(connect(Process.myUid(), 6, NEWS_IP)); // the app's own traffic passes

        Dao<UserGlobalDataSaverSettingsEntity, Integer> dao =
                DataSaverDatabaseHelper.getHelper(ctx).getUserGlobalDataSaverSettingsEntityDao();
        UserGlobalDataSaverSettingsEntity settings = dao.queryForAll().get(0);
        settings.setUserGlobalWhiteListSettingStatus(UserGlobalWhiteListSettingStatus.MAX);
        dao.update(settings);
        long logged = count("SELECT count(*) FROM log");
        // At the MAX level the app's own uid is refused too, and so is UDP (protocol 17) for other
        // apps.
        assertNull(connect(Process.myUid(), 6, NEWS_IP));
        assertNull(connect(UID, 17, NEWS_IP));
        // The unchanged log count shows these MAX refusals add no log rows.
        assertEquals(logged, count("SELECT count(*) FROM log"));
    }

    @Test
    public void packageAddedGetsItsProfileAndRemovedIsCleanedUp() throws Exception {
        ProfileHelper.initializeProfileDatabaseAtAppInstallTime(ctx);
        Dao<AppProfileRule, Integer> profiles = AppProfileDatabaseHelper.getHelper(ctx).getAppProfileRuleDao();
        // Picks a stored profile that has no version name and has not yet been applied, so
        // installing its package should trigger it.
        AppProfileRule profile = profiles.queryBuilder().where().isNull("version_name").and()
                .eq("profile_rule_status", ProfileRuleStatus.New).queryForFirst();
        String pkg = profile.getPackageName();
        BlockerService service = started();
        while (nextStart() != null) ;

        install(pkg, 10200);
        ctx.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
        shadowOf(Looper.getMainLooper()).idle();
        // The package-added broadcast schedules the profile job and queues a reload.
        assertNotNull(ctx.getSystemService(JobScheduler.class).getPendingJob(2319));
        Intent reload = nextStart();
        assertEquals(BlockerService.Command.reload, reload.getSerializableExtra(BlockerService.EXTRA_COMMAND));
        deliver(reload);
        assertTrue(service.mapUidAllowed.containsKey(10200)); // rule cache was cleared
        // the queued job, as JobIntentService hands it over
        AppProfileJobIntentService job = Robolectric.setupService(AppProfileJobIntentService.class);
        job.onHandleWork(new Intent(ctx, AppProfileJobIntentService.class)
                .putExtra("command", "applyAppProfileForNewlyInstalledPackage").putExtra("packageName", pkg));
        assertEquals(ProfileRuleStatus.InEffect, profiles.queryForId(profile.getId()).getProfileRuleStatus());

        resolved("news.example", NEWS_IP);
        connect(10200, 6, NEWS_IP);
        assertEquals(1, count("SELECT count(*) FROM access WHERE pkgname = ?", pkg));
        shadowOf(ctx.getPackageManager()).deletePackage(pkg);
        ctx.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
        shadowOf(Looper.getMainLooper()).idle();
        // Removing the package deletes its access rows and returns its profile to New, ready for a
        // later reinstall.
        assertEquals(0, count("SELECT count(*) FROM access WHERE pkgname = ?", pkg));
        assertEquals(ProfileRuleStatus.New, profiles.queryForId(profile.getId()).getProfileRuleStatus());
        // The reload queued by the removal drops the uid from the engine's map.
        deliver(nextStart());
        assertFalse(service.mapUidAllowed.containsKey(10200));
    }

    @Test
    public void networkScreenAndHotspotChanges() throws Exception {
        BlockerService service = started();
        while (nextStart() != null) ;
        ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
        ((ConnectivityManager.NetworkCallback) service.networkCallback).onAvailable(cm.getActiveNetwork());
        assertEquals(BlockerService.Command.reload, nextStart().getSerializableExtra(BlockerService.EXTRA_COMMAND));

        ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        Intent reload = null;
        // The screen-off reload is posted with a delay, so this polls every 50 ms for up to 5 s.
        for (int i = 0; i < 100 && reload == null; i++) {
            Thread.sleep(50);
            reload = nextStart();
        }
        assertEquals(BlockerService.Command.reload, reload.getSerializableExtra(BlockerService.EXTRA_COMMAND));
        assertFalse(service.last_interactive);

        // This hotspot state switches blocking off in the preferences and queues a stop; the later
        // state below turns it back on and queues a start.
        ctx.sendBroadcast(new Intent(BlockerService.ACTION_WIFI_HOTSPOT_CHANGED).putExtra("wifi_state", 13));
        shadowOf(Looper.getMainLooper()).idle();
        // drain() runs whatever the broadcast handler queued on the service's loopers before the
        // preference and queue checks.
        drain();
        assertFalse(prefs.getBoolean("blockerEnabled", true));
        assertEquals(BlockerService.Command.stop, nextCommandOtherThanReload());
        ctx.sendBroadcast(new Intent(BlockerService.ACTION_WIFI_HOTSPOT_CHANGED).putExtra("wifi_state", 11));
        shadowOf(Looper.getMainLooper()).idle();
        drain();
        assertTrue(prefs.getBoolean("blockerEnabled", false));
        assertEquals(BlockerService.Command.start, nextCommandOtherThanReload());
    }

    /** A late screen-off reload (screen_delay) may come before the command looked for. */
    private Object nextCommandOtherThanReload() {
        // Reloads at the head of the queue are skipped; if nothing else is queued, next is null
        // and the call below throws, failing the test.
        Intent next = nextStart();
        while (next != null && next.getSerializableExtra(BlockerService.EXTRA_COMMAND) == BlockerService.Command.reload) {
            next = nextStart();
        }
        return next.getSerializableExtra(BlockerService.EXTRA_COMMAND);
    }
}
