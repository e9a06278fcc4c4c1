/*
 * Robolectric tests for the home screen, its drawer and options menu, and the firewall report and
 * data/firewall screens. Each test seeds preferences and rows of the access table, builds an
 * activity with setup(), and idles the main looper so that posted work runs before it asserts.
 * Started services are recorded, not run. services() drains them into "Class:command" strings so a
 * test can compare the exact sequence, and runHomeService runs HomeScreenIntentService's handler
 * by hand when a test needs its effect. Background updates such as block counts are awaited with
 * waitFor, which alternates sleeps with looper idles.
 */
package com.quavitec.privacy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;
import androidx.work.WorkManager;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;
import com.quavitec.privacy.AppTest;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.ChecklistActivity;
import com.quavitec.privacy.activities.ControlInfoActivity;
import com.quavitec.privacy.activities.DataAndFirewallScreenActivity;
import com.quavitec.privacy.activities.FirewallHomeScreenActivity;
import com.quavitec.privacy.activities.FreemiumMySettingsActivity;
import com.quavitec.privacy.activities.GeoLocationActivity;
import com.quavitec.privacy.activities.Last7DaysAppsActivity;
import com.quavitec.privacy.activities.PrimaryScreenActivity;
import com.quavitec.privacy.activities.RecentAppsActivity;
import com.quavitec.privacy.activities.Top5AppsActivity;
import com.quavitec.privacy.fragments.DataTabFragment;
import com.quavitec.privacy.fragments.FirewallHomeTabFragment;
import com.quavitec.privacy.fragments.LiveViewFragment;
import com.quavitec.privacy.fragments.SecurityTabFragment;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.services.FirewallWorker;
import com.quavitec.privacy.services.HomeScreenIntentService;
import com.quavitec.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** B1-B4: home screen, firewall switch, drawer and menu, firewall home and data/firewall screens. */
@org.robolectric.annotation.Config(shadows = LicenceServerTest.PlayServicesAdId.class)
public class HomeScreensTest extends AppTest {

