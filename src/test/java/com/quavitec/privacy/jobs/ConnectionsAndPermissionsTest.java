/*
 * Robolectric tests for the categorized tracker summary, the per-app connections list with its
 * allow/block toggles, and the two permission screens. Before each test, the apps from
 * SecurityTest are installed and a tracker library with two categories is set on the application
 * singleton; the tests expect hosts such as ads.example.com to be grouped under the category that
 * lists ads.example. Connections are seeded through SecurityTest.connect, and groups() flattens an
 * expandable list into one string for a single equality check. Blocker state is read from a
 * created BlockerService's filter map after its DNS looper is idled.
 */
package com.quavitec.privacy.jobs;

import static com.quavitec.privacy.jobs.SecurityTest.CHAT;
import static com.quavitec.privacy.jobs.SecurityTest.MAPS;
import static com.quavitec.privacy.jobs.SecurityTest.access;
import static com.quavitec.privacy.jobs.SecurityTest.connect;
import static com.quavitec.privacy.jobs.SecurityTest.reloads;
import static com.quavitec.privacy.jobs.SecurityTest.subscribe;
import static com.quavitec.privacy.jobs.SecurityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PermissionInfo;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ImageButton;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.quavitec.privacy.AppTest;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.AppConnectionsActivity;
import com.quavitec.privacy.activities.AppFreemiumPermissionsActivity;
import com.quavitec.privacy.activities.AppPermissionsActivity;
import com.quavitec.privacy.activities.CategorizedSummaryActivity;
import com.quavitec.privacy.activities.SecurityDetailActivity;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.models.containers.AppConnectionsModel;
import com.quavitec.privacy.models.containers.AppPermissionsModel;
import com.quavitec.privacy.models.containers.DomainCategory;
import com.quavitec.privacy.models.containers.TrackerLibrary;
import com.quavitec.privacy.services.BlockerService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowVpnService;

import java.time.Duration;
import java.util.Map;

/** G1 categorized summary, G2 app connections, G3 app permissions. */
public class ConnectionsAndPermissionsTest extends AppTest {
    /**
     * Context and default preferences shared by the helpers and the tests; the tests write
     * settings through prefs before opening screens.
     */
    final Context ctx = ApplicationProvider.getApplicationContext();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

    @Before
    public void trackers() throws Exception {
        // Apps are installed first; the library set afterwards replaces whatever the application
        // held before.
        SecurityTest.installApps();
        TrackerLibrary library = new TrackerLibrary();
        library.category = new DomainCategory[]{category("Advertising", "ads.example"), category("Analytics", "stats.example")};
        UltimatePrivacyApplication.getInstance().setTrackerLibrary(library);
    }

    /**
     * Builds one category from a name and its domain list, with varargs so each call can pass any
     * number of domains.
     */
    private static DomainCategory category(String name, String... domains) {
        DomainCategory category = new DomainCategory();
        category.categoryName = name;
        category.categoryDomainList = domains;
        return category;
    }

