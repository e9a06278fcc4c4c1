/*
 * Drives the home tab of the data saver screen: the Essential, VIP and Max radio group, this
 * month's mobile data usage, and a toggle between a pie chart and a table. Lifecycle callbacks,
 * the preference listener and the EventBus subscribers pass most of their work to HomeHandler as
 * integer message codes. HomeHandler runs on the main looper and handles the codes in the order
 * they were sent. The firewall and sentinel flags are kept in AtomicReference fields that
 * onViewCreated, the handler and the preference listener all share. A data saver refresh reads the
 * user's chosen mode from default SharedPreferences, updates the first
 * UserGlobalDataSaverSettingsEntity row to match, repaints the group, and installs click handling
 * that enqueues FirewallJobIntentService commands.
 */
package com.quavitec.privacy.fragments;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import co.ceryle.radiorealbutton.RadioRealButton;
import co.ceryle.radiorealbutton.RadioRealButtonGroup;

import com.eyalbira.loadingdots.LoadingDots;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.utils.Utils;
import com.j256.ormlite.dao.Dao;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.intelligent.privacy.sentinel.helpers.appsentry.AppSentrySystemHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.DataHomeScreenActivity;
import com.quavitec.privacy.activities.HomeHelpActivity;
import com.quavitec.privacy.activities.VipAccessActivity;
import com.quavitec.privacy.enums.datasaver.UserGlobalWhiteListSettingStatus;
import com.quavitec.privacy.enums.vip.VipSlotStatus;
import com.quavitec.privacy.enums.workers.FirewallWorkerCommand;
import com.quavitec.privacy.events.AppProfileServiceToUIControllersEvent;
import com.quavitec.privacy.events.FirewallServiceToUIControllersEvent;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.models.datasaver.MaxTurnedOffEntity;
import com.quavitec.privacy.models.datasaver.UserGlobalDataSaverSettingsEntity;
import com.quavitec.privacy.models.datasaver.VipSelectedAppEntity;
import com.quavitec.privacy.services.FirewallJobIntentService;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;
import com.quavitec.privacy.utils.blocker.Util;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Listens to default SharedPreferences and receives EventBus events only between onStart and
 * onStop. Both paths end in updateHomeTabView, so every outside change is handled by the same
 * refresh sequence.
 */