    /**
     * Both are assigned in setUp, not at construction, so the stub server is already stopped
     * before any activity reads them.
     */
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // The home screen's backend refresh must fail here: its unpaid-state downgrade clears the access table.
        StubServer.stop();
        app = ApplicationProvider.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Written before any activity is built, so each screen in these tests starts with
        // FIRST_LAUNCH already false.
        prefs.edit().putBoolean("FIRST_LAUNCH", false).apply();
    }

    /**
     * Runs every task queued on the main looper so far. Robolectric holds posted work until it is
     * idled, so views set from callbacks update only after this call.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 100 times, sleeping 100 ms and idling the main looper between checks, which
     * gives about ten seconds. If the condition already holds on the first check, it returns
     * without sleeping. On timeout it fails through assertTrue(false).
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        boolean ok = false;
        for (int i = 0; i < 100 && !(ok = done.getAsBoolean()); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(ok);
    }

    /**
     * Every row uses uid 10001 and received_count 1. For example, rows with block_count 3 and 4
     * give the home screen's blocked total of 7. The ? placeholders bind the values in order.
     */
    private void addAccess(String daddr, int allowed, int blocks, int allows) {
        SQLiteDatabase db = DatabaseHelper.getInstance(app).getWritableDatabase();
        db.execSQL("insert into access(uid, daddr, allowed, received_count, block_count, allow_count) values(10001, ?, ?, 1, ?, ?)",
                new Object[]{daddr, allowed, blocks, allows});
    }

    /**
     * Each call builds a new activity, which lets the tile test start over after a click has
     * finished the previous one.
     */
    private PrimaryScreenActivity home() {
        PrimaryScreenActivity home = Robolectric.buildActivity(PrimaryScreenActivity.class).setup().get();
        idle();
        return home;
    }

    /** Services started so far, as "Class:command". */
    private List<String> services() {
        List<String> all = new ArrayList<>();
        // Draining the queue means each call returns only the services started since the previous
        // call.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            // BlockerService carries its command as a Serializable under EXTRA_COMMAND, while
            // other services use a "command" string. String concatenation renders either one
            // through toString.
            Object command = i.hasExtra(BlockerService.EXTRA_COMMAND) ? i.getSerializableExtra(BlockerService.EXTRA_COMMAND) : i.getStringExtra("command");
            // The greedy regex strips everything up to the last dot of the short class name. For
            // example, ".services.BlockerService" becomes "BlockerService".
            all.add(i.getComponent().getShortClassName().replaceAll(".*\\.", "") + ":" + command);
        }
        return all;
    }

    private void runHomeService(String command) {
        // The handler runs synchronously on the test thread, so its preference writes and any
        // services it starts are visible right after the call.
        Intent intent = new Intent(app, HomeScreenIntentService.class).putExtra("command", command);
        Robolectric.buildService(HomeScreenIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    /**
     * A null intent builds the activity with its default launch intent, which is how the tab tests
     * pick each screen's default page.
     */
    private static <T extends Activity> T screen(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private String next(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Explicit intents are reported by target class. Implicit ones are reported as the action
        // and data string joined by a space, which is the form the link checks build for
        // comparison. Each call pops one started activity.
        return next.getComponent() != null ? next.getComponent().getClassName() : next.getAction() + " " + next.getDataString();
    }

    @Test
    public void homeFollowsBlockerStateQueuesRefreshAndCountsBlocks() throws Exception {
        prefs.edit().putBoolean("blockerEnabled", true).apply();
        addAccess("ads.example", 0, 3, 0);
        addAccess("track.example", 0, 4, 0);
        PrimaryScreenActivity home = home();
        // With blockerEnabled true, launching home starts exactly one service, BlockerService with
        // the start command.
        assertEquals("[BlockerService:start]", services().toString());
        // getWorkInfosByTag returns a future, and get() blocks until WorkManager answers. A
        // non-empty list means the home screen queued FirewallWorker work.
        assertFalse(WorkManager.getInstance(app).getWorkInfosByTag(FirewallWorker.class.getName()).get().isEmpty());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("firstTimeNotification", prefs.getString("firstTimeNotification", ""));
        // With the firewall on and no background-data restriction, the status reads 100%. The next
        // test turns the firewall off and enables data saver, and the status reads 50%.
        assertEquals("100% Completed.", ((TextView) home.findViewById(R.id.statusPercentage)).getText().toString());
        TextView blocked = home.findViewById(R.id.blockedNumbers);
        // Both seeded rows are blocked, with 3 and 4 blocks, so the shown total is expected to
        // reach 7 once the background count lands.
        waitFor(() -> "7".contentEquals(blocked.getText()));
    }

    @Test
    public void homeWithFirewallOffStopsBlockerAndAsksForTheDataSaverException() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Enabling the background-data restriction is what gives the data optimize tile a settings
        // exception to ask for.
        shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        PrimaryScreenActivity home = home();
        // blockerEnabled was never set in this test, so home launches with the firewall off and
        // asks BlockerService to stop.
        assertEquals("[BlockerService:stop]", services().toString());
        assertEquals("50% Completed.", ((TextView) home.findViewById(R.id.statusPercentage)).getText().toString());
        home.findViewById(R.id.dataOptimizeRL).performClick();
        Intent settings = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, settings.getAction());
    }

    @Test
    public void tilesOpenTheirScreensAndBackTwiceLeaves() {
        prefs.edit().putBoolean("blockerEnabled", true).apply();
        // Tiles and target screens are paired by index.
        int[] tiles = {R.id.reportsLayout, R.id.controlLayout, R.id.locationLayout};
        Class<?>[] screens = {FirewallHomeScreenActivity.class, ControlInfoActivity.class, GeoLocationActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            // A fresh home is needed for each tile, because each click finishes the activity, as
            // the isFinishing check confirms.
            PrimaryScreenActivity home = home();
            home.findViewById(tiles[i]).performClick();
            assertEquals(screens[i].getName(), next(home));
            assertTrue(home.isFinishing());
        }
        PrimaryScreenActivity home = home();
        home.findViewById(R.id.exemptLayout).performClick();
        assertEquals(RecentAppsActivity.class.getName(), next(home));
        // the chart tile is for subscribed devices only
        home.findViewById(R.id.blockedNumbersSectionLayout).performClick();
        // On this device the chart tile starts nothing.
        assertNull(shadowOf(home).getNextStartedActivity());

        // The first back press starts no activity. The second launches the HOME category intent,
        // which sends the user to the launcher.
        home.onBackPressed();
        assertNull(shadowOf(home).getNextStartedActivity());
        home.onBackPressed();
        assertTrue(shadowOf(home).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // Turning blockerEnabled off on the same activity makes the exempt tile show a toast
        // instead of opening a screen.
        prefs.edit().putBoolean("blockerEnabled", false).apply();
        home.findViewById(R.id.exemptLayout).performClick();
        assertEquals(app.getString(R.string.firewall_permission_needed_green_light), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drawerSwitchAsksConsentAndTurnsFirewallOnAndOff() {
        PrimaryScreenActivity home = home();
        // Discards the services started at launch, so the later comparisons see only what the
        // switch starts.
        services();
        SwitchCompat firewall = home.mFirewallSwitch;
        // A non-null prepare result makes VpnService.prepare report that consent is needed.
        // Flipping the switch therefore opens the consent activity instead of enabling the
        // firewall at once.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        // refused consent leaves the firewall off
        firewall.setChecked(true);
        idle();
        assertEquals(PrimaryScreenActivity.REQUEST_VPN, shadowOf(home).getNextStartedActivityForResult().requestCode);
        shadowOf(home).receiveResult(new Intent("android.net.vpn.PREPARE"), Activity.RESULT_CANCELED, null);
        idle();
        // The default of true means this passes only if false was actually written.
        assertFalse(prefs.getBoolean("blockerEnabled", true));
        assertFalse(services().contains("BlockerService:start"));

        firewall.setChecked(true);
        idle();
        // The second attempt answers RESULT_OK to the exact consent intent home started, which
        // grants consent.
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        idle();
        // The default of false means this passes only if true was written.
        assertTrue(prefs.getBoolean("blockerEnabled", false));
        // Order matters: the HomeScreenIntentService command is recorded before BlockerService
        // start.
        assertEquals("[HomeScreenIntentService:turnOnFirewall, BlockerService:start]", services().toString());
        // Running the queued command by hand is what writes PROTECTION_LEVEL, STANDARD here and NO
        // after turnOffFirewall.
        runHomeService("turnOnFirewall");
        assertEquals("STANDARD", prefs.getString("PROTECTION_LEVEL", null));

        // the big "on" image turns it off through the preference, which flips the switch
        home.findViewById(R.id.privacyOn).performClick();
        idle();
        assertFalse(firewall.isChecked());
        assertFalse(prefs.getBoolean("blockerEnabled", true));
        // Turning off only queues the home service. BlockerService stop appears only after that
        // service runs.
        assertEquals("[HomeScreenIntentService:turnOffFirewall]", services().toString());
        runHomeService("turnOffFirewall");
        assertEquals("[BlockerService:stop]", services().toString());
        assertEquals("NO", prefs.getString("PROTECTION_LEVEL", null));
        // Once the firewall is off, the privacy-off layout is shown in place of the on image.
        assertEquals(View.VISIBLE, home.findViewById(R.id.privacyOffLayout).getVisibility());
    }

    @Test
    public void drawerResetsDataAndOpensLinksShareAndSettings() throws Exception {
        // CUSTOM_URL_AVAILABLE is seeded so the reset can be seen removing it.
        prefs.edit().putBoolean("blockerEnabled", true).putString("CUSTOM_URL_AVAILABLE", "x").apply();
        addAccess("allowed.example", 1, 0, 5);
        addAccess("blocked.example", 0, 3, 0);
        PrimaryScreenActivity home = home();
        services();
        TextView blocked = home.findViewById(R.id.blockedNumbers);
        // Only the blocked row counts toward the total, so the number shown is 3, not 3 plus the
        // allowed row's allows.
        waitFor(() -> "3".contentEquals(blocked.getText()));
        Menu drawer = home.mNavigationView.getMenu();
        drawer.performIdentifierAction(R.id.menu_nav_reset_data, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both conditions are needed: the completion flag, and BlockerService asked to reload
        // after the data is cleared.
        waitFor(() -> prefs.getBoolean("clearCacheIsCompleted", false) && services().contains("BlockerService:reload"));
        assertFalse(prefs.contains("CUSTOM_URL_AVAILABLE"));
        try (android.database.Cursor c = DatabaseHelper.getInstance(app).getReadableDatabase()
                .rawQuery("select daddr, block_count from access", null)) {
            // After the reset, only the blocked row is left, with block_count zeroed. The allowed
            // row with 5 allows is gone.
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("blocked.example", c.getString(0));
            assertEquals(0, c.getInt(1));
        }
        waitFor(() -> "0".contentEquals(blocked.getText()));

        // Drawer items and expected addresses are paired by index. Each item should start an
        // ACTION_VIEW intent for its address.
        int[] links = {R.id.menu_nav_terms_conditions, R.id.menu_nav_privacy_policy, R.id.menu_nav_help, R.id.menu_nav_about_app};
        String[] urls = {"https://www.vendor.example/termsAndConditions.html", "https://www.vendor.example/privacyPolicy.html",
                "https://help.vendor.example/hc/en-us/categories/115000384512-Mobile-App", "https://www.vendor.example"};
        for (int i = 0; i < links.length; i++) {
            drawer.performIdentifierAction(links[i], 0);
            assertEquals(Intent.ACTION_VIEW + " " + urls[i], next(home));
        }
        // Options item 0 opens the same help address as the drawer. Item 1 starts a chooser, whose
        // EXTRA_INTENT holds the ACTION_SEND share intent.
        Menu options = shadowOf(home).getOptionsMenu();
        ((MenuBuilder) options).performItemAction(options.getItem(0), 0);
        assertEquals(Intent.ACTION_VIEW + " " + urls[2], next(home));
        ((MenuBuilder) options).performItemAction(options.getItem(1), 0);
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT));
        // Only the ending of the share text is checked, which must be the app id query parameter.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=com.quavitec.intelligent.privacy.firewall"));

        drawer.performIdentifierAction(R.id.menu_nav_settings, 0);
        assertEquals(FreemiumMySettingsActivity.class.getName(), next(home));

        drawer.performIdentifierAction(R.id.menu_nav_contact_us, 0); // the device id is looked up in the background
        Intent[] mail = new Intent[1];
        // The mail intent is started only after the background lookup, so the test polls for it
        // instead of reading it at once.
        waitFor(() -> (mail[0] = shadowOf(home).getNextStartedActivity()) != null);
        Intent email = mail[0].getParcelableExtra(Intent.EXTRA_INTENT);
        // The recipient is read as the scheme-specific part of the intent's data URI.
        assertEquals("support@privacy-app.example", email.getData().getSchemeSpecificPart());
        assertEquals(app.getString(R.string.mail_subject_text_homescreen), email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Device Serial Number : 38400000-"));
    }

    @Test
    public void privateDnsDialogsOnAndroid9() {
        // Marking the first-time notification as already shown means the dialog asserted below
        // comes from the private DNS check.
        prefs.edit().putString("firstTimeNotification", "shown").apply();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Empty link properties report no private DNS, which is what makes the dialog show its
        // error text.
        shadowOf(cm).setLinkProperties(cm.getActiveNetwork(), new LinkProperties());
        Intent wireless = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        ResolveInfo settingsApp = new ResolveInfo();
        settingsApp.activityInfo = new ActivityInfo();
        settingsApp.activityInfo.packageName = "com.android.settings";
        settingsApp.activityInfo.name = "WirelessSettings";
        // A resolver entry for the wireless settings intent gives it a target activity.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(wireless, settingsApp);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field that later tests would also see. It is saved first and
        // restored in finally even when an assertion fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            PrimaryScreenActivity home = home();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // The default of true means this passes only if the first-run alert flag was written
            // as false.
            assertFalse(prefs.getBoolean("privateDnsAlertUserForFirstTime", true));
            Menu options = shadowOf(home).getOptionsMenu();
            // The third options item is checked by its title, so a change in menu order would make
            // the test click the wrong item.
            assertEquals(app.getString(R.string.private_dns_menu_heading), options.getItem(2).getTitle().toString());
            ((MenuBuilder) options).performItemAction(options.getItem(2), 0);
            idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // private DNS is off: the error text shows and OK opens the network settings
            assertEquals(View.VISIBLE, dialog.findViewById(R.id.text_set_private_dns_error).getVisibility());
            dialog.findViewById(R.id.okButton).performClick();
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(home).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_WIRELESS_SETTINGS, next.intent.getAction());
            assertEquals(PrimaryScreenActivity.PRIVATE_DNS_REQUEST, next.requestCode);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void chartTabCountsFromTheDatabaseAndLinksToReports() throws Exception {
        prefs.edit().putBoolean("blockerEnabled", true).apply();
        addAccess("ads.example", 0, 3, 0);
        addAccess("cdn.example", 1, 0, 9);
        // The "toChart" extra selects the chart tab, page 0. Without it the reports screen opens
        // on page 1.
        Intent toChart = new Intent(app, FirewallHomeScreenActivity.class).putExtra("toChart", "toChart");
        FirewallHomeScreenActivity screen = screen(FirewallHomeScreenActivity.class, toChart);
        assertEquals(0, screen.mHomeScreenViewPager.getCurrentItem());
        FirewallHomeTabFragment tab = screen.homeFragment;
        TextView attempts = tab.textViewNAttempts;
        // Worked figures: one blocked row with 3 blocks and one allowed row with 9 allows give 3
        // attempts, 1 connection, 1 of 2 domains blocked (50%) and 3 of 12 attempts blocked (25%).
        waitFor(() -> "3".contentEquals(attempts.getText()));
        assertEquals("1", tab.textViewNConnections.getText().toString());
        assertEquals("50.0%", tab.percentageBlockedTrackers.getText().toString());
        assertEquals("25.0%", tab.percentageBlockedAttempts.getText().toString());
        // The chart's data is read from its field "data" by reflection. The slices are then 3/12
        // and 9/12 of the attempts, that is 25 and 75.
        PieData pie = ReflectionHelpers.getField(tab.pieChartProtection, "data");
        List<PieEntry> slices = pie.getDataSet().getEntries();
        assertEquals(25f, slices.get(0).getValue(), 0f);
        assertEquals(75f, slices.get(1).getValue(), 0f);
        // Each icon is identified by the resource it was created from. Here the firewall shows as
        // on and the sentinel as off.
        assertEquals(R.drawable.ic_firewall_on_indicator_icon, shadowOf(tab.imageViewFirewallStatus.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_sentinel_off_indicator_icon, shadowOf(tab.imageViewSentinelStatus.getDrawable()).getCreatedFromResId());

        // Views and target screens are paired by index; both the button and the image of each
        // report are checked.
        View[] links = {tab.btnViewTop5AppsBlocked, tab.imageViewTop5AppsBlocked, tab.btnViewLast7DaysBlocked,
                tab.imageViewLast7DaysBlocked, tab.imageViewChecklist};
        Class<?>[] screens = {Top5AppsActivity.class, Top5AppsActivity.class, Last7DaysAppsActivity.class,
                Last7DaysAppsActivity.class, ChecklistActivity.class};
        for (int i = 0; i < links.length; i++) {
            links[i].performClick();
            assertEquals(screens[i].getName(), next(screen));
        }
    }

    @Test
    public void liveViewAndDataFirewallTabsOpen() {
        FirewallHomeScreenActivity reports = screen(FirewallHomeScreenActivity.class, null);
        // With no extras, the reports screen opens on page 1, the live view.
        assertEquals(1, reports.mHomeScreenViewPager.getCurrentItem());
        assertShown(reports.getSupportFragmentManager().getFragments(), LiveViewFragment.class);

        DataAndFirewallScreenActivity data = screen(DataAndFirewallScreenActivity.class, null);
        assertEquals(0, ((ViewPager) data.findViewById(R.id.viewPager_homeScreen)).getCurrentItem());
        assertShown(data.getSupportFragmentManager().getFragments(), DataTabFragment.class);
        // The "privacyProfile" extra moves the data screen from page 0 to page 1, the security
        // tab.
        Intent security = new Intent(app, DataAndFirewallScreenActivity.class).putExtra("privacyProfile", "toPrivacyProfile");
        data = screen(DataAndFirewallScreenActivity.class, security);
        assertEquals(1, ((ViewPager) data.findViewById(R.id.viewPager_homeScreen)).getCurrentItem());
        assertShown(data.getSupportFragmentManager().getFragments(), SecurityTabFragment.class);

        // recreated (turned, say), the pager's adapter holds the fragments it shows
        DataAndFirewallScreenActivity turned = Robolectric.buildActivity(DataAndFirewallScreenActivity.class).setup().recreate().get();
        idle();
        ViewPager pager = turned.findViewById(R.id.viewPager_homeScreen);
        assertNotNull(((FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView());
    }

    /**
     * Checks only the first fragment of the given type: it must have a view and be resumed. If no
     * fragment matches, the test fails, naming the type.
     */
    private static void assertShown(List<Fragment> fragments, Class<?> type) {
        for (Fragment f : fragments) {
            if (type.isInstance(f)) {
                assertNotNull(f.getView());
                assertTrue(f.isResumed());
                return;
            }
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }
}
