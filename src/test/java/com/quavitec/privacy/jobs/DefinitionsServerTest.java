/*
 * Robolectric tests that start a stub server, seed the profile database, then drive the settings
 * screen to check that tracker and profile definitions are downloaded, stored and applied, and
 * that a package scan uploads an inventory. Robolectric records started services instead of
 * running them. Each test therefore clicks a control, takes the recorded intent through started(),
 * and runs that service's handler by hand on the test thread. Results are read back from shared
 * preferences, files in the app's files directory, the profile database and the stub server's last
 * upload.
 */
package com.quavitec.privacy.jobs;

import static com.quavitec.privacy.jobs.LicenceServerTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.services.AppProfileInitializeDbJobIntentService;
import com.quavitec.privacy.AppTest;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.ApplyProfileWithAnimationActivity;
import com.quavitec.privacy.activities.FreemiumMySettingsActivity;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.services.AppProfileJobIntentService;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.services.PackageScannerService;
import com.quavitec.privacy.services.RemoteProfileDefinitionService;
import com.quavitec.privacy.services.RemoteTrackerDefinitionService;
import com.quavitec.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

/** A7 manual tracker and profile refresh, E4 definitions downloaded, loaded and applied, E5 inventory upload. */
@Config(shadows = {LicenceServerTest.PlayServicesAdId.class, LicenceServerTest.AndroidRetrofit.class})
public class DefinitionsServerTest extends AppTest {

