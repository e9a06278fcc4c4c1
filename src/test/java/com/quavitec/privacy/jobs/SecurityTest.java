/*
 * Robolectric tests that register fake packages in the shadow package manager, seed the default
 * preferences and the connection database, then drive the security tab, the security detail screen
 * and the customized settings screens. Each test then checks the preferences, access rows, started
 * activities and services, and row icons that result. connect and access write and read access
 * rows through DatabaseHelper. reloads drains the started-service queue, so calling it once before
 * an action makes the next call count only that action's reload requests. waitFor pumps the main
 * looper while background threads finish, so tests call installApps before building any screen and
 * then wait on loaded state.
 */
package com.quavitec.privacy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.quavitec.intelligent.privacy.sentinel.utils.blanket.IntentHelper;
import com.quavitec.privacy.AppTest;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.AppConnectionsActivity;
import com.quavitec.privacy.activities.AppFreemiumPermissionsActivity;
import com.quavitec.privacy.activities.AppPermissionsActivity;
import com.quavitec.privacy.activities.DataAndFirewallScreenActivity;
import com.quavitec.privacy.activities.SecurityDetailActivity;
import com.quavitec.privacy.activities.SecurityTabMenuSettingsActivity;
import com.quavitec.privacy.fragments.CustomizedAppSettingsFragment;
import com.quavitec.privacy.fragments.CustomizedURLSettingsFragment;
import com.quavitec.privacy.fragments.SecurityTabFragment;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.models.blocker.Packet;
import com.quavitec.privacy.services.BlockerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** C4 security tab, C5 security detail, C6 customized app and URL settings. */
public class SecurityTest extends AppTest {
    /**
     * Used as each fake package's uid, as the uid in logged packets, and as the suffix of
     * uid-keyed preference keys such as "APP_PROTECTION_LEVEL_" + uid.
     */
    static final int MAPS = 10101, CHAT = 10102;
    final Context ctx = ApplicationProvider.getApplicationContext();
    /**
     * Default preferences that tests seed before building a screen; commit() is used throughout so
     * values are written before the next step reads them.
     */
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

    /** Maps (location granted, a launcher activity) and Chat, both asking for INTERNET; the system settings app. */
    static void installApps() throws Exception {
        // Only Maps has fine location granted, which the tab shows as the location-on icon; Chat
        // gets location-off.
        install("com.example.maps", "Maps", MAPS, Manifest.permission.INTERNET, Manifest.permission.ACCESS_FINE_LOCATION);
        install("com.example.chat", "Chat", CHAT, Manifest.permission.INTERNET);
        // The launcher filter lets the detail screen's launcher resolve Maps' Main activity; the
        // settings filter with scheme "package" lets an application-details intent carrying a
        // "package:" URI resolve.
        activity(new ComponentName("com.example.maps", "com.example.maps.Main"), Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER, null);
        activity(new ComponentName("com.android.settings", "com.android.settings.AppDetails"),
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Intent.CATEGORY_DEFAULT, "package");
    }

    /**
     * Builds a PackageInfo whose requested permissions are all marked granted and whose uid ties
     * the package to the uid-keyed preferences and access rows.
     */
    static void install(String pkg, String label, int uid, String... granted) {
        Context ctx = ApplicationProvider.getApplicationContext();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        info.requestedPermissions = granted;
        // The flags array must be as long as requestedPermissions; every entry is filled with
        // GRANTED.
        info.requestedPermissionsFlags = new int[granted.length];
        Arrays.fill(info.requestedPermissionsFlags, PackageInfo.REQUESTED_PERMISSION_GRANTED);
        shadowOf(ctx.getPackageManager()).installPackage(info);
    }

