/*
 * Shows a dashboard with two tabbed fragments, a control center and a live-events view, above a
 * strip of three counters for quarantined, trusted and isolated overlay records. The counters are
 * refreshed by sending message 8 to a handler on the main looper. That handler counts
 * OverlayControlCenter rows per Outcome through the ORMLite DAO and posts the text updates back to
 * itself. A refresh is queued in onStart and whenever a subscribed AdapterToServiceEvent carries
 * one of two messages; onStop drops pending refreshes and unregisters, so EventBus registration
 * stays paired with those two callbacks. The options menu opens settings or a confirmed reset that
 * clears both event tables and one stored timestamp.
 */
package com.quavitec.intelligent.privacy.sentinel.activities;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.quavitec.intelligent.privacy.sentinel.R;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.DevicePhase;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.Outcome;
import com.quavitec.intelligent.privacy.sentinel.events.ActivityToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToServiceEvent;
import com.quavitec.intelligent.privacy.sentinel.fragments.AppSentryLiveFragment;
import com.quavitec.intelligent.privacy.sentinel.fragments.AppSentryTerrainFragment;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.AppSentrySettings;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OffenderUILoopEvents;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayControlCenter;
import com.quavitec.intelligent.privacy.sentinel.services.SentinelService;
import com.quavitec.intelligent.privacy.sentinel.utils.appsentry.PreferenceUtils;
import com.quavitec.intelligent.privacy.sentinel.utils.appsentry.SentinelUtils;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;

