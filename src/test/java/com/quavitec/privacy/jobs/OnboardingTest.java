/*
 * Walks the onboarding chain from testimonials through VPN consent and privacy info to profile
 * application and the home screen. At each step it checks the preferences stored and the
 * BlockerService commands sent. askConsent builds the shared start of the chain and returns the
 * consent screen once it has asked VpnService.prepare's intent for a result; each test then feeds
 * in a result or clicks a button. Started services are only recorded by Robolectric, so the tests
 * drain them with lastBlockerCommand or run a service's handler themselves. Other tests cover the
 * install-referrer broadcast and the info screens' titles and buttons.
 */
package com.quavitec.privacy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.quavitec.privacy.AppTest;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.ApplyProfileWithAnimationActivity;
import com.quavitec.privacy.activities.DataHomeScreenActivity;
import com.quavitec.privacy.activities.PrimaryScreenActivity;
import com.quavitec.privacy.activities.PrivacyInfoActivity;
import com.quavitec.privacy.activities.RequestVpnPermissionOnBoardingActivity;
import com.quavitec.privacy.activities.TestimonialsActivity;
import com.quavitec.privacy.activities.TutorialActivity;
import com.quavitec.privacy.activities.VipInfoActivity;
import com.quavitec.privacy.services.AppProfileJobIntentService;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.services.HomeScreenIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.security.Permission;
import java.time.Duration;

/** A2 onboarding chain (VPN consent granted or refused, default profile applied, cancel), A8 install referral, A10 info screens. */
public class OnboardingTest extends AppTest {

