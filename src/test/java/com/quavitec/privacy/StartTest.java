/*
 * Tests the splash screen's routing under Robolectric. Each routing test builds MainActivity
 * through its lifecycle with launch(), lets 1.6 s of main-looper time pass so the delayed routing
 * can run, then checks which activity was started or whether a dialog is showing. Any state that
 * should change the route has to be set before launch(): the offline test replaces the active
 * network on the connectivity shadow, and the later-launch test writes FIRST_LAUNCH as false. The
 * first test only checks that the manifest's application class started and seeded the checklist.
 */
package com.quavitec.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.quavitec.privacy.activities.MainActivity;
import com.quavitec.privacy.activities.PrimaryScreenActivity;
import com.quavitec.privacy.activities.TestimonialsActivity;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.helpers.database.ChecklistDatabaseHelper;
import com.quavitec.privacy.services.ChecklistJobIntentService;
import com.quavitec.privacy.services.PackageScannerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

/** A1: the splash screen routes a first launch to onboarding, an offline one to the no-internet dialog, later ones home. */
public class StartTest extends AppTest {

    /**
     * setup() runs create, start and resume. idleFor then runs only the main-looper tasks due
     * within 1600 ms, so a splash delay longer than that would leave next null.
     */
    private Intent launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600));
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        // Diagnostic output only. next is null when a dialog appears instead of a new screen, and
        // the offline test ignores the return value for that reason.
        System.out.println("MainActivity reached: " + (next != null ? next.getComponent().getClassName()
                : ShadowDialog.getLatestDialog() != null ? "a dialog" : "nothing"));
        return next;
    }

    @Test
    public void processStartsFromTheManifest() throws Exception {
        // Robolectric creates the application class named in the manifest, so a wrong class or a
        // crash while the process starts shows up here.
        Application app = ApplicationProvider.getApplicationContext();
        assertTrue(app instanceof UltimatePrivacyApplication);
        // the checklist tables are seeded from raw/checklist_items
        assertTrue(ChecklistDatabaseHelper.getHelper(app).getChecklistItemDao().countOf() > 0);
    }

    @Test
    public void firstLaunchOnlineOpensOnboarding() {
        Application app = ApplicationProvider.getApplicationContext();
        Intent next = launch();
        assertEquals(TestimonialsActivity.class.getName(), next.getComponent().getClassName());
        // on its way the splash loads the default preferences, starts the package scanner and queues the checklist check
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("log_app", false));
        // getNextStartedService returns the oldest start still queued, so this assumes the package
        // scanner is the first service the launch starts.
        assertEquals(PackageScannerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // On current API levels, JobIntentService.enqueueWork goes through JobScheduler, so a
        // pending job under the service's JOB_ID is the sign that the check was queued.
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(ChecklistJobIntentService.JOB_ID));
    }

    @Test
    public void firstLaunchOfflineShowsTheNoInternetDialog() {
        ConnectivityManager cm = ApplicationProvider.getApplicationContext().getSystemService(ConnectivityManager.class);
        // Marks Wi-Fi as available but DISCONNECTED, so isConnected() on the active network
        // returns false.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        launch();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void laterLaunchOpensTheHomeScreen() {
        // apply() updates the in-memory preferences at once, so MainActivity already reads false
        // when launch() creates it.
        PreferenceManager.getDefaultSharedPreferences(ApplicationProvider.getApplicationContext())
                .edit().putBoolean("FIRST_LAUNCH", false).apply();
        Intent next = launch();
        assertEquals(PrimaryScreenActivity.class.getName(), next.getComponent().getClassName());
    }
}
