/*
 * Writes connection rows through DatabaseHelper the way the blocker's log thread does. It then
 * opens the live view, top-5, last-7-days and recent-apps screens and checks the rows, graph
 * nodes, filters and stored changes they produce. log stores each packet and updates its
 * per-destination access record, so the live list and the access-based reports both see it. The
 * static helpers subscribe and waitFor are also used by other tests in the package. The screens
 * load data off the main thread, so each check follows a waitFor that idles the main looper in 20
 * ms steps until the expected state appears.
 */
package com.quavitec.privacy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.AppCategory;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appcategory.AppByOsCategory;
import com.quavitec.intelligent.privacy.sentinel.models.profile.GreenLightApp;
import com.quavitec.privacy.AppTest;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.CategorizedSummaryActivity;
import com.quavitec.privacy.activities.FirewallHomeScreenActivity;
import com.quavitec.privacy.activities.Last7DaysAppsActivity;
import com.quavitec.privacy.activities.RecentAppsActivity;
import com.quavitec.privacy.activities.Top5AppsActivity;
import com.quavitec.privacy.enums.datasaver.UserDataSaverRuleStatus;
import com.quavitec.privacy.fragments.Last7DaysAppsFragment;
import com.quavitec.privacy.fragments.LiveViewFragment;
import com.quavitec.privacy.fragments.RecentAppsFragment;
import com.quavitec.privacy.fragments.Top5AppsFragment;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.blocker.Packet;
import com.quavitec.privacy.models.datasaver.UserDataSaverPreferencesEntity;
import com.quavitec.privacy.views.SpyderWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** G4 live view, G5 top 5 / last 7 days / recent apps: on access rows written as BlockerService's log thread writes them. */
public class ReportsTest extends AppTest {

    static Context ctx() {
        return ApplicationProvider.getApplicationContext();
    }

    /** An installed app with a launcher label. */
    static void install(String pkg, int uid, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        // nonLocalizedLabel gives the package a label without resources; the screens show it as
        // the app's name.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.enabled = true;
        shadowOf(ctx().getPackageManager()).installPackage(info);
    }

    /** One connection, stored as BlockerService.LogHandler.log stores it (with the "log" setting on). */
    static void log(int uid, String pkg, String daddr, boolean allowed, long time) {
        // Every call builds the same IPv4 TCP packet from a local address to port 443; only the
        // time, destination, uid, allowed flag and package change.
        Packet packet = new Packet();
        packet.time = time;
        packet.version = 4;
        packet.protocol = 6;
        packet.saddr = "10.1.10.1";
        packet.sport = 40000;
        packet.daddr = daddr;
        packet.dport = 443;
        packet.uid = uid;
        packet.allowed = allowed;
        packet.packageName = pkg;
        // A single DatabaseHelper instance is shared, so rows written here are the ones the
        // screens read.
        DatabaseHelper helper = DatabaseHelper.getInstance(ctx());
        helper.insertLog(packet, null, 0, true);
        // The access table is the source of the reports and the graph filters, and this call is
        // what adds a destination to it.
        helper.updateAccess(packet, daddr, pkg);
    }

    static void subscribe() {
        // A valid device in the trial phase with a lifetime subscription type; the live view's
        // graph mode accepts this as subscribed.
        PreferenceManager.getDefaultSharedPreferences(ctx()).edit().putBoolean("Device_is_not_valid", false)
                .putString("devicePhase", "trial").putString("SubscriptionType", "Device lifetime").apply();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each of up to 500 rounds moves the main looper 20 ms of simulated time and then sleeps
        // 20 ms of real time, so about 10 s pass before it fails. The sleep gives database threads
        // real time, and the idle delivers the results they posted.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // Returns the first attached fragment of type, so a subclass also matches.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    static String rowText(RecyclerView list, int row, int id) {
        // findViewByPosition returns only rows that have been laid out; a row off screen gives a
        // NullPointerException here.
        return ((TextView) list.getLayoutManager().findViewByPosition(row).findViewById(id)).getText().toString();
    }

