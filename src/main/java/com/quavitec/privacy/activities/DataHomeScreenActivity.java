/*
 * Shows a one-tab home screen for data-saver settings, starts or stops BlockerService from a
 * stored flag, and refreshes the tab whenever the data-saver settings table changes. onCreate
 * registers an ORMLite observer on the settings DAO. Its onChange posts a message to
 * HomeScreenHandler on the main looper, which updates the home fragment only while it is added,
 * and onDestroy unregisters that same observer. onStart and onStop pair the EventBus and
 * shared-preference listener registrations, so service events and preference changes arrive only
 * while the activity is started. Service events can open the VPN reboot dialog or run the
 * trial-expired check. Changes to some network preference keys reload BlockerService's rules.
 */
package com.quavitec.privacy.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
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

import com.android.tools.r8.GeneratedOutlineSupport;
import com.google.android.material.tabs.TabLayout;
import com.j256.ormlite.android.apptools.support.OrmLiteCursorLoader;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.intelligent.privacy.sentinel.enums.firewall.TrialStatus;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.DevicePhase;
import com.quavitec.privacy.R;
import com.quavitec.privacy.constants.FirewallConstants;
import com.quavitec.privacy.events.AppProfileServiceToUIControllersEvent;
import com.quavitec.privacy.events.ServiceToFragmentEvent;
import com.quavitec.privacy.fragments.DataHomeTabFragment;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.models.datasaver.UserGlobalDataSaverSettingsEntity;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;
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

