/*
 * Robolectric tests of the upgrade screen and the settings screen, driven through the app's
 * default SharedPreferences: each test stores its keys first and then builds the activity with
 * setup(). The settings tests first fill the app-profile database by calling the initialise
 * command of AppProfileInitializeDbJobIntentService, because the expected profile-version text is
 * read back from that database. The auto-update test also starts StubServer and waits for an alarm
 * to appear. It then checks that the switch removes the alarm, its PendingIntent and the stored
 * preference together.
 */
package com.quavitec.privacy.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.services.AppProfileInitializeDbJobIntentService;
import com.quavitec.privacy.AppTest;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.FreemiumMySettingsActivity;
import com.quavitec.privacy.activities.TrialEndedActivity;
import com.quavitec.privacy.receivers.RemoteTrackerDefinitionReceiver;
import com.quavitec.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

/** A6 upgrade screen (trial title, features, plan choice, no purchase), A7 settings (trial days, plan link, profile version, tracker auto-update alarm). */
@Config(shadows = {LicenceServerTest.PlayServicesAdId.class, LicenceServerTest.AndroidRetrofit.class})
public class UpgradeAndSettingsTest extends AppTest {

    private final Application app = ApplicationProvider.getApplicationContext();
    // These are the same default preferences the tests seed before each activity is built and read
    // back after the auto-update switch is clicked.
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    // Casts the view to TextView, so the id must name a TextView or subclass in the activity's
    // layout, or a ClassCastException follows; an id that is not found gives null and then a
    // NullPointerException on getText().
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void upgradeScreenShowsTrialEndFeaturesAndPlanChoiceButNoPurchase() {
        // The end date is stored as the text "15 Mar 2031", and the title is expected to show it
        // as month and year, "March 2031", through the trial_active_title format.
        prefs.edit().putString("trialStatus", "AVAILABLE").putString("trialEndDate", "15 Mar 2031").apply();
        TrialEndedActivity screen = Robolectric.buildActivity(TrialEndedActivity.class).setup().get();
        assertEquals(app.getString(R.string.trial_active_title, "March 2031"), text(screen, R.id.premiumTitleTextView));
        RecyclerView features = screen.findViewById(R.id.recyclerView_features);
        // There is one row per entry of the feature_titles array. getChildAt(0) below relies on
        // the RecyclerView having laid out its first row by the end of setup().
        assertEquals(app.getResources().getStringArray(R.array.feature_titles).length, features.getAdapter().getItemCount());
        assertEquals("Tracker blocking", ((TextView) features.getChildAt(0).findViewById(R.id.text_featureTitle)).getText().toString());

        // A click on the yearly row gives id 1 and checks only the yearly box. A click on the
        // monthly box then gives id 0 and unchecks yearly, so the two choices stay exclusive.
        screen.findViewById(R.id.linearLayout_yearly).performClick();
        assertEquals(1, screen.selectedSubscriptionID);
        assertTrue(((CheckBox) screen.findViewById(R.id.checkbox_selectYearly)).isChecked());
        assertFalse(((CheckBox) screen.findViewById(R.id.checkbox_selectMonthly)).isChecked());
        screen.findViewById(R.id.checkbox_selectMonthly).performClick();
        assertEquals(0, screen.selectedSubscriptionID);
        assertFalse(((CheckBox) screen.findViewById(R.id.checkbox_selectYearly)).isChecked());

        // The Play Store section is hidden and the sideload button only shows a toast, so no
        // purchase flow starts from this screen.
        assertEquals(View.GONE, screen.findViewById(R.id.playstoreSection).getVisibility());
        screen.findViewById(R.id.sideload_upgrade).performClick();
        assertEquals("Not supported!", ShadowToast.getTextOfLatestToast());

        // A fresh activity is built after the status changes to EXPIRED, so its title reflects the
        // status stored at the time it is created; the first instance is not reused.
        prefs.edit().putString("trialStatus", "EXPIRED").apply();
        TrialEndedActivity expired = Robolectric.buildActivity(TrialEndedActivity.class).setup().get();
        assertEquals(app.getString(R.string.trial_over_title), text(expired, R.id.premiumTitleTextView));
    }