    @Test
    public void liveViewListsConnectionsThenResetsAndFiltersTheGraph() throws Exception {
        long now = System.currentTimeMillis();
        install("com.example.maps", 10100, "Maps");
        // Two connections, five and one seconds old; the newer one is blocked.
        log(10100, "com.example.maps", "8.8.8.8", true, now - 5000);
        log(10100, "com.example.maps", "81.2.69.160", false, now - 1000);
        FirewallHomeScreenActivity activity = Robolectric.buildActivity(FirewallHomeScreenActivity.class).setup().get();
        LiveViewFragment live = fragment(activity, LiveViewFragment.class);
        // The adapter exists only once loading ends, so it is checked for null before its count.
        waitFor(() -> live.mLiveViewAdapter != null && live.mLiveViewAdapter.getItemCount() == 2);
        // newest first, with the app's name
        assertEquals("81.2.69.160", rowText(live.mLiveViewList, 0, R.id.text_url));
        // Row 0 shows the newer, blocked connection with the installed app's label.
        assertEquals("Maps", rowText(live.mLiveViewList, 0, R.id.text_appName));
        // Index 1 of the adapter's data is the older connection, so the newest-first order holds
        // in the data, not just on screen.
        assertEquals("8.8.8.8", live.mLiveViewAdapter.mLiveViewObjects.get(1).getDaddr());

        // a new connection logged while the list is shown appears on its own
        log(10100, "com.example.maps", "1.1.1.1", true, now);
        // The list picks up the new row without any call from the test, growing from 2 to 3 items
        // with the new one at index 0.
        waitFor(() -> live.mLiveViewAdapter.getItemCount() == 3);
        assertEquals("1.1.1.1", live.mLiveViewAdapter.mLiveViewObjects.get(0).getDaddr());

        // graph mode is for subscribers only
        View graph = live.getView().findViewById(R.id.radioBtn_graphicalRep);
        // Without a subscription, choosing graph mode leaves the list visible.
        graph.performClick();
        assertEquals(View.VISIBLE, live.mLiveViewList.getVisibility());
        subscribe();
        graph.performClick();
        // After subscribe, the same click hides the list and shows the filter action.
        assertEquals(View.INVISIBLE, live.mLiveViewList.getVisibility());
        assertTrue(live.mFilter.isVisible());

        // filter panel: by apps lists the presets and the app seen in the access table
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Opening the filter action shows the filter panel.
        menu.performIdentifierAction(R.id.menu_action_filter, 0);
        assertEquals(View.VISIBLE, live.mGraphFilterSettingsScrollView.getVisibility());
        live.mFilterByAppsTitleView.performClick();
        RecyclerView filters = live.mGraphFilterRecyclerView;
        // Four rows: three presets, then one per app in the access table, so Maps is at position
        // 3.
        waitFor(() -> filters.getChildCount() == 4);
        assertEquals("Maps", rowText(filters, 3, R.id.text_filterName));
        // Choosing the app row filters the graph to that package and closes the panel.
        filters.getLayoutManager().findViewByPosition(3).performClick();
        assertEquals("com.example.maps", live.mShowSpyderWebForPackage);
        assertTrue(live.mIsGraphFilteredByApps);
        assertFalse(live.mGraphFilterSettingsScrollView.getVisibility() == View.VISIBLE);

        // by duration: the second row is the two-hour filter
        menu.performIdentifierAction(R.id.menu_action_filter, 0);
        live.mFilterByDurationTitleView.performClick();
        // Two rows in the duration list; choosing row 1 clears the app filter and sets the time
        // filter to 1.
        waitFor(() -> filters.getChildCount() == 2);
        filters.getLayoutManager().findViewByPosition(1).performClick();
        assertFalse(live.mIsGraphFilteredByApps);
        assertEquals(1, live.mFilterGraphBasedOnTime);

        // reset data: allowed rows go, the blocked one stays with its counters cleared
        PreferenceManager.getDefaultSharedPreferences(ctx()).edit().putBoolean("CUSTOM_URL_AVAILABLE", true).apply();
        // Reset first shows a confirmation dialog, which is confirmed below.
        live.mResetDataTitleView.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles so the work posted by the confirmation runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // The seeded CUSTOM_URL_AVAILABLE key is removed by the reset.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(ctx()).contains("CUSTOM_URL_AVAILABLE"));
        // try-with-resources closes the cursor; the single remaining row is the blocked
        // destination with received_count back to 0.
        try (Cursor rows = DatabaseHelper.getInstance(ctx()).getCompleteAccess()) {
            assertEquals(1, rows.getCount());
            rows.moveToFirst();
            assertEquals("81.2.69.160", rows.getString(rows.getColumnIndex("daddr")));
            assertEquals(0, rows.getInt(rows.getColumnIndex("received_count")));
        }
        // back to the list: nothing left to show
        live.getView().findViewById(R.id.radioBtn_textualRep).performClick();
        // Nothing is left to list, so the empty layout shows and the list is GONE.
        waitFor(() -> live.mNoLiveViewDataLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, live.mLiveViewList.getVisibility());
    }

