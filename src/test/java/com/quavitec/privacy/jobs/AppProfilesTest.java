/*
 * Tests how the profile database is seeded on first run and what the commands of
 * AppProfileJobIntentService do. setUp installs four packages with fixed uids 10001 to 10004,
 * turns the blocker on and opens the profile database, which must queue the seeding job. It then
 * runs that job by hand and waits for the AppSentry bootstrap scan. Only after all that does it
 * register for EventBus, so the events list holds just what each test triggers. Tests send
 * commands through run(), which calls onHandleWork on the calling thread and then drains the main
 * looper. They then read back rule and category rows, per-uid preference keys such as
 * APP_PROTECTION_LEVEL_10002, the started BlockerService reloads and the collected event strings.
 */
package com.quavitec.privacy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.j256.ormlite.dao.Dao;
import com.quavitec.intelligent.privacy.sentinel.enums.appcategory.PreserveIndicator;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileRuleStatus;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileUser;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.AppCategory;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.AppSentryDetectionEngines;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.Outcome;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.events.AppProfileServiceProfileProcessedEvent;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appcategory.AppByOsCategory;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayControlCenter;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileRule;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileVersionMeta;
import com.quavitec.intelligent.privacy.sentinel.services.AppProfileInitializeDbJobIntentService;
import com.quavitec.privacy.AppTest;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.ApplyProfileWithAnimationActivity;
import com.quavitec.privacy.activities.PrimaryScreenActivity;
import com.quavitec.privacy.enums.datasaver.UserDataSaverRuleStatus;
import com.quavitec.privacy.events.AppProfileServiceToMySettingsEvent;
import com.quavitec.privacy.events.AppProfileServiceToUIControllersEvent;
import com.quavitec.privacy.events.VipNavigationEvent;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.models.datasaver.UserDataSaverPreferencesEntity;
import com.quavitec.privacy.services.AppProfileJobIntentService;
import com.quavitec.privacy.services.BlockerService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** E1 profile database seeded at first run, E2 AppProfileJobIntentService commands. */
public class AppProfilesTest extends AppTest {

    /**
     * Two system and two non-system packages. setUp gives them uids 10001 to 10004 in this order,
     * and the preference keys end in those uids.
     */
    static final String CHROME = "com.android.chrome", WHATSAPP = "com.whatsapp",
            FACEBOOK = "com.facebook.katana", TRACKER = "com.example.tracker";

    final Application app = ApplicationProvider.getApplicationContext();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Receives the text of every subscribed event, in the order the events were posted. Tests
     * compare both its exact contents and its positions.
     */
    final List<String> events = new ArrayList<>();
    AppProfileDatabaseHelper profiles;

    @Subscribe
    public void on(AppProfileServiceToUIControllersEvent e) { events.add(e.message); }

    /**
     * The event text is trimmed here, while the progress TextView on the apply screen keeps its
     * leading newline. That is why the screen assertion expects "\nApplying profile…" but the list
     * holds the text without it.
     */
    @Subscribe
    public void on(AppProfileServiceProfileProcessedEvent e) { events.add(e.text.trim()); }

    @Subscribe
    public void on(AdapterToFragmentEvent e) { events.add(e.message); }

    @Subscribe
    public void on(AppProfileServiceToMySettingsEvent e) { events.add(e.message); }

    /**
     * Stored as "<frame> <loadItems>", for example "RELOAD_CHILD true".
     */
    @Subscribe
    public void on(VipNavigationEvent e) { events.add(e.getVipFrame() + " " + e.isLoadItems()); }

    /**
     * The label goes into applicationInfo.name rather than nonLocalizedLabel. The uid chosen here
     * is the suffix of the app's per-uid preference keys, and system sets FLAG_SYSTEM.
     */
    void install(String packageName, String label, int uid, boolean system, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.name = label;
        info.applicationInfo.uid = uid;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        info.requestedPermissions = permissions;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * The packages must be installed before the profile database is first opened: the seeding test
     * expects exactly these four rule rows, in install order.
     */
    @Before
    public void setUp() throws Exception {
        install(CHROME, "Chrome", 10001, true, Manifest.permission.INTERNET);
        install(WHATSAPP, "WhatsApp", 10002, true, Manifest.permission.INTERNET);
        install(FACEBOOK, "Facebook", 10003, false, Manifest.permission.INTERNET);
        install(TRACKER, "Tracker", 10004, false, Manifest.permission.INTERNET);
        prefs.edit().putBoolean("blockerEnabled", true).apply();
        // the first opening of the profile database queues the seeding job
        profiles = AppProfileDatabaseHelper.getHelper(app);
        // The query makes the helper actually open its database. That opening is what queues the
        // seeding job.
        profiles.getAppProfileRuleDao().countOf();
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(AppProfileInitializeDbJobIntentService.JOB_ID));
        // Robolectric does not run JobScheduler jobs, so the seeding command is handed straight to
        // onHandleWork. It runs on the test thread before setUp continues.
        Robolectric.setupService(AppProfileInitializeDbJobIntentService.class)
                .onHandleWork(new Intent(app, AppProfileInitializeDbJobIntentService.class)
                        .putExtra("command", "initializeAppProfileDatabase"));
        // the first opening of the AppSentry database scans the apps on a worker, which posts events too
        AppSentryTest.bootstrap();
        EventBus.getDefault().register(this);
    }