import java.sql.SQLException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AppSentryTerrainActivity extends AppCompatActivity {

    public static final String TAG = "AppSentry.Dashboard";

    public TextView tvQuarantinedCount;
    public TextView tvTrustedCount;
    public TextView tvIsolatedCount;

    public Typeface mRubikRegular;

    public TabLayout mHomeScreenTabLayout;
    public ViewPager mHomeScreenViewPager;
    public LinearLayout mStatsLinearLayout;

    public AppSentryDatabaseHelper helper;
    /**
     * Bound to the main looper, so handleMessage, including its three database queries, runs on
     * the UI thread. It is created in onCreate, before onStart first calls queue().
     */
    public volatile StatsDataSyncHandler statsDataSyncHandler;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views pick
        // it up.
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_sentry_manage_apps_parent);
        Toolbar toolbar = findViewById(R.id.toolbar);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // This custom title view replaces the default ActionBar title, which is what lets it use
        // the Rubik font and the fixed light-blue colour.
        TextView mActionBarTitle = new TextView(getApplicationContext());
        mActionBarTitle.setLayoutParams(layoutParams);
        mActionBarTitle.setText(getResources().getString(R.string.title_activity_app_sentry));
        mActionBarTitle.setTextSize(18.0f);
        mActionBarTitle.setTextColor(Color.parseColor("#cfe2fc"));
        mActionBarTitle.setTypeface(ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular));
        setSupportActionBar(toolbar); // Sets the Toolbar to act as the ActionBar for this Activity window
        if (getSupportActionBar() != null) {
            // setDisplayOptions replaces every display flag, so only the custom view shows; the
            // next line then adds the up arrow back on its own.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(mActionBarTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The up arrow only exists after setDisplayHomeAsUpEnabled above, so this tint must stay
        // after that call.
        toolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        // Cached here and reused by StatsDataSyncHandler, which fetches the helper again only if
        // this field is null.
        helper = AppSentryDatabaseHelper.getHelper(getApplicationContext());
        statsDataSyncHandler = new StatsDataSyncHandler(Looper.getMainLooper());
        final Context context = getApplicationContext();

        mHomeScreenViewPager    = (ViewPager) findViewById(R.id.viewPager_manageApps);
        mHomeScreenTabLayout    = (TabLayout)findViewById(R.id.tabLayout_manageApps);
        mStatsLinearLayout      = (LinearLayout) findViewById(R.id.linearLayout_root);

        tvQuarantinedCount  = (TextView) findViewById(R.id.text_quarantineText);
        tvTrustedCount      = (TextView) findViewById(R.id.text_trustedText);
        tvIsolatedCount     = (TextView) findViewById(R.id.text_IsolatedCount);

        mRubikRegular       = ResourcesCompat.getFont(context, R.font.rubik_regular);

        tvQuarantinedCount.setTypeface(mRubikRegular);
        tvTrustedCount.setTypeface(mRubikRegular);
        tvIsolatedCount.setTypeface(mRubikRegular);

        ImageView ivQuarantined = (ImageView) findViewById(R.id.image_quarantine);
        ImageView ivTrusted = (ImageView) findViewById(R.id.image_trust);
        ImageView ivIsolated = (ImageView) findViewById(R.id.image_isolate);

        ivQuarantined.setColorFilter(context.getResources().getColor(R.color.white, null));
        ivTrusted.setColorFilter(context.getResources().getColor(R.color.white, null));
        ivIsolated.setColorFilter(context.getResources().getColor(R.color.white, null));

        // Builds the pager and tabs last, because PageChangeListener.onPageSelected reads
        // mStatsLinearLayout, which must already be assigned.
        setUpHomeScreenViewPager();
    }

    /**
     * Must run after setupWithViewPager, which creates one tab per adapter page; getTabAt(0) and
     * getTabAt(1) rely on exactly the two pages added in setUpHomeScreenViewPager.
     */
    private void createTabsWithIcons() {
        View tabHomeScreen1 = LayoutInflater.from(this).inflate(R.layout.tab_home_screen, null);
        TextView tabHomeScreen1Text = tabHomeScreen1.findViewById(R.id.view_tabTitle);
        tabHomeScreen1Text.setTypeface(mRubikRegular);
        tabHomeScreen1Text.setText(getResources().getString(R.string.sentry_control_center_tab));
        tabHomeScreen1Text.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_tab_sentinel_control, 0, 0);
        mHomeScreenTabLayout.getTabAt(0).setCustomView(tabHomeScreen1Text);



        View tabHomeScreen2 = LayoutInflater.from(this).inflate(R.layout.tab_home_screen, null);
        TextView tabHomeScreen2Text = tabHomeScreen2.findViewById(R.id.view_tabTitle);
        tabHomeScreen2Text.setTypeface(mRubikRegular);
        tabHomeScreen2Text.setText(getResources().getString(R.string.sentry_live_events));
        tabHomeScreen2Text.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_live_view_textual_rep, 0, 0);
        mHomeScreenTabLayout.getTabAt(1).setCustomView(tabHomeScreen2Text);

    }


    /**
     * The order of addFragment calls fixes the tab positions: 0 is the terrain fragment and 1 is
     * the live fragment, matching createTabsWithIcons and the casts in PageChangeListener.
     */
    private void setUpHomeScreenViewPager() {
        AppSentryTabsAdapter appSentryTabsAdapter = new AppSentryTabsAdapter(getSupportFragmentManager());
        appSentryTabsAdapter.addFragment(RedmorphUtils.restoredOr(getSupportFragmentManager(), AppSentryTerrainFragment.class, new AppSentryTerrainFragment()),
                getResources().getString(R.string.sentry_control_center_tab));

        appSentryTabsAdapter.addFragment(RedmorphUtils.restoredOr(getSupportFragmentManager(), AppSentryLiveFragment.class, new AppSentryLiveFragment()),
                getResources().getString(R.string.sentry_live_events));

        mHomeScreenViewPager.setAdapter(appSentryTabsAdapter);

        PageChangeListener pageChangeListener = new PageChangeListener(appSentryTabsAdapter);
        // ViewPager does not report the initial page to a listener, so page 0 is selected by hand.
        // This shows the stats strip and calls onResumeFragment on the first fragment.
        pageChangeListener.onPageSelected(0);
        mHomeScreenViewPager.addOnPageChangeListener(pageChangeListener);

        // setupWithViewPager rebuilds the tabs from getPageTitle, so the icon views are applied
        // only after it.
        mHomeScreenTabLayout.setupWithViewPager(mHomeScreenViewPager);
        createTabsWithIcons();
    }


    /**
     * Called from handleMessage with the counts in the order quarantined, isolated, trusted. With
     * counts 3, 1 and 5, the three labels end in " 3", " 1" and " 5", each after its own string
     * resource. Posting through the handler keeps the view writes on the main thread.
     */
    @SuppressLint("SetTextI18n")
    private void setViewState(long numberOfQuarantines, long numberOfIsolates, long numberOfTrusts) {
        statsDataSyncHandler.post(() -> {
            tvQuarantinedCount.setText(getResources().getString(R.string.text_quarantine) + " " + numberOfQuarantines);
            tvTrustedCount.setText(getResources().getString(R.string.text_trust) + " " + numberOfTrusts);
            tvIsolatedCount.setText(getResources().getString(R.string.text_isolate) + " " + numberOfIsolates);
        });
    }

    /**
     * Does nothing when the layout is null or already visible.
     */
    private void showStatsLayout() {
        if (mStatsLinearLayout != null && mStatsLinearLayout.getVisibility() != View.VISIBLE) {
            mStatsLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * No dialog is built once the activity is finishing, because showing a dialog for a finishing
     * window can fail.
     */
    private void resetSentinelData(Context mContext) {
        // Using AlertDialog.Builder
        if (isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getResources().getText(R.string.reset_sentry_data_confirm_text))
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // User clicked Yes button
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                // A SQLException from either delete skips the rest of this block,
                                // including the settings rewrite, the live-view reset event and
                                // removeForeground. The overlay reset event below is still posted.
                                try {
                                    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppSentryTerrainActivity.this);
                                    // Delete all the overlay elements and the recorded offender events
                                    DeleteBuilder<OverlayControlCenter, Integer> overlayElementDeleteBuilder = AppSentryDatabaseHelper.getHelper(mContext)
                                            .getOverlayControlCenterDao()
                                            .deleteBuilder();
                                    // Deletes every row whose id is greater than zero; rows with
                                    // id zero or below are kept.
                                    overlayElementDeleteBuilder
                                            .where()
                                            .gt("id", 0);
                                    overlayElementDeleteBuilder.delete();

                                    DeleteBuilder<OffenderUILoopEvents, Integer> offenderEventDeleteBuilder =
                                            AppSentryDatabaseHelper.getHelper(mContext).getOffenderUILoopEventsDao().deleteBuilder();
                                    offenderEventDeleteBuilder
                                            .where()
                                            .gt("id", 0);
                                    offenderEventDeleteBuilder.delete();

                                    // Only fields marked with @Expose are read from and written
                                    // back to the stored JSON, so any other field in it is lost on
                                    // the rewrite.
                                    final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

                                    final String settingsText = preferences.getString("settings", "");

                                    AppSentrySettings oldSettings = new AppSentrySettings();

                                    // A missing or blank "settings" value keeps the default
                                    // AppSentrySettings built above, and that default is then
                                    // written back with the timestamp set to zero.
                                    if (settingsText != null && settingsText.trim().length() > 0) {
                                        oldSettings = gson.fromJson(settingsText, AppSentrySettings.class);
                                    }

                                    // gson.fromJson can return null (for example, for the JSON
                                    // text null); then the stored settings are left as they are.
                                    if (oldSettings != null) {
                                        oldSettings.setSuspectedAppUpdateTimestamp(0L);
                                        final String updatedSettingsText = gson.toJson(oldSettings);
                                        preferences.edit().putString("settings", updatedSettingsText).apply();
                                    }

                                    EventBus.getDefault().post(
                                            new ActivityToFragmentEvent("ResetSentinelLiveView", 0)
                                    );
                                    SentinelService.removeForeground(mContext, "AppSentryTerrainActivity 291");

                                } catch (SQLException sqlException) {
                                    sqlException.printStackTrace();
                                }
                                // Sits outside the try, so overlay states are reset even when a
                                // delete has failed.
                                EventBus.getDefault().post(
                                        new AdapterToServiceEvent("resetOverlayStates", "")
                                );
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // User clicked No button
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_app_sentry_terrain, menu);
        return true;
    }

    /**
     * MAIN_ORDERED delivers on the main thread through a queue, so the poster never blocks on the
     * refresh. Events arrive only between the register in onStart and the unregister in onStop.
     * Both recognised messages trigger the same refresh, and any other message is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(AdapterToServiceEvent event) {
        if ("csStopPrecludingOffenderProcesses".equals(event.message)) {
            statsDataSyncHandler.queue();
        } else if ("updateSentinelStats".equals(event.message)) {
            statsDataSyncHandler.queue();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Settings opens with a custom slide animation; reset first asks for confirmation through
        // resetSentinelData.
        if (item.getItemId() == R.id.menu_action_settings) {
            startActivity(new Intent(getApplicationContext(), AppSentrySettingsActivity.class));
            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
        } else if (item.getItemId() == R.id.menu_action_reset) {
            resetSentinelData(this);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A non-static inner class, so it reads and writes the activity's helper field and calls the
     * activity's setViewState.
     */
    public final class StatsDataSyncHandler extends Handler {

        public StatsDataSyncHandler(@NonNull Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            final Context context = getApplicationContext();
            // Only what == 8 is handled; a message with any other code is ignored.
            switch (msg.what) {
                case 8:
                    if (helper == null) {
                        helper = AppSentryDatabaseHelper.getHelper(context);
                    }
                    try {
                        final Dao<OverlayControlCenter, Integer> overlayElementDao = helper.getOverlayControlCenterDao();
                        // Each count is the size of the full list of rows whose outcome column
                        // equals the given Outcome.
                        long quarantineQueryResults = overlayElementDao.queryBuilder()
                                .where()
                                .eq("outcome", Outcome.QUARANTINED)
                                .query().size();

                        long isolatedQueryResults = overlayElementDao.queryBuilder()
                                .where()
                                .eq("outcome", Outcome.BLOCKED)
                                .query().size();

                        long trustedQueryResults = overlayElementDao.queryBuilder()
                                .where()
                                .eq("outcome", Outcome.ALLOWED)
                                .query().size();

                        // BLOCKED rows feed the isolated counter and ALLOWED rows feed the trusted
                        // counter; the argument order must match setViewState's parameters.
                        setViewState(quarantineQueryResults, isolatedQueryResults, trustedQueryResults);

                    } catch (SQLException sqlException) {
                        // On a query failure no text is changed, so the counters keep their
                        // previous values.
                        sqlException.printStackTrace();
                    }
                    break;
            }
        }

        /**
         * Each call enqueues another message, so bursts of events run the queries once per call
         * unless the messages are removed first.
         */
        public void queue() {
            statsDataSyncHandler.sendEmptyMessage(8);
        }
    }

    /**
     * Registers each time the activity becomes visible. EventBus rejects a second registration of
     * the same subscriber, so the unregister in onStop must stay.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Register as an EventBus subscriber
        EventBus.getDefault().register(this);

        statsDataSyncHandler.queue();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drop pending stats refreshes and unregister as an EventBus subscriber
        if (statsDataSyncHandler.hasMessages(8)) {
            statsDataSyncHandler.removeMessages(8);
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Closes this screen with finish() rather than navigating to a declared parent activity.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The check runs only when the launching intent carried the extra "paywall" with the value
        // "paywallCheckRequired".
        Intent intent = getIntent();
        if (intent.hasExtra("paywall") && "paywallCheckRequired".equals(
                intent.getStringExtra("paywall"))) {
            SharedPreferences devicePhasePrefs = PreferenceManager.getDefaultSharedPreferences(this);
            String devicePhaseModePreference = devicePhasePrefs.getString("devicePhase", "");
            // A missing "devicePhase" preference reads as an empty string, which does not equal
            // the FREEMIUM key, so the device then counts as not freemium.
            boolean isFreemium = DevicePhase.FREEMIUM.getKey().equals(devicePhaseModePreference);

            boolean isPaywallEnabled = TextUtils.equals("Enabled", "Disabled");

            if (isPaywallEnabled && (devicePhasePrefs.getBoolean("isTrialPeriodActivated", false) || isFreemium)) {
                Intent paywallIntent = new Intent();
                // The target activity is named by its class-name string inside this package.
                // CLEAR_TOP plus NEW_TASK start it on top, and finish() then removes this screen.
                ComponentName cn = new ComponentName(getPackageName(), "com.quavitec.privacy.activities.TrialEndedActivity");
                paywallIntent.setComponent(cn);
                paywallIntent.putExtra("MandatePaymentMethod", "Required");
                paywallIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(paywallIntent);
                finish();
            }
        }
    }

    /**
     * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page's fragment reach RESUMED.
     * onPageSelected separately calls onResumeFragment on it.
     */
    public class AppSentryTabsAdapter extends FragmentPagerAdapter {

        public final ArrayList<Fragment> homeScreenFragments = new ArrayList<>();
        public final ArrayList<String> homeScreenFragmentsTitles = new ArrayList<>();

        public AppSentryTabsAdapter(FragmentManager fragmentManager) {
            super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        /**
         * Appends to both lists together, so index i always pairs a fragment with its title.
         */
        public void addFragment(Fragment fragment, String fragmentTitle) {
            homeScreenFragments.add(fragment);
            homeScreenFragmentsTitles.add(fragmentTitle);
        }

        @Override
        public int getCount() {
            return homeScreenFragments.size();
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance stored by addFragment rather than creating a new fragment per
            // call.
            return homeScreenFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return homeScreenFragmentsTitles.get(position);
        }

    }

    /**
     * Attached to the pager and also called once by hand for page 0 in setUpHomeScreenViewPager.
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener {

        public final AppSentryTabsAdapter appSentryTabsAdapter;

        public int fromPosition = 0;

        public PageChangeListener(AppSentryTabsAdapter appSentryTabsAdapter) {
            this.appSentryTabsAdapter = appSentryTabsAdapter;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            fromPosition = position;
        }

        @Override
        public void onPageSelected(int position) {
            // Hides the soft keyboard on every page change.
            SentinelUtils.hideKeyboard(AppSentryTerrainActivity.this);

            if (mStatsLinearLayout != null && mStatsLinearLayout.getVisibility() != View.VISIBLE) {
                showStatsLayout();
            }
            // Every page fragment must implement FragmentLifeCycle; any other fragment type makes
            // this cast throw ClassCastException.
            FragmentLifeCycle fragmentToShow = (FragmentLifeCycle) appSentryTabsAdapter.getItem(position);
            fragmentToShow.onResumeFragment(AppSentryTerrainActivity.this);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
