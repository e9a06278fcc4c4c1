/*
 * Runs a device-wide firewall as a foreground VpnService. It builds a tunnel from the stored app
 * rules, hands the tunnel descriptor to a native packet engine, and answers that engine's
 * per-connection callbacks from in-memory maps. Three HandlerThreads split the work. The command
 * thread runs start, reload, stop and watchdog intents one at a time and rebuilds the tunnel. The
 * log thread re-judges each reported packet against protection levels and data-saver settings and
 * can record the verdict. The DNS thread refills the shared maps. Receivers, network callbacks,
 * preference changes and EventBus events feed back in by queueing start or reload intents through
 * the static helpers.
 */
package com.quavitec.privacy.services;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.Process;
import android.os.StrictMode;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.j256.ormlite.android.apptools.support.OrmLiteCursorLoader;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileRuleStatus;
import com.quavitec.intelligent.privacy.sentinel.enums.workers.AppProfileWorkerCommand;
import com.quavitec.intelligent.privacy.sentinel.events.ServiceToServiceEvent;
import com.quavitec.intelligent.privacy.sentinel.helpers.appsentry.AppSentrySystemHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileRule;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.PrimaryScreenActivity;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.constants.FirewallConstants;
import com.quavitec.privacy.enums.datasaver.UserDataSaverRuleStatus;
import com.quavitec.privacy.enums.datasaver.UserGlobalWhiteListSettingStatus;
import com.quavitec.privacy.enums.workers.FirewallBackgroundSync;
import com.quavitec.privacy.enums.workers.FirewallWorkerCommand;
import com.quavitec.privacy.events.FirewallServiceToUIControllersEvent;
import com.quavitec.privacy.events.FragmentToServiceEvent;
import com.quavitec.privacy.events.ReleaseResourcesEvent;
import com.quavitec.privacy.events.ServiceToFragmentEvent;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.blocker.Allowed;
import com.quavitec.privacy.models.blocker.Forward;
import com.quavitec.privacy.models.blocker.Packet;
import com.quavitec.privacy.models.blocker.ResourceRecord;
import com.quavitec.privacy.models.containers.TrackerLibrary;
import com.quavitec.privacy.models.datasaver.UserDataSaverPreferencesEntity;
import com.quavitec.privacy.models.datasaver.UserGlobalDataSaverSettingsEntity;
import com.quavitec.privacy.receivers.BlockerServiceWatchDogReceiver;
import com.quavitec.privacy.receivers.EnableBlockerServiceReceiver;
import com.quavitec.privacy.receivers.NotificationButtonClickReceiver;
import com.quavitec.privacy.receivers.NotificationCancelReceiver;
import com.quavitec.privacy.receivers.RMHouseHoldingReceiver;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;
import com.quavitec.privacy.utils.blocker.IPUtil;
import com.quavitec.privacy.utils.blocker.Util;

import java.io.IOException;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Most public maps are read by isAddressAllowed while the command and DNS threads rewrite them.
 * mapUidAllowed and mapUidIPFilters are the two that the callback and the DNS thread touch under
 * their own monitors.
 */
public class BlockerService extends VpnService implements SharedPreferences.OnSharedPreferenceChangeListener, ComponentCallbacks2 {
    /**
     * Action of the alarm-fired service intent. onStartCommand maps it to Command.watchdog, which
     * restarts the tunnel when it is down but still enabled.
     */
    public static final String ACTION_WATCHDOG = "com.quavitec.privacy.WATCHDOG";
    /**
     * Broadcast fired by the delayed alarm that the screen receiver sets when screen_delay is
     * non-zero. Only its arrival marks the device as non-interactive.
     */
    public static final String ACTION_SCREEN_OFF_DELAYED = "com.quavitec.privacy.SCREEN_OFF_DELAYED";
    /**
     * onStartCommand turns an intent with this action into Command.overlayNotificaion.
     */
    public static final String ACTION_SCHEDULE_OVERLAY_NOTIFICATION = "com.quavitec.privacy.SCHEDULE_OVERLAY_NOTIFICATION";
    /**
     * System broadcast for hotspot state. Its wifi_state extra is compared with
     * WIFI_HOTSPOT_ENABLED and WIFI_HOTSPOT_DISABLED.
     */
    public static final String ACTION_WIFI_HOTSPOT_CHANGED = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    /**
     * Action of the one-shot alarm set in onCreate. onStartCommand turns it into
     * Command.householding, which schedules the housekeeping work through RMHelper.
     */
    public static final String ACTION_SCHEDULE_HOUSE_HOLDING = "com.quavitec.privacy.SCHEDULE_HOUSE_HOLDING";
    /**
     * UIDs allowed on the current network. The DNS thread swaps this set wholesale and
     * isAddressAllowed reads it; both sides lock on the map itself.
     */
    public final Map<Integer, Boolean> mapUidAllowed = new HashMap<>();
    /**
     * Per-connection host verdicts. The long key packs IP version, protocol, port and uid (layout
     * shown in isAddressAllowed), and each inner map holds host name to true when that host is
     * blocked.
     */
    public final Map<Long, Map<String, Boolean>> mapUidIPFilters = new HashMap<>();
    /**
     * UID-to-package cache. onCreate fills it from the package manager and isAddressAllowed adds
     * entries on misses. packet.uid is looked up here before any full package scan.
     */
    public final Map<Integer, String> installedPackages = new HashMap<>();
    public static final String EXTRA_COMMAND = "Command";
    public static final String EXTRA_REASON = "Reason";

    /**
     * Message codes. CommandHandler handles MSG_SERVICE_INTENT, HOT_SPOT_MESSAGE_INTENT and
     * MSG_LOAD_DEFINITION. LogHandler handles MSG_PACKET. DnsHandler handles MSG_DNS, the
     * decision-tree update and the two list codes.
     */
    public static final int MSG_SERVICE_INTENT = 0;
    public static final int MSG_PACKET = 4;
    public static final int MSG_DNS = 6;

    public static final int MSG_UPDATE_IN_MEMORY_DECISION_TREE = 8;

    public static final int MSG_LOAD_DEFINITION = 1011;

    public static final int MSG_PREPARE_LIST_ALLOWED = 9;
    public static final int MSG_PREPARE_LIST_RULE = 10;
    public static final int HOT_SPOT_MESSAGE_INTENT = 101;


    /**
     * Notification ids. NOTIFY_ENFORCING is also the id passed to startForeground, so reposting it
     * replaces the foreground notification's content.
     */
    public static final int NOTIFY_ENFORCING = 1;
    public static final int NOTIFY_WAITING = 2;
    public static final int NOTIFY_DISABLED = 3;
    public static final int NOTIFY_AUTOSTART = 4;
    public static final int NOTIFY_EXIT = 5;
    public static final int NOTIFY_ERROR = 6;

    /**
     * Thread running jni_run on the tunnel descriptor. The thread sets this field to null when
     * jni_run returns, and stopNative joins it. A non-null value therefore means the native loop
     * is running or has only just ended.
     */
    public Thread tunnelThread = null;

    /**
     * Values of the hotspot broadcast's wifi_state extra that handleWifiHotspotClientDetector
     * reacts to. Any other value is ignored.
     */
    public static final int WIFI_HOTSPOT_DISABLED = 11;
    public static final int WIFI_HOTSPOT_ENABLED = 13;
    /**
     * Pool that runs the screen-state receiver's work, so alarm and preference access happen off
     * the main thread.
     */
    public ExecutorService executor = Executors.newCachedThreadPool();

    public enum State {none, waiting, enforcing, stats}

    /**
     * none before any start, enforcing while the tunnel is meant to run, and waiting when stop
     * keeps a stats notification. onStartCommand sets enforcing for every incoming intent.
     */
    public State state = State.none;

    public AppSentrySystemHelper appSentrySystemHelper;

    /**
     * Builder of the running tunnel. reload compares a freshly built configuration against it to
     * decide whether the interface must be re-established.
     */
    public BlockerService.Builder last_builder = null;
    /**
     * Tunnel descriptor returned by establish(). null means there is no tunnel, which start and
     * watchdog test before creating one.
     */
    public ParcelFileDescriptor vpn = null;
    /**
     * Mirror of the GLOBAL_BLOCK_INTERNET preference read by isAddressAllowed. onCreate, start and
     * onSharedPreferenceChanged keep it current.
     */
    public boolean blockAllInternet;
    public boolean markAllSystemAppsAsNonSystem;
    public boolean isCustomUrlAvailable;

    /**
     * volatile because receivers and callbacks on other threads read these handlers. Each stays
     * null until onCreate builds it.
     */
    public volatile BlockerService.DnsHandler dnsHandler;
    public volatile BlockerService.LogHandler logHandler;
    public volatile BlockerService.CommandHandler commandHandler;
    public volatile Looper commandLooper;
    public volatile Looper logLooper;
    public volatile Looper dnsLooper;

    /**
     * Network and screen state as last sampled. getAllowedRules sets last_connected and
     * last_metered; the screen receiver, handleIntent and onCreate set last_interactive. logPacket
     * copies all three into each log message.
     */
    public boolean last_connected = false;
    public boolean last_metered = true;
    public boolean last_interactive = false;
    /**
     * Registration markers that onDestroy checks, so it unregisters only what the fallback path or
     * handleIntent actually registered.
     */
    public boolean registeredConnectivityChanged = false;
    public boolean phone_state = false;
    public boolean registeredInteractiveState = false;

    /**
     * Host to blocked flag read by isDomainBlocked. It is cleared when filtering is off and in
     * unprepare.
     */
    public Map<String, Boolean> mapHostsBlocked = new HashMap<>();
    /**
     * uid mapped to itself for every rule, rebuilt by the DNS thread from the rule list.
     */
    public Map<Integer, Integer> mapUidKnown = new HashMap<>();
    /**
     * Forwarding rules keyed only by destination port. A later row with the same port replaces an
     * earlier one whatever its protocol.
     */
    public Map<Integer, Forward> mapForward = new HashMap<>();
    /**
     * uids of rules with notify set, filled by prepareNotify when access notification is enabled.
     */
    public Map<Integer, Boolean> mapNoNotify = new HashMap<>();

    /**
     * Native engine context from jni_init. It is static, so a new service instance in the same
     * process finds a context left by an earlier one and disposes of it. 0 means no context
     * exists.
     */
    public static long jni_context = 0;
    /**
     * Held around jni_done together with the reset of jni_context to 0.
     */
    public static final Object jni_lock = new Object();

    /**
     * Package names that bypass filtering while the data-saver status is not MAX.
     * loadTrackerDefinition fills this set, and isAddressAllowed dereferences it whenever
     * filtering is on.
     */
    public Set<String> packagesAllowedToAccessInternetAllTimes;
    /**
     * Host sets built by loadTrackerDefinition: highProtectionList for the advanced check and
     * lowProtectionList for the standard check. Both match host names exactly.
     */
    public Set<String> highProtectionList;
    public Set<String> lowProtectionList;
    public TrackerLibrary trackerLibrary;
    /**
     * Last connected network seen by the connectivity branch of the hotspot handler. It is used to
     * reload only when the network type or extra info really changes.
     */
    public NetworkInfo mPreviousNetworkInfo;

    // Called from native code
    private Allowed isAddressAllowed(Packet packet) {
        // Decides one new connection. The returned Allowed lets it through, carrying a redirect
        // target when a forwarding rule applies. In every path where packet.allowed ends false the
        // result is null. packet.allowed records the same choice for the log thread, which
        // re-judges the packet later.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        packet.allowed = true;
        // appBlocked ends up true exactly when the per-uid APP_BLOCK_INTERNET_ key is set.
        // blockAllInternet on its own does not set it here; with filtering on it blocks in the uid
        // checks further down.
        packet.appBlocked = (blockAllInternet && preferences.getBoolean("APP_BLOCK_INTERNET_" + packet.uid, false))
                || preferences.getBoolean("APP_BLOCK_INTERNET_" + packet.uid, false);

        if (preferences.getBoolean("filter", false)) {
            // Looks up a host name for the destination address in the database. Without a name,
            // the per-host filter map can't be consulted.
            packet.dname = DatabaseHelper.getInstance(BlockerService.this).getQName(packet.daddr);
            if (packet.dname != null) {
                // Only TCP (6) and UDP (17) keep their port in the key; every other protocol uses
                // 0. This matches the port zeroing in updateInMemoryDecisionTree and
                // LogHandler.log.
                int prio = (packet.protocol == 6 || packet.protocol == 17 ? packet.dport : 0);
                // Key layout is version<<40 | protocol<<32 | port<<16 | uid. For IPv4 TCP to port
                // 443 from uid 10123: 0x40000000000 | 0x600000000 | 0x1BB0000 | 0x278B =
                // 0x40601BB278B.
                long key = ((long) packet.version << 40) | ((long) packet.protocol << 32) | ((long) prio << 16) | packet.uid;
                synchronized (mapUidIPFilters) {
                    if (mapUidIPFilters.containsKey(key)) {
                        Map<String, Boolean> map = mapUidIPFilters.get(key);
                        if (map != null && map.containsKey(packet.dname)) {
                            // Stored values mean blocked, hence the negation. A host missing from
                            // the map leaves the verdict set earlier in place.
                            packet.allowed = !map.get(packet.dname);
                        }
                    }
                }
            }

            boolean uidAllowed;
            synchronized (mapUidAllowed) {
                uidAllowed = mapUidAllowed.containsKey(packet.uid);
            }
            // A known uid that getAllowedRules did not put on the current network's allowed list
            // is blocked here.
            if (packet.uid > -1 && // allowed if unknown application
                    !uidAllowed) {
                packet.allowed = false;
            }
            // With filtering on, the global switch or the per-app key blocks any attributed uid.
            if (packet.uid > -1 && (blockAllInternet
                    || preferences.getBoolean("APP_BLOCK_INTERNET_" + packet.uid, false))) {
                packet.allowed = false;
            }
            // Resolves the package name in four steps: the cache first, then a full scan of
            // installed apps with the hit cached, then getNameForUid, and finally the fixed name
            // system.system.
            if (packet.uid > -1) {
                PackageManager packageManager = getPackageManager();
                if (packageManager != null) {
                    packet.packageName = installedPackages.get(packet.uid);
                    if (packet.packageName == null) {
                        List<ApplicationInfo> apps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA);
                        for (ApplicationInfo info : apps) {
                            if (info.uid == packet.uid) {
                                packet.packageName = info.packageName;
                                installedPackages.put(info.uid, info.packageName);
                                break;
                            }
                        }
                    }
                }
            }

            if (packet.packageName == null) {
                String name = getPackageManager().getNameForUid(packet.uid);
                packet.packageName = (name != null ? name : "system.system");
            }
            // Always-allowed packages return here, before the appBlocked, MAX and forwarding steps
            // and before logPacket. Their connections are therefore never queued to the log
            // thread.
            if (packagesAllowedToAccessInternetAllTimes.contains(packet.packageName) &&
                    !UserGlobalWhiteListSettingStatus.MAX.equals(settingsAtomicReference.get()
                            .getUserGlobalWhiteListSettingStatus())) {
                packet.allowed = true;
                return new Allowed();
            }
        }

        // A per-app block drops the packet unless it belongs to this service's own uid.
        if (packet.appBlocked) {
            packet.allowed = Process.myUid() == packet.uid;
        }
        Allowed allow = null;

        // MAX data-saver mode drops everything not already returned above, and does so without
        // logging.
        if (UserGlobalWhiteListSettingStatus.MAX.equals(settingsAtomicReference.get()
                .getUserGlobalWhiteListSettingStatus())) {
            packet.allowed = false;
            return null;
        }

