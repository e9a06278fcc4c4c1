/*
 * Opens each help and info screen under Robolectric, checks the text it shows, then clicks its
 * buttons and reads what they start, as a target class name or a system settings action. The
 * buttons helpers walk the view tree so a screen's buttons can be picked by position in layout
 * order without ids, and next turns each started intent into one comparable string. The ThePower
 * and SecurityInfo buttons are clicked twice. The first time no subscription exists, and the
 * clicks start nothing gated. The second time comes after subscribe and a stored blockerEnabled
 * flag, and the same button objects then open the gated screens.
 */
package com.quavitec.privacy.jobs;

import static com.quavitec.privacy.jobs.ReportsTest.subscribe;
import static com.quavitec.privacy.jobs.ReportsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.test.core.app.ApplicationProvider;

import com.quavitec.intelligent.privacy.sentinel.activities.AppSentryHomeActivity;
import com.quavitec.privacy.AppTest;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.AboutAppActivity;
import com.quavitec.privacy.activities.ChecklistActivity;
import com.quavitec.privacy.activities.ControlInfoActivity;
import com.quavitec.privacy.activities.DataAndFirewallScreenActivity;
import com.quavitec.privacy.activities.DataTabMenuSettingsActivity;
import com.quavitec.privacy.activities.EffInfoActivity;
import com.quavitec.privacy.activities.HomeHelpActivity;
import com.quavitec.privacy.activities.RecentAppsActivity;
import com.quavitec.privacy.activities.SecurityHelpActivity;
import com.quavitec.privacy.activities.SecurityInfoActivity;
import com.quavitec.privacy.activities.ThePowerInfoActivity;
import com.quavitec.privacy.activities.UrgentSupportActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** G9 help and info pages. */
public class InfoPagesTest extends AppTest {

