/*
 * Clears the stored UI-loop event rows when a broadcast with the house-holding action arrives. The
 * delete runs directly in the receiver through the shared database helper. Failures are printed
 * and otherwise ignored.
 */
package com.quavitec.intelligent.privacy.sentinel.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OffenderUILoopEvents;

import java.sql.SQLException;

public class SentinelHouseHoldingReceiver extends BroadcastReceiver {
    public static String TAG = SentinelHouseHoldingReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is compared ignoring case. A null action returns false from equalsIgnoreCase,
        // so nothing is deleted.
        if ("com.quavitec.privacy.HOUSE_HOLDING".equalsIgnoreCase(intent.getAction())) {
            clearSentinelLiveView(context);
        }
    }

    private void clearSentinelLiveView(Context context) {
        try {
            AppSentryDatabaseHelper appSentryDatabaseHelper = AppSentryDatabaseHelper.getHelper(context);
            Dao<OffenderUILoopEvents, Integer> offenderUILoopEventsDao = appSentryDatabaseHelper.getOffenderUILoopEventsDao();
            DeleteBuilder<OffenderUILoopEvents, Integer> deleteBuilder = offenderUILoopEventsDao.deleteBuilder();
            // Matches every row with a positive id, which is the range generated ids normally
            // take; rows with an id of zero or below stay.
            deleteBuilder.where().gt("id", 0);
            deleteBuilder.delete();
        } catch (SQLException e) {
            // A failed delete is only printed, so the receiver finishes normally either way.
            e.printStackTrace();
        }
    }
}
