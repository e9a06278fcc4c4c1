/*
 * Shows a single-tab pager holding one top-apps fragment, with an up arrow in the theme's action
 * bar. setUpViewPager runs in a fixed order: the adapter fills parallel fragment and title lists,
 * the pager receives the adapter, the tab strip binds to the pager, and then the lone tab gets a
 * custom title view. A page-change listener casts the selected page's fragment to
 * FragmentLifeCycle and calls onResumeFragment with this activity. The home menu item and the Back
 * key both start the firewall home screen with a "toChart" extra and finish this one.
 */
package com.quavitec.privacy.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.privacy.R;
import com.quavitec.privacy.fragments.Top5AppsFragment;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

public class Top5AppsActivity extends AppCompatActivity {

    /* Layout Views */
    public ViewPager mTop5AppsViewPager;
    public TabLayout mTop5AppsTabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.top5_apps_parent_activity_layout);

        // No toolbar is installed here, so the action bar comes from the theme and may be absent,
        // hence the null check.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        mTop5AppsViewPager = findViewById(R.id.viewPager_top5Apps);
        mTop5AppsTabLayout = findViewById(R.id.top5AppsTabLayout);

        // The pager is built only after both view fields are assigned, because setUpViewPager
        // reads both.
        setUpViewPager();
    }

    /**
     * Generates a view with custom font for {@link #mTop5AppsTabLayout}
     */
    private void createTabsWithCustomFont() {

        Typeface rubikLight =
                ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_light);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflating with a null parent gives an unattached view; only its title TextView is kept
        // and handed to the tab.
        View view = inflater.inflate(R.layout.tab_selector_layout, null);

        TextView tabOne = view.findViewById(R.id.view_tabTitle);
        tabOne.setText(getResources().getString(R.string.top_5_apps_fragment_title));
        // Only the text and typeface are set; the text colour stays as inflated from the layout.
        tabOne.setTypeface(rubikLight);
        // Tab 0 exists only because setupWithViewPager has already created it from the adapter's
        // single page; getTabAt returns null for a missing index.
        mTop5AppsTabLayout.getTabAt(0).setCustomView(tabOne);
    }

    /**
     * Sets up the viewPager with {@link #mTop5AppsViewPager} by adding {@link Top5AppsAdapter}
     */
    private void setUpViewPager() {

        Top5AppsAdapter topAppAdapter =
                new Top5AppsAdapter(getSupportFragmentManager());

        Top5AppsFragment top5AppsFragment =
                new Top5AppsFragment();

        // The title given here is the same string the custom tab view shows, so the tab reads the
        // same either way.
        topAppAdapter.addFragment(top5AppsFragment, getResources().getString(R.string.top_5_apps_fragment_title));

        mTop5AppsViewPager.setAdapter(topAppAdapter);

        // The listener gets this same adapter so that a position maps back to the stored fragment
        // instance.
        PageChangeListener pageChangeListener = new PageChangeListener(topAppAdapter);

        // The listener is attached only after this call, so selecting page 0 here triggers no
        // onResumeFragment.
        mTop5AppsViewPager.setCurrentItem(0);
        mTop5AppsViewPager.addOnPageChangeListener(pageChangeListener);

        // Binding rebuilds the tabs from the adapter; the custom view is set afterwards so the
        // rebuild does not drop it.
        mTop5AppsTabLayout.setupWithViewPager(mTop5AppsViewPager);

        createTabsWithCustomFont();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // finish closes this activity, and the result of the super call is returned unchanged.
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        // The home item is routed to onBackPressed; the super call still runs and its result is
        // returned.
        if (itemId == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, FirewallHomeScreenActivity.class);
        // The extra uses "toChart" as both its key and its value.
        intent.putExtra("toChart", "toChart");
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
    }


    /**
     * Class to add Fragments and Fragment title to {@link #mTop5AppsViewPager} inside
     * {@link #setUpViewPager()}
     * <p>
     * Extends {@link FragmentPagerAdapter} and Overrides {@link #getCount()}, {@link #getItem(int)}
     * and {@link #getPageTitle(int)}
     */
    public class Top5AppsAdapter extends FragmentPagerAdapter {

        /**
         * The two lists are parallel: entry i of one pairs with entry i of the other, because
         * addFragment always appends to both together.
         */
        public final ArrayList<Fragment> mTop5AppsFragments = new ArrayList<>();
        public final ArrayList<String> mTop5AppsFragmentTitles = new ArrayList<>();

        public Top5AppsAdapter(FragmentManager top5AppsFragmentManager) {
            // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen reaches the
            // resumed state.
            super(top5AppsFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        public void addFragment(Fragment data, String title) {
            mTop5AppsFragments.add(data);
            mTop5AppsFragmentTitles.add(title);
        }

        @Override
        public int getCount() {
            // The count comes from the fragment list, which is one after setUpViewPager.
            return mTop5AppsFragments.size();
        }

        @NonNull
        @Override
        public CharSequence getPageTitle(int position) {
            return mTop5AppsFragmentTitles.get(position);
        }

        @NotNull
        @Override
        public Fragment getItem(int i) {
            // Returns the stored instance rather than making a new one; an index outside 0 to
            // count minus 1 throws IndexOutOfBoundsException.
            return mTop5AppsFragments.get(i);
        }
    }

    /**
     * Class to maintain the lifecycle of the {@link Fragment} that is currently presented.
     * Implements {@link ViewPager.OnPageChangeListener}
     * and Override {@link #onPageScrollStateChanged(int)}, {@link #onPageScrolled(int, float, int)}
     * and {@link #onPageSelected(int)} }.
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        public final Top5AppsAdapter top5AppsAdapter;

        public PageChangeListener(Top5AppsAdapter top5AppsAdapter) {
            this.top5AppsAdapter = top5AppsAdapter;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            /** UNUSED */
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            /** UNUSED */
        }

        @Override
        public void onPageSelected(int position) {
            // Every page fragment must implement FragmentLifeCycle, or this cast throws
            // ClassCastException when its page is selected.
            FragmentLifeCycle fragmentLifeCycle = (FragmentLifeCycle) top5AppsAdapter.getItem(position);
            fragmentLifeCycle.onResumeFragment(Top5AppsActivity.this);
        }
    }
}
