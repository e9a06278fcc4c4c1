/*
 * Hosts the firewall home screen: a two-page ViewPager with a home tab and a live-view tab, under
 * a toolbar whose back arrow leads to PrimaryScreenActivity. onCreate brings the blocker service
 * in line with the stored "blockerEnabled" preference. It registers an ORMLite DAO observer whose
 * callbacks go through a main-looper Handler to refresh the home tab, and may forward to another
 * screen based on the launch intent's action. Between onStart and onStop it listens to the default
 * EventBus and to shared preferences; bus messages can open a reboot dialog or a trial-expired
 * screen, and some preference keys reload the blocker service. A VPN approval result comes back
 * through onActivityResult and stores the enabled flag.
 */
package com.quavitec.privacy.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.j256.ormlite.android.apptools.support.OrmLiteCursorLoader;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.intelligent.privacy.sentinel.activities.AppSentryTerrainActivity;
import com.quavitec.intelligent.privacy.sentinel.enums.firewall.TrialStatus;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.DevicePhase;
import com.quavitec.privacy.R;
import com.quavitec.privacy.constants.FirewallConstants;
import com.quavitec.privacy.events.AppProfileServiceToUIControllersEvent;
import com.quavitec.privacy.events.ServiceToFragmentEvent;
import com.quavitec.privacy.fragments.FirewallHomeTabFragment;
import com.quavitec.privacy.fragments.LiveViewFragment;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.models.datasaver.UserGlobalDataSaverSettingsEntity;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;
import com.quavitec.privacy.utils.blanket.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as a preference listener only between onStart and onStop, so preference edits made while
 * the screen is stopped cause no service reload.
 */
