/*
 * Resolves app labels, works out which other app was most recently in use from usage statistics,
 * and schedules background work, plus two small setters that put icons on views.
 * getForegroundAppFromUsageStats builds on getRecentApps, and both first call
 * isCheckForegroundUsingUsageStatsEnabled to probe whether usage data can be read at all.
 * getRecentApps in turn calls getAppName and drops packages that have no resolvable label. No
 * state is kept between calls: every result is recomputed from the system services of the passed
 * Context. runJobOnWorker hands a command to WorkManager, while scheduleSentinelHouseHolding sets
 * a one-shot exact alarm for the end of the current day.
 */
package com.quavitec.intelligent.privacy.sentinel.helpers.resource;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.quavitec.intelligent.privacy.sentinel.R;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.SentinelWorkerCommand;
import com.quavitec.intelligent.privacy.sentinel.models.profile.RecentAppUsageStats;
import com.quavitec.intelligent.privacy.sentinel.receivers.SentinelHouseHoldingReceiver;
import com.quavitec.intelligent.privacy.sentinel.services.SentinelWorker;
import com.quavitec.intelligent.privacy.sentinel.utils.appsentry.SentinelUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class SentinelHelper {

    /**
     * Basic function to return app name from package name. If it fails, it is a system app and
     * string System is returned.
     *
     * @param curPackage current package name.
     * @param context context used to query the package manager
     * @return app name or System string
     */
    public static String getAppName(final String curPackage, final Context context) {

        // A null context yields the same fallback as a failed lookup, so callers cannot tell the
        // two cases apart.
        if (context == null)
            return "System";

        ApplicationInfo info = null;

        // A package that cannot be found leaves info null and falls through to the "System"
        // fallback instead of throwing; getRecentApps relies on this value to skip such packages.
        try {

            info = context.getPackageManager().getApplicationInfo(curPackage, 0);

        } catch (final PackageManager.NameNotFoundException nnfe) {

        }

        return info != null ? (String) context.getPackageManager().getApplicationLabel(info) : "System";
    }

    /**
     * returns foreground app package name
     *
     * @param context application context
     * @return app pkg name
     */
    public static String getForegroundAppFromUsageStats(Context context) {

        String currentApp = null;

        // On Android 10 and later the trimmed recent-app list is tried first, and its head is
        // returned as soon as the list is non-empty, so there the per-minute scan below runs only
        // when that list is empty or null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            final List<RecentAppUsageStats> recentAppUsageStatsList = getRecentApps(context);

            if (recentAppUsageStatsList != null && recentAppUsageStatsList.size() > 0)
                return recentAppUsageStatsList.get(0).getPackageName();
        }

        if (isCheckForegroundUsingUsageStatsEnabled(context)) {

            final UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

            if (usageStatsManager == null)
                return null;

            // Get current timestamp
            final long timestamp = System.currentTimeMillis();

            // Get usage stats for the last minute
            final List<UsageStats> usageStats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, timestamp - (60 * 1000), timestamp);

            if (usageStats != null && usageStats.size() > 0) {

                // Get current app from list
                SortedMap<Long, UsageStats> sortedMap = new TreeMap<>();

                for (UsageStats item : usageStats) {

                    // This app's own package is excluded so it is never reported as the foreground
                    // app.
                    if (item.getPackageName().equals(context.getPackageName())) continue;

                    sortedMap.put(item.getLastTimeUsed(), item);
                }

                if (!sortedMap.isEmpty()) {

                    // Example: A at 1000, B at 1500 and this app at 2000 give the keys {1000,
                    // 1500}, so B is picked.
                    final UsageStats recentStat = sortedMap.get(sortedMap.lastKey());

                    if (recentStat != null)
                        currentApp = recentStat.getPackageName();
                }
            }

        }

        // Falls back to the recent-app list when usage data was unreadable or the last minute held
        // no other package.
        if (currentApp == null) {

            final List<RecentAppUsageStats> recentAppUsageStatsList = getRecentApps(context);

            if (recentAppUsageStatsList != null && recentAppUsageStatsList.size() > 0)
                return recentAppUsageStatsList.get(0).getPackageName();
        }

        return currentApp;

    }

    /**
     * @param context application context
     * @return recently used app list
     */
    public static List<RecentAppUsageStats> getRecentApps(Context context) {

        final List<RecentAppUsageStats> recentUsageStats = new ArrayList<>();

        // When usage data is unreadable the whole block is skipped and an empty list is returned.
        if (isCheckForegroundUsingUsageStatsEnabled(context)) {

            final UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

            // Returns null here rather than an empty list, so callers must check for both;
            // getForegroundAppFromUsageStats does.
            if (usageStatsManager == null)
                return null;

            // Get current timestamp
            final long timestamp = System.currentTimeMillis();

            // Get usage stats for the last minute
            final List<UsageStats> usageStats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, timestamp - (60 * 1000), timestamp);

            if (usageStats == null || usageStats.size() <= 0)
                return recentUsageStats;

            for (final UsageStats us : usageStats) {

                us.getPackageName();
                SentinelUtils.isSystem(us.getPackageName(), context);

                // A package whose label lookup fails is treated as a system app and left out, as
                // is this app itself.
                boolean issys = (TextUtils.equals(getAppName(us.getPackageName(), context), "System"));

                if (issys || us.getPackageName().equals(context.getPackageName())) {

                    continue;
                }

                recentUsageStats.add(new RecentAppUsageStats(us.getPackageName(), us.getLastTimeUsed()));
            }
        }

        // Ordered by the reverse of RecentAppUsageStats' own natural ordering; the first entry is
        // the one getForegroundAppFromUsageStats reports.
        Collections.sort(recentUsageStats, Collections.reverseOrder());

        int recentListSize = recentUsageStats.size();

        int maxRecentSize = 10;

        // Keeps at most the first 10 entries; for example, 14 collected stats lose indices 10 to
        // 13, and clearing the subList view removes them from the backing list.
        if (recentListSize > maxRecentSize) {

            recentUsageStats.subList(maxRecentSize, recentListSize).clear();
        }

        return recentUsageStats;
    }

    /**
     * check if usage stats data is accessible to the app
     *
     * @param context application context
     * @return true if usage stats data can be read
     */
    public static boolean isCheckForegroundUsingUsageStatsEnabled(Context context) {

        final UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

        if (usageStatsManager == null)
            return false;

        // Check if usage stats data is accessible
        final List<UsageStats> usageStats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, 0, System.currentTimeMillis());

        return usageStats != null && !usageStats.isEmpty();

    }

    /**
     * Enqueues a one-shot SentinelWorker job that carries the command's toString() text under
     * "commandKey"; renaming the key or the enum constants changes what the worker receives. Each
     * call adds a new, independent request, because a plain enqueue does not merge duplicates.
     */
    public static void runJobOnWorker(SentinelWorkerCommand sentinelWorkerCommand, Context context) {

        final OneTimeWorkRequest.Builder profileBuilder = new OneTimeWorkRequest.Builder(SentinelWorker.class);

        final Data.Builder dataBuilder = new Data.Builder();

        dataBuilder.putString("commandKey", sentinelWorkerCommand.toString());

        profileBuilder.setInputData(dataBuilder.build());

        OneTimeWorkRequest myWorkRequest = profileBuilder.build();

        WorkManager.getInstance(context).enqueue(myWorkRequest);

    }

    public static void scheduleSentinelHouseHolding(Context context) {

        final Intent intent = new Intent(context, SentinelHouseHoldingReceiver.class);

        // The action, the target receiver and request code 2508 identify this PendingIntent; with
        // FLAG_UPDATE_CURRENT a later call reuses it, so AlarmManager replaces the pending alarm
        // instead of adding a second one.
        intent.setAction("com.quavitec.privacy.HOUSE_HOLDING");

        final PendingIntent sentinelHouseHoldingIntent = PendingIntent.getBroadcast(context, 2508, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // Only hour, minute and second are set, so the alarm targets 23:59:59 of today in the
        // default time zone and keeps the milliseconds of the current moment.
        final Calendar startTime = Calendar.getInstance();

        startTime.set(Calendar.HOUR_OF_DAY, 23);
        startTime.set(Calendar.MINUTE, 59);
        startTime.set(Calendar.SECOND, 59);

        // With no AlarmManager available the method returns without scheduling anything.
        if (alarmManager != null)
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC, startTime.getTimeInMillis(), sentinelHouseHoldingIntent);
    }

    /**
     * A null drawable is replaced with the bundled default icon, so a missing icon still shows a
     * fallback image.
     */
    public static void setImageDrawable(final Context context, final Drawable drawable, final ImageView imageView) {

        if (drawable == null)
            imageView.setImageDrawable(context.getDrawable(R.drawable.ic_system_def));
        else
            imageView.setImageDrawable(drawable);

    }

    /**
     * Loads the resource and shows it at the left of the text at its intrinsic size, with the
     * given padding in pixels between icon and text; any top, right and bottom drawables are
     * cleared.
     */
    public static void setImageDrawable(final Context context, final int drawableResId, final TextView textView, final int padding) {

        final Drawable drawable = context.getDrawable(drawableResId);

        textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

        textView.setCompoundDrawablePadding(padding);
    }

}
