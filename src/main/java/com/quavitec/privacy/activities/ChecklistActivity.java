/*
 * Hosts two checklist tabs, privacy and data, in a ViewPager linked to a TabLayout. onCreate picks
 * the starting tab from the intent's "command" extra, then builds a CustomizedSettingsAdapter that
 * holds both fragments and their titles. A PageChangeListener calls onResumeFragment on whichever
 * fragment becomes selected, so each fragment the adapter holds must implement FragmentLifeCycle.
 * Back and the home button both go to ControlInfoActivity rather than to the previous screen.
 */
package com.quavitec.privacy.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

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
import com.quavitec.privacy.fragments.DataChecklistFragment;
import com.quavitec.privacy.fragments.PrivacyChecklistFragment;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;

import java.util.ArrayList;

public class ChecklistActivity extends AppCompatActivity {
	
	public TabLayout mCustomizedScreenTabLayout;
	
	public ViewPager mCustomizedSettingsViewPager;
	
	/**
	 * tab is the page index: 0 for privacy and 1 for data, matching the order in which the
	 * fragments are added below.
	 */
	private void setUpCustomizedSettingsViewPager(int tab) {
		CustomizedSettingsAdapter customizedSettingsAdapter = new CustomizedSettingsAdapter(getSupportFragmentManager());
		// Each page holds whatever RedmorphUtils.restoredOr yields for that fragment class, with a
		// fresh instance passed as the alternative.
		customizedSettingsAdapter.addFragment(RedmorphUtils.restoredOr(getSupportFragmentManager(), PrivacyChecklistFragment.class, new PrivacyChecklistFragment()), getResources().getString(R.string.privacy_tab));
		customizedSettingsAdapter.addFragment(RedmorphUtils.restoredOr(getSupportFragmentManager(), DataChecklistFragment.class, new DataChecklistFragment()), getResources().getString(R.string.data_tab));
		
		
		mCustomizedSettingsViewPager.setAdapter(customizedSettingsAdapter);
		PageChangeListener pageChangeListener = new PageChangeListener(customizedSettingsAdapter);
		// The starting page is set before the listener is attached, so choosing it does not call
		// onResumeFragment; only later page changes do.
		mCustomizedSettingsViewPager.setCurrentItem(tab);
		mCustomizedSettingsViewPager.addOnPageChangeListener(pageChangeListener);
		// setupWithViewPager builds the tabs from the adapter's getPageTitle values, so it runs
		// after the adapter is set.
		mCustomizedScreenTabLayout.setupWithViewPager(mCustomizedSettingsViewPager);
	}
	
	@Override
	public void onBackPressed() {
		Intent intent = new android.content.Intent(ChecklistActivity.this, ControlInfoActivity.class);
		startActivity(intent);
		finish();
		overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checklist_parent_layout);
		
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		
		if (StringUtils.equalsIgnoreCase("release", "developer")) {
			GeneratedOutlineSupport.outline20();
		}
		
		mCustomizedSettingsViewPager = findViewById(R.id.viewPager_customizedDataSettings);
		mCustomizedScreenTabLayout = findViewById(R.id.customizedDataSettingsTabLayout);
		
		String intentCommand = getIntent().getStringExtra("command");
		
		// Only the exact command "loadSystemApps" opens the data tab at index 1; a missing or
		// different command opens the privacy tab.
		if (TextUtils.equals(intentCommand, "loadSystemApps")) setUpCustomizedSettingsViewPager(1);
		else setUpCustomizedSettingsViewPager(0);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The toolbar's home button follows the same path as back.
				this.onBackPressed(); // this will perform what back will do
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onSupportNavigateUp() {
		finish();
		return super.onSupportNavigateUp();
	}
	
	/**
	 * addFragment appends to the fragment list and the title list together, so index i in one
	 * always matches index i in the other.
	 */
	public class CustomizedSettingsAdapter extends FragmentPagerAdapter {
		public final ArrayList<Fragment> mCustomizedSettingsFragments = new ArrayList<>();
		public final ArrayList<String> customizedFragmentsTitles = new ArrayList<>();
		
		public CustomizedSettingsAdapter(FragmentManager fragmentManager) {
			// With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible page is moved to the
			// resumed state.
			super(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		}
		
		public void addFragment(Fragment fragment, String fragmentsTitle) {
			mCustomizedSettingsFragments.add(fragment);
			customizedFragmentsTitles.add(fragmentsTitle);
		}
		
		@Override
		public int getCount() {
			return mCustomizedSettingsFragments.size();
		}
		
		@NonNull
		@Override
		public Fragment getItem(int position) {
			return mCustomizedSettingsFragments.get(position);
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return customizedFragmentsTitles.get(position);
		}
	}
	
	public class PageChangeListener implements ViewPager.OnPageChangeListener {
		public final CustomizedSettingsAdapter customizedSettingsAdapter;
		
		public PageChangeListener(CustomizedSettingsAdapter customizedSettingsAdapter) {
			this.customizedSettingsAdapter = customizedSettingsAdapter;
		}
		
		@Override
		public void onPageScrolled(int position, float offset, int offsetPixels) {
		
		}
		
		@Override
		public void onPageSelected(int position) {
			// The cast throws ClassCastException if the fragment at this position does not
			// implement FragmentLifeCycle.
			FragmentLifeCycle fragmentLifeCycle = (FragmentLifeCycle) customizedSettingsAdapter.getItem(position);
			fragmentLifeCycle.onResumeFragment(ChecklistActivity.this);
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
		
		}
	}
}