    /**
     * Registers an activity with one filter made of action and category, plus a data scheme only
     * when scheme is non-null (null for the launcher entry).
     */
    static void activity(ComponentName name, String action, String category, String scheme) throws Exception {
        Context ctx = ApplicationProvider.getApplicationContext();
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        if (scheme != null) filter.addDataScheme(scheme);
        // The activity is added before its filter so the filter has a registered component to
        // attach to.
        shadowOf(ctx.getPackageManager()).addActivityIfNotPresent(name);
        shadowOf(ctx.getPackageManager()).addIntentFilterForActivity(name, filter);
    }

    /** One connection as the blocker logs it (BlockerService.LogHandler -> DatabaseHelper.updateAccess). */
    static void connect(int uid, String pkg, String host, int port, boolean allowed, int protectionFlag) {
        // A fixed IPv4 (version 4) TCP (protocol 6) packet; the host name is passed separately and
        // is what access later finds in the daddr column.
        Packet packet = new Packet();
        packet.time = System.currentTimeMillis();
        packet.version = 4;
        packet.protocol = 6;
        packet.daddr = "203.0.113.7";
        packet.dport = port;
        packet.uid = uid;
        packet.allowed = allowed;
        packet.packageName = pkg;
        packet.protectionFlagValue = protectionFlag;
        DatabaseHelper.getInstance(ApplicationProvider.getApplicationContext()).updateAccess(packet, host, pkg);
    }

    /** A column of the uid's access row for host, -99 when there is none. */
    static int access(int uid, String host, String column) {
        // Try-with-resources closes the cursor on every return path, and the first row whose daddr
        // equals host wins.
        try (Cursor cursor = DatabaseHelper.getInstance(ApplicationProvider.getApplicationContext()).getAccess(uid)) {
            while (cursor.moveToNext()) {
                if (host.equals(cursor.getString(cursor.getColumnIndex("daddr"))))
                    return cursor.getInt(cursor.getColumnIndex(column));
            }
        }
        // -99 cannot be confused with the 0 and 1 flag values the tests compare against.
        return -99;
    }

    static void subscribe(SharedPreferences prefs) {
        // These three keys turn on subscriber features: before this call the protection icon opens
        // no dialog, after it the icon opens one.
        prefs.edit().putBoolean("Device_is_not_valid", false).putString("devicePhase", "trial")
                .putString("SubscriptionType", "Device lifetime").commit();
    }

    /** Blocker reload requests started since the last call. */
    static int reloads() {
        // Each call consumes every queued started service, counting only reload commands, so other
        // commands are dropped too.
        int count = 0;
        Intent intent;
        while ((intent = shadowOf((Application) ApplicationProvider.getApplicationContext()).getNextStartedService()) != null) {
            if (BlockerService.Command.reload.equals(intent.getSerializableExtra(BlockerService.EXTRA_COMMAND))) count++;
        }
        return count;
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds, each advancing the main looper 50 ms of virtual time and sleeping 10
        // ms of real time so background threads can progress.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // Fails the test if the condition is still false after the last round.
        assertTrue(done.getAsBoolean());
    }

    static int drawableOf(ImageView view) {
        // Returns the resource id the drawable was created from, so it can be compared with
        // R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        // Returns the first fragment of the type in the support fragment manager, or null if none;
        // isInstance makes the unchecked cast hold.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return (T) f;
        return null;
    }

    /** DataAndFirewallScreenActivity opened on its security tab, once the tab's list has loaded. */
    private SecurityTabFragment securityTab() throws Exception {
        // setup() runs the activity through create, start and resume.
        SecurityTabFragment tab = fragment(Robolectric.buildActivity(DataAndFirewallScreenActivity.class,
                new Intent(ctx, DataAndFirewallScreenActivity.class).putExtra("privacyProfile", "toPrivacyProfile")).setup().get(),
                SecurityTabFragment.class);
        // A non-null adapter with menu touch re-enabled is treated as the end of the tab's load.
        waitFor(() -> tab.mManageSecurityAdapter != null && !tab.disableMenuTouch);
        // Explicit measure and layout make the RecyclerView bind rows; the 1000 by 2000 box fits
        // both rows, so getChildAt(0) and (1) are non-null.
        tab.mApplicationsRecyclerView.measure(0, 0);
        tab.mApplicationsRecyclerView.layout(0, 0, 1000, 2000);
        return tab;
    }

