/*
 * Shows a two-page pager, a data tab and a security tab, and keeps it in step with the blocker
 * service, the default shared preferences and the global data-saver settings table. onCreate
 * registers an ORM observer on that table whose onChange posts a message to HomeScreenHandler,
 * which then calls publishChanges on the data tab from the main looper. It also starts or stops
 * BlockerService from the stored "blockerEnabled" flag and builds the pager. onStart and onStop
 * pair up the EventBus, component-callback and preference-listener registrations, while onDestroy
 * removes the table observer. Bus events open the reboot dialog or the trial-expiry screen, and
 * preference edits reload the service.
 */
package com.quavitec.privacy.activities;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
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

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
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
import com.quavitec.privacy.fragments.DataTabFragment;
import com.quavitec.privacy.fragments.SecurityTabFragment;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.models.datasaver.UserGlobalDataSaverSettingsEntity;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;
import com.quavitec.privacy.utils.blanket.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DataAndFirewallScreenActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String TAG = DataAndFirewallScreenActivity.class.getSimpleName();
    /**
     * When the launching intent carries this extra under any value, onCreate leaves BlockerService
     * as it is instead of starting or stopping it.
     */
    public static final String EXTRA_APPROVE = "Approve";
    /**
     * onActivityResult treats only this request code as the VPN consent reply and passes every
     * other code to the superclass.
     */
    public static final int REQUEST_VPN = 1;
    /**
     * Only message code that HomeScreenHandler acts on; the table observer queues it and
     * handleMessage answers it by refreshing the data tab.
     */
    public static final int UPDATE_HOME_FRAGMENT_MSG_ID = 9309;
    /**
     * Assigned in onCreate before the table observer is registered, so onChange finds it set;
     * volatile makes the assignment visible to whatever thread runs the observer.
     */
    public volatile HomeScreenHandler homeScreenHandler;

    public ViewPager mHomeScreenViewPager;
    public TabLayout mHomeScreenTabLayout;
    public PageChangeListener mPageChangeListener;
    public Typeface mRubikRegular;
    /**
     * Kept as a field so HomeScreenHandler can reach the data tab outside
     * setUpHomeScreenViewPager.
     */
    public DataTabFragment dataTabFragment;

    /**
     * The same instance is registered on the DAO in onCreate and unregistered in onDestroy; the
     * DAO matches on this reference.
     */
    public OrmLiteCursorLoader<UserGlobalDataSaverSettingsEntity> changeObserver;
    /**
     * Gates the reboot dialog: true allows it, showing it sets false, and only the dialog's OK
     * button sets it back, so repeated reboot events open at most one dialog at a time.
     */
    public boolean rebootHintOccurred = true;

    /**
     * Keeps fragments and titles in two parallel lists, so index i in one belongs to index i in
     * the other. BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach the
     * resumed lifecycle state.
     */
    public class HomeScreenPagerAdapter extends FragmentPagerAdapter {
        public final ArrayList<Fragment> homeScreenFragments = new ArrayList<>();
        public final ArrayList<String> homeScreenFragmentsTitles = new ArrayList<>();

        public HomeScreenPagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        /**
         * Tabs appear in call order: the first call is position 0. Both lists always grow
         * together, which keeps their indexes aligned.
         */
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
            // Positions outside 0 to size minus 1 throw IndexOutOfBoundsException, so callers must
            // stay within the added pages.
            return homeScreenFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return homeScreenFragmentsTitles.get(position);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bar_data_and_firewall);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        Drawable upArrow = toolbar.getNavigationIcon();
        // The navigation icon exists only after setDisplayHomeAsUpEnabled(true) above, so the
        // white tint has to follow that call.
        upArrow.setColorFilter(getResources().getColor(R.color.color_white_icon_text), PorterDuff.Mode.SRC_ATOP);

        if (StringUtils.equalsIgnoreCase("release", "developer")) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectAll().penaltyLog().build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectAll()
                    .penaltyLog().build());
        }
        // Bound to the main looper so that handleMessage touches the fragment on the UI thread,
        // whatever thread posts to it.
        homeScreenHandler = new HomeScreenHandler(getMainLooper());
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        try {
            final Dao<UserGlobalDataSaverSettingsEntity, Integer> userGlobalWhiteListSettingsDao =
                    DataSaverDatabaseHelper.getHelper(getApplicationContext()).getUserGlobalDataSaverSettingsEntityDao();
            // The query has no conditions and is prepared once; the loader keeps it, while
            // onChange builds its own first-row query.
            final PreparedQuery<UserGlobalDataSaverSettingsEntity> tablePreparedQuery = userGlobalWhiteListSettingsDao.queryBuilder().prepare();
            // The anonymous loader overrides onChange: instead of reloading a cursor it reads the
            // first row, logs its status and queues a refresh message.
            changeObserver =
                    new OrmLiteCursorLoader<UserGlobalDataSaverSettingsEntity>(getApplicationContext(), userGlobalWhiteListSettingsDao, tablePreparedQuery) {
                        @Override
                        public void onChange() {
                            try {
                                UserGlobalDataSaverSettingsEntity mUserGlobalWhiteListSettingsEntity =
                                        userGlobalWhiteListSettingsDao.queryBuilder().queryForFirst();
                                Log.d(TAG, "Change Observer's onChange is called  Data Saver at: "
                                        + mUserGlobalWhiteListSettingsEntity.getUserGlobalWhiteListSettingStatus());
                                // Queued rather than applied directly, so the fragment update runs
                                // later on the main looper after this callback returns.
                                homeScreenHandler.queue(UPDATE_HOME_FRAGMENT_MSG_ID);
                            } catch (SQLException dsph) {
                                dsph.printStackTrace();
                            }
                        }
                    };
            userGlobalWhiteListSettingsDao.registerObserver(changeObserver);
        } catch (SQLException dcph) {
            dcph.printStackTrace();
        }
        // A missing preference reads as false, so on a first run the service is stopped unless the
        // extra below is present.
        boolean enabled = sharedPrefs.getBoolean("blockerEnabled", false);

        if (!getIntent().hasExtra(EXTRA_APPROVE)) {
            if (enabled) {
                BlockerService.start("UI", this, TAG + " 269");
            } else {
                BlockerService.stop("UI", this, TAG + " 271");
            }
        }

        mHomeScreenViewPager = findViewById(R.id.viewPager_homeScreen);
        mHomeScreenTabLayout = findViewById(R.id.tabLayout_homeScreen);

        mRubikRegular = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        Intent mIntent = getIntent();
        // The pager is built before either redirect branch runs, so the tabs exist even when the
        // activity then forwards elsewhere.
        setUpHomeScreenViewPager(getApplicationContext(), mIntent);
        // Action matched without regard to case: opens the dashboard with a paywall check request,
        // clears activities above it and finishes this one.
        if (mIntent != null && mIntent.getAction() != null && "GoToSentinelDashboard".equalsIgnoreCase(mIntent.getAction())) {
            Intent goToSentinelDashboard = new Intent(getApplicationContext(), AppSentryTerrainActivity.class);
            goToSentinelDashboard.putExtra("paywall", "paywallCheckRequired");
            goToSentinelDashboard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(goToSentinelDashboard);
            finish();
            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
        } else if (mIntent != null && mIntent.getAction() != null && "goToYesterdaySummary".equalsIgnoreCase(mIntent.getAction())) {
            NotificationManager yesterdayNotificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            yesterdayNotificationManager.cancel(1100);
            Intent goToSummaryDetailsPage = new Intent(getApplicationContext(), CategorizedSummaryActivity.class);
            goToSummaryDetailsPage.putExtra("selectedAppUID", -2);
            startActivity(goToSummaryDetailsPage);
        }
        overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
    }

    //set up view pager for devices according to the number of fragments available
    private void setUpHomeScreenViewPager(Context context, Intent mIntent) {
        HomeScreenPagerAdapter adapter = new HomeScreenPagerAdapter(getSupportFragmentManager());
        dataTabFragment = RedmorphUtils.restoredOr(getSupportFragmentManager(), DataTabFragment.class, new DataTabFragment());
        adapter.addFragment(dataTabFragment, getResources().getString(R.string.data_tab));
        adapter.addFragment(RedmorphUtils.restoredOr(getSupportFragmentManager(), SecurityTabFragment.class, new SecurityTabFragment()), getResources().getString(R.string.manage_security_tab));
        mHomeScreenViewPager.setAdapter(adapter);
        // The listener keeps the adapter so it can look up the fragment at a selected position.
        mPageChangeListener = new PageChangeListener(adapter);

        Bundle mBundle = mIntent.getExtras();

        if (mBundle != null) {
            // Example: the extra privacyProfile set to "TOPRIVACYPROFILE" selects page 1. A bundle
            // without that key returns null, equalsIgnoreCase gives false, and page 0 is selected.
            if ("toPrivacyProfile".equalsIgnoreCase(mBundle.getString("privacyProfile"))) {
                mHomeScreenViewPager.setCurrentItem(1);
            } else {
                mHomeScreenViewPager.setCurrentItem(0);
            }
        } else {
            mHomeScreenViewPager.setCurrentItem(0);
        }
        // With two pages, a limit of 2 keeps both fragments alive while the other page is shown.
        mHomeScreenViewPager.setOffscreenPageLimit(2);
        mHomeScreenViewPager.addOnPageChangeListener(mPageChangeListener);
        // setupWithViewPager creates one tab per adapter page from its titles; getTabAt(0) and
        // getTabAt(1) in setUpTabsWithIcons depend on this having run.
        mHomeScreenTabLayout.setupWithViewPager(mHomeScreenViewPager);

        setUpTabsWithIcons();
    }

    /**
     * Replaces each generated tab's view with an inflated text view that shows its icon above the
     * title in the loaded font.
     */
    private void setUpTabsWithIcons() {
        LayoutInflater mLayoutInflater = LayoutInflater.from(this);
        View tabOne = mLayoutInflater.inflate(R.layout.tab_selector_layout, null);
        TextView tabOneText = tabOne.findViewById(R.id.view_tabTitle);
        tabOneText.setText(getResources().getString(R.string.data_tab));
        tabOneText.setTypeface(mRubikRegular);
        // Drawable arguments run left, top, right, bottom, so only the top slot is set and the
        // icon sits above the text.
        tabOneText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_speedometer_white_24dp, 0, 0);
        // requireNonNull fails at once if the tab layout has fewer tabs than expected instead of
        // failing later on a null tab.
        Objects.requireNonNull(mHomeScreenTabLayout.getTabAt(0)).setCustomView(tabOneText);

        View tabTwo = mLayoutInflater.inflate(R.layout.tab_selector_layout, null);
        TextView tabTwoText = tabTwo.findViewById(R.id.view_tabTitle);
        tabTwoText.setTypeface(mRubikRegular);
        tabTwoText.setText(getResources().getString(R.string.manage_security_tab));
        tabTwoText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_tab_manage_security, 0, 0);
        Objects.requireNonNull(mHomeScreenTabLayout.getTabAt(1)).setCustomView(tabTwoText);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The stored flag mirrors the consent result. Example: RESULT_OK stores true, starts the
        // service and fills in a missing protection level; RESULT_CANCELED stores false and starts
        // nothing.
        if (requestCode == REQUEST_VPN) {
            // Handle VPN approval
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            sharedPrefs.edit().putBoolean("blockerEnabled", (resultCode == RESULT_OK)).apply();
            if (resultCode == RESULT_OK) {
                BlockerService.start("prepared", this, TAG + " 853");
                String protectionLevel = sharedPrefs.getString("PROTECTION_LEVEL", "");
                // An existing protection level is kept; only a missing or empty value becomes
                // STANDARD.
                if (protectionLevel == null || protectionLevel.isEmpty()) {
                    sharedPrefs.edit().putString("PROTECTION_LEVEL", "STANDARD").apply();
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getApplicationContext();

        // Added at runtime without an item id. Its listener returns false, so the click also
        // reaches onOptionsItemSelected, which ignores it because its id is not the home id.
        MenuItem mShareFeedBackItem = menu.add(getString(R.string.option_menu_title_share_via));
        mShareFeedBackItem.setIcon(getResources().getDrawable(R.drawable.baseline_share_white_24, null));
        Objects.requireNonNull(mShareFeedBackItem.getIcon()).setColorFilter(getResources().getColor(R.color.color_dark_gray, null),
                PorterDuff.Mode.SRC_IN);
        mShareFeedBackItem.setOnMenuItemClickListener(item -> {
            Intent msgShareIntent = new Intent(Intent.ACTION_SEND);
            msgShareIntent.setType("text/plain");
            msgShareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            msgShareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_app_text) +
                    "\nhttps://play.google.com/store/apps/details?id=com.quavitec.intelligent.privacy.firewall");
            Intent chooser = Intent.createChooser(msgShareIntent, "choose one");
            startActivity(chooser);
            return false;
        });

        // Force icons to show in the overflow menu
        if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
            Method m;
            try {
                m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
                m.setAccessible(true);
                m.invoke(menu, true);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        super.onCreateOptionsMenu(menu);
        // Returning true makes the menu display.
        return true;
    }

    /**
     * Back and the toolbar up button both land here: ControlInfoActivity is started first, then
     * super finishes this activity and the slide transition is applied.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, ControlInfoActivity.class));
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
    }

    /**
     * Removes the same observer instance registered in onCreate, so the table no longer notifies a
     * destroyed activity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            unregisterComponentCallbacks(this);
            final Dao<UserGlobalDataSaverSettingsEntity, Integer> userGlobalDataSaverSettingDao =
                    DataSaverDatabaseHelper.getHelper(getApplicationContext()).getUserGlobalDataSaverSettingsEntityDao();
            userGlobalDataSaverSettingDao.unregisterObserver(changeObserver);
        } catch (SQLException dsph) {
            dsph.printStackTrace();
        }
    }

    /**
     * Delivered on the main thread in posting order. Only two message strings are acted on: the
     * VPN reboot request and the trial-expiry check.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(ServiceToFragmentEvent msg) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The reboot branch runs only while rebootHintOccurred is true; it clears the flag before
        // showing the dialog so a second event in the meantime is ignored.
        if ("rebootrequiredforvpn".equals(msg.message) && rebootHintOccurred) {
            rebootHintOccurred = false;
            showRebootDeviceDialog();
            // Each flag is written by its own edit and apply, both saved asynchronously;
            // blockerEnabled false matches the stopped state onCreate reads on the next launch.
            prefs.edit().putBoolean("blockerEnabled", false).apply();
            prefs.edit().putBoolean("FIRST_LAUNCH", false).apply();
        } else if ("checkTrialExpiredShowPopUp".equals(msg.message)) {

            checkTrialExpiredToShowPopup(prefs);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home id is acted on, yet true is returned for every item, so the superclass
        // never handles a selection.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    /**
     * Each resume runs the page-selected path for position 0, which hides the keyboard and calls
     * onResumeFragment on the data tab.
     */
    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this);
        mPageChangeListener.onPageSelected(0);

        Intent mIntent = getIntent();
        getApplicationContext();
        if (mIntent != null) {
            // A true NewAppInstallNotification extra cancels notification 67954; only when it is
            // false or absent is the paywall extra examined.
            boolean getInfoNotification = mIntent.getBooleanExtra("NewAppInstallNotification", false);
            if (getInfoNotification) {
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
                notificationManager.cancel(67954);
            } else if (mIntent.hasExtra("paywall")) {
                String paywallCheck = mIntent.getStringExtra("paywall");
                if ("paywallCheckRequired".equals(paywallCheck)) {
                    String devicePhase = sharedPreferences.getString("devicePhase", "");
                    boolean isFreemiumUser = DevicePhase.FREEMIUM.getKey().equals(devicePhase);
                    if (TextUtils.equals("Enabled", "Disabled") && isFreemiumUser && sharedPreferences.getBoolean("isTrialPeriodActivated", false)) {
                    }
                }
            }
        }
    }

    /**
     * Each registration here is undone in onStop, so the bus, component callbacks and preference
     * listener only reach a started activity and are never registered twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
        registerComponentCallbacks(this);
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        unregisterComponentCallbacks(this);
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
    }


    /**
     * Eleven keys pass the outer test, but only the four wifi and other network keys reload
     * BlockerService, each with its own reason text; the others end here.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, final String key) {
        if ("whitelist_wifi".equals(key) ||
                "screen_wifi".equals(key) ||
                "whitelist_other".equals(key) ||
                "screen_other".equals(key) ||
                "whitelist_roaming".equals(key) ||
                "show_user".equals(key) ||
                "show_system".equals(key) ||
                "show_nointernet".equals(key) ||
                "show_disabled".equals(key) ||
                "sort".equals(key) ||
                "imported".equals(key)) {

            if ("whitelist_wifi".equals(key))
                BlockerService.reload("changed whitelist_wifi", this, TAG + " 1065");
            else if ("screen_wifi".equals(key))
                BlockerService.reload("changed screen_wifi", this, TAG + " 1067");
            else if ("whitelist_other".equals(key))
                BlockerService.reload("changed whitelist_other", this, TAG + " 1069");
            else if ("screen_other".equals(key))
                BlockerService.reload("changed screen_other", this, TAG + " 1071");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(AppProfileServiceToUIControllersEvent msg) {
        if (getApplicationContext() == null) {
            return;
        }
        if ("applyingProfileCompleted".equals(msg.message)) {
        } else if ("applyingProfileStarted".equals(msg.message)) {

        }

    }

    /**
     * Every fragment in the adapter must implement FragmentLifeCycle, because onPageSelected casts
     * the selected page to it and would throw ClassCastException otherwise.
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener {

        public final HomeScreenPagerAdapter homeScreenPagerAdapter;

        public PageChangeListener(HomeScreenPagerAdapter adapter) {
            homeScreenPagerAdapter = adapter;
        }

        @Override
        public void onPageScrolled(int i, float v, int i2) {

        }

        @Override
        public void onPageSelected(int i) {
            // Hides the keyboard before notifying the newly selected page, so input from the
            // previous page does not stay open.
            RedmorphUtils.hideKeyboard(DataAndFirewallScreenActivity.this);

            Fragment currentFragment = homeScreenPagerAdapter.getItem(i);

            ((FragmentLifeCycle) currentFragment).onResumeFragment(DataAndFirewallScreenActivity.this);
        }

        @Override
        public void onPageScrollStateChanged(int i) {

        }
    }

    /**
     * Runs its messages on the looper given to the constructor, which onCreate sets to the main
     * looper.
     */
    public final class HomeScreenHandler extends Handler {
        public HomeScreenHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // Messages still queued after the activity starts finishing are dropped, so no refresh
            // reaches a fragment being torn down.
            if (isFinishing()) {
                return;
            }
            switch (msg.what) {
                case UPDATE_HOME_FRAGMENT_MSG_ID:
                    // isAdded guards against a fragment that is not attached yet or already
                    // detached, where publishChanges would have no host.
                    if (dataTabFragment != null && dataTabFragment.isAdded()) {
                        dataTabFragment.publishChanges(DataAndFirewallScreenActivity.this);
                    }
                    break;
                default:
                    break;
            }
        }

        /**
         * Sends a message with no payload; each call queues its own refresh, so several table
         * changes in a row lead to several publishChanges calls.
         */
        public void queue(int messageId) {
            sendEmptyMessage(messageId);
        }
    }

    /*Utility APIs*/
    private List<ActivityInfo> getAppsWithShareFunctionality() {

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.quavitec.intelligent.privacy.firewall");

        List<ActivityInfo> apps = new ArrayList<>();
        List<String> packagesAllowedToShare = Arrays.asList(FirewallConstants.PACKAGES_ALLOWED_TO_SHARE_YETI);

        List<ResolveInfo> activities = getPackageManager().queryIntentActivities(share, 0);

        for (ResolveInfo info : activities) {
            if (info == null || !packagesAllowedToShare.contains(info.activityInfo.packageName)) {
                continue;
            }

            // add to the list if app is not already added so that duplicates are removed
            boolean appAlreadyAdded = false;
            // Linear search of the entries kept so far; the lists are short enough that the nested
            // loop stays cheap.
            for (ActivityInfo app : apps) {
                String packageName = app.packageName;
                if (packageName != null && packageName.equals(info.activityInfo.packageName)) {
                    appAlreadyAdded = true;
                    break;
                }

            }
            if (!appAlreadyAdded) {
                apps.add(info.activityInfo);
            }
        }
        return apps;
    }

    /**
     * Aims the share intent at one package. If no activity in it can handle the intent, the
     * exception is caught and printed, and no transition is applied.
     */
    private void shareRedmorphWithPackage(String packageName) {
        try {
            Intent msgShareIntent = new Intent(Intent.ACTION_SEND);
            msgShareIntent.setType("text/plain");
            msgShareIntent.setPackage(packageName);
            msgShareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_app_text) +
                    "\nhttps://play.google.com/store/apps/details?id=com.quavitec.intelligent.privacy.firewall");
            startActivity(msgShareIntent);
            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    private List<String> getSupportedThemes() {
        // Copies the resource array into an ArrayList, so callers get a list they can change.
        List<String> themes = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.supported_themes)));
        return themes;
    }


    /**
     * Does nothing once the activity is finishing, since showing a dialog then would have no
     * window.
     */
    private void showRebootDeviceDialog() {

        if (isFinishing())
            return;

        AlertDialog rebootDialog = new MaterialAlertDialogBuilder(this)
                .setView(R.layout.dialog_onboarding_completed)
                .create();
        rebootDialog.setCancelable(true);
        // The dialog's views exist only after show(), so the findViewById calls below have to come
        // after it.
        rebootDialog.show();
        TextView onBoardingCompletePageTitle = rebootDialog.findViewById(R.id.text_onBoardingCompletePageTitle);
        TextView onBoardingCompletePageDescription = rebootDialog.findViewById(R.id.text_onBoardingCompleteDesc);
        Button onBoardingCompleteDialogRetryButton = rebootDialog.findViewById(R.id.button_proceed);
        Typeface rubikMedium = ResourcesCompat.getFont(this, R.font.rubik_medium);
        Typeface rubikLight = ResourcesCompat.getFont(this, R.font.rubik_light);
        Objects.requireNonNull(onBoardingCompletePageTitle).setTypeface(rubikMedium);
        Objects.requireNonNull(onBoardingCompletePageDescription).setTypeface(rubikLight);
        Objects.requireNonNull(onBoardingCompleteDialogRetryButton).setTypeface(rubikMedium);
        onBoardingCompleteDialogRetryButton.setText(getString(R.string.home_screen_text_ok));

        onBoardingCompletePageTitle.setText(getResources().getString(R.string.reboot_dialog_title));
        onBoardingCompletePageDescription.setText(getResources().getString(R.string.rm_msg_vpn_reboot_hint));
        // OK re-enables the reboot hint and closes the dialog; closing it by cancel leaves
        // rebootHintOccurred false.
        onBoardingCompleteDialogRetryButton.setOnClickListener(view -> {
            rebootHintOccurred = true;
            rebootDialog.dismiss();
        });
    }

    /**
     * Returns false both when the location service is unavailable and when the GPS provider is
     * off.
     */
    private boolean getGPSStatus(Context mContext) {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        return manager != null && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Picks the location-on icon when GPS is enabled and the marker-off icon otherwise.
     */
    private void applyGlobalLocationImageColor(Context mContext, ImageView currentLocationStatus) {
        boolean enabled = getGPSStatus(mContext);
        if (enabled) {
            currentLocationStatus.setImageResource(R.drawable.ic_baseline_location_on_24);
        } else {
            currentLocationStatus.setImageResource(R.drawable.ic_map_marker_off_white_48dp);
        }
    }

    /**
     * Cancels notifications 67953 and 111001 by id; cancelling an id that is not showing has no
     * effect.
     */
    private void cancelAppUpdateNotification() {
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(67953);
        mNotifyMgr.cancel(111001);
    }

    /**
     * Acts only for devices without a subscription, and only once: ACTIVATION_EXPIRED is set true
     * before the phase test, so later calls stop at the flag even when no screen opened. Example:
     * freemium phase with trialStatus "expired" opens the expiry screen; any other pair only sets
     * the flag.
     */
    private void checkTrialExpiredToShowPopup(SharedPreferences sharedPreferences) {
        boolean isDevicePremium = Utils.isDeviceSubscribed(getApplicationContext());
        if (!isDevicePremium) {
            String devicePhase = sharedPreferences.getString("devicePhase", "");
            String trialStatus = sharedPreferences.getString("trialStatus", "");
            boolean expired = sharedPreferences.getBoolean("ACTIVATION_EXPIRED", false);
            if (!expired) {
                sharedPreferences.edit().putBoolean("ACTIVATION_EXPIRED", true).apply();
                if (DevicePhase.FREEMIUM.getKey().equalsIgnoreCase(devicePhase)
                        && TrialStatus.EXPIRED.toString().equalsIgnoreCase(trialStatus)
                ) {
                    Intent trialExpiredIntent = new Intent(getApplicationContext(), TrialExpiredActivity.class);
                    startActivity(trialExpiredIntent);
                    // Writes only when sentinelEnabled is true, so an already false or missing
                    // value causes no preference change event.
                    if(sharedPreferences.getBoolean("sentinelEnabled",false)) {
                        sharedPreferences.edit().putBoolean("sentinelEnabled", false).apply();
                    }
                    overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                }
            }
        }

    }
}