public class DataHomeScreenActivity extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String TAG = DataHomeScreenActivity.class.getSimpleName();
    /**
     * Registered on the settings DAO in onCreate and unregistered by the same reference in
     * onDestroy; it stays null if the DAO lookup throws SQLException.
     */
    public OrmLiteCursorLoader<UserGlobalDataSaverSettingsEntity> changeObserver;

    /**
     * When the launching intent carries this extra, onCreate neither starts nor stops
     * BlockerService.
     */
    public final static String EXTRA_APPROVE = "Approve";
    /**
     * Request code matched in onActivityResult; results with any other code are passed to the
     * superclass.
     */
    public final static int REQUEST_VPN = 1;
    /**
     * Gate for the reboot dialog: starts true, is cleared when the dialog opens, and is set back
     * only by the dialog's OK button, so repeated reboot events show at most one dialog at a time.
     */
    public boolean rebootHintOccurred = true;
    /**
     * Created in setUpHomeScreenViewPager and read by HomeScreenHandler on the main thread.
     */
    public DataHomeTabFragment homeFragment;

    /**
     * Volatile because the observer's onChange reads it; the handler itself always delivers on the
     * main looper.
     */
    public volatile HomeScreenHandler homeScreenHandler;
    /**
     * The only message code HomeScreenHandler acts on; messages with other codes are ignored.
     */
    public static final int UPDATE_HOME_FRAGMENT_MSG_ID = 9309;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the views inflated here
        // pick it up.
        PreferenceUtils.applyAppTheme(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_bar_inner_home_screen);

        if (StringUtils.equalsIgnoreCase("release", "developer")) {
            GeneratedOutlineSupport.outline20();
        }
        // Bound to the main looper so fragment views are touched on the UI thread, whichever
        // thread queues the message.
        homeScreenHandler = new HomeScreenHandler(getMainLooper());
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        try {
            final DataSaverDatabaseHelper dataSaverDatabaseHelper = DataSaverDatabaseHelper.getHelper(getApplicationContext());
            Dao<UserGlobalDataSaverSettingsEntity, Integer> globalWhiteListSettingsDao =
                    dataSaverDatabaseHelper.getUserGlobalDataSaverSettingsEntityDao();
            QueryBuilder<UserGlobalDataSaverSettingsEntity, Integer> builder = globalWhiteListSettingsDao.queryBuilder();
            PreparedQuery<UserGlobalDataSaverSettingsEntity> preparedQuery = builder.prepare();
            // The loader's prepared query selects every settings row, but only onChange is
            // overridden here, and it runs its own first-row query instead.
            changeObserver = new OrmLiteCursorLoader<UserGlobalDataSaverSettingsEntity>(getApplicationContext(), globalWhiteListSettingsDao, preparedQuery) {
                @Override
                public void onChange() {
                    try {
                        // With an empty settings table queryForFirst returns null; the status is
                        // then left null and the refresh is still queued.
                        final UserGlobalDataSaverSettingsEntity globalWhiteListStateSettingsEntity = globalWhiteListSettingsDao.queryBuilder().queryForFirst();
                        String globalWhiteListSettingStatus = globalWhiteListStateSettingsEntity != null ? globalWhiteListStateSettingsEntity.getUserGlobalWhiteListSettingStatus().toString() : null;
                        // Going through the handler, rather than calling the fragment, moves the
                        // view update onto the main thread.
                        homeScreenHandler.queue(UPDATE_HOME_FRAGMENT_MSG_ID);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
            };
            // refresh the home tab whenever the data saver settings change
            globalWhiteListSettingsDao.registerObserver(changeObserver);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }

        // start if enabled
        boolean enabled = preferences.getBoolean("blockerEnabled", false);

        // Exactly one of start or stop runs when EXTRA_APPROVE is absent; with the extra present,
        // the service state is left as it is.
        if (!getIntent().hasExtra(EXTRA_APPROVE) && enabled)
            BlockerService.start("UI", this, TAG + " " + 269);

        if (!getIntent().hasExtra(EXTRA_APPROVE) && !enabled)
            BlockerService.stop("UI", this, TAG + " " + 271);

        mHomeScreenViewPager = (ViewPager) findViewById(R.id.viewPager_homeScreen);
        mHomeScreenTabLayout = (TabLayout) findViewById(R.id.tabLayout_homeScreen);

        // Cached here because setUpTabsWithIcons reads it during setUpHomeScreenViewPager at the
        // end of onCreate; moving this line below that call would leave the tab font null.
        mRubikRegular = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);

        //Toolbar will now take on default actionBar characteristics
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Built as a custom view because the display options set below show only the custom view,
        // not the default title.
        final TextView customView = new TextView(getApplicationContext());
        customView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        customView.setText(getResources().getString(R.string.privacy_mode));
        customView.setTextSize(18);
        customView.setTextColor(Color.parseColor("#000000"));
        customView.setTypeface(ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular));

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // Setting the options to DISPLAY_SHOW_CUSTOM alone clears the other display flags, so
            // home-as-up has to be turned back on in the next step.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(customView);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The navigation icon is read only after home-as-up is enabled, which is what gives
            // the toolbar an icon to tint.
            Drawable upArrow = toolbar.getNavigationIcon();
            upArrow.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        }

        //set Navigation ICon Click lister
        toolbar.setNavigationOnClickListener(view -> {
            // Routing through onBackPressed means the up arrow also opens PrimaryScreenActivity.
            onBackPressed();
        });


        // Needs the pager and tab layout looked up above; it also sets mPageChangeListener, which
        // onResume calls.
        setUpHomeScreenViewPager(getApplicationContext());
    }

    /**
     * Runs only for devices that are not subscribed. ACTIVATION_EXPIRED is written before the
     * phase check, so only the first call while that flag is false can open the trial-expired
     * screen. For example, with devicePhase equal to the FREEMIUM key and trialStatus "expired",
     * the comparisons ignore case, so TrialExpiredActivity opens and sentinelEnabled is cleared.
     */
    private void checkTrialExpiredToShowPopup(SharedPreferences sharedPreferences) {
        boolean isSubscribedDevice = Utils.isDeviceSubscribed(getApplicationContext());
        if (!isSubscribedDevice) {
            final String devicePhase = sharedPreferences.getString("devicePhase", "");
            final String trialStatus = sharedPreferences.getString("trialStatus", "");

            final boolean activationExpired = sharedPreferences.getBoolean("ACTIVATION_EXPIRED", false);
            if (!activationExpired) {
                // Set even when the device is not a freemium device with an expired trial, so a
                // later expiry will not reopen the screen.
                sharedPreferences.edit().putBoolean("ACTIVATION_EXPIRED", true).apply();

                if (DevicePhase.FREEMIUM.getKey().equalsIgnoreCase(devicePhase) && TrialStatus.EXPIRED.toString().equalsIgnoreCase(trialStatus)) {
                    Intent trialExpired = new Intent(getApplicationContext(), TrialExpiredActivity.class);
                    startActivity(trialExpired);

                    final boolean sentinelEnabled = sharedPreferences.getBoolean("sentinelEnabled", false);

                    if (sentinelEnabled) {
                        sharedPreferences.edit().putBoolean("sentinelEnabled", false).apply();
                    }

                    // Called right after startActivity so the slide animation applies to opening
                    // the trial-expired screen.
                    overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Calling onPageSelected(0) directly gives the home fragment its onResumeFragment on every
        // resume, not only on page changes; this relies on mPageChangeListener having been set in
        // onCreate.
        mPageChangeListener.onPageSelected(0);

        Intent intent = getIntent();
        Context applicationContext = getApplicationContext();

        //notifications
        if (intent != null) {
            final boolean newInstallFound = intent.getBooleanExtra("NewAppInstallNotification", false);

            if (newInstallFound) {
                // Cancels the notification posted under this id once the activity has been opened
                // from the new-install notification.
                NotificationManagerCompat.from(DataHomeScreenActivity.this).cancel(67954);
            } else if (intent.hasExtra("paywall") && "paywallCheckRequired".equals(intent.getStringExtra("paywall"))) {
                final String devicePhase = sharedPreferences.getString("devicePhase", "");

                final boolean freemium = DevicePhase.FREEMIUM.getKey().equals(devicePhase);

                boolean isHomeTabContentLockEnabled = TextUtils.equals("Enabled", "Disabled");

                if (isHomeTabContentLockEnabled) {
                    boolean isTrialPeriodActivated = sharedPreferences.getBoolean("isTrialPeriodActivated", false);
                }
            }
        }
    }

    /**
     * The adapter holds one fragment, and the listener is given that same adapter, so getItem(i)
     * returns the instance created here rather than a new one.
     */
    private void setUpHomeScreenViewPager(Context applicationContext) {
        HomeScreenPagerAdapter homeScreenPagerAdapter = new HomeScreenPagerAdapter(getSupportFragmentManager());
        homeFragment = new DataHomeTabFragment();
        homeScreenPagerAdapter.addFragment(homeFragment, getResources().getString(R.string.home_tab));
        mHomeScreenViewPager.setAdapter(homeScreenPagerAdapter);

        mPageChangeListener = new PageChangeListener(homeScreenPagerAdapter);
        mHomeScreenViewPager.setCurrentItem(0);
        // With a limit of 1, a neighbouring page on either side stays alive; with the single page
        // here it has no effect on which fragment is kept.
        mHomeScreenViewPager.setOffscreenPageLimit(1);
        mHomeScreenViewPager.addOnPageChangeListener(mPageChangeListener);

        // Creates one tab per adapter page from its titles; this must run before
        // setUpTabsWithIcons, or getTabAt(0) would return null.
        mHomeScreenTabLayout.setupWithViewPager(mHomeScreenViewPager);
        // The tab strip is hidden, so only the pager's single page is visible.
        mHomeScreenTabLayout.setVisibility(View.GONE);

        setUpTabsWithIcons();
    }

    /**
     * Inflates the tab layout but installs only its TextView as the tab's custom view;
     * requireNonNull throws if tab 0 does not exist yet.
     */
    private void setUpTabsWithIcons() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.tab_selector_layout, null);

        final TabLayout.Tab tabAt = mHomeScreenTabLayout.getTabAt(0);

        TextView textView = view.findViewById(R.id.view_tabTitle);
        textView.setText(getResources().getString(R.string.home_tab));
        textView.setTypeface(mRubikRegular);
        // A drawable given in the second argument is placed above the text, giving an
        // icon-over-label tab.
        textView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.baseline_home_white_24, 0, 0);
        Objects.requireNonNull(tabAt).setCustomView(textView);
    }

    /**
     * Sends a plain-text share through the system chooser, with the app name as the subject and
     * the share text followed by the store link as the body.
     */
    private void shareApp() {
        Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_app_text)
                + "\nhttps://play.google.com/store/apps/details?id=com.quavitec.intelligent.privacy.firewall");

        startActivity(Intent.createChooser(intent, "choose one"));
    }

    @SuppressWarnings("unused")
    private List<ActivityInfo> getAppsWithShareFunctionality() {
        Intent intentToShareTest = new Intent(Intent.ACTION_SEND);
        intentToShareTest.setType("text/plain");
        intentToShareTest.putExtra(Intent.EXTRA_TEXT,
                "https://play.google.com/store/apps/details?id=com.quavitec.intelligent.privacy.firewall");
        List<ActivityInfo> activities = new ArrayList<>();

        final List<String> acceptablePackages = Arrays.asList(FirewallConstants.PACKAGES_ALLOWED_TO_SHARE_YETI);

        PackageManager manager = getPackageManager();
        List<ResolveInfo> applications = manager.queryIntentActivities(intentToShareTest, 0);

        for (ResolveInfo resolveInfo : applications) {
            if (resolveInfo != null) {
                if (acceptablePackages.contains(resolveInfo.activityInfo.packageName)) {
                    boolean found = false;
                    for (ActivityInfo activityInfo : activities) {
                        String pkg = activityInfo.packageName;
                        if (pkg != null && pkg.equals(resolveInfo.activityInfo.packageName)) {
                            found = true;
                            break;
                        }
                    }

                    if (!found)
                        activities.add(resolveInfo.activityInfo);
                }
            }
        }

        return activities;
    }

    private void shareRedmorphWithPackage(String packageName) {
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.setPackage(packageName);
            shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_app_text)
                    + "\nhttps://play.google.com/store/apps/details?id=com.quavitec.intelligent.privacy.firewall");

            startActivity(shareIntent);

            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
        } catch (android.content.ActivityNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The dialog is shown first, then its content is replaced with the onboarding layout, and the
     * views are looked up from that layout; requireNonNull throws if the layout lacks any of these
     * ids.
     */
    private void showRebootDeviceDialog() {
        final AlertDialog contactTitleDialog = new AlertDialog.Builder(DataHomeScreenActivity.this, R.style.MyAlertDialogStyle).show();
        contactTitleDialog.setContentView(R.layout.dialog_onboarding_completed);
        // Not cancelable, so the OK button is the only way to close it, and that is also the only
        // place rebootHintOccurred is set back to true.
        contactTitleDialog.setCancelable(false);

        if (contactTitleDialog.getWindow() != null)
            contactTitleDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        final TextView dialogTitleTextView = contactTitleDialog.findViewById(R.id.text_onBoardingCompletePageTitle);
        final TextView dialogDescriptionTextView = contactTitleDialog.findViewById(R.id.text_onBoardingCompleteDesc);
        final Button cancelButton = contactTitleDialog.findViewById(R.id.button_proceed);



        final Typeface boldFont = ResourcesCompat.getFont(this, R.font.rubik_medium);
        final Typeface regularFont = ResourcesCompat.getFont(this, R.font.rubik_light);

        Objects.requireNonNull(dialogTitleTextView).setTypeface(boldFont);
        Objects.requireNonNull(dialogDescriptionTextView).setTypeface(regularFont);
        Objects.requireNonNull(cancelButton).setTypeface(boldFont);
        cancelButton.setText(getString(R.string.home_screen_text_ok));

        dialogTitleTextView.setText(getResources().getString(R.string.reboot_dialog_title));
        dialogDescriptionTextView.setText(getResources().getString(R.string.rm_msg_vpn_reboot_hint));

        cancelButton.setOnClickListener(parent -> {
            rebootHintOccurred = true;
            contactTitleDialog.dismiss();
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_VPN) {
            final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            defaultSharedPreferences.edit().putBoolean("blockerEnabled", resultCode == RESULT_OK).apply();

            if (resultCode == RESULT_OK) {
                BlockerService.start("prepared", this, TAG + " " + 853);

                String protectionLevel = defaultSharedPreferences.getString("PROTECTION_LEVEL", "");

                if (protectionLevel == null || protectionLevel.isEmpty()) {
                    defaultSharedPreferences.edit().putString("PROTECTION_LEVEL",
                            "STANDARD").apply();

                }
            }
        } else
            super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration happens here and unregistration in onStop, so events and preference
        // callbacks stop while the activity is not visible.
        EventBus.getDefault().register(this);
        registerComponentCallbacks(this);

        PreferenceManager.getDefaultSharedPreferences(this).
                registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        unregisterComponentCallbacks(this);

        PreferenceManager.getDefaultSharedPreferences(this).
                unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterComponentCallbacks(DataHomeScreenActivity.this);
        try {
            final DataSaverDatabaseHelper dataSaverDatabaseHelper = DataSaverDatabaseHelper.getHelper(getApplicationContext());
            // Unregisters the same changeObserver instance registered in onCreate, so later
            // settings changes stop queueing home-tab updates.
            dataSaverDatabaseHelper.getUserGlobalDataSaverSettingsEntityDao().unregisterObserver(changeObserver);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * MAIN_ORDERED delivers on the main thread and queues the event even when it is posted from
     * the main thread, so the dialog is always built on the UI thread outside the poster's call
     * stack.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(final ServiceToFragmentEvent event) {
        final SharedPreferences mSharePreferences = PreferenceManager.getDefaultSharedPreferences(DataHomeScreenActivity.this);

        // The reboot hint is handled only while rebootHintOccurred is true. On that path the
        // dialog opens and both blockerEnabled and FIRST_LAUNCH are stored as false.
        if ("rebootrequiredforvpn".equals(event.message) && rebootHintOccurred) {
            rebootHintOccurred = false;

            showRebootDeviceDialog();

            mSharePreferences.edit().putBoolean("blockerEnabled", false).apply();
            mSharePreferences.edit().putBoolean("FIRST_LAUNCH", false).apply();
        } else if ("checkTrialExpiredShowPopUp".equals(event.message)) {
            checkTrialExpiredToShowPopup(mSharePreferences);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(final AppProfileServiceToUIControllersEvent event) {
        Context applicationContext = getApplicationContext();

        if (applicationContext == null) {
            return;
        }

        boolean controlDefaultConfigs = false;

        if ("applyingProfileCompleted".equals(event.message)) {
            controlDefaultConfigs = true;
        } else if ("applyingProfileStarted".equals(event.message)) {
            controlDefaultConfigs = true;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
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

            // Reload rules
            if ("whitelist_wifi".equals(key))
                BlockerService.reload("changed whitelist_wifi", this, TAG + " " + 1065);
            else if ("screen_wifi".equals(key))
                BlockerService.reload("changed screen_wifi", this, TAG + " " + 1067);
            else if ("whitelist_other".equals(key))
                BlockerService.reload("changed whitelist_other", this, TAG + " " + 1069);
            else if ("screen_other".equals(key))
                BlockerService.reload("changed screen_other", this, TAG + " " + 1071);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return true;
    }


    @Override
    public void onBackPressed() {
        // PrimaryScreenActivity is started before super.onBackPressed finishes this activity, and
        // the slide transition is applied after both.
        startActivity(new Intent(DataHomeScreenActivity.this, PrimaryScreenActivity.class));

        super.onBackPressed();
        overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem shareRedmorphItem =
                menu.add(getString(R.string.option_menu_title_share_via));

        shareRedmorphItem.setIcon(getResources().getDrawable(R.drawable.baseline_share_white_24, null));
        shareRedmorphItem.getIcon().setColorFilter((getResources().getColor(R.color.color_dark_gray, null)), PorterDuff.Mode.SRC_IN);

        shareRedmorphItem.setOnMenuItemClickListener(menuItem -> {
            shareApp();

            return false;
        });

        // show icons in the overflow menu
        if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
            try {
                Method m = menu.getClass().getDeclaredMethod(
                        "setOptionalIconsVisible", Boolean.TYPE);
                m.setAccessible(true);
                m.invoke(menu, true);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        super.onCreateOptionsMenu(menu);
        // Returns true so the menu is shown whatever the superclass returned.
        return true;
    }

    /**
     * Forwards page selection to the fragment's onResumeFragment, because the ViewPager alone
     * gives a fragment no callback when its page is selected.
     */
    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        public final HomeScreenPagerAdapter homeScreenPagerAdapter;

        public PageChangeListener(HomeScreenPagerAdapter homeScreenPagerAdapter) {
            this.homeScreenPagerAdapter = homeScreenPagerAdapter;
        }

        @Override
        public void onPageScrolled(int i, float v, int i1) {
            // Do nothing
        }

        @Override
        public void onPageSelected(int i) {
            RedmorphUtils.hideKeyboard(DataHomeScreenActivity.this);
            ((FragmentLifeCycle) homeScreenPagerAdapter.getItem(i)).onResumeFragment(DataHomeScreenActivity.this);
        }

        @Override
        public void onPageScrollStateChanged(int i) {
            // Do nothing
        }
    }

    /**
     * Serves a fixed list of fragments added before the adapter is attached. addFragment fills the
     * two lists in step, so one position indexes both the fragment and its title.
     */
    public class HomeScreenPagerAdapter extends FragmentPagerAdapter {

        public final ArrayList<Fragment> homeScreenFragments = new ArrayList<>();
        public final ArrayList<String> homeScreenFragmentsTitles = new ArrayList<>();

        public HomeScreenPagerAdapter(FragmentManager supportFragmentManager) {
            // With this behaviour only the current page's fragment reaches RESUMED; the others
            // stop at STARTED.
            super(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        public void addFragment(Fragment fragment, String title) {
            homeScreenFragments.add(fragment);
            homeScreenFragmentsTitles.add(title);
        }

        @Override
        @NonNull
        public Fragment getItem(int position) {
            return homeScreenFragments.get(position);
        }

        @Override
        public int getCount() {
            return homeScreenFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return homeScreenFragmentsTitles.get(position);
        }
    }

    /**
     * Assigned in setUpHomeScreenViewPager; onResume dereferences it, so it must be set before the
     * first resume.
     */
    public PageChangeListener mPageChangeListener;
    public Typeface mRubikRegular;
    public ViewPager mHomeScreenViewPager;
    public TabLayout mHomeScreenTabLayout;

    /**
     * Runs home-tab refreshes on the main looper for the DAO observer.
     */
    public final class HomeScreenHandler extends Handler {

        public HomeScreenHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            final int what = msg.what;
            if (what == UPDATE_HOME_FRAGMENT_MSG_ID) {
                // The update is skipped when the fragment is not added, so a message that arrives
                // before attach or after detach is dropped rather than touching missing views.
                if (homeFragment != null && homeFragment.isAdded()) {
                    homeFragment.updateHomeTabView();
                    homeFragment.hideProgressBar();
                }
            }
        }

        public void queue(int msgId) {
            // Each call queues its own message; repeated settings changes are not merged, so each
            // one refreshes the tab.
            sendEmptyMessage(msgId);
        }
    }
}
