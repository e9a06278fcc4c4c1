/*
 * Robolectric tests for the two checklist tabs and the service that seeds their database, for the
 * geo-location screen and the lookup service that fills it, and for the urgent-support screen that
 * stores contacts and sends SMS. Shared helpers are imported statically from ReportsTest: the
 * context, fragment lookup, app install and log seeding, reading text from a list row, and waitFor
 * polling. Each test opens activities with buildActivity().setup() and runs services in-process by
 * calling their handler methods directly. Because lists fill asynchronously, the tests wait for an
 * adapter or an item count before reading adapter contents and views.
 */
package com.quavitec.privacy.jobs;

import static com.quavitec.privacy.jobs.ReportsTest.ctx;
import static com.quavitec.privacy.jobs.ReportsTest.fragment;
import static com.quavitec.privacy.jobs.ReportsTest.install;
import static com.quavitec.privacy.jobs.ReportsTest.log;
import static com.quavitec.privacy.jobs.ReportsTest.rowText;
import static com.quavitec.privacy.jobs.ReportsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.android.internal.telephony.ISms;
import com.j256.ormlite.dao.Dao;
import com.quavitec.privacy.AppTest;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.ChecklistActivity;
import com.quavitec.privacy.activities.GeoLocationActivity;
import com.quavitec.privacy.activities.UrgentSupportActivity;
import com.quavitec.privacy.fragments.DataChecklistFragment;
import com.quavitec.privacy.fragments.GeoLocationFragment;
import com.quavitec.privacy.fragments.PrivacyChecklistFragment;
import com.quavitec.privacy.helpers.database.ChecklistDatabaseHelper;
import com.quavitec.privacy.models.checklist.ChecklistItem;
import com.quavitec.privacy.models.checklist.ChecklistVersion;
import com.quavitec.privacy.services.ChecklistJobIntentService;
import com.quavitec.privacy.services.GeoLocationService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** G6 checklist, G7 geo location, G8 urgent support. */
public class ChecklistGeoSupportTest extends AppTest {

