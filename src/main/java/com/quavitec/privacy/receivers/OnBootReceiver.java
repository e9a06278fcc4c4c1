/*
 * Acts only on boot-completed broadcasts. It first checks whether the last access-complete record
 * is from an earlier calendar day, and if so starts RMHouseHoldingService in the foreground with
 * that record's time. It then starts BlockerService when blockerEnabled is set, and starts or
 * force-stops SentinelService according to sentinelEnabled. The outer catch drops any failure
 * without logging.
 */
package com.quavitec.privacy.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.quavitec.intelligent.privacy.sentinel.services.SentinelService;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.services.RMHouseHoldingService;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class OnBootReceiver extends BroadcastReceiver {
    public static final String TAG = OnBootReceiver.class.getSimpleName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        try {
            Cursor cursor = null;
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            // Any exception in the summary check is caught and logged there, so the blocker and
            // sentinel steps below still run.
            if (intent != null && Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                try {
                    //check last summary creation date
                    cursor = DatabaseHelper.getInstance(context).getAccessCompleteRecords();
                    if (cursor != null) {
                        // moveToLast reads the final row in the cursor's order as the latest
                        // summary. An empty cursor skips the check, and no service is started.
                        if (cursor.moveToLast()) {
                            // Days are compared as yyyyMMdd numbers, so any earlier day (also
                            // across a month change) starts the service.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                            Date lastSummaryDate = new Date(cursor.getLong(cursor.getColumnIndex("time")));
                            Date present = new Date(Calendar.getInstance().getTimeInMillis());
                            // Both times are formatted in the device's default time zone, so the
                            // day change that triggers the service is the local midnight. A record
                            // from earlier today gives i equal to j and starts nothing.
                            Integer i = Integer.valueOf(sdf.format(lastSummaryDate));
                            Integer j = Integer.valueOf(sdf.format(present));
                            if (i < j) {
                                Intent intentToRMHouseHoldingService = new Intent(context, RMHouseHoldingService.class);
                                intentToRMHouseHoldingService.putExtra("fromOnBootReceiver", true);
                                // summaryForDate carries the record's raw millisecond time, not
                                // the yyyyMMdd number used for the comparison.
                                intentToRMHouseHoldingService.putExtra("summaryForDate", cursor.getLong(cursor.getColumnIndex("time")));
                                ContextCompat.startForegroundService(context, intentToRMHouseHoldingService);
                            }
                        }
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "Summary check failed at boot", e);
                } finally {
                    // Closing in finally frees the cursor whether the check ran, was skipped, or
                    // threw.
                    if (cursor != null)
                        cursor.close();
                }
                if (sharedPref.getBoolean("blockerEnabled", false)) {
                    BlockerService.start("UI", context, OnBootReceiver.class.getSimpleName() + " 76");
                }
                // sentinelEnabled defaults to false, so until it is set, every boot takes the
                // force-stop branch.
                if (sharedPref.getBoolean("sentinelEnabled", false)) {
                    SentinelService.initSentinelService(context);
                } else {
                    SentinelService.forceStopSentinelService(context, "OnBootReceiver 87");
                }
            }
        } catch (Throwable e) {
        }
    }

}
