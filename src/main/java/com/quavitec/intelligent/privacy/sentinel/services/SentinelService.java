/*
 * Runs a foreground service whose single background HandlerThread carries two self-rescheduling
 * loops: a foreground-app poll every second and a daily re-arm of the house-holding alarm. Each
 * poll compares the usage-stats reading with lastForegroundApp. On a change it shares the new app
 * over EventBus and calls inspectForegroundChange with the previous app as target and the new one
 * as offender. A detection is checked against the control center table, written as an event row,
 * shown in the notification and kept in overlayState. Main-thread EventBus messages can reset that
 * state or drop the foreground, and onDestroy undoes onCreate's setup.
 */
package com.quavitec.intelligent.privacy.sentinel.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.j256.ormlite.dao.Dao;
import com.quavitec.intelligent.privacy.sentinel.R;
import com.quavitec.intelligent.privacy.sentinel.activities.AppSentryTerrainActivity;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.SentinelWorkerCommand;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.UIEventType;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToServiceEvent;
import com.quavitec.intelligent.privacy.sentinel.events.ServiceToServiceEvent;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OffenderUILoopEvents;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayControlCenter;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayState;
import com.quavitec.intelligent.privacy.sentinel.receivers.ScanCaptureSuspiciousBehavior;
import com.quavitec.intelligent.privacy.sentinel.utils.SentinelConstants;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Foreground service of AppSentry. It polls the foreground app (usage stats) once a second; when
 * an app listed in the control center comes up over the app that was in the foreground, it
 * records an OffenderUILoopEvents row (offender, target, the rule's outcome), shows it in its
 * notification and tells the AppSentry screens. A pair is recorded once until the overlay state
 * is reset or another pair is detected.
 */
public class SentinelService extends Service {

    public static final String TAG = "Sentinel.Service";
    /**
     * Each poll message schedules the next one with this delay after its own work, so the real
     * period is one second plus the time the poll takes.
     */
    public static final long FOREGROUND_POLL_INTERVAL_MS = 1000L;
    /**
     * 24L makes the product long: 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
     */
    public static final long HOUSE_HOLDING_INTERVAL_MS = 24L * 60 * 60 * 1000;

    /**
     * The last recorded detection. The reference is final, so the repeat check in
     * inspectForegroundChange always reads the same object, and a reset clears it in place on the
     * detection thread.
     */
    public final OverlayState overlayState = new OverlayState();
    /**
     * Created and started in onCreate, quit in onDestroy; detectionHandler is bound to its looper.
     */
    public HandlerThread detectionThread;
    public DetectionHandler detectionHandler;
    /**
     * The same instance must be passed to unregisterReceiver in onDestroy.
     */
    public ScanCaptureSuspiciousBehavior packageReceiver;
    /**
     * Only read and written on the detection thread.
     */
    public String lastForegroundApp;

    /**
     * Starts (or keeps) the service in the foreground. Callers check "sentinelEnabled" first.
     */
    public static void initSentinelService(Context context) {
        // A service started this way must call startForeground shortly after it starts, which
        // onCreate does as its first step.
        ContextCompat.startForegroundService(context, new Intent(context, SentinelService.class));
    }

    /**
     * A running service drops its alert from the notification, or leaves the foreground and stops
     * when "sentinelEnabled" is off. Nothing happens when the service is not running.
     */
    public static void removeForeground(Context context, String callerTag) {
        // Delivered on the main thread to onMessageEvent, which only a registered, running service
        // has.
        EventBus.getDefault().post(new AdapterToServiceEvent(SentinelConstants.APP_SENTINEL_REMOVE_FOREGROUND, callerTag));
    }

    public static void forceStopSentinelService(Context context, String callerTag) {
        // Stopping leads to onDestroy, which tears down the receiver, the detection thread and the
        // notification.
        context.stopService(new Intent(context, SentinelService.class));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done before any other setup, to meet the startForegroundService deadline; a null text
        // gives the plain "watching" text.
        startForeground(SentinelConstants.SENTINEL_FOREGROUND_NOTIFICATION_ID, buildNotification(null));

        // Installs and removals update the control center while the sentinel runs.
        packageReceiver = new ScanCaptureSuspiciousBehavior();
        IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        packageFilter.addDataScheme("package");
        registerReceiver(packageReceiver, packageFilter);

        detectionThread = new HandlerThread(TAG);
        // The thread must be started before getLooper, or there is no looper to bind the handler
        // to.
        detectionThread.start();
        detectionHandler = new DetectionHandler(detectionThread.getLooper());
        // Each message is sent once here; its case in handleMessage sends the next one, so both
        // loops start now and run until onDestroy.
        detectionHandler.sendEmptyMessage(SentinelConstants.DETERMINE_FOREGROUND_APP_MESSAGE_ID);
        detectionHandler.sendEmptyMessage(SentinelConstants.SENTINEL_HOUSE_HOLDING_MESSAGE_ID);

        // Registered last because onMessageEvent posts to detectionHandler, which must already
        // exist.
        EventBus.getDefault().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the system kills the service it recreates it later, possibly with a null intent; the
        // intent is not read, so that case needs nothing extra.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // EventBus is unregistered first so no event can post to the handler after its looper
        // quits. removeCallbacksAndMessages(null) drops the pending poll and daily messages before
        // the thread ends.
        EventBus.getDefault().unregister(this);
        unregisterReceiver(packageReceiver);
        detectionHandler.removeCallbacksAndMessages(null);
        detectionThread.quit();
        stopForeground(true);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started only; binding is not supported.
        return null;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AdapterToServiceEvent event) {
        if (SentinelConstants.APP_SENTINEL_RESET_OVERLAY_STATES.equals(event.message)) {
            // Runs on the detection thread, the only thread that touches lastForegroundApp. With
            // it null, the next poll calls inspectForegroundChange(null, app), which returns at
            // once, so the first app after a reset is only remembered, not recorded.
            detectionHandler.post(() -> {
                overlayState.resetState();
                lastForegroundApp = null;
            });
            // A reset zeroes the settings' scan timestamp, so the control center is scanned again.
            SentinelHelper.runJobOnWorker(SentinelWorkerCommand.bootStrapSuspiciousApps, getApplicationContext());
        } else if (SentinelConstants.APP_SENTINEL_REMOVE_FOREGROUND.equals(event.message)) {
            // If enabled, the notification goes back to the watching text; otherwise the service
            // leaves the foreground, removes its notification and ends.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(SentinelConstants.SENTINEL_ENABLED, false)) {
                notifyForeground(null);
            } else {
                stopForeground(true);
                stopSelf();
            }
        }
    }

    /**
     * @param alertText latest detection, or null for the plain "watching" text
     */
    public Notification buildNotification(@Nullable String alertText) {
        Intent dashboard = new Intent(this, AppSentryTerrainActivity.class);
        dashboard.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every rebuild;
        // FLAG_IMMUTABLE is needed on recent Android versions.
        PendingIntent pi = PendingIntent.getActivity(this, 0, dashboard,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(getApplicationContext(), SentinelConstants.NOTIFICATION_CHANNEL_NOTIFY)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.title_activity_app_sentry))
                .setContentText(alertText != null ? alertText : getString(R.string.sentry_svc_watching))
                .setContentIntent(pi)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
    }

    public void notifyForeground(@Nullable String alertText) {
        // Using the startForeground ID replaces the foreground notification in place rather than
        // posting a second one.
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.notify(SentinelConstants.SENTINEL_FOREGROUND_NOTIFICATION_ID, buildNotification(alertText));
        }
    }

    /**
     * Called on the detection thread when the foreground app changes from target to offender.
     */
    public void inspectForegroundChange(String target, String offender) {
        // Nothing is recorded when there is no previous app (first poll or after a reset), when
        // the app did not change, or when the user comes from the launcher. For example, home →
        // some app is ignored because the target is the home package.
        if (target == null || TextUtils.equals(target, offender) || TextUtils.equals(target, homePackage())) {
            return;
        }
        // The pair already in overlayState is skipped: B then A over B again records nothing,
        // while a different pair or a reset lets it record again.
        if (overlayState.isOverlayDetectedForOffender()
                && offender.equals(overlayState.getOffender()) && target.equals(overlayState.getTarget())) {
            return;
        }
        try {
            AppSentryDatabaseHelper helper = AppSentryDatabaseHelper.getHelper(getApplicationContext());
            // Only packages listed in the control center count as offenders; no matching row ends
            // the check with nothing recorded.
            List<OverlayControlCenter> rules = helper.getOverlayControlCenterDao().queryBuilder()
                    .where().eq("packageName", offender).query();
            if (rules.isEmpty()) {
                return;
            }
            // When several rows match, only the first one's overlay type and outcome are used.
            OverlayControlCenter rule = rules.get(0);

            OverlayState detected = new OverlayState();
            detected.setOffender(offender);
            detected.setTarget(target);
            detected.setTypeOfOverlay(rule.getOverlayType());
            detected.setEventType(UIEventType.DRAW_OVER_FOREGROUND_APP);
            detected.setEventStatus(rule.getOutcome());
            detected.setOverlayDetectedForOffender(true);

            OffenderUILoopEvents event = new OffenderUILoopEvents();
            event.setOffenderPackage(offender);
            event.setTargetPackage(target);
            event.setEventType(detected.getEventType());
            event.setEventStatus(detected.getEventStatus());
            event.setTime(new Date());
            Dao<OffenderUILoopEvents, Integer> eventsDao = helper.getOffenderUILoopEventsDao();
            // If this write throws, the catch below is reached before the notification and before
            // overlayState changes, so the same pair can be tried again on the next change.
            eventsDao.create(event);

            notifyForeground(getString(R.string.sentry_svc_detected,
                    SentinelHelper.getAppName(offender, this), SentinelHelper.getAppName(target, this)));
            detected.setSentryWindowAlertShown(true);
            // Kept after the row write and the notification, so overlayState only changes for a
            // detection that was stored.
            OverlayState.copyProperties(detected, overlayState);

            // Posted on the default bus; this service's own onMessageEvent handles only the reset
            // and remove-foreground messages, so it ignores this one.
            EventBus.getDefault().post(new AdapterToServiceEvent(SentinelConstants.APP_SENTINEL_UPDATE_STATS, ""));
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Nullable
    public String homePackage() {
        // Resolves the default launcher's package; null when nothing resolves, in which case the
        // home check in inspectForegroundChange never matches.
        ResolveInfo home = getPackageManager().resolveActivity(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
        return home != null && home.activityInfo != null ? home.activityInfo.packageName : null;
    }

    /**
     * All of its work runs in order on detectionThread, so polls, the daily re-arm and posted
     * resets never overlap.
     */
    public final class DetectionHandler extends Handler {

        public DetectionHandler(@NonNull Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case SentinelConstants.DETERMINE_FOREGROUND_APP_MESSAGE_ID:
                    String foreground = SentinelHelper.getForegroundAppFromUsageStats(getApplicationContext());
                    // An empty or null reading is skipped and lastForegroundApp is kept. Example:
                    // lastForegroundApp "B", poll "A" → inspectForegroundChange("B", "A"), then
                    // lastForegroundApp becomes "A".
                    if (!TextUtils.isEmpty(foreground) && !foreground.equals(lastForegroundApp)) {
                        // The blocker uses the sentinel's view of the foreground app.
                        EventBus.getDefault().post(new ServiceToServiceEvent(SentinelConstants.FOREGROUND_APP_SHARE_EVENT, foreground));
                        inspectForegroundChange(lastForegroundApp, foreground);
                        lastForegroundApp = foreground;
                    }
                    // Rescheduled whether or not the app changed, so polling keeps going.
                    sendEmptyMessageDelayed(SentinelConstants.DETERMINE_FOREGROUND_APP_MESSAGE_ID, FOREGROUND_POLL_INTERVAL_MS);
                    break;
                case SentinelConstants.SENTINEL_HOUSE_HOLDING_MESSAGE_ID:
                    // The nightly clean-up alarm fires once, so it is armed again every day.
                    SentinelHelper.scheduleSentinelHouseHolding(getApplicationContext());
                    // Starts when onCreate sends it, then repeats every HOUSE_HOLDING_INTERVAL_MS
                    // while the service runs.
                    sendEmptyMessageDelayed(SentinelConstants.SENTINEL_HOUSE_HOLDING_MESSAGE_ID, HOUSE_HOLDING_INTERVAL_MS);
                    break;
            }
        }
    }
}