    @Test
    public void securityTabListsAppsWithTheirIconsAndSearchNarrowsIt() throws Exception {
        installApps();
        // Chat is stored as CUSTOM with a recent level of ADVANCED and shows the full shield; Maps
        // has no stored level and shows the half shield.
        prefs.edit().putString("APP_PROTECTION_LEVEL_" + CHAT, "CUSTOM")
                .putString("RECENT_APP_LEVEL_PROTECTION" + CHAT, "ADVANCED").commit();
        SecurityTabFragment tab = securityTab();
        RecyclerView list = tab.mApplicationsRecyclerView;
        assertEquals(2, list.getAdapter().getItemCount());
        // Chat is child 0 and Maps child 1, as the label assertion confirms for Chat.
        View chat = list.getChildAt(0), maps = list.getChildAt(1);
        assertEquals("Chat", ((TextView) chat.findViewById(R.id.text_appName)).getText().toString());
        assertEquals(R.drawable.ic_shield_black_24dp, drawableOf(chat.findViewById(R.id.image_appProtectionLevel)));
        assertEquals(R.drawable.ic_shield_half_full_black_24dp, drawableOf(maps.findViewById(R.id.image_appProtectionLevel)));
        assertEquals(R.drawable.ic_location_off, drawableOf(chat.findViewById(R.id.image_appLocationEnabled)));
        assertEquals(R.drawable.ic_location_on, drawableOf(maps.findViewById(R.id.image_appLocationEnabled)));

        // The permission icon and the row itself each start an activity, the row also stores the
        // clicked Rule under "selectedRule".
        maps.findViewById(R.id.image_appPermission).performClick();
        Intent permissions = shadowOf((Application) ctx).getNextStartedActivity();
        assertEquals(AppPermissionsActivity.class.getName(), permissions.getComponent().getClassName());
        assertEquals("com.example.maps", permissions.getStringExtra("packageName"));
        maps.performClick();
        assertEquals(SecurityDetailActivity.class.getName(), shadowOf((Application) ctx).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Maps", ((Rule) IntentHelper.getObjectForKey("selectedRule")).name);

        // "MA" keeps Maps but not Chat; "Maps" contains "Ma", not "MA", so the match ignores case.
        tab.mSearchView.setQuery("MA", false);
        // Polled because the filtered count may be applied after setQuery returns.
        waitFor(() -> tab.mManageSecurityAdapter.getItemCount() == 1);
        assertEquals("Maps", tab.mManageSecurityAdapter.mApplicationsList.get(0).name);
    }

    @Test
    public void globalProtectionDialogIsForSubscribersAndRewritesTheRulesOfNonCustomApps() throws Exception {
        installApps();
        // The blocker is enabled so a level change asks for a reload; Chat is CUSTOM to check that
        // the global rewrite skips it.
        prefs.edit().putBoolean("blockerEnabled", true).putString("APP_PROTECTION_LEVEL_" + CHAT, "CUSTOM").commit();
        // An allowed connection to tracker.example.com gives Maps an access row for the rewrite to
        // change.
        connect(MAPS, "com.example.maps", "tracker.example.com", 443, true, 8);
        SecurityTabFragment tab = securityTab();

        // Before subscribe the click opens no dialog.
        tab.mProtectionLevelImageView.performClick();
        assertNull(ShadowDialog.getLatestDialog());
        subscribe(prefs);
        tab.mProtectionLevelImageView.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.radioBtnAdvancedProtection).performClick();
        // Drains earlier service starts so the count checked afterwards covers only the confirm
        // click.
        reloads();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's main-thread work, which queues the rewrite on the protection thread.
        shadowOf(Looper.getMainLooper()).idle();
        // the rules are rewritten on the protection thread: a task queued after the rewrite runs once it is done
        CountDownLatch rewritten = new CountDownLatch(1);
        new Handler(tab.protectionThread.getLooper()).post(rewritten::countDown);
        assertTrue(rewritten.await(10, TimeUnit.SECONDS));
        // Runs main-thread work posted back after the rewrite.
        shadowOf(Looper.getMainLooper()).idle();

        // Global, last-global and Maps levels all become ADVANCED, Chat stays CUSTOM, and Maps'
        // tracker row becomes blocked with one reload requested.
        assertEquals("ADVANCED", prefs.getString("PROTECTION_LEVEL", null));
        assertEquals("ADVANCED", prefs.getString("LAST_GLOBAL_PROTECTION_LEVEL", null));
        assertEquals("ADVANCED", prefs.getString("APP_PROTECTION_LEVEL_" + MAPS, null));
        assertEquals("CUSTOM", prefs.getString("APP_PROTECTION_LEVEL_" + CHAT, null));
        assertEquals(1, access(MAPS, "tracker.example.com", "block"));
        assertEquals(1, reloads());
        waitFor(() -> !tab.disableMenuTouch);
        // Layout again so the refreshed rows are rebound before reading Maps' icon in child 1.
        tab.mApplicationsRecyclerView.layout(0, 0, 1000, 2000);
        assertEquals(R.drawable.ic_shield_black_24dp,
                drawableOf(tab.mApplicationsRecyclerView.getChildAt(1).findViewById(R.id.image_appProtectionLevel)));
    }

