/*
 * Shows one geolocation fragment under a three-tab strip (total, allowed and blocked connections).
 * Tabs do not swap fragments; each selection is posted on the default EventBus for the fragment to
 * act on. onCreate sets up the toolbar and finds the TabLayout, then setUpGeoLocationViewPager
 * loads the font, adds and restyles the tabs, registers the listener and places the fragment last.
 * Back and Up both open PrimaryScreenActivity and finish this screen.
 */
package com.quavitec.privacy.activities;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;
import com.quavitec.intelligent.privacy.sentinel.events.ActivityToFragmentEvent;
import com.quavitec.privacy.R;
import com.quavitec.privacy.fragments.GeoLocationFragment;

import org.greenrobot.eventbus.EventBus;

public class GeoLocationActivity extends AppCompatActivity
{

    /**
     * Assigned in onCreate before setUpGeoLocationViewPager runs; every tab method dereferences
     * it, so that order must hold.
     */
    public TabLayout mGeoLocationTabLayout;
    /**
     * Loaded in setUpGeoLocationViewPager before createTabs reads it; if createTabs ran first,
     * every tab title would get a null typeface.
     */
    public Typeface mRubikRegular;


    private void createTabs() {
        // Tabs 0, 1 and 2 must already exist, because getTabAt returns null for a missing index.
        // Each title is a fresh inflation, since one view can have only one parent and so cannot
        // be the custom view of two tabs.
        TextView totalConnectionsTab = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_geolocation_screen, null)
                .findViewById(R.id.view_tabTitle);

        totalConnectionsTab.setTypeface(mRubikRegular);

        totalConnectionsTab.setText(getResources().getString(R.string.geo_tab_totalConnections));

        mGeoLocationTabLayout.getTabAt(0).setCustomView(totalConnectionsTab);

        TextView allowedTab = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_geolocation_screen, null)
                .findViewById(R.id.view_tabTitle);

        allowedTab.setTypeface(mRubikRegular);

        allowedTab.setText(getResources().getString(R.string.geo_tab_allowedConnections));

        mGeoLocationTabLayout.getTabAt(1).setCustomView(allowedTab);


        TextView blockedTab = (TextView) LayoutInflater.from(this).inflate(R.layout.tab_geolocation_screen, null)
                .findViewById(R.id.view_tabTitle);

        blockedTab.setTypeface(mRubikRegular);

        blockedTab.setText(getResources().getString(R.string.geo_tab_blockedConnections));

        mGeoLocationTabLayout.getTabAt(2).setCustomView(blockedTab);

    }


    private void replaceFragment()
    {

        GeoLocationFragment geoLocationFragment = new GeoLocationFragment();

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // replace removes whatever fragment sits in fragment_container, so the container holds
        // exactly one GeoLocationFragment. A new instance is created on every call.
        fragmentTransaction.replace(R.id.fragment_container, geoLocationFragment);
        fragmentTransaction.commit();

    }

    private void setUpGeoLocationViewPager()
    {
        mRubikRegular = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);


        // The explicit indices 0, 1 and 2 fix the positions that createTabs styles and that the
        // posted event reports.
        mGeoLocationTabLayout.addTab(mGeoLocationTabLayout.newTab().setText(getResources().getString(R.string.geo_tab_totalConnections)), 0);
        mGeoLocationTabLayout.addTab(mGeoLocationTabLayout.newTab().setText(getResources().getString(R.string.geo_tab_allowedConnections)), 1);
        mGeoLocationTabLayout.addTab(mGeoLocationTabLayout.newTab().setText(getResources().getString(R.string.geo_tab_blockedConnections)), 2);


        createTabs();
        // The listener is added only after the tabs exist. The automatic selection of the first
        // tab when it is added therefore posts no event.
        mGeoLocationTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {


            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                // The raw position is sent: 0 total, 1 allowed, 2 blocked, matching the addTab
                // order above. Subscribers of "ShoFragmentWithPosition" must use the same mapping.
                EventBus.getDefault().post(new ActivityToFragmentEvent("ShoFragmentWithPosition", tab.getPosition()));
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {

            }
        });

        // The commit is asynchronous, so the fragment attaches after onCreate returns, by which
        // time the tabs and listener are in place.
        replaceFragment();
    }

    @Override
    public void onBackPressed() {
        // Back launches PrimaryScreenActivity instead of popping the stack, then finishes this
        // activity. The transition override comes after finish so the slide applies to this exit.
        startActivity(new Intent(this, PrimaryScreenActivity.class));
        finish();
        overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_geo_location);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // getNavigationIcon is non-null here only because setDisplayHomeAsUpEnabled(true) ran on
        // the line above.
        toolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.color_white_icon_text), PorterDuff.Mode.SRC_ATOP);

        mGeoLocationTabLayout = findViewById(R.id.tabLayout_geoLocation);

        setUpGeoLocationViewPager();
    }


    @Override
    public boolean onSupportNavigateUp() {
        // Up reuses the back behaviour, so PrimaryScreenActivity is started and this activity
        // finished before the superclass handles navigation.
        onBackPressed();
        return super.onSupportNavigateUp();
    }
}