    /** "group: child/attempts child/attempts | group: ..." */
    private static String groups(ExpandableListAdapter adapter) {
        // Groups are separated by " | " and children follow their group's name; a connection child
        // prints as host/attemptsBlocked, any other child through toString. For example:
        // "Advertising: ads.example.com/2".
        StringBuilder text = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            text.append(g > 0 ? " | " : "").append(adapter.getGroup(g)).append(":");
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                Object child = adapter.getChild(g, c);
                text.append(" ").append(child instanceof AppConnectionsModel
                        ? ((AppConnectionsModel) child).daddr + "/" + ((AppConnectionsModel) child).attemptsBlocked : child);
            }
        }
        return text.toString();
    }

    /**
     * The uid goes in the selectedAppUID extra. The tests use -2 for the previous-day snapshot, -1
     * for today and an app uid for one app, and they wait until the list has an adapter.
     */
    private CategorizedSummaryActivity summary(int uid) throws Exception {
        CategorizedSummaryActivity activity = Robolectric.buildActivity(CategorizedSummaryActivity.class,
                new Intent(ctx, CategorizedSummaryActivity.class).putExtra("selectedAppUID", uid)).setup().get();
        waitFor(() -> activity.mCategoriesELV.getExpandableListAdapter() != null);
        return activity;
    }

    @Test
    public void summaryGroupsBlockedConnectionsOfYesterdayTodayAndOneApp() throws Exception {
        // Two blocked connections to one host on ports 443 and 80 are shown as one row with 2
        // attempts.
        connect(MAPS, "com.example.maps", "ads.example.com", 443, false, 10);
        connect(MAPS, "com.example.maps", "ads.example.com", 80, false, 10);
        connect(MAPS, "com.example.maps", "cdn.example.com", 443, true, 0);
        connect(CHAT, "com.example.chat", "unknown.example.net", 443, false, 8);
        // the nightly householding (RMHouseHoldingService): snapshot for yesterday, then clear the day's counters
        DatabaseHelper.getInstance(ctx).replicateAccessForPDSummary();
        DatabaseHelper.getInstance(ctx).clearAccess(false);
        // These two connections come after the counters are cleared, so only they make up today's
        // data.
        connect(MAPS, "com.example.maps", "stats.example.org", 443, false, 8);
        connect(CHAT, "com.example.chat", "ads.example.com", 443, false, 10);

        CategorizedSummaryActivity yesterday = summary(-2);
        assertEquals(ctx.getString(R.string.rm_previous_stats), yesterday.getTitle().toString());
        // The previous day shows only blocked hosts: the allowed cdn row is absent, and a host
        // from neither category goes under Uncategorized Trackers.
        assertEquals("Advertising: ads.example.com/2 | Uncategorized Trackers: unknown.example.net/1",
                groups(yesterday.mCategoriesELV.getExpandableListAdapter()));
        assertEquals("Advertising: ads.example.com/1 | Analytics: stats.example.org/1",
                groups(summary(-1).mCategoriesELV.getExpandableListAdapter()));
        // The one-app summary is titled with the app's label and lists only that app's rows from
        // today.
        CategorizedSummaryActivity maps = summary(MAPS);
        assertEquals("Maps", maps.getTitle().toString());
        assertEquals("Analytics: stats.example.org/1", groups(maps.mCategoriesELV.getExpandableListAdapter()));
    }

    @Test
    public void summaryOfOneAppChangesItsLevelAndBlocksItsInternet() throws Exception {
        prefs.edit().putBoolean("blockerEnabled", true).commit();
        connect(MAPS, "com.example.maps", "stats.example.org", 443, true, 8);
        CategorizedSummaryActivity activity = summary(MAPS);
        // Waits until the app's rule is loaded; reloads() is read once here so that the counts
        // asserted later cover only the clicks that follow.
        waitFor(() -> activity.mSelectedAppRule != null);
        reloads();

        activity.mProtectionLevelImageView.performClick();
        // Advances the clock 500 ms so the protection-level picker can become visible before its
        // state is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, activity.mProtectionLevelRadioGroupRelativeLayout.getVisibility());
        // The third radio button sets the level to ADVANCED, and the app's stats row becomes
        // blocked.
        activity.mProtectionLevelRadioGroup.getButtons().get(2).performClick();
        assertEquals("ADVANCED", prefs.getString("APP_PROTECTION_LEVEL_" + MAPS, null));
        assertEquals(1, access(MAPS, "stats.example.org", "block"));
        assertEquals(1, reloads());

        activity.mGlobalBlockInternetImage.performClick(); // not subscribed: nothing
        assertFalse(prefs.contains("APP_BLOCK_INTERNET_" + MAPS));
        subscribe(prefs);
        prefs.edit().putBoolean("GLOBAL_BLOCK_INTERNET", true).commit();
        activity.mGlobalBlockInternetImage.performClick(); // refused while internet is blocked for all
        assertFalse(prefs.contains("APP_BLOCK_INTERNET_" + MAPS));
        prefs.edit().putBoolean("GLOBAL_BLOCK_INTERNET", false).commit();
        activity.mGlobalBlockInternetImage.performClick();
        assertTrue(prefs.getBoolean("APP_BLOCK_INTERNET_" + MAPS, false));
        // Blocking one app's internet writes its package name as true into the user_wifi, wifi and
        // other preference files.
        assertTrue(ctx.getSharedPreferences("user_wifi", Context.MODE_PRIVATE).getBoolean("com.example.maps", false));
        assertTrue(ctx.getSharedPreferences("wifi", Context.MODE_PRIVATE).getBoolean("com.example.maps", false));
        assertTrue(ctx.getSharedPreferences("other", Context.MODE_PRIVATE).getBoolean("com.example.maps", false));
        // Of the three clicks, only the accepted one triggers a blocker reload.
        assertEquals(1, reloads());
    }

    @Test
    public void allowingAndBlockingOneDestinationUpdatesRowFiltersAndSecurityDetail() throws Exception {
        prefs.edit().putBoolean("blockerEnabled", true).commit();
        subscribe(prefs);
        connect(MAPS, "com.example.maps", "ads.example.com", 443, false, 10);
        connect(MAPS, "com.example.maps", "cdn.example.com", 443, true, 0);
        ShadowVpnService.setPrepareResult(null); // the user approved the VPN
        // Creating the blocker gives filter() a live service whose in-memory rules the toggles
        // update.
        BlockerService blocker = Robolectric.buildService(BlockerService.class).create().get();
        SecurityDetailActivity detail = SecurityTest.detail("com.example.maps");
        // The click starts AppConnectionsActivity; that intent is taken from the queue and used to
        // build the activity.
        detail.connectionsRL.performClick();
        Intent intent = shadowOf((Application) ctx).getNextStartedActivity();
        AppConnectionsActivity activity = Robolectric.buildActivity(AppConnectionsActivity.class, intent).setup().get();
        waitFor(() -> activity.mAppConnectionsListView.getExpandableListAdapter() != null);
        ExpandableListAdapter adapter = activity.mAppConnectionsListView.getExpandableListAdapter();
        assertEquals("Advertising: ads.example.com/1 | Connections Allowed: cdn.example.com/0", groups(adapter));
        reloads();

        // getChildView builds a fresh row for the first child of group 0, the blocked ads host,
        // and clicking its button allows the host.
        ImageButton status = adapter.getChildView(0, 0, false, null, activity.mAppConnectionsListView).findViewById(R.id.imageButton_urlStatus);
        status.performClick();
        assertEquals(1, access(MAPS, "ads.example.com", "allowed"));
        // Allowing the host changes the app's level to CUSTOM and keeps its previous STANDARD
        // level under the RECENT key.
        assertEquals(-1, access(MAPS, "ads.example.com", "block"));
        assertEquals(12, access(MAPS, "ads.example.com", "custom_flag"));
        assertTrue(prefs.getBoolean("CUSTOM_URL_AVAILABLE", false));
        assertEquals("CUSTOM", prefs.getString("APP_PROTECTION_LEVEL_" + MAPS, null));
        assertEquals("STANDARD", prefs.getString("RECENT_APP_LEVEL_PROTECTION" + MAPS, null));
        assertEquals(1, reloads());
        // The blocker applies the change asynchronously; FALSE for the host means it is now
        // allowed for this app.
        waitFor(() -> Boolean.FALSE.equals(filter(blocker, "ads.example.com")));
        waitFor(() -> "CUSTOM".equals(detail.mSelectedAppRule.app_level_protection));
        // The row is built again after the change, so its icon reflects the new allowed state.
        status = adapter.getChildView(0, 0, false, null, activity.mAppConnectionsListView).findViewById(R.id.imageButton_urlStatus);
        assertEquals(R.drawable.ic_liveview_url_allowed, shadowOf(status.getBackground()).getCreatedFromResId());

        // The child of group 1 is the allowed cdn host; clicking it blocks the host, and the
        // filter turns TRUE.
        adapter.getChildView(1, 0, false, null, activity.mAppConnectionsListView).findViewById(R.id.imageButton_urlStatus).performClick();
        assertEquals(0, access(MAPS, "cdn.example.com", "allowed"));
        assertEquals(1, access(MAPS, "cdn.example.com", "block"));
        waitFor(() -> Boolean.TRUE.equals(filter(blocker, "cdn.example.com")));
    }

    /** The blocker's in-memory decision for the Maps uid, IPv4 TCP port 443, and host (null: none). */
    private static Boolean filter(BlockerService blocker, String host) {
        // Idling the DNS looper applies pending rule updates. The key puts the IP version at bit
        // 40, the protocol at bit 32, the port at bit 16 (443 << 16 = 29,032,448) and the uid in
        // the low bits, which it fills without overlap only when it fits in 16 bits.
        shadowOf(blocker.dnsLooper).idle();
        long key = (4L << 40) | (6L << 32) | (443L << 16) | MAPS;
        // Reads under the map's own lock, so it does not race the blocker's threads while they
        // update it.
        synchronized (blocker.mapUidIPFilters) {
            Map<String, Boolean> map = blocker.mapUidIPFilters.get(key);
            return map == null ? null : map.get(host);
        }
    }

    @Test
    public void permissionScreensListRequestedAndGroupGrantedPermissions() throws Exception {
        // Only CAMERA and INTERNET are registered with labels and protection levels; the other
        // requested permissions are unknown to the package manager.
        permission(Manifest.permission.CAMERA, "take pictures", PermissionInfo.PROTECTION_DANGEROUS);
        permission(Manifest.permission.INTERNET, "have full network access", PermissionInfo.PROTECTION_NORMAL);
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.cam";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.uid = 10103;
        // Five permissions are requested; the flags mark only CAMERA and ACCESS_FINE_LOCATION as
        // granted.
        info.requestedPermissions = new String[]{Manifest.permission.INTERNET, "com.example.cam.OWN",
                Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS};
        int granted = PackageInfo.REQUESTED_PERMISSION_GRANTED;
        info.requestedPermissionsFlags = new int[]{0, 0, granted, granted, 0};
        shadowOf(ctx.getPackageManager()).installPackage(info);

        AppPermissionsActivity requested = Robolectric.buildActivity(AppPermissionsActivity.class,
                new Intent().putExtra("packageName", "com.example.cam")).setup().get();
        ExpandableListAdapter list = requested.mPermissionELView.getExpandableListAdapter();
        StringBuilder names = new StringBuilder();
        // Collects each group's permission name; registered permissions appear as title-cased
        // labels and unknown ones under their raw names.
        for (int g = 0; g < list.getGroupCount(); g++) names.append(((AppPermissionsModel) list.getGroup(g)).getPermissionName()).append(";");
        // dangerous first, then those the system does not know (level 5), then normal
        assertEquals("Take Pictures;Read Your Contacts;com.example.cam.OWN;android.permission.ACCESS_FINE_LOCATION;Have Full Network Access;",
                names.toString());

        // This screen groups granted permissions by feature; the text is also passed as the
        // assertion message so a failure shows it in full.
        AppFreemiumPermissionsActivity grantedScreen = Robolectric.buildActivity(AppFreemiumPermissionsActivity.class,
                new Intent().putExtra("packageName", "com.example.cam")).setup().get();
        String text = groups(grantedScreen.mAppConnectionsListView.getExpandableListAdapter());
        assertTrue(text, text.startsWith("Track your location: Approximate location Precise location | Access Location:"));
        assertTrue(text, text.contains("Take Pictures And Videos: Allows to click pictures Allows an capture video."));
        assertFalse(text, text.contains("Contacts") || text.contains("Internet"));
    }

    /**
     * Registers a permission owned by the android package with the given label and protection
     * level, so the screens can look it up.
     */
    private void permission(String name, String label, int level) {
        PermissionInfo permission = new PermissionInfo();
        permission.name = name;
        permission.packageName = "android";
        permission.nonLocalizedLabel = label;
        permission.protectionLevel = level;
        shadowOf(ctx.getPackageManager()).addPermissionInfo(permission);
    }
}