    private void initialiseProfileDatabase() throws Exception {
        // onHandleWork is called directly on a created service, so the database is filled
        // synchronously on the test thread before the screen reads it.
        Robolectric.buildService(AppProfileInitializeDbJobIntentService.class).create().get()
                .onHandleWork(new Intent().putExtra("command", "initializeAppProfileDatabase"));
    }

    @Test
    public void settingsShowTheStoredTrialPlanAndProfileVersion() throws Exception {
        initialiseProfileDatabase();
        // The expected version is taken from the first row of the version meta table. This way the
        // assertion follows whatever the initialisation stored instead of a fixed string.
        String profileVersion = AppProfileDatabaseHelper.getHelper(app).getAppProfileVersionMetaDao().queryForAll().get(0).getProfileVersion();
        // With 14 trial days and 12 used, the screen should show 14 − 12 = 2 days left.
        // SubscriptionType "Monthly" decides which SKU the manage link carries.
        prefs.edit().putBoolean("isTrialPeriodActivated", true).putLong("trialDays", 14L).putLong("trialDaysUsed", 12L)
                .putString("SubscriptionType", "Monthly").putString("ValidatedSource", "PLAYSTORE_INDIA").apply();
        FreemiumMySettingsActivity settings = Robolectric.buildActivity(FreemiumMySettingsActivity.class).setup().get();
        // Idles the main looper so that work the activity posted during setup has run before the
        // views are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, settings.findViewById(R.id.linearLayout_trialPeriodLayout).getVisibility());
        assertEquals("2", text(settings, R.id.days_Left));
        assertEquals("day\nleft", text(settings, R.id.text_days_left));
        assertEquals(app.getString(R.string.current_tracker_version, profileVersion), text(settings, R.id.text_profile_version));

        settings.findViewById(R.id.btn_manage_subscription).performClick();
        // The started intent's data URI must name the monthly SKU, matching the stored
        // SubscriptionType.
        assertTrue(shadowOf(settings).getNextStartedActivity().getDataString()
                .contains("sku=com.quavitec.intelligent.privacy.firewall.subs.monthly.may19"));
        settings.findViewById(R.id.button_buyNow).performClick();
        // Buy now leads to the same upgrade screen tested above.
        assertEquals(TrialEndedActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    private PendingIntent trackerAlarm() {
        // The action, receiver class and request code 67946 must equal those the app uses. With
        // FLAG_NO_CREATE, getBroadcast returns the existing PendingIntent only for a matching
        // intent and code, and null otherwise, which lets the test see whether the alarm is still
        // registered.
        Intent intent = new Intent(app, RemoteTrackerDefinitionReceiver.class).setAction("com.quavitec.privacy.DOWNLOAD_TRACKER_DEFINITION");
        return PendingIntent.getBroadcast(app, 67946, intent, PendingIntent.FLAG_NO_CREATE);
    }

    @Test
    public void trackerAutoUpdateSchedulesTheWeeklyAlarmAndTheSwitchCancelsIt() throws Exception {
        StubServer.start();
        initialiseProfileDatabase();
        prefs.edit().putBoolean("RemoteTrackerUpdatePreference", true).apply();
        FreemiumMySettingsActivity settings = Robolectric.buildActivity(FreemiumMySettingsActivity.class).setup().get();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The alarm is scheduled off the test thread, so the test polls until one appears instead
        // of asserting at once.
        LicenceServerTest.waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.getType());
        // The alarm repeats every 7 days, that is 7 × 86 400 000 = 604 800 000 ms.
        assertEquals(TimeUnit.DAYS.toMillis(7), alarm.getIntervalMs());
        Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(RemoteTrackerDefinitionReceiver.class.getName(), broadcast.getComponent().getClassName());
        // Only the end of the URL is checked, so the server host and port may vary.
        assertTrue(broadcast.getStringExtra("trackerUrl").endsWith("/definitions/tracker_list.json"));
        assertNotNull(trackerAlarm());

        // Turning the switch off must clear the scheduled alarm, cancel the PendingIntent (so the
        // lookup gives null) and store false. The getBoolean default of true makes a missing key
        // fail the check as well.
        settings.findViewById(R.id.switch_Freemium_dailyTrackerDefinitionUpdate).performClick();
        assertNull(alarms.peekNextScheduledAlarm());
        assertNull(trackerAlarm());
        assertFalse(prefs.getBoolean("RemoteTrackerUpdatePreference", true));
    }
}
