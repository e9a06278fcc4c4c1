/*
 * Drives the onboarding, redeem, refresh and resend flows against a local stub server, then checks
 * the requests sent and what the app stores after each refusal or unpaid answer. Two shadows
 * replace the advertising ID lookup and Retrofit's callback executor, so network answers are
 * delivered on Robolectric's main looper. waitFor idles that looper repeatedly until a condition
 * holds. startServer records how many requests the stub server had logged before each test, so
 * sent returns only that test's requests. The first test queues AsyncTask work by hand, so the
 * device-validation and licence-attribute lookups answer in a fixed order.
 */
package com.quavitec.privacy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.quavitec.privacy.AppTest;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.MainActivity;
import com.quavitec.privacy.activities.PrimaryScreenActivity;
import com.quavitec.privacy.activities.PromiseActivity;
import com.quavitec.privacy.activities.RequestVpnPermissionOnBoardingActivity;
import com.quavitec.privacy.activities.SecureAndProtectOnBoardingActivity;
import com.quavitec.privacy.activities.TrialEndedActivity;
import com.quavitec.privacy.activities.TrialExpiredActivity;
import com.quavitec.stubserver.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

/** A3, A4, A5, A9: the licence server refuses (device validation, trial, activation code, resend) and reports unpaid. */
@Config(shadows = {LicenceServerTest.PlayServicesAdId.class, LicenceServerTest.AndroidRetrofit.class})
public class LicenceServerTest extends AppTest {