    // Both fields are read by the assertions: the app writes its flags and per-uid settings into
    // these default shared preferences.
    private final Application app = ApplicationProvider.getApplicationContext();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // The handle is kept so inventoryReachesTheServer can read the body the scanner posted.
        server = StubServer.start();
        // the profile database as the first run seeds it from the bundled definition (version 1.0.0)
        AppProfileDatabaseHelper.getHelper(app).getAppProfileVersionMetaDao().countOf();
        // Calling onHandleWork directly runs the seed synchronously, so the baseline rows exist
        // before any test downloads a newer profile.
        Robolectric.buildService(AppProfileInitializeDbJobIntentService.class).create().get()
                .onHandleWork(new Intent().putExtra("command", "initializeAppProfileDatabase"));
    }

    // Registers a fake package whose uid appears in later preference keys, such as
    // APP_PROTECTION_LEVEL_10200. It requests INTERNET, which the inventory check expects to see
    // reported as internet access.
    private void install(String packageName, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.requestedPermissions = new String[]{"android.permission.INTERNET"};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** The next started service of this type, as the system would hand it over. */
    private Intent started(Class<?> type) throws InterruptedException {
        // A one-element array lets the lambda store its result. Each poll drains the whole
        // started-service queue and keeps the last matching intent. Intents of other types are
        // dropped and cannot be seen by a later call.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (type.getName().equals(i.getComponent().getClassName())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    // Builds a fresh settings activity taken through create, start and resume, so its click
    // handlers are wired up.
    private FreemiumMySettingsActivity settings() {
        return Robolectric.buildActivity(FreemiumMySettingsActivity.class).setup().get();
    }

    @Test
    public void trackerRefreshDownloadsTheDefinitionsWhichTheAppAndBlockerLoad() throws Exception {
        // The blocker is created before the click so that it exists when the new definitions
        // arrive; the last wait polls its trackerLibrary field.
        BlockerService blocker = Robolectric.buildService(BlockerService.class).create().get();
        settings().findViewById(R.id.imageView_UpdateTracker).performClick();
        Intent download = started(RemoteTrackerDefinitionService.class);
        Robolectric.buildService(RemoteTrackerDefinitionService.class, download).create().get().onHandleIntent(download);
        // The test uses this flag turning true as the sign that the download service has finished
        // writing its results.
        waitFor(() -> prefs.getBoolean("DISABLE_TRACKER_DEFINITION", false));
        assertEquals("2.0.5", prefs.getString("TrackerDefinitionVersion", ""));
        waitFor(() -> blocker.trackerLibrary != null && "2.0.5".equals(blocker.trackerLibrary.subscription.rmSettingVersion));

        // the app reads the stored file again
        assertTrue(new File(app.getFilesDir(), "tracker_list.json").exists());
        // With the application's cached library cleared, the next getTrackerLibrary call cannot
        // reuse the old instance. The 2.0.5 version it returns therefore shows what the stored
        // file holds.
        ReflectionHelpers.setField(app, "trackerLibrary", null);
        assertEquals("2.0.5", UltimatePrivacyApplication.getInstance().getTrackerLibrary().subscription.rmSettingVersion);
        assertTrue(Arrays.asList(UltimatePrivacyApplication.getInstance().getTrackerLibrary().analyticsLinks).contains("tracker.example"));
    }

    @Test
    public void profileRefreshDownloadsDecryptsAndAppliesTheNewerProfile() throws Exception {
        // The uid 10200 is what the APP_PROTECTION_LEVEL and APP_BLOCK_INTERNET keys checked at
        // the end are suffixed with.
        install("com.example.tracker", 10200);
        settings().findViewById(R.id.imageView_apply_latest_profile).performClick();
        Intent download = started(RemoteProfileDefinitionService.class);
        assertEquals("foreground", download.getStringExtra("profileApplyMode"));
        Robolectric.buildService(RemoteProfileDefinitionService.class, download).create().get().onHandleIntent(download);
        Intent[] apply = new Intent[1];
        // Each poll pops one started activity, so any activity started ahead of the apply screen
        // is discarded until the apply screen comes up.
        waitFor(() -> (apply[0] = shadowOf(app).getNextStartedActivity()) != null
                && ApplyProfileWithAnimationActivity.class.getName().equals(apply[0].getComponent().getClassName()));
        assertTrue(new File(app.getFilesDir(), "downloaded_profile_definition.json").exists());

        // The apply activity is set up with the captured intent. The job service then receives
        // that intent's "command" extra and runs it synchronously, which writes the new profile
        // into the database.
        Robolectric.buildActivity(ApplyProfileWithAnimationActivity.class, apply[0]).setup();
        Robolectric.buildService(AppProfileJobIntentService.class).create().get()
                .onHandleWork(new Intent(app, AppProfileJobIntentService.class).putExtra("command", apply[0].getStringExtra("command")));
        // 1.0.1 against the 1.0.0 seed shows that the newer downloaded profile replaced the
        // baseline. Only the first meta row is read.
        assertEquals("1.0.1", AppProfileDatabaseHelper.getHelper(app).getAppProfileVersionMetaDao().queryForAll().get(0).getProfileVersion());
        assertEquals("ADVANCED", prefs.getString("APP_PROTECTION_LEVEL_10200", ""));
        assertTrue(prefs.getBoolean("APP_BLOCK_INTERNET_10200", false));
    }

    @Test
    public void inventoryReachesTheServer() throws Exception {
        // This install's INTERNET permission is what makes "internetAccess":"Yes" the expected
        // value in the upload.
        install("com.example.notes", 10123);
        Intent scan = new Intent(app, PackageScannerService.class);
        Robolectric.buildService(PackageScannerService.class, scan).create().get().onHandleIntent(scan);
        JsonElement[] upload = new JsonElement[1];
        // The condition waits until a body exists and names the package. Only then does it parse
        // the body, storing the tree through the assignment, which is non-null whenever parsing
        // succeeds.
        waitFor(() -> server.lastScannedPackages() != null && server.lastScannedPackages().contains("com.example.notes")
                && (upload[0] = JsonParser.parseString(server.lastScannedPackages())) != null);
        String notes = null;
        // If the package appears more than once, the last entry wins.
        for (JsonElement p : upload[0].getAsJsonObject().getAsJsonArray("installedPackages")) {
            if ("com.example.notes".equals(p.getAsJsonObject().get("packageName").getAsString())) notes = p.toString();
        }
        // The entry's JSON is passed as the assertion message, so a failure prints what was
        // actually uploaded.
        assertTrue(notes, notes.contains("\"internetAccess\":\"Yes\"") && notes.contains("\"loadingMechanism\":\"SIDELOADED\""));
        // The upload is tied to this install through the uuid the app stored in preferences.
        assertEquals(prefs.getString("uuid", null), upload[0].getAsJsonObject().get("uuid").getAsString());
    }
}