    /**
     * Collects Buttons depth-first in pre-order: a view is checked before its children, and
     * children are visited in index order. Each match is appended to found, and the same list is
     * returned, so index 0 is the first button in the layout.
     */
    private static List<Button> buttons(View view, List<Button> found) {
        if (view instanceof Button) found.add((Button) view);
        if (view instanceof ViewGroup) {
            // The recursion has no depth limit; each nested ViewGroup adds one call frame.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) buttons(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /**
     * Starts from android.R.id.content, the frame that holds the activity's own layout, with a
     * fresh list each call.
     */
    private static List<Button> buttons(Activity activity) {
        return buttons(activity.findViewById(android.R.id.content), new ArrayList<>());
    }

    private static String text(Activity activity, int id) {
        // Assumes id exists and is a TextView: a missing id gives a NullPointerException, a view
        // of another type a ClassCastException.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The next screen started from activity: its class, or its action for system screens. */
    private static String next(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call consumes one started
        // screen; the next call sees the one after it, or null when none is left.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Explicit intents yield their component class name, and implicit ones, such as settings
        // screens, yield their action; both cases compare against plain strings.
        return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    @Test
    public void infoPagesOpenAndTheirButtonsLeadWhereTheCodeSays() throws Exception {
        Context app = ApplicationProvider.getApplicationContext();
        HomeHelpActivity help = Robolectric.setupActivity(HomeHelpActivity.class);
        assertEquals(app.getString(R.string.mobile_data_usage1_q), text(help, R.id.dataStatsTitle));
        assertEquals(app.getString(R.string.toggle_stats_help_text), text(help, R.id.toggleStatsDesc));
        // Up navigation is expected to close the help screen, so the check is on isFinishing
        // rather than on a started intent.
        help.onSupportNavigateUp();
        assertTrue(help.isFinishing());
        assertEquals("Version 4.4.6", Robolectric.setupActivity(AboutAppActivity.class).mAppVersionText.getText().toString());
        // getText can carry styling spans; toString on both sides compares only the characters.
        assertEquals(app.getText(R.string.security_tab_help_para_3).toString(),
                text(Robolectric.setupActivity(SecurityHelpActivity.class), R.id.securityTabParagraph3));

        EffInfoActivity eff = Robolectric.setupActivity(EffInfoActivity.class);
        // The only button on this screen starts urgent support and closes the screen, so one next
        // call and isFinishing cover it.
        buttons(eff).get(0).performClick();
        assertEquals(UrgentSupportActivity.class.getName(), next(eff));
        assertTrue(eff.isFinishing());

        ControlInfoActivity control = Robolectric.setupActivity(ControlInfoActivity.class);
        List<Button> hub = buttons(control);
        // The first button opens a dialog, and its positive button is pressed on the next line.
        hub.get(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so anything the positive button posted has run before the started
        // intent is read.
        shadowOf(control.getMainLooper()).idle();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, next(control));
        hub.get(1).performClick();
        // Read directly rather than through next, because the extras are checked as well as the
        // target.
        Intent dataSetting = shadowOf(control).getNextStartedActivity();
        assertEquals(DataAndFirewallScreenActivity.class.getName(), dataSetting.getComponent().getClassName());
        assertEquals("toPrivacyProfile", dataSetting.getStringExtra("privacyProfile"));
        hub.get(2).performClick();
        // The third button's intent carries no privacyProfile extra, which tells it apart from the
        // second button's.
        assertNull(shadowOf(control).getNextStartedActivity().getStringExtra("privacyProfile"));
        hub.get(3).performClick();
        assertEquals(ChecklistActivity.class.getName(), next(control));

        // ThePower: the firewall settings need a subscription, green-light apps the firewall on
        ThePowerInfoActivity power = Robolectric.setupActivity(ThePowerInfoActivity.class);
        List<Button> powerButtons = buttons(power);
        // Both buttons are clicked while there is no subscription; the single null from next shows
        // that neither started a screen.
        powerButtons.get(0).performClick();
        powerButtons.get(1).performClick();
        assertNull(next(power));
        // The latest toast is the firewall-permission message, since blockerEnabled has not been
        // set yet.
        assertEquals(app.getString(R.string.firewall_permission_needed_green_light), ShadowToast.getTextOfLatestToast());
        // SecurityInfo: anti-phishing needs a subscription too
        SecurityInfoActivity security = Robolectric.setupActivity(SecurityInfoActivity.class);
        List<Button> securityButtons = buttons(security);
        securityButtons.get(0).performClick();
        securityButtons.get(1).performClick();
        // The two clicks together start only the accessibility settings.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, next(security));
        // A second null shows that exactly one screen was started.
        assertNull(next(security));

        subscribe();
        // blockerEnabled is stored beside the subscription because the toast above shows the
        // green-light button needs it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("blockerEnabled", true).apply();
        powerButtons.get(1).performClick(); // the data saver starts in Essential mode
        assertEquals(RecentAppsActivity.class.getName(), next(power));
        powerButtons.get(0).performClick();
        assertEquals(DataAndFirewallScreenActivity.class.getName(), next(power));
        // without the overlay, usage and accessibility permissions, the AppSentry setup opens
        securityButtons.get(0).performClick();
        // peekNextStartedActivity looks without consuming, so next below still gets the intent;
        // the screen starts some time after the click returns, hence the wait.
        waitFor(() -> shadowOf(security).peekNextStartedActivity() != null);
        assertEquals(AppSentryHomeActivity.class.getName(), next(security));

        // With the loadSystemApps command extra, the settings screen opens on its second page,
        // index 1, of two tabs.
        DataTabMenuSettingsActivity settings = Robolectric.buildActivity(DataTabMenuSettingsActivity.class,
                new Intent(app, DataTabMenuSettingsActivity.class).putExtra("command", "loadSystemApps")).setup().get();
        assertEquals(2, settings.mCustomizedScreenTabLayout.getTabCount());
        assertEquals(1, settings.mCustomizedSettingsViewPager.getCurrentItem());
    }
}