        // free access for firewall App
        if (packet.uid == Process.myUid()) {
            packet.allowed = true;
            return new Allowed();
        }
        // UDP is allowed and returns before the forwarding lookup and before logPacket, so
        // datagrams are never forwarded or logged from here.
        if (packet.protocol == 17) {
            packet.allowed = true;
            return new Allowed();
        }

        if (packet.allowed) {
            if (mapForward.containsKey(packet.dport)) {
                Forward forward = mapForward.get(packet.dport);
                if (forward != null) {
                    if (forward.ruid == packet.uid)
                        allow = new Allowed();
                    else {
                        allow = new Allowed(forward.raddr, forward.rport);
                        packet.data = "> " + forward.raddr + "/" + forward.rport;
                    }
                }
            } else
                allow = new Allowed();
        }
        // Every verdict that reaches this point, allowed or not, is queued for the log thread.
        logPacket(packet);
        return allow;
    }

    /**
     * arg1 encodes the network: 0 offline, 1 connected and unmetered, 2 connected and metered.
     * arg2 is 1 while the screen is interactive. Nothing is queued until onCreate has built the
     * log handler.
     */
    private void logPacket(Packet packet) {
        if (logHandler != null) {
            Message msg = logHandler.obtainMessage();
            msg.obj = packet;
            msg.what = MSG_PACKET;
            msg.arg2 = (last_interactive ? 1 : 0);
            msg.arg1 = (last_connected ? (last_metered ? 2 : 1) : 0);
            logHandler.sendMessage(msg);
        }
    }

    /**
     * Queues a resolved DNS record to the DNS thread, which stores it with insertDns.
     */
    private void dnsResolved(ResourceRecord rr) {
        if (logHandler != null) {
            Message msg = dnsHandler.obtainMessage();
            msg.obj = rr;
            msg.what = MSG_DNS;
            dnsHandler.sendMessage(msg);
        }
    }

    /**
     * A host counts as blocked only when it is present and mapped to true; an absent host is
     * treated as not blocked.
     */
    private boolean isDomainBlocked(String name) {
        return (mapHostsBlocked.containsKey(name) && mapHostsBlocked.get(name));
    }

    /**
     * Asks the DNS thread to rebuild the mapUidIPFilters entries for one host name. It is called
     * after each stored packet and on an UPDATE_MAP_IP_FILTERS event.
     */
    private void prepareUidIPFilters(String dname) {
        if (dnsHandler != null) {
            Message msg = dnsHandler.obtainMessage();
            msg.obj = dname;
            msg.what = MSG_UPDATE_IN_MEMORY_DECISION_TREE;
            dnsHandler.sendMessage(msg);
        }
    }

    /**
     * Queues both lists to the DNS thread in order, so mapUidAllowed is replaced before
     * mapUidKnown. Until those messages run, isAddressAllowed still sees the previous allowed set.
     */
    private void prepareUidAllowed(List<Rule> listAllowed, List<Rule> listRule) {
        if (dnsHandler != null) {
            Message msgAllowed = dnsHandler.obtainMessage();
            msgAllowed.obj = listAllowed;
            msgAllowed.what = MSG_PREPARE_LIST_ALLOWED;
            dnsHandler.sendMessage(msgAllowed);

            Message msgKnown = dnsHandler.obtainMessage();
            msgKnown.obj = listRule;
            msgKnown.what = MSG_PREPARE_LIST_RULE;
            dnsHandler.sendMessage(msgKnown);
        }
    }

    /**
     * Finds the owning app of a TCP or UDP address pair through
     * ConnectivityManager.getConnectionOwnerUid, available from API 29. Returns -1 for any other
     * protocol or when the manager is missing.
     */
    @TargetApi(29)
    private int getUidQ(int version, int protocol, String saddr, int sport, String daddr, int dport) {
        int uid = -1;
        if (protocol == 6 || protocol == 17) {
            ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null)
                return -1;
            else {
                InetSocketAddress local = new InetSocketAddress(saddr, sport);
                InetSocketAddress remote = new InetSocketAddress(daddr, dport);
                uid = cm.getConnectionOwnerUid(protocol, local, remote);
            }
        }
        return uid;
    }

    /**
     * Accepts protocol numbers 1, 6, 17 and 59; 1, 6 and 17 are ICMP, TCP and UDP.
     */
    private boolean isSupported(int protocol) {
        return (protocol == 1 || protocol == 59 || protocol == 6 || protocol == 17);
    }


    /**
     * Each static helper wraps a Command in an explicit intent and delivers it with
     * startForegroundService, which is why onStartCommand calls startForeground first. start and
     * stop are always sent; reload and uihidden are sent only while blockerEnabled is set.
     */
    public static void start(String reason, Context context, String callerClassName) {
        Intent intent = new Intent(context, BlockerService.class);
        intent.putExtra(EXTRA_COMMAND, Command.start);
        intent.putExtra(EXTRA_REASON, reason);
        ContextCompat.startForegroundService(context, intent);
    }

    public static void reload(String reason, Context context, String callerClassName) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean enabled = preferences.getBoolean("blockerEnabled", false);
        if (enabled) {
            Intent intent = new Intent(context, BlockerService.class);
            intent.putExtra(EXTRA_COMMAND, Command.reload);
            intent.putExtra(EXTRA_REASON, reason);
            ContextCompat.startForegroundService(context, intent);
        }
    }

    public static void stop(String reason, Context context, String callerClassName) {
        Intent intent = new Intent(context, BlockerService.class);
        intent.putExtra(EXTRA_COMMAND, Command.stop);
        intent.putExtra(EXTRA_REASON, reason);
        ContextCompat.startForegroundService(context, intent);
    }

    /**
     * handleIntent's switch has no branch for uihidden. The intent still refreshes the screen
     * receiver and runs the final foreground check.
     */
    public static void uihidden(String reason, Context context, String callerClassName) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean enabled = preferences.getBoolean("blockerEnabled", false);
        if (enabled) {
            Intent intent = new Intent(context, BlockerService.class);
            intent.putExtra(EXTRA_COMMAND, Command.uihidden);
            intent.putExtra(EXTRA_REASON, reason);
            ContextCompat.startForegroundService(context, intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        // startForeground comes first because the service may have been launched through
        // startForegroundService, and the platform expects the foreground call promptly.
        startForeground(NOTIFY_ENFORCING, getEnforcingNotification());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // A context left by an earlier instance is stopped and freed before jni_init creates a new
        // one, so the old handle is not leaked.
        if (jni_context != 0) {
            jni_stop(jni_context);
            synchronized (jni_lock) {
                jni_done(jni_context);
                jni_context = 0;
            }
        }

        jni_context = jni_init(Build.VERSION.SDK_INT);
        preferences.registerOnSharedPreferenceChangeListener(this);
        super.onCreate();

        // One thread per role. getLooper blocks until each started thread has created its looper,
        // so the handlers below always get a live looper.
        HandlerThread commandThread = new HandlerThread(getString(R.string.app_name) + " command");
        HandlerThread logThread = new HandlerThread(getString(R.string.app_name) + " log");
        HandlerThread dnsThread = new HandlerThread(getString(R.string.app_name) + " dns");

        commandThread.start();
        logThread.start();
        dnsThread.start();

        commandLooper = commandThread.getLooper();
        logLooper = logThread.getLooper();
        dnsLooper = dnsThread.getLooper();

        commandHandler = new BlockerService.CommandHandler(commandLooper);
        logHandler = new BlockerService.LogHandler(logLooper);
        dnsHandler = new BlockerService.DnsHandler(dnsLooper);

        // Only queued: the definitions load on the command thread ahead of any intent that
        // onStartCommand queues afterwards.
        commandHandler.loadDefinitions();
        // Loads the first data-saver settings row into settingsAtomicReference and registers an
        // observer that reloads it on every DAO change. If the query throws, the reference keeps
        // whatever it held and no observer is registered.
        try {
            Dao<UserGlobalDataSaverSettingsEntity, Integer> dao = DataSaverDatabaseHelper.getHelper(
                    getApplicationContext()).getUserGlobalDataSaverSettingsEntityDao();
            PreparedQuery<UserGlobalDataSaverSettingsEntity> preparedQuery = dao.queryBuilder().prepare();
            UserGlobalDataSaverSettingsEntity query = dao.queryBuilder().queryForFirst();
            settingsAtomicReference.set(query);
            changeObserver = new OrmLiteCursorLoader<UserGlobalDataSaverSettingsEntity>(getApplicationContext(), dao, preparedQuery) {
                @Override
                public void onChange() {
                    try {
                        UserGlobalDataSaverSettingsEntity entity =
                                dao.queryBuilder().queryForFirst();
                        settingsAtomicReference.set(entity);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            };
            dao.registerObserver(changeObserver);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        last_interactive = Util.isInteractive(this);

        IntentFilter ifUser = new IntentFilter();
        ifUser.addAction(Intent.ACTION_USER_BACKGROUND);
        ifUser.addAction(Intent.ACTION_USER_FOREGROUND);
        registerReceiver(userReceiver, ifUser);

        IntentFilter ifIdle = new IntentFilter();
        ifIdle.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        registerReceiver(idleStateReceiver, ifIdle);

        IntentFilter wifiFilter = new IntentFilter();
        wifiFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        wifiFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        wifiFilter.addAction(ACTION_WIFI_HOTSPOT_CHANGED);
        registerReceiver(wifiHotspotClientDetector, wifiFilter);
        IntentFilter maxDataSaverEnableRequestFilter = new IntentFilter();
        maxDataSaverEnableRequestFilter.addAction("com.quavitec.privacy.ACTION_MAX_ENABLE_REQUESTED");
        // From API 33 the receiver is marked not exported. Below that, an app-specific permission
        // guards it instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(maxEnableRequestReceiver, maxDataSaverEnableRequestFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(maxEnableRequestReceiver, maxDataSaverEnableRequestFilter, getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        IntentFilter packageFilterAdded = new IntentFilter();
        packageFilterAdded.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilterAdded.addAction(Intent.ACTION_PACKAGE_REPLACED);
        packageFilterAdded.addDataScheme("package");
        registerReceiver(packageAddedReceiver, packageFilterAdded);

        IntentFilter packageFilterRemoved = new IntentFilter();
        packageFilterRemoved.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilterRemoved.addDataScheme("package");
        registerReceiver(packageRemovedReceiver, packageFilterRemoved);

        // Listen for network changes
        try {
            // If registering the callback throws, the connectivity broadcast plus telephony path
            // is used instead, and it sets the markers onDestroy checks.
            listenNetworkChanges(getApplicationContext());
        } catch (Throwable ex) {
            listenConnectivityChanges();
        }
        // A separate callback from the reload one: this one probes unvalidated networks and
        // triggers the background sync. onDestroy unregisters it.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
        connectivityManager.registerNetworkCallback(networkRequest, networkMonitorCallback);
        // One-shot alarm 10000 ms past elapsedRealtime that re-enters onStartCommand as the
        // householding command.
        Intent intent = new Intent(this, BlockerService.class);
        intent.setAction(ACTION_SCHEDULE_HOUSE_HOLDING);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            pendingIntent = PendingIntent.getForegroundService(this, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            pendingIntent = PendingIntent.getService(this, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        AlarmManager scheduledExecutorService = (AlarmManager) getSystemService(ALARM_SERVICE);
        scheduledExecutorService.set(AlarmManager.ELAPSED_REALTIME, 10000L + SystemClock.elapsedRealtime(), pendingIntent);
        //---------------------------------Watchdog code---------------------------------------------//
        Intent intent_alarm = new Intent(this, BlockerServiceWatchDogReceiver.class);
        // Watchdog broadcast alarm. It first fires after 120000 ms (two minutes), then about every
        // 28800000 ms (eight hours). It is inexact, so the system may batch it.
        intent_alarm.setAction("BLOCKER_SERVICE_CHECK_BROADCAST");
        PendingIntent pendingIntent_alarm = PendingIntent.getBroadcast(this, 200025,
                intent_alarm, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager scheduledExecutorService_alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        scheduledExecutorService_alarm.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 120000, 28800000, pendingIntent_alarm);

        //---------------------------------Watchdog code ends---------------------------------------------//
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
        // Cached preference values are read once here. Later changes arrive through
        // onSharedPreferenceChanged.
        blockAllInternet = preferences.getBoolean("GLOBAL_BLOCK_INTERNET", false);
        markAllSystemAppsAsNonSystem = preferences.getBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false);
        isCustomUrlAvailable = preferences.contains("CUSTOM_URL_AVAILABLE");
        // Fills the uid-to-package cache that isAddressAllowed consults.
        loadInstalledPackages();
        initializeHelper();
    }

    /**
     * Rebuilds installedPackages from scratch. When several apps share a uid, the last one listed
     * for it wins.
     */
    private void loadInstalledPackages() {
        List<ApplicationInfo> apps = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        installedPackages.clear();
        for (ApplicationInfo info : apps) {
            installedPackages.put(info.uid, info.packageName);
        }
    }

    /**
     * Creates the helper that LogHandler uses as its last source for the foreground app.
     */
    private void initializeHelper() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        appSentrySystemHelper = new AppSentrySystemHelper();
    }

    /**
     * Teardown runs in this order: quit the loopers so pending messages are discarded, drop the
     * EventBus subscription and receivers, close the tunnel and native loop, free the native
     * context under jni_lock, then remove the network callbacks, phone listener and settings
     * observer.
     */
    @Override
    public void onDestroy() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        commandLooper.quit();
        logLooper.quit();
        dnsLooper.quit();
        if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
        if (registeredInteractiveState) {
            unregisterReceiver(interactiveStateReceiver);
            registeredInteractiveState = false;
        }
        unregisterReceiver(userReceiver);
        unregisterReceiver(idleStateReceiver);
        unregisterReceiver(wifiHotspotClientDetector);
        unregisterReceiver(maxEnableRequestReceiver);
        unregisterReceiver(packageAddedReceiver);
        unregisterReceiver(packageRemovedReceiver);
        boolean clear = preferences.getBoolean("clear_onreload", true);

        // Same teardown as CommandHandler.stop: stop the native loop, close the descriptor, forget
        // it and clear the in-memory maps.
        if (vpn != null) {
            stopNative(vpn);
            stopVPN(vpn);
            try {
                vpn.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            vpn = null;
            unprepare();
        }

        synchronized (jni_lock) {
            jni_done(jni_context);
            jni_context = 0;
        }
        preferences.unregisterOnSharedPreferenceChangeListener(this);

        // Each network-listening path is undone only if its marker shows it was set up.
        if (networkCallback != null) {
            unregisterNetworkChanges();
            networkCallback = null;
        }
        if (registeredConnectivityChanged) {
            unregisterReceiver(connectivityChangedReceiver);
            registeredConnectivityChanged = false;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        connectivityManager.unregisterNetworkCallback(networkMonitorCallback);
        if (phone_state) {
            TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phone_state = false;
        }
        if (changeObserver != null) {
            try {
                DataSaverDatabaseHelper.getHelper(getApplicationContext()).
                        getUserGlobalDataSaverSettingsEntityDao().unregisterObserver(changeObserver);
            } catch (SQLException ex) {
                ex.printStackTrace();
            }

        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Handle service restart
        startForeground(NOTIFY_ENFORCING, getEnforcingNotification());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean enabled = preferences.getBoolean("blockerEnabled", false);

        // state is set before the command runs. start and reload therefore treat every intent as
        // arriving at an enforcing service and restart the foreground notification.
        state = State.enforcing;
        // A null intent comes from a START_STICKY restart, and the blockerEnabled preference then
        // picks start or stop. An intent that carries no command gets the same default.
        if (intent == null) {
            intent = new Intent(this, BlockerService.class);
            intent.putExtra(EXTRA_COMMAND, enabled ? Command.start : Command.stop);
        } else {
            Command cmd = (Command) intent.getSerializableExtra(EXTRA_COMMAND);
            if (cmd == null)
                intent.putExtra(EXTRA_COMMAND, enabled ? Command.start : Command.stop);
        }

        // Alarm actions override any command already present in the extras.
        if (ACTION_SCHEDULE_OVERLAY_NOTIFICATION.equals(intent.getAction())) {
            intent.putExtra(EXTRA_COMMAND, Command.overlayNotificaion);
        }

        if (ACTION_SCHEDULE_HOUSE_HOLDING.equals(intent.getAction())) {
            intent.putExtra(EXTRA_COMMAND, Command.householding);
        }
        if (ACTION_WATCHDOG.equals(intent.getAction())) {
            intent.putExtra(EXTRA_COMMAND, Command.watchdog);
        }
        // Handed to the command thread, where all commands run one at a time in arrival order.
        if (commandHandler != null) commandHandler.queue(intent);

        // START_STICKY makes the system recreate the service after it is killed, delivering the
        // null intent handled above.
        return START_STICKY;
    }

    /**
     * Runs on an EventBus background thread. The release event becomes a uihidden intent routed
     * back through onStartCommand.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(ReleaseResourcesEvent event) {
        if ("gotohometabtoreleaseuires".equals(event.message)) {
            uihidden("goforeground", this, BlockerService.class.getSimpleName() + " 2697");
        }
    }

    /**
     * Native engine entry points. All except jni_init, jni_pcap, jni_socks5 and jni_get_mtu take
     * the context handle that jni_init returned.
     */
    private native long jni_init(int sdk);

    public static native void jni_pcap(String name, int record_size, int file_size);

    private native void jni_socks5(String addr, int port, String username, String password);

    private native void jni_start(long ctx, int loglevel);

    private native void jni_run(long ctx, int tun, boolean fwd53, int rcode);

    private native void jni_stop(long ctx);

    private native int[] jni_get_stats(long ctx);

    private native void jni_clear(long ctx);

    private native int jni_get_mtu();

    private native void jni_done(long ctx);

    public static final String TAG = "Blocker.Service";
    public static final int INVALIDATE_MAX_IF_CONDITIONS_ARE_UNMET = 8086;

    /**
     * Carried as a Serializable extra under EXTRA_COMMAND. handleIntent acts on start, reload,
     * stop, watchdog and householding. The watchdog alarm and the rules broadcast react only to
     * start, reload and stop.
     */
    public enum Command {
        start, reload, stop, uihidden, overlayNotificaion, watchdog, householding, load_definitions
    }

    /**
     * Runs on the command looper. Every tunnel rebuild and hotspot reaction happens here one
     * message at a time, so start, reload and stop never overlap.
     */
    public final class CommandHandler extends Handler {
        /**
         * Number of intents queued or being handled. Every handled intent decrements it and
         * broadcasts the new size.
         */
        public int queue = 0;

        public CommandHandler(Looper looper) {
            super(looper);
        }

        /**
         * Counts the intent before posting, so the reported size includes it. The matching
         * decrement happens in handleMessage's finally block.
         */
        public void queue(Intent intent) {
            synchronized (this) {
                queue++;
                reportQueueSize();
            }
            if (commandHandler != null) {
                Message msg = commandHandler.obtainMessage();
                msg.obj = intent;
                msg.what = MSG_SERVICE_INTENT;
                commandHandler.sendMessage(msg);
            }

        }

        /**
         * Carries the broadcast and its action to the command thread; the action travels in the
         * message bundle under the key action.
         */
        public void queueWifiHotspotClientDetector(Intent intent, String action) {
            if (commandHandler != null) {
                Message message = commandHandler.obtainMessage();
                message.obj = intent;
                Bundle data = new Bundle();
                data.putString("action", action);
                message.setData(data);
                message.what = HOT_SPOT_MESSAGE_INTENT;
                commandHandler.sendMessage(message);
            }
        }

        /**
         * Only posts the request. The definition load itself runs later on the command thread.
         */
        public void loadDefinitions() {
            if (commandHandler != null) {
                commandHandler.sendEmptyMessage(MSG_LOAD_DEFINITION);
            }
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // The finally block updates the counter only for queued intents.
            try {
                switch (msg.what) {
                    case MSG_SERVICE_INTENT:
                        handleIntent((Intent) msg.obj);
                        break;
                    case HOT_SPOT_MESSAGE_INTENT:
                        handleWifiHotspotClientDetector((Intent) msg.obj, msg.getData().getString("action"));
                        break;
                    case MSG_LOAD_DEFINITION:
                        loadTrackerDefinition();
                        break;
                    default:
                        break;
                }
            } finally {
                if (msg.what == MSG_SERVICE_INTENT)
                    synchronized (this) {
                        queue--;
                        reportQueueSize();
                    }
            }
        }

        /**
         * Reacts to Wi-Fi, connectivity and hotspot broadcasts. previousBlockerValue both saves
         * the user's choice and marks that a hotspot has suspended the blocker. Only the first
         * hotspot signal saves and disables; only a later hotspot-off or non-hotspot address
         * restores.
         */
        private void handleWifiHotspotClientDetector(Intent intent, String action) {
            Context context = BlockerService.this;
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            // While connected, a pending UPDATE_APP_ONCE_INTERNET_IS_AVAILABLE key fires the
            // housekeeping broadcast. The key is not removed here, so this repeats on each
            // broadcast.
            if (Util.isConnected(context) && preferences.contains("UPDATE_APP_ONCE_INTERNET_IS_AVAILABLE")) {
                Intent houseHoldingIntent = new Intent(BlockerService.this, RMHouseHoldingReceiver.class);
                houseHoldingIntent.setAction("com.quavitec.privacy.HOUSE_HOLDING");
                sendBroadcast(houseHoldingIntent);
            }
            if (TextUtils.equals(ACTION_WIFI_HOTSPOT_CHANGED, action)) {
                // A missing wifi_state extra reads as 0, which matches neither handled state.
                int wifiState = intent.getIntExtra("wifi_state", 0);
                if (wifiState == WIFI_HOTSPOT_ENABLED) {
                    if (!preferences.contains("previousBlockerValue")) {
                        // Writing blockerEnabled false also reaches onSharedPreferenceChanged,
                        // which reloads only for true. The explicit stop is what tears the tunnel
                        // down.
                        preferences.edit().putBoolean("previousBlockerValue",
                                preferences.getBoolean("blockerEnabled", false)).apply();
                        preferences.edit().putBoolean("blockerEnabled", false).apply();
                        BlockerService.stop("allow hotspot", context, BlockerService.class.getSimpleName() + " 1084");
                    }
                } else if (wifiState == WIFI_HOTSPOT_DISABLED && preferences.contains("previousBlockerValue")) {
                    // Restoring a true value also triggers onSharedPreferenceChanged's reload, in
                    // addition to the start queued here.
                    preferences.edit().putBoolean("blockerEnabled",
                            preferences.getBoolean("previousBlockerValue", false)).apply();
                    preferences.edit().remove("previousBlockerValue").apply();
                    BlockerService.start("start after hotspot off", context,
                            BlockerService.class.getSimpleName() + " 1091");
                }
            }
            if (TextUtils.equals(ConnectivityManager.CONNECTIVITY_ACTION, action)) {
                // The check takes the first non-loopback IPv4 address found on any interface. When
                // it contains 192.168.43, the hotspot is treated as active, with the same save,
                // disable and stop steps as the broadcast case.
                if (getLocalIpAddress(true).contains("192.168.43")) {
                    if (!preferences.contains("previousBlockerValue")) {
                        preferences.edit().putBoolean("previousBlockerValue",
                                preferences.getBoolean("blockerEnabled", false)).apply();
                        preferences.edit().putBoolean("blockerEnabled", false).apply();
                        BlockerService.stop("allow hotspot", context, BlockerService.class.getSimpleName() + " 1105");
                    }
                } else if (preferences.contains("previousBlockerValue")) {
                    preferences.edit().putBoolean("blockerEnabled",
                            preferences.getBoolean("previousBlockerValue", false)).apply();
                    preferences.edit().remove("previousBlockerValue").apply();
                    BlockerService.start("start after hotspot off", context,
                            BlockerService.class.getSimpleName() + " 1112");
                }
                // Reloads only on a real network switch: the first connected network, or one whose
                // type or extra info differs from the last. A disconnected state, or one without
                // extra info, clears the memory so the next connection reloads.
                NetworkInfo activeNetworkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                        .getActiveNetworkInfo();
                if (activeNetworkInfo != null && activeNetworkInfo.getExtraInfo() != null
                        && NetworkInfo.DetailedState.CONNECTED == activeNetworkInfo.getDetailedState()) {
                    if (mPreviousNetworkInfo == null) {
                        mPreviousNetworkInfo = activeNetworkInfo;
                        BlockerService.reload("connectivity changed", context,
                                BlockerService.class.getSimpleName() + " 1127");
                    } else if (activeNetworkInfo.getType() != mPreviousNetworkInfo.getType()
                            || !activeNetworkInfo.getExtraInfo().equals(mPreviousNetworkInfo.getExtraInfo())) {
                        mPreviousNetworkInfo = activeNetworkInfo;
                        BlockerService.reload("connectivity changed", context,
                                BlockerService.class.getSimpleName() + " 1135");
                    }
                } else {
                    mPreviousNetworkInfo = null;
                }
            }
        }

        /**
         * Returns the first non-loopback address of the requested family across all interfaces. It
         * returns empty text when there is none or enumeration fails. IPv6 results are
         * upper-cased: fe80::1%wlan0 becomes FE80::1.
         */
        public String getLocalIpAddress(boolean useIPv4) {
            List<NetworkInterface> interfaces;
            try {
                interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            } catch (SocketException e) {
                return "";
            }
            for (NetworkInterface ni : interfaces) {
                if (ni == null)
                    continue;
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (address != null && !address.isLoopbackAddress()) {
                        String hostAddress = address.getHostAddress();
                        // A colon marks IPv6 text. An empty host address counts as not IPv4.
                        boolean isIPv4 = !TextUtils.isEmpty(hostAddress) && hostAddress.indexOf(':') < 0;
                        if (useIPv4) {
                            if (isIPv4)
                                return hostAddress;
                        } else if (!isIPv4) {
                            // Strip the IPv6 zone suffix
                            int zone = hostAddress.indexOf('%');
                            return zone < 0 ? hostAddress.toUpperCase()
                                    : hostAddress.substring(0, zone).toUpperCase();
                        }
                    }
                }
            }
            return "";
        }

        /**
         * Refills mapForward from the forwarding table only while filtering is on. With filtering
         * off the map is cleared and stays empty.
         */
        private void prepareForwarding() {
            mapForward.clear();

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BlockerService.this);
            boolean filter = preferences.getBoolean("filter", false);
            if (!filter)
                return;

            Cursor cursor = null;
            try {
                cursor = DatabaseHelper.getInstance(BlockerService.this).getForwarding();
                if (cursor != null) {
                    int colProtocol = cursor.getColumnIndex("protocol");
                    int colDPort = cursor.getColumnIndex("dport");
                    int colRAddr = cursor.getColumnIndex("raddr");
                    int colRPort = cursor.getColumnIndex("rport");
                    int colRUid = cursor.getColumnIndex("ruid");
                    while (cursor.moveToNext()) {
                        Forward fwd = new Forward();
                        fwd.protocol = cursor.getInt(colProtocol);
                        fwd.dport = cursor.getInt(colDPort);
                        fwd.raddr = cursor.getString(colRAddr);
                        fwd.rport = cursor.getInt(colRPort);
                        fwd.ruid = cursor.getInt(colRUid);

                        mapForward.put(fwd.dport, fwd);
                    }
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        /**
         * Fills mapNoNotify only when notify_access is on. System apps are included only when
         * manage_system is on.
         */
        private void prepareNotify(List<Rule> listRule) {
            mapNoNotify.clear();

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BlockerService.this);
            boolean notify = preferences.getBoolean("notify_access", false);
            boolean manage_system = preferences.getBoolean("manage_system", false);

            if (!notify)
                return;

            for (Rule rule : listRule) {
                if (rule.notify)
                    if (manage_system || !rule.system)
                        mapNoNotify.put(rule.info.applicationInfo.uid, true);
            }
        }

        /**
         * Builds the tunnel configuration from preferences and the two rule lists. The Builder
         * subclass records each setting so reload can compare configurations with equals.
         */
        private Builder getBuilder(List<Rule> listAllowed, List<Rule> listRule) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BlockerService.this);
            boolean subnet = preferences.getBoolean("subnet", false);
            boolean tethering = preferences.getBoolean("tethering", false);
            boolean lan = preferences.getBoolean("lan", false);
            boolean ip6 = preferences.getBoolean("ip6", true);
            boolean filter = preferences.getBoolean("filter", false);
            boolean system = preferences.getBoolean("manage_system", false);

            Builder builder = new Builder();
            builder.setSession(getString(R.string.app_name));

            // VPN address
            String vpn4 = preferences.getString("vpn4", "10.1.10.1");
            builder.addAddress(vpn4, 32);
            if (ip6) {
                String vpn6 = preferences.getString("vpn6", "fd00:1:fd00:1:fd00:1:fd00:1");
                builder.addAddress(vpn6, 128);
            }

            // DNS address
            if (filter)
                for (InetAddress dns : getDns(BlockerService.this)) {
                    // DNS servers are pushed into the tunnel only while filtering. IPv6 servers
                    // are skipped when ip6 is off.
                    if (ip6 || dns instanceof Inet4Address) {
                        builder.addDnsServer(dns);
                    }
                }

            // Subnet routing
            if (subnet) {
                // Exclude IP ranges
                List<IPUtil.CIDR> listExclude = new ArrayList<IPUtil.CIDR>();
                // Subnet routing builds routes around a list of excluded ranges instead of one
                // default route. The loopback block is always in that list.
                listExclude.add(new IPUtil.CIDR("127.0.0.0", 8)); // localhost

                // Tethering ranges are excluded only when the whole private LAN is not already
                // excluded.
                if (tethering && !lan) {
                    listExclude.add(new IPUtil.CIDR("192.168.42.0", 23));
                    listExclude.add(new IPUtil.CIDR("192.168.44.0", 24));
                    listExclude.add(new IPUtil.CIDR("192.168.49.0", 24));
                }

                if (lan) {
                    listExclude.add(new IPUtil.CIDR("10.0.0.0", 8));
                    listExclude.add(new IPUtil.CIDR("172.16.0.0", 12));
                    listExclude.add(new IPUtil.CIDR("192.168.0.0", 16));
                }

                // Carrier-specific exclusions, selected by the mobile country and network codes in
                // the current configuration.
                Configuration config = getResources().getConfiguration();
                if ((config.mcc == 310 && config.mnc == 160) ||
                        (config.mcc == 310 && config.mnc == 200) ||
                        (config.mcc == 310 && config.mnc == 210) ||
                        (config.mcc == 310 && config.mnc == 220) ||
                        (config.mcc == 310 && config.mnc == 230) ||
                        (config.mcc == 310 && config.mnc == 240) ||
                        (config.mcc == 310 && config.mnc == 250) ||
                        (config.mcc == 310 && config.mnc == 260) ||
                        (config.mcc == 310 && config.mnc == 270) ||
                        (config.mcc == 310 && config.mnc == 310) ||
                        (config.mcc == 310 && config.mnc == 490) ||
                        (config.mcc == 310 && config.mnc == 660) ||
                        (config.mcc == 310 && config.mnc == 800)) {
                    listExclude.add(new IPUtil.CIDR("66.94.2.0", 24));
                    listExclude.add(new IPUtil.CIDR("66.94.6.0", 23));
                    listExclude.add(new IPUtil.CIDR("66.94.8.0", 22));
                    listExclude.add(new IPUtil.CIDR("208.54.0.0", 16));
                }

                if ((config.mcc == 310 && config.mnc == 4) ||
                        (config.mcc == 310 && config.mnc == 5) ||
                        (config.mcc == 310 && config.mnc == 6) ||
                        (config.mcc == 310 && config.mnc == 10) ||
                        (config.mcc == 310 && config.mnc == 12) ||
                        (config.mcc == 310 && config.mnc == 13) ||
                        (config.mcc == 310 && config.mnc == 350) ||
                        (config.mcc == 310 && config.mnc == 590) ||
                        (config.mcc == 310 && config.mnc == 820) ||
                        (config.mcc == 310 && config.mnc == 890) ||
                        (config.mcc == 310 && config.mnc == 910) ||
                        (config.mcc == 311 && config.mnc == 12) ||
                        (config.mcc == 311 && config.mnc == 110) ||
                        (config.mcc == 311 && config.mnc >= 270 && config.mnc <= 289) ||
                        (config.mcc == 311 && config.mnc == 390) ||
                        (config.mcc == 311 && config.mnc >= 480 && config.mnc <= 489) ||
                        (config.mcc == 311 && config.mnc == 590) ||
                        (config.mcc == 312 && config.mnc == 770)) {
                    listExclude.add(new IPUtil.CIDR("66.174.0.0", 16)); // 66.174.0.0 -
                    // 66.174.255.255
                    listExclude.add(new IPUtil.CIDR("66.82.0.0", 15)); // 66.82.0.0 -
                    // 66.83.255.255

                    listExclude.add(new IPUtil.CIDR("69.96.0.0", 13));
                    listExclude.add(new IPUtil.CIDR("70.192.0.0", 11));
                    listExclude.add(new IPUtil.CIDR("97.128.0.0", 9));
                    listExclude.add(new IPUtil.CIDR("174.192.0.0", 9));
                    listExclude.add(new IPUtil.CIDR("72.96.0.0", 9));
                    listExclude.add(new IPUtil.CIDR("75.192.0.0", 9));
                    listExclude.add(new IPUtil.CIDR("97.0.0.0", 10));
                }

                listExclude.add(new IPUtil.CIDR("224.0.0.0", 3));

                // The gap walk below relies on the exclusions being in ascending order.
                Collections.sort(listExclude);

                try {
                    InetAddress start = InetAddress.getByName("0.0.0.0");
                    for (IPUtil.CIDR exclude : listExclude) {
                        for (IPUtil.CIDR include : IPUtil.toCIDR(start, IPUtil.minus1(exclude.getStart())))
                            try {
                                builder.addRoute(include.address, include.prefix);
                            } catch (Throwable ignored) {
                            }
                        start = IPUtil.plus1(exclude.getEnd());
                    }

                    for (IPUtil.CIDR include : IPUtil.toCIDR("224.0.0.0",
                            (lan ? "255.255.255.254" : "255.255.255.255")))
                        try {
                            builder.addRoute(include.address, include.prefix);
                        } catch (Throwable ignored) {
                        }
                } catch (UnknownHostException ignored) {
                }

            } else {
                // Without subnet routing, a single default route sends all IPv4 traffic into the
                // tunnel.
                builder.addRoute("0.0.0.0", 0);
            }

            // IPv6 traffic is routed only when ip6 is on, and only for 2000::/3.
            if (ip6) {
                builder.addRoute("2000::", 3); // unicast
            }

            // MTU
            int mtu = jni_get_mtu();
            // The MTU is whatever the native engine reports.
            builder.setMtu(mtu);

            try {
                // The app's own package is always excluded from the tunnel, so its own traffic
                // takes the normal network.
                builder.addDisallowedApplication(getPackageName());
            } catch (PackageManager.NameNotFoundException ignored) {
            }

            // Without filtering, apps allowed on the current network are excluded so their traffic
            // bypasses the tunnel. With filtering, only rules not applied, and system apps when
            // manage_system is off, are excluded. Offline and unfiltered, no further app is
            // excluded, because the else binds to the outer if.
            if (last_connected && !filter)
                for (Rule rule : listAllowed)
                    try {
                        builder.addDisallowedApplication(rule.info.packageName);
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
            else if (filter)
                for (Rule rule : listRule)
                    if (!rule.apply || (!system && rule.system))
                        try {
                            builder.addDisallowedApplication(rule.info.packageName);
                        } catch (PackageManager.NameNotFoundException ignored) {
                        }

            // Build configure intent
            Intent configure = new Intent(BlockerService.this, PrimaryScreenActivity.class);
            // Configure intent that opens the main screen from the system VPN settings.
            PendingIntent pi = PendingIntent.getActivity(BlockerService.this, 0, configure, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setConfigureIntent(pi);
            return builder;
        }

        /**
         * Picks the rules allowed on the current network and sets last_connected and last_metered
         * as side effects. Returns an empty list when offline or when listRule is null.
         */
        private List<Rule> getAllowedRules(List<Rule> listRule) {
            List<Rule> listAllowed = new ArrayList<>();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BlockerService.this);
            boolean wifi = Util.isWifiActive(BlockerService.this);
            boolean metered = Util.isMeteredNetwork(BlockerService.this);
            boolean useMetered = preferences.getBoolean("use_metered", false);

            Set<String> ssidHomes = preferences.getStringSet("wifi_homes", new HashSet<String>());
            String ssidNetwork = Util.getWifiSSID(BlockerService.this);
            String generation = Util.getNetworkGeneration(BlockerService.this);
            boolean unmetered2g = preferences.getBoolean("unmetered_2g", false);
            boolean unmetered3g = preferences.getBoolean("unmetered_3g", false);
            boolean unmetered4g = preferences.getBoolean("unmetered_4g", false);

            boolean roaming = Util.isRoaming(BlockerService.this);
            boolean national = preferences.getBoolean("national_roaming", false);
            boolean eu = preferences.getBoolean("eu_roaming", false);

            last_connected = Util.isConnected(BlockerService.this);
            // From API 27 the home-network list is emptied, so the SSID check below runs only on
            // older releases.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1)
                ssidHomes.clear();

            // Metered is settled in order. Wi-Fi counts as unmetered unless use_metered is set. A
            // Wi-Fi network outside a non-empty home list counts as metered. An enabled 2G, 3G or
            // 4G exemption clears metered for that generation. Example on API 26: Wi-Fi,
            // use_metered off, homes {home}, SSID cafe gives metered true.
            if (wifi && !useMetered)
                metered = false;

            if (wifi && ssidHomes.size() > 0 &&
                    !(ssidHomes.contains(ssidNetwork) || ssidHomes.contains("\"" + ssidNetwork + "\""))) {
                metered = true;
            }
            if (unmetered2g && "2G".equals(generation))
                metered = false;
            if (unmetered3g && "3G".equals(generation))
                metered = false;
            if (unmetered4g && "4G".equals(generation))
                metered = false;
            last_metered = metered;

            // Roaming is discounted inside the EU or the home country when the matching preference
            // is set.
            if (roaming && eu)
                roaming = !Util.isEU(BlockerService.this);
            if (roaming && national)
                roaming = !Util.isNational(BlockerService.this);

            if (last_connected)
                if (listRule != null)
                    for (Rule rule : listRule) {
                        // A rule passes when its network-specific block flag is off, or when its
                        // screen-on exception applies while interactive. It must also not be
                        // barred for roaming on a metered network. Example: on Wi-Fi with
                        // wifi_blocked and screen_wifi both set, the rule passes only while
                        // last_interactive is true.
                        boolean blocked = (metered ? rule.other_blocked : rule.wifi_blocked);
                        boolean lockdown = (metered ? rule.screen_other : rule.screen_wifi);
                        if ((!blocked || (lockdown && last_interactive))
                                && !(metered && rule.roaming && roaming))
                            listAllowed.add(rule);
                    }
            return listAllowed;

        }
        /**
         * Builds the warning shown while protection is off. Tapping it or pressing Enable
         * broadcasts to the enable receiver. Dismiss passes notificationId 67955 to the cancel
         * receiver, the same id getEnforcingNotification cancels.
         */
        private Notification getWarnUserNotification() {
            Context context = BlockerService.this;
            TypedValue tvColor = new TypedValue();
            tvColor.data = ContextCompat.getColor(BlockerService.this, R.color.color_redmorph_white_warm);
            Intent enableIntent = new Intent(BlockerService.this, EnableBlockerServiceReceiver.class);
            PendingIntent enableRedmorphPendingIntent = PendingIntent.getBroadcast(context, 65501, enableIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            Intent removeNotificationIntent = new Intent(BlockerService.this, NotificationCancelReceiver.class);
            removeNotificationIntent.putExtra("notificationId", 67955);
            PendingIntent removeNotificationPendingIntent = PendingIntent.getBroadcast(context, 65502, removeNotificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), "notify")
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.msg_warn_user_vpn_off_normal))
                    .setColor(tvColor.data)
                    .setOngoing(false)
                    .setContentIntent(enableRedmorphPendingIntent)
                    .addAction(R.drawable.ic_launch_white_24dp, "Enable", enableRedmorphPendingIntent)
                    .addAction(R.drawable.ic_close_black, "Dismiss", removeNotificationPendingIntent)
                    .setAutoCancel(false)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.msg_warn_user_vpn_off_big)));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder = builder.setSmallIcon(R.mipmap.ic_launcher);
                builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
            } else {
                builder = builder.setSmallIcon(R.drawable.redmorph_logo);
                builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.redmorph_logo));
            }

            builder = builder.setCategory(Notification.CATEGORY_STATUS)
                    .setVisibility(Notification.VISIBILITY_SECRET)
                    .setPriority(NotificationCompat.PRIORITY_HIGH);
            return builder.build();
        }

        /**
         * Runs one service intent on the command thread: refresh the screen receiver, reschedule
         * the watchdog alarm, run the command, announce rule changes, then drop the foreground
         * notification if the blocker is disabled. Any exception falls to the catch block, which
         * only posts notifications.
         */
        private void handleIntent(Intent intent) {
            SharedPreferences last_prefs = PreferenceManager.getDefaultSharedPreferences(BlockerService.this);
            final Command cmd = (Command) intent.getSerializableExtra(EXTRA_COMMAND);
            String reason = intent.getStringExtra(EXTRA_REASON);

            // Check interactive state
            boolean listen_screen = last_prefs.getBoolean("screen_on", true);
            // The screen receiver is registered once while screen_on is set and unregistered when
            // it is turned off. The flag prevents a double registration.
            if (listen_screen) {
                last_interactive = Util.isInteractive(BlockerService.this);
                IntentFilter ifInteractive = new IntentFilter();
                ifInteractive.addAction(Intent.ACTION_SCREEN_ON);
                ifInteractive.addAction(Intent.ACTION_SCREEN_OFF);
                ifInteractive.addAction(ACTION_SCREEN_OFF_DELAYED);
                if (!registeredInteractiveState) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                        registerReceiver(interactiveStateReceiver, ifInteractive, Context.RECEIVER_NOT_EXPORTED);
                    else
                        registerReceiver(interactiveStateReceiver, ifInteractive);
                    registeredInteractiveState = true;
                }
            } else if (registeredInteractiveState) {
                unregisterReceiver(interactiveStateReceiver);
                registeredInteractiveState = false;
            }
            // Schedule watchdog
            if (cmd == Command.start || cmd == Command.reload || cmd == Command.stop) {
                Intent watchdogIntent = new Intent(BlockerService.this, BlockerService.class);
                watchdogIntent.setAction(ACTION_WATCHDOG);
                PendingIntent watchdogService;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    watchdogService = PendingIntent.getForegroundService(BlockerService.this, 1,
                            watchdogIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                } else {
                    watchdogService = PendingIntent.getService(BlockerService.this, 1,
                            watchdogIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                AlarmManager watchdogAm = (AlarmManager) getSystemService(ALARM_SERVICE);
                watchdogAm.cancel(watchdogService);

                if (cmd != Command.stop) {
                    String watchdog = last_prefs.getString("watchdog", "0");
                    int minutes = Integer.parseInt(watchdog == null ? "0" : watchdog);
                    if (minutes > 0) {
                        long interval = 60L * 1000L * minutes;
                        watchdogAm.setRepeating(AlarmManager.ELAPSED_REALTIME,
                                SystemClock.elapsedRealtime() + interval, interval, watchdogService);
                    }
                }
            }

            try {
                // Process command
                switch (cmd) {
                    case start:
                        start();
                        break;
                    case reload:
                        reload();
                        break;
                    case stop:
                        stop();
                        break;
                    case watchdog:
                        watchdog(last_prefs);
                        break;
                    case householding:
                        RMHelper.scheduleHouseHoldingService(getApplicationContext());
                        break;
                    default:
                        break;
                }

                // Mark applications
                if (cmd == Command.start || cmd == Command.reload || cmd == Command.stop) {
                    // Local broadcast of the rule state. After a stop, Connected and Metered are
                    // both false whatever the network.
                    Intent ruleset = new Intent("com.quavitec.privacy.ACTION_RULES_CHANGED");
                    ruleset.putExtra(
                            "Connected", cmd != Command.stop && last_connected);
                    ruleset.putExtra(
                            "Metered", cmd != Command.stop && last_metered);
                    LocalBroadcastManager.getInstance(BlockerService.this).sendBroadcast(ruleset);
                }

                // The foreground notification is dropped only when blockerEnabled is false and the
                // handler has no pending message whose code equals the ordinal of start or reload.
                if (commandHandler != null)
                    if (!(commandHandler.hasMessages(Command.start.ordinal()) ||
                            commandHandler.hasMessages(Command.reload.ordinal())))
                        if (!last_prefs.getBoolean("blockerEnabled", false))
                            stopForeground(true);
            } catch (Throwable ex) {
                // After a failed start or reload, a null VpnService.prepare result means
                // permission is still held, and the autostart notification appears only while
                // connected. Missing permission, or a failure in any other command, shows the
                // error notification instead.
                if (cmd == Command.start || cmd == Command.reload)
                    try {
                        Intent prepare = VpnService.prepare(BlockerService.this);
                        if (prepare == null) {
                            boolean enforcing = last_connected;
                            if (last_connected)
                                showAutoStartNotification();
                        } else
                            showErrorNotification();
                    } catch (NullPointerException ignored) {
                    }

                else
                    showErrorNotification();
            }
        }

        /**
         * Does nothing while a tunnel exists. Otherwise it restarts the foreground notification,
         * rereads GLOBAL_BLOCK_INTERNET, computes the rules and builder, and establishes the
         * tunnel. A failed establish posts rebootrequiredforvpn to the UI and leaves vpn null, so
         * a later watchdog retries.
         */
        private void start() {
            if (vpn == null) {
                if (state != State.none) {
                    stopForeground(true);
                }
                startForeground(NOTIFY_ENFORCING, getEnforcingNotification());
                state = State.enforcing;

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BlockerService.this);
                blockAllInternet = preferences.getBoolean("GLOBAL_BLOCK_INTERNET", false);
                List<Rule> listRule = Rule.getRules(true, BlockerService.this, false);
                List<Rule> listAllowed = getAllowedRules(listRule);
                last_builder = getBuilder(listAllowed, listRule);
                vpn = startVPN(last_builder);

                if (vpn == null) {
                    EventBus.getDefault().post(new ServiceToFragmentEvent("rebootrequiredforvpn"));
                    return;
                }

                startNative(vpn, listAllowed, listRule);
                removeWarningNotifications();
                updateEnforcingNotification();
            }
        }

        /**
         * Rebuilds the rules and configuration. When filtering is on and the new builder equals
         * the last one, the tunnel is kept and only the native loop restarts on the same
         * descriptor. Otherwise the tunnel is re-established, either by handover or by
         * close-then-open.
         */
        private void reload() {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BlockerService.this);
            boolean clear = preferences.getBoolean("clear_onreload", true);

            if (state != State.enforcing) {
                if (state != State.none) {
                    stopForeground(true);
                }
                startForeground(NOTIFY_ENFORCING, getEnforcingNotification());
                state = State.enforcing;
            }

            List<Rule> listRule = Rule.getRules(true, BlockerService.this, false);
            List<Rule> listAllowed = getAllowedRules(listRule);

            Builder builder = getBuilder(listAllowed, listRule);
            boolean filter = preferences.getBoolean("filter", false);
            if (vpn != null && filter && builder.equals(last_builder)) {
                stopNative(vpn);
            } else {
                last_builder = builder;

                boolean handover = false;
                // Handover is used only below API 30, and only when its preference is set.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                    handover = preferences.getBoolean("handover", false);

                // Handover opens the new tunnel before closing the old one. If opening fails, the
                // old tunnel is torn down, the code waits 3000 ms and retries with last_builder,
                // which already holds this builder. A second failure throws and reaches
                // handleIntent's catch block.
                if (handover) {
                    // Attempt seamless handover
                    ParcelFileDescriptor prev = vpn;
                    vpn = startVPN(builder);
                    if (prev != null && vpn == null) {
                        stopNative(prev);
                        stopVPN(prev);
                        prev = null;

                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException ignored) {
                        }
                        vpn = startVPN(last_builder);
                        if (vpn == null)
                            throw new IllegalStateException("Handover failed");
                    }

                    if (prev != null) {
                        stopNative(prev);
                        stopVPN(prev);
                        prev = null;
                    }

                } else {
                    // Without handover the old tunnel is closed first, leaving a gap before the
                    // new one exists. A failed establish leaves vpn null.
                    if (vpn != null) {
                        stopNative(vpn);
                        stopVPN(vpn);
                    }

                    vpn = startVPN(builder);
                }
            }
            // With a null vpn, startNative still configures and starts the native context but
            // creates no tunnel thread.
            startNative(vpn, listAllowed, listRule);
            removeWarningNotifications();
            updateEnforcingNotification();
        }

        /**
         * Prepares the in-memory maps, then starts the native loop only when logging, app logging
         * or filtering is on. With all three off, no tunnel thread reads the descriptor. A tunnel
         * thread that is already running is left alone.
         */
        private void startNative(ParcelFileDescriptor vpn, List<Rule> listAllowed, List<Rule> listRule) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BlockerService.this);
            boolean log = preferences.getBoolean("log", false);
            boolean log_app = preferences.getBoolean("log_app", false);
            boolean filter = preferences.getBoolean("filter", false);

            if (filter) {
                // New settings
                prepareUidAllowed(listAllowed, listRule);
                prepareForwarding();
            } else {
                // Reset changed settings
                mapUidKnown.clear();
                mapHostsBlocked.clear();
                mapForward.clear();
            }

            if (log_app)
                prepareNotify(listRule);
            else {
                // Clear cache
                mapNoNotify.clear();
            }

            if (log || log_app || filter) {
                // Set socks5 parameters
                int rcode = Integer.parseInt(preferences.getString("rcode", "3"));
                // Empty credentials and port 0 are passed when socks5 is disabled.
                if (preferences.getBoolean("socks5_enabled", false))
                    jni_socks5(
                            preferences.getString("socks5_addr", ""),
                            Integer.parseInt(preferences.getString("socks5_port", "0")),
                            preferences.getString("socks5_username", ""),
                            preferences.getString("socks5_password", ""));
                else
                    jni_socks5("", 0, "", "");

                // Start native service
                if (tunnelThread == null) {
                    // The native context is started once per tunnel thread, with log level 100.
                    // The thread clears tunnelThread itself when jni_run returns, which ends
                    // stopNative's join loop and lets a later call start again.
                    jni_start(jni_context, 100);

                    if (vpn != null) {
                        tunnelThread = new Thread() {
                            public void run() {
                                // fwd53 tells the native loop whether a forwarding rule exists for
                                // port 53.
                                jni_run(jni_context, vpn.getFd(), mapForward.containsKey(53), rcode);
                                tunnelThread = null;
                            }
                        };
                        tunnelThread.start();
                    }
                }
            }
        }

        /**
         * Tears down the tunnel and clears the maps. If the service was enforcing, it either keeps
         * a waiting notification in the foreground when show_stats is set, or returns to none and
         * stops the service.
         */
        private void stop() {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BlockerService.this);

            if (vpn != null) {
                stopNative(vpn);
                stopVPN(vpn);
                try {
                    vpn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                vpn = null;
                unprepare();
            }

            if (state == State.enforcing) {
                stopForeground(true);
                if (preferences.getBoolean("show_stats", false)) {
                    startForeground(NOTIFY_WAITING, getWaitingNotification());
                    state = State.waiting;
                } else {
                    state = State.none;
                    stopSelf();
                }
            }
        }

        /**
         * Restarts the tunnel only when it is down while blockerEnabled is still true. A running
         * tunnel or a disabled blocker leaves everything untouched.
         */
        private void watchdog(SharedPreferences prefs) {
            if (vpn == null && prefs.getBoolean("blockerEnabled", false)) {
                start();
            }
        }

        /**
         * Publishes the current queue count as a local broadcast; both callers hold the handler's
         * lock.
         */
        private void reportQueueSize() {
            Intent ruleset = new Intent("com.quavitec.privacy.ACTION_QUEUE_CHANGED");
            ruleset.putExtra("Size", queue);
            LocalBroadcastManager.getInstance(BlockerService.this).sendBroadcast(ruleset);
        }
    }

    /**
     * Runs on the log looper. Each packet reported by isAddressAllowed is logged, re-judged
     * against protection levels and data-saver settings, and stored with updateAccess when app
     * logging applies.
     */
    public final class LogHandler extends Handler {
        public LogHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MSG_PACKET:
                    // arg1 and arg2 carry the network and screen state captured when the packet
                    // was reported, not the state at handling time.
                    log((Packet) msg.obj, msg.arg1, msg.arg2 > 0);
                    break;
            }
        }

        /**
         * Settles the recorded verdict in stages: protection level (custom URL rows, then the
         * standard or advanced tracker checks), then the data-saver status, then what gets stored.
         * packet.allowed from isAddressAllowed is only the starting value, and any stage may
         * overturn it.
         */
        private void log(Packet packet, int connectionState, boolean interactive) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BlockerService.this.getApplicationContext());
            boolean log = preferences.getBoolean("log", false);
            boolean log_app = preferences.getBoolean("log_app", false);
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(BlockerService.this);
            if (log)
                databaseHelper.insertLog(packet, packet.dname, connectionState, interactive);
            // isBlockable marks allowed traffic that the advanced check would have blocked.
            // protectionFlagValue records which check blocked it: 10 for standard, 8 for advanced,
            // or the stored flag of a custom URL row.
            packet.isBlockable = 0;
            packet.protectionFlagValue = 0;
            // The host name is preferred over the raw address for matching.
            String domain = packet.dname != null ? packet.dname : packet.daddr;
            domain = (domain != null ? domain.trim() : null);

            String defaultBlockingLevel = preferences.getString("PROTECTION_LEVEL", "STANDARD");
            // Blank levels fall back: the global level to STANDARD and the app level to the global
            // one, so neither is blank below.
            defaultBlockingLevel = ((defaultBlockingLevel == null) || (defaultBlockingLevel.trim().length() == 0) ? "STANDARD" : defaultBlockingLevel);
            String appLabelBlockingLevel = preferences.getString("APP_PROTECTION_LEVEL_" + packet.uid, defaultBlockingLevel);
            appLabelBlockingLevel = ((appLabelBlockingLevel == null) || (appLabelBlockingLevel.trim().length() == 0) ? defaultBlockingLevel : appLabelBlockingLevel);
            boolean blockerState = preferences.getBoolean("blockerEnabled", false);
            UserGlobalDataSaverSettingsEntity entity = settingsAtomicReference.get();
            // MAX mode blocks every packet, including per-app-blocked ones. Otherwise a
            // per-app-blocked packet keeps the verdict isAddressAllowed gave it.
            if (UserGlobalWhiteListSettingStatus.MAX.equals(settingsAtomicReference.get()
                    .getUserGlobalWhiteListSettingStatus())) {
                packet.allowed = false;
            } else if (!packet.appBlocked) {
                // Level checks apply while the blocker is enabled and the app level is not exactly
                // NO. In every other case the packet is allowed and only flagged when the advanced
                // check would match.
                if (blockerState && !TextUtils.equals(appLabelBlockingLevel, "NO") &&
                        (!TextUtils.equals(defaultBlockingLevel, "NO") || !TextUtils.isEmpty(appLabelBlockingLevel))) {
                    boolean doContinue = false;
                    // Custom URL rows with flag value 12 for this uid, package and host override
                    // the level checks. The packet is allowed only when the row's block column is
                    // null, and protectionFlagValue takes the row's flag, or -1 when that is null.
                    if (isCustomUrlAvailable) {
                        Cursor cursor = null;
                        try {
                            cursor = DatabaseHelper.getInstance(BlockerService.this).getRecordsForUidUrlAndFlagValue(packet.uid, packet.packageName, domain, 12);
                            if (cursor != null && cursor.moveToNext()) {
                                doContinue = true;
                                int flagIndex = cursor.getColumnIndex("protection_flag");
                                int blockIndex = cursor.getColumnIndex("block");
                                int blockState = -1;
                                if (!cursor.isNull(blockIndex))
                                    blockState = cursor.getInt(blockIndex);
                                packet.protectionFlagValue = -1;
                                if (!cursor.isNull(flagIndex))
                                    packet.protectionFlagValue = cursor.getInt(flagIndex);
                                packet.allowed = (blockState == -1);
                            }
                        } finally {
                            if (cursor != null)
                                cursor.close();
                        }
                    }

                    // ADVANCED at both levels allows traffic when the domain derived from the
                    // destination address appears in the package name. CUSTOM with a remembered
                    // level uses that level. Otherwise the app level, or CUSTOM falling back to
                    // the global level, picks the standard check (flag 10), the advanced check
                    // (flag 8), or allow-and-flag for NO.
                    if (!doContinue && null != packet.packageName) {
                        // check for walled levels
                        if (appLabelBlockingLevel.equalsIgnoreCase("ADVANCED") &&
                                defaultBlockingLevel.equalsIgnoreCase("ADVANCED") &&
                                packet.packageName.contains(RedmorphUtils.getDomain(packet.daddr))) {
                            packet.allowed = true;
                        } else if (appLabelBlockingLevel.equalsIgnoreCase("CUSTOM") &&
                                preferences.contains("RECENT_APP_LEVEL_PROTECTION" + packet.uid)) {
                            // here app level blocking is Custom in this case recent application levels are the default blocking levels
                            String recentAppLevelBlockingLevel = preferences.getString("RECENT_APP_LEVEL_PROTECTION" + packet.uid,
                                    preferences.getString("PROTECTION_LEVEL", "STANDARD"));
                            if ("STANDARD".equalsIgnoreCase(recentAppLevelBlockingLevel)) {
                                packet.allowed = !checkInStandardProtection(domain, packet.packageName, packet.uid, preferences);
                                if (!packet.allowed) {
                                    packet.protectionFlagValue = 10;
                                }
                            } else if ("ADVANCED".equalsIgnoreCase(recentAppLevelBlockingLevel)) {
                                packet.allowed = !checkInAdvanceProtection(domain, packet.packageName, packet.uid);
                                if (!packet.allowed) {
                                    packet.protectionFlagValue = 8;
                                }
                            } else if ("NO".equalsIgnoreCase(recentAppLevelBlockingLevel)) {
                                packet.allowed = true;
                                if (checkInAdvanceProtection(domain, packet.packageName, packet.uid)) {
                                    packet.isBlockable = 1;
                                }
                            }
                        } else if (!TextUtils.isEmpty(appLabelBlockingLevel)) {
                            // Example: app level CUSTOM with no RECENT_APP_LEVEL_PROTECTION key
                            // and global STANDARD takes this standard branch. A host in
                            // lowProtectionList then blocks the packet with flag 10.
                            if (appLabelBlockingLevel.equalsIgnoreCase("STANDARD") ||
                                    (appLabelBlockingLevel.equalsIgnoreCase("CUSTOM") &&
                                            !preferences.contains("RECENT_APP_LEVEL_PROTECTION" + packet.uid) && defaultBlockingLevel.equalsIgnoreCase("STANDARD"))) {
                                packet.allowed = !checkInStandardProtection(domain, packet.packageName, packet.uid, preferences);
                                if (!packet.allowed) {
                                    packet.protectionFlagValue = 10;
                                }
                            } else if (appLabelBlockingLevel.equalsIgnoreCase("ADVANCED") ||
                                    (appLabelBlockingLevel.equalsIgnoreCase("CUSTOM") &&
                                            !preferences.contains("RECENT_APP_LEVEL_PROTECTION" + packet.uid) && defaultBlockingLevel.equalsIgnoreCase("ADVANCED"))) {
                                packet.allowed = !checkInAdvanceProtection(domain, packet.packageName, packet.uid);
                                if (!packet.allowed) {
                                    packet.protectionFlagValue = 8;
                                }
                            } else if (appLabelBlockingLevel.equalsIgnoreCase("CUSTOM") &&
                                    !preferences.contains("RECENT_APP_LEVEL_PROTECTION" + packet.uid) && defaultBlockingLevel.equalsIgnoreCase("NO")) {
                                packet.allowed = true;
                                if (checkInAdvanceProtection(domain, packet.packageName, packet.uid)) {
                                    packet.isBlockable = 1;
                                }
                            }
                        } else if (defaultBlockingLevel.equalsIgnoreCase("STANDARD")) {
                            packet.allowed = !checkInStandardProtection(domain, packet.packageName, packet.uid, preferences);
                            if (!packet.allowed) {
                                packet.protectionFlagValue = 10;
                            }
                        } else if (defaultBlockingLevel.equalsIgnoreCase("ADVANCED")) {
                            packet.allowed = !checkInAdvanceProtection(domain, packet.packageName, packet.uid);
                            if (!packet.allowed) {
                                packet.protectionFlagValue = 8;
                            }
                        }
                    }
                } else {
                    packet.allowed = true;
                    if (checkInAdvanceProtection(domain, packet.packageName, packet.uid)) {
                        packet.isBlockable = 1;
                    }
                }
            }
            // Data-saver stage, applied only to packets still allowed. OFF whitelists everything,
            // ordinal 1 judges each app, ordinal 3 blocks everything, and other values leave the
            // verdict as it is. Each handled branch sets exactly one of the three counters to 1.
            try {
                if (packet.allowed) {
                    if (UserGlobalWhiteListSettingStatus.OFF.equals(entity.getUserGlobalWhiteListSettingStatus())) {
                        packet.allowed = true;
                        packet.countOfAllowedInWhiteList = 1;
                        packet.countOfAllowedInForeground = 0;
                        packet.countOfBlockedInBackground = 0;
                    } else {
                        switch (entity.getUserGlobalWhiteListSettingStatus().ordinal()) {
                            case 1:
                                // Unattributed traffic, traffic without a package name and the one
                                // fixed package are counted as whitelisted without a database
                                // lookup.
                                if (packet.uid < 0 || packet.packageName == null || "com.quavitec.intelligent.privacy.firewall".equals(packet.packageName)) {
                                    packet.countOfAllowedInWhiteList = 1;
                                    packet.countOfAllowedInForeground = 0;
                                    packet.countOfBlockedInBackground = 0;
                                } else {
                                    DataSaverDatabaseHelper helper = DataSaverDatabaseHelper.getHelper(getApplicationContext());
                                    // Per-app data-saver row, looked up by package name. A
                                    // whitelist by the user or by the app allows the packet
                                    // outright, unless the app is blocked.
                                    UserDataSaverPreferencesEntity userDataSaverPreferencesEntity = helper.getUserDataSaverPreferencesEntityDao().queryBuilder().where().eq("packageName", packet.packageName).queryForFirst();
                                    boolean isAppWhiteListed = userDataSaverPreferencesEntity != null && (UserDataSaverRuleStatus.WHITELISTED_BY_USER.equals(userDataSaverPreferencesEntity.getUserDataSaverRuleStatus())
                                            || UserDataSaverRuleStatus.WHITELISTED_BY_APP.equals(userDataSaverPreferencesEntity.getUserDataSaverRuleStatus()));
                                    if (packet.appBlocked) {
                                        packet.allowed = false;
                                        packet.countOfAllowedInWhiteList = 0;
                                        packet.countOfAllowedInForeground = 0;
                                        packet.countOfBlockedInBackground = 1;
                                    } else if (isAppWhiteListed) {
                                        packet.allowed = true;
                                        packet.countOfAllowedInWhiteList = 1;
                                        packet.countOfAllowedInForeground = 0;
                                        packet.countOfBlockedInBackground = 0;
                                    } else if (last_interactive) {
                                        // While the screen is on, only the foreground app passes.
                                        // Its name comes from the currentForegroundAppFromSentinel
                                        // reference, then usage stats, then the system helper. If
                                        // all three yield nothing, the packet is allowed rather
                                        // than blocked.
                                        String currentForegroundAppFromSentinel = BlockerService.this.currentForegroundAppFromSentinel.get();
                                        if (TextUtils.isEmpty(currentForegroundAppFromSentinel)) {
                                            currentForegroundAppFromSentinel = SentinelHelper.getForegroundAppFromUsageStats(getApplicationContext());
                                            if (TextUtils.isEmpty(currentForegroundAppFromSentinel)) {
                                                currentForegroundAppFromSentinel = appSentrySystemHelper.determineForegroundApp();
                                            }
                                        }
                                        if (TextUtils.isEmpty(currentForegroundAppFromSentinel)) {
                                            packet.allowed = true;
                                            packet.countOfAllowedInWhiteList = 0;
                                            packet.countOfAllowedInForeground = 1;
                                            packet.countOfBlockedInBackground = 0;
                                        } else {
                                            if (packet.packageName.equals(currentForegroundAppFromSentinel)) {
                                                packet.allowed = true;
                                                packet.countOfAllowedInWhiteList = 0;
                                                packet.countOfAllowedInForeground = 1;
                                                packet.countOfBlockedInBackground = 0;
                                            } else {
                                                packet.allowed = false;
                                                packet.countOfAllowedInWhiteList = 0;
                                                packet.countOfAllowedInForeground = 0;
                                                packet.countOfBlockedInBackground = 1;
                                            }
                                        }
                                    } else {
                                        // Screen off and not whitelisted: the packet is counted as
                                        // blocked in the background.
                                        packet.allowed = false;
                                        packet.countOfAllowedInWhiteList = 0;
                                        packet.countOfAllowedInForeground = 0;
                                        packet.countOfBlockedInBackground = 1;
                                    }
                                }
                                break;
                            case 3:
                                packet.allowed = false;
                                packet.countOfAllowedInWhiteList = 0;
                                packet.countOfAllowedInForeground = 0;
                                packet.countOfBlockedInBackground = 1;
                                break;
                            default:
                                break;
                        }
                    }
                }
            } catch (SQLException ex) {
                ex.printStackTrace();
            }
            // Operator precedence groups the last three tests together. The method returns when
            // app logging is off, for any uid below 0, or for uid 0 UDP to port 53; such packets
            // are judged but not stored.
            if (!log_app || packet.uid < 0 || packet.uid == 0 && packet.protocol == 17 && packet.dport == 53) {
                return;
            }

            // Ports of non-TCP/UDP packets are zeroed so the stored row lines up with the key
            // built in updateInMemoryDecisionTree.
            if (packet.protocol != 6 && packet.protocol != 17) {
                packet.dport = 0;
            }

            // From API 29 the fixed resolver host name is always recorded as allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (TextUtils.equals(domain, "dns.google"))
                    packet.allowed = true;
            }
            // The stored verdict then feeds back into filtering: the DNS thread rebuilds
            // mapUidIPFilters for this host from the access rows, and isAddressAllowed consults
            // that map for later connections.
            databaseHelper.updateAccess(packet, domain, packet.packageName);
            prepareUidIPFilters(domain);
        }

        /**
         * True when the host should be blocked at standard level: a stored row with flag 10, an
         * exact entry in lowProtectionList, or any custBasicAnalytics entry contained in the host.
         * Numeric addresses never match. Because matching is by substring, an entry tracker
         * matches both cdn.tracker.net and mytrackers.org.
         */
        private boolean checkInStandardProtection(String domain, String packageName, int uid, SharedPreferences preferences) {
            boolean isPresent = false;
            TrackerLibrary trackerLibrary = UltimatePrivacyApplication.getInstance().getTrackerLibrary();
            if (Util.isNumericAddress(domain))
                return isPresent;
            boolean isRecordPresentInDB = DatabaseHelper.getInstance(BlockerService.this).
                    isRecordPresentForUidAndFlagValue(uid, packageName, domain, 10);

            if (isRecordPresentInDB) {
                isPresent = true;
            } else {
                // Loads the definitions on this thread if they are still missing.
                if (lowProtectionList == null) {
                    loadTrackerDefinition();
                }
                if (lowProtectionList != null && lowProtectionList.contains(domain)) {
                    isPresent = true;
                } else {
                    if (domain != null && trackerLibrary != null) {
                        for (int i = 0; i < trackerLibrary.custBasicAnalytics.length; i++) {
                            if (domain.contains(trackerLibrary.custBasicAnalytics[i])) {
                                isPresent = true;
                                break;
                            }
                        }
                    }
                }
            }
            return isPresent;
        }

        /**
         * Same test at advanced level: stored rows with flag 8, then highProtectionList (analytics
         * plus malware and phishing links), then substring entries of custAnalytics.
         */
        private boolean checkInAdvanceProtection(String domain, String packageName, int uid) {
            boolean isPresent = false;
            TrackerLibrary trackerLibrary = UltimatePrivacyApplication.getInstance().getTrackerLibrary();
            if (Util.isNumericAddress(domain))
                return isPresent;
            boolean isRecordPresentInDB = DatabaseHelper.getInstance(BlockerService.this).
                    isRecordPresentForUidAndFlagValue(uid, packageName, domain, 8);
            if (isRecordPresentInDB) {
                isPresent = true;
            } else {
                if (highProtectionList == null) {
                    loadTrackerDefinition();
                }
                if (highProtectionList != null && highProtectionList.contains(domain)) {
                    isPresent = true;
                } else {
                    if (domain != null && trackerLibrary != null) {
                        for (int i = 0; i < trackerLibrary.custAnalytics.length; i++) {
                            if (domain.contains(trackerLibrary.custAnalytics[i])) {
                                isPresent = true;
                                break;
                            }
                        }
                    }
                }
            }
            return isPresent;
        }
    }

    /**
     * Runs on the DNS looper. It is the only place that adds mapUidIPFilters entries or refills
     * mapUidAllowed and mapUidKnown from messages, so these rebuilds never overlap each other.
     */
    public final class DnsHandler extends Handler {
        public DnsHandler(Looper looper) {
            super(looper);
        }

        private void insertDns(ResourceRecord rr) {
            DatabaseHelper.getInstance(BlockerService.this).insertDns(rr);
        }

        /**
         * Reads the access rows for one host and stores, per key, each named destination and
         * whether its block column equals 1. Rows with a numeric daddr are skipped because
         * isAddressAllowed looks hosts up by name. Entries are added or overwritten, never removed
         * here.
         */
        private void updateInMemoryDecisionTree(String dname) {
            Cursor cursor = null;
            try {
                cursor = DatabaseHelper.getInstance(BlockerService.this).getAccessDns(dname);
                if (cursor != null && cursor.moveToNext()) {
                    int colUid = cursor.getColumnIndex("uid");
                    int colVersion = cursor.getColumnIndex("version");
                    int colProtocol = cursor.getColumnIndex("protocol");
                    int colDAddr = cursor.getColumnIndex("daddr");
                    int colDPort = cursor.getColumnIndex("dport");
                    int colBlock = cursor.getColumnIndex("block");
                    do {
                        int uid = cursor.getInt(colUid);
                        int version = cursor.getInt(colVersion);
                        int protocol = cursor.getInt(colProtocol);
                        String daddr = cursor.getString(colDAddr);
                        int dport = cursor.getInt(colDPort);
                        boolean block = (cursor.getInt(colBlock) == 1);

                        if (protocol != 6 && protocol != 17) {
                            dport = 0;
                        }
                        // Same key layout as isAddressAllowed, so the lookups there find these
                        // entries.
                        long key = ((long) version << 40) | ((long) protocol << 32) | ((long) dport << 16) | uid;
                        if (daddr != null && !Util.isNumericAddress(daddr)) {
                            synchronized (mapUidIPFilters) {
                                if (!mapUidIPFilters.containsKey(key)) {
                                    mapUidIPFilters.put(key, new HashMap<>());
                                }
                                mapUidIPFilters.get(key).put(daddr, block);
                            }
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        private void updateMapUIDAllowed(List<Rule> listAllowed) {
            // The new set is built outside the lock and swapped in under it, so a locked reader
            // sees either the old set or the new one.
            Map<Integer, Boolean> allowed = new HashMap<>();
            for (Rule rule : listAllowed) {
                allowed.put(rule.info.applicationInfo.uid, true);
            }
            synchronized (mapUidAllowed) {
                mapUidAllowed.clear();
                mapUidAllowed.putAll(allowed);
            }
        }

        private void updateMapUIDKnown(List<Rule> listRule) {
            mapUidKnown.clear();
            for (Rule rule : listRule) {
                mapUidKnown.put(rule.info.applicationInfo.uid, rule.info.applicationInfo.uid);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MSG_DNS:
                    insertDns((ResourceRecord) msg.obj);
                    break;
                case MSG_UPDATE_IN_MEMORY_DECISION_TREE:
                    updateInMemoryDecisionTree((String) msg.obj);
                    break;
                case MSG_PREPARE_LIST_ALLOWED:
                    updateMapUIDAllowed((List<Rule>) msg.obj);
                    break;
                case MSG_PREPARE_LIST_RULE:
                    updateMapUIDKnown((List<Rule>) msg.obj);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Clears the disabled and error notification ids once a tunnel is running.
     */
    private void removeWarningNotifications() {
        NotificationManagerCompat.from(this).cancel(NOTIFY_DISABLED);
        NotificationManagerCompat.from(this).cancel(NOTIFY_ERROR);
    }

    /**
     * Reposts under NOTIFY_ENFORCING so the foreground notification shows current text. The
     * auto-cancel flag is added to the built notification.
     */
    private void updateEnforcingNotification() {
        Notification notification = getEnforcingNotification();
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notification != null)
            notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
        if (notificationManager != null)
            notificationManager.notify(NOTIFY_ENFORCING, notification);
    }

    /**
     * Besides building the foreground notification, this cancels notification 67955 and checks VPN
     * permission. When VpnService.prepare returns an intent, permission is missing: the text asks
     * for preparation and blockerEnabled is written false, which onSharedPreferenceChanged does
     * not reload for.
     */
    private Notification getEnforcingNotification() {
        NotificationManager notificationManager = (NotificationManager)
                getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
            notificationManager.cancel(67955);
        Intent main = new Intent(this, PrimaryScreenActivity.class);
        main.putExtra("paywall", "paywallCheckRequired");
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, main, PendingIntent.FLAG_UPDATE_CURRENT);

        TypedValue tvColor = new TypedValue();
        tvColor.data = ContextCompat.getColor(this, R.color.color_redmorph_white_warm);

        Context context = getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(BlockerService.this.getApplicationContext());
        Intent prepareVPNIntent = VpnService.prepare(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(BlockerService.this.getApplicationContext(), "foreground")
                .setContentTitle(getString(R.string.app_name))
                .setContentIntent(pi)
                .setColor(tvColor.data)
                .setOngoing(true)
                .setAutoCancel(false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        } else {
            builder.setSmallIcon(R.drawable.redmorph_logo);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.redmorph_logo));
        }
        if (prepareVPNIntent != null) {
            builder.setContentText(getText(R.string.msg_prepare));
            preferences.edit().remove("blockerEnabled").apply();
            preferences.edit().putBoolean("blockerEnabled", false).apply();
        } else {
            builder.setContentText(getString(R.string.msg_started));
        }
        builder.setCategory(Notification.CATEGORY_STATUS)
                .setVisibility(Notification.VISIBILITY_SECRET).setPriority(NotificationCompat.PRIORITY_MIN);

        return builder.build();
    }

    /**
     * Foreground notification used by stop when show_stats keeps the service in the waiting state.
     */
    private Notification getWaitingNotification() {
        Intent main = new Intent(this, PrimaryScreenActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, main, PendingIntent.FLAG_UPDATE_CURRENT);

        TypedValue tvColor = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorPrimary, tvColor, true);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(BlockerService.this.getApplicationContext(), "foreground")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.rm_msg_waiting))
                .setContentIntent(pi)
                .setColor(tvColor.data)
                .setOngoing(true)
                .setAutoCancel(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        } else {
            builder.setSmallIcon(R.drawable.redmorph_logo);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.redmorph_logo));
        }
        builder.setCategory(Notification.CATEGORY_STATUS)
                .setVisibility(Notification.VISIBILITY_SECRET).setPriority(NotificationCompat.PRIORITY_MIN);
        return builder.build();

    }

    /**
     * Request code NOTIFY_AUTOSTART keeps this PendingIntent separate from the request-code-0
     * ones. Extras such as Approve do not make PendingIntents distinct, and FLAG_UPDATE_CURRENT
     * would otherwise overwrite them.
     */
    private void showAutoStartNotification() {
        Intent main = new Intent(this, PrimaryScreenActivity.class);
        main.putExtra("Approve", true);
        PendingIntent pi = PendingIntent.getActivity(this, NOTIFY_AUTOSTART, main, PendingIntent.FLAG_UPDATE_CURRENT);

        TypedValue tvColor = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorOff, tvColor, true);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(BlockerService.this.getApplicationContext(), "notify")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.rm_msg_autostart))
                .setContentIntent(pi)
                .setColor(tvColor.data)
                .setOngoing(false)
                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        } else {
            builder.setSmallIcon(R.drawable.redmorph_logo);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.redmorph_logo));
        }
        builder.setCategory(Notification.CATEGORY_STATUS)
                .setVisibility(Notification.VISIBILITY_SECRET);

        NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle(builder);
        bts.bigText(getString(R.string.rm_msg_autostart));
        try {
            NotificationManagerCompat.from(this).notify(NOTIFY_AUTOSTART, bts.build());
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Shown by nativeExit, with the native reason as the summary line.
     */
    private void showExitNotification(String message) {
        Intent main = new Intent(this, PrimaryScreenActivity.class);

        PendingIntent pi = PendingIntent.getActivity(this, 0, main, PendingIntent.FLAG_UPDATE_CURRENT);

        TypedValue tvColor = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorOff, tvColor, true);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(BlockerService.this.getApplicationContext(), "notify")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.rm_msg_error))
                .setContentIntent(pi)
                .setColor(tvColor.data)
                .setOngoing(false)
                .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        } else {
            builder.setSmallIcon(R.drawable.redmorph_logo);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.redmorph_logo));
        }

        builder.setCategory(Notification.CATEGORY_STATUS)
                .setVisibility(Notification.VISIBILITY_SECRET);

        NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle(builder);
        bts.bigText(getString(R.string.rm_msg_error));
        bts.setSummaryText(message);

        NotificationManagerCompat.from(this).notify(NOTIFY_EXIT, bts.build());
    }

    /**
     * Shown by onRevoke once VPN permission has been withdrawn.
     */
    private void showDisabledNotification() {
        Intent main = new Intent(this, PrimaryScreenActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, 0, main, PendingIntent.FLAG_UPDATE_CURRENT);

        TypedValue tvColor = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorOff, tvColor, true);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(BlockerService.this.getApplicationContext(), "access")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.rm_msg_revoked))
                .setContentIntent(pi)
                .setColor(tvColor.data)
                .setOngoing(false)
                .setAutoCancel(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        } else {
            builder.setSmallIcon(R.drawable.redmorph_logo);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.redmorph_logo));
        }
        builder.setCategory(Notification.CATEGORY_STATUS)
                .setVisibility(Notification.VISIBILITY_SECRET);

        NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle(builder);
        bts.bigText(getString(R.string.rm_msg_revoked));

        NotificationManagerCompat.from(this).notify(NOTIFY_DISABLED, bts.build());
    }

    /**
     * Error notification posted under id 100 at maximum priority. Its Enable action broadcasts to
     * NotificationButtonClickReceiver, and tapping the body opens the main screen with request
     * code NOTIFY_ERROR.
     */
    private void showErrorNotification() {
        Intent enableIntent = new Intent(BlockerService.this, NotificationButtonClickReceiver.class);
        PendingIntent enableRedmorphPendingIntent = PendingIntent.getBroadcast(
                BlockerService
                .this, 123, enableIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Action action1 = new NotificationCompat.Action.Builder(0, "Enable", enableRedmorphPendingIntent).build();

        Intent main = new Intent(this, PrimaryScreenActivity.class);
        PendingIntent pi = PendingIntent.getActivity(this, NOTIFY_ERROR, main, PendingIntent.FLAG_UPDATE_CURRENT);

        TypedValue tvColor = new TypedValue();
        getTheme().resolveAttribute(R.attr.colorOff, tvColor, true);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(BlockerService.this.getApplicationContext(), "notify")
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Warning: Redmorph protection was turned off in the background. Please re-enable protection")
                .setContentIntent(pi)
                .setColor(tvColor.data)
                .setOngoing(false)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setWhen(System.currentTimeMillis())
                .addAction(action1);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        } else {
            builder.setSmallIcon(R.drawable.redmorph_logo);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.redmorph_logo));
        }
        builder.setCategory(Notification.CATEGORY_STATUS)
                .setVisibility(Notification.VISIBILITY_SECRET);

        NotificationCompat.BigTextStyle bts = new NotificationCompat.BigTextStyle(builder);
        bts.bigText("Warning: Redmorph protection was turned off in the background. Please re-enable protection");

        NotificationManagerCompat.from(this).notify(100, bts.build());
    }

    // Called from native code
    private void nativeExit(String reason) {
        // A null reason changes nothing. Any other reason turns the blocker preference off and
        // reports the reason in a notification.
        if (reason != null) {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
                    .putBoolean("blockerEnabled", false).apply();
            showExitNotification(reason);
        }
    }

    // Called from native code
    private void nativeError(int error, String message) {
        // The error code and message are not used; every native error shows the same notification.
        showErrorNotification();
    }

    /**
     * The platform calls this when VPN permission is withdrawn. The blocker preference is cleared
     * and the user notified before the base class handles the revocation.
     */
    @Override
    public void onRevoke() {
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit().putBoolean("blockerEnabled", false).apply();
        showDisabledNotification();
        super.onRevoke();
    }

    /**
     * Establishes the interface and pins its underlying network to the current active one. Returns
     * null on any failure, including when establish itself returns null because the app is not
     * prepared. Callers treat null as no tunnel.
     */
    private ParcelFileDescriptor startVPN(Builder builder) throws SecurityException {
        try {
            ParcelFileDescriptor pfd = builder.establish();
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            Network activeNetwork = (connectivityManager == null ? null : connectivityManager.getActiveNetwork());
            if (activeNetwork != null) {
                setUnderlyingNetworks(new Network[]{activeNetwork});
            }
            return pfd;
        } catch (SecurityException ignored) {
        } catch (Throwable ignored) {
        }
        return null;
    }

    private void stopVPN(ParcelFileDescriptor pfd) {
        try {
            pfd.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Stops the native loop and waits for the tunnel thread. The loop rereads tunnelThread each
     * time because the thread nulls the field when jni_run returns. jni_clear runs only after the
     * thread has ended. Without a tunnel thread, no native call is made.
     */
    private void stopNative(ParcelFileDescriptor vpn) {
        if (tunnelThread != null) {
            jni_stop(jni_context);

            Thread thread = tunnelThread;
            while (thread != null && thread.isAlive()) {
                try {
                    thread.join();
                } catch (InterruptedException ignored) {
                }
                thread = tunnelThread;
            }
            tunnelThread = null;

            jni_clear(jni_context);
        }
    }

    /**
     * Clears every in-memory decision map after the tunnel is closed.
     */
    private void unprepare() {
        mapUidAllowed.clear();
        mapUidKnown.clear();
        mapHostsBlocked.clear();
        if (mapUidIPFilters != null) {
            mapUidIPFilters.clear();
        }
        mapForward.clear();
        mapNoNotify.clear();

    }

    /**
     * On a user switch: becoming the foreground user restarts the blocker after a 3000 ms pause if
     * it is enabled. Any other action received here stops it.
     */
    public BroadcastReceiver userReceiver = new BroadcastReceiver() {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_USER_FOREGROUND.equals(action)) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                boolean enabled = preferences.getBoolean("blockerEnabled", false);
                if (enabled) {
                    try {
                        Thread.sleep(3 * 1000);
                    } catch (InterruptedException ignored) {

                    }
                    start("foreground", BlockerService.this, BlockerService.class.getSimpleName() + "2012");
                }

            } else
                stop("background", BlockerService.this, BlockerService.class.getSimpleName() + " 2015");
        }
    };

    /**
     * Reloads when the device leaves idle mode; entering idle does nothing.
     */
    public BroadcastReceiver idleStateReceiver = new BroadcastReceiver() {
        @TargetApi(23)
        @Override
        public void onReceive(Context context, Intent intent) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (!pm.isDeviceIdleMode())
                reload("idle state changed", BlockerService.this, BlockerService.class.getSimpleName() + " 2031");
        }
    };
    /**
     * Registered only by the fallback path. VPN-type broadcasts, which include the tunnel this
     * service creates, are skipped.
     */
    public BroadcastReceiver connectivityChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_DUMMY) == ConnectivityManager.TYPE_VPN)
                return;
            reload("connectivity changed", BlockerService.this, BlockerService.class.getSimpleName() + " 2044");
        }
    };
    /**
     * Holds the callback from listenNetworkChanges as an Object. It stays null when the broadcast
     * fallback is in use.
     */
    public Object networkCallback = null;

    /**
     * Screen changes are handled on the executor. Every event first cancels any pending
     * delayed-off alarm. Screen on, or a delay of 0, updates last_interactive and reloads at once.
     * Screen off with screen_delay 5 sets an RTC_WAKEUP alarm 300000 ms ahead, and only that
     * alarm's ACTION_SCREEN_OFF_DELAYED marks the device non-interactive; a screen-on within five
     * minutes cancels it.
     */
    public BroadcastReceiver interactiveStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (StringUtils.equalsIgnoreCase("release", "developer")) {
                StrictMode.ThreadPolicy oldPolicy = StrictMode.getThreadPolicy();
                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder(oldPolicy)
                        .permitDiskWrites()
                        .build());
                StrictMode.setThreadPolicy(oldPolicy);
            }

            executor.submit(() -> {
                AlarmManager alm = (AlarmManager) context.getSystemService(ALARM_SERVICE);
                Intent screenOff = new Intent(ACTION_SCREEN_OFF_DELAYED);
                PendingIntent pi = PendingIntent.getBroadcast(context, 0, screenOff, PendingIntent.FLAG_UPDATE_CURRENT);
                alm.cancel(pi);

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                String delay = preferences.getString("screen_delay", "0");
                delay = TextUtils.isEmpty(delay) ? "0" : delay;
                int minutes = Integer.valueOf(delay);

                boolean interactive = Intent.ACTION_SCREEN_ON.equals(intent.getAction());
                if (!interactive && minutes != 0) {
                    if (ACTION_SCREEN_OFF_DELAYED.equals(intent.getAction())) {
                        last_interactive = interactive;
                        reload("interactive state changed", BlockerService.this, BlockerService.class.getSimpleName() + " 1981");
                        return;
                    }

                    long trigger = new Date().getTime() + minutes * 60 * 1000L;
                    alm.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pi);

                } else {
                    last_interactive = interactive;
                    reload("interactive state changed", BlockerService.this, BlockerService.class.getSimpleName() + " 1977");
                }
            });
        }
    };
    /**
     * Hands the broadcast to the command thread, so preference writes and interface enumeration
     * run off the main thread.
     */
    public BroadcastReceiver wifiHotspotClientDetector = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (commandHandler != null)
                commandHandler.queueWifiHotspotClientDetector(intent, action);
        }
    };
    /**
     * Starts the MAX transition through the firewall work service, stores MAX as
     * userSelectedDataSaverMode, and cancels notification 6390.
     */
    public BroadcastReceiver maxEnableRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context);
            Intent maxDataSaver = new Intent(context, FirewallJobIntentService.class);
            maxDataSaver.putExtra("command", FirewallWorkerCommand.homeTabTransitionToMaxMode.toString());
            FirewallJobIntentService.enqueueWork(context, maxDataSaver);
            sPref.edit().putString("userSelectedDataSaverMode", UserGlobalWhiteListSettingStatus.MAX.toString()).apply();
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(6390);
        }
    };

    /**
     * VpnService.Builder that records addresses, routes, DNS servers, disallowed packages and MTU
     * so two configurations can be compared. Session and configure intent are not recorded and
     * don't affect equality.
     */
    public class Builder extends VpnService.Builder {
        public int mtu;
        public List<String> listAddress = new ArrayList<>();
        public List<String> listRoute = new ArrayList<>();
        public List<InetAddress> listDns = new ArrayList<>();
        public List<String> listDisallowed = new ArrayList<>();
        public NetworkInfo networkInfo;

        /**
         * Captures the active network at construction, so builders made on different networks
         * compare unequal even with identical settings.
         */
        private Builder() {
            super();
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            networkInfo = cm.getActiveNetworkInfo();
        }

        @NonNull
        @Override
        public Builder addAddress(@NonNull String address, int prefixLength) {
            listAddress.add(address + "/" + prefixLength);
            super.addAddress(address, prefixLength);
            return this;
        }

        @NonNull
        @Override
        public Builder addRoute(@NonNull String address, int prefixLength) {
            listRoute.add(address + "/" + prefixLength);
            super.addRoute(address, prefixLength);
            return this;
        }

        @NonNull
        @Override
        public Builder addDnsServer(@NonNull InetAddress address) {
            listDns.add(address);
            super.addDnsServer(address);
            return this;
        }

        @NonNull
        @Override
        public Builder addDisallowedApplication(@NonNull String packageName) throws PackageManager.NameNotFoundException {
            listDisallowed.add(packageName);
            super.addDisallowedApplication(packageName);
            return this;
        }

        @NonNull
        @Override
        public VpnService.Builder setMtu(int mtu) {
            this.mtu = mtu;
            super.setMtu(mtu);
            return this;
        }

        /**
         * Equal when the MTU, the network type and extra info, and the four recorded lists all
         * match in insertion order. Example: the same rules built on Wi-Fi and then on mobile data
         * differ in network type, so reload re-establishes the tunnel.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == this)
                return true;
            if (!(obj instanceof BlockerService.Builder))
                return false;
            Builder other = (Builder) obj;

            if (mtu != other.mtu)
                return false;
            // Two null networks count as equal and one null as unequal. Otherwise both type and
            // extra info must match.
            if (networkInfo == null ? other.networkInfo != null : other.networkInfo == null
                    || networkInfo.getType() != other.networkInfo.getType()
                    || !TextUtils.equals(networkInfo.getExtraInfo(), other.networkInfo.getExtraInfo()))
                return false;
            if (listAddress != null ? !listAddress.equals(other.listAddress) : other.listAddress != null)
                return false;
            if (listRoute != null ? !listRoute.equals(other.listRoute) : other.listRoute != null)
                return false;
            if (listDns != null ? !listDns.equals(other.listDns) : other.listDns != null)
                return false;
            return listDisallowed != null ? listDisallowed.equals(other.listDisallowed) : other.listDisallowed == null;
        }

        /**
         * Mixes the same fields as equals except extra info. Equal builders therefore still hash
         * equally.
         */
        @Override
        public int hashCode() {
            int result = (networkInfo == null ? 0 : networkInfo.getType());
            result = 31 * result + mtu;
            result = 31 * result + (listAddress == null ? 0 : listAddress.hashCode());
            result = 31 * result + (listRoute == null ? 0 : listRoute.hashCode());
            result = 31 * result + (listDns == null ? 0 : listDns.hashCode());
            result = 31 * result + (listDisallowed == null ? 0 : listDisallowed.hashCode());
            return result;
        }
    }

    /**
     * Collects DNS servers for the tunnel, starting with the custom dns and dns2 preferences.
     * Loopback and wildcard addresses are skipped, and so are IPv6 addresses when ip6 is off. When
     * both custom servers are usable they are returned as they are. Otherwise system servers are
     * appended without duplicates.
     */
    public static List<InetAddress> getDns(Context context) {
        List<InetAddress> listDns = new ArrayList<>();
        List<String> sysDns = Util.getDefaultDNS(context);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Get custom DNS servers
        boolean ip6 = preferences.getBoolean("ip6", true);
        boolean filter = preferences.getBoolean("filter", false);
        String dns1 = preferences.getString("dns", null);
        String dns2 = preferences.getString("dns2", null);
        if (dns1 != null)
            try {
                InetAddress dns = InetAddress.getByName(dns1);
                if (!dns.isLoopbackAddress() && !dns.isAnyLocalAddress() && (ip6 || dns instanceof Inet4Address)) {
                    listDns.add(dns);
                }
            } catch (Throwable ignored) {
            }
        if (dns2 != null)
            try {
                InetAddress dns = InetAddress.getByName(dns2);
                if (!dns.isLoopbackAddress() && !dns.isAnyLocalAddress() && (ip6 || dns instanceof Inet4Address)) {
                    listDns.add(dns);
                }
            } catch (Throwable ignored) {
            }
        // Use system DNS servers as backup
        if (listDns.size() == 2)
            return listDns;
        for (String def_dns : sysDns) {
            try {
                InetAddress ddns = InetAddress.getByName(def_dns);
                if (!listDns.contains(ddns) && !ddns.isLoopbackAddress() && !ddns.isAnyLocalAddress() && (ip6 || ddns instanceof Inet4Address)) {
                    listDns.add(ddns);
                }
            } catch (Throwable ignored) {
            }
        }
        int count = listDns.size();
        boolean lan = preferences.getBoolean("lan", false);
        boolean use_hosts = preferences.getBoolean("use_hosts", false);
        if (lan && use_hosts && filter)
            try {
                ArrayList<Pair<InetAddress, Integer>> local = new ArrayList<>();
                local.add(new Pair<>(InetAddress.getByName("10.0.0.0"), 8));
                local.add(new Pair<>(InetAddress.getByName("172.16.0.0"), 12));
                local.add(new Pair<>(InetAddress.getByName("192.168.0.0"), 16));

                for (Pair<InetAddress, Integer> host : local) {
                    BigInteger start = new BigInteger(1, host.first.getAddress());
                    BigInteger mask = BigInteger.valueOf(-1).shiftLeft(host.first.getAddress().length * 8 - host.second);
                    start = start.and(mask);

                    // Iterates over a copy because the loop removes from listDns.
                    for (InetAddress dns : new ArrayList<>(listDns)) {
                        if (host.first.getAddress().length == dns.getAddress().length) {
                            BigInteger ip = new BigInteger(1, dns.getAddress());
                            ip = ip.and(mask);
                            if (start.equals(ip)) {
                                listDns.remove(dns);
                            }
                        }
                    }
                }
            } catch (Throwable ignored) {
            }
        // Fallback public resolvers are appended when no server is left or when the private-range
        // step removed any. The IPv6 pair is added only with ip6 on.
        if (listDns.size() == 0 || listDns.size() < count) {
            try {
                listDns.add(InetAddress.getByName("8.8.8.8"));
                listDns.add(InetAddress.getByName("8.8.4.4"));

                if (ip6) {
                    listDns.add(InetAddress.getByName("2001:4860:4860::8888"));
                    listDns.add(InetAddress.getByName("2001:4860:4860::8844"));
                }
            } catch (Throwable ignored) {
            }
        }
        return listDns;
    }

    /**
     * Removes stored data for an uninstalled package, clears the rule cache, reloads, cancels
     * notification 67954, and resets an InEffect app profile rule for the package to New.
     */
    public BroadcastReceiver packageRemovedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getDataString();
            if (data != null) {
                // Strips the package: scheme prefix from the intent data, leaving the package
                // name.
                String packageName = data.replace("package:", "");
                DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
                databaseHelper.removeUninstalledAppData(packageName);
                Rule.clearCache(BlockerService.this);
                reload("package removed", BlockerService.this, BlockerService.class.getSimpleName() + " 1933");
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(67954);
                }
                try {
                    AppProfileDatabaseHelper appProfileDatabaseHelper =
                            AppProfileDatabaseHelper.getHelper(context);
                    Dao<AppProfileRule, Integer> appProfileRuleDao = appProfileDatabaseHelper.getAppProfileRuleDao();
                    AppProfileRule appProfileRule = appProfileRuleDao.queryBuilder().where().eq("package_name", packageName).queryForFirst();
                    if (appProfileRule != null && ProfileRuleStatus.InEffect.equals(appProfileRule.getProfileRuleStatus())) {
                        appProfileRule.setProfileRuleStatus(ProfileRuleStatus.New);
                        appProfileRuleDao.update(appProfileRule);
                    }
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    public BroadcastReceiver batteryChangeReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            boolean leanMode = preferences.getBoolean("LEAN_MODE_ENABLED", false);
            int level = 0;
            int scale;
            int status = -1;
            int plugged = -1;
            boolean charging;
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                level = (level > 0 && scale > 0 ? level * 100 / scale : 0);
                status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            }
            charging = (status == BatteryManager.BATTERY_STATUS_CHARGING ||
                    status == BatteryManager.BATTERY_STATUS_FULL ||
                    plugged == BatteryManager.BATTERY_PLUGGED_AC ||
                    plugged == BatteryManager.BATTERY_PLUGGED_USB ||
                    plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS ||
                    Intent.ACTION_POWER_CONNECTED.equals(action));
            if ((!Intent.ACTION_BATTERY_LOW.equals(action) && level >= 20) ||
                    leanMode ||
                    charging)
                if (Intent.ACTION_BATTERY_OKAY.equals(action) ||
                        charging) {
                }
        }
    };

    /**
     * On install or replacement: asks the UI to refresh, queues app-profile work for the package,
     * clears the rule cache and reloads the tunnel.
     */
    public BroadcastReceiver packageAddedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(Intent.ACTION_PACKAGE_ADDED, intent.getAction()) ||
                    TextUtils.equals(Intent.ACTION_PACKAGE_REPLACED, intent.getAction())) {
                String data = intent.getDataString();
                if (data != null) {
                    EventBus.getDefault().post(new FirewallServiceToUIControllersEvent("refreshTabsIfAlive"));
                    String packageName = data.replace("package:", "");
                    Intent appProfileIntent = new Intent(context, AppProfileJobIntentService.class);
                    appProfileIntent.putExtra("command", AppProfileWorkerCommand.applyAppProfileForNewlyInstalledPackage.toString());
                    appProfileIntent.putExtra("packageName", packageName);
                    AppProfileJobIntentService.enqueueWork(context, appProfileIntent);
                    Rule.clearCache(BlockerService.this);
                    reload("package added", BlockerService.this, BlockerService.class.getSimpleName() + " 2110");
                }
            }
        }
    };

    /**
     * Probes networks the system has not validated. validated keeps, per network, the time of the
     * last successful probe, so a network is probed at most once per 20000 ms. A failed probe
     * stores nothing and is retried on the next callback.
     */
    public ConnectivityManager.NetworkCallback networkMonitorCallback = new ConnectivityManager.NetworkCallback() {
        private String TAG = "RMConn.Monitor";
        private final Map<Network, Long> validated = new HashMap<>();

        @Override
        public void onAvailable(@NonNull Network network) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo ni = cm.getNetworkInfo(network);
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                checkConnectivity(network, ni, capabilities);
            }
        }

        @Override
        public void onLosing(@NonNull Network network, int maxMsToLive) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo ni = cm.getNetworkInfo(network);
            }
        }

        @Override
        public void onLost(@NonNull Network network) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo ni = cm.getNetworkInfo(network);
            }

            synchronized (validated) {
                validated.remove(network);
            }
        }

        @Override
        public void onUnavailable() {
        }

        @Override
        public void onCapabilitiesChanged(@NonNull final Network network, @NonNull NetworkCapabilities capabilities) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo ni = cm.getNetworkInfo(network);
                // Every capability change also queues the background sync job before the
                // connectivity check.
                RMHelper.runOneTimeBackgroundSyncJobOnWorker(FirewallBackgroundSync.performSystemBackgroundSyncAsPerUserPreferences, getApplicationContext());
                checkConnectivity(network, ni, capabilities);
            }
        }

        // Skips networks without info or capabilities, and those suspended, blocked or
        // disconnected. Only non-VPN networks lacking VALIDATED are probed, by a TCP connect to a
        // fixed host on port 443 with a 10000 ms timeout. On success the network is reported to
        // the system as working. Example: probed at t, skipped at t+15000 ms, probed again at
        // t+25000 ms.
        private void checkConnectivity(final Network network, final NetworkInfo ni, final NetworkCapabilities capabilities) {
            if (ni == null || capabilities == null ||
                    ni.getDetailedState() == NetworkInfo.DetailedState.SUSPENDED ||
                    ni.getDetailedState() == NetworkInfo.DetailedState.BLOCKED ||
                    ni.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED)
                return;

            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
                    !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                synchronized (validated) {
                    if (validated.containsKey(network) &&
                            validated.get(network) + 20 * 1000L > new Date().getTime()) {
                        return;
                    }
                }

                Socket socket = null;
                try {
                    socket = network.getSocketFactory().createSocket();
                    if (socket != null) {
                        socket.connect(new InetSocketAddress("www.google.com", 443), 10000);
                    }

                    synchronized (validated) {
                        validated.put(network, new Date().getTime());
                    }
                    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (cm != null) {
                        cm.reportNetworkConnectivity(network, true);
                    }
                } catch (IOException ignored) {
                } finally {
                    if (socket != null)
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                }
            }
        }
    };

    /**
     * Fallback generation tracker. It reloads only when the data generation changes and one of the
     * unmetered_2g, unmetered_3g or unmetered_4g preferences is set, since getAllowedRules uses
     * the generation only through those preferences.
     */
    public PhoneStateListener phoneStateListener = new PhoneStateListener() {
        private String last_generation = null;

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            if (state == TelephonyManager.DATA_CONNECTED) {
                String current_generation = Util.getNetworkGeneration(getApplicationContext());
                if (last_generation == null || !last_generation.equals(current_generation)) {
                    last_generation = current_generation;

                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    if (preferences.getBoolean("unmetered_2g", false) ||
                            preferences.getBoolean("unmetered_3g", false) ||
                            preferences.getBoolean("unmetered_4g", false))
                        reload("data connection state changed", BlockerService.this, BlockerService.class.getSimpleName() + " 2834");
                }
            }
        }
    };

    /**
     * Main network listener, requiring INTERNET and VALIDATED. It reloads when a network becomes
     * available or is lost, and on link-property changes (always from API 26, otherwise only with
     * reload_onconnectivity). It also reloads on a generation change when an unmetered generation
     * preference is set.
     */
    private void listenNetworkChanges(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);

        ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            private String last_generation = null;

            @Override
            public void onAvailable(@NonNull Network network) {
                reload("network available", BlockerService.this, BlockerService.class.getSimpleName() + " 2326");
            }

            @Override
            public void onLost(@NonNull Network network) {
                reload("network lost", BlockerService.this, BlockerService.class.getSimpleName() + " 2358");
            }

            @Override
            public void onLinkPropertiesChanged(@NonNull Network network, @NonNull LinkProperties linkProperties) {
                if (prefs.getBoolean("reload_onconnectivity", false) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    reload("link properties changed", BlockerService.this, BlockerService.class.getSimpleName() + " 2336");
            }

            @Override
            public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities capabilities) {

                String current_generation = Util.getNetworkGeneration(BlockerService.this);
                if (last_generation == null || !last_generation.equals(current_generation)) {
                    last_generation = current_generation;
                    if (prefs.getBoolean("unmetered_2g", false) ||
                            prefs.getBoolean("unmetered_3g", false) ||
                            prefs.getBoolean("unmetered_4g", false))
                        reload("data connection state changed", BlockerService.this, BlockerService.class.getSimpleName() + " 2352");
                }
            }
        };

        if (cm != null)
            cm.registerNetworkCallback(builder.build(), networkCallback);
        this.networkCallback = networkCallback;
    }

    private void unregisterNetworkChanges() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (cm != null)
            cm.unregisterNetworkCallback((ConnectivityManager.NetworkCallback) networkCallback);
    }

    /**
     * Fallback listener: the connectivity broadcast plus data-connection state from the telephony
     * manager. Both set the markers that onDestroy reads.
     */
    private void listenConnectivityChanges() {
        // Listen for network changes
        IntentFilter ifConnectivity = new IntentFilter();
        ifConnectivity.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityChangedReceiver, ifConnectivity);
        registeredConnectivityChanged = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
            phone_state = true;
        }
    }

    /**
     * After a successful remote tracker download, the library is stored, a definition reload is
     * queued on the command thread, and a tunnel reload follows. Both run on the same looper, and
     * the definition message is posted first.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(TrackerLibrary trackerLibrary) {
        if ("RemoteTrackerDownloadIsSuccessful".equals(trackerLibrary.message)) {
            this.trackerLibrary = trackerLibrary;
            commandHandler.loadDefinitions();
            reload("Tracker Definition Updated", getApplicationContext(), BlockerService.class.getSimpleName() + " 2706");
        }
    }

    /**
     * Takes the tracker library from the application when this service has none, merges the
     * malware and phishing links into analyticsLinks, and rebuilds both host sets. The
     * always-allowed package set is rebuilt even when no library is available.
     */
    private void loadTrackerDefinition() {
        TrackerLibrary loadedTrackerTillNow = ((UltimatePrivacyApplication) getApplication()).getTrackerLibrary();
        if (loadedTrackerTillNow != null && trackerLibrary == null) {
            trackerLibrary = loadedTrackerTillNow;
        }
        if (trackerLibrary != null) {
            trackerLibrary = ((UltimatePrivacyApplication) getApplication()).getTrackerLibrary();
            trackerLibrary.analyticsLinks = StringUtils.addArray(trackerLibrary.analyticsLinks, trackerLibrary.malwarePhishingLinks);
            highProtectionList = new HashSet<>(Arrays.asList(trackerLibrary.analyticsLinks));
            lowProtectionList = new HashSet<>(Arrays.asList(trackerLibrary.lowProtection));
        }
        packagesAllowedToAccessInternetAllTimes = new HashSet<>(Arrays.asList(FirewallConstants.PACKAGES_ALLOWED_TO_ACCESS_INTERNET_ALL_TIMES));
    }

    /**
     * Keeps the cached flags in step with preferences. Turning blockerEnabled on queues a reload;
     * turning it off does nothing here.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if ("GLOBAL_BLOCK_INTERNET".equals(key)) {
            blockAllInternet = preferences.getBoolean("GLOBAL_BLOCK_INTERNET", false);
            commandHandler.sendEmptyMessage(INVALIDATE_MAX_IF_CONDITIONS_ARE_UNMET);
        } else if ("CUSTOM_URL_AVAILABLE".equals(key)) {
            isCustomUrlAvailable = preferences.contains("CUSTOM_URL_AVAILABLE");
        } else if ("blockerEnabled".equals(key)) {
            boolean enabled = preferences.getBoolean("blockerEnabled", false);
            if (enabled)
                reload("blocker state changed", getApplicationContext(),
                        BlockerService.class.getSimpleName() + " 2566");
        } else if ("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM".equals(key)) {
            markAllSystemAppsAsNonSystem = preferences.getBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false);
        } else if ("sentinelEnabled".equals(key)) {

        }
    }

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(FragmentToServiceEvent event) {
        // Rebuilds the host filters for the host named in the event, on the DNS thread.
        if ("UPDATE_MAP_IP_FILTERS".equalsIgnoreCase(event.message)) {
            this.prepareUidIPFilters(event.hostName);
        }
    }


    /**
     * Current data-saver settings row. The DAO observer replaces it, and isAddressAllowed and the
     * log thread read it without locking.
     */
    public AtomicReference<UserGlobalDataSaverSettingsEntity> settingsAtomicReference =
            new AtomicReference<>();
    /**
     * Foreground package reported through ServiceToServiceEvent. The log thread prefers it over
     * usage stats and the system helper.
     */
    public AtomicReference<String> currentForegroundAppFromSentinel =
            new AtomicReference<>();
    public OrmLiteCursorLoader<UserGlobalDataSaverSettingsEntity> changeObserver;

    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(ServiceToServiceEvent event) {
        if ("currentForegroundAppShareEvent".equalsIgnoreCase(event.message)) {
            currentForegroundAppFromSentinel.set(event.currentForegroundApp);
        }
    }
}