    @Test
    public void bulkResetAfterCustomUrlRemovalClearsEveryAppsOverrides() throws Exception {
        installApps();
        // A blocked connection, then updateAccessReq with 1 on the same uid and host, gives Maps a
        // row that the reset must clear.
        connect(MAPS, "com.example.maps", "tracker.example.com", 443, false, 10);
        DatabaseHelper.getInstance(ctx).updateAccessReq(String.valueOf(MAPS), "tracker.example.com", 1);
        // Overrides are spread over both apps and the "wifi" preferences file, so the reset is
        // checked across all of them.
        prefs.edit().putString("APP_PROTECTION_LEVEL_" + MAPS, "CUSTOM").putString("RECENT_APP_LEVEL_PROTECTION" + MAPS, "NO")
                .putBoolean("APP_BLOCK_INTERNET_" + CHAT, true).commit();
        ctx.getSharedPreferences("wifi", Context.MODE_PRIVATE).edit().putBoolean("com.example.chat", true).commit();
        DataAndFirewallScreenActivity activity = (DataAndFirewallScreenActivity) securityTab().requireActivity();

        // The flag is read when the pager returns to the security tab, so the test leaves page 1
        // and comes back.
        prefs.edit().putBoolean("removeCustomURL", true).commit(); // as FirewallWorker writes it
        activity.mHomeScreenViewPager.setCurrentItem(0);
        activity.mHomeScreenViewPager.setCurrentItem(1);
        // 400 ms of virtual time lets delayed main-thread work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        // The flag is reset to false, and every seeded override key is removed.
        assertFalse(prefs.getBoolean("removeCustomURL", true));
        assertFalse(prefs.contains("APP_PROTECTION_LEVEL_" + MAPS));
        assertFalse(prefs.contains("RECENT_APP_LEVEL_PROTECTION" + MAPS));
        assertFalse(prefs.contains("APP_BLOCK_INTERNET_" + CHAT));
        assertFalse(ctx.getSharedPreferences("wifi", Context.MODE_PRIVATE).contains("com.example.chat"));
        // The database reset runs off the main thread, so it is polled; allowed is checked once
        // custom_flag is back to 0.
        waitFor(() -> access(MAPS, "tracker.example.com", "custom_flag") == 0);
        assertEquals(0, access(MAPS, "tracker.example.com", "allowed"));
    }