    /**
     * packageName is null for commands that act on the whole profile. Draining the main looper
     * delivers main-thread posts, such as screen updates, before the test asserts.
     */
    void run(String command, String packageName) {
        Robolectric.setupService(AppProfileJobIntentService.class).onHandleWork(
                new Intent(app, AppProfileJobIntentService.class).putExtra("command", command)
                        .putExtra("packageName", packageName));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Blocker reloads asked for since the last call. */
    int reloads() {
        // Empties the whole started-service queue while counting. Each call therefore counts only
        // the starts since the previous call, and a call whose result is ignored just throws the
        // earlier starts away.
        int count = 0;
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (BlockerService.Command.reload.equals(i.getSerializableExtra(BlockerService.EXTRA_COMMAND))) count++;
        }
        return count;
    }

    /**
     * Returns the first matching rule, or null when the package has none.
     */
    AppProfileRule row(String packageName) throws Exception {
        return profiles.getAppProfileRuleDao().queryBuilder().where().eq("package_name", packageName).queryForFirst();
    }

    AppByOsCategory category(String packageName) throws Exception {
        return profiles.getAppByOsUserCategoryDao().queryBuilder().where().eq("package_name", packageName).queryForFirst();
    }

    /**
     * Throws NullPointerException if the package has no data-saver row, so callers use it only
     * where the apply step must have created one.
     */
    UserDataSaverRuleStatus dataSaver(String packageName) throws Exception {
        return DataSaverDatabaseHelper.getHelper(app).getUserDataSaverPreferencesEntityDao().queryBuilder()
                .where().eq("packageName", packageName).queryForFirst().getUserDataSaverRuleStatus();
    }

    /**
     * With updatedBy null, this only reads the row and may return null. Otherwise it creates or
     * updates the package's row as QUARANTINED and records who set it. For example, a row set by
     * "system" may be overwritten by a later apply, while one set by "user" is kept.
     */
    OverlayControlCenter overlay(String packageName, String updatedBy) throws Exception {
        Dao<OverlayControlCenter, Integer> dao = AppSentryDatabaseHelper.getHelper(app).getOverlayControlCenterDao();
        OverlayControlCenter record = dao.queryBuilder().where().eq("packageName", packageName).queryForFirst();
        if (updatedBy == null) return record;
        if (record == null) {
            record = new OverlayControlCenter();
            record.setPackageName(packageName);
        }
        record.setOutcome(Outcome.QUARANTINED);
        record.setUpdatedBy(updatedBy);
        dao.createOrUpdate(record);
        return record;
    }

    @Test
    public void firstOpeningSeedsVersionRulesAndResults() throws Exception {
        // Before any apply, the seed holds version "1.0.0", every rule is New and created by
        // System, and the results row counts 0 blocked apps.
        assertEquals("1.0.0", profiles.getAppProfileVersionMetaDao().queryForAll().get(0).getProfileVersion());
        List<String> packages = new ArrayList<>();
        for (AppProfileRule rule : profiles.getAppProfileRuleDao().queryForAll()) {
            packages.add(rule.getPackageName());
            assertEquals(ProfileRuleStatus.New, rule.getProfileRuleStatus());
            assertEquals(ProfileUser.System, rule.getCreatedBy());
        }
        // Shows that the seeded rules follow the order in which setUp installed the packages.
        assertEquals(Arrays.asList(CHROME, WHATSAPP, FACEBOOK, TRACKER), packages);
        assertEquals(0, profiles.getAppProfileApplyResultsDao().queryForAll().get(0).getBlockedInternetAppsCount());
    }