public class DataHomeTabFragment extends Fragment implements FragmentLifeCycle, SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String TAG = "Home.Tab";
    /**
     * Handler message codes. Each value only needs to differ from the others, because HomeHandler
     * switches on msg.what and onDestroy removes pending messages by code.
     */
    public final static int SHOW_STARTING_POP_UP = 5095;
    public final static int SHOW_STOPPING_POP_UP = 5096;
    public final static int INITIALIZE_FIREWALL_SENTINEL_STATE = 5489;
    public static final int SHOW_DIALOG_IF_MAX_TURNED_OFF_FROM_VIP_MODE    =   5584;
    public static final int UPDATE_HOME_TAB_DATA_SAVER_VIEW    =   5934;
    public final static int INITIALIZE_DETAIL_DATA_USAGE_UI = 5937;
    public final static int UPDATE_HOME_TAB_DATA_USAGE_STATS_VIEW = 5938;
    /**
     * Sent with the READ_PHONE_STATE request and matched in onRequestPermissionsResult. Results
     * carrying any other code are ignored there.
     */
    public final static int READ_PHONE_STATE_PERMISSION_REQUEST_CODE = 3045;
    /**
     * Mirrors the blockerEnabled preference. It holds null until onViewCreated sets it; after that
     * the preference listener and the INITIALIZE_FIREWALL_SENTINEL_STATE message refresh it.
     * Unboxing get() in a condition requires that it has already been set.
     */
    public AtomicReference<Boolean> firewallState = new AtomicReference<>();
    /**
     * Mirrors the sentinelEnabled preference and is set at the same points as firewallState.
     */
    public AtomicReference<Boolean> sentinelSwitchState = new AtomicReference<>();
    /**
     * True only when all three entries returned by
     * AppSentrySystemHelper.getSentinelPermissionsState are true. Together with
     * sentinelSwitchState it decides whether onViewCreated looks up a stored mode at all.
     */
    public AtomicReference<Boolean> sentinelPermissionsState = new AtomicReference<>();

    /**
     * View references bound in onCreateView. The handler, the click listeners and the mode
     * painters all use them, so they must be bound before any message is handled.
     */
    public ImageView imageViewDetailedDataUsage;
    public ImageView imageViewLast7DaysDataUsage;
    public RadioRealButtonGroup dataSaverRadioGroup;
    public RadioRealButton radioBtnDataSaverEssential;
    public RadioRealButton radioBtnDataSaverVip;
    public RadioRealButton radioBtnDataSaverMax;
    public TextView textDataSaverSettingDescription;
    public TextView textMobileDataUsageTitle;
    public TextView textMobileDataUsageValue;
    public Button allowPhonePermission;
    public LoadingDots mLoadingDots;
    public TextView textViewDataUsage;
    public TextView textViewUnits;
    public TextView percentageDataConsumed;
    public TextView textViewUploadDataUsage;
    public TextView textViewUploadUnits;
    public TextView textViewUploadPercentage;
    public TextView textViewDownloadDataUsage;
    public TextView textViewDownloadUnits;
    public TextView textViewDownloadPercentage;
    public PieChart pieChartDataSaver;
    public TableLayout tableLayoutDataSaver;
    /**
     * False means the pie chart is on screen. Each accepted tap on the toggle icon flips it and
     * passes the new value to crossFadeDataSaver.
     */
    public boolean hidePieChartDataSaver = false;
    public ImageView imageViewToggleChartDetailDataSaver;
    /**
     * Fade length in milliseconds, read from the platform's short animation time in onViewCreated.
     * Both fades in crossFadeDataSaver use it, so the two views change together.
     */
    public int mShortAnimationDuration;
    /**
     * elapsedRealtime of the last accepted toggle tap, used for the 300 ms debounce. It starts at
     * 0, so the first tap after boot-relative time passes 300 ms is always let through.
     */
    public long mLastClickTimeDataSaver = 0;
    /**
     * Created on the main looper in onViewCreated, so every queued message and posted Runnable
     * runs on the UI thread. Callers check it for null because it is unset before onViewCreated.
     */
    @Nullable
    public volatile HomeHandler homeHandler;
    /**
     * The toolbar progress item captured in onPrepareOptionsMenu. It stays null until the menu is
     * prepared, and showProgressBar and hideProgressBar do nothing while it is null.
     */
    public MenuItem progressMenuItem;

    /**
     * Inflates the layout and binds every view field. The table starts GONE and the chart VISIBLE,
     * which matches hidePieChartDataSaver starting false, so the first toggle tap fades from the
     * chart to the table.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment manager adds the returned view
        // itself.
        View view = inflater.inflate(R.layout.fragment_data_home_layout, container, false);
        imageViewDetailedDataUsage = view.findViewById(R.id.imageViewDetailedDataUsage);
        imageViewLast7DaysDataUsage = view.findViewById(R.id.imageViewLast7DaysDataUsage);
        dataSaverRadioGroup = view.findViewById(R.id.dataSaverRadioGroup);
        radioBtnDataSaverEssential = view.findViewById(R.id.radioBtnDataSaverEssential);
        radioBtnDataSaverVip = view.findViewById(R.id.radioBtnDataSaverVip);
        radioBtnDataSaverMax = view.findViewById(R.id.radioBtnDataSaverMax);
        textDataSaverSettingDescription = view.findViewById(R.id.textDataSaverSettingDescription);
        textMobileDataUsageTitle = view.findViewById(R.id.textMobileDataUsageTitle);
        textMobileDataUsageValue = view.findViewById(R.id.textMobileDataUsageValue);
        allowPhonePermission = view.findViewById(R.id.allowPhonePermission);
        mLoadingDots = view.findViewById(R.id.loadingDots);
        textViewDataUsage = view.findViewById(R.id.textViewDataUsage);
        textViewUnits = view.findViewById(R.id.textViewUnits);
        percentageDataConsumed = view.findViewById(R.id.percentageDataConsumed);
        textViewUploadDataUsage = view.findViewById(R.id.textViewUploadDataUsage);
        textViewUploadUnits = view.findViewById(R.id.textViewUploadUnits);
        textViewUploadPercentage = view.findViewById(R.id.textViewUploadPercentage);
        textViewDownloadDataUsage = view.findViewById(R.id.textViewDownloadDataUsage);
        textViewDownloadUnits = view.findViewById(R.id.textViewDownloadUnits);
        textViewDownloadPercentage = view.findViewById(R.id.textViewDownloadPercentage);
        pieChartDataSaver = view.findViewById(R.id.dataSaverPieChart);
        tableLayoutDataSaver = view.findViewById(R.id.tableLayout_totalDataUsage);
        tableLayoutDataSaver.setVisibility(View.GONE);
        pieChartDataSaver.setVisibility(View.VISIBLE);
        imageViewToggleChartDetailDataSaver = view.findViewById(R.id.imageViewToggleChartDetailDataSaver);
        return view;
    }

    /**
     * Seeds the cached flags from preferences and paints the mode to show at startup. It then
     * styles the texts, wires the chart toggle and the permission button, and queues the
     * detail-usage, flag and data saver messages. This startup pass only paints the selection and
     * records previousNonVipMode. It never updates the settings row and never enqueues service
     * work.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setHasOptionsMenu(true);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        final Context context = requireContext();
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Typeface aBoldTypeface = ResourcesCompat.getFont(context, R.font.rubik_regular);
        // A missing key and a stored false both produce false.
        boolean blockerEnabled = defaultSharedPreferences.contains("blockerEnabled") && defaultSharedPreferences.getBoolean("blockerEnabled",false);
        firewallState.set(blockerEnabled);
        boolean sentinelEnabled = defaultSharedPreferences.contains("sentinelEnabled") && defaultSharedPreferences.getBoolean("sentinelEnabled",false);
        sentinelSwitchState.set(sentinelEnabled);
        // Indexes 0 to 2 are read, so the helper's array must have at least three entries.
        // Permissions count as granted only when all three are true.
        boolean[] sentinelPermissionsStateBoolArr = AppSentrySystemHelper.getSentinelPermissionsState(context);
        boolean sentinelPermissionsStateBool = sentinelPermissionsStateBoolArr[0] && sentinelPermissionsStateBoolArr[1] && sentinelPermissionsStateBoolArr[2];
        sentinelPermissionsState.set(sentinelPermissionsStateBool);
        // True only when the sentinel switch is on and all sentinel permissions are granted.
        boolean sentinelStack = sentinelSwitchState.get() && sentinelPermissionsState.get();
        // Initialises MPAndroidChart's utility metrics before the chart below is configured.
        Utils.init(requireActivity());
        // The handler must exist before the queue calls at the end of this method, and before
        // onCreateOptionsMenu posts its Runnable to it.
        homeHandler = new HomeHandler(Looper.getMainLooper());
        TooltipCompat.setTooltipText(imageViewDetailedDataUsage,context.getString(R.string.detail_data_usage_tool_tip));
        TooltipCompat.setTooltipText(imageViewLast7DaysDataUsage,context.getString(R.string.last_7_days_data));
        // The last-7-days icon only shows a placeholder toast. The isAdded check skips the toast
        // once the fragment is detached.
        imageViewLast7DaysDataUsage.setOnClickListener(v -> {
            if (!isAdded()) {
                return;
            }
            Toast.makeText(context,"Coming Soon." , Toast.LENGTH_SHORT).show();
        });

        // Sets a base selector colour. Whichever mode painter runs next replaces it with that
        // mode's own selector colour.
        dataSaverRadioGroup.setSelectorColor(getResources().getColor(R.color.data_saver_radio_group_color,null));

        // Stored modes are consulted only when the sentinel switch, the sentinel permissions and
        // the firewall are all on. If any of them is off, Off is painted instead.
        if(sentinelStack && firewallState.get()) {
            // Looks up the user's last choice by its label. The lookup may return null, and the
            // final branch of the chain treats null as no explicit choice.
            UserGlobalWhiteListSettingStatus userGlobalWhiteListSettingStatusEnum = UserGlobalWhiteListSettingStatus.findByLabel(defaultSharedPreferences.getString("userSelectedDataSaverMode",""));
            try {
                Dao<UserGlobalDataSaverSettingsEntity, Integer> userGlobalDataSaverSettingsEntityDao = DataSaverDatabaseHelper
                        .getHelper(context).getUserGlobalDataSaverSettingsEntityDao();
                UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntity = userGlobalDataSaverSettingsEntityDao.queryBuilder()
                        .queryForFirst();
                // This check is a separate if rather than part of the chain below. An OFF choice
                // therefore paints Off and then passes through the chain without matching any
                // branch.
                if (UserGlobalWhiteListSettingStatus.OFF.equals(userGlobalWhiteListSettingStatusEnum)) {
                    showOffModeSelected(context);
                }

                if(UserGlobalWhiteListSettingStatus.ESSENTIAL.equals(userGlobalWhiteListSettingStatusEnum)) {
                    showEssentialModeSelected(context);
                }
                else if(UserGlobalWhiteListSettingStatus.MAX.equals(userGlobalWhiteListSettingStatusEnum)) {
                    showMaxModeSelected(context);
                }
                else if(UserGlobalWhiteListSettingStatus.VIP.equals(userGlobalWhiteListSettingStatusEnum)) {
                    // Counts rows with vipSlotId at least 1 whose status is Not_Filled. VIP is
                    // painted only when that count differs from 6. For example, 2 unfilled slots
                    // paints VIP, while exactly 6 leaves the group unpainted on this path.
                    Dao<VipSelectedAppEntity, Integer> vipSelectedAppEntityDao = DataSaverDatabaseHelper.getHelper(context)
                            .getVipSelectedAppEntityDao();
                    List<VipSelectedAppEntity> splittedVipSlots = vipSelectedAppEntityDao.queryBuilder().where()
                            .ge("vipSlotId", 1).query();
                    int finalCount = 0;
                    for (VipSelectedAppEntity vipSelectedAppEntity : splittedVipSlots) {
                        if (VipSlotStatus.Not_Filled.equals(vipSelectedAppEntity.getVipSlotStatus())) {
                            finalCount += 1;
                        }
                    }
                    if(finalCount != 6) {
                        showVipModeSelected(context);
                    }
                }
                else if(userGlobalWhiteListSettingStatusEnum == null) {
                    boolean maxConditions = RMHelper.isMaxConditionsEnabled(context,defaultSharedPreferences);
                    if (maxConditions) {
                        showMaxModeSelected(context);
                    }
                    else {
                        if(UserGlobalWhiteListSettingStatus.VIP.equals(userGlobalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus())) {
                            Dao<VipSelectedAppEntity, Integer> vipSelectedAppEntityDao = DataSaverDatabaseHelper.getHelper(context)
                                    .getVipSelectedAppEntityDao();
                            List<VipSelectedAppEntity> splittedVipSlots = vipSelectedAppEntityDao.queryBuilder().where()
                                    .ge("vipSlotId", 1).query();
                            int finalCount = 0;
                            for (VipSelectedAppEntity vipSelectedAppEntity : splittedVipSlots) {
                                if(VipSlotStatus.Not_Filled.equals(vipSelectedAppEntity.getVipSlotStatus())) {
                                    finalCount += 1;
                                }
                            }
                            if(finalCount != 6) {
                                showVipModeSelected(context);
                            }
                        }
                        else {
                            // Both flags are already true on this path because of the enclosing
                            // condition, so this paints Essential.
                            boolean sentinelAndFirewallOn = sentinelStack && firewallState.get();
                            if (sentinelAndFirewallOn) {
                                showEssentialModeSelected(context);
                            }
                            else {
                                showOffModeSelected(context);
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        else {
            showOffModeSelected(context);
        }

        // Applies the single font loaded into aBoldTypeface to each radio button and every usage
        // text.
        radioBtnDataSaverEssential.setTypeface(aBoldTypeface);
        radioBtnDataSaverVip.setTypeface(aBoldTypeface);
        radioBtnDataSaverMax.setTypeface(aBoldTypeface);
        textDataSaverSettingDescription.setTypeface(aBoldTypeface);
        textMobileDataUsageTitle.setTypeface(aBoldTypeface);
        textMobileDataUsageValue.setTypeface(aBoldTypeface);
        allowPhonePermission.setTypeface(aBoldTypeface);
        textViewDataUsage.setTypeface(aBoldTypeface);
        textViewUnits.setTypeface(aBoldTypeface);
        percentageDataConsumed.setTypeface(aBoldTypeface);
        textViewUploadDataUsage.setTypeface(aBoldTypeface);
        textViewUploadUnits.setTypeface(aBoldTypeface);
        textViewUploadPercentage.setTypeface(aBoldTypeface);
        textViewDownloadDataUsage.setTypeface(aBoldTypeface);
        textViewDownloadUnits.setTypeface(aBoldTypeface);
        textViewDownloadPercentage.setTypeface(aBoldTypeface);

        mShortAnimationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Both icons are resolved once here and captured by the click listener. The back icon is
        // shown while the table is up, and the forward icon while the chart is up.
        final Drawable backIcon = getResources().getDrawable(R.drawable.baseline_arrow_back_black_24,requireActivity().getTheme());
        final Drawable forwardIcon = getResources().getDrawable(R.drawable.baseline_arrow_forward_black_24,requireActivity().getTheme());
        imageViewToggleChartDetailDataSaver.setImageDrawable(forwardIcon);
        imageViewToggleChartDetailDataSaver.setOnClickListener(v -> {
            // mis-clicking prevention, using threshold of 300 ms
            if (SystemClock.elapsedRealtime() - mLastClickTimeDataSaver < 300){
                return;
            }
            // The time is recorded only for accepted taps. Example: a tap at 1000 ms is accepted,
            // a tap at 1200 ms is dropped (200 < 300), and a tap at 1350 ms passes (350 >= 300)
            // and becomes the new reference.
            mLastClickTimeDataSaver = SystemClock.elapsedRealtime();
            // The icon set here is set again by crossFadeDataSaver and its animation-end
            // listeners, so all of them agree on the new state.
            hidePieChartDataSaver = !hidePieChartDataSaver;
            if (hidePieChartDataSaver) {
                imageViewToggleChartDetailDataSaver.setImageDrawable(backIcon);
            } else {
                imageViewToggleChartDetailDataSaver.setImageDrawable(forwardIcon);
            }
            crossFadeDataSaver(hidePieChartDataSaver);
        });
        // Configures the chart once, before any data is assigned to it.
        initializePieChartProperties(pieChartDataSaver,aBoldTypeface);
        // The cast requires the host to be DataHomeScreenActivity; any other host fails with
        // ClassCastException.
        DataHomeScreenActivity dataHomeScreenActivity = (DataHomeScreenActivity)requireActivity();
        if (dataHomeScreenActivity != null) {
            allowPhonePermission.setOnClickListener(v -> {
                requestPhoneStatePermission(dataHomeScreenActivity);
            });
        }
        // Queued before updateHomeTabView adds its two codes. The main looper therefore runs the
        // detail-usage wiring first, then the flag refresh, then the data saver refresh.
        if (homeHandler != null) {
            homeHandler.queue(INITIALIZE_DETAIL_DATA_USAGE_UI);
        }
        updateHomeTabView();
    }

    /**
     * Inflates the tab's menu immediately. The help item is added by a Runnable posted to
     * homeHandler, so it appears only after this call returns. The Runnable re-checks the context
     * and isAdded because the fragment may detach before it runs.
     */
    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        final Context parentContext = getContext();
        homeHandler.post(() -> {
            // Adding the Info Menu Item
            if(parentContext == null || !isAdded()) {
                return;
            }
            // Removing any existing item with id 512 first stops repeated menu creation from
            // stacking duplicate help items.
            if(menu.findItem(512) != null) {
                menu.removeItem(512);
            }
            // Group 0, id 512, order 4. The order value places the help item among the inflated
            // menu items.
            final MenuItem helpItem = menu.add(0, 512,
                    4, getString(R.string.option_menu_help_i));
            final Drawable infoIcon = getResources().getDrawable(R.drawable.ic_baseline_info_24,null);
            RMHelper.applyFontToMenuItem(parentContext, helpItem);
            // The scaled copy is tinted with the warm red using SRC_IN, which keeps the icon's
            // shape and replaces its colour.
            Drawable scaledIcon = RMHelper.scaleDrawable(parentContext,infoIcon);
            scaledIcon.setColorFilter(getResources().getColor(R.color.color_redmorph_red_primary_warm, null), PorterDuff.Mode.SRC_IN);
            helpItem.setIcon(scaledIcon);

            // Returning false leaves the click unconsumed after HomeHelpActivity has been started,
            // so normal menu dispatch such as onOptionsItemSelected still runs.
            helpItem.setOnMenuItemClickListener(it -> {
                Intent i = new Intent(parentContext, HomeHelpActivity.class);
                startActivity(i);
                return false;
            });
        });

        inflater.inflate(R.menu.menu_home_tab, menu);
    }

    /**
     * Captures the progress item, hides it, and themes its spinner from the current theme
     * preference. For any value other than Cool or Warm, the spinner keeps its layout styling. The
     * cast succeeds only if the item's action view is a ProgressBar.
     */
    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        progressMenuItem = menu.findItem(R.id.menu_item_progress);
        if (progressMenuItem != null) {
            progressMenuItem.setVisible(false);
            final Context context = requireContext();
            final ProgressBar mToolbarProgress = (ProgressBar) progressMenuItem.getActionView();
            switch (PreferenceUtils.getCurrentThemePreference(requireContext())) {
                case Cool:
                    mToolbarProgress.setBackgroundColor(getResources().getColor(R.color.color_redmorph_cyan_primary_cool,context.getTheme()));
                    mToolbarProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_drawable_cool, context.getTheme()));
                    break;
                case Warm:
                    mToolbarProgress.setBackgroundColor(getResources().getColor(R.color.color_redmorph_red_primary_warm,context.getTheme()));
                    mToolbarProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.progress_drawable_warm, context.getTheme()));
                    break;
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Refreshes the cached flags before repainting. Both codes go to the same main-looper queue,
     * so the data saver refresh runs after the flag refresh queued just before it. Nothing happens
     * before onViewCreated has created the handler.
     */
    public void updateHomeTabView() {
        if (homeHandler != null) {
            homeHandler.queue(INITIALIZE_FIREWALL_SENTINEL_STATE);
            homeHandler.queue(UPDATE_HOME_TAB_DATA_SAVER_VIEW);
        }
    }

    /**
     *
     * Initialize UI Components for the Detail Data Saver graph
     * @param pieChart The chart to set up
     * @param typeface Typeface for the centre text
     *
     */
    private void initializePieChartProperties(PieChart pieChart, Typeface typeface) {
        // Hole radius 70 and transparent-circle radius 52 are percentages of the chart radius.
        // Entry labels are off, so slices are identified only through the right-aligned vertical
        // legend. The no-data text shows until data is assigned, and the 1400 ms Y animation uses
        // an ease-in-out curve.
        pieChart.setDragDecelerationFrictionCoef(0.95f);
        pieChart.setCenterTextTypeface(typeface);
        pieChart.setDrawHoleEnabled(true);
        pieChart.setTransparentCircleAlpha(110);
        pieChart.setHoleRadius(70f);
        pieChart.setTransparentCircleRadius(52f);
        pieChart.setDrawCenterText(true);
        pieChart.setCenterTextSize(14f);
        pieChart.setRotationAngle(0);
        pieChart.setDrawEntryLabels(false);
        pieChart.setNoDataText(getString(R.string.generating_data));
        pieChart.setRotationEnabled(true);
        pieChart.setHighlightPerTapEnabled(true);
        pieChart.getLegend().setEnabled(true);
        pieChart.getLegend().setWordWrapEnabled(true);
        pieChart.getLegend().setDirection(Legend.LegendDirection.RIGHT_TO_LEFT);
        pieChart.getLegend().setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT);
        pieChart.getLegend().setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
        pieChart.getLegend().setOrientation(Legend.LegendOrientation.VERTICAL);
        pieChart.getLegend().setXEntrySpace(1f);
        pieChart.getLegend().setYEntrySpace(1f);
        pieChart.getLegend().setTextSize(10f);
        pieChart.getDescription().setEnabled(false);
        pieChart.setUsePercentValues(false);
        pieChart.animateY(1400, Easing.EasingOption.EaseInOutQuad);
    }

    /**
     * Makes the given text bold for the chart centre
     * @param s text the pie chart will be showing
     */
    private SpannableString generateCenterSpannableText(String s) {
        // The StyleSpan covers 0 up to the text length, so every character is bold. An empty
        // string produces a zero-length span with no visible effect.
        SpannableString centerText = new SpannableString(s);
        centerText.setSpan(new StyleSpan(Typeface.BOLD), 0, centerText.length(), 0);
        return centerText;
    }

    /**
     * Responsible for showing the selected radio button mode
     *
     */
    private void showOffModeSelected(final Context context) {
        // Uses position 0, the same as Essential, but greys the selector, the border and the other
        // two buttons, and leaves the description text unchanged. Buttons are indexed 0 Essential,
        // 1 VIP and 2 Max, matching the tints set on each named button.
        dataSaverRadioGroup.makeSelection(0,false,true);
        dataSaverRadioGroup.setSelectorColor(context.getResources().getColor(R.color.internet_not_allowed_grey,null));
        dataSaverRadioGroup.setBorderColor(context.getResources().getColor(R.color.internet_not_allowed_grey, null));
        radioBtnDataSaverEssential.setDrawableTint(context.getResources().getColor(R.color.white, null));
        radioBtnDataSaverVip.setDrawableTint(context.getResources().getColor(R.color.internet_not_allowed_grey, null));
        radioBtnDataSaverMax.setDrawableTint(context.getResources().getColor(R.color.internet_not_allowed_grey, null));
        ((RadioRealButton) dataSaverRadioGroup.getButtons().get(0)).setTextColor(context.getResources().getColor(R.color.white,null));
        ((RadioRealButton) dataSaverRadioGroup.getButtons().get(1)).setTextColor(context.getResources().getColor(R.color.internet_not_allowed_grey,null));
        ((RadioRealButton) dataSaverRadioGroup.getButtons().get(2)).setTextColor(context.getResources().getColor(R.color.internet_not_allowed_grey,null));
        // Each non-VIP painter records its mode under previousNonVipMode with apply, which writes
        // in the background. showVipModeSelected never writes this key, so it keeps the last
        // non-VIP mode painted.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("previousNonVipMode",UserGlobalWhiteListSettingStatus.OFF.toString())
                .apply();
    }

    /**
     *
     * Responsible for the Essential Mode selection
     * @param context Parent Context
     */
    private void showEssentialModeSelected(final Context context) {
        // Same position as Off, but with radio_selection colours and the Essential description
        // shown in white.
        dataSaverRadioGroup.makeSelection(0,false,true);
        dataSaverRadioGroup.setSelectorColor(context.getResources().getColor(R.color.radio_selection, null));
        dataSaverRadioGroup.setBorderColor(context.getResources().getColor(R.color.radio_selection, null));
        radioBtnDataSaverEssential.setDrawableTint(context.getResources().getColor(R.color.white, null));
        radioBtnDataSaverVip.setDrawableTint(context.getResources().getColor(R.color.radio_selection, null));
        radioBtnDataSaverMax.setDrawableTint(context.getResources().getColor(R.color.radio_selection, null));
        ((RadioRealButton) dataSaverRadioGroup.getButtons().get(0)).setTextColor(context.getResources().getColor(R.color.white,null));
        ((RadioRealButton) dataSaverRadioGroup.getButtons().get(1)).setTextColor(context.getResources().getColor(R.color.radio_selection,null));
        ((RadioRealButton) dataSaverRadioGroup.getButtons().get(2)).setTextColor(context.getResources().getColor(R.color.radio_selection,null));
        textDataSaverSettingDescription.setTextColor(getResources().getColor(R.color.white, null));
        textDataSaverSettingDescription.setText(R.string.home_tab_data_saver_level_description_essential);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("previousNonVipMode",UserGlobalWhiteListSettingStatus.ESSENTIAL.toString())
                .apply();
    }

    /**
     *
     * Responsible for showing the Max Mode selection
     * @param context Parent Context
     */
    private void showMaxModeSelected(final Context context) {
        // Selects position 2 and whitens only the Max button's tint and text; the other two
        // buttons take radio_selection.
        dataSaverRadioGroup.makeSelection(2,false,true);
        dataSaverRadioGroup.setSelectorColor(context.getResources().getColor(R.color.radio_selection, null));
        dataSaverRadioGroup.setBorderColor(context.getResources().getColor(R.color.radio_selection, null));
        radioBtnDataSaverEssential.setDrawableTint(context.getResources().getColor(R.color.radio_selection, null));
        radioBtnDataSaverVip.setDrawableTint(context.getResources().getColor(R.color.radio_selection, null));
        radioBtnDataSaverMax.setDrawableTint(context.getResources().getColor(R.color.white, null));
        ((RadioRealButton) dataSaverRadioGroup.getButtons().get(0)).setTextColor(context.getResources().getColor(R.color.radio_selection,null));
        ((RadioRealButton) dataSaverRadioGroup.getButtons().get(1)).setTextColor(context.getResources().getColor(R.color.radio_selection,null));
        ((RadioRealButton) dataSaverRadioGroup.getButtons().get(2)).setTextColor(context.getResources().getColor(R.color.white,null));
        textDataSaverSettingDescription.setTextColor(getResources().getColor(R.color.white, null));
        textDataSaverSettingDescription.setText(R.string.home_tab_data_saver_level_description_max);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("previousNonVipMode",UserGlobalWhiteListSettingStatus.MAX.toString())
                .apply();
    }

    /**
     *
     * Responsible for showing Vip Mode selection
     * @param context Parent Context
     */
    private void showVipModeSelected(final Context context) {
        // Selects position 1 and sets the VIP description. Unlike the other three painters, it
        // leaves previousNonVipMode untouched.
        dataSaverRadioGroup.makeSelection(1,false,true);
        dataSaverRadioGroup.setSelectorColor(context.getResources().getColor(R.color.radio_selection, null));
        dataSaverRadioGroup.setBorderColor(context.getResources().getColor(R.color.radio_selection, null));
        radioBtnDataSaverEssential.setDrawableTint(context.getResources().getColor(R.color.radio_selection, null));
        radioBtnDataSaverVip.setDrawableTint(context.getResources().getColor(R.color.white, null));
        radioBtnDataSaverMax.setDrawableTint(context.getResources().getColor(R.color.radio_selection, null));
        ((RadioRealButton) dataSaverRadioGroup.getButtons().get(0)).setTextColor(context.getResources().getColor(R.color.radio_selection,null));
        ((RadioRealButton) dataSaverRadioGroup.getButtons().get(1)).setTextColor(context.getResources().getColor(R.color.white,null));
        ((RadioRealButton) dataSaverRadioGroup.getButtons().get(2)).setTextColor(context.getResources().getColor(R.color.radio_selection,null));
        textDataSaverSettingDescription.setTextColor(getResources().getColor(R.color.white, null));
        textDataSaverSettingDescription.setText(R.string.home_tab_data_saver_level_description_vip);
    }

    /**
     *
     * Responsible for showing the progress bar
     *
     */
    private void showProgressBar() {
        // Does nothing until onPrepareOptionsMenu has captured the progress item.
        if (progressMenuItem != null) {
            progressMenuItem.setEnabled(true).setVisible(true);
        }
    }

    /**
     *
     * Responsible for hiding the progress bar
     *
     */
    public void hideProgressBar() {
        // Disables and hides the spinner. It is public, so it can be called from outside this
        // class.
        if (progressMenuItem != null) {
            progressMenuItem.setEnabled(false).setVisible(false);
        }
    }

    /**
     *
     * Shows a notification offering to turn Max mode back on
     *
     */
    private void showMaxModeOffNotification() {
        // Needs an attached activity for the context, the package name and the notification
        // service, so it returns silently when the fragment is detached.
        if (getActivity() == null) {
            return;
        }
        // Posts to the channel with id notify. On Android 8 and later that channel must already
        // exist, or the notification is not shown.
        final String notificationChannelId = "notify";
        // Tapping the button in the expanded view sends this broadcast action. With request code 0
        // and no flags, repeated calls get back a PendingIntent matching an earlier one.
        Intent serviceIntent = new Intent("com.quavitec.privacy.ACTION_MAX_ENABLE_REQUESTED");
        PendingIntent enableMaxModePendingIntent = PendingIntent.getBroadcast(getActivity(), 0, serviceIntent, 0);
        NotificationManager notificationManager =
                (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        RemoteViews smallRemoteView = new RemoteViews(getActivity().getPackageName(),
                R.layout.max_turned_off_notification_small);
        RemoteViews expandedRemoteView = new RemoteViews(getActivity().getPackageName(),
                R.layout.max_turned_off_notification_large);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getActivity(), notificationChannelId)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        // Uses the launcher mipmap on Android 7 and later, and the logo drawable on older
        // releases, for both the small and large icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        } else {
            notificationBuilder.setSmallIcon(R.drawable.redmorph_logo);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.redmorph_logo));
        }
        expandedRemoteView.setOnClickPendingIntent(R.id.btnEnableMax, enableMaxModePendingIntent);
        // The custom views are assigned to the built Notification, replacing the content views the
        // builder produced. Id 6390 is the same id the Max paths in HomeHandler cancel.
        Notification notification = notificationBuilder.build();
        notification.contentView = smallRemoteView;
        notification.bigContentView = expandedRemoteView;
        notificationManager.notify(6390, notification);
    }

    /**
     * Each resume refreshes the usage figures and checks the Max-turned-off flag, so the usage
     * text and the stopping dialog reflect changes made while the tab was away.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (homeHandler != null) {
            homeHandler.queue(UPDATE_HOME_TAB_DATA_USAGE_STATS_VIEW);
            homeHandler.queue(SHOW_DIALOG_IF_MAX_TURNED_OFF_FROM_VIP_MODE);
        }
    }

    @SuppressLint("HardwareIds")
    private void applyDataUsageStats(Context context) {
        try {
            // Example: at 14:32 on the 17th, the calendar becomes 00:00:00.000 on the 1st of the
            // same month in the default time zone. That instant is the start of the window for the
            // stats query.
            Calendar calendarMonthly = Calendar.getInstance();
            calendarMonthly.set(Calendar.DAY_OF_MONTH, 1);
            calendarMonthly.set(Calendar.HOUR_OF_DAY, 0); // ! clear would not reset the hour of day !
            calendarMonthly.set(Calendar.MINUTE, 0);
            calendarMonthly.set(Calendar.SECOND, 0);
            calendarMonthly.set(Calendar.MILLISECOND, 0);
            final long monthStartMillis = calendarMonthly.getTimeInMillis();
            // The query window ends at the moment of this call.
            final long nowMillis = System.currentTimeMillis();

            NetworkStatsManager networkStatsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
            if (networkStatsManager != null) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    // Stays empty unless the pre-Q branch reads it with READ_PHONE_STATE granted.
                    // The permission button is shown or hidden only on releases before Q.
                    String subscriberIdMobile = "";
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs only when
                        // the permission has been granted.
                        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == 0) {
                            subscriberIdMobile = telephonyManager.getSubscriberId();
                            allowPhonePermission.setVisibility(View.GONE);
                        } else {
                            allowPhonePermission.setVisibility(View.VISIBLE);
                        }
                    }
                    // Only get data usage stats if the Check for Foreground using UsageStats is enabled
                    if (SentinelHelper.isCheckForegroundUsingUsageStatsEnabled(context)) {
                        long mobileUpload = 0;
                        long mobileDownload = 0;
                        // On Q and later the TrafficStats counters are used instead. These count
                        // mobile bytes since device boot, not since the 1st of the month.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            mobileUpload += TrafficStats.getMobileTxBytes();
                            mobileDownload += TrafficStats.getMobileRxBytes();
                        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            final NetworkStats.Bucket networkStats = networkStatsManager
                                    .querySummaryForDevice(ConnectivityManager.TYPE_MOBILE, subscriberIdMobile, monthStartMillis, nowMillis);
                            mobileUpload += networkStats.getTxBytes();
                            mobileDownload += networkStats.getRxBytes();
                        } else {
                            final NetworkStats.Bucket networkStats = networkStatsManager
                                    .querySummaryForDevice(ConnectivityManager.TYPE_MOBILE, subscriberIdMobile, monthStartMillis, nowMillis);
                            mobileUpload += networkStats.getTxBytes();
                            mobileDownload += networkStats.getRxBytes();
                        }
                        // The total is upload plus download. For example, 300,000,000 bytes sent
                        // and 1,200,000,000 received gives 1,500,000,000. The three values fill
                        // the mobile_data_usage2 format in the order total, upload, download.
                        final long dataUsage = mobileUpload + mobileDownload;
                        textMobileDataUsageValue.setText(String.format(getString(R.string.mobile_data_usage2),
                                Util.humanReadableByteCount(dataUsage, true),
                                Util.humanReadableByteCount(mobileUpload, true),
                                Util.humanReadableByteCount(mobileDownload, true)));
                    } else {
                        // When foreground checking through usage stats is off, all three figures
                        // show zero through the same format string.
                        textMobileDataUsageValue.setText(String.format(getString(R.string.mobile_data_usage2),
                                Util.humanReadableByteCount(0, true),
                                Util.humanReadableByteCount(0, true),
                                Util.humanReadableByteCount(0, true)));
                    }
                }
            }
        } catch (Throwable t) {
            // Usage stats are optional; failures are ignored
        }
    }


    /**
     * Animates the transition of table to pie chart and vice-versa
     *
     * @param hide true to show the table and hide the pie chart, false for the reverse
     */
    private void crossFadeDataSaver(final boolean hide) {
        // Sets the icon for the target state immediately, and again when each fade ends.
        final Drawable backIcon = getResources().getDrawable(R.drawable.baseline_arrow_back_black_24,requireActivity().getTheme());
        final Drawable forwardIcon = getResources().getDrawable(R.drawable.baseline_arrow_forward_black_24,requireActivity().getTheme());
        if (hide) {
            imageViewToggleChartDetailDataSaver.setImageDrawable(backIcon);
        } else {
            imageViewToggleChartDetailDataSaver.setImageDrawable(forwardIcon);
        }

        // hide true fades the table in and the chart out; hide false does the reverse.
        final View showView;
        final View hideView;
        if (hide) {
            showView = tableLayoutDataSaver;
            hideView = pieChartDataSaver;
        } else {
            showView = pieChartDataSaver;
            hideView = tableLayoutDataSaver;
        }

        // The incoming view starts fully transparent but VISIBLE, so its fade to alpha 1 can be
        // seen while the other view is still on screen.
        showView.setAlpha(0f);
        showView.setVisibility(View.VISIBLE);

        showView.animate()
                .alpha(1f)
                .setDuration(mShortAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (hide) {
                            imageViewToggleChartDetailDataSaver.setImageDrawable(backIcon);
                        } else {
                            imageViewToggleChartDetailDataSaver.setImageDrawable(forwardIcon);
                        }
                    }
                });

        // The outgoing view becomes GONE only after its fade ends, so from then on it takes no
        // layout space and gets no touches. Both fades share mShortAnimationDuration and run
        // together.
        hideView.animate()
                .alpha(0f)
                .setDuration(mShortAnimationDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        hideView.setVisibility(View.GONE);
                        if (hide) {
                            imageViewToggleChartDetailDataSaver.setImageDrawable(backIcon);
                        } else {
                            imageViewToggleChartDetailDataSaver.setImageDrawable(forwardIcon);
                        }
                    }
                });
    }

    /**
     * Request permission to read phone state.
     *
     * @param activity hosting activity
     */
    private void requestPhoneStatePermission(FragmentActivity activity) {
        // Asks for READ_PHONE_STATE with this fragment's request code. The system shows the prompt
        // and reports the outcome through a result callback.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.READ_PHONE_STATE},
                READ_PHONE_STATE_PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A grant and a denial both queue a stats refresh, which re-checks the permission and
        // shows or hides the allow button to match.
        if (requestCode == READ_PHONE_STATE_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (homeHandler != null) {
                    homeHandler.queue(UPDATE_HOME_TAB_DATA_USAGE_STATS_VIEW);
                }
            } else {
                if (homeHandler != null) {
                    homeHandler.queue(UPDATE_HOME_TAB_DATA_USAGE_STATS_VIEW);
                }
            }
        }
    }

    /**
     * Removes pending flag, data saver and stats messages before the fragment goes away, so those
     * three codes do not run afterwards. handleMessage also returns early when getContext is null.
     */
    @Override
    public void onDestroy() {
        if (homeHandler != null) {
            if (homeHandler.hasMessages(INITIALIZE_FIREWALL_SENTINEL_STATE)) {
                homeHandler.removeMessages(INITIALIZE_FIREWALL_SENTINEL_STATE);
            }
            if (homeHandler.hasMessages(UPDATE_HOME_TAB_DATA_SAVER_VIEW)) {
                homeHandler.removeMessages(UPDATE_HOME_TAB_DATA_SAVER_VIEW);
            }
            if (homeHandler.hasMessages(UPDATE_HOME_TAB_DATA_USAGE_STATS_VIEW)) {
                homeHandler.removeMessages(UPDATE_HOME_TAB_DATA_USAGE_STATS_VIEW);
            }
        }
        super.onDestroy();
    }

    /**
     * Empty implementation of the FragmentLifeCycle callback.
     */
    @Override
    public void onResumeFragment(Context context) {

    }

    /**
     * Handles the tab's work one task at a time on the looper it is given, which onViewCreated
     * sets to the main looper. Each message code selects one task in handleMessage. queue sends a
     * message that carries only that code.
     */
    public final class HomeHandler extends Handler {

        public HomeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // A detached fragment has no context, so any message arriving then is dropped before
            // it touches any view.
            final Context context = getContext();
            if (context == null) {
                return;
            }
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // The loading dots are started and shown before the switch and hidden after it. Both
            // happen inside this one main-thread message.
            mLoadingDots.startAnimation();
            mLoadingDots.setVisibility(View.VISIBLE);
            switch (msg.what) {
                // Rereads both preferences and the permission array the same way onViewCreated
                // does, so a data saver refresh queued after this uses current values.
                case INITIALIZE_FIREWALL_SENTINEL_STATE:
                    boolean blockerEnabled = defaultSharedPreferences.contains("blockerEnabled") &&
                            defaultSharedPreferences.getBoolean("blockerEnabled", false);
                    firewallState.set(blockerEnabled);
                    boolean sentinelEnabled = defaultSharedPreferences.contains("sentinelEnabled") &&
                            defaultSharedPreferences.getBoolean("sentinelEnabled", false);
                    sentinelSwitchState.set(sentinelEnabled);
                    boolean[] sentinelPermissionsStateBoolArr = AppSentrySystemHelper.getSentinelPermissionsState(context);
                    boolean sentinelPermissionState = sentinelPermissionsStateBoolArr[0] && sentinelPermissionsStateBoolArr[1] && sentinelPermissionsStateBoolArr[2];
                    sentinelPermissionsState.set(sentinelPermissionState);

                    break;
                // Wires the detail icon to the system data usage screen. On P and later it tries
                // the settings action first, then the explicit Settings DataUsageSummaryActivity
                // component. Earlier releases use only the component. If neither resolves, the tap
                // does nothing.
                case INITIALIZE_DETAIL_DATA_USAGE_UI:
                    imageViewDetailedDataUsage.setOnClickListener(v -> {
                        final PackageManager packageManager = context.getPackageManager();
                        Intent networkUsageIntent;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            networkUsageIntent = new Intent(android.provider.Settings.ACTION_DATA_USAGE_SETTINGS);
                            if (networkUsageIntent.resolveActivity(packageManager) != null) {
                                startActivity(networkUsageIntent);
                            } else {
                                networkUsageIntent = new Intent();
                                networkUsageIntent.setComponent(new ComponentName(
                                        "com.android.settings",
                                        "com.android.settings.Settings$DataUsageSummaryActivity"
                                ));
                                if (networkUsageIntent.resolveActivity(packageManager) != null) {
                                    startActivity(networkUsageIntent);
                                }
                            }
                        } else {
                            networkUsageIntent = new Intent();
                            networkUsageIntent.setComponent(new ComponentName(
                                    "com.android.settings",
                                    "com.android.settings.Settings$DataUsageSummaryActivity"
                            ));
                            if (networkUsageIntent.resolveActivity(packageManager) != null) {
                                startActivity(networkUsageIntent);
                            }
                        }
                    });
                    break;
                case UPDATE_HOME_TAB_DATA_USAGE_STATS_VIEW:
                    applyDataUsageStats(context);
                    break;
                // Turns Wi-Fi off and shows a toast. It then shows a cancelable dialog whose
                // positive button opens the data usage screen, using the same fallback order as
                // the detail icon, and then dismisses the dialog.
                case SHOW_STARTING_POP_UP:
                    WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if(wifiManager != null) {
                        wifiManager.setWifiEnabled(false);
                        Toast.makeText(context, getText(R.string.max_wifi_turned_off_desc), Toast.LENGTH_LONG).show();
                    }
                    AlertDialog.Builder startBuilder = new AlertDialog.Builder(context);
                    startBuilder.setTitle(getResources().getText(R.string.max_mode_start_title));
                    startBuilder.setCancelable(true);
                    startBuilder.setMessage(getResources().getText(R.string.max_mode_start_desc));
                    startBuilder.setPositiveButton(R.string.mobile_data_label,
                            (dialog, which) -> {
                                final PackageManager packageManager = context.getPackageManager();
                                Intent networkUsageIntent;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                    networkUsageIntent = new Intent(android.provider.Settings.ACTION_DATA_USAGE_SETTINGS);
                                    if(networkUsageIntent.resolveActivity(packageManager) != null) {
                                        startActivity(networkUsageIntent);
                                    }
                                    else {
                                        networkUsageIntent = new Intent();
                                        networkUsageIntent.setComponent(new ComponentName(
                                                "com.android.settings",
                                                "com.android.settings.Settings$DataUsageSummaryActivity"
                                        ));
                                        if (networkUsageIntent.resolveActivity(packageManager) != null) {
                                            startActivity(networkUsageIntent);
                                        }
                                    }
                                }
                                else {
                                    networkUsageIntent = new Intent();
                                    networkUsageIntent.setComponent(new ComponentName(
                                            "com.android.settings",
                                            "com.android.settings.Settings$DataUsageSummaryActivity"
                                    ));
                                    if(networkUsageIntent.resolveActivity(packageManager) != null) {
                                        startActivity(networkUsageIntent);
                                    }
                                }
                                dialog.dismiss();
                            }
                    );
                    AlertDialog alertDialog = startBuilder.create();
                    alertDialog.show();
                    break;
                // Turns Wi-Fi back on only when it is currently off. It then shows the matching
                // stopped dialog with the same data usage shortcut.
                case SHOW_STOPPING_POP_UP:
                    WifiManager wifiManagerStop = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if(wifiManagerStop != null && !wifiManagerStop.isWifiEnabled()) {
                        wifiManagerStop.setWifiEnabled(true);
                        Toast.makeText(context, getText(R.string.max_wifi_turned_on_desc), Toast.LENGTH_LONG).show();
                    }
                    AlertDialog.Builder stopBuilder = new AlertDialog.Builder(context);
                    stopBuilder.setTitle(getResources().getText(R.string.max_mode_stopped_title));
                    stopBuilder.setCancelable(true);
                    stopBuilder.setMessage(getResources().getText(R.string.max_mode_stopped_desc));
                    stopBuilder.setPositiveButton(R.string.mobile_data_label,
                            (dialog, which) -> {
                                final PackageManager packageManager = context.getPackageManager();
                                Intent networkUsageIntent;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                    networkUsageIntent = new Intent(android.provider.Settings.ACTION_DATA_USAGE_SETTINGS);
                                    if(networkUsageIntent.resolveActivity(packageManager) != null) {
                                        startActivity(networkUsageIntent);
                                    }
                                    else {
                                        networkUsageIntent = new Intent();
                                        networkUsageIntent.setComponent(new ComponentName(
                                                "com.android.settings",
                                                "com.android.settings.Settings$DataUsageSummaryActivity"
                                        ));
                                        if (networkUsageIntent.resolveActivity(packageManager) != null) {
                                            startActivity(networkUsageIntent);
                                        }
                                    }
                                }
                                else {
                                    networkUsageIntent = new Intent();
                                    networkUsageIntent.setComponent(new ComponentName(
                                            "com.android.settings",
                                            "com.android.settings.Settings$DataUsageSummaryActivity"
                                    ));
                                    if(networkUsageIntent.resolveActivity(packageManager) != null) {
                                        startActivity(networkUsageIntent);
                                    }
                                }
                                dialog.dismiss();
                            }
                    );
                    AlertDialog alertDialogStop = stopBuilder.create();
                    alertDialogStop.show();
                    break;
                // Repaints the radio group from the cached firewallState, brings the first
                // settings row into line, and replaces the click listener. The listener lambdas
                // capture the mode and row read in this pass, so only a later refresh updates
                // them.
                case UPDATE_HOME_TAB_DATA_SAVER_VIEW:
                    dataSaverRadioGroup.setSelectorColor(context.getResources().getColor(R.color.data_saver_radio_group_color,null));
                    // With the firewall off, the stored status is forced to OFF, and Max
                    // preconditions are undone through the service if they are still set. Off is
                    // then painted, and the description is replaced with the firewall-off warning.
                    if(!firewallState.get()) {
                        try {
                            Dao<UserGlobalDataSaverSettingsEntity, Integer> userGlobalDataSaverSettingsEntityDao = DataSaverDatabaseHelper
                                    .getHelper(context).getUserGlobalDataSaverSettingsEntityDao();
                            UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntity = userGlobalDataSaverSettingsEntityDao.queryBuilder()
                                    .queryForFirst();
                            // The row is written only when its stored status differs from OFF. The
                            // same object is modified in place and written back; assigning it to a
                            // new variable does not make a copy.
                            if(!UserGlobalWhiteListSettingStatus.OFF.equals(userGlobalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus())) {
                                UserGlobalDataSaverSettingsEntity newUserGlobalDataSaverSettingsEntity = userGlobalDataSaverSettingsEntity;
                                newUserGlobalDataSaverSettingsEntity.setUserGlobalWhiteListSettingStatus(UserGlobalWhiteListSettingStatus.OFF);
                                userGlobalDataSaverSettingsEntityDao.update(newUserGlobalDataSaverSettingsEntity);
                            }
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                        // Enqueues undoMaxPreConditions only while RMHelper reports the Max
                        // preconditions are still on.
                        if(RMHelper.isMaxPreConditionsEnabled(defaultSharedPreferences)) {
                            Intent firewallServiceIntent = new Intent(context, FirewallJobIntentService.class);
                            firewallServiceIntent.putExtra(
                                    "command",
                                    FirewallWorkerCommand.undoMaxPreConditions.toString()
                            );
                            FirewallJobIntentService.enqueueWork(context, firewallServiceIntent);
                        }
                        showOffModeSelected(context);
                        // While the firewall is off, a tap on any of positions 0 to 2 just
                        // triggers another refresh. That refresh runs this branch again and
                        // repaints Off unless firewallState has changed. Re-tapping the current
                        // position is ignored, except for position 1.
                        dataSaverRadioGroup.setOnClickedButtonListener(
                                (button, position) -> {
                                    boolean isAlreadySelected = dataSaverRadioGroup.getPosition() == position;
                                    if (isAlreadySelected && position != 1) {
                                        return;
                                    }
                                    if (position == 0 || position == 1 || position == 2) {
                                        updateHomeTabView();
                                    }
                                }
                        );
                        if(!firewallState.get()) {
                            textDataSaverSettingDescription.setText(R.string.data_saver_warning_firewall_off);
                        }
                    }
                    else {

                        // With the firewall on, the user's saved choice decides the mode. For each
                        // mode, the row is written only if its status differs, and then the
                        // matching painter runs.
                        UserGlobalWhiteListSettingStatus userGlobalWhiteListSettingStatusEnum = UserGlobalWhiteListSettingStatus.findByLabel(defaultSharedPreferences.getString("userSelectedDataSaverMode",""));
                        try {
                            Dao<UserGlobalDataSaverSettingsEntity, Integer> userGlobalDataSaverSettingsEntityDao = DataSaverDatabaseHelper
                                    .getHelper(context).getUserGlobalDataSaverSettingsEntityDao();
                            UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntity = userGlobalDataSaverSettingsEntityDao.queryBuilder()
                                    .queryForFirst();
                            // A separate if, as at startup, so an OFF choice is handled here and
                            // then matches nothing in the chain below.
                            if (UserGlobalWhiteListSettingStatus.OFF.equals(userGlobalWhiteListSettingStatusEnum)) {
                                if(!UserGlobalWhiteListSettingStatus.OFF.equals(userGlobalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus())) {
                                    UserGlobalDataSaverSettingsEntity newUserGlobalDataSaverSettingsEntity = userGlobalDataSaverSettingsEntity;
                                    newUserGlobalDataSaverSettingsEntity.setUserGlobalWhiteListSettingStatus(UserGlobalWhiteListSettingStatus.OFF);
                                    userGlobalDataSaverSettingsEntityDao.update(newUserGlobalDataSaverSettingsEntity);
                                }
                                showOffModeSelected(context);
                            }

                            if(UserGlobalWhiteListSettingStatus.ESSENTIAL.equals(userGlobalWhiteListSettingStatusEnum)) {
                                if(!UserGlobalWhiteListSettingStatus.ESSENTIAL.equals(userGlobalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus())) {
                                    UserGlobalDataSaverSettingsEntity newUserGlobalDataSaverSettingsEntity = userGlobalDataSaverSettingsEntity;
                                    newUserGlobalDataSaverSettingsEntity.setUserGlobalWhiteListSettingStatus(UserGlobalWhiteListSettingStatus.ESSENTIAL);
                                    userGlobalDataSaverSettingsEntityDao.update(newUserGlobalDataSaverSettingsEntity);
                                }
                                showEssentialModeSelected(context);
                            }
                            else if(UserGlobalWhiteListSettingStatus.MAX.equals(userGlobalWhiteListSettingStatusEnum)) {
                                if(!UserGlobalWhiteListSettingStatus.MAX.equals(userGlobalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus())) {
                                    UserGlobalDataSaverSettingsEntity newUserGlobalDataSaverSettingsEntity = userGlobalDataSaverSettingsEntity;
                                    newUserGlobalDataSaverSettingsEntity.setUserGlobalWhiteListSettingStatus(UserGlobalWhiteListSettingStatus.MAX);
                                    userGlobalDataSaverSettingsEntityDao.update(newUserGlobalDataSaverSettingsEntity);

                                }
                                // After Max is painted, if RMHelper reports the preconditions are
                                // not yet on, the service is asked to transition to Max and
                                // notification 6390 is cancelled.
                                showMaxModeSelected(context);
                                boolean maxConditions = RMHelper.isMaxPreConditionsEnabled(defaultSharedPreferences);
                                if (!maxConditions) {
                                    Intent intent = new Intent(context, FirewallJobIntentService.class);
                                    intent.putExtra(
                                            "command",
                                            FirewallWorkerCommand.homeTabTransitionToMaxMode.toString()
                                    );
                                    FirewallJobIntentService.enqueueWork(context, intent);
                                    if (getActivity() != null) {
                                        NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                                        mNotificationManager.cancel(6390);
                                    }
                                }
                            }
                            else if(UserGlobalWhiteListSettingStatus.VIP.equals(userGlobalWhiteListSettingStatusEnum)) {
                                // Counts Not_Filled slots among rows with vipSlotId at least 1.
                                // Any count other than 6 keeps VIP and stores it. Exactly 6
                                // enqueues stopVipMode and leaves the group as it was.
                                try {
                                    Dao<VipSelectedAppEntity, Integer> vipSelectedAppEntityDao = DataSaverDatabaseHelper.getHelper(context)
                                            .getVipSelectedAppEntityDao();
                                    List<VipSelectedAppEntity> splittedVipSlots = vipSelectedAppEntityDao.queryBuilder().where()
                                            .ge("vipSlotId", 1).query();
                                    int finalCount = 0;
                                    for (VipSelectedAppEntity vipSelectedAppEntity : splittedVipSlots) {
                                        if (VipSlotStatus.Not_Filled.equals(vipSelectedAppEntity.getVipSlotStatus())) {
                                            finalCount += 1;
                                        }
                                    }
                                    if(finalCount != 6) {
                                        if(!UserGlobalWhiteListSettingStatus.VIP.equals(userGlobalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus())) {
                                            UserGlobalDataSaverSettingsEntity newUserGlobalDataSaverSettingsEntity = userGlobalDataSaverSettingsEntity;
                                            newUserGlobalDataSaverSettingsEntity.setUserGlobalWhiteListSettingStatus(UserGlobalWhiteListSettingStatus.VIP);
                                            userGlobalDataSaverSettingsEntityDao.update(newUserGlobalDataSaverSettingsEntity);
                                        }
                                        showVipModeSelected(context);
                                    }
                                    else {
                                        Intent intent = new Intent(context, FirewallJobIntentService.class);
                                        intent.putExtra(
                                                "command",
                                                FirewallWorkerCommand.stopVipMode.toString()
                                        );
                                        FirewallJobIntentService.enqueueWork(context, intent);
                                    }
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            }
                            else if(userGlobalWhiteListSettingStatusEnum == null) {
                                // With no saved choice, Max is used if RMHelper's full conditions
                                // hold. Otherwise VIP is used when the row already says VIP,
                                // subject to the same slot count. Failing both, Essential or Off
                                // is chosen from firewallState. Unlike the startup pass, this path
                                // writes the chosen status back to the row.
                                boolean maxConditions = RMHelper.isMaxConditionsEnabled(context, defaultSharedPreferences);
                                if (maxConditions) {
                                    if(!UserGlobalWhiteListSettingStatus.MAX.equals(userGlobalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus())) {
                                        UserGlobalDataSaverSettingsEntity newUserGlobalDataSaverSettingsEntity = userGlobalDataSaverSettingsEntity;
                                        newUserGlobalDataSaverSettingsEntity.setUserGlobalWhiteListSettingStatus(UserGlobalWhiteListSettingStatus.MAX);
                                        userGlobalDataSaverSettingsEntityDao.update(newUserGlobalDataSaverSettingsEntity);
                                    }
                                    showMaxModeSelected(context);
                                }
                                else {
                                    if(UserGlobalWhiteListSettingStatus.VIP.equals(userGlobalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus())) {
                                        try {
                                            Dao<VipSelectedAppEntity, Integer> vipSelectedAppEntityDao = DataSaverDatabaseHelper.getHelper(context)
                                                    .getVipSelectedAppEntityDao();
                                            List<VipSelectedAppEntity> splittedVipSlots = vipSelectedAppEntityDao.queryBuilder().where()
                                                    .ge("vipSlotId", 1).query();
                                            int finalCount = 0;
                                            for (VipSelectedAppEntity vipSelectedAppEntity : splittedVipSlots) {
                                                if(VipSlotStatus.Not_Filled.equals(vipSelectedAppEntity.getVipSlotStatus())) {
                                                    finalCount += 1;
                                                }
                                            }
                                            if(finalCount != 6) {
                                                showVipModeSelected(context);
                                            }
                                            else {
                                                Intent intent = new Intent(context, FirewallJobIntentService.class);
                                                intent.putExtra(
                                                        "command",
                                                        FirewallWorkerCommand.stopVipMode.toString()
                                                );
                                                FirewallJobIntentService.enqueueWork(context, intent);
                                            }
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    else {
                                        // firewallState is true throughout this outer branch, so
                                        // this resolves to Essential here.
                                        boolean firewallOn = firewallState.get();
                                        if (firewallOn) {
                                            if(!UserGlobalWhiteListSettingStatus.ESSENTIAL.equals(userGlobalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus())) {
                                                UserGlobalDataSaverSettingsEntity newUserGlobalDataSaverSettingsEntity = userGlobalDataSaverSettingsEntity;
                                                newUserGlobalDataSaverSettingsEntity.setUserGlobalWhiteListSettingStatus(UserGlobalWhiteListSettingStatus.ESSENTIAL);
                                                userGlobalDataSaverSettingsEntityDao.update(newUserGlobalDataSaverSettingsEntity);
                                            }
                                            showEssentialModeSelected(context);
                                        }
                                        else {
                                            if(!UserGlobalWhiteListSettingStatus.OFF.equals(userGlobalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus())) {
                                                UserGlobalDataSaverSettingsEntity newUserGlobalDataSaverSettingsEntity = userGlobalDataSaverSettingsEntity;
                                                newUserGlobalDataSaverSettingsEntity.setUserGlobalWhiteListSettingStatus(UserGlobalWhiteListSettingStatus.OFF);
                                                userGlobalDataSaverSettingsEntityDao.update(newUserGlobalDataSaverSettingsEntity);
                                            }
                                            showOffModeSelected(context);
                                        }
                                    }
                                }
                            }
                            // Click handling for the firewall-on case. Tapping the position that
                            // is already selected returns early, except for position 1, so VIP can
                            // be reopened. Each other tap paints the new mode at once, enqueues
                            // the matching service command and saves the choice.
                            dataSaverRadioGroup.setOnClickedButtonListener(
                                    (button, position) -> {
                                        boolean isAlreadySelected = dataSaverRadioGroup.getPosition() == position;
                                        if (isAlreadySelected && position != 1) {
                                            return;
                                        }
                                        switch (position) {
                                            case 0:
                                                if(UserGlobalWhiteListSettingStatus.MAX.equals(userGlobalWhiteListSettingStatusEnum)) {
                                                    // Leaving Max for Essential queues the stopping
                                                    // dialog. The handler runs that message only after
                                                    // this listener returns, so the dialog appears after
                                                    // the rest of this tap's work.
                                                    homeHandler.queue(SHOW_STOPPING_POP_UP);
                                                }
                                                showProgressBar();
                                                showEssentialModeSelected(context);
                                                Intent serviceIntent = new Intent(context, FirewallJobIntentService.class);
                                                serviceIntent.putExtra(
                                                        "command",
                                                        FirewallWorkerCommand.homeTabTransitionToEssentialMode.toString()
                                                );
                                                FirewallJobIntentService.enqueueWork(context, serviceIntent);
                                                textDataSaverSettingDescription.setText(R.string.home_tab_data_saver_level_description_essential);
                                                // Saving ESSENTIAL makes the next refresh take the
                                                // Essential branch. onSharedPreferenceChanged does
                                                // not handle this key, so the write itself triggers
                                                // no refresh.
                                                defaultSharedPreferences.edit()
                                                        .putString("userSelectedDataSaverMode", UserGlobalWhiteListSettingStatus.ESSENTIAL.toString())
                                                        .apply();
                                                // The row captured when this listener was set
                                                // decides this. If it said MAX,
                                                // showMaxModeOffNotification offers a way back to
                                                // Max.
                                                if (UserGlobalWhiteListSettingStatus.MAX.equals(userGlobalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus()) && getActivity() != null) {
                                                    showMaxModeOffNotification();
                                                }
                                                break;
                                            case 1:
                                                // VIP is painted at once. After 200 ms the VIP
                                                // access screen starts, the host activity finishes
                                                // with no transition animation, and prepareVip is
                                                // enqueued. This path does not save the choice to
                                                // userSelectedDataSaverMode.
                                                showVipModeSelected(context);
                                                homeHandler.postDelayed(
                                                        () -> {
                                                            Intent vipAccessActivityIntent = new Intent(context, VipAccessActivity.class);
                                                            startActivity(vipAccessActivityIntent);
                                                            if (getActivity() != null) {
                                                                getActivity().finish();
                                                                getActivity().overridePendingTransition(0, 0);
                                                            }
                                                            Intent prepareVipIntent = new Intent(context, FirewallJobIntentService.class);
                                                            prepareVipIntent.putExtra(
                                                                    "command",
                                                                    FirewallWorkerCommand.prepareVip.toString()
                                                            );
                                                            FirewallJobIntentService.enqueueWork(
                                                                    context,
                                                                    prepareVipIntent
                                                            );
                                                        },
                                                        200L);
                                                break;
                                            case 2:
                                                // Choosing Max queues the starting dialog, which
                                                // turns Wi-Fi off, and cancels any re-enable
                                                // notification still showing.
                                                homeHandler.queue(SHOW_STARTING_POP_UP);
                                                showProgressBar();
                                                showMaxModeSelected(context);
                                                Intent intent = new Intent(context, FirewallJobIntentService.class);
                                                intent.putExtra(
                                                        "command",
                                                        FirewallWorkerCommand.homeTabTransitionToMaxMode.toString()
                                                );
                                                FirewallJobIntentService.enqueueWork(context, intent);
                                                textDataSaverSettingDescription.setText(R.string.home_tab_data_saver_level_description_max);
                                                defaultSharedPreferences.edit()
                                                        .putString("userSelectedDataSaverMode", UserGlobalWhiteListSettingStatus.MAX.toString())
                                                        .apply();
                                                if (getActivity() != null) {
                                                    NotificationManager mNotificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                                                    mNotificationManager.cancel(6390);
                                                }
                                                break;
                                        }
                                    }
                            );
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case SHOW_DIALOG_IF_MAX_TURNED_OFF_FROM_VIP_MODE:
                    // Reads the first MaxTurnedOffEntity row. When its flag is set, the stopping
                    // dialog is queued and the flag is cleared and saved, so the dialog appears
                    // once for each time the flag is set.
                    try {
                        Dao<MaxTurnedOffEntity, Integer> userGlobalDataSaverSettingsEntityDao = DataSaverDatabaseHelper
                                .getHelper(context).getMaxTurnedOffEntityDao();
                        MaxTurnedOffEntity maxTurnedOffEntity = userGlobalDataSaverSettingsEntityDao.queryBuilder()
                                .queryForFirst();
                        if (maxTurnedOffEntity.isMaxTurnedOff()) {
                            homeHandler.queue(SHOW_STOPPING_POP_UP);
                            maxTurnedOffEntity.setMaxTurnedOff(false);
                            userGlobalDataSaverSettingsEntityDao.update(maxTurnedOffEntity);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    break;
            }
            // Runs after every handled code. The early return on a null context skips both showing
            // and hiding the dots.
            mLoadingDots.stopAnimation();
            mLoadingDots.setVisibility(View.GONE);
        }

        /**
         * Sends an empty message whose what is the given code. This handler processes such
         * messages in the order they were sent.
         */
        public void queue(int message) {
            this.sendEmptyMessage(message);
        }
    }

    /**
     *
     * Responds to changes in the blockerEnabled and sentinelEnabled preference keys
     * @param sharedPreferences The Shared Pref Obj
     * @param key The key of the respective pref
     *
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only sentinelEnabled and blockerEnabled are acted on. Each updates its cached flag and
        // queues a full refresh, which rereads both flags again. Every other key, including the
        // keys this class writes, falls through the switch.
        if (!isAdded() || getContext() == null) {
            return;
        }
        boolean defaultValue;
        switch (key) {
            case "sentinelEnabled":
                defaultValue = sharedPreferences.contains("sentinelEnabled") &&
                        sharedPreferences.getBoolean("sentinelEnabled",false);
                sentinelSwitchState.set(defaultValue);
                updateHomeTabView();
                break;
            case "blockerEnabled":
                defaultValue = sharedPreferences.contains("blockerEnabled") &&
                        sharedPreferences.getBoolean("blockerEnabled",false);
                firewallState.set(defaultValue);
                updateHomeTabView();
                break;
        }
    }


    /**
     *
     * Responds to changes in the Home Fragment Update Events
     * @param messageEvent messageEvent
     *
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(FirewallServiceToUIControllersEvent messageEvent) {
        // Delivered on the main thread in posting order. refreshTabsIfAlive, compared ignoring
        // case, triggers a refresh while the fragment is attached.
        if (getContext() == null ||
                !isAdded()) {
            return;
        }
        if ("refreshTabsIfAlive".equalsIgnoreCase(messageEvent.message)) {
            updateHomeTabView();
        }

    }

    /**
     *
     * Responds to changes in the Home Fragment Update Events
     * @param messageEvent messageEvent
     *
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(AppProfileServiceToUIControllersEvent messageEvent) {
        // applyingProfileCompleted, matched case-sensitively, triggers the same refresh while the
        // fragment is attached.
        if (getContext() == null ||
                !isAdded()) {
            return;
        }
        if ("applyingProfileCompleted".equals(messageEvent.message)) {
            updateHomeTabView();
        }

    }

    /**
     * Registration here pairs with onStop, so preference changes and EventBus events reach this
     * fragment only while it is started. The pairing also avoids registering the same subscriber
     * twice, which EventBus rejects.
     */
    @Override
    public void onStart() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        defaultSharedPreferences.registerOnSharedPreferenceChangeListener(this);
        EventBus.getDefault().register(this);
        super.onStart();
    }

    /**
     * Unregisters both listeners before the fragment stops, so no refresh is queued while the tab
     * is not started.
     */
    @Override
    public void onStop() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        defaultSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

}