    /** The device's advertising ID, as Play services would give it (none runs here). */
    @Implements(AdvertisingIdClient.class)
    public static class PlayServicesAdId {
        @Implementation
        protected static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            // A fixed ID with limit-ad-tracking off, so every run sends the same value and nothing
            // depends on a real device.
            return new AdvertisingIdClient.Info("38400000-8cf0-11bd-b23e-10b96e40000d", false);
        }
    }

    /** Retrofit on Android answers on the main thread; on a plain JVM it would answer on OkHttp's threads. */
    @Implements(className = "retrofit2.Platform")
    public static class AndroidRetrofit {
        @Implementation
        protected Executor defaultCallbackExecutor() {
            // Each callback is posted to the main looper, so it runs only when a test idles that
            // looper, as waitFor does.
            return new Handler(Looper.getMainLooper())::post;
        }
    }

    private final Application app = ApplicationProvider.getApplicationContext();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private StubServer server;
    // Count of requests already in the stub server's log when this test began; the log can still
    // hold entries from earlier tests.
    private int seen;

    @Before
    public void startServer() {
        server = StubServer.start();
        // Taken right after start, so requests from setup in earlier tests are excluded from sent.
        seen = server.requests().size();
    }

    /** Requests the server got during this test, as "METHOD host path". */
    private List<String> sent() {
        List<String> all = server.requests();
        // A subList view from the recorded offset: if 3 requests were logged before the test and 5
        // exist now, the last 2 are returned.
        return all.subList(seen, all.size());
    }

    // Each round idles the main looper, checks done, and otherwise sleeps 100 ms of real time so
    // network threads can answer. After 100 rounds, about 10 s, it fails with an AssertionError.
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(100);
        }
        throw new AssertionError("not reached in 10 s");
    }

    private static Intent next(Activity activity, Class<?> expected) throws InterruptedException {
        Intent[] next = new Intent[1];
        // The intent is stored from inside the lambda through a one-element array, because
        // getNextStartedActivity consumes it and a lambda cannot assign a local variable.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        // Fails with a NullPointerException instead if the started intent is implicit and has no
        // component.
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    @Test
    public void onboardingOpensThePolicyThenValidationAndTrialAreRefused() throws Exception {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        // Registers a browser activity with an https VIEW filter, so the policy link's intent
        // resolves to an activity.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        PromiseActivity promise = Robolectric.buildActivity(PromiseActivity.class).setup().get();
        promise.findViewById(R.id.text_privacyPolicy).performClick();
        assertEquals("https://www.shieldvendor.example/privacyPolicy.html", shadowOf(promise).getNextStartedActivity().getDataString());
        // Proceed closes the promise screen and starts the secure-and-protect screen, which next
        // reads below.
        promise.findViewById(R.id.button_proceed).performClick();
        assertTrue(promise.isFinishing());

        // the background lookups run when the test lets them, so the answers arrive in a known order
        List<Runnable> background = new ArrayList<>();
        // Every AsyncTask body is appended to the list in submission order instead of running, so
        // the test chooses when each runs.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        SecureAndProtectOnBoardingActivity secure = Robolectric.buildActivity(SecureAndProtectOnBoardingActivity.class,
                next(promise, SecureAndProtectOnBoardingActivity.class)).setup().get();
        // Two seconds of simulated looper time let the screen's posted work submit its lookups
        // before the queue is counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(2, background.size()); // device validation, then the licence attributes
        // Runs device validation, which the stub refuses; the failure path queues the trial start
        // behind the still-waiting licence lookup. That is why the wait is for size 2 and index 1,
        // the trial start, runs next.
        background.remove(0).run();
        // validation refused -> failure path -> trial start, itself refused: no trial, on to the VPN consent
        waitFor(() -> background.size() == 2);
        background.remove(1).run();
        Intent consent = next(secure, RequestVpnPermissionOnBoardingActivity.class);
        // Comparing getFlags with equality checks that CLEAR_TOP is the only flag set.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, consent.getFlags());
        assertTrue(secure.isFinishing());
        // Two POSTs in this order: validation first, then the trial start.
        assertEquals("[POST accounts.examplesoft.example /prod_api/activateFreemiumDevice/activate,"
                + " POST accounts.examplesoft.example /prod_api/freemiumTrialing/activate]", sent().toString());
        // The refused trial leaves the activated flag absent rather than stored as false.
        assertFalse(prefs.contains("isTrialPeriodActivated"));

        // The remaining task is the licence-attribute lookup. Its answer is written to preferences
        // through a callback, so the wait is for devicePhase to appear.
        background.remove(0).run();
        waitFor(() -> prefs.contains("devicePhase"));
        assertEquals("freemium", prefs.getString("devicePhase", ""));
        assertEquals("EXPIRED", prefs.getString("trialStatus", ""));
    }

    @Test
    public void redeemDialogChecksTheCodeLengthAndShowsTheRefusal() throws Exception {
        TrialEndedActivity ended = Robolectric.buildActivity(TrialEndedActivity.class).setup().get();
        ended.findViewById(R.id.sideload_redeemText).performClick();
        // The click shows the redeem dialog; getLatestDialog returns the most recently shown one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText code = dialog.findViewById(R.id.editText_activationCode);
        View proceed = dialog.findViewById(R.id.button_proceed);
        code.setText("AB12CD34");
        // An eight-character code keeps proceed disabled.
        assertFalse(proceed.isEnabled());
        code.setText("AB12-CD34-EF56");
        // Twelve characters in three dash-separated groups, fourteen with the dashes, enable it.
        assertTrue(proceed.isEnabled());
        proceed.performClick();
        TextView error = dialog.findViewById(R.id.textView_errorMsg);
        // The refusal arrives through a main-looper callback, so the error view becomes visible
        // only after waitFor has idled it.
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.onboarding_error_desc), error.getText().toString());
        // get(0) is the first request sent during this test, the activation call.
        assertEquals("POST accounts.privora.example /prod_api/activateFreemiumDevice/activate", sent().get(0));
        // A refused code leaves no subscription end date stored.
        assertFalse(prefs.contains("SubscriptionEndDate"));
    }

    @Test
    public void refreshStoresTheUnpaidAnswerDowngradesAndOffersTheUpgrade() throws Exception {
        // Seeds a valid trial device whose firewall settings sit at paid values: a global block, a
        // block for uid 10123, system apps marked non-system and ADVANCED protection.
        prefs.edit().putBoolean("FIRST_LAUNCH", false).putString("devicePhase", "trial").putString("trialStatus", "AVAILABLE")
                .putBoolean("isTrialPeriodActivated", true).putBoolean("Device_is_not_valid", false)
                .putBoolean("GLOBAL_BLOCK_INTERNET", true).putBoolean("APP_BLOCK_INTERNET_10123", true)
                .putBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", true).putString("PROTECTION_LEVEL", "ADVANCED").apply();
        // One per-package entry in the separate wifi preferences file, so the downgrade's clearing
        // of that file can be seen.
        app.getSharedPreferences("wifi", 0).edit().putBoolean("com.example.notes", true).apply();

        // the home screen queues FirewallWorker(getLatestAttributesFromBackend)
        PrimaryScreenActivity home = Robolectric.buildActivity(PrimaryScreenActivity.class).setup().get();
        // The worker's answer reaches preferences asynchronously, so the other checks wait until
        // the phase turns freemium.
        waitFor(() -> "freemium".equals(prefs.getString("devicePhase", "")));
        assertTrue(sent().contains("GET accounts.privacy-backend.example /prod_api/trafficControllerAttributeForType"));
        assertEquals("EXPIRED", prefs.getString("trialStatus", ""));
        assertFalse(prefs.contains("isTrialPeriodActivated"));
        assertTrue(prefs.getBoolean("isTrialPeriodExpired", false));
        // The unpaid answer resets the paid settings: the global block is off, protection drops to
        // STANDARD and system apps are no longer marked.
        assertFalse(prefs.getBoolean("GLOBAL_BLOCK_INTERNET", true));
        assertEquals("STANDARD", prefs.getString("PROTECTION_LEVEL", ""));
        assertFalse(prefs.getBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", true));
        // The per-uid key and the wifi file are cleared after the phase is updated, so they get a
        // wait of their own.
        waitFor(() -> !prefs.contains("APP_BLOCK_INTERNET_10123") && app.getSharedPreferences("wifi", 0).getAll().isEmpty());

        // The home screen can start other screens first; these are drained one by one until the
        // trial-expired popup appears, or null is left.
        Intent popup = shadowOf(home).getNextStartedActivity();
        while (popup != null && !TrialExpiredActivity.class.getName().equals(popup.getComponent().getClassName())) {
            popup = shadowOf(home).getNextStartedActivity();
        }
        assertNotNull("no trial-expired popup", popup);
        TrialExpiredActivity expired = Robolectric.buildActivity(TrialExpiredActivity.class, popup).setup().get();
        // Upgrade starts the trial-ended screen and closes the popup.
        expired.findViewById(R.id.button_upgrade).performClick();
        next(expired, TrialEndedActivity.class);
        assertTrue(expired.isFinishing());
    }

    @Test
    public void failedPurchaseRegistrationIsResentAndKeptWhenRefused() throws Exception {
        // A stored failed-update flag together with the purchase JSON makes the main screen resend
        // the registration when it starts.
        prefs.edit().putBoolean("updateFailed", true).putString("subscriptionJSON", "{\"orderId\":\"GPA.0000\"}").apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String resend = "POST accounts.privacyapp.example /prod_api/activateFreemiumDevice/activate";
        waitFor(() -> sent().contains(resend));
        // After the resend is seen, about a second more of idling and sleeping lets the refusal's
        // callback run before the stored values are checked.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // The refused resend leaves the flag and the JSON exactly as stored, and the loading dots
        // stay visible.
        assertTrue(prefs.getBoolean("updateFailed", false));
        assertEquals("{\"orderId\":\"GPA.0000\"}", prefs.getString("subscriptionJSON", null));
        assertEquals(View.VISIBLE, main.findViewById(R.id.loadingDots).getVisibility());
    }
}