    /**
     * Reads the adapter's mItems instead of the rows on screen, so items scrolled out of view are
     * counted too; the data tab is read through the same adapter class.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (ChecklistItem item : ((PrivacyChecklistFragment.ChecklistAdapter) list.getAdapter()).mItems) titles.add(item.getTitle());
        return titles;
    }

    @Test
    public void checklistTabsListTheSeededItemsAndKeepTheDoneMark() throws Exception {
        // setup() takes the activity through create, start, resume and visible, which attaches the
        // pager's first fragment.
        ChecklistActivity activity = Robolectric.buildActivity(ChecklistActivity.class).setup().get();
        PrivacyChecklistFragment privacy = fragment(activity, PrivacyChecklistFragment.class);
        // The checklist loads in the background, so reads wait until the RecyclerView has an
        // adapter.
        waitFor(() -> privacy.mChecklistRecyclerView.getAdapter() != null);
        assertEquals(Arrays.asList("Use a screen lock", "Review location access", "Review app permissions", "Turn on Private DNS"),
                titles(privacy.mChecklistRecyclerView));
        // findViewByPosition(0) returns a view only once the first row is laid out; its checkbox
        // is the done mark.
        CheckBox done = privacy.mChecklistRecyclerView.getLayoutManager().findViewByPosition(0).findViewById(R.id.checkbox_itemDone);
        assertFalse(done.isChecked());
        // The click marks the first item done; a new activity opened below reads it back from
        // storage.
        done.performClick();

        // Switching the pager to the second page brings up DataChecklistFragment.
        activity.mCustomizedSettingsViewPager.setCurrentItem(1);
        DataChecklistFragment data = fragment(activity, DataChecklistFragment.class);
        waitFor(() -> data.mChecklistRecyclerView.getAdapter() != null);
        // one Data Saver entry: the variant for API 28 and up
        assertEquals(Arrays.asList("Enable Data Saver", "Turn off data roaming", "Turn off background sync"),
                titles(data.mChecklistRecyclerView));
        // The first data item's action is the settings intent action string stored with it.
        assertEquals("android.settings.DATA_USAGE_SETTINGS",
                ((PrivacyChecklistFragment.ChecklistAdapter) data.mChecklistRecyclerView.getAdapter()).mItems.get(0).getAction());

        // the done mark is there when the screen opens again
        ChecklistActivity again = Robolectric.buildActivity(ChecklistActivity.class).setup().get();
        // A new activity instance has to read the done state from the database, which shows that
        // the click was stored.
        PrivacyChecklistFragment privacyAgain = fragment(again, PrivacyChecklistFragment.class);
        waitFor(() -> privacyAgain.mChecklistRecyclerView.getAdapter() != null);
        assertTrue(((CheckBox) privacyAgain.mChecklistRecyclerView.getLayoutManager().findViewByPosition(0)
                .findViewById(R.id.checkbox_itemDone)).isChecked());
    }

    @Test
    public void checkNewVersionReseedsOnlyForANewerVersionAndKeepsDoneItems() throws Exception {
        // The screen-lock item is marked done directly in the database, so the reseed below can be
        // checked for keeping it.
        ChecklistDatabaseHelper helper = ChecklistDatabaseHelper.getHelper(ctx());
        Dao<ChecklistItem, Integer> items = helper.getChecklistItemDao();
        ChecklistItem lock = items.queryForEq("title", "Use a screen lock").get(0);
        lock.setChecked(true);
        items.update(lock);
        Intent check = new Intent().putExtra("command", "checkNewVersion");
        // setupService creates the service, and onHandleWork is then called directly, so each
        // command finishes before the next line runs.
        ChecklistJobIntentService service = Robolectric.setupService(ChecklistJobIntentService.class);

        // same version: the rows stay as they are
        items.delete(items.queryForEq("title", "Turn off background sync"));
        // Seven items are seeded (four privacy, three data); after one is deleted, a count of 6
        // shows that an unchanged version does not reseed.
        service.onHandleWork(check);
        assertEquals(6, items.countOf());

        // an older stored version: rows seeded again from the resource, done marks kept
        Dao<ChecklistVersion, Integer> versions = helper.getChecklistVersionDao();
        // Setting the stored version to 0 makes it older than the resource's version, which is 1
        // after the reseed, as asserted below.
        ChecklistVersion stored = versions.queryForAll().get(0);
        stored.setVersion(0);
        versions.update(stored);
        service.onHandleWork(check);
        assertEquals(1, versions.queryForAll().get(0).getVersion());
        assertEquals(1, versions.countOf());
        // The reseed restores all seven items and keeps a single version row; screen lock stays
        // checked and the others are unchecked.
        assertEquals(7, items.countOf());
        assertTrue(items.queryForEq("title", "Use a screen lock").get(0).isChecked());
        assertFalse(items.queryForEq("title", "Turn off data roaming").get(0).isChecked());
    }

    @Test
    public void geoLocationShowsTheCountriesLookedUpForEachTab() throws Exception {
        // Five log rows one second apart, with the newest last; allowed and blocked rows
        // alternate. The expected lists put the newest address that has a country first.
        long now = System.currentTimeMillis();
        install("com.example.maps", 10100, "Maps");
        log(10100, "com.example.maps", "8.8.8.8", true, now - 4000);
        log(10100, "com.example.maps", "1.1.1.1", false, now - 3000);
        log(10100, "com.example.maps", "185.60.216.35", true, now - 2000);
        log(10100, "com.example.maps", "81.2.69.160", false, now - 1000);
        log(10100, "com.example.maps", "10.0.0.1", true, now); // not in the database: no country

        GeoLocationActivity activity = Robolectric.buildActivity(GeoLocationActivity.class).setup().get();
        GeoLocationFragment geo = fragment(activity, GeoLocationFragment.class);
        // the screen starts the lookup service; run it as the system would
        Application app = ApplicationProvider.getApplicationContext();
        // The activity starts GeoLocationService; its intent is taken from the queue and handled
        // synchronously through onHandleIntent, after which isServiceRunning is false.
        Intent lookup = shadowOf(app).getNextStartedService();
        assertEquals(GeoLocationService.class.getName(), lookup.getComponent().getClassName());
        Robolectric.buildService(GeoLocationService.class, lookup).create().get().onHandleIntent(lookup);
        assertFalse(GeoLocationService.isServiceRunning);

        // The wait is for 4 rows, not 5, because the address with no country entry does not
        // appear.
        waitFor(() -> geo.mConnectionsRecyclerView.getAdapter() != null
                && geo.mConnectionsRecyclerView.getAdapter().getItemCount() == 4);
        assertEquals("4 connections", geo.mConnectionsCountView.getText().toString());
        assertTrue(geo.mLastUpdatedView.getText().toString().startsWith("Last updated on "));
        assertEquals("United Kingdom", rowText(geo.mConnectionsRecyclerView, 0, R.id.text_country));
        assertEquals("81.2.69.160", rowText(geo.mConnectionsRecyclerView, 0, R.id.text_domain));
        assertEquals("Maps", rowText(geo.mConnectionsRecyclerView, 0, R.id.text_appName));

        // Selecting a tab reloads the list asynchronously, so the count text is polled.
        activity.mGeoLocationTabLayout.getTabAt(1).select();
        waitFor(() -> geo.mConnectionsCountView.getText().toString().equals("2 connections"));
        assertEquals(Arrays.asList("Ireland", "United States"), countries(geo));
        activity.mGeoLocationTabLayout.getTabAt(2).select();
        // Both filtered tabs show "2 connections", so the wait also checks the tab position and a
        // country from this tab; otherwise the old list could be read.
        waitFor(() -> geo.mConnectionsCountView.getText().toString().equals("2 connections") && geo.mTabPosition == 2
                && countries(geo).contains("Australia"));
        assertEquals(Arrays.asList("United Kingdom", "Australia"), countries(geo));
    }

    /**
     * Collects countries from the adapter's mConnections in display order.
     */
    private static List<String> countries(GeoLocationFragment geo) {
        List<String> countries = new ArrayList<>();
        for (GeoLocationFragment.GeoConnection c : ((GeoLocationFragment.GeoConnectionsAdapter) geo.mConnectionsRecyclerView.getAdapter()).mConnections) {
            countries.add(c.country);
        }
        return countries;
    }