    /** SecurityDetailActivity for pkg, handed its rule and list as SecurityTabAdapter does. */
    static SecurityDetailActivity detail(String pkg) {
        Context ctx = ApplicationProvider.getApplicationContext();
        // The rule list is built directly from the installed packages, without the tab screen.
        List<Rule> rules = Rule.getRules(false, ctx, false);
        // If no rule matches pkg, "selectedRule" is left as it was.
        for (Rule rule : rules) if (rule.info.packageName.equals(pkg)) IntentHelper.addObjectForKey(rule, "selectedRule");
        IntentHelper.addObjectForKey(rules, "rulesList");
        return Robolectric.buildActivity(SecurityDetailActivity.class,
                new Intent(ctx, SecurityDetailActivity.class)).setup().get();
    }

    @Test
    public void securityDetailStoresACustomLevelAndOpensTheAppScreens() throws Exception {
        installApps();
        prefs.edit().putBoolean("blockerEnabled", true).commit();
        connect(MAPS, "com.example.maps", "tracker.example.com", 443, true, 8);
        SecurityDetailActivity activity = detail("com.example.maps");
        // An app with no stored level starts with the radio group at position 1.
        assertEquals(1, activity.radioRealButtonGroup.getPosition());
        // Drains earlier service starts so the next reloads() counts only the radio click.
        reloads();

        // Picking advanced stores it as Maps' recent level, marks Maps CUSTOM and user-updated,
        // and asks one reload; the block on the access row lands asynchronously.
        activity.radioBtnAdvancedProtection.performClick();
        assertEquals("ADVANCED", prefs.getString("RECENT_APP_LEVEL_PROTECTION" + MAPS, null));
        assertEquals("CUSTOM", prefs.getString("APP_PROTECTION_LEVEL_" + MAPS, null));
        assertTrue(prefs.getBoolean("USER_UPDATED_RULE_" + MAPS, false));
        assertEquals(1, reloads());
        waitFor(() -> access(MAPS, "tracker.example.com", "block") == 1);

        Application app = (Application) ctx;
        // The settings intent carries a "package:" URI, which resolves against the settings
        // activity registered by installApps.
        activity.mAppSettingsImageView.performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.example.maps", settings.getDataString());
        // The launcher resolves to the Main activity registered by installApps for Maps.
        activity.appLauncher.performClick();
        assertEquals("com.example.maps.Main", shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The connections screen receives the uid as "selectedAppUID".
        activity.connectionsRL.performClick();
        Intent connections = shadowOf(app).getNextStartedActivity();
        assertEquals(AppConnectionsActivity.class.getName(), connections.getComponent().getClassName());
        assertEquals(MAPS, connections.getIntExtra("selectedAppUID", 0));
        // With no subscription set, the permissions row opens the freemium permissions screen.
        activity.permissionsRL.performClick();
        Intent permissions = shadowOf(app).getNextStartedActivity();
        assertEquals(AppFreemiumPermissionsActivity.class.getName(), permissions.getComponent().getClassName());
        assertEquals("com.example.maps", permissions.getStringExtra("packageName"));
    }

    @Test
    public void securityDetailKeepsTheLevelOfAnAppWithBlockedInternet() throws Exception {
        installApps();
        // With internet blocked for Maps, a level change is refused with a toast and no level keys
        // are written.
        prefs.edit().putBoolean("APP_BLOCK_INTERNET_" + MAPS, true).commit();
        SecurityDetailActivity activity = detail("com.example.maps");
        activity.radioBtnNoProtection.performClick();
        assertEquals(ctx.getString(R.string.protection_setting_change_not_allowed_for_app_message), ShadowToast.getTextOfLatestToast());
        assertFalse(prefs.contains("RECENT_APP_LEVEL_PROTECTION" + MAPS));
        assertFalse(prefs.contains("APP_PROTECTION_LEVEL_" + MAPS));
    }

    @Test
    public void customizedSettingsRemoveAnAppsOverridesAndACustomUrl() throws Exception {
        installApps();
        prefs.edit().putBoolean("blockerEnabled", true).commit();
        // Chat: internet blocked for the app; Maps: one destination allowed by hand (as SelectedAppConnectionsAdapter does)
        prefs.edit().putBoolean("APP_BLOCK_INTERNET_" + CHAT, true).commit();
        ctx.getSharedPreferences("wifi", Context.MODE_PRIVATE).edit().putBoolean("com.example.chat", true).commit();
        // A blocked connection, then updateAccessReq with 1 on the same uid and host, gives Maps a
        // hand-set destination override.
        connect(MAPS, "com.example.maps", "tracker.example.com", 443, false, 10);
        DatabaseHelper.getInstance(ctx).updateAccessReq(String.valueOf(MAPS), "tracker.example.com", 1);
        // The general CUSTOM_URL_AVAILABLE flag plus a per-host key made by appending the host
        // mark tracker.example.com as a custom URL.
        prefs.edit().putString("APP_PROTECTION_LEVEL_" + MAPS, "CUSTOM").putBoolean("CUSTOM_URL_AVAILABLE", true)
                .putString("CUSTOM_URL_AVAILABLEtracker.example.com", "CUSTOM").commit();
        SecurityTabMenuSettingsActivity activity = Robolectric.buildActivity(SecurityTabMenuSettingsActivity.class).setup().get();

        CustomizedAppSettingsFragment apps = fragment(activity, CustomizedAppSettingsFragment.class);
        RecyclerView appList = apps.mCustomAppsRecyclerView;
        waitFor(() -> appList.getAdapter() != null);
        appList.measure(0, 0);
        appList.layout(0, 0, 1000, 2000);
        // Both apps are listed: Chat for its internet block, Maps for its CUSTOM level.
        assertEquals(2, appList.getAdapter().getItemCount());
        reloads();
        // Deleting Chat clears both its internet-block keys and asks one reload; reloads() above
        // drained earlier starts.
        appList.getChildAt(0).findViewById(R.id.imageButton_delete).performClick(); // Chat
        assertEquals(1, appList.getAdapter().getItemCount());
        assertFalse(prefs.contains("APP_BLOCK_INTERNET_" + CHAT));
        assertFalse(ctx.getSharedPreferences("wifi", Context.MODE_PRIVATE).contains("com.example.chat"));
        assertEquals(1, reloads());

        // Page 1 holds the URL fragment, polled until its adapter shows the single host group.
        activity.mCustomizedSettingsViewPager.setCurrentItem(1);
        CustomizedURLSettingsFragment urls = fragment(activity, CustomizedURLSettingsFragment.class);
        ExpandableListView urlList = urls.mCustomUrlsListView;
        waitFor(() -> urlList.getExpandableListAdapter() != null && urlList.getExpandableListAdapter().getGroupCount() == 1);
        // The row is built directly from the adapter, so the list needs no layout.
        View row = urlList.getExpandableListAdapter().getChildView(0, 0, true, null, urlList);
        assertEquals("tracker.example.com", ((TextView) row.findViewById(R.id.text_url)).getText().toString());
        // Removing the only custom URL resets its access row, Maps' CUSTOM level and both URL
        // keys, then the list empties and the empty text shows.
        row.findViewById(R.id.imageButton_delete).performClick();
        assertEquals(0, access(MAPS, "tracker.example.com", "custom_flag"));
        assertEquals(0, access(MAPS, "tracker.example.com", "allowed"));
        assertFalse(prefs.contains("APP_PROTECTION_LEVEL_" + MAPS));
        assertFalse(prefs.contains("CUSTOM_URL_AVAILABLEtracker.example.com"));
        assertFalse(prefs.contains("CUSTOM_URL_AVAILABLE"));
        waitFor(() -> urlList.getExpandableListAdapter().getGroupCount() == 0);
        assertEquals(View.VISIBLE, urls.mEmptyTextView.getVisibility());
    }
}