    @Test
    public void reApplyKeepsUserChoicesAndOnboardingResetOverridesThem() throws Exception {
        // the user let the tracker online, whitelisted Facebook, set WhatsApp's level, judged the tracker's overlay
        app.getSharedPreferences("user_wifi", 0).edit().putBoolean(TRACKER, false).apply();
        UserDataSaverPreferencesEntity mine = new UserDataSaverPreferencesEntity();
        mine.setPackageName(FACEBOOK);
        mine.setUserDataSaverRuleStatus(UserDataSaverRuleStatus.WHITELISTED_BY_USER);
        mine.setCreatedBy(ProfileUser.User);
        DataSaverDatabaseHelper.getHelper(app).getUserDataSaverPreferencesEntityDao().create(mine);
        prefs.edit().putString("APP_PROTECTION_LEVEL_10002", "CUSTOM").apply();
        overlay(WHATSAPP, "system");
        overlay(TRACKER, "user");

        // First phase: an apply that keeps the user's choices. Uid 10002's CUSTOM level, the user
        // whitelist on uid 10003 and the user-set overlay on uid 10004 must survive. The
        // system-set overlay on uid 10002 is replaced with ALLOWED.
        run("reApplyProfileWithNoOverride", null); // as FirewallJobIntentService sends it
        // The first package is installed as a system app, yet the profile gives it the Non_System
        // category, so the profile's category takes precedence over the package flag.
        assertEquals(AppCategory.Non_System, category(CHROME).getAppliedCategory()); // monitored: YES
        assertEquals("ADVANCED", prefs.getString("APP_PROTECTION_LEVEL_10001", ""));
        assertEquals(ProfileRuleStatus.InEffect, row(CHROME).getProfileRuleStatus());
        assertEquals(Outcome.ALLOWED, overlay(WHATSAPP, null).getOutcome());
        assertEquals(AppCategory.System, overlay(WHATSAPP, null).getAppCategory());
        assertEquals("CUSTOM", prefs.getString("APP_PROTECTION_LEVEL_10002", ""));
        assertEquals(UserDataSaverRuleStatus.WHITELISTED_BY_USER, dataSaver(FACEBOOK));
        // The tracker's block key is never written while its user_wifi entry says false, even
        // though its data-saver status becomes BLACKLISTED_BY_APP.
        assertFalse(prefs.contains("APP_BLOCK_INTERNET_10004"));
        assertEquals(UserDataSaverRuleStatus.BLACKLISTED_BY_APP, dataSaver(TRACKER));
        assertEquals(Outcome.QUARANTINED, overlay(TRACKER, null).getOutcome());
        // The apply is framed by events: "applyingProfileStarted" comes first, and
        // "applyingProfileCompleted" then "applyingProfileResultsReady" come last, with the
        // per-package progress messages in between.
        assertEquals("applyingProfileStarted", events.get(0));
        assertTrue(events.containsAll(Arrays.asList("csAppPackageAddedOrRemovedEvent", "Applying profile for package\n" + TRACKER)));
        assertEquals(Arrays.asList("applyingProfileCompleted", "applyingProfileResultsReady"),
                events.subList(events.size() - 2, events.size()));
        assertEquals(1, reloads());

        // onboarding: reset, then apply discarding the user's choices
        prefs.edit().putBoolean("GLOBAL_BLOCK_INTERNET", true).apply();
        // Second phase: the reset throws away every user choice. GLOBAL_BLOCK_INTERNET is cleared,
        // the mode becomes ESSENTIAL, the tracker is blocked and its user_wifi entry removed, uid
        // 10003 goes back to BLACKLISTED_BY_APP and uid 10002 to STANDARD.
        run("resetAndApplyProfileDiscardUserChanges", null);
        assertFalse(prefs.getBoolean("GLOBAL_BLOCK_INTERNET", true));
        assertEquals("ESSENTIAL", prefs.getString("userSelectedDataSaverMode", ""));
        assertTrue(prefs.getBoolean("APP_BLOCK_INTERNET_10004", false));
        assertFalse(app.getSharedPreferences("user_wifi", 0).contains(TRACKER));
        assertEquals(UserDataSaverRuleStatus.BLACKLISTED_BY_APP, dataSaver(FACEBOOK));
        assertEquals("STANDARD", prefs.getString("APP_PROTECTION_LEVEL_10002", ""));
        // After the reset, the tracker's overlay row carries the profile's MARKED_MALICIOUS type
        // and no outcome, so the user's QUARANTINED is gone.
        assertEquals(AppSentryDetectionEngines.MARKED_MALICIOUS, overlay(TRACKER, null).getOverlayType());
        assertNull(overlay(TRACKER, null).getOutcome());
        assertEquals(2, reloads()); // the reset's and the apply's
    }