    @Test
    public void urgentSupportStoresTheContactsAndTextsThemTheLocation() {
        Application app = ApplicationProvider.getApplicationContext();
        UrgentSupportActivity activity = Robolectric.buildActivity(UrgentSupportActivity.class).setup().get();
        // The preference check right after setText shows that each field is saved as its text
        // changes.
        activity.smscontent.setText("Help me");
        EditText[] contacts = {activity.txt_contact1, activity.txt_contact2, activity.txt_contact3, activity.txt_contact4, activity.txt_contact5};
        // The numbers end in 1 to 5, matching contact fields one to five.
        for (int i = 0; i < 5; i++) contacts[i].setText("+4470000000" + (i + 1));
        assertEquals("+44700000005", PreferenceManager.getDefaultSharedPreferences(app).getString("contact5Details", ""));

        // the message and numbers are there when the screen opens again
        UrgentSupportActivity again = Robolectric.buildActivity(UrgentSupportActivity.class).setup().get();
        assertEquals("Help me", again.smscontent.getText().toString());
        assertEquals("+44700000003", again.txt_contact3.getText().toString());

        // no location permission: nothing is sent
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        again.sendMessage.performClick();
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());

        // the SMS service that divideMessage asks: subscription 1, GSM format
        ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(),
                new Class<?>[]{ISms.class}, (proxy, method, args) -> method.getReturnType() == int.class ? 1
                        : method.getReturnType() == boolean.class ? (Object) false : new Binder()));

        // With location granted and a last known GPS fix set, the sent text ends with those
        // coordinates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.12);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        again.sendMessage.performClick();
        // Contacts are texted in order, so the last message sent goes to contact five.
        assertEquals("+44700000005", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getDestinationAddress());
        // The whole text fits in one part, so getParts has a single entry.
        assertEquals(Arrays.asList("Help me My location is :https://maps.google.com/?q=51.5,-0.12"),
                shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts());
        assertEquals(6, ShadowToast.shownToastCount()); // "Message Sending..." and one per contact
        // The latest toast is the confirmation for the last contact.
        assertEquals("Contact 5: Message Sent successfully!", ShadowToast.getTextOfLatestToast());
    }
}