    @Test
    public void liveViewGraphDrawsEachAppWithItsDomainsThenTheListGoesLiveAgain() throws Exception {
        long now = System.currentTimeMillis();
        install("com.example.maps", 10100, "Maps");
        install("com.example.news", 10101, "News");
        // Subscribed before the screen opens, so graph mode is allowed on the first click.
        subscribe();
        FirewallHomeScreenActivity activity = Robolectric.buildActivity(FirewallHomeScreenActivity.class).setup().get();
        LiveViewFragment live = fragment(activity, LiveViewFragment.class);
        // no connections yet: the graph's empty state
        live.getView().findViewById(R.id.radioBtn_graphicalRep).performClick();
        // With no connections the graph view is GONE and its empty layout visible.
        waitFor(() -> live.mNoSpyderwebDataLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, live.mSpyderWebView.getVisibility());

        // Maps logs an allowed and then a blocked destination, and News logs one allowed.
        log(10100, "com.example.maps", "8.8.8.8", true, now - 2000);
        log(10100, "com.example.maps", "81.2.69.160", false, now - 1000);
        log(10101, "com.example.news", "1.1.1.1", true, now);
        log(10200, null, "9.9.9.8", true, now); // a system connection read after the last app's
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.menu_action_filter, 0);
        live.mFilterByAppsTitleView.performClick();
        // Five rows: three presets, then Maps and News; the uid 10200 connection, which has no
        // package, adds no row.
        waitFor(() -> live.mGraphFilterRecyclerView.getChildCount() == 5);
        assertEquals(ctx().getString(R.string.all_apps), rowText(live.mGraphFilterRecyclerView, 2, R.id.text_filterName));
        // Row 2 is the all-apps preset, which graphs every app.
        live.mGraphFilterRecyclerView.getLayoutManager().findViewByPosition(2).performClick();
        waitFor(() -> live.mSpyderWebView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, live.mNoSpyderwebDataLayout.getVisibility());
        // One node per app, Maps first; each app's links follow its destinations in log order,
        // with blocked taken from the allowed flag.
        List<SpyderWebView.Node> apps = live.mSpyderWebView.apps;
        assertEquals("Maps", apps.get(0).label);
        assertEquals("News", apps.get(1).label);
        assertEquals("8.8.8.8", apps.get(0).links.get(0).label);
        assertFalse(apps.get(0).links.get(0).blocked);
        assertEquals("81.2.69.160", apps.get(0).links.get(1).label);
        assertTrue(apps.get(0).links.get(1).blocked);
        assertEquals("1.1.1.1", apps.get(1).links.get(0).label);
        // The connection without a package makes no node, leaving 2.
        assertEquals(2, apps.size());
        // Draws the built nodes onto a 480 by 640 bitmap-backed canvas; the check is only that
        // drawing completes without an exception.
        live.mSpyderWebView.draw(new Canvas(Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888)));

        // back on the list, a new connection shows up on its own again
        live.getView().findViewById(R.id.radioBtn_textualRep).performClick();
        assertEquals(View.GONE, live.mSpyderWebView.getVisibility());
        // The list is rebuilt with three rows, and then the new connection makes it four.
        waitFor(() -> live.mLiveViewAdapter != null && live.mLiveViewAdapter.getItemCount() == 3);
        log(10101, "com.example.news", "9.9.9.9", true, now + 1000);
        waitFor(() -> live.mLiveViewAdapter.getItemCount() == 4);
    }

    @Test
    public void connectionsStoredByAnEarlierVersionSurviveTheUpgrade() {
        // One blocked connection written with the current schema.
        log(10100, "com.example.maps", "81.2.69.160", false, System.currentTimeMillis());
        SQLiteDatabase old = DatabaseHelper.getInstance(ctx()).getWritableDatabase();
        // Stamping the file as version 5 and closing it, then clearing the dbHelper singleton,
        // makes the next getInstance reopen the file. SQLiteOpenHelper then runs the upgrade to
        // DB_VERSION when that is higher.
        old.setVersion(5);
        old.close();
        DatabaseHelper.dbHelper = null;
        SQLiteDatabase upgraded = DatabaseHelper.getInstance(ctx()).getReadableDatabase();
        assertEquals(DatabaseHelper.DB_VERSION, upgraded.getVersion());
        try (Cursor access = upgraded.rawQuery("SELECT daddr, block_count, allow_count FROM access", null)) {
            assertTrue(access.moveToFirst());
            // The blocked row keeps block_count 1 and allow_count 0 through the upgrade.
            assertEquals("81.2.69.160 1 0", access.getString(0) + " " + access.getInt(1) + " " + access.getInt(2));
        }
    }

    @Test
    public void top5AndLast7DaysShowTheBlockedConnections() throws Exception {
        long now = System.currentTimeMillis();
        install("com.example.news", 10101, "News");
        install("com.example.game", 10102, "Game");
        install("com.example.mail", 10103, "Mail");
        // News gets three blocked connections to two destinations, Game one blocked, and Mail one
        // allowed.
        log(10101, "com.example.news", "8.8.8.8", false, now - 3000);
        log(10101, "com.example.news", "8.8.8.8", false, now - 2000);
        log(10101, "com.example.news", "1.1.1.1", false, now - 1000);
        log(10102, "com.example.game", "81.2.69.160", false, now);
        log(10103, "com.example.mail", "93.184.216.34", true, now);

        Top5AppsActivity top = Robolectric.buildActivity(Top5AppsActivity.class).setup().get();
        Top5AppsFragment topFragment = fragment(top, Top5AppsFragment.class);
        waitFor(() -> topFragment.mTopAppsRecyclerView.getAdapter() != null);
        Top5AppsFragment.TopAppsAdapter topApps = (Top5AppsFragment.TopAppsAdapter) topFragment.mTopAppsRecyclerView.getAdapter();
        // apps with blocked connections only, most blocked attempts first
        assertEquals(2, topApps.getItemCount());
        // Mail has no blocked connection and is left out; News ranks first with 2 destinations
        // shown as trackers and 3 blocked attempts, and Game comes second.
        assertEquals("News", rowText(topFragment.mTopAppsRecyclerView, 0, R.id.text_title));
        assertEquals("2 trackers", rowText(topFragment.mTopAppsRecyclerView, 0, R.id.text_trackersCount));
        assertEquals("3 blocked attempts", rowText(topFragment.mTopAppsRecyclerView, 0, R.id.text_attemptsCount));
        assertEquals("com.example.game", topApps.mTopApps.get(1).packageName);
        // a row opens that app's summary; back returns to the chart
        topFragment.mTopAppsRecyclerView.getLayoutManager().findViewByPosition(0).performClick();
        // Clicking a row starts the categorized summary, with the app's uid in selectedAppUID.
        Intent summary = shadowOf(top).getNextStartedActivity();
        assertEquals(CategorizedSummaryActivity.class.getName(), summary.getComponent().getClassName());
        assertEquals(10101, summary.getIntExtra("selectedAppUID", 0));
        top.onBackPressed();
        // Back starts a screen whose toChart extra holds the string toChart.
        assertEquals("toChart", shadowOf(top).getNextStartedActivity().getStringExtra("toChart"));

        // the daily housekeeping snapshot of the access table feeds the last-7-days list
        RMHelper.InitiateUpdateAccessTableHistoryRecords(ctx(), false, 0);
        Last7DaysAppsActivity days = Robolectric.buildActivity(Last7DaysAppsActivity.class).setup().get();
        Last7DaysAppsFragment daysFragment = fragment(days, Last7DaysAppsFragment.class);
        waitFor(() -> daysFragment.mDaysRecyclerView.getAdapter() != null);
        // The snapshot made just above yields one row, titled with yesterday's date in the default
        // locale's short day and month form.
        assertEquals(1, daysFragment.mDaysRecyclerView.getAdapter().getItemCount());
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        assertEquals(new SimpleDateFormat("EEE, d MMM", Locale.getDefault()).format(yesterday.getTime()),
                rowText(daysFragment.mDaysRecyclerView, 0, R.id.text_title));
        // That day's totals span all apps: 2 destinations for News plus 1 for Game make 3
        // trackers, and 3 plus 1 blocked make 4 attempts.
        assertEquals("3 trackers", rowText(daysFragment.mDaysRecyclerView, 0, R.id.text_trackersCount));
        assertEquals("4 blocked attempts", rowText(daysFragment.mDaysRecyclerView, 0, R.id.text_attemptsCount));
    }

    @Test
    public void recentAppsListsFiveRecentAppsPlusSystemOnesAndStarsOne() throws Exception {
        long now = System.currentTimeMillis();
        // com.example.sys is stored with the System category in the app-profile database,
        // installed, and given one connection ten seconds old.
        AppByOsCategory system = new AppByOsCategory();
        system.setPackageName("com.example.sys");
        system.setAppliedCategory(AppCategory.System);
        AppProfileDatabaseHelper.getHelper(ctx()).getAppByOsUserCategoryDao().create(system);
        install("com.example.sys", 10200, "Sys");
        log(10200, "com.example.sys", "8.8.8.8", true, now - 10000);
        // App i logs at now minus (7 − i) seconds and again half a second earlier, so app6 is
        // newest at 1 s ago and app1 oldest at 6 s ago.
        for (int i = 1; i <= 6; i++) {
            install("com.example.app" + i, 10200 + i, "App " + i);
            log(10200 + i, "com.example.app" + i, "8.8.8.8", true, now - 1000 * (7 - i));
            log(10200 + i, "com.example.app" + i, "1.1.1.1", true, now - 1000 * (7 - i) - 500);
        }
        log(10300, "com.example.gone", "8.8.8.8", true, now); // not installed: left out

        RecentAppsActivity activity = Robolectric.buildActivity(RecentAppsActivity.class).setup().get();
        RecentAppsFragment recent = fragment(activity, RecentAppsFragment.class);
        // The adapter appears once loading ends; its list is read directly below.
        waitFor(() -> recent.recentAppsAdapter != null);
        List<String> shown = new ArrayList<>();
        for (GreenLightApp app : recent.recentAppsAdapter.mApplicationsList) shown.add(app.getPackageName());
        // Five most recent installed apps, app6 down to app2, with app1 dropped; the system app
        // follows even though it is oldest, and the uninstalled package is absent.
        assertEquals(Arrays.asList("com.example.app6", "com.example.app5", "com.example.app4", "com.example.app3",
                "com.example.app2", "com.example.sys"), shown);

        // starring the newest app whitelists it for the data saver and reopens the list
        recent.mApplicationsRecyclerView.getLayoutManager().findViewByPosition(0).findViewById(R.id.image_starApp).performClick();
        // Starring wrote a data-saver entity for app6 with WHITELISTED_BY_USER, stored it as
        // greenLightedApp, and restarted RecentAppsActivity.
        UserDataSaverPreferencesEntity entity = DataSaverDatabaseHelper.getHelper(ctx()).getUserDataSaverPreferencesEntityDao()
                .queryBuilder().where().eq("packageName", "com.example.app6").queryForFirst();
        assertEquals(UserDataSaverRuleStatus.WHITELISTED_BY_USER, entity.getUserDataSaverRuleStatus());
        assertEquals("com.example.app6", PreferenceManager.getDefaultSharedPreferences(ctx()).getString("greenLightedApp", ""));
        assertEquals(RecentAppsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
