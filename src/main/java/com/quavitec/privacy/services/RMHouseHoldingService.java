/*
 * Runs a periodic housekeeping pass as a foreground service. Each start posts yesterday's
 * blocked-tracker summary notification and snapshots the access and access-activity tables into
 * model lists saved through Util. It then prunes old log and DNS rows, clears the access table,
 * and kicks off update, profile-check and background-sync work before rescheduling itself. The
 * start intent's extras set fromOnBootReceiver and summaryForDate, which the cleanup step hands to
 * RMHelper, so they must be read before cleanup runs. The service registers on the default
 * EventBus and finally posts an AdapterToServiceEvent that its own subscriber receives to leave
 * the foreground and stop.
 */
package com.quavitec.privacy.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.TypedValue;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import com.quavitec.intelligent.privacy.sentinel.events.AdapterToServiceEvent;
import com.quavitec.intelligent.privacy.sentinel.models.containers.AccessActivityModel;
import com.quavitec.intelligent.privacy.sentinel.models.containers.NewAccessModel;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.Last7DaysAppsActivity;
import com.quavitec.privacy.activities.PrimaryScreenActivity;
import com.quavitec.privacy.enums.workers.FirewallBackgroundSync;
import com.quavitec.privacy.enums.workers.FirewallWorkerCommand;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.receivers.NotificationCancelReceiver;
import com.quavitec.privacy.utils.blocker.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RMHouseHoldingService extends Service {

    public static final String TAG = "RMHouseHoldingService";

    /**
     * Id passed to startForeground for the housekeeping notification; it differs from 1100 used by
     * the stats notification, so the two appear as separate notifications.
     */
    public static final int HOUSE_HOLDING_SERVICE = 123987;

    /**
     * Set from the start intent's extras in onStartCommand and forwarded to RMHelper during
     * cleanup.
     */
    public boolean fromOnBootReceiver = false;
    /**
     * Millisecond timestamp: the "summaryForDate" extra, the current time when extras exist but
     * lack that key, and 0 when the intent has no extras.
     */
    public long summaryForDate;

    public RMHouseHoldingService() {
    }

    /**
     * Start-only service: returning null gives binding clients no interface.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Posts notification 1100 only when the dashboard counter map has an "attacks" entry greater
     * than zero; otherwise nothing is shown. RMHelper.fetchStats runs first with an empty map,
     * before the counters are read.
     */
    private void callStatsNotification() {
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent intent = new Intent(this, Last7DaysAppsActivity.class);
        intent.setAction("goToYesterdaySummary");
        // Both the notification tap and its View action open Last7DaysAppsActivity with action
        // "goToYesterdaySummary"; FLAG_UPDATE_CURRENT reuses any matching PendingIntent and
        // updates its extras.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        final TypedValue mTypedValue = new TypedValue();
        // Resolves the warm white colour resource so mTypedValue.data can serve as the
        // notification accent colour.
        getResources().getValue(R.color.color_redmorph_white_warm, mTypedValue, true);

        // Dismiss broadcasts to NotificationCancelReceiver carrying id 1100, the same id passed to
        // notify below, so the two must stay in step.
        Intent actionDismiss = new Intent(this, NotificationCancelReceiver.class);
        actionDismiss.putExtra("notificationId", 1100);
        PendingIntent pActionDismiss = PendingIntent.getBroadcast(this, 0, actionDismiss, PendingIntent.FLAG_CANCEL_CURRENT);

        RMHelper.fetchStats(new HashMap<String, String>(), getApplicationContext());
        SharedPreferences mDefaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        Map<String, Integer> dashboardCounts = DatabaseHelper.getInstance(getApplicationContext()).getDashboardCounter();
        StringBuilder mLBuilder = new StringBuilder();
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        String attacksMessage, attacksMessageInBigView;
        if (dashboardCounts.containsKey("attacks")) {
            // A present key can still map to null, which is read as 0: {"attacks": null} posts
            // nothing, while {"attacks": 5} gives "Hurray! 5 tracker attacks were blocked
            // yesterday" in the expanded view.
            int count = dashboardCounts.get("attacks") != null ? dashboardCounts.get("attacks") : 0;
            if (count > 0) {
                attacksMessageInBigView = "Hurray! " + count + " tracker attacks were blocked yesterday\n";
                mLBuilder.append(attacksMessageInBigView);
                bigText.setBigContentTitle(getString(R.string.daily_stats_notification_title));
                bigText.bigText(mLBuilder);
                attacksMessage = "Hurray! " + count + " tracker attempts were blocked yesterday";


                // Channels exist from Android O on; creating "DefaultID" again on later runs keeps
                // the existing channel rather than making a second one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel notificationChannel=new NotificationChannel("DefaultID","RMHouseHolding", NotificationManager.IMPORTANCE_HIGH);
                    mNotifyMgr.createNotificationChannel(notificationChannel);
                }

                NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(getApplicationContext(), "notify")
                        .setContentTitle(getString(R.string.daily_stats_notification_title))
                        .setContentText(attacksMessage)
                        .setContentIntent(pIntent)
                        .setStyle(bigText)
                        .setColor(mTypedValue.data)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .addAction(R.drawable.ic_launch_white_24dp, "View", pIntent)
                        .addAction(R.drawable.ic_close_black, "Dismiss", pActionDismiss)
                        .setAutoCancel(true)
                        .setOngoing(false);
                // Launcher icons on Android N and later, the redmorph_logo drawable on older
                // releases; getHouseHoldingNotification makes the same choice.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                    mNotifyBuilder.setSmallIcon(R.mipmap.ic_launcher);
                    mNotifyBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
                } else {
                    mNotifyBuilder.setSmallIcon(R.drawable.redmorph_logo);
                    mNotifyBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.redmorph_logo));
                }
                // setChannelId replaces the id given to the builder, routing the notification into
                // the "DefaultID" channel created above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mNotifyBuilder.setChannelId("DefaultID");
                }
                mNotifyMgr.notify(1100, mNotifyBuilder.build());
            }
        }
    }

    /**
     * Log rows older than three days are pruned only when the "log" preference is on, and DNS rows
     * older than two days are always pruned. RMHelper's history update runs with the start-intent
     * fields before clearAccess(false), so swapping those two would run the update after the
     * access table has been emptied.
     */
    private void clearAccessAndDnsTables(Context context) {
        DatabaseHelper mDb = DatabaseHelper.getInstance(context);
        SharedPreferences mDefaultPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (mDefaultPreferences.getBoolean("log", false)) {
            // 3 × 24 × 60 × 60 = 259,200 s, × 1000 = 259,200,000 ms, so the cutoff is now minus
            // three days.
            long ttl = new Date().getTime() - (1000L * (3L * 24L * 60L * 60L));
            mDb.cleanupLog(ttl);
        }
        // 2 days = 172,800,000 ms before now.
        long ttl = new Date().getTime() - (1000L * (2L * 24L * 60L * 60L));
        mDb.cleanupDns(ttl);
        RMHelper.InitiateUpdateAccessTableHistoryRecords(context, fromOnBootReceiver, summaryForDate);
        mDb.clearAccess(false);
    }

    /**
     * Builds the notification used by startForeground; tapping it opens PrimaryScreenActivity.
     */
    private Notification getHouseHoldingNotification() {
        Context mContext = getApplicationContext();
        Intent launchPrimaryIntent = new Intent(this, PrimaryScreenActivity.class);
        PendingIntent actionLaunchPrimaryScreen = PendingIntent.getActivity(this, 0, launchPrimaryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        TypedValue mTypedValue = new TypedValue();
        getResources().getValue(R.color.color_redmorph_white_warm, mTypedValue, true);
        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(mContext, "notify")
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.householding_service_notification))
                .setContentIntent(actionLaunchPrimaryScreen)
                .setColor(mTypedValue.data)
                .setOngoing(false)
                .setAutoCancel(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            mNotifyBuilder.setSmallIcon(R.mipmap.ic_launcher);
            mNotifyBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher));
        } else {
            mNotifyBuilder.setSmallIcon(R.drawable.redmorph_logo);
            mNotifyBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.redmorph_logo));
        }

        return mNotifyBuilder.build();
    }

    /**
     * Enters the foreground as soon as the service is created; the later call in onStartCommand
     * reuses id 123987 and only updates that notification.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        startForegroundService();
    }

    @Override
    public void onDestroy() {
        // Leaves the bus before the service is torn down so no further events reach it.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        stopForegroundService();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundService();
        // Guarded because EventBus throws when the same subscriber registers twice, which would
        // happen on a second start of a running service.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        // Extras choose the history-update inputs; a start without extras resets both fields so
        // values from an earlier start are not reused.
        Bundle intentBundle = intent.getExtras();
        if (intentBundle != null) {
            fromOnBootReceiver = intentBundle.getBoolean("fromOnBootReceiver", false);
            summaryForDate = intentBundle.getLong("summaryForDate", Calendar.getInstance().getTimeInMillis());
        } else {
            fromOnBootReceiver = false;
            summaryForDate = 0;
        }

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        callStatsNotification();
        // Runs replicateAccessForPDSummary before the access table is read below and cleared in
        // cleanup.
        DatabaseHelper.getInstance(getApplicationContext()).replicateAccessForPDSummary();

        // Reads every access-activity row into AccessActivityModel objects and closes the cursor
        // after the loop; a null cursor just leaves the list empty.
        Cursor mCursor = DatabaseHelper.getInstance(getApplicationContext()).getCompleteAccessActivty();
        ArrayList<AccessActivityModel> mAccessActivityModelArray = new ArrayList<AccessActivityModel>();
        if (mCursor != null) {
            while (mCursor.moveToNext()) {
                AccessActivityModel mAccessActivityModel = new AccessActivityModel();
                mAccessActivityModel.setId(mCursor.getInt(mCursor.getColumnIndex("ID")));
                mAccessActivityModel.setUid(mCursor.getInt((mCursor.getColumnIndex("uid"))));
                mAccessActivityModel.setPackageName(mCursor.getString((mCursor.getColumnIndex("pkgname"))));
                mAccessActivityModel.setVersion(mCursor.getInt((mCursor.getColumnIndex("version"))));
                mAccessActivityModel.setProtocol(mCursor.getInt((mCursor.getColumnIndex("protocol"))));
                mAccessActivityModel.setDaddr(mCursor.getString(mCursor.getColumnIndex("daddr")));
                mAccessActivityModel.setCountry(mCursor.getString(mCursor.getColumnIndex("country")));
                mAccessActivityModel.setDport(mCursor.getInt((mCursor.getColumnIndex("dport"))));
                // The time column is read as text holding epoch milliseconds, parsed with
                // Long.parseLong and formatted as day, short month, year, 12-hour time and AM/PM
                // in the default locale; non-numeric text would throw NumberFormatException.
                mAccessActivityModel.setTime(new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.getDefault()).format(Long.parseLong(mCursor.getString(mCursor.getColumnIndex("time")))));
                mAccessActivityModel.setAllowed(mCursor.getInt(mCursor.getColumnIndex("allowed")));
                mAccessActivityModel.setBlock(mCursor.getInt(mCursor.getColumnIndex("block")));
                mAccessActivityModel.setBlockflag(mCursor.getInt(mCursor.getColumnIndex("block_flag")));
                mAccessActivityModelArray.add(mAccessActivityModel);
            }
            mCursor.close();
        }

        // Same pattern for the access table, with the time read directly as a long and extra
        // counter and flag columns copied into NewAccessModel.
        Cursor cursor = DatabaseHelper.getInstance(getApplicationContext()).getCompleteAccess();
        ArrayList<NewAccessModel> mAccessModelArray = new ArrayList<NewAccessModel>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                NewAccessModel mAccessModel = new NewAccessModel();
                mAccessModel.setId(cursor.getInt(cursor.getColumnIndex("ID")));
                mAccessModel.setUid(cursor.getInt((cursor.getColumnIndex("uid"))));
                mAccessModel.setPackageName(cursor.getString((cursor.getColumnIndex("pkgname"))));
                mAccessModel.setVersion(cursor.getInt((cursor.getColumnIndex("version"))));
                mAccessModel.setProtocol(cursor.getInt((cursor.getColumnIndex("protocol"))));
                mAccessModel.setDaddr(cursor.getString(cursor.getColumnIndex("daddr")));
                mAccessModel.setCountry(cursor.getString(cursor.getColumnIndex("country")));
                mAccessModel.setDport(cursor.getInt((cursor.getColumnIndex("dport"))));
                mAccessModel.setTime(new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.getDefault()).format(cursor.getLong(cursor.getColumnIndex("time"))).toString());
                mAccessModel.setAllowed(cursor.getInt(cursor.getColumnIndex("allowed")));
                mAccessModel.setBlock(cursor.getInt(cursor.getColumnIndex("block")));
                mAccessModel.setCountOfAllowedInWhiteList(cursor.getInt(cursor.getColumnIndex("countOfAllowedInWhiteList")));
                mAccessModel.setCountOfAllowedInForeground(cursor.getInt(cursor.getColumnIndex("countOfAllowedInForeground")));
                mAccessModel.setCountOfBlockedInBackground(cursor.getInt(cursor.getColumnIndex("countOfBlockedInBackground")));
                mAccessModel.setProtectionflag(cursor.getInt(cursor.getColumnIndex("protection_flag")));
                mAccessModel.setIsblockable(cursor.getInt(cursor.getColumnIndex("is_blockable")));
                mAccessModel.setCustomflag(cursor.getInt(cursor.getColumnIndex("custom_flag")));
                mAccessModel.setSent(cursor.getInt(cursor.getColumnIndex("sent")));
                mAccessModel.setReceived(cursor.getInt(cursor.getColumnIndex("received")));
                mAccessModel.setConnections(cursor.getInt(cursor.getColumnIndex("connections")));
                mAccessModel.setBlockcount(cursor.getInt(cursor.getColumnIndex("block_count")));
                mAccessModel.setAllowcount(cursor.getInt(cursor.getColumnIndex("allow_count")));
                mAccessModel.setReceivedcount(cursor.getInt(cursor.getColumnIndex("received_count")));
                mAccessModel.setBlockflag(cursor.getInt(cursor.getColumnIndex("block_flag")));
                mAccessModelArray.add(mAccessModel);
            }
            cursor.close();
        }

        // Runs only after both snapshots are built, because clearAccess empties the table they
        // were read from.
        clearAccessAndDnsTables(getApplicationContext());

        // Each preference gets its own editor; removing the keys makes readers fall back to
        // whatever default they pass.
        mPrefs.edit().remove("DISABLE_TRACKER_DEFINITION").apply();
        mPrefs.edit().remove("DISABLE_APP_UPDATE").apply();

        RMHelper.runJobOnWorker(FirewallWorkerCommand.triggerAutomaticUpdates, getApplicationContext());

        Util mUtil = new Util();
        // Persists both snapshots under the keys "mAccessModelArray" and
        // "mAccessActivityModelArray", which any reader must use unchanged.
        mUtil.saveArrayList(mAccessModelArray, "mAccessModelArray", getApplicationContext());
        mUtil.saveAccessActivityArrayList(mAccessActivityModelArray, "mAccessActivityModelArray", getApplicationContext());
        startService(new Intent(getApplicationContext(), PackageScannerService.class));
        RMHelper.runJobOnWorker(FirewallWorkerCommand.checkForNewProfile, getApplicationContext());
        RMHelper.runOneTimeBackgroundSyncJobOnWorker(FirewallBackgroundSync.performSystemBackgroundSyncAsPerUserPreferences, getApplicationContext());
        // Schedules the next housekeeping run through RMHelper, keeping the cycle going.
        RMHelper.scheduleHouseHoldingService(getApplicationContext());
        // This service's own onMessageEvent receives the event and stops the service, so all the
        // steps above finish before shutdown begins.
        EventBus.getDefault().post(new AdapterToServiceEvent("HouseHoldingNotification", ""));
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until the next explicit start.
        return START_NOT_STICKY;
    }

    private void startForegroundService() {
        Notification notification = getHouseHoldingNotification();
        startForeground(HOUSE_HOLDING_SERVICE, notification);
    }

    private void stopForegroundService() {
        // Passing true also removes the foreground notification.
        stopForeground(true);
    }

    /**
     * BACKGROUND mode delivers on a background thread when posted from the main thread, otherwise
     * on the posting thread. Only the "HouseHoldingNotification" message stops the service, and it
     * does so whoever posts it.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onMessageEvent(AdapterToServiceEvent adapterToServiceEvent) {
        if ("HouseHoldingNotification".equals(adapterToServiceEvent.message)) {
            stopForegroundService();
            stopSelf();
        }
    }
}
