/*
 * Hosts two settings tabs in a ViewPager with a TabLayout: a data settings page and a system apps
 * page. onCreate reads the launching intent's "command" extra to pick the first page, then
 * setUpCustomizedSettingsViewPager fills the adapter, attaches it and links the tabs. The inner
 * adapter keeps fragments and titles in two lists that share indexes. The page listener reads
 * fragments back through that adapter and calls onResumeFragment on each newly selected one.
 */
package com.quavitec.privacy.activities;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.tools.r8.GeneratedOutlineSupport;
import com.google.android.material.tabs.TabLayout;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.privacy.R;
import com.quavitec.privacy.fragments.DataSettingsFragment;
import com.quavitec.privacy.fragments.ManageSystemAppsFragment;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;

import java.util.ArrayList;

public class DataTabMenuSettingsActivity extends AppCompatActivity {
    public ViewPager mCustomizedSettingsViewPager;
    public TabLayout mCustomizedScreenTabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_settings);

        // Developer track only
        if (StringUtils.equalsIgnoreCase("release", "developer")) {
            GeneratedOutlineSupport.outline20();
        }

        // Add back navigation to appBar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }


        // Initialize the view pager
        mCustomizedSettingsViewPager = findViewById(R.id.viewPager_customizedDataSettings);
        // Initialize the tab layout
        mCustomizedScreenTabLayout = findViewById(R.id.customizedDataSettingsTabLayout);

        // A missing extra gives null, which TextUtils.equals treats as unequal, so the data
        // settings page opens by default.
        String intentCommand = getIntent().getStringExtra("command");
        boolean appSpecDNSSettings = TextUtils.equals(intentCommand, "loadSystemApps");

        // The index passed here must match the order of addFragment calls: 0 is data settings, 1
        // is system apps.
        if (!appSpecDNSSettings) {
            // Pass the tab layout to the setup method to initiate the view pager and associate the
            // TabLayout object with ViewPager and PagerAdapter.
            setUpCustomizedSettingsViewPager(0);

        } else {

            setUpCustomizedSettingsViewPager(1);
        }

    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishing first closes this screen whatever up-navigation super then performs.
        finish();
        return super.onSupportNavigateUp();
    }


    /**
     * index selects the opening page and must be 0 or 1, the two pages added below.
     */
    private void setUpCustomizedSettingsViewPager(int index) {
        /*
         * Initialize the pager entries
         * */
        CustomizedSettingsAdapter mCustomizedSettingsAdapter =
                new CustomizedSettingsAdapter(getSupportFragmentManager());
        // Each tab's fragment comes from RedmorphUtils.restoredOr, given the fragment manager, its
        // class and a new instance; the cast in onPageSelected requires both to implement
        // FragmentLifeCycle.
        mCustomizedSettingsAdapter.addFragment(RedmorphUtils.restoredOr(getSupportFragmentManager(), DataSettingsFragment.class, new DataSettingsFragment()),
                getResources().getString(R.string.data_settings_fragment_title));
        mCustomizedSettingsAdapter.addFragment(RedmorphUtils.restoredOr(getSupportFragmentManager(), ManageSystemAppsFragment.class, new ManageSystemAppsFragment()),
                getResources().getString(R.string.mySettings_systemApps_tab_title));

        // Attach the view pager adapter to the view pager
        mCustomizedSettingsViewPager.setAdapter(mCustomizedSettingsAdapter);
        // The listener holds the same adapter instance so getItem returns the fragments stored
        // above.
        PageChangeListener mPageChangeListener = new PageChangeListener(mCustomizedSettingsAdapter);
        mCustomizedSettingsViewPager.setCurrentItem(index);
        // Added after setCurrentItem, so the listener gets no onPageSelected for the opening page,
        // only for later swipes or tab taps.
        mCustomizedSettingsViewPager.addOnPageChangeListener(mPageChangeListener);

        // Attach the tabLayout to the viewpager
        mCustomizedScreenTabLayout.setupWithViewPager(mCustomizedSettingsViewPager);
    }

    //---------------------------ViewPager PageChangeListener-----------------------//
    public class PageChangeListener
            implements ViewPager.OnPageChangeListener {
        /**
         * Shared with the ViewPager; the listener reads it and never changes it.
         */
        public final CustomizedSettingsAdapter customizedSettingsAdapter;

        public PageChangeListener(CustomizedSettingsAdapter customizedSettingsAdapter) {
            this.customizedSettingsAdapter = customizedSettingsAdapter;
        }


        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            // A fragment that does not implement FragmentLifeCycle makes this cast throw
            // ClassCastException when its page is selected.
            FragmentLifeCycle fragmentInUse = (FragmentLifeCycle) customizedSettingsAdapter.getItem(position);
            // Passes the activity so the fragment can act against its host each time it becomes
            // the visible tab.
            fragmentInUse.onResumeFragment(DataTabMenuSettingsActivity.this);

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    //---------------------------ViewPager Adapter-----------------------//
    public class CustomizedSettingsAdapter extends FragmentPagerAdapter {
        public final ArrayList<Fragment> mCustomizedSettingsFragments = new ArrayList<>();
        public final ArrayList<String> customizedFragmentsTitles = new ArrayList<>();

        public CustomizedSettingsAdapter(FragmentManager fm) {
            // With this behavior only the visible page's fragment is moved to resumed; the other
            // stays at started, which is why onResumeFragment is called by hand.
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        /**
         * Fragment and title go in at the same position, so getItem(i) and getPageTitle(i) always
         * describe the same tab.
         */
        public void addFragment(Fragment fragment, String title) {
            mCustomizedSettingsFragments.add(fragment);
            customizedFragmentsTitles.add(title);
        }

        @Override
        public int getCount() {
            return mCustomizedSettingsFragments.size();
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Returns the stored instance rather than building a new one; a position outside the
            // list throws IndexOutOfBoundsException.
            return mCustomizedSettingsFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return customizedFragmentsTitles.get(position);
        }
    }

}
