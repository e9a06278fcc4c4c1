/*
 * Runs the app's home screen: it shows and toggles the blocking service through the
 * "blockerEnabled" preference, shows a setup checklist for data-saver and battery exemptions with
 * a completion percentage, and links to the other screens, settings and help pages. Shared state
 * lives mainly in the default SharedPreferences: clicks, the drawer switch and the VPN consent
 * result write "blockerEnabled", and handleDefaultSecuritySwitchControls and
 * onSharedPreferenceChanged read it back into the switch and the on/off layouts. Two main-looper
 * handlers serialize work: HomeScreenHandler runs checklist refreshes, state reloads and a
 * one-shot pop-up by message code, and StatsDataSyncHandler starts a background counter read whose
 * result fills the blocked counter. Both handlers are built in onCreate, and onResume, onStart and
 * the database listener all queue messages on them afterwards.
 */
package com.quavitec.privacy.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.android.tools.r8.GeneratedOutlineSupport;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.listener.ChartTouchListener;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.dao.Dao;
import com.quavitec.intelligent.privacy.sentinel.activities.AppSentryTerrainActivity;
import com.quavitec.intelligent.privacy.sentinel.enums.firewall.TrialStatus;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileRuleStatus;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileUser;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.DevicePhase;
import com.quavitec.intelligent.privacy.sentinel.enums.workers.AppProfileWorkerCommand;
import com.quavitec.intelligent.privacy.sentinel.events.ActivityToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.helpers.appsentry.AppSentrySystemHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.JSONResourceReader;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileRule;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileVersionMeta;
import com.quavitec.intelligent.privacy.sentinel.models.profile.DecryptedProfileDefinition;
import com.quavitec.intelligent.privacy.sentinel.models.profile.IndividualAppProfileDefinition;
import com.quavitec.intelligent.privacy.sentinel.serializers.DecryptedProfileDefinitionSerializer;
import com.quavitec.intelligent.privacy.sentinel.serializers.IndividualAppProfileDefinitionSerializer;
import com.quavitec.privacy.R;
import com.quavitec.privacy.constants.FirewallConstants;
import com.quavitec.privacy.enums.datasaver.UserDataSaverRuleStatus;
import com.quavitec.privacy.enums.datasaver.UserGlobalWhiteListSettingStatus;
import com.quavitec.privacy.enums.workers.FirewallWorkerCommand;
import com.quavitec.privacy.enums.workers.HomeWorkerCommand;
import com.quavitec.privacy.events.AppProfileServiceToUIControllersEvent;
import com.quavitec.privacy.events.FirewallServiceToUIControllersEvent;
import com.quavitec.privacy.events.ReleaseResourcesEvent;
import com.quavitec.privacy.events.ServiceToFragmentEvent;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.profile.RMUtil;
import com.quavitec.privacy.models.datasaver.UserDataSaverPreferencesEntity;
import com.quavitec.privacy.models.datasaver.UserGlobalDataSaverSettingsEntity;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.services.HomeScreenIntentService;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;
import com.quavitec.privacy.utils.blanket.Utils;
import com.quavitec.privacy.utils.blocker.Util;
import com.varunest.sparkbutton.SparkButton;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The activity is its own click, navigation-item, checked-change and preference-change listener,
 * so one instance receives events from the checklist rows, the drawer menu, the drawer switch and
 * SharedPreferences. The deprecation suppression covers older resource and Html calls made below.
 */