    @Test
    public void applyProfileScreenAppliesOnlyNewRowsAndGoesHome() throws Exception {
        // Marking the first package's rule InEffect before applying shows that "applyProfile"
        // handles only rules still marked New.
        AppProfileRule chrome = row(CHROME);
        chrome.setProfileRuleStatus(ProfileRuleStatus.InEffect);
        profiles.getAppProfileRuleDao().update(chrome);
        Intent intent = new Intent(app, ApplyProfileWithAnimationActivity.class).putExtra("command", "applyProfile");
        ApplyProfileWithAnimationActivity screen =
                Robolectric.buildActivity(ApplyProfileWithAnimationActivity.class, intent).setup().get();
        // Building the screen must already have queued a job under id 2319. The test then runs the
        // same command itself, because Robolectric does not run queued jobs.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(2319));

        run("applyProfile", null);
        // The skipped package keeps the default STANDARD level and gets no category row, while the
        // tracker, uid 10004, receives the profile's ADVANCED level.
        assertEquals("STANDARD", prefs.getString("APP_PROTECTION_LEVEL_10001", "")); // default, not the profile's
        assertNull(category(CHROME));
        assertEquals("ADVANCED", prefs.getString("APP_PROTECTION_LEVEL_10004", ""));
        // The progress text shows only the last package applied. With labels Chrome, Facebook,
        // Tracker and WhatsApp, the last in label order is the WHATSAPP package.
        assertEquals("\nApplying profile for package\n" + WHATSAPP, // the last one, by label
                ((TextView) screen.findViewById(R.id.text_profileProgress)).getText().toString());
        // When the apply completes, the screen opens the home screen and finishes itself.
        assertEquals(PrimaryScreenActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertEquals(1, reloads());
    }

    @Test
    public void checkForLatestProfileReloadsANewerBundledDefinition() throws Exception {
        Dao<AppProfileVersionMeta, Integer> metaDao = profiles.getAppProfileVersionMetaDao();
        AppProfileVersionMeta meta = metaDao.queryForAll().get(0);
        // Lowering the stored version to 0.9.0 makes the bundled "1.0.0" count as newer, so the
        // check takes the update path.
        meta.setProfileVersion("0.9.0");
        metaDao.update(meta);
        run("checkForNewProfileFromMySettings", null);
        assertEquals(app.getString(R.string.applying_latest_app_profile_definition), events.get(0));
        Intent apply = shadowOf(app).getNextStartedActivity();
        assertEquals(ApplyProfileWithAnimationActivity.class.getName(), apply.getComponent().getClassName());
        assertEquals("resetAndApplyProfilePreserveUserChanges", apply.getStringExtra("command"));

        prefs.edit().putBoolean("GLOBAL_BLOCK_INTERNET", true).apply();
        int oldRuleId = row(TRACKER).getId();
        // Runs the command the check put on the started activity, in the same way the apply screen
        // would.
        run(apply.getStringExtra("command"), null);
        assertEquals("1.0.0", metaDao.queryForAll().get(0).getProfileVersion());
        // A larger id shows that the rules were deleted and inserted again, not updated in place.
        assertTrue(row(TRACKER).getId() > oldRuleId);
        assertEquals(ProfileRuleStatus.InEffect, row(TRACKER).getProfileRuleStatus());
        assertTrue(prefs.getBoolean("APP_BLOCK_INTERNET_10004", false));
        assertFalse(prefs.getBoolean("GLOBAL_BLOCK_INTERNET", true)); // cleared in ESSENTIAL mode
        assertEquals(1, reloads());

        // A second check now finds the stored version equal to the bundled one. It must post only
        // the "already have" message and start no screen.
        events.clear();
        run("checkForNewProfileFromMySettings", null);
        assertEquals(Arrays.asList(app.getString(R.string.already_have_latest_app_profile_definition)), events);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void firewallChangesReApplySystemAndBlockInternetRulesInEffect() throws Exception {
        // The full apply sets both block keys and categories first. The reloads() call then throws
        // away its BlockerService start, so the counts below cover only the two partial commands.
        run("reApplyProfileWithNoOverride", null);
        reloads();
        // leaving block-all and mark-all as the firewall does
        prefs.edit().remove("APP_BLOCK_INTERNET_10004").apply();
        // The "wifi" preferences are keyed by package name. Clearing them and removing the uid
        // 10004 block key undoes the profile's internet rule for the tracker.
        app.getSharedPreferences("wifi", 0).edit().clear().apply();
        AppByOsCategory chrome = category(CHROME);
        chrome.setAppliedCategory(AppCategory.System);
        profiles.getAppByOsUserCategoryDao().update(chrome);
        events.clear();

        // Each partial command restores only its own rule type, and each asks BlockerService for
        // exactly one reload.
        run("reApplyProfileRulesForBlockInternetByApp", null);
        assertTrue(prefs.getBoolean("APP_BLOCK_INTERNET_10004", false));
        assertTrue(app.getSharedPreferences("wifi", 0).getBoolean(TRACKER, false));
        assertEquals(1, reloads());
        run("reApplyProfileRulesForSystemApps", null);
        assertEquals(AppCategory.Non_System, category(CHROME).getAppliedCategory());
        assertEquals(1, reloads());
        // The system-apps command ends by posting a navigation event that asks for the child list
        // to reload, right after the completion message.
        assertEquals("applyingProfileCompleted", events.get(events.size() - 2));
        assertEquals("RELOAD_CHILD true", events.get(events.size() - 1));
    }

    @Test
    public void newlyInstalledPackageGetsItsProfileOrTheDefaultsAndAnOverlayRecord() throws Exception {
        // This package requests the overlay permission but has no rule in the seeded profile, so
        // it takes the default path below.
        install("com.example.launcher", "Launcher", 10005, false, Manifest.permission.INTERNET,
                Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.PACKAGE_USAGE_STATS);
        // Only the named package is applied: its rule becomes InEffect, while the tracker's rule
        // stays New. The event list holds exactly the add event, the progress message and the
        // completion, without the start and results events of a full apply.
        run("applyAppProfileForNewlyInstalledPackage", FACEBOOK); // as BlockerService sends it
        assertEquals(ProfileRuleStatus.InEffect, row(FACEBOOK).getProfileRuleStatus());
        assertEquals(ProfileRuleStatus.New, row(TRACKER).getProfileRuleStatus());
        assertEquals("ADVANCED", prefs.getString("APP_PROTECTION_LEVEL_10003", ""));
        assertEquals(UserDataSaverRuleStatus.BLACKLISTED_BY_APP, dataSaver(FACEBOOK));
        assertEquals(Arrays.asList("csAppPackageAddedOrRemovedEvent", "Applying profile for package\n" + FACEBOOK,
                "applyingProfileCompleted"), events);

        // no profile for this one: the defaults, and its overlay use is put in quarantine
        run("applyAppProfileForNewlyInstalledPackage", "com.example.launcher");
        // With no rule, the package gets WHITELISTED_BY_APP and STANDARD. Because it requests
        // SYSTEM_ALERT_WINDOW, it also gets a QUARANTINED overlay row of that type.
        assertEquals(UserDataSaverRuleStatus.WHITELISTED_BY_APP, dataSaver("com.example.launcher"));
        assertEquals("STANDARD", prefs.getString("APP_PROTECTION_LEVEL_10005", ""));
        OverlayControlCenter record = overlay("com.example.launcher", null);
        assertEquals(Outcome.QUARANTINED, record.getOutcome());
        assertEquals(AppSentryDetectionEngines.SYSTEM_ALERT_WINDOW, record.getOverlayType());
        // No reloads() call happens earlier in this test, so the 0 covers both runs: applying to
        // one new package never restarts the blocker.
        assertEquals(0, reloads());
    }

    @Test
    public void trustedAppKeepsTheUsersChoiceWhenTheProfileIsApplied() throws Exception {
        // Sent with a "system" extra of true. The resulting category row is marked PERMANENT and
        // modified by User, and the later full apply keeps its System category because of that.
        Robolectric.setupService(AppProfileJobIntentService.class).onHandleWork(
                new Intent(app, AppProfileJobIntentService.class).putExtra("command", "trustThisApp")
                        .putExtra("packageName", CHROME).putExtra("system", true));
        AppByOsCategory chrome = category(CHROME);
        assertEquals(AppCategory.System, chrome.getAppliedCategory());
        assertEquals(PreserveIndicator.PERMANENT, chrome.getPreserveIndicator());
        assertEquals(ProfileUser.User, chrome.getLastModifier());
        run("reApplyProfileWithNoOverride", null);
        assertEquals(AppCategory.System, category(CHROME).getAppliedCategory());
    }
}