public class FirewallHomeScreenActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String TAG = FirewallHomeScreenActivity.class.getSimpleName();

    /**
     * Only the presence of this extra on the launch intent is checked, never its value; when
     * present, onCreate neither starts nor stops the blocker service.
     */
    public static final String EXTRA_APPROVE = "Approve";

    /**
     * Request code matched in onActivityResult; a result carrying it writes blockerEnabled and, on
     * RESULT_OK, starts the blocker service.
     */
    public static final int REQUEST_VPN = 1;
    public ViewPager mHomeScreenViewPager;
    public Typeface mRubikRegular;
    /**
     * Created in setUpHomeScreenViewPager during onCreate; onResume calls it directly, so it
     * relies on that setup having run first.
     */
    public PageChangeListener mPageChangeListener;
    public TabLayout mHomeScreenTabLayout;
    /**
     * Gate for the reboot dialog: true lets the next "rebootrequiredforvpn" event open it, that
     * event sets it false, and the dialog's OK button sets it true again, so this path shows one
     * such dialog at a time.
     */
    public boolean rebootHintOccurred = true;

    /**
     * Code queued by the DAO observer and the only code HomeScreenHandler acts on; any other
     * message code is ignored.
     */
    public static final int UPDATE_HOME_FRAGMENT_MSG_ID = 9309;

    /**
     * May hold an instance restored by the fragment manager rather than a freshly built one; the
     * handler refreshes whichever instance this holds.
     */
    public FirewallHomeTabFragment homeFragment;

    /**
     * Bound to the main looper so the observer callback, which is not assumed to run on the main
     * thread, hands UI work to it; volatile makes the assignment from onCreate visible to other
     * threads.
     */
    public volatile HomeScreenHandler homeScreenHandler;

    /**
     * Used here only as a change callback on the data-saver settings DAO: registered in onCreate,
     * unregistered in onDestroy, never started as a loader.
     */
    public OrmLiteCursorLoader<UserGlobalDataSaverSettingsEntity> changeObserver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bar_inner_home_screen);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        Objects.requireNonNull(toolbar.getNavigationIcon()).setColorFilter(getResources().getColor(R.color.color_white_icon_text), PorterDuff.Mode.SRC_ATOP);


        if (StringUtils.equalsIgnoreCase("release", "developer")) {
            RedmorphUtils.printLogInformation();
        }
        // Created before the observer is registered so that any onChange call finds a handler to
        // queue on.
        homeScreenHandler = new HomeScreenHandler(Looper.getMainLooper());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        try {
            // If a SQLException is thrown here it is only printed, changeObserver stays null, and
            // the home tab gets no refresh when data-saver settings change.
            Dao<UserGlobalDataSaverSettingsEntity, Integer> globalWhiteListSettingsDao = DataSaverDatabaseHelper.getHelper(getApplicationContext()).getUserGlobalDataSaverSettingsEntityDao();
            PreparedQuery<UserGlobalDataSaverSettingsEntity> preparedQuery = globalWhiteListSettingsDao.queryBuilder().prepare();
            changeObserver = new OrmLiteCursorLoader<UserGlobalDataSaverSettingsEntity>(getApplicationContext(), globalWhiteListSettingsDao, preparedQuery) {
                @Override
                public void onChange() {
                    try {
                        final UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettings = globalWhiteListSettingsDao.queryBuilder().queryForFirst();
                        String settingsAt = "Change Observer's onChange is called  Data Saver at: " + userGlobalDataSaverSettings.getUserGlobalWhiteListSettingStatus();
                        // Only a message id is posted; the handler then asks the home fragment to
                        // rebuild its view on the main thread.
                        homeScreenHandler.queue(UPDATE_HOME_FRAGMENT_MSG_ID);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            };
            globalWhiteListSettingsDao.registerObserver(changeObserver);
        } catch (SQLException exc) {
            exc.printStackTrace();
        }

        // Runs on every creation: a stored true starts the service, false or a missing key stops
        // it. Example: no EXTRA_APPROVE and blockerEnabled=false calls stop; with EXTRA_APPROVE
        // present neither call happens.
        boolean enabled = prefs.getBoolean("blockerEnabled", false);
        if (enabled) {
            if (!getIntent().hasExtra(EXTRA_APPROVE)) {
                BlockerService.start("UI", this, FirewallHomeScreenActivity.class.getSimpleName() + " 269");
            }
        } else {
            if (!getIntent().hasExtra(EXTRA_APPROVE)) {
                BlockerService.stop("UI", this, FirewallHomeScreenActivity.class.getSimpleName() + " 271");
            }
        }

        mHomeScreenViewPager = findViewById(R.id.viewPager_homeScreen);
        mHomeScreenTabLayout = findViewById(R.id.tabLayout_homeScreen);
        mRubikRegular = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
        // Must follow the lookups above, since setup uses the pager, the tab layout and the loaded
        // font.
        setUpHomeScreenViewPager();

        // Two launch actions, compared case-insensitively, redirect: "GoToSentinelDashboard" opens
        // AppSentryTerrainActivity and finishes this screen; "goToYesterdaySummary" cancels a
        // notification and opens CategorizedSummaryActivity on top, leaving this screen in the
        // back stack.
        final Intent startIntent = getIntent();
        if (startIntent != null && startIntent.getAction() != null && "GoToSentinelDashboard".equalsIgnoreCase(startIntent.getAction())) {
            Intent intent = new Intent(getApplicationContext(), AppSentryTerrainActivity.class);
            intent.putExtra("paywall", "paywallCheckRequired");
            // CLEAR_TOP removes activities stacked above an existing AppSentryTerrainActivity;
            // together with finish(), back does not return here.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
        } else if (startIntent != null && startIntent.getAction() != null && "goToYesterdaySummary".equalsIgnoreCase(startIntent.getAction())) {
            // clear the notification if it is present when we see the app.
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(1100);
            Intent intent = new Intent(getApplicationContext(), CategorizedSummaryActivity.class);
            intent.putExtra("selectedAppUID", -2);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterComponentCallbacks(this);
        try {
            // Mirrors the registerObserver call in onCreate so the DAO stops holding this
            // activity's observer once it is destroyed.
            DataSaverDatabaseHelper.getHelper(getApplicationContext()).getUserGlobalDataSaverSettingsEntityDao().unregisterObserver(changeObserver);
        } catch (final SQLException exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Acts only for unsubscribed devices and only while ACTIVATION_EXPIRED is unset. The flag is
     * written before phase and trial status are checked, so a device that is not freemium or not
     * expired also uses up this single check. Only a freemium device whose trial status matches
     * EXPIRED opens TrialExpiredActivity and has sentinelEnabled cleared.
     */
    private void checkTrialExpiredToShowPopup(
            final SharedPreferences prefs) {
        if (!Utils.isDeviceSubscribed(getApplicationContext())) {
            final String devicePhase = prefs.getString("devicePhase", "");
            final String trialState = prefs.getString("trialStatus", "");
            boolean isExpiredPopUpShown = prefs.getBoolean("ACTIVATION_EXPIRED", false);
            if (!isExpiredPopUpShown) {
                prefs.edit().putBoolean("ACTIVATION_EXPIRED", true).apply();
                if (DevicePhase.FREEMIUM.getKey().equalsIgnoreCase(devicePhase)) {
                    if (TrialStatus.EXPIRED.toString().equalsIgnoreCase(trialState)) {
                        Intent intent = new Intent(getApplicationContext(), TrialExpiredActivity.class);
                        startActivity(intent);
                        boolean enabled = prefs.getBoolean("sentinelEnabled", false);
                        if (enabled) {
                            prefs.edit().putBoolean("sentinelEnabled", false).apply();
                        }
                        overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                    }
                }
            }
        }
    }

    /**
     * Collects plain-text share targets whose package is in the allowed list, keeping the first
     * activity per package. Example: two matching activities from allowed package A and one from
     * allowed package B yield [A's first, B's]; activities from packages outside the list are
     * dropped.
     */
    private List<ActivityInfo> getAppsWithShareFunctionality() {
        Intent intent0 = new Intent(Intent.ACTION_SEND);
        intent0.setType("text/plain");
        intent0.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.quavitec.intelligent.privacy.firewall");

        PackageManager pm = getPackageManager();
        // Flags 0 means the query does not restrict results to MATCH_DEFAULT_ONLY activities.
        List<ResolveInfo> lract = pm.queryIntentActivities(intent0, 0);

        ArrayList<ActivityInfo> lai = new ArrayList<>();
        List<String> allowedPackagesList = Arrays.asList(FirewallConstants.PACKAGES_ALLOWED_TO_SHARE_YETI);
        for (ResolveInfo ri : lract) {
            if (ri != null && allowedPackagesList.contains(ri.activityInfo.packageName)) {
                boolean found = false;
                // Linear scan over the entries already kept, so the whole loop is quadratic in the
                // number of matches.
                for (ActivityInfo ai : lai)
                    if (ai.packageName != null && ai.packageName.equals(ri.activityInfo.packageName)) {
                        found = true;
                        break;
                    }
                if (!found)
                    lai.add(ri.activityInfo);
            }
        }
        return lai;
    }

    /**
     * Page 0 is the home tab and page 1 the live view; setUpTabsWithIcons and the index 1 used in
     * onResume depend on this order. restoredOr gets the fragment manager, the class and a new
     * instance to fall back on.
     */
    private void setUpHomeScreenViewPager() {
        HomeScreenPagerAdapter homeScreenPagerAdapter = new HomeScreenPagerAdapter(getSupportFragmentManager());
        homeFragment = RedmorphUtils.restoredOr(getSupportFragmentManager(), FirewallHomeTabFragment.class, new FirewallHomeTabFragment());
        homeScreenPagerAdapter.addFragment(homeFragment, getResources().getString(R.string.home_tab));
        homeScreenPagerAdapter.addFragment(RedmorphUtils.restoredOr(getSupportFragmentManager(), LiveViewFragment.class, new LiveViewFragment()), getResources().getString(R.string.liveview_tab));
        mHomeScreenViewPager.setAdapter(homeScreenPagerAdapter);

        mPageChangeListener = new PageChangeListener(homeScreenPagerAdapter);
        // With only two pages, a limit of 2 keeps both fragments' views alive whichever page is
        // shown.
        mHomeScreenViewPager.setOffscreenPageLimit(2);

        mHomeScreenViewPager.addOnPageChangeListener(mPageChangeListener);
        mHomeScreenTabLayout.setupWithViewPager(mHomeScreenViewPager);

        // Page choice: extras with "toChart" equal to "toChart" select page 0; extras without it
        // leave the pager's default page; no extras at all select page 1.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String value = extras.getString("toChart");
            if ("toChart".equalsIgnoreCase(value)) {
                mHomeScreenViewPager.setCurrentItem(0);
                extras.remove("toChart");
            }
        } else {
            mHomeScreenViewPager.setCurrentItem(1);
        }
        setUpTabsWithIcons();
    }

    /**
     * Must run after setupWithViewPager, which creates the tabs; getTabAt(0) and getTabAt(1) are
     * required non-null, so this throws if the adapter has fewer than two pages. Only the TextView
     * from each inflated layout becomes the custom view, with its icon drawn above the text, and
     * its label is shown in place of the adapter's page title.
     */
    private void setUpTabsWithIcons() {
        View view = LayoutInflater.from(FirewallHomeScreenActivity.this).inflate(R.layout.tab_selector_layout, null);
        TextView titleTextView = view.findViewById(R.id.view_tabTitle);
        titleTextView.setText(getResources().getString(R.string.chart_tab));
        titleTextView.setTypeface(mRubikRegular);
        titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_chart, 0, 0);
        Objects.requireNonNull(mHomeScreenTabLayout.getTabAt(0)).setCustomView(titleTextView);
        view = LayoutInflater.from(FirewallHomeScreenActivity.this).inflate(R.layout.tab_selector_layout, null);
        titleTextView = view.findViewById(R.id.view_tabTitle);
        titleTextView.setText(getResources().getString(R.string.liveview_tab));
        titleTextView.setTypeface(mRubikRegular);
        titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_live_view_textual_rep, 0, 0);
        Objects.requireNonNull(mHomeScreenTabLayout.getTabAt(1)).setCustomView(titleTextView);
    }

    /**
     * Aims the share intent at one package; if that package has no matching activity,
     * ActivityNotFoundException is caught and printed and no transition runs.
     */
    private void shareRedmorphWithPackage(String packageName) {
        try {
            Intent intent2 = new Intent(Intent.ACTION_SEND);
            intent2.setType("text/plain");
            intent2.setPackage(packageName);
            intent2.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_app_text) + "\n" + "https://play.google.com/store/apps/details?id=com.quavitec.intelligent.privacy.firewall");
            startActivity(intent2);
            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
        } catch (final android.content.ActivityNotFoundException exc) {
            exc.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // PrimaryScreenActivity is started before the default back handling finishes this screen,
        // so back leads there even when something else launched this screen.
        Intent intent = new Intent(this, PrimaryScreenActivity.class);
        startActivity(intent);
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_VPN) {
            // Handle VPN approval
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // The stored flag follows the result, so a declined approval writes false.
            // PROTECTION_LEVEL becomes STANDARD only when it is unset or empty, so an earlier
            // choice survives a later approval.
            prefs.edit().putBoolean("blockerEnabled", resultCode == RESULT_OK).apply();
            if (resultCode == RESULT_OK) {
                BlockerService.start("prepared", this, FirewallHomeScreenActivity.class.getSimpleName() + " 853");
                String isLevelDefinedBefore = prefs.getString("PROTECTION_LEVEL", "");
                if (isLevelDefinedBefore == null || isLevelDefinedBefore.isEmpty()) {
                    prefs.edit().putString("PROTECTION_LEVEL", "STANDARD").apply();
                }
            }
        } else {
            // Other request codes go to the superclass so results meant for fragments are still
            // passed on.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * show() is called first because AlertDialog sets up its own content when it is created;
     * calling setContentView afterwards replaces it. The views are looked up afterwards and must
     * exist in dialog_onboarding_completed, or requireNonNull throws. The dialog cannot be
     * cancelled, so only OK closes it and reopens the rebootHintOccurred gate.
     */
    private void showRebootDeviceDialog() {
        final AlertDialog alertDialogBuilder = new AlertDialog.Builder(FirewallHomeScreenActivity.this, R.style.MyAlertDialogStyle).show();
        alertDialogBuilder.setContentView(R.layout.dialog_onboarding_completed);
        alertDialogBuilder.setCancelable(false);
        if (alertDialogBuilder.getWindow() != null) {
            alertDialogBuilder.getWindow().setBackgroundDrawable(new ColorDrawable(0)); //replace white border of dialog with transparent color
        }
        TextView pageTitle = alertDialogBuilder.findViewById(R.id.text_onBoardingCompletePageTitle);
        TextView pageDesc = alertDialogBuilder.findViewById(R.id.text_onBoardingCompleteDesc);
        Button okDialog = alertDialogBuilder.findViewById(R.id.button_proceed);
        Typeface rubikMedium = ResourcesCompat.getFont(this, R.font.rubik_medium);
        Typeface rubikLight = ResourcesCompat.getFont(this, R.font.rubik_light);
        Objects.requireNonNull(pageTitle).setTypeface(rubikMedium);
        Objects.requireNonNull(pageDesc).setTypeface(rubikLight);
        Objects.requireNonNull(okDialog).setTypeface(rubikMedium);
        okDialog.setText(getString(R.string.home_screen_text_ok));
        pageTitle.setText(getResources().getString(R.string.reboot_dialog_title));
        pageDesc.setText(getResources().getString(R.string.rm_msg_vpn_reboot_hint));
        okDialog.setOnClickListener(view -> {
            rebootHintOccurred = true;
            alertDialogBuilder.dismiss();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toolbar's up arrow has an action, sent through onBackPressed; the method
        // returns true for every item, marking it handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Notifies the page at index 1, the live view, on every resume whatever page is shown, so
        // that fragment's onResumeFragment runs each time.
        mPageChangeListener.onPageSelected(1);
        // getIntent returns the intent this activity was created with, so the checks below repeat
        // on every resume of the same launch.
        final Intent intent = getIntent();
        final Context context = getApplicationContext();
        if (intent != null) {
            if (intent.getBooleanExtra("NewAppInstallNotification", false)) {
                final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                notificationManager.cancel(67954);
            } else if (intent.hasExtra("paywall") && "paywallCheckRequired".equals(intent.getStringExtra("paywall"))) {
                String devicePhase = prefs.getString("devicePhase", "");
                boolean isFreeUser = DevicePhase.FREEMIUM.getKey().equals(devicePhase);
                String disableIKAUsageAlert = "Disabled";
                boolean applyPaywall = TextUtils.equals("Enabled", disableIKAUsageAlert);
                if (applyPaywall) {
                    boolean isTrialPeriodActivated = prefs.getBoolean("isTrialPeriodActivated", false);
                }

            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(
            final SharedPreferences sharedPreferences, final String key) {
        // The outer test admits eleven keys, but only whitelist_wifi, screen_wifi, whitelist_other
        // and screen_other lead to a BlockerService reload; the other seven match and cause no
        // call here.
        if ("whitelist_wifi".equals(key) || "screen_wifi".equals(key) ||
                "whitelist_other".equals(key) || "screen_other".equals(key) ||
                "whitelist_roaming".equals(key) ||
                "show_user".equals(key) || "show_system".equals(key) ||
                "show_nointernet".equals(key) || "show_disabled".equals(key) ||
                "sort".equals(key) || "imported".equals(key)) {

            if ("whitelist_wifi".equals(key)) {
                // The first argument is a reason text naming the changed key; the third is a
                // caller tag built from the class name.
                BlockerService.reload("changed whitelist_wifi",
                        FirewallHomeScreenActivity.this, FirewallHomeScreenActivity.class.getSimpleName() + " 1065");
            } else if ("screen_wifi".equals(key)) {
                BlockerService.reload("changed screen_wifi",
                        FirewallHomeScreenActivity.this, FirewallHomeScreenActivity.class.getSimpleName() + " 1067");
            } else if ("whitelist_other".equals(key)) {
                BlockerService.reload("changed whitelist_other",
                        FirewallHomeScreenActivity.this, FirewallHomeScreenActivity.class.getSimpleName() + " 1069");
            } else if ("screen_other".equals(key)) {
                BlockerService.reload("changed screen_other",
                        FirewallHomeScreenActivity.this, FirewallHomeScreenActivity.class.getSimpleName() + " 1071");
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with onStop, so bus events and preference changes reach this screen only while it
        // is started.
        EventBus.getDefault().register(this);
        // The activity registers itself as ComponentCallbacks here and removes itself in onStop.
        registerComponentCallbacks(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        unregisterComponentCallbacks(this);
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread even when the event is posted from it. A
     * reboot notice opens the dialog only while rebootHintOccurred is true and then stores
     * blockerEnabled and FIRST_LAUNCH as false; with the gate closed the same message fails the
     * trial-check comparison and nothing happens.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(ServiceToFragmentEvent event) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if ("rebootrequiredforvpn".equals(event.message) && rebootHintOccurred) {
            rebootHintOccurred = false;
            showRebootDeviceDialog();
            prefs.edit().putBoolean("blockerEnabled", false).apply();
            prefs.edit().putBoolean("FIRST_LAUNCH", false).apply();
        } else if ("checkTrialExpiredShowPopUp".equals(event.message)) {
            checkTrialExpiredToShowPopup(prefs);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(AppProfileServiceToUIControllersEvent event) {
        // Returns early when there is no application context.
        if (getApplicationContext() == null) {
            return;
        }
        if ("applyingProfileCompleted".equals(event.message)) {

        } else if ("applyingProfileStarted".equals(event.message)) {

        }
    }

    /**
     * Every adapter item must implement FragmentLifeCycle, or the cast in onPageSelected throws
     * ClassCastException. On each selection it hides the soft keyboard and tells the newly
     * selected fragment it was resumed.
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener {

        public final HomeScreenPagerAdapter homeScreenPagerAdapter;

        public PageChangeListener(HomeScreenPagerAdapter homeScreenPagerAdapter) {
            this.homeScreenPagerAdapter = homeScreenPagerAdapter;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            RedmorphUtils.hideKeyboard(FirewallHomeScreenActivity.this);
            FragmentLifeCycle fragmentToShow = (FragmentLifeCycle) homeScreenPagerAdapter.getItem(position);
            fragmentToShow.onResumeFragment(FirewallHomeScreenActivity.this);
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }


    /**
     * Behavior flag 1 is FragmentPagerAdapter's BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only the
     * visible page reaches the resumed lifecycle state. Pages and titles are parallel lists kept
     * aligned by addFragment; getCount reads the list size directly, so pages are added before
     * setAdapter.
     */
    public class HomeScreenPagerAdapter extends FragmentPagerAdapter {

        public final ArrayList<Fragment> homeScreenFragments = new ArrayList<>();
        public final ArrayList<String> homeScreenFragmentsTitles = new ArrayList<>();

        public HomeScreenPagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager, 1);
        }

        public void addFragment(Fragment fragment, String title) {
            homeScreenFragments.add(fragment);
            homeScreenFragmentsTitles.add(title);
        }

        @Override
        public int getCount() {
            return homeScreenFragments.size();
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Returns the held instance instead of building one, so the fragments picked in
            // setUpHomeScreenViewPager are the ones onPageSelected acts on.
            return homeScreenFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return homeScreenFragmentsTitles.get(position);
        }
    }

    /**
     * Runs on the main looper; the isAdded check skips refreshes that arrive before the home
     * fragment is attached or after it is removed.
     */
    public final class HomeScreenHandler extends Handler {

        public HomeScreenHandler(final Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull final Message msg) {
            if ( msg.what == UPDATE_HOME_FRAGMENT_MSG_ID) {
                if ( homeFragment != null && homeFragment.isAdded()) {
                    homeFragment.updateHomeTabView();
                    homeFragment.hideProgressBar();
                }
            }
        }

        /**
         * Sends immediately with no delay; repeated calls queue repeated refreshes and none are
         * merged.
         */
        public void queue(final int msgId) {
            sendEmptyMessage(msgId);
        }
    }
}