@SuppressWarnings("deprecation")
public class PrimaryScreenActivity extends AppCompatActivity implements View.OnClickListener, NavigationView.OnNavigationItemSelectedListener, CompoundButton.OnCheckedChangeListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * tags
     */
    public static final String TAG = PrimaryScreenActivity.class.getSimpleName();

    /**
     * Constants
     */
    public static final int REQUEST_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS = 2019, REQUEST_IGNORE_BACKGROUND_DATA_RESTRICTIONS = 2020;
    /**
     * Each onSetupChanged call overwrites this flag, so after updateSecureDeviceUI it holds only
     * the result of the last row checked there, the data-saver row. It is cleared again once the
     * completion animation has been scheduled, so the animation does not repeat on the next
     * refresh.
     */
    public boolean allPermissionsAcceptedByUser;
    public DrawerLayout mDrawerLayout;
    public NavigationView mNavigationView;
    /**
     * Guards the reboot hint dialog. It is set false when the dialog opens and back to true only
     * when its proceed button is tapped, so repeated "rebootrequiredforvpn" events cannot stack
     * several dialogs.
     */
    public boolean rebootHintOccurred = true;
    /**
     * Starts true, so the first refresh that reaches 100% plays the completion animation. onClick
     * and onActivityResult set it true after the user visits a settings screen, and
     * updateSecureDeviceUI sets it false after the animation, so a later 100% refresh only hides
     * the card.
     */
    public boolean userInteractedWithAlertCenter = true;
    public SwitchCompat mFirewallSwitch;
    public Context mContext;
    public ImageView image_upDownImage;
    public boolean isExpanded = false;
    public SparkButton spark_button;
    public TextView statusPercentage;
    public ProgressBar progressBar;
    public LinearLayout allStepsLL;
    public RelativeLayout batteryOptimizeRL, dataOptimizeRL, cardViewRoot;
    public LinearLayout allStepsCompleteLL;
    public ImageView iconDisableBatteryOptimization, iconDisableDataOptimization, homeScreenLogoimage;
    public ImageView privacyOn, privacyOff;
    public TextView textHeaderBatteryOptimize, textDescriptionBatteryOptimize, takeActionBatteryOptimizeButton, textHeaderDataOptimize, textDescriptionDataOptimize, takeActionDataOptimizeButton;
    public LinearLayout privacyOnLayout, privacyOffLayout, reportsLayout, controlLayout, locationLayout, exemptLayout;
    public LinearLayout blockedNumbersSectionLayout;
    public TextView secureDeviceTitle, awesomeWellDoneText;
    public static final String EXTRA_SIZE = "Size";
    /**
     * When the launching intent carries this extra, onCreate neither starts nor stops the blocking
     * service. Without it, the service is started or stopped to match the stored "blockerEnabled"
     * value.
     */
    public static final String EXTRA_APPROVE = "Approve";
    public static final String EXTRA_CONNECTED = "Connected";
    public static final String EXTRA_METERED = "Metered";
    /**
     * Request code for the VPN consent dialog. onCheckedChanged also passes it straight into
     * onActivityResult with RESULT_OK when VpnService.prepare returns null, meaning consent was
     * already given, so both paths share the same bookkeeping.
     */
    public static final int REQUEST_VPN = 1;
    public static final int ENABLE_LOCATION_SERVICE = 1034;
    public static final int OPEN_MY_VOTE_SETTINGS = 1947;
    /**
     * Message codes for HomeScreenHandler.handleMessage. onDestroy removes pending messages by the
     * literal values 2065, 6433 and 5487, which equal INITIALIZE_FIREWALL_SENTINEL_STATE,
     * UPDATE_HOME_TAB_PROTECTION_VIEW and UPDATE_ALERT_CENTER_VIEW, so changing a constant here
     * means changing those literals too.
     */
    public static final int UPDATE_ALERT_CENTER_VIEW = 5487;
    public static final int UPDATE_HOME_TAB_PROTECTION_VIEW = 6433;
    public static final int INITIALIZE_FIREWALL_SENTINEL_STATE = 2065;
    public static final int TASK_SHOW_GREEN_LIGHT_POP_UP = 5690;
    /**
     * Request code used when the private DNS dialog sends the user to the wireless settings
     * screen. onActivityResult treats both RESULT_OK and RESULT_CANCELED for this code as a reason
     * to refresh the checklist.
     */
    public static final int PRIVATE_DNS_REQUEST = 4598;
    public static final String ACTION_QUEUE_CHANGED = "com.quavitec.privacy.ACTION_QUEUE_CHANGED";
    public static final String ACTION_RULES_CHANGED = "com.quavitec.privacy.ACTION_RULES_CHANGED";
    /*Handlers*/
    public volatile HomeScreenHandler homeScreenHandler;
    /**
     * Also built in onCreate, before accessChangedListener is registered in onResume, so the
     * listener never finds this field null when a database change arrives.
     */
    public volatile StatsDataSyncHandler statsDataSyncHandler;
    /**
     * Cached from onPrepareOptionsMenu. It stays null until the options menu is prepared, which is
     * why showProgressBar and hideProgressBar check for null before touching it.
     */
    public MenuItem progressMenuItem;

    /**
     * Converts density-independent pixels to physical pixels using the display density, with
     * rounding. For example, 110 dp at density 2.0 gives 220 px, and 10 dp at density 1.5 gives 15
     * px.
     */
    public static int dpToPx(int dp, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round((float) dp * density);
    }

    /*UI elements*/
    public TextView blockedNumbers;
    public PieChart pieChartProtection;

    /**
     * Instance Variables
     */
    public AtomicReference<Boolean> firewallState = new AtomicReference<>();
    public AtomicReference<Boolean> sentinelSwitchState = new AtomicReference<>();
    public AtomicReference<Boolean> sentinelPermissionsState = new AtomicReference<>();

    /**
     * Runs when the database reports an access change. It only queues a stats sync, so a burst of
     * changes turns into sync messages that each run in turn on the main looper, and the real read
     * happens on an I/O thread in statsDataSyncCall.
     */
    public final DatabaseHelper.AccessChangedListener accessChangedListener = new DatabaseHelper.AccessChangedListener() {
        @Override
        public void onChanged() {
            statsDataSyncHandler.queue();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate and setContentView, so that the
        // inflated layout and the action bar pick up the chosen cool or warm theme.
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.primary_home_screen);
        mContext = getApplicationContext();
        blockedNumbers = (TextView) findViewById(R.id.blockedNumbers);
        pieChartProtection = findViewById(R.id.percentagePieChart);
        // Built before any listener or lifecycle callback can call queue on it. onResume and
        // accessChangedListener both use it.
        statsDataSyncHandler = new StatsDataSyncHandler(Looper.getMainLooper());

        if (StringUtils.equalsIgnoreCase("release", "developer")) {
            GeneratedOutlineSupport.outline20();
        }
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Created before the click listeners and onStart, which queue messages on it through
        // updateHomeTabView.
        homeScreenHandler = new HomeScreenHandler(this.getMainLooper());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        boolean enabled = prefs.getBoolean("blockerEnabled", false);
        // Brings the blocking service in line with the saved switch state on every normal launch.
        // The third argument is a caller label made from the class name, passed along for the
        // service's own use.
        if (!getIntent().hasExtra(EXTRA_APPROVE)) {
            if (enabled) {
                BlockerService.start("UI", this, PrimaryScreenActivity.class.getSimpleName() + " 269");
            } else {
                BlockerService.stop("UI", this, PrimaryScreenActivity.class.getSimpleName() + " 271");
            }
        }

        mNavigationView = (NavigationView) findViewById(R.id.nav_view);
        firewallState.set(enabled);
        // contains() makes a missing key read as false, so the sentinel switch counts as off until
        // the preference is first written.
        boolean sentinelSwitchFlag = prefs.contains("sentinelEnabled") && prefs.getBoolean("sentinelEnabled", false);
        sentinelSwitchState.set(sentinelSwitchFlag);
        boolean[] sentinelTempPermissionsState = AppSentrySystemHelper.getSentinelPermissionsState(getApplicationContext());
        // Sentinel permissions count as granted only when all three entries of the returned array
        // are true. For example {true, true, false} gives false. The same rule is used again in
        // the INITIALIZE_FIREWALL_SENTINEL_STATE message.
        boolean sentinelPermissionsFlag = sentinelTempPermissionsState[0] && sentinelTempPermissionsState[1] && sentinelTempPermissionsState[2];
        sentinelPermissionsState.set(sentinelPermissionsFlag);

        // Applies the app font to each top-level drawer menu item one at a time. Items inside
        // submenus are not visited by this loop.
        Menu m = mNavigationView.getMenu();
        for (int i = 0; i < m.size(); i++) {
            MenuItem mi = m.getItem(i);
            RMHelper.applyFontToMenuItem(getApplicationContext(), mi);
        }

        ImageView rmLogoTextImage = new ImageView(this);
        rmLogoTextImage.setImageResource(R.drawable.rm_app_logo_text);
        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView tv_title = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        tv_title.setLayoutParams(lp);
        tv_title.setTextSize(20);
        tv_title.setTextColor(Color.parseColor("#ffffff"));
        tv_title.setTypeface(ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular));
        setSupportActionBar(toolbar);
        // DISPLAY_SHOW_CUSTOM alone hides the default title and home elements, so the logo image
        // set just below is the only content shown in the action bar.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(rmLogoTextImage);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorPrimary, null)));
        Window window = getWindow();
        // A custom status bar colour only takes effect once the translucent flag is cleared and
        // the window is allowed to draw the system bar background, so these three calls must stay
        // together and in this order.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(getResources().getColor(R.color.colorPrimaryDark));

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.drawable.menu_button, R.drawable.menu_button) {
        };
        // The hamburger animation is turned off and a fixed menu icon is used instead. Because the
        // indicator is disabled, the toggle no longer opens the drawer by itself, which is why the
        // explicit click listener opens it.
        toggle.setDrawerIndicatorEnabled(false);
        toggle.setToolbarNavigationClickListener(view -> mDrawerLayout.openDrawer(GravityCompat.START));
        toggle.setHomeAsUpIndicator(R.drawable.menu_button);
        mDrawerLayout.addDrawerListener(toggle);
        toggle.syncState();


        statusPercentage = findViewById(R.id.statusPercentage);
        image_upDownImage = findViewById(R.id.image_upDownImage);
        progressBar = findViewById(R.id.progressBar);
        allStepsLL = findViewById(R.id.allStepsLL);
        batteryOptimizeRL = findViewById(R.id.batteryOptimizeRL);
        iconDisableBatteryOptimization = findViewById(R.id.iconDisableBatteryOptimization);
        textHeaderBatteryOptimize = findViewById(R.id.textHeaderBatteryOptimize);
        textDescriptionBatteryOptimize = findViewById(R.id.textDescriptionBatteryOptimize);
        takeActionBatteryOptimizeButton = findViewById(R.id.takeActionBatteryOptimizeButton);
        dataOptimizeRL = findViewById(R.id.dataOptimizeRL);
        iconDisableDataOptimization = findViewById(R.id.iconDisableDataOptimization);
        textHeaderDataOptimize = findViewById(R.id.textHeaderDataOptimize);
        textDescriptionDataOptimize = findViewById(R.id.textDescriptionDataOptimize);
        takeActionDataOptimizeButton = findViewById(R.id.takeActionDataOptimizeButton);
        allStepsCompleteLL = findViewById(R.id.allStepsCompleteLL);
        spark_button = findViewById(R.id.spark_button);
        cardViewRoot = findViewById(R.id.cardViewRoot);
        homeScreenLogoimage = findViewById(R.id.homeScreenLogoimage);
        reportsLayout = findViewById(R.id.reportsLayout);
        controlLayout = findViewById(R.id.controlLayout);
        locationLayout = findViewById(R.id.locationLayout);
        exemptLayout = findViewById(R.id.exemptLayout);
        blockedNumbersSectionLayout = findViewById(R.id.blockedNumbersSectionLayout);

        privacyOn = findViewById(R.id.privacyOn);
        privacyOff = findViewById(R.id.privacyOff);
        privacyOnLayout = findViewById(R.id.privacyOnLayout);
        privacyOffLayout = findViewById(R.id.privacyOffLayout);

        // Tapping the "on" image turns protection off: it swaps the two layouts, stores false and
        // then resyncs the drawer switch. The preference write also reaches
        // onSharedPreferenceChanged, which is registered from onStart.
        privacyOn.setOnClickListener(view -> {
            privacyOffLayout.setVisibility(View.VISIBLE);
            privacyOnLayout.setVisibility(View.GONE);
            prefs.edit().putBoolean("blockerEnabled", false).apply();
            handleDefaultSecuritySwitchControls();
        });
        // The mirror image of the handler above: tapping the "off" image stores true and shows the
        // "on" layout.
        privacyOff.setOnClickListener(view -> {
            privacyOnLayout.setVisibility(View.VISIBLE);
            privacyOffLayout.setVisibility(View.GONE);
            prefs.edit().putBoolean("blockerEnabled", true).apply();
            handleDefaultSecuritySwitchControls();
        });

        // Each feature tile opens its screen and finishes this one, so returning from there does
        // not land on a stale copy of the home screen.
        reportsLayout.setOnClickListener(view -> {
            startActivity(new Intent(this, FirewallHomeScreenActivity.class));
            finish();
            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
        });
        controlLayout.setOnClickListener(view -> {
            startActivity(new Intent(getApplicationContext(), ControlInfoActivity.class));
            finish();
            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
        });
        locationLayout.setOnClickListener(view -> {
            startActivity(new Intent(this, GeoLocationActivity.class));
            finish();
            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
        });
        // Opens the recent-apps screen only when protection is on and the first global data-saver
        // settings row has the ESSENTIAL whitelist status. Otherwise a toast explains which
        // condition is not met. Database errors are printed and the tap does nothing else.
        exemptLayout.setOnClickListener(view -> {
            try {
                boolean firewallOn = prefs.getBoolean("blockerEnabled", false);
                if (firewallOn) {
                    UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntity =
                            DataSaverDatabaseHelper.getHelper(this).getUserGlobalDataSaverSettingsEntityDao().queryBuilder().queryForFirst();
                    if (UserGlobalWhiteListSettingStatus.ESSENTIAL.equals(userGlobalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus())) {
                        startActivity(new Intent(this, RecentAppsActivity.class));
                        overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                    }else{
                        Toast.makeText(this, getText(R.string.green_light_availability_text), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, getText(R.string.firewall_permission_needed_green_light), Toast.LENGTH_LONG).show();
                }
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }
        });
        // Unsubscribed devices stay on this screen, but the slide transition call still runs.
        // Subscribed devices open the reports screen with the "toChart" extra and finish this one.
        blockedNumbersSectionLayout.setOnClickListener(view -> {
            if (Utils.isDeviceSubscribed(this)) {
                Intent intent = new Intent(this, FirewallHomeScreenActivity.class);
                intent.putExtra("toChart", "toChart");
                startActivity(intent);
                finish();
            }
            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
        });

        secureDeviceTitle = findViewById(R.id.secureDeviceTitle);
        awesomeWellDoneText = findViewById(R.id.awesomeWellDoneText);
        Typeface bigBoldFont = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);
        secureDeviceTitle.setTypeface(bigBoldFont);
        awesomeWellDoneText.setTypeface(bigBoldFont);
        statusPercentage.setTypeface(bigBoldFont);
        textHeaderBatteryOptimize.setTypeface(bigBoldFont);
        textDescriptionBatteryOptimize.setTypeface(bigBoldFont);
        textHeaderDataOptimize.setTypeface(bigBoldFont);
        textDescriptionDataOptimize.setTypeface(bigBoldFont);
        takeActionBatteryOptimizeButton.setTypeface(bigBoldFont);
        takeActionDataOptimizeButton.setTypeface(bigBoldFont);
        // The "all steps complete" panel stays hidden until updateSecureDeviceUI shows it in its
        // delayed completion runnable.
        allStepsCompleteLL.setVisibility(View.GONE);


        // Passing this routes the checklist icons and rows into onClick, which tells them apart by
        // view id.
        iconDisableBatteryOptimization.setOnClickListener(this);
        iconDisableDataOptimization.setOnClickListener(this);
        batteryOptimizeRL.setOnClickListener(this);
        dataOptimizeRL.setOnClickListener(this);

        // Turns off the spark button's own touch animation, so it animates only when
        // updateSecureDeviceUI calls playAnimation.
        spark_button.pressOnTouch(false);

        // Toggles the checklist steps between shown and hidden and swaps the arrow icon to match
        // the new state.
        image_upDownImage.setOnClickListener(v -> {
            if (isExpanded) {
                isExpanded = false;
                image_upDownImage.setImageResource(R.drawable.ic_expand_more_black_24dp);
                allStepsLL.setVisibility(View.GONE);
            } else {
                isExpanded = true;
                image_upDownImage.setImageResource(R.drawable.ic_expand_less_black_24dp);
                allStepsLL.setVisibility(View.VISIBLE);

            }
        });
        isExpanded = true;
        // Assumes the navigation view is the drawer's second child and that the security switch
        // lives in the action view of the menu_nav_securitySwitch item. A different layout breaks
        // both casts.
        NavigationView drawerNavigationView = (NavigationView) mDrawerLayout.getChildAt(1);
        Menu drawerMenu = drawerNavigationView.getMenu();
        MenuItem menuItem = drawerMenu.findItem(R.id.menu_nav_securitySwitch);
        LinearLayout linearLayout = (LinearLayout) menuItem.getActionView();
        mFirewallSwitch = linearLayout.findViewById(R.id.switch_security);
        RMHelper.runJobOnWorker(FirewallWorkerCommand.getLatestAttributesFromBackend, getApplicationContext());

        Intent getIntent = getIntent();
        // When launched with this action, the activity forwards to the sentinel dashboard with a
        // paywall-check extra and finishes. finish() does not end onCreate, so the rest of the
        // setup below still runs.
        if (getIntent != null && getIntent.getAction() != null) {
            if ("GoToSentinelDashboard".equalsIgnoreCase(getIntent.getAction())) {
                Intent sentinelIntent = null;
                sentinelIntent = new Intent(getApplicationContext(), AppSentryTerrainActivity.class);
                sentinelIntent.putExtra("paywall", "paywallCheckRequired");
                sentinelIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(sentinelIntent);
                finish();
            }
        }
        // Shown once per install. The stored marker is written right after the dialog opens, so
        // later launches skip it even if the user never pressed OK.
        String firstTimeAlert = prefs.getString("firstTimeNotification", "");
        if (TextUtils.isEmpty(firstTimeAlert)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.SimplifiedDialogTheme);
            builder.setTitle(Html.fromHtml("Your automated privacy protection is ON.<br/>"));
            builder.setMessage(Html.fromHtml("If you experience issues with any app, please <b>Whitelist</b> the app or check our FAQ " +
                    "(in the top left menu) for further guidance.<br/>"));
            builder.setPositiveButton("OK", null);
            // This second call replaces the button set on the line above. The dialog ends up with
            // the platform's localized OK label and an explicit dismiss.
            builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> dialogInterface.dismiss());
            AlertDialog alertDialog = builder.show();
            prefs.edit().putString("firstTimeNotification", "firstTimeNotification").apply();
        }
    }

    /**
     * Marks one checklist row as done or pending. A done row gets struck-through header and
     * description text, the complete icon and a hidden action button. A pending row reverses all
     * of that. It also copies the passed flag into allPermissionsAcceptedByUser, so the last row
     * updated decides that field.
     */
    private void onSetupChanged(TextView textHeader, TextView textDescription, TextView takeActionButton, boolean dataOptimizePermissionGranted, ImageView leftDisableIcon) {
        this.allPermissionsAcceptedByUser = dataOptimizePermissionGranted;
        if (dataOptimizePermissionGranted) {
            // Adds the strike-through bit without disturbing the other paint flags. For example,
            // flags 0x81 OR STRIKE_THRU_TEXT_FLAG (0x10) gives 0x91. The else branch clears only
            // that bit with AND NOT, taking 0x91 back to 0x81.
            textHeader.setPaintFlags(textHeader.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            textDescription.setPaintFlags(textDescription.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            leftDisableIcon.setImageResource(R.drawable.ic_setup_complete);
            takeActionButton.setVisibility(View.INVISIBLE);
        } else {
            textHeader.setPaintFlags(textHeader.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            textDescription.setPaintFlags(textDescription.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            leftDisableIcon.setImageResource(R.drawable.ic_setup_incomplete);
            takeActionButton.setVisibility(View.VISIBLE);
        }
    }

    private boolean checkBatteryOptimization() {
        return true;
    }

    /**
     * Returns true when background data is not blocked for this app. That covers an unmetered
     * active network, a metered one with restriction disabled, or a metered one with this app
     * whitelisted. It returns false only when restriction is enabled on a metered network, or
     * below Nougat, where data saver does not exist.
     */
    private boolean checkDataOptimization() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null && cm.isActiveNetworkMetered()) {
                // getRestrictBackgroundStatus has three outcomes. Only
                // RESTRICT_BACKGROUND_STATUS_ENABLED reaches the false return, because the other
                // two are excluded explicitly.
                int status = cm.getRestrictBackgroundStatus();
                if (status != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED && status != ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED) {
                    return false;
                }
            }
            // We're either not metered, or not restricting background, or whitelisted
            return true;
        } else {
            // Data saver didn't exist before Nougat
            return false;
        }
    }

    // HELPER METHODS
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void checkPrivateDnsSetting(FragmentActivity activity, TextView errorMessageTextView, AlertDialog alertDialogTemp) {
        // Fills the private DNS dialog according to the active network. On Q and above, an active
        // private DNS shows the error text and makes OK open wireless settings for
        // PRIVATE_DNS_REQUEST, and an inactive one shows the info text and makes OK just dismiss.
        // On P the two cases are swapped. On O it reads the DNS servers and dismisses the dialog
        // either way. If there is no active network or no link properties, the OK button gets no
        // listener.
        ConnectivityManager connectivityService = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityService == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Network network = connectivityService.getActiveNetwork();
            if (network != null) {
                LinkProperties linkProperties = connectivityService.getLinkProperties(network);
                if (linkProperties != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        boolean privateDnsActiveStatus = linkProperties.isPrivateDnsActive();
                        if (privateDnsActiveStatus) {
                            errorMessageTextView.setVisibility(View.VISIBLE);

                            Button okButton = alertDialogTemp.findViewById(R.id.okButton);
                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The progress item is hidden before leaving for settings.
                                    // resolveActivity guards against devices with no activity for
                                    // ACTION_WIRELESS_SETTINGS, where startActivityForResult would
                                    // otherwise throw.
                                    hideProgressBar();
                                    final PackageManager pm = activity.getPackageManager();
                                    Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                                    if (intent.resolveActivity(pm) != null) {
                                        startActivityForResult(intent, PRIVATE_DNS_REQUEST);
                                    }
                                    alertDialogTemp.dismiss();
                                }
                            });
                        } else {
                            errorMessageTextView.setVisibility(View.VISIBLE);
                            TextView titleTextView = ((TextView) alertDialogTemp.findViewById(R.id.text_set_private_dns_title));
                            titleTextView.setText(R.string.private_dns_menu_heading);
                            errorMessageTextView.setText(R.string.private_dns_dialog_info_text);

                            Button okButton = alertDialogTemp.findViewById(R.id.okButton);
                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertDialogTemp.dismiss();
                                }
                            });
                        }
                    } else {
                        // P branch: the same isPrivateDnsActive check as on Q, but with the
                        // reactions reversed. Active shows the heading and info text with a
                        // dismiss-only OK, and inactive offers the settings shortcut.
                        boolean privateDnsStatus = linkProperties.isPrivateDnsActive();
                        if (privateDnsStatus) {
                            errorMessageTextView.setVisibility(View.VISIBLE);
                            TextView titleTextView = ((TextView) alertDialogTemp.findViewById(R.id.text_set_private_dns_title));
                            titleTextView.setText(R.string.private_dns_menu_heading);
                            errorMessageTextView.setText(R.string.private_dns_dialog_info_text);
                            Button okButton = alertDialogTemp.findViewById(R.id.okButton);
                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertDialogTemp.dismiss();
                                }
                            });
                        } else {
                            errorMessageTextView.setVisibility(View.VISIBLE);
                            Button okButton = alertDialogTemp.findViewById(R.id.okButton);
                            okButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    hideProgressBar();
                                    final PackageManager pm = activity.getPackageManager();
                                    Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                                    if (intent.resolveActivity(pm) != null) {
                                        startActivityForResult(intent, PRIVATE_DNS_REQUEST);
                                    }
                                    alertDialogTemp.dismiss();
                                }
                            });
                        }
                    }
                }
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // O branch: there is no private DNS API here, so it reads the first two DNS server
            // addresses. Both missing shows the error text, otherwise the text is hidden. The
            // dialog is dismissed in both cases, so the visibility change is not seen once the
            // dialog closes.
            Network network = connectivityService.getActiveNetwork();
            if (network != null) {
                LinkProperties linkProperties = connectivityService.getLinkProperties(network);
                String primaryDns = null;
                String secondaryDns = null;
                if (linkProperties != null && linkProperties.getDnsServers() != null) {
                    List<InetAddress> dnsServersList = linkProperties.getDnsServers();
                    if (dnsServersList.size() > 0) {
                        primaryDns = dnsServersList.get(0).getHostAddress();
                    }
                    if (dnsServersList.size() > 1) {
                        secondaryDns = dnsServersList.get(1).getHostAddress();
                    }
                }
                if (TextUtils.isEmpty(primaryDns) && TextUtils.isEmpty(secondaryDns)) {
                    errorMessageTextView.setVisibility(View.VISIBLE);
                    alertDialogTemp.dismiss();
                } else {
                    errorMessageTextView.setVisibility(View.GONE);
                    alertDialogTemp.dismiss();
                }
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Closes an open drawer first. Otherwise it uses a double-press: the first press records
        // the time and shows a snackbar, and a second press within two seconds sends the user to
        // the launcher through a HOME intent. The activity is not finished, so the app stays in
        // the back stack.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            long t = System.currentTimeMillis();
            // backPressedTime starts at 0, so the first press always fails this check. For
            // example, presses at t=10000 and t=11500 differ by 1500 ms and go home, while t=10000
            // then t=12500 differ by 2500 ms, showing the snackbar again and resetting the
            // timestamp.
            if (t - backPressedTime > 2000) {    // 2 secs
                backPressedTime = t;
                Snackbar.make(findViewById(android.R.id.content), "Kindly click one more time to exit", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            } else {
                Intent a = new Intent(Intent.ACTION_MAIN);
                a.addCategory(Intent.CATEGORY_HOME);
                startActivity(a);
            }
        }
    }

    public long backPressedTime = 0;

    /**
     * Syncs the drawer switch, its colours and the on/off layouts with the stored "blockerEnabled"
     * value. It runs through runOnUiThread so it can be called from any thread, and it runs
     * immediately when already on the main thread.
     */
    private void handleDefaultSecuritySwitchControls() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrimaryScreenActivity.this);
                // The listener is detached while setChecked runs and reattached at the end.
                // Otherwise the programmatic change would run onCheckedChanged and repeat the VPN
                // consent and service command for a state that is only being displayed.
                mFirewallSwitch.setOnCheckedChangeListener(null);
                boolean defaultPrefsCheck = prefs.getBoolean("blockerEnabled", false);
                if (defaultPrefsCheck) {
                    mFirewallSwitch.setChecked(true);
                    privacyOffLayout.setVisibility(View.GONE);
                    privacyOnLayout.setVisibility(View.VISIBLE);
                } else {
                    mFirewallSwitch.setChecked(false);
                    privacyOffLayout.setVisibility(View.VISIBLE);
                    privacyOnLayout.setVisibility(View.GONE);
                }
                mFirewallSwitch.setThumbTintList(getResources().getColorStateList(R.color.color_white_icon_text, null));
                // The track colour is picked after setChecked, so it follows the state just
                // applied: the red colour list when on, the grey one when off. The thumb is always
                // white.
                mFirewallSwitch.setTrackTintList(mFirewallSwitch.isChecked() ? getResources().getColorStateList(R.color.color_redmorph_red_primary_warm, null) : getResources().getColorStateList(R.color.live_view_text_warm_grey, null));
                mFirewallSwitch.setOnCheckedChangeListener(PrimaryScreenActivity.this);
            }
        });
    }

    /**
     * Both branches return true, so the framework treats every options item as handled here. The
     * FAQ, share and private DNS items do their work in their own click listeners set in
     * onCreateOptionsMenu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle your other action bar items...
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                return true;
            default:
                return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The VPN consent result decides the stored switch value. RESULT_OK stores true and starts
        // the service, anything else stores false. When the user declines the dialog, this
        // overwrites the true written by onCheckedChanged.
        if (requestCode == REQUEST_VPN) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.edit().putBoolean("blockerEnabled", resultCode == RESULT_OK).apply();
            // Handle OK from VPN dialog
            if (resultCode == RESULT_OK) {
                BlockerService.start("prepared", this, PrimaryScreenActivity.class.getSimpleName() + " 853");
                // Gives a first-time user the STANDARD protection level. An existing non-empty
                // level is kept.
                @SuppressWarnings("ConstantConditions") String whiteListPrivacyLevel = prefs.getString("PROTECTION_LEVEL", "");
                if (whiteListPrivacyLevel == null || whiteListPrivacyLevel.isEmpty()) {
                    prefs.edit().putString("PROTECTION_LEVEL", "STANDARD").apply();
                }
            }
        } else if (resultCode == RESULT_OK && requestCode == REQUEST_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) {
            userInteractedWithAlertCenter = true;
            homeScreenHandler.queue(UPDATE_ALERT_CENTER_VIEW);
        } else if (resultCode == RESULT_CANCELED && requestCode == REQUEST_IGNORE_BACKGROUND_DATA_RESTRICTIONS) {
            userInteractedWithAlertCenter = true;
            homeScreenHandler.queue(UPDATE_ALERT_CENTER_VIEW);
        } else if ((resultCode == RESULT_OK || resultCode == RESULT_CANCELED) && requestCode == PRIVATE_DNS_REQUEST) {
            userInteractedWithAlertCenter = true;
            homeScreenHandler.queue(UPDATE_ALERT_CENTER_VIEW);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
        // Runs for every request code, including ones passed to super, so a progress item shown
        // before leaving for another screen is always cleared on return.
        hideProgressBar();
    }

    /**
     * Hides and disables the toolbar progress item. It does nothing before onPrepareOptionsMenu
     * has cached the item.
     */
    public void hideProgressBar() {
        if (progressMenuItem != null) {
            progressMenuItem.setEnabled(false).setVisible(false);
        }
    }


    /**
     * Inserts a new data-saver preference row for the package, marked as created by the system now
     * and with status WHITELISTED_BY_APP. An SQLException is printed and swallowed, so the caller
     * cannot tell whether the row was written.
     */
    public static void createWhiteListUserPreference(Dao<UserDataSaverPreferencesEntity, Integer> userDataSaverPreferencesEntityDao, String packageName) {
        try {
            UserDataSaverPreferencesEntity userDataSaverPreferences = new UserDataSaverPreferencesEntity();
            userDataSaverPreferences.setCreatedBy(ProfileUser.System);
            Date date = Calendar.getInstance().getTime();
            userDataSaverPreferences.setCreatedDate(date);
            userDataSaverPreferences.setPackageName(packageName);
            userDataSaverPreferences.setUserDataSaverRuleStatus(UserDataSaverRuleStatus.WHITELISTED_BY_APP);
            userDataSaverPreferencesEntityDao.create(userDataSaverPreferences);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }

    /**
     * Changes an existing row to WHITELISTED_BY_APP and stamps it as updated by the system now,
     * then writes it back through the DAO. The passed entity is changed in place even if the
     * update then fails with an SQLException, which is only printed.
     */
    public static void updateWhiteListUserPreference(Dao<UserDataSaverPreferencesEntity, Integer> userDataSaverPreferencesEntityDao, UserDataSaverPreferencesEntity userDataSaverPreferencesEntity) {
        try {
            userDataSaverPreferencesEntity.setUserDataSaverRuleStatus(UserDataSaverRuleStatus.WHITELISTED_BY_APP);
            userDataSaverPreferencesEntity.setUpdatedBy(ProfileUser.System);
            Date date = Calendar.getInstance().getTime();
            userDataSaverPreferencesEntity.setUpdatedDate(date);
            userDataSaverPreferencesEntityDao.update(userDataSaverPreferencesEntity);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(@NonNull Menu menu) {
        // Caches the progress item and hides it on every menu preparation. Its background and
        // spinner drawable follow the current theme. Theme ordinals other than 0 and 1 leave the
        // progress bar's default look.
        progressMenuItem = menu.findItem(R.id.menu_item_progress);
        if (progressMenuItem != null) {
            progressMenuItem.setVisible(false);
            ProgressBar progressBarItem = (ProgressBar) progressMenuItem.getActionView();
            // 0 is the cool theme, 1 the warm theme
            int colorType = PreferenceUtils.getCurrentThemePreference(PrimaryScreenActivity.this).ordinal();
            switch (colorType) {
                case 0:
                    progressBarItem.setBackgroundColor(getResources().getColor(R.color.color_redmorph_cyan_primary_cool, getTheme()));
                    progressBarItem.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_drawable_cool, getTheme()));
                    break;
                case 1:
                    progressBarItem.setBackgroundColor(getResources().getColor(R.color.color_redmorph_red_primary_warm, getTheme()));
                    progressBarItem.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_drawable_warm, getTheme()));
                    break;
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The overflow icon is wrapped and mutated before tinting, so the white tint applies only
        // to this toolbar's copy and not to other users of the same drawable.
        Toolbar toolbar = findViewById(R.id.toolbar);
        Drawable overflowIcon = toolbar.getOverflowIcon();
        if (overflowIcon != null) {
            Drawable wrappedOverflowIcon = DrawableCompat.wrap(overflowIcon);
            DrawableCompat.setTint(wrappedOverflowIcon.mutate(), getResources().getColor(R.color.color_white_icon_text));
            toolbar.setOverflowIcon(wrappedOverflowIcon);
        }
        // Removing before adding keeps the listener registered once, even though onResume runs
        // many times. onDestroy removes it for good.
        DatabaseHelper.getInstance(getApplicationContext()).removeAccessChangedListener(accessChangedListener);
        DatabaseHelper.getInstance(getApplicationContext()).addAccessChangedListener(accessChangedListener);
        // Starts a stats read each time the screen resumes, so the blocked counter is current
        // without waiting for a database change.
        statsDataSyncHandler.queue();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Intent i = getIntent();
        if (i != null) {
            // An intent from the new-app-install notification cancels that notification by its
            // fixed id. The paywall branch below is checked only when this extra is absent.
            if(i.getBooleanExtra("NewAppInstallNotification", false)){
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(PrimaryScreenActivity.this);
                notificationManager.cancel(67954);
            }else if (i.hasExtra("paywall")) {
                String payWall = i.getStringExtra("paywall");
                if("paywallCheckRequired".equals(payWall)){
                    String devicePhase = prefs.getString("devicePhase","");
                    DevicePhase.FREEMIUM.getKey().equals(devicePhase);
                    if (TextUtils.equals("Enabled", "Disabled")) {
                        prefs.getBoolean("isTrialPeriodActivated", false);
                    }
                }

            }
        }
        // On Android P only, a one-time explanation of private DNS is shown. The stored flag
        // defaults to true and is set false as soon as the dialog opens, so it appears on the
        // first resume only.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            boolean privateDnsAlertShownForTheFirstTime = prefs.getBoolean("privateDnsAlertUserForFirstTime", true);
            if (privateDnsAlertShownForTheFirstTime) {
                AlertDialog.Builder builder = new AlertDialog.Builder(PrimaryScreenActivity.this);
                builder.setTitle(getResources().getText(R.string.private_dns_manage_settings_title));
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
                    builder.setMessage(getResources().getText(R.string.private_dns_description));
                }
                builder.setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
                    dialog.dismiss();
                });
                builder.create().show();
                prefs.edit().putBoolean("privateDnsAlertUserForFirstTime", false).apply();
            }
        }
        // The checklist is refreshed on every resume. The green-light pop-up is queued only while
        // its trigger preference exists, and the pop-up handler removes that preference after
        // showing.
        homeScreenHandler.queue(UPDATE_ALERT_CENTER_VIEW);
        if (prefs.contains("showGreenLightPopUpDialog")) {
            homeScreenHandler.queue(TASK_SHOW_GREEN_LIGHT_POP_UP);
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Component callbacks are also unregistered in onStop. Pending handler messages are then
        // dropped, so none of them runs updateSecureDeviceUI against a destroyed activity.
        unregisterComponentCallbacks(this);
        if(homeScreenHandler!=null){
            if(homeScreenHandler.hasMessages(2065)){
                homeScreenHandler.removeMessages(2065);
            }
            if(homeScreenHandler.hasMessages(6433)){
                homeScreenHandler.removeMessages(6433);
            }
            if(homeScreenHandler.hasMessages(5487)){
                homeScreenHandler.removeMessages(5487);
            }
        }
        DatabaseHelper.getInstance(getApplicationContext()).removeAccessChangedListener(accessChangedListener);
    }

    /**
     * Rebuilds the setup checklist. It decides which rows are visible, marks each row done or
     * pending, computes a 0, 50 or 100 percent progress, and then shows the completion animation,
     * hides the card, or keeps the card visible. checkDataOptimization is called three times, and
     * each call reads the current system status again.
     */
    private void updateSecureDeviceUI(Context applicationContext) {
        int progress = 0;
        boolean displayDataOptimizationOption = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            boolean isDataOptimizationOn = checkDataOptimization();
            displayDataOptimizationOption = true;
            if (!isDataOptimizationOn) {
                dataOptimizeRL.setVisibility(View.VISIBLE);
            } else {
                dataOptimizeRL.setVisibility(View.GONE);
            }
        } else {
            dataOptimizeRL.setVisibility(View.GONE);
        }

        boolean isBatteryOptimizationOn = checkBatteryOptimization();
        if (!isBatteryOptimizationOn) {
            batteryOptimizeRL.setVisibility(View.VISIBLE);
        } else {
            batteryOptimizeRL.setVisibility(View.GONE);
        }

        // The flag is reset here and then set by the two onSetupChanged calls. The data-saver call
        // comes last, so its result is what the completion check below sees.
        allPermissionsAcceptedByUser = false;
        if (!isBatteryOptimizationOn) {
            onSetupChanged(textHeaderBatteryOptimize, textDescriptionBatteryOptimize, takeActionBatteryOptimizeButton, false, iconDisableBatteryOptimization);
        } else {
            onSetupChanged(textHeaderBatteryOptimize, textDescriptionBatteryOptimize, takeActionBatteryOptimizeButton, true, iconDisableBatteryOptimization);
        }
        if (!checkDataOptimization()) {
            onSetupChanged(textHeaderDataOptimize, textDescriptionDataOptimize, takeActionDataOptimizeButton, false, iconDisableDataOptimization);
        } else {
            onSetupChanged(textHeaderDataOptimize, textDescriptionDataOptimize, takeActionDataOptimizeButton, true, iconDisableDataOptimization);
        }

        // Without the data saver step (before Nougat) the setup counts as complete
        if (displayDataOptimizationOption) {
            // Each of the two steps is worth 50. Battery done with data saver restricted gives 50,
            // and both done gives 100. Below Nougat the total is fixed at 100, but
            // allPermissionsAcceptedByUser is false there because the data check returns false, so
            // the completion animation branch is not taken.
            if (isBatteryOptimizationOn) {
                progress += 50;
            }
            if (checkDataOptimization()) {
                progress += 50;
            }
        } else {
            progress = 100;
        }
        progressBar.setProgress(progress);
        statusPercentage.setText(progress + "% Completed.");
        // The completion animation needs all three: 100% progress, a recent user interaction, and
        // the last row accepted. Both flags are cleared once it is scheduled, so it plays once per
        // visit to a settings screen.
        if (progress == 100 && userInteractedWithAlertCenter && allPermissionsAcceptedByUser) {
            hideOrShowBasedOnOsVersion();
            allPermissionsAcceptedByUser = false;
            // The 1200 ms delay lets the struck-through rows show before the card switches to the
            // completion panel. The runnable goes through homeScreenHandler, so onDestroy's
            // message removal does not cancel it, because a posted runnable is not one of the
            // removed message codes.
            homeScreenHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    allStepsCompleteLL.setVisibility(View.VISIBLE);
                    batteryOptimizeRL.setVisibility(View.GONE);
                    dataOptimizeRL.setVisibility(View.GONE);
                    spark_button.playAnimation();
                    hideProgressLayout();
                    // For subscribed devices, it compares the bundled profile definition with the
                    // stored profile metadata. When the versions match and no rule is InEffect, it
                    // opens the animated apply-profile screen with the applyProfile command and
                    // closes this one.
                    if (Utils.isDeviceSubscribed(applicationContext)) {
                        {
                            GsonBuilder builder = new GsonBuilder();
                            builder.setPrettyPrinting();
                            builder.serializeNulls();
                            builder.registerTypeAdapter(DecryptedProfileDefinition.class, new DecryptedProfileDefinitionSerializer());
                            builder.registerTypeAdapter(IndividualAppProfileDefinition.class, new IndividualAppProfileDefinitionSerializer());
                            Gson gson = builder.create();
                            // Reads the raw JSON resource, takes its "data" string, decrypts it
                            // through RMUtil and maps it with Gson using the two registered
                            // serializers. A missing "data" key raises JSONException, which is
                            // printed, and the check is skipped.
                            String data = new JSONResourceReader(applicationContext.getResources(), R.raw.app_profile_definition).getJson();
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                String rawJson = jsonObject.getString("data");
                                String decryptedResponse = RMUtil.decrypt(rawJson);
                                DecryptedProfileDefinition decryptedProfileDefinition = gson.fromJson(decryptedResponse, DecryptedProfileDefinition.class);
                                Dao<AppProfileVersionMeta, Integer> appProfileVersionMetaDao = AppProfileDatabaseHelper.getHelper(applicationContext).getAppProfileVersionMetaDao();
                                Dao<AppProfileRule, Integer> appProfileRuleDao = AppProfileDatabaseHelper.getHelper(applicationContext).getAppProfileRuleDao();
                                List<AppProfileRule> inEffectAppProfileRules = appProfileRuleDao.queryBuilder().where().eq("profile_rule_status", ProfileRuleStatus.InEffect).query();
                                AppProfileVersionMeta appProfileVersionMeta = appProfileVersionMetaDao.queryBuilder().queryForFirst();
                                if (appProfileVersionMeta != null) {
                                    String currentProfileVersion = appProfileVersionMeta.getProfileVersion();
                                    String newProfileVersion = decryptedProfileDefinition.getProfileVersion();
                                    int rulesCurrentlyInEffect = inEffectAppProfileRules.size();
                                    // String compareTo is lexicographic, but only equality matters
                                    // here. For example "3.2" vs "3.2" gives 0, while "3.10" vs
                                    // "3.9" gives a non-zero value and so does not match.
                                    int versionDifference = currentProfileVersion.compareTo(newProfileVersion);
                                    // The redirect happens only when the stored version equals the
                                    // bundled one and there are zero rules in effect. A null
                                    // metadata row skips the whole check.
                                    if (versionDifference==0&&rulesCurrentlyInEffect==0) {
                                        Intent applyProfileWithAnimationActivityIntent = new Intent(applicationContext, ApplyProfileWithAnimationActivity.class);
                                        applyProfileWithAnimationActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        applyProfileWithAnimationActivityIntent.putExtra("command", AppProfileWorkerCommand.applyProfile.toString());
                                        startActivity(applyProfileWithAnimationActivityIntent);
                                        finish();
                                        overridePendingTransition(0, 0);
                                    }
                                }
                            } catch (SQLException throwables) {
                                throwables.printStackTrace();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, 1200);
            // Clearing this here makes the next 100% refresh take the plain hide-card branch
            // instead of replaying the animation.
            userInteractedWithAlertCenter = false;
        } else if (progress == 100 && !userInteractedWithAlertCenter) {
            // At 100% with no recent interaction, the card is hidden after the three-second delay
            // in hideProgressLayout, without the completion panel.
            hideProgressLayout();
        } else if (progress < 100) {
            // Below 100%, both rows are shown again for this OS version and the card stays visible
            // with the completion panel hidden.
            hideOrShowBasedOnOsVersion();
            cardViewRoot.setVisibility(View.VISIBLE);
            allStepsCompleteLL.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the battery row always and the data-saver row only on Nougat and above, where data
     * saver exists.
     */
    private void hideOrShowBasedOnOsVersion() {
        batteryOptimizeRL.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dataOptimizeRL.setVisibility(View.VISIBLE);
        } else {
            dataOptimizeRL.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the toolbar progress item right away, then three seconds later stops the spark
     * animation, hides the checklist card and hides the progress item. new Handler() binds to the
     * calling thread's looper, which is the main looper for every caller in this class.
     */
    private void hideProgressLayout() {
        showProgressBar();
        new Handler().postDelayed(() -> {
            spark_button.clearAnimation();
            cardViewRoot.setVisibility(View.GONE);
            hideProgressBar();
        }, 3 * 1000);
    }//region View UI listeners

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the switch whose tag parses to 0 drives the blocker. The tag must be a numeric
        // string, because a missing or non-numeric tag makes parseInt or toString throw.
        if (Integer.parseInt(buttonView.getTag().toString()) == 0) {
            // The preference write is posted, so it runs after this method returns. If consent was
            // already given, onActivityResult has already stored the same value synchronously. If
            // the consent dialog opens and is declined, onActivityResult later overwrites it with
            // false.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrimaryScreenActivity.this);
            //Update the UI.
            homeScreenHandler.post(() -> {
                applySelectorColorToSecuritySwitch();
                prefs.edit().putBoolean("blockerEnabled", isChecked).apply();
            });
            if (isChecked) {
                // VpnService.prepare returns null when this app already holds VPN consent. In that
                // case the result handler is called directly with RESULT_OK instead of showing the
                // system dialog.
                Intent prepare = VpnService.prepare(this);
                if (prepare == null) {
                    onActivityResult(REQUEST_VPN, RESULT_OK, null);
                } else {
                    startActivityForResult(prepare, REQUEST_VPN);
                }
                privacyOffLayout.setVisibility(View.GONE);
                privacyOnLayout.setVisibility(View.VISIBLE);
                // Tells HomeScreenHandler's intent service to run the turn-on command. The command
                // name is sent as a string extra under the "command" key, and the off branch sends
                // the matching turn-off command the same way.
                Intent onTurnOnFirewallIntent = new Intent(PrimaryScreenActivity.this, HomeScreenIntentService.class);
                onTurnOnFirewallIntent.putExtra("command", HomeWorkerCommand.turnOnFirewall.toString());
                PrimaryScreenActivity.this.startService(onTurnOnFirewallIntent);
            } else {
                Intent onTurnOnFirewallIntent = new Intent(PrimaryScreenActivity.this, HomeScreenIntentService.class);
                onTurnOnFirewallIntent.putExtra("command", HomeWorkerCommand.turnOffFirewall.toString());
                PrimaryScreenActivity.this.startService(onTurnOnFirewallIntent);
                privacyOffLayout.setVisibility(View.VISIBLE);
                privacyOnLayout.setVisibility(View.GONE);
            }
        }
        long timer_delay = 2500;
        // The drawer closes 2.5 seconds after any switch change, whatever the tag, so the user can
        // see the switch flip first.
        mDrawerLayout.postDelayed(() -> mDrawerLayout.closeDrawer(GravityCompat.START, true), timer_delay);
    }


    @Override
    public void onClick(View view) {
        // Both the icon and the whole row of each checklist step lead to the same action. Each
        // case shows the progress item, opens the matching system settings screen when the step is
        // still pending (hiding the progress item otherwise), and sets the interaction flag so the
        // result can trigger the completion animation.
        switch (view.getId()) {
            case R.id.iconDisableBatteryOptimization:
            case R.id.batteryOptimizeRL: {
                showProgressBar();
                try {
                    if (!checkBatteryOptimization()) {
                        Intent batteryOpt = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        // The battery exemption request is addressed to a fixed package URI rather
                        // than one built from this app's package name. ActivityNotFoundException
                        // is caught, but then the progress item stays visible until another hide
                        // call.
                        batteryOpt.setData(Uri.parse("package:com.quavitec.intelligent.privacy.firewall"));
                        startActivityForResult(batteryOpt, REQUEST_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                    } else {
                        hideProgressBar();
                    }
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                userInteractedWithAlertCenter = true;
                break;
            }
            case R.id.iconDisableDataOptimization:
            case R.id.dataOptimizeRL: {
                // The data-saver row does nothing below Nougat, because the background-data
                // settings action exists only from Nougat on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    showProgressBar();
                    if (!checkDataOptimization()) {
                        Intent dataSaverIntent = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS, Uri.parse("package:com.quavitec.intelligent.privacy.firewall"));
                        startActivityForResult(dataSaverIntent, REQUEST_IGNORE_BACKGROUND_DATA_RESTRICTIONS);
                    } else {
                        hideProgressBar();
                    }
                    userInteractedWithAlertCenter = true;
                }
                break;
            }
            default: {
            }

        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // Handles drawer menu taps. Settings replaces this screen. Reset data asks for
        // confirmation first. Contact, terms, privacy, help and about open external screens and
        // close the drawer. The method returns false, so the tapped item is not shown as selected.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        switch (menuItem.getItemId()) {
            case R.id.menu_nav_settings:
                startActivity(new Intent(getApplicationContext(), FreemiumMySettingsActivity.class));
                finish();
                overridePendingTransition(0, 0);
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(GravityCompat.START, true);
                }
                break;
            case R.id.menu_nav_reset_data: {
                menuItem.setChecked(false);
                new AlertDialog.Builder(this)
                        .setTitle(getResources().getText(R.string.reset_data_alert_text))
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                            // The reset runs on a background thread at background priority. It
                            // clears the access data, marks the cache clear as completed, drops
                            // the custom URL flag and reloads the blocking service. The drawer
                            // closes right away on the UI thread without waiting for the thread to
                            // finish.
                            new Thread(() -> {
                                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                                DatabaseHelper.getInstance(this).clearAccess(false);
                                prefs.edit().remove("clearCacheIsCompleted").apply();
                                prefs.edit().putBoolean("clearCacheIsCompleted", true).apply();
                                if (prefs.contains("CUSTOM_URL_AVAILABLE")) {
                                    prefs.edit().remove("CUSTOM_URL_AVAILABLE").apply();
                                }
                                BlockerService.reload("clear cache", this, PrimaryScreenActivity.class.getSimpleName() + " 1910");
                            }).start();
                            if (mDrawerLayout != null) {
                                mDrawerLayout.closeDrawers();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                            if (mDrawerLayout != null) {
                                mDrawerLayout.closeDrawers();
                            }
                        })
                        .create().show();
            }
            break;
            case R.id.menu_nav_contact_us:
                menuItem.setChecked(false);
                // Composes a support email with the home-screen subject through RMHelper. The
                // slide transition and drawer close follow regardless of what RMHelper did.
                RMHelper.sendSupportEmail(this, getString(R.string.mail_subject_text_homescreen));
                overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(GravityCompat.START, true);
                }
                break;
            case R.id.menu_nav_terms_conditions:
                menuItem.setChecked(false);
                // Opens the terms page in whatever app handles ACTION_VIEW for the URI. If no app
                // handles it, startActivity throws ActivityNotFoundException, which is not caught
                // here.
                Intent intent1 = new Intent(Intent.ACTION_VIEW);
                intent1.setData(Uri.parse("https://www.vendor.example/termsAndConditions.html"));
                startActivity(intent1);
                overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(GravityCompat.START, true);
                }
                break;
            case R.id.menu_nav_privacy_policy:
                menuItem.setChecked(false);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.vendor.example/privacyPolicy.html"));
                startActivity(intent);
                overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(GravityCompat.START, true);
                }
                break;
            case R.id.menu_nav_help:
                menuItem.setChecked(false);
                Intent intent_help = new Intent(Intent.ACTION_VIEW);
                intent_help.setData(Uri.parse("https://help.vendor.example/hc/en-us/categories/115000384512-Mobile-App"));
                startActivity(intent_help);
                overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(GravityCompat.START, true);
                }
                break;
            case R.id.menu_nav_about_app:
                menuItem.setChecked(false);
                Intent intent_about_redmorph = new Intent(Intent.ACTION_VIEW);
                intent_about_redmorph.setData(Uri.parse("https://www.vendor.example"));
                startActivity(intent_about_redmorph);
                overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(GravityCompat.START, true);
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Context applicationContext = getApplicationContext();
        // Builds the options menu in code rather than inflating it. It adds an FAQ link, a share
        // item and, on Android P only, a private DNS helper, each with a dark grey icon and its
        // own click listener.
        MenuItem faq = menu.add(getString(R.string.option_menu_title_faq));
        Drawable faqIcon = getResources().getDrawable(R.drawable.ic_nav_help, null);
        faq.setIcon(faqIcon);
        // getIcon returns the drawable set just above, so this colour filter applies to that
        // drawable and any other users of the same drawable instance.
        faq.getIcon().setColorFilter(getResources().getColor(R.color.color_dark_gray, null), PorterDuff.Mode.SRC_IN);
        faq.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent_help = new Intent(Intent.ACTION_VIEW);
                intent_help.setData(Uri.parse("https://help.vendor.example/hc/en-us/categories/115000384512-Mobile-App"));
                startActivity(intent_help);
                overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(GravityCompat.START, true);
                }
                return false;
            }
        });
        MenuItem menuItemShare = menu.add(getString(R.string.option_menu_title_share_via));
        Drawable menuItemShareIcon = getResources().getDrawable(R.drawable.baseline_share_white_24, null);
        menuItemShare.setIcon(menuItemShareIcon);
        menuItemShare.getIcon().setColorFilter(getResources().getColor(R.color.color_dark_gray, null), PorterDuff.Mode.SRC_IN);
        menuItemShare.setOnMenuItemClickListener(item -> {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
            // The share text is the app's share string followed by a newline and a store link.
            // createChooser makes the system always show the picker instead of a remembered
            // default.
            shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_app_text) + "\n" + "https://play.google.com/store/apps/details?id=com.quavitec.intelligent.privacy.firewall");
            startActivity(Intent.createChooser(shareIntent, "choose one"));
            return false;
        });
        // The private DNS item is added only on P, the same version gate used for the onResume
        // explanation dialog. On P, checkPrivateDnsSetting then takes its P branch.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            MenuItem menuItemPrivateDns = menu.add(getString(R.string.private_dns_menu_heading));
            Drawable menuItemPrivateDnsIcon = getResources().getDrawable(R.drawable.baseline_dns_white_24, null);
            RMHelper.applyFontToMenuItem(applicationContext, menuItemPrivateDns);
            menuItemPrivateDnsIcon = RMHelper.scaleDrawable(applicationContext, menuItemPrivateDnsIcon);
            menuItemPrivateDnsIcon.setColorFilter(getResources().getColor(R.color.color_dark_gray, null), PorterDuff.Mode.SRC_IN);
            menuItemPrivateDns.setIcon(menuItemPrivateDnsIcon);
            menuItemPrivateDns.setOnMenuItemClickListener(r -> {
                requestPrivateDnsHostName(this);
                return false;
            });
        }
        // The support library's MenuBuilder hides icons in the overflow menu unless its non-public
        // setOptionalIconsVisible is called, so it is invoked through reflection. Any failure is
        // printed and the menu still shows without icons.
        if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
            try {
                Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);

                m.setAccessible(true);
                m.invoke(menu, true);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
        }
        super.onCreateOptionsMenu(menu);
        // Returning true is what makes the menu show. The result of super is not used.
        return true;
    }

    /**
     * Shows the private DNS dialog and fills it in on the next main-loop pass. It does nothing
     * when the activity is null or already finishing, since showing a dialog then would fail.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void requestPrivateDnsHostName(FragmentActivity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog alertDialog1 = new MaterialAlertDialogBuilder(activity).setView(R.layout.partial_set_private_dns_on_pie_and_plus).create();
        alertDialog1.show();
        // The dialog's views are only usable after show() has set up its content, so the lookups
        // and checkPrivateDnsSetting are posted to run after the current message finishes.
        new Handler().post(() -> {
            TextView errorMessageTextView = alertDialog1.findViewById(R.id.text_set_private_dns_error);
            // From Q on, the title and error text switch to the Q wording before
            // checkPrivateDnsSetting applies its own changes, which may overwrite them again in
            // the inactive case.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                ((TextView) alertDialog1.findViewById(R.id.text_set_private_dns_title)).setText(R.string.set_private_dns_title_q);
                errorMessageTextView.setText(R.string.set_private_dns_title_error_q);
            }
            checkPrivateDnsSetting(activity, errorMessageTextView, alertDialog1);
        });

    }

    /**
     * Draws the blocked-versus-allowed donut chart. A tracker percentage of exactly 0.0 hides the
     * chart and sets the no-data text. Any other value enlarges the logo to 110 dp, styles the
     * chart, sets two slices with percentages rounded to one decimal, and sends a tap to the
     * reports screen for subscribed devices.
     */
    private void plotPieChartProtection(Context applicationContext, double trackersPercent, double reqNoTblockedPercent, int totalContactableThirdParties) {
        Typeface rubik = ResourcesCompat.getFont(applicationContext, R.font.rubik_regular);
        if (trackersPercent == 0.0) {
            pieChartProtection.setOnChartValueSelectedListener(null);
            pieChartProtection.setNoDataText(getString(R.string.home_no_data_available));
            pieChartProtection.setVisibility(View.GONE);
        } else {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) homeScreenLogoimage.getLayoutParams();
            layoutParams.height = dpToPx(110, getApplicationContext());
            homeScreenLogoimage.setLayoutParams(layoutParams);
            pieChartProtection.setVisibility(View.VISIBLE);
            pieChartProtection.setHoleRadius(74f);
            pieChartProtection.getDescription().setEnabled(false);
            pieChartProtection.setDrawEntryLabels(false);
            pieChartProtection.setDrawCenterText(true);
            pieChartProtection.setCenterTextSize(32f);
            pieChartProtection.setTransparentCircleAlpha(0);

            pieChartProtection.setCenterTextTypeface(rubik);
            pieChartProtection.getLegend().setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
            // Locale.US formatting always uses a dot as the decimal mark, so Float.valueOf can
            // parse it. For example 37.46 becomes "37.5", then 37.5f.
            String trackersPercentFormatted = String.format(Locale.US, "%.1f", trackersPercent);
            String pieChartCenter;
            String reqNoBlockedFormatted = String.format(Locale.US, "%.1f", reqNoTblockedPercent);

            // The centre text is "Trackers Blocked " plus a newline and the count.
            // generateCenterSpannableText depends on its first 16 characters being the label.
            pieChartCenter = "Trackers Blocked \n" + totalContactableThirdParties;
            pieChartProtection.setCenterText(generateCenterSpannableText(pieChartCenter));

            List<PieEntry> entries = new ArrayList<>();
            // The entry order, Blocked then Allowed, must match the colour list below, where the
            // first colour goes to the first entry.
            entries.add(new PieEntry(Float.valueOf(trackersPercentFormatted.replaceAll(",", ".")), "Blocked"));
            entries.add(new PieEntry(Float.valueOf(reqNoBlockedFormatted.replaceAll(",", ".")), "Allowed"));
            PieDataSet pieDataSet = new PieDataSet(entries, null);
            pieDataSet.setSliceSpace(3f);
            pieDataSet.setSelectionShift(5f);
            pieDataSet.setDrawValues(false);

            ArrayList<Integer> colors = new ArrayList<>();
            int bgc = getResources().getColor(R.color.blocked_percentage_color, null);
            int onpc = getResources().getColor(R.color.allowed_percentage_color, null);
            colors.add(bgc);
            colors.add(onpc);
            pieDataSet.setColors(colors);
            pieChartProtection.setTransparentCircleColor(Color.RED);
            PieData pieData = new PieData(pieDataSet);
            pieData.setValueFormatter(new PercentFormatter());
            pieData.setValueTextSize(12);
            pieData.setValueTextColor(Color.BLACK);
            pieData.setValueTypeface(rubik);
            pieChartProtection.setData(pieData);
            // Passing null clears any selected slice left over from an earlier dataset before the
            // chart redraws.
            pieChartProtection.highlightValues(null);
            pieChartProtection.invalidate();

            pieChartProtection.setOnChartGestureListener(new OnChartGestureListener() {
                                                             @Override
                                                             public void onChartGestureStart(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                                                             }

                                                             @Override
                                                             public void onChartGestureEnd(MotionEvent me, ChartTouchListener.ChartGesture lastPerformedGesture) {
                                                             }

                                                             @Override
                                                             public void onChartLongPressed(MotionEvent me) {
                                                             }

                                                             @Override
                                                             public void onChartDoubleTapped(MotionEvent me) {
                                                             }

                                                             @Override
                                                             public void onChartSingleTapped(MotionEvent me) {
                                                                 // A single tap opens the chart view of the reports
                                                                 // screen for subscribed devices only. The slide
                                                                 // transition call runs either way.
                                                                 if (Utils.isDeviceSubscribed(applicationContext)) {
                                                                     Intent intent = new Intent(applicationContext, FirewallHomeScreenActivity.class);
                                                                     intent.putExtra("toChart", "toChart");
                                                                     startActivity(intent);
                                                                     finish();
                                                                 }
                                                                 PrimaryScreenActivity.this.overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                                                             }

                                                             @Override
                                                             public void onChartFling(MotionEvent me1, MotionEvent me2, float velocityX, float velocityY) {
                                                             }

                                                             @Override
                                                             public void onChartScale(MotionEvent me, float scaleX, float scaleY) {
                                                             }

                                                             @Override
                                                             public void onChartTranslate(MotionEvent me, float dX, float dY) {
                                                             }
                                                         }

            );
        }
    }

    /**
     * Makes the whole label bold and shrinks its first 16 characters to 60% size, so the "Trackers
     * Blocked" label reads smaller than the count on the next line. The input must be at least 16
     * characters long, or setSpan throws.
     */
    private SpannableString generateCenterSpannableText(String pieChartCenter) {
        final String blockedTextOnChartCenter = pieChartCenter;
        SpannableString centerText = new SpannableString(blockedTextOnChartCenter);
        StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
        centerText.setSpan(boldStyle, 0, centerText.length(), 0);
        SpannableString centerTextFinal = new SpannableString(centerText);
        float centerTextProportionValue = (float) 0.6;
        // For "Trackers Blocked \n42" the range 0 to 16 covers exactly "Trackers Blocked". The
        // trailing space, the newline and "42" keep full size.
        centerTextFinal.setSpan(new RelativeSizeSpan(centerTextProportionValue), 0, 16, 0);
        return centerTextFinal;
    }


    /**
     * Reacts to preference changes while the activity is started. Four whitelist and screen keys
     * reload the blocking service, and the other listed keys are matched but do nothing.
     * "blockerEnabled" syncs the drawer switch and queues a full home refresh.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // The first condition groups eleven keys, but only four of them have a branch below. A
        // change to a key such as "sort" or "show_user" is consumed with no effect.
        if ("whitelist_wifi".equals(key) || "screen_wifi".equals(key) || "whitelist_other".equals(key) || "screen_other".equals(key) || "whitelist_roaming".equals(key)
                || "show_user".equals(key) || "show_system".equals(key) || "show_nointernet".equals(key) || "show_disabled".equals(key) || "sort".equals(key) || "imported".equals(key)) {
            if ("whitelist_wifi".equals(key)) {
                BlockerService.reload("changed whitelist_wifi", this, PrimaryScreenActivity.class.getSimpleName() + " 1065");
            } else if ("screen_wifi".equals(key)) {
                BlockerService.reload("changed screen_wifi", this, PrimaryScreenActivity.class.getSimpleName() + " 1067");
            } else if ("whitelist_other".equals(key)) {
                BlockerService.reload("changed whitelist_other", this, PrimaryScreenActivity.class.getSimpleName() + " 1069");
            } else if ("screen_other".equals(key)) {
                BlockerService.reload("changed screen_other", this, PrimaryScreenActivity.class.getSimpleName() + " 1071");
            }
        } else if ("blockerEnabled".equalsIgnoreCase(key)) {
            // The switch listener stays attached here, so when the stored value differs from the
            // switch, setChecked also runs onCheckedChanged. That repeats the VPN consent check
            // and sends a service command for the new state.
            boolean enabled = prefs.getBoolean("blockerEnabled", false);
            boolean mFirewallSwitchState = mFirewallSwitch.isChecked();

            if (mFirewallSwitchState != enabled) {
                mFirewallSwitch.setChecked(enabled);
                applySelectorColorToSecuritySwitch();
            }
            // Runs on every "blockerEnabled" change, even when the switch already matched, so the
            // checklist and state reload always follow a toggle.
            updateHomeTabView();
        }
    }


    /**
     * Recolours the drawer switch: the thumb is always white, and the track is red when checked
     * and grey when not.
     */
    private void applySelectorColorToSecuritySwitch() {
        SwitchCompat view = mFirewallSwitch;
        ColorStateList thumbTint = this.getResources().getColorStateList(R.color.color_white_icon_text, null);
        view.setThumbTintList(thumbTint);

        view.setTrackTintList((view != null && view.isChecked()) ? this.getResources().getColorStateList(R.color.color_redmorph_red_primary_warm, null) : this.getResources().getColorStateList(R.color.live_view_text_warm_grey, null));
    }

    @Override
    public void onStart() {
        // Everything registered here is undone in onStop, so EventBus events and preference
        // changes reach this activity only while it is visible. The switch is then resynced and a
        // full refresh queued, because preferences may have changed while stopped.
        super.onStart();
        EventBus.getDefault().register(PrimaryScreenActivity.this);
        registerComponentCallbacks(PrimaryScreenActivity.this);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        handleDefaultSecuritySwitchControls();
        mNavigationView.setNavigationItemSelectedListener(this);
        updateHomeTabView();
    }


    @Override
    public void onStop() {
        // Mirrors onStart. Leaving EventBus registered after stop would keep this activity as a
        // subscriber and deliver UI events to a hidden screen.
        super.onStop();
        EventBus.getDefault().unregister(PrimaryScreenActivity.this);
        unregisterComponentCallbacks(PrimaryScreenActivity.this);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    //endregion

    private void showProgressBar() {
        // Enables and shows the toolbar progress item. It does nothing before the options menu has
        // been prepared.
        if (progressMenuItem != null) {
            progressMenuItem.setEnabled(true).setVisible(true);
        }
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread, even when the event is posted from the main
     * thread. This subscriber closes the screen only for the exact release message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(ReleaseResourcesEvent releaseResourcesEvent) {
        if (releaseResourcesEvent != null) {
            if ("gotohometabtoreleaseuires".equals(releaseResourcesEvent.message)) {
                finish();
            }
        }
    }

    /**
     * Refreshes the home state only after the profile service reports that applying a profile has
     * finished. Other messages are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(AppProfileServiceToUIControllersEvent event) {
        if (getApplicationContext() == null) {
            return;
        }
        if ("applyingProfileCompleted".equals(event.message)) {
            updateHomeTabView();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(FirewallServiceToUIControllersEvent event) {
        if (getApplicationContext() == null) {
            return;
        }
        // The comparison ignores case, unlike the other message checks in this class.
        if ("refreshTabsIfAlive".equalsIgnoreCase(event.message)) {
            updateHomeTabView();
        }
    }

    /**
     * Resets and reapplies the profile, discarding user changes, only for the apply-with-animation
     * message at position 0 on a subscribed device. With protection off, a toast explains why
     * instead.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(ActivityToFragmentEvent event) {
        if ("applyProfileWithAnim".equals(event.message) && event.position == 0 && Utils.isDeviceSubscribed(this)) {
            // firewallState must already be set, since get() is unboxed. onCreate guarantees that
            // before EventBus registration in onStart.
            if (firewallState.get()) {
                Intent applyProfileWithAnimationActivityIntent = new Intent(PrimaryScreenActivity.this, ApplyProfileWithAnimationActivity.class);
                applyProfileWithAnimationActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                applyProfileWithAnimationActivityIntent.putExtra("command", AppProfileWorkerCommand.resetAndApplyProfileDiscardUserChanges.toString());
                startActivity(applyProfileWithAnimationActivityIntent);
                finish();
                overridePendingTransition(0, 0);
            } else {
                Toast.makeText(PrimaryScreenActivity.this, getText(R.string.firewall_off_message), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns true only when a location manager exists and its GPS provider is enabled. Other
     * location providers are not considered.
     */
    private boolean getGPSStatus(Context applicationContext) {
        LocationManager locationManager = (LocationManager) applicationContext.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Picks the location-on icon when GPS is enabled and the map-marker-off icon otherwise.
     */
    private void applyGlobalLocationImageColor(Context applicationContext, ImageView img) {
        boolean isEnabledUserGPSPreference = getGPSStatus(applicationContext);
        if (isEnabledUserGPSPreference) {
            img.setImageResource(R.drawable.ic_baseline_location_on_24);
        } else {
            img.setImageResource(R.drawable.ic_map_marker_off_white_48dp);
        }
    }

    private void applyBatteryOptImageColor(ImageView img) {
        img.setImageResource(R.drawable.baseline_battery_full_white_48);
    }

    /*
     * Handlers
     * */

    private void updateBlockedAndAttemptCounters(Context applicationContext, Map<String, Integer> countersMap) {
        // Every missing counter defaults to 0, so a partial map still works. For example
        // {"attacks": 5} becomes trackers 0, attacks 5, trusted 0, requests 0.
        Integer trackers = countersMap.get("trackers");
        trackers = trackers == null ? 0 : trackers;
        Integer attacks = countersMap.get("attacks");
        attacks = attacks == null ? 0 : attacks;
        Integer trusted = countersMap.get("trusted");
        trusted = trusted == null ? 0 : trusted;
        Integer requests = countersMap.get("requests");
        requests = requests == null ? 0 : requests;
        computePercentagesFromCountsAndUpdateView(applicationContext, trackers, attacks, trusted, requests);
    }

    /**
     * Writes the attacks count as the blocked-number text. For example attacks 5 shows "5".
     */
    private void computePercentagesFromCountsAndUpdateView(Context applicationContext, int trackers, int attacks, int trusted, int requests) {
        Util.getDecimalFormatOneDecimalPlace();
        blockedNumbers.setText(attacks + "");
    }

    /**
     * Runs on an I/O thread through statsDataSyncCall, since the counter query reads the database.
     */
    private Map<String, Integer> statsDataSyncInBackground(Context applicationContext) {
        return DatabaseHelper.getInstance(applicationContext).getHomeTabCounter();
    }

    /**
     * Queues three messages in this order. INITIALIZE_FIREWALL_SENTINEL_STATE reloads the cached
     * states and falls through to the checklist refresh, and UPDATE_ALERT_CENTER_VIEW then
     * refreshes it again. Before onCreate has built the handler, the call does nothing.
     */
    public void updateHomeTabView() {
        if (homeScreenHandler != null) {
            homeScreenHandler.queue(INITIALIZE_FIREWALL_SENTINEL_STATE);
            homeScreenHandler.queue(UPDATE_HOME_TAB_PROTECTION_VIEW);
            homeScreenHandler.queue(UPDATE_ALERT_CENTER_VIEW);
        }
    }

    /**
     * Reads the home counters on Schedulers.io() and delivers the map on the main thread, where
     * updateBlockedAndAttemptCounters updates the views. A failure is printed and the counter
     * keeps its previous text.
     */
    private void statsDataSyncCall(Context mContext) {
        final Context applicationContext = mContext;
        Observable.fromCallable(() -> statsDataSyncInBackground(applicationContext))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Map<String, Integer>>() {
                    @Override
                    public void onCompleted() {
                        // do nothing
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(final Map<String, Integer> aCounters) {
                        updateBlockedAndAttemptCounters(applicationContext, aCounters);
                    }
                });
    }

    /*
     * Event Bus
     * */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(ServiceToFragmentEvent event) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrimaryScreenActivity.this);
        // The reboot hint runs only while no reboot dialog is open. It unchecks the switch with
        // the listener attached, which also runs onCheckedChanged with false, then shows the
        // dialog and stores protection off with the first-launch flag cleared.
        if ("rebootrequiredforvpn".equals(event.message) && rebootHintOccurred) {
            rebootHintOccurred = false;
            mFirewallSwitch.setChecked(false);
            showRebootDeviceDialog();
            prefs.edit().putBoolean("blockerEnabled", false).apply();
            prefs.edit().putBoolean("FIRST_LAUNCH", false).apply();
        } else if ("checkTrialExpiredShowPopUp".equals(event.message)) {
            checkTrialExpiredToShowPopup(prefs);
        }
    }

    /**
     * Shows the trial-expired screen at most once. The ACTIVATION_EXPIRED flag is set on the first
     * check for an unsubscribed device, whether or not that device is freemium with an expired
     * trial, so later checks do nothing.
     */
    private void checkTrialExpiredToShowPopup(SharedPreferences prefs) {
        boolean isDeviceSubscribed = Utils.isDeviceSubscribed(getApplicationContext());
        if (!isDeviceSubscribed) {
            String devicePhase = prefs.getString("devicePhase", "");
            String trialStatus = prefs.getString("trialStatus", "");
            // For example, a first event on a freemium device whose trial is still active sets the
            // flag without opening anything. A later event after the trial expires is then
            // ignored.
            if (!prefs.getBoolean("ACTIVATION_EXPIRED", false)) {
                prefs.edit().putBoolean("ACTIVATION_EXPIRED", true).apply();
                if (DevicePhase.FREEMIUM.getKey().equalsIgnoreCase(devicePhase)) {
                    if (TrialStatus.EXPIRED.toString().equalsIgnoreCase(trialStatus)) {
                        startActivity(new Intent(getApplicationContext(), TrialExpiredActivity.class));
                    }
                }
            }
        }
    }

    /**
     * Shows a non-cancelable dialog telling the user a reboot is needed for the VPN. Its only
     * button dismisses it and re-arms rebootHintOccurred, so another reboot event can show it
     * again.
     */
    private void showRebootDeviceDialog() {
        Typeface typeface_bold;
        Typeface typeface_light;
        // The dialog is shown before setContentView, so the custom layout replaces the content the
        // builder created. The views below are looked up after that, and requireNonNull fails fast
        // if the layout lacks one of them.
        AlertDialog onboardCompleteDialog = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle).show();
        onboardCompleteDialog.setContentView(R.layout.dialog_onboarding_completed);
        onboardCompleteDialog.setCancelable(false);
        if (onboardCompleteDialog != null && onboardCompleteDialog.getWindow() != null) {
            onboardCompleteDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        TextView textView_onBoardingCompletePageTitle = onboardCompleteDialog.findViewById(R.id.text_onBoardingCompletePageTitle);
        TextView text_onBoardingCompleteDesc = onboardCompleteDialog.findViewById(R.id.text_onBoardingCompleteDesc);
        Button button_proceed = onboardCompleteDialog.findViewById(R.id.button_proceed);

        typeface_bold = ResourcesCompat.getFont(this, R.font.rubik_medium);
        typeface_light = ResourcesCompat.getFont(this, R.font.rubik_light);
        Objects.requireNonNull(textView_onBoardingCompletePageTitle).setTypeface(typeface_bold);
        Objects.requireNonNull(text_onBoardingCompleteDesc).setTypeface(typeface_light);
        Objects.requireNonNull(button_proceed).setTypeface(typeface_bold);

        button_proceed.setText(getString(R.string.home_screen_text_ok));
        textView_onBoardingCompletePageTitle.setText(getResources().getString(R.string.reboot_dialog_title));
        text_onBoardingCompleteDesc.setText(getResources().getString(R.string.rm_msg_vpn_reboot_hint));

        button_proceed.setOnClickListener(v -> {

            rebootHintOccurred = true;
            onboardCompleteDialog.dismiss();
        });
    }

    /*
     * UI Components update
     * */

    public final class HomeScreenHandler extends Handler {

        /**
         * HomeScreenHandler runs UI update tasks on the main looper, one message code per task.
         * queue sends empty messages without checking for duplicates, so the same task can be
         * pending more than once and then runs once per message.
         */
        public HomeScreenHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // Preferences are read fresh for each message rather than cached, so each task sees
            // the latest stored values.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PrimaryScreenActivity.this);
            switch (msg.what) {
                // Reloads the three cached states with the same rules as onCreate, then continues
                // into the checklist refresh below.
                case INITIALIZE_FIREWALL_SENTINEL_STATE:
                    boolean firewallEnabled = prefs.contains("blockerEnabled") && prefs.getBoolean("blockerEnabled", false);
                    firewallState.set(firewallEnabled);
                    boolean sentinelEnabled = prefs.contains("sentinelEnabled") && prefs.getBoolean("sentinelEnabled", false);
                    sentinelSwitchState.set(sentinelEnabled);
                    boolean[] sentinelTempPermissionsState = AppSentrySystemHelper.getSentinelPermissionsState(PrimaryScreenActivity.this);
                    boolean sentinelPermissionsFlag = sentinelTempPermissionsState[0] && sentinelTempPermissionsState[1] && sentinelTempPermissionsState[2];
                    sentinelPermissionsState.set(sentinelPermissionsFlag);
                    // falls through to refresh the alert center
                case UPDATE_ALERT_CENTER_VIEW:
                    updateSecureDeviceUI(getApplicationContext());
                    break;
                case UPDATE_HOME_TAB_PROTECTION_VIEW:
                    if (sentinelSwitchState.get()) {
                        boolean isGrantedPermissions = sentinelPermissionsState.get();
                    }
                    break;

                // Shows a confirmation dialog with the icon of the app stored in
                // "greenLightedApp", then removes both pop-up preferences so it appears once. If
                // the stored name is empty, nothing is removed, and every onResume queues this
                // task again.
                case TASK_SHOW_GREEN_LIGHT_POP_UP:
                    Activity activity = PrimaryScreenActivity.this;
                    if(prefs.contains("greenLightedApp")){
                        String greenLightedApp = prefs.getString("greenLightedApp", "");
                        if(!TextUtils.isEmpty(greenLightedApp)){
                            final PackageManager packageManger = activity.getPackageManager();
                            LayoutInflater i = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View alert = i.inflate(R.layout.partial_green_light_confirm_layout, null, false);
                            ImageView image_starAppIcon= alert.findViewById(R.id.image_starAppIcon);
                            PackageInfo packageInfo1 ;
                            try {
                                 // When the package is not installed, NameNotFoundException is
                                 // printed and the dialog still opens without an icon. An
                                 // installed app with no icon resource gets a null drawable passed
                                 // to SentinelHelper.
                                 packageInfo1 = packageManger.getPackageInfo(greenLightedApp, PackageManager.GET_PERMISSIONS);
                                if (packageInfo1.applicationInfo != null && packageInfo1.applicationInfo.icon != 0) {
                                    try {
                                        SentinelHelper.setImageDrawable(activity, activity.getPackageManager().getApplicationIcon(packageInfo1.packageName), image_starAppIcon);
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }else{
                                    SentinelHelper.setImageDrawable(activity, null, image_starAppIcon);
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                            new MaterialAlertDialogBuilder(PrimaryScreenActivity.this)
                                    .setPositiveButton(android.R.string.ok, (dialog, whichButton) -> {
                                        dialog.dismiss();
                                    }).setView(alert).create().show();
                            prefs.edit().remove("greenLightedApp").apply();
                            prefs.edit().remove("showGreenLightPopUpDialog").apply();
                        }
                    }
                    break;
                // Subscribed devices open the data and firewall screen and close this one. The
                // transition call runs either way, then the case continues into the default case
                // and stops there.
                case OPEN_MY_VOTE_SETTINGS:
                    if (Utils.isDeviceSubscribed(PrimaryScreenActivity.this)) {
                        Intent intent = new Intent(PrimaryScreenActivity.this, DataAndFirewallScreenActivity.class);
                        PrimaryScreenActivity.this.startActivity(intent);
                        finish();
                    }
                    PrimaryScreenActivity.this.overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                default:
                    break;
            }
        }

        /**
         * Sends a message with no payload. The message code alone selects the task in
         * handleMessage.
         */
        public void queue(int aWhat) {
            sendEmptyMessage(aWhat);
        }
    }

    /*
     * Persistent writes and sync
     * */

    public final class StatsDataSyncHandler extends Handler {
        /**
         * StatsDataSyncHandler has a single task, code 8, which starts a counter read. It gives
         * database change callbacks and onResume one main-thread entry point into
         * statsDataSyncCall.
         */
        public StatsDataSyncHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @SuppressWarnings("WeakerAccess")
        @Override
        public void handleMessage(@NonNull Message msg) {
            // A null application context skips the sync instead of passing null to the database
            // helper.
            Context applicationContext = getApplicationContext();
            switch (msg.what) {
                // home tab statistics sync request
                case 8:
                    if (applicationContext != null) {
                        statsDataSyncCall(applicationContext);
                    }
                    break;
                default:
                    break;
            }
        }

        public void queue() {
            // This sends through the outer field, which refers to this same handler instance once
            // onCreate has assigned it.
            statsDataSyncHandler.sendEmptyMessage(8);
        }
    }


    /**
     * Sets up the battery-saver toolbar item. Its image gets padding scaled to the screen width,
     * and a tap shows a dialog whose negative button opens the system battery saver settings. Here
     * the positive button is the cancel label.
     */
    private void setupBatterySaverItem(final Menu menu) {
        FrameLayout frameConfigurationFromAActionBar = (FrameLayout) menu.findItem(R.id.itemBatterySaver).getActionView();
        ImageView imgApplyGlobalRule = frameConfigurationFromAActionBar.findViewById(R.id.itemImageView);
        // Integer math scales 12 units to the smallest screen width. 360 dp gives 12, and 411 dp
        // gives 4932 / 360 = 13 after truncation. At density 2.0 the horizontal padding is then
        // (int) (13 * 2.0 + 0.5) = 26 px.
        int heightWidthValueFact = getResources().getConfiguration().smallestScreenWidthDp * 12 / 360;
        float scale = getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (heightWidthValueFact * scale + 0.5f);
        imgApplyGlobalRule.setPadding(dpAsPixels, heightWidthValueFact, dpAsPixels, heightWidthValueFact);
        applyBatteryOptImageColor(imgApplyGlobalRule);
        menu.findItem(R.id.itemBatterySaver).getActionView().setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getText(R.string.battery_opt_title));
            builder.setMessage(getResources().getText(R.string.battery_opt_desc));
            builder.setPositiveButton(android.R.string.cancel, (dialog, whichButton) -> {
                dialog.dismiss();
            });
            builder.setNegativeButton(R.string.battery_opt_button_label, (dialog, whichButton) -> {
                Intent iBatterySaver = new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS);
                startActivity(iBatterySaver);
                dialog.dismiss();
            });
            builder.create().show();
        });
    }


    /**
     * Sets up the green-light toolbar item with the same padding rule. A tap runs the same checks
     * as the exempt tile in onCreate, but without the slide transition.
     */
    private void setupStarAppItem(final Menu menu) {
        int heightWidthValueFact = getResources().getConfiguration().smallestScreenWidthDp * 12 / 360;
        View frameConfigurationFromAActionBar = menu.findItem(R.id.itemStartApp).getActionView();
        ImageView imgApplyGlobalRule = (ImageView) frameConfigurationFromAActionBar.findViewById(R.id.itemImageView);
        float scale = getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (heightWidthValueFact * scale + 0.5f);
        imgApplyGlobalRule.setPadding(dpAsPixels, heightWidthValueFact, dpAsPixels, heightWidthValueFact);
        menu.findItem(R.id.itemStartApp).getActionView().setOnClickListener(view -> {
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                boolean firewallOn = prefs.getBoolean("blockerEnabled", false);
                if (firewallOn) {
                    UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntity =
                            DataSaverDatabaseHelper.getHelper(this).getUserGlobalDataSaverSettingsEntityDao().queryBuilder().queryForFirst();
                    if (UserGlobalWhiteListSettingStatus.ESSENTIAL.equals(userGlobalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus())) {
                        startActivity(new Intent(this, RecentAppsActivity.class));
                    } else {
                        Toast.makeText(this, getText(R.string.green_light_availability_text), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, getText(R.string.firewall_permission_needed_green_light), Toast.LENGTH_LONG).show();
                }
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }
        });
    }

    /**
     * Sets up the reset advertising id item. The confirm button opens the data tab settings screen
     * with no extra, and the cancel-labelled positive button only dismisses.
     */
    private void setupResetAdIdItem(final Menu menu) {
        int heightWidthValueFact = getResources().getConfiguration().smallestScreenWidthDp * 12 / 360;
        ImageView imgApplyGlobalRule = ((ImageView) menu.findItem(R.id.itemResetAdId).getActionView().findViewById(R.id.itemImageView));
        float scale = getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (heightWidthValueFact * scale + 0.5f);
        imgApplyGlobalRule.setPadding(dpAsPixels, heightWidthValueFact, dpAsPixels, heightWidthValueFact);
        menu.findItem(R.id.itemResetAdId).getActionView().setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getText(R.string.reset_ad_id_title));
            builder.setMessage(getResources().getText(R.string.reset_ad_id_desc));
            builder.setPositiveButton(android.R.string.cancel, (dialog, whichButton) -> {
                dialog.dismiss();
            });
            builder.setNegativeButton(R.string.reset_ad_id_title, (dialog, whichButton) -> {
                Intent iResetAdId = new Intent(this, DataTabMenuSettingsActivity.class);
                startActivity(iResetAdId);
                dialog.dismiss();
            });
            builder.create().show();
        });
    }

    /**
     * Sets up the location item. The image has no left padding, and its icon shows the current GPS
     * state at setup time. A tap opens the system location settings for ENABLE_LOCATION_SERVICE, a
     * code that onActivityResult passes on to super.
     */
    private void setupLocationItem(final Menu menu) {
        int heightWidthValueFact;
        heightWidthValueFact = getResources().getConfiguration().smallestScreenWidthDp * 12 / 360;
        ImageView imgApplyGlobalRule = (ImageView) (menu.findItem(R.id.itemLocation)).getActionView().findViewById(R.id.itemImageView);
        float scale = getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (heightWidthValueFact * scale + 0.5f);
        imgApplyGlobalRule.setPadding(0, heightWidthValueFact, dpAsPixels, heightWidthValueFact);
        applyGlobalLocationImageColor(this, imgApplyGlobalRule);
        menu.findItem(R.id.itemLocation).getActionView().setOnClickListener(view -> {
            Intent iLocation = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(iLocation, ENABLE_LOCATION_SERVICE);
        });
    }

    /**
     * Sets up the system-apps item. Confirming opens the data tab settings screen with the
     * "loadSystemApps" command extra.
     */
    private void setupSystemAppsItem(final Menu menu) {
        int heightWidthValueFact = getResources().getConfiguration().smallestScreenWidthDp * 12 / 360;
        ImageView imgApplyGlobalRule = (ImageView) (menu.findItem(R.id.itemSystemApps)).getActionView().findViewById(R.id.itemImageView);
        float scale = getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (heightWidthValueFact * scale + 0.5f);
        imgApplyGlobalRule.setPadding(dpAsPixels, heightWidthValueFact, dpAsPixels, heightWidthValueFact);
        menu.findItem(R.id.itemSystemApps).getActionView().setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getText(R.string.monitor_sys_apps_title));
            builder.setMessage(getResources().getText(R.string.monitor_sys_apps_desc));
            builder.setPositiveButton(android.R.string.cancel, (dialog, whichButton) -> {
                dialog.dismiss();
            });
            builder.setNegativeButton(R.string.monitor_sys_apps_button_label, (dialog, whichButton) -> {
                Intent iMySetting = new Intent(this, DataTabMenuSettingsActivity.class);
                iMySetting.putExtra("command", "loadSystemApps");
                this.startActivity(iMySetting);
                dialog.dismiss();
            });
            builder.create().show();
        });
    }

    /**
     * Sends the share text and store link straight to one package. If that package has no matching
     * activity, the ActivityNotFoundException is printed and nothing is shown.
     */
    private void shareRedmorphWithPackage(String packageName) {
        try {

            Intent shareIntentApp = new Intent(Intent.ACTION_SEND);
            shareIntentApp.setType("text/plain");
            shareIntentApp.setPackage(packageName);
            shareIntentApp.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_app_text) + "\n" + "https://play.google.com/store/apps/details?id=com.quavitec.intelligent.privacy.firewall");
            startActivity(shareIntentApp);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }

    }

    // Share targets from the allowed package list, one per package
    private List<ActivityInfo> getAppsWithShareFunctionality() {
        // Resolves every activity that accepts a plain-text send, keeps those whose package is in
        // the allowed list, and skips a package that is already present by scanning the result
        // list. For example, two share activities from the same allowed package yield only the
        // first one found.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.quavitec.intelligent.privacy.firewall");
        List<ActivityInfo> activities = new ArrayList<>();
        // The allowed list is wrapped as a List so contains() can test each resolved package name
        // against it.
        List<?> allowedPackages = Arrays.asList(FirewallConstants.PACKAGES_ALLOWED_TO_SHARE_YETI);
        for (ResolveInfo resolveInfo : getPackageManager().queryIntentActivities(shareIntent, 0)) {
            if (resolveInfo != null && allowedPackages.contains(resolveInfo.activityInfo.packageName)) {
                boolean alreadyAdded = false;
                for (ActivityInfo activityInfo : activities) {
                    String addedPackageName = activityInfo.packageName;
                    if (addedPackageName != null && addedPackageName.equals(resolveInfo.activityInfo.packageName)) {
                        alreadyAdded = true;
                        break;
                    }
                }
                if (!alreadyAdded) {
                    activities.add(resolveInfo.activityInfo);
                }
            }
        }
        return activities;
    }

    /**
     * Cancels two notifications by their fixed ids. Cancelling an id that is not showing has no
     * effect.
     */
    private void cancelAppUpdateNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(67953);
        notificationManager.cancel(111001);
    }


}