    private final Application app = ApplicationProvider.getApplicationContext();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * setup runs the create, start and resume lifecycle; intent may be null for screens that read
     * no extras.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Intent next(Activity activity, Class<?> expected) {
        // Consumes one started intent; throws a NullPointerException when nothing was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Testimonials -> VPN consent screen; Proceed asks for consent through VpnService.prepare. */
    private RequestVpnPermissionOnBoardingActivity askConsent(Intent consent) {
        // Clicking proceed on testimonials closes that screen and starts the consent screen.
        TestimonialsActivity testimonials = open(TestimonialsActivity.class, null);
        testimonials.findViewById(R.id.testimonial_button_proceed).performClick();
        assertTrue(testimonials.isFinishing());
        // VpnService.prepare then returns consent, the non-null case meaning consent is still
        // needed, so the screen must start it for a result.
        ShadowVpnService.setPrepareResult(consent);
        RequestVpnPermissionOnBoardingActivity vpn = open(RequestVpnPermissionOnBoardingActivity.class,
                next(testimonials, RequestVpnPermissionOnBoardingActivity.class));
        vpn.findViewById(R.id.button_proceed).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(vpn).getNextStartedActivityForResult();
        // The screen must pass the prepared intent itself, with request code 1, which
        // receiveResult later answers.
        assertSame(consent, asked.intent);
        assertEquals(1, asked.requestCode);
        // The same intent also sits in the plain started list; consuming it here means the next
        // next call sees the screen that follows consent.
        assertSame(consent, shadowOf(vpn).getNextStartedActivity());
        return vpn;
    }

    private String lastBlockerCommand() {
        String command = null;
        Intent service;
        // Drains every service started on the application and keeps the Command extra of the last
        // BlockerService intent. Intents for other services are discarded, and null is returned if
        // no BlockerService intent was started.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            if (BlockerService.class.getName().equals(service.getComponent().getClassName())) {
                // String.valueOf turns the serializable extra into text, "start" or "stop" in
                // these tests, and "null" if the extra is missing.
                command = String.valueOf(service.getSerializableExtra("Command"));
            }
        }
        return command;
    }

    @Test
    public void consentGrantedLeadsThroughPrivacyInfoAndTheDefaultProfileToTheHomeScreen() {
        PackageInfo notes = new PackageInfo();
        notes.packageName = "com.example.notes";
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        // uid 10123 with the INTERNET permission; the profile job stores this app's level under
        // the key ending in that uid.
        notes.applicationInfo.uid = 10123;
        notes.requestedPermissions = new String[]{"android.permission.INTERNET"};
        shadowOf(app.getPackageManager()).installPackage(notes);

        RequestVpnPermissionOnBoardingActivity vpn = askConsent(new Intent("android.net.VpnService"));
        // RESULT_OK answers the request with consent granted; the screen stores blockerEnabled and
        // sends a start command.
        shadowOf(vpn).receiveResult(new Intent("android.net.VpnService"), Activity.RESULT_OK, null);
        assertTrue(prefs.getBoolean("blockerEnabled", false));
        assertEquals("start", lastBlockerCommand());
        // The privacy info screen starts after a delay, so 1.1 s of looper time passes before it
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        PrivacyInfoActivity info = open(PrivacyInfoActivity.class, next(vpn, PrivacyInfoActivity.class));
        assertTrue(vpn.isFinishing());

        // Proceed stores STANDARD protection and clears FIRST_LAUNCH before starting the apply
        // screen, whose intent carries the command for the job.
        info.findViewById(R.id.privacyInfo_button_proceed).performClick();
        assertEquals("STANDARD", prefs.getString("PROTECTION_LEVEL", ""));
        assertFalse(prefs.getBoolean("FIRST_LAUNCH", true));
        Intent apply = next(info, ApplyProfileWithAnimationActivity.class);
        ApplyProfileWithAnimationActivity applying = open(ApplyProfileWithAnimationActivity.class, apply);

        // the job the screen queued, as JobScheduler would hand it to the service
        Robolectric.buildService(AppProfileJobIntentService.class).create().get()
                .onHandleWork(new Intent(app, AppProfileJobIntentService.class).putExtra("command", apply.getStringExtra("command")));
        // Idles so work posted by the job runs and the apply screen moves on to the home screen.
        shadowOf(Looper.getMainLooper()).idle();
        // The default profile gave the installed app STANDARD level and set the data saver to
        // ESSENTIAL.
        assertEquals("STANDARD", prefs.getString("APP_PROTECTION_LEVEL_10123", ""));
        assertEquals("ESSENTIAL", prefs.getString("userSelectedDataSaverMode", ""));
        next(applying, PrimaryScreenActivity.class);
        assertTrue(applying.isFinishing());
    }

    @Test
    public void consentRefusedStoresBlockerOffAndStaysOnTheConsentScreen() {
        RequestVpnPermissionOnBoardingActivity vpn = askConsent(new Intent("android.net.VpnService"));
        // RESULT_CANCELED stores blockerEnabled as false and sends stop.
        shadowOf(vpn).receiveResult(new Intent("android.net.VpnService"), Activity.RESULT_CANCELED, null);
        assertFalse(prefs.getBoolean("blockerEnabled", true));
        assertEquals("stop", lastBlockerCommand());
        // 1.5 s, longer than the 1.1 s the granted path needs, passes and still nothing starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(shadowOf(vpn).getNextStartedActivity());
        assertFalse(vpn.isFinishing());
    }

    @Test
    public void privacyInfoCancelTurnsTheFirewallOffAndClosesTheApp() {
        PrivacyInfoActivity info = open(PrivacyInfoActivity.class, null);
        // Saved so the finally below can restore it for later tests.
        SecurityManager before = System.getSecurityManager();
        // an exit would end the process before the queued command runs
        System.setSecurityManager(new SecurityManager() {
            // Every permission check passes, so only exits are refused by this manager.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Turns System.exit into an exception, so the process survives long enough for the
                // checks that follow.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            info.findViewById(R.id.privacyInfo_button_cancle).performClick();
        } finally {
            // Restores the previous manager whether or not the click completes normally.
            System.setSecurityManager(before);
        }
        assertTrue(info.isFinishing());
        // The cancel path queues HomeScreenIntentService with turnOffFirewall.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(HomeScreenIntentService.class.getName(), service.getComponent().getClassName());
        assertEquals("turnOffFirewall", service.getStringExtra("command"));
        // A started service is only recorded here, so onHandleIntent is called directly to see the
        // stop command and NO protection level it leaves.
        Robolectric.buildService(HomeScreenIntentService.class, service).create().get().onHandleIntent(service);
        assertEquals("stop", lastBlockerCommand());
        assertEquals("NO", prefs.getString("PROTECTION_LEVEL", null));
    }

    @Test
    public void installReferrerStoresTheIdAfterUid() {
        // Explicit to this app's package; each putExtra below replaces the referrer on the same
        // intent before it is sent.
        Intent referral = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName());
        app.sendBroadcast(referral.putExtra("referrer", "utm_source=ads"));
        shadowOf(Looper.getMainLooper()).idle();
        // A referrer without uid stores nothing.
        assertFalse(prefs.contains("UniqueReferralID"));
        app.sendBroadcast(referral.putExtra("referrer", "utm_source=ads&uid=R42x&utm_medium=cpc"));
        shadowOf(Looper.getMainLooper()).idle();
        // The stored id is everything after uid=, later parameters included.
        assertEquals("R42x&utm_medium=cpc", prefs.getString("UniqueReferralID", null));
    }

    /**
     * Depth-first search that returns the first Button under view, or null if there is none.
     */
    private static Button button(View view) {
        if (view instanceof Button) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void infoScreensShowTheirTitleAndGoHome() {
        TutorialActivity tutorial = open(TutorialActivity.class, new Intent(app, TutorialActivity.class));
        // The title is a custom TextView on the support action bar, not the bar's own title text.
        TextView title = (TextView) tutorial.getSupportActionBar().getCustomView();
        assertEquals(app.getString(R.string.title_eff_info), title.getText().toString());
        Toolbar toolbar = tutorial.findViewById(R.id.toolbar);
        // Clicks every ImageButton in the toolbar, among them the navigation button, which leads
        // to the home screen.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        next(tutorial, PrimaryScreenActivity.class);

        // not subscribed: the backstage pass stays on the screen
        VipInfoActivity vip = open(VipInfoActivity.class, new Intent(app, VipInfoActivity.class));
        assertEquals(app.getString(R.string.title_vip_info),
                ((TextView) vip.getSupportActionBar().getCustomView()).getText().toString());
        // With no subscription stored, the first button starts nothing and the screen stays open.
        button(vip.findViewById(android.R.id.content)).performClick();
        assertNull(shadowOf(vip).getNextStartedActivity());
        assertFalse(vip.isFinishing());
    }

    @Test
    public void backstagePassOpensDataHomeWhenSubscribed() {
        // A valid device with a lifetime subscription type is what this screen treats as
        // subscribed.
        prefs.edit().putBoolean("Device_is_not_valid", false)
                .putString("SubscriptionType", "Device lifetime").apply();
        VipInfoActivity vip = open(VipInfoActivity.class, new Intent(app, VipInfoActivity.class));
        button(vip.findViewById(android.R.id.content)).performClick();
        next(vip, DataHomeScreenActivity.class);
        assertTrue(vip.isFinishing());
    }
}
