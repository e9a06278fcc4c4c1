/*
 * Shows a two-page swipeable settings screen, with per-app settings on one page and per-URL
 * settings on the other, under a toolbar with an up arrow. onCreate applies the stored theme, sets
 * up the toolbar, and then builds the pager. To build it, an adapter collects fragments and titles
 * in matching order, the pager receives the adapter, and the tab strip is bound to the pager
 * before each tab gets a custom title view. A page-change listener shares that adapter and,
 * whenever a page becomes current, casts its fragment to FragmentLifeCycle and calls
 * onResumeFragment with this activity.
 */
package com.quavitec.privacy.activities;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.tools.r8.GeneratedOutlineSupport;
import com.google.android.material.tabs.TabLayout;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.privacy.R;
import com.quavitec.privacy.fragments.CustomizedAppSettingsFragment;
import com.quavitec.privacy.fragments.CustomizedURLSettingsFragment;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

public class SecurityTabMenuSettingsActivity extends AppCompatActivity {

    /* Layout Views */
    public ViewPager mCustomizedSettingsViewPager;
    public TabLayout mCustomizedScreenTabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so that the views inflated
        // from the layout pick it up.
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customized_settings);

        if (StringUtils.equalsIgnoreCase("release", "developer")) {
            GeneratedOutlineSupport.outline20();
        }

        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        ActionBar actionBar;
        actionBar = getSupportActionBar();
        // The up arrow enabled here is handled by onSupportNavigateUp.
        actionBar.setDisplayHomeAsUpEnabled(true);
        // The navigation icon exists only once home-as-up has been enabled, so the tint must come
        // after that call; SRC_ATOP recolours only the icon's opaque pixels.
        myToolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.color_white_icon_text), PorterDuff.Mode.SRC_ATOP);

        mCustomizedSettingsViewPager =
                findViewById(R.id.viewPager_customizedSettings);

        mCustomizedScreenTabLayout =
                findViewById(R.id.customizedSettingsTabLayout);

        // The pager is built only after both view fields are assigned, because
        // setUpCustomizedSettingsViewPager reads both.
        setUpCustomizedSettingsViewPager();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // finish closes this activity, and the result of the super call is returned unchanged.
        finish();
        return super.onSupportNavigateUp();
    }

    /**
     * Generates a view with custom font for {@link #mCustomizedScreenTabLayout}
     */
    private void createTabsWithCustomFont() {

        Typeface rubikLight =
                ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_light);

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflating with a null parent gives an unattached view; only its title TextView is kept
        // and handed to the tab.
        View view = inflater.inflate(R.layout.tab_selector_layout, null);

        TextView tabOne = view.findViewById(R.id.view_tabTitle);
        tabOne.setText(getResources().getString(R.string.custom_app_settings));
        tabOne.setTextColor(getResources().getColor(R.color.color_white_icon_text, null));
        tabOne.setTypeface(rubikLight);
        // Tab 0 exists only because setupWithViewPager has already created one tab per adapter
        // page; getTabAt returns null for a missing index.
        mCustomizedScreenTabLayout.getTabAt(0).setCustomView(tabOne);

        // A fresh inflation is needed for the second tab, since one view cannot be the custom view
        // of two tabs.
        inflater = LayoutInflater.from(this);
        view = inflater.inflate(R.layout.tab_selector_layout, null);

        TextView tabTwo= view.findViewById(R.id.view_tabTitle);
        tabTwo.setText(getResources().getString(R.string.custom_url_settings));
        tabTwo.setTextColor(getResources().getColor(R.color.color_white_icon_text, null));
        tabTwo.setTypeface(rubikLight);
        // Index 1 matches the URL settings page, which is added second in
        // setUpCustomizedSettingsViewPager.
        mCustomizedScreenTabLayout.getTabAt(1).setCustomView(tabTwo);
    }

    /**
     * Sets up the viewPager with {@link #mCustomizedSettingsViewPager} by adding {@link CustomizedSettingsAdapter}
     */
    private void setUpCustomizedSettingsViewPager() {


        // The order of addFragment calls fixes the page indexes: 0 is app settings and 1 is URL
        // settings, which is the order createTabsWithCustomFont relies on.
        CustomizedSettingsAdapter customizedSettingsAdapter =
                new CustomizedSettingsAdapter(getSupportFragmentManager());

        CustomizedAppSettingsFragment customizedAppSettingsFragment =
                new CustomizedAppSettingsFragment();

        customizedSettingsAdapter
                .addFragment(customizedAppSettingsFragment,
                        getResources().getString(R.string.customized_app_settings));

        CustomizedURLSettingsFragment customizedURLSettingsFragment =
                new CustomizedURLSettingsFragment();

        customizedSettingsAdapter
                .addFragment(customizedURLSettingsFragment,
                        getResources().getString(R.string.customized_url_settings));

        mCustomizedSettingsViewPager.setAdapter(customizedSettingsAdapter);

        // The listener gets this same adapter so that onPageSelected can map a position back to
        // the fragment instance stored in it.
        PageChangeListener pageChangeListener = new PageChangeListener(customizedSettingsAdapter);

        // The listener is attached only after this call, so selecting page 0 here triggers no
        // onResumeFragment.
        mCustomizedSettingsViewPager.setCurrentItem(0);
        mCustomizedSettingsViewPager.addOnPageChangeListener(pageChangeListener);

        // Binding rebuilds the tabs from the adapter, one per page titled by getPageTitle; the
        // custom views are set afterwards so the rebuild does not drop them.
        mCustomizedScreenTabLayout.setupWithViewPager(mCustomizedSettingsViewPager);

        createTabsWithCustomFont();
    }

    /**
     * Class to add Fragments and Fragment title to {@link #mCustomizedSettingsViewPager} inside
     * {@link #setUpCustomizedSettingsViewPager()}
     * <p>
     * Extends {@link FragmentPagerAdapter} and Overrides {@link #getCount()}, {@link #getItem(int)}
     * and {@link #getPageTitle(int)}
     */
    public class CustomizedSettingsAdapter extends FragmentPagerAdapter {

        /**
         * The two lists are parallel: entry i of one pairs with entry i of the other, because
         * addFragment always appends to both together.
         */
        public final ArrayList<Fragment> mCustomizedSettingsFragments = new ArrayList<>();
        public final ArrayList<String> customizedFragmentsTitles = new ArrayList<>();

        public CustomizedSettingsAdapter(FragmentManager customizedAppSettingsFragment) {
            // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the page on screen reaches the
            // resumed state; the other pages stop at started.
            super(customizedAppSettingsFragment, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        public void addFragment(Fragment data, String title) {
            mCustomizedSettingsFragments.add(data);
            customizedFragmentsTitles.add(title);
        }

        @Override
        public int getCount() {
            // The count comes from the fragment list, and the title list has the same size as long
            // as entries go through addFragment.
            return mCustomizedSettingsFragments.size();
        }

        @NonNull
        @Override
        public CharSequence getPageTitle(int position) {
            return customizedFragmentsTitles.get(position);
        }

        @NotNull
        @Override
        public Fragment getItem(int i) {
            // Returns the stored instance rather than making a new one, so the pager and
            // onPageSelected see the same object; an index outside 0 to count minus 1 throws
            // IndexOutOfBoundsException.
            return mCustomizedSettingsFragments.get(i);
        }
    }

    /**
     * Class to maintain the lifecycle of the {@link Fragment} that is currently presented.
     * Implements {@link androidx.viewpager.widget.ViewPager.OnPageChangeListener}
     * and Override {@link #onPageScrollStateChanged(int)}, {@link #onPageScrolled(int, float, int)}
     * and {@link #onPageSelected(int)} }.
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        public final CustomizedSettingsAdapter customizedSettingsAdapter;

        public PageChangeListener(CustomizedSettingsAdapter customizedSettingsAdapter) {
            this.customizedSettingsAdapter = customizedSettingsAdapter;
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
            FragmentLifeCycle fragmentLifeCycle = (FragmentLifeCycle) customizedSettingsAdapter.getItem(position);
            // Runs each time a page becomes current, including when the user swipes back to a page
            // already seen.
            fragmentLifeCycle.onResumeFragment(SecurityTabMenuSettingsActivity.this);
        }
    }
}
