/*
 * Shows the last-seven-days apps fragment in a ViewPager with a tab strip that currently holds
 * exactly one page. setUpViewPager builds the adapter, fills it through RedmorphUtils.restoredOr,
 * attaches the page listener and links the TabLayout. It then calls createTabsWithCustomFont to
 * restyle tab 0. Page selections call the fragment's onResumeFragment hook. Back, and the home
 * menu item, open FirewallHomeScreenActivity with a "toChart" extra and finish this screen.
 */
package com.quavitec.privacy.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.privacy.R;
import com.quavitec.privacy.fragments.Last7DaysAppsFragment;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;

import java.util.ArrayList;

public class Last7DaysAppsActivity extends AppCompatActivity
{
    public ViewPager mLast7DaysAppsViewPager;
    public TabLayout mLast7DaysAppsTabLayout;


    /**
     * Last7DaysAppsAdapter holds the fragments which are to be
     * put in the view pager.
     *
     * */
    public class Last7DaysAppsAdapter extends FragmentPagerAdapter
    {

        /**
         * Parallel lists: the title at index i labels the fragment at index i. addFragment is the
         * only writer, so both keep the same length.
         */
        public final ArrayList<Fragment> mLast7DaysAppsFragments;
        public final ArrayList<String> mLast7DaysAppsFragmentTitles;

        public Last7DaysAppsAdapter(FragmentManager fm)
        {
            // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page reaches RESUMED;
            // other pages stop at STARTED.
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

            mLast7DaysAppsFragments = new ArrayList<>();
            mLast7DaysAppsFragmentTitles = new ArrayList<>();
        }

        public void addFragment(Fragment fragment, String title)
        {
            mLast7DaysAppsFragments.add(fragment);
            mLast7DaysAppsFragmentTitles.add(title);
        }

        @Override
        public int getCount()
        {
            return mLast7DaysAppsFragments.size();
        }

        @Override
        public Fragment getItem(int position)
        {
            // Returns the stored instance rather than creating one. FragmentPagerAdapter calls
            // this only when it holds no fragment for the position, and onPageSelected calls it
            // directly. A position outside 0 to count-1 throws IndexOutOfBoundsException.
            return mLast7DaysAppsFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return mLast7DaysAppsFragmentTitles.get(position);
        }
    }


    /**
     * Part of Last7DaysAppsAdapter. It just handles the current {@link Fragment}
     * in the View Pager and performs the {@link FragmentLifeCycle} custom life cycle methods
     * of the fragment.
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener {

        /**
         * The same adapter set on the ViewPager, used to map a selected position back to its
         * fragment.
         */
        public final Last7DaysAppsAdapter last7DaysAppsAdapter;

        public PageChangeListener(Last7DaysAppsAdapter last7DaysAppsAdapter) {
            this.last7DaysAppsAdapter = last7DaysAppsAdapter;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {

        }

        @Override
        public void onPageSelected(int position) {
            // The cast requires every page fragment to implement FragmentLifeCycle; any other
            // fragment type would throw ClassCastException here. The activity itself is passed to
            // the hook.
            FragmentLifeCycle fragmentToShow = (FragmentLifeCycle) last7DaysAppsAdapter.getItem(position);
            fragmentToShow.onResumeFragment(Last7DaysAppsActivity.this);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }


    private void createTabsWithCustomFont()
    {

        // Light Rubik weight for the tab title, loaded through the application context.
        Typeface typfaceTitle = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_light);

        //as there is only one tab, no need to write for loops here
        //if there are more than one tabs, write a for loop and handle tabs according to the position
        View tabOverviewView = LayoutInflater.from(this).inflate(R.layout.tab_selector_layout, null);

        TextView totalConnection = tabOverviewView.findViewById(R.id.view_tabTitle);

        totalConnection.setText(getResources().getString(R.string.last_7_days_apps_fragment_title));

        totalConnection.setTextColor(getResources().getColor(R.color.white, null));
        totalConnection.setTypeface(typfaceTitle);

        // Tab 0 exists only because setupWithViewPager has already built the tabs from the
        // adapter.
        mLast7DaysAppsTabLayout.getTabAt(0).setCustomView(totalConnection);

    }

    private void setUpViewPager()
    {

        Last7DaysAppsAdapter last7DaysAppsAdapter = new Last7DaysAppsAdapter(getSupportFragmentManager());

        // A new Last7DaysAppsFragment is constructed on every call and passed to
        // RedmorphUtils.restoredOr with the fragment manager and the class. The returned fragment
        // becomes page 0, titled with the same string the custom tab shows.
        last7DaysAppsAdapter.addFragment(RedmorphUtils.restoredOr(getSupportFragmentManager(), Last7DaysAppsFragment.class, new Last7DaysAppsFragment()), getResources().getString(R.string.last_7_days_apps_fragment_title));

        // The adapter must be set before setupWithViewPager, which reads its count and page
        // titles.
        mLast7DaysAppsViewPager.setAdapter(last7DaysAppsAdapter);

        PageChangeListener pageChangeListener = new PageChangeListener(last7DaysAppsAdapter);
        // setCurrentItem(0) runs before the listener is added. This listener therefore never calls
        // onResumeFragment for the initial page, and with a single page no later selection occurs.
        mLast7DaysAppsViewPager.setCurrentItem(0);
        mLast7DaysAppsViewPager.addOnPageChangeListener(pageChangeListener);

        // Clears the tab layout and creates one tab per adapter page from getPageTitle. That is
        // why the custom view is applied afterwards.
        mLast7DaysAppsTabLayout.setupWithViewPager(mLast7DaysAppsViewPager);

        createTabsWithCustomFont();

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.last_7_days_apps_parent_activity_layout);

        // The up arrow is enabled only when the theme supplies an action bar; with none, the block
        // is skipped.
        if(getSupportActionBar()!= null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        mLast7DaysAppsViewPager = findViewById(R.id.viewPager_last7DaysApps);
        mLast7DaysAppsTabLayout = findViewById(R.id.last7DaysAppsTabLayout);

        setUpViewPager();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {

        // The home item is routed through onBackPressed, so it also opens
        // FirewallHomeScreenActivity.
        if(item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        // Back opens FirewallHomeScreenActivity with a "toChart" extra instead of returning to the
        // caller, then finishes this screen.
        Intent intent = new Intent(this, FirewallHomeScreenActivity.class);
        intent.putExtra("toChart", "toChart");
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }
}
