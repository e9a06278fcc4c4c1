/*
 * Shows the firewall home tab: on/off icons for the firewall and the sentinel, counts and
 * percentages of blocked trackers and attempts, and a pie chart of blocked versus allowed
 * attempts. Two handlers on the main looper do the work. HomeHandler runs numbered UI tasks in the
 * order they are queued, and StatsDataSyncHandler starts a database count on an Rx io thread whose
 * result returns to the main thread to fill the table and the chart. Shared preference changes,
 * EventBus events and database access changes each trigger a refresh by queuing messages. The
 * handlers are built in onViewCreated, so onResume and the listeners depend on it having run
 * first.
 */
package com.quavitec.privacy.fragments;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.TooltipCompat;
import androidx.cardview.widget.CardView;
import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.eyalbira.loadingdots.LoadingDots;
import com.github.mikephil.charting.animation.Easing.EasingOption;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.PercentFormatter;
import com.github.mikephil.charting.utils.Utils;
import com.j256.ormlite.dao.Dao;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.intelligent.privacy.sentinel.helpers.appsentry.AppSentrySystemHelper;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.ChecklistActivity;
import com.quavitec.privacy.activities.FirewallHomeScreenActivity;
import com.quavitec.privacy.activities.Last7DaysAppsActivity;
import com.quavitec.privacy.activities.Top5AppsActivity;
import com.quavitec.privacy.events.AppProfileServiceToUIControllersEvent;
import com.quavitec.privacy.events.FirewallServiceToUIControllersEvent;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.models.datasaver.MaxTurnedOffEntity;
import com.quavitec.privacy.utils.blocker.Util;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Fragment for the home tab that also listens to the default shared preferences. As a
 * FragmentLifeCycle it receives onResumeFragment, which does nothing here.
 */
public class FirewallHomeTabFragment extends Fragment implements FragmentLifeCycle, SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String TAG = "Firewall.Home";

    // handler messages
    public static final int INITIALIZE_FIREWALL_SENTINEL_STATE = 6932;
    public static final int UPDATE_HOME_TAB_PROTECTION_VIEW = 6933;
    public static final int INITIALIZE_TOP_FIVE_APPS_UI = 6935;
    public static final int INITIALIZE_LAST_7_DAYS_APPS_UI = 6936;
    /**
     * The next three what-codes drive the max mode dialogs. The check reads a stored flag and,
     * when the flag is set, queues the stopping pop-up.
     */
    public final static int SHOW_DIALOG_IF_MAX_TURNED_OFF_FROM_VIP_MODE = 3584;
    public final static int SHOW_STARTING_POP_UP = 9095;
    public final static int SHOW_STOPPING_POP_UP = 9096;

    /**
     * Each of the three states stays null until onViewCreated sets it. HomeHandler unboxes them
     * with get(), so UPDATE_HOME_TAB_PROTECTION_VIEW must not run before that first set.
     */
    public AtomicReference<Boolean> firewallState = new AtomicReference<>();
    public AtomicReference<Boolean> sentinelSwitchState = new AtomicReference<>();
    /**
     * True only when all three flags from AppSentrySystemHelper.getSentinelPermissionsState are
     * true. The sentinel icon shows on only when this and sentinelSwitchState are both true.
     */
    public AtomicReference<Boolean> sentinelPermissionsState = new AtomicReference<>();

    public PieChart pieChartProtection;
    public boolean hidePieChartProtection = false;

    public ImageView imageViewFirewallStatus;
    public ImageView imageViewChecklist;
    public ImageView imageViewSentinelStatus;
    public ImageView imageViewTop5AppsBlocked;
    public ImageView imageViewLast7DaysBlocked;

    public CardView btnViewTop5AppsBlocked;
    public CardView btnViewLast7DaysBlocked;
    public LoadingDots mLoadingDots;
    public TableLayout tableLayoutProtection;

    public TextView textViewTypeBlocked;
    public TextView textViewTypeBlockedHeader;
    public TextView textViewNConnections;
    public TextView textViewNConnectionsHeader;
    public TextView percentageBlockedTrackers;
    public TextView percentageBlockedHeader;
    public TextView textViewTypeAttempts;
    public TextView textViewNAttempts;
    public TextView percentageBlockedAttempts;

    public int mShortAnimationDuration;

    public MenuItem progressMenuItem;

    /**
     * Both handlers are created on the main looper in onViewCreated and are read from listener
     * callbacks, hence volatile. Until then they are null.
     */
    public volatile HomeHandler homeHandler;
    public volatile StatsDataSyncHandler statsDataSyncHandler;

    public long mLastClickTimeProtection = 0;

    /**
     * The only what-code StatsDataSyncHandler acts on; onDestroy removes pending copies of it.
     */
    private final static int STATS_DATA_SYNC_MESSAGE = 8;

    /**
     * Called by DatabaseHelper when stored access data changes, while registered from onResume to
     * onDestroy. It queues a fresh count only while the fragment is visible, so a hidden tab skips
     * the query.
     */
    public final DatabaseHelper.AccessChangedListener accessChangedListener = new DatabaseHelper.AccessChangedListener() {
        @Override
        public void onChanged() {
            if (!isVisible()) {
                return;
            }
            statsDataSyncHandler.queue();

        }
    };

    /**
     * Runs on the main looper and turns each STATS_DATA_SYNC_MESSAGE into one background count
     * through statsDataSyncCall.
     */
    public final class StatsDataSyncHandler extends Handler {

        public StatsDataSyncHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            Context context = getContext();
            // A message that arrives after the fragment has lost its context is dropped, since the
            // query needs a Context.
            if (msg.what == STATS_DATA_SYNC_MESSAGE && context != null) {
                statsDataSyncCall(context);
            }

        }

        /**
         * Posts through the outer field, which points to this same handler once onViewCreated has
         * run.
         */
        public void queue() {
            statsDataSyncHandler.sendEmptyMessage(STATS_DATA_SYNC_MESSAGE);
        }

    }

    /**
     * Runs every home-tab UI task on the main looper. All tasks share one queue, so they run one
     * at a time in the order queue() was called.
     */
    public final class HomeHandler extends Handler {

        public HomeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {

            Context c = getContext();
            // Messages can outlive the fragment's attachment; without a context nothing here can
            // run, so the message is ignored.
            if (c == null) return;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

            // The loading dots are shown before each task and hidden after it, whatever the task
            // was.
            mLoadingDots.startAnimation();
            mLoadingDots.setVisibility(View.VISIBLE);

            switch (msg.what) {
                case INITIALIZE_FIREWALL_SENTINEL_STATE:
                    // A missing key counts as off, the same as an explicit false.
                    firewallState.set(prefs.contains("blockerEnabled") && prefs.getBoolean("blockerEnabled", false));
                    sentinelSwitchState.set(prefs.contains("sentinelEnabled") && prefs.getBoolean("sentinelEnabled", false));
                    boolean[] permissions = AppSentrySystemHelper.getSentinelPermissionsState(c);
                    // Example: flags {true, true, false} give false, so the sentinel icon shows
                    // off even when its switch is on.
                    sentinelPermissionsState.set(permissions[0] && permissions[1] && permissions[2]);
                    break;
                case UPDATE_HOME_TAB_PROTECTION_VIEW:
                    // Reads the states set by the previous case. updateHomeTabView queues that
                    // case first, so these values are current.
                    boolean showSentinelStatus = sentinelSwitchState.get() && sentinelPermissionsState.get();
                    setFirewallStatus(firewallState.get());
                    setSentinelStatus(showSentinelStatus);
                    break;
                case INITIALIZE_TOP_FIVE_APPS_UI:
                    // Makes the icon open Top5AppsActivity, the same screen as the Top 5 card
                    // wired in onCreateView.
                    imageViewTop5AppsBlocked.setOnClickListener(v -> {
                        Intent goToTop5Apps = new Intent(c, Top5AppsActivity.class);
                        startActivity(goToTop5Apps);
                    });

                    break;
                case INITIALIZE_LAST_7_DAYS_APPS_UI:
                    imageViewLast7DaysBlocked.setOnClickListener(v -> {
                        Intent goToLast7daysApps = new Intent(c, Last7DaysAppsActivity.class);
                        startActivity(goToLast7daysApps);
                    });
                    break;
                case SHOW_DIALOG_IF_MAX_TURNED_OFF_FROM_VIP_MODE:
                    try {
                        // Only the first row of the table is read and written; it holds the flag
                        // for this check.
                        Dao<MaxTurnedOffEntity, Integer> maxTurnedOffEntityDao = DataSaverDatabaseHelper.getHelper(c).getMaxTurnedOffEntityDao();
                        MaxTurnedOffEntity dbEntity = maxTurnedOffEntityDao.queryBuilder().queryForFirst();
                        // When the flag is set, the stopping pop-up is queued behind this message
                        // and the flag is cleared and stored. The pop-up therefore appears once
                        // each time the flag is raised.
                        if (dbEntity.isMaxTurnedOff()) {
                            homeHandler.queue(SHOW_STOPPING_POP_UP);
                            dbEntity.setMaxTurnedOff(false);
                            maxTurnedOffEntityDao.update(dbEntity);
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    break;
                case SHOW_STARTING_POP_UP:
                    // Wi-Fi is switched off and a toast tells the user before the dialog about the
                    // mode starting appears.
                    WifiManager wifiManager = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wifiManager != null) {
                        wifiManager.setWifiEnabled(false);
                        Toast.makeText(c, getText(R.string.max_wifi_turned_off_desc), Toast.LENGTH_LONG).show();
                    }
                    AlertDialog.Builder maxHasStarted = new AlertDialog.Builder(c);
                    maxHasStarted.setTitle(getResources().getText(R.string.max_mode_start_title));
                    maxHasStarted.setCancelable(true);
                    maxHasStarted.setMessage(getResources().getText(R.string.max_mode_start_desc));
                    // The button opens mobile data usage settings. On Android 9 and later it first
                    // tries the standard settings action and falls back to the explicit Settings
                    // app screen when no activity resolves that action.
                    maxHasStarted.setPositiveButton(R.string.mobile_data_label, (dialog, which) -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            // showing mobile data settings
                            PackageManager packageManager = c.getPackageManager();
                            Intent intent = new Intent(Settings.ACTION_DATA_USAGE_SETTINGS);
                            // resolveActivity guards startActivity, which would throw
                            // ActivityNotFoundException for an action with no handler.
                            if (intent.resolveActivity(packageManager) != null) {
                                startActivity(intent);
                            } else {
                                Intent newIntent = new Intent();
                                // The explicit component is started as is, with no resolve check
                                // before it.
                                ComponentName componentName = new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity");
                                newIntent.setComponent(componentName);
                                startActivity(newIntent);
                            }
                        } else {
                            Intent newIntent = new Intent();
                            ComponentName componentName = new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity");
                            newIntent.setComponent(componentName);
                            startActivity(newIntent);
                        }
                        dialog.dismiss();
                    });
                    AlertDialog alertDialog4 = maxHasStarted.create();
                    alertDialog4.show();
                    break;
                case SHOW_STOPPING_POP_UP:
                    WifiManager wifiManager2 = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    // Wi-Fi is turned back on only when it is currently off, so the toast appears
                    // only when something changed.
                    if (wifiManager2 != null && !wifiManager2.isWifiEnabled()) {
                        wifiManager2.setWifiEnabled(true);
                        Toast.makeText(c, getText(R.string.max_wifi_turned_on_desc), Toast.LENGTH_LONG).show();
                    }
                    AlertDialog.Builder maxHasStopped = new AlertDialog.Builder(c);
                    maxHasStopped.setTitle(getResources().getText(R.string.max_mode_stopped_title));
                    maxHasStopped.setCancelable(true);
                    maxHasStopped.setMessage(getResources().getText(R.string.max_mode_stopped_desc));
                    // Same button behaviour as the starting pop-up: the data usage action when it
                    // resolves on Android 9 and later, and the explicit Settings screen otherwise.
                    maxHasStopped.setPositiveButton(R.string.mobile_data_label, (dialog, which) -> {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            // showing mobile data settings
                            PackageManager packageManager = c.getPackageManager();
                            Intent intent = new Intent(Settings.ACTION_DATA_USAGE_SETTINGS);
                            if (intent.resolveActivity(packageManager) != null) {
                                startActivity(intent);
                            } else {
                                Intent newIntent = new Intent();
                                ComponentName componentName = new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity");
                                newIntent.setComponent(componentName);
                                startActivity(newIntent);
                            }
                        } else {
                            Intent newIntent = new Intent();
                            ComponentName componentName = new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity");
                            newIntent.setComponent(componentName);
                            startActivity(newIntent);
                        }
                        dialog.dismiss();
                    });
                    AlertDialog alertDialog5 = maxHasStopped.create();
                    alertDialog5.show();
                    break;
            }

            mLoadingDots.stopAnimation();
            mLoadingDots.setVisibility(View.GONE);
        }

        /**
         * Appends an empty message with the given what-code to the end of the queue.
         */
        public void queue(int message) {
            sendEmptyMessage(message);
        }

    }

    /**
     * Runs on an Rx io thread from statsDataSyncCall. The map keys read later are "trackers",
     * "attacks", "trusted" and "requests".
     */
    private Map<String, Integer> statsDataSyncInBackground(Context mContext) {

        return DatabaseHelper.getInstance(mContext).getHomeTabCounter();

    }

    /**
     * Missing keys count as zero, and the "requests" count is passed on as the allowed attempts.
     */
    private void updateBlockedAndAttemptCounters(Context mContext, Map<String, Integer> stats) {
        Integer nTrackers = stats.get("trackers");
        nTrackers = nTrackers == null ? 0 : nTrackers;
        Integer nAttacks = stats.get("attacks");
        nAttacks = nAttacks == null ? 0 : nAttacks;
        Integer nTrusted = stats.get("trusted");
        nTrusted = nTrusted == null ? 0 : nTrusted;
        Integer nRequests = stats.get("requests");
        nRequests = nRequests == null ? 0 : nRequests;
        computePercentagesFromCountsAndUpdateView(mContext, nTrackers, nAttacks, nTrusted, nRequests);
    }

    /**
     * Computes two separate ratios: attacks against attacks plus allowed attempts, and trackers
     * against trackers plus trusted. Example: 30 attacks and 70 allowed give totalAttempts 100, so
     * 30.0 percent blocked and 70.0 percent allowed. 3 trackers and 1 trusted give 75.0 percent
     * trackers.
     */
    private void computePercentagesFromCountsAndUpdateView(Context mContext, int nTrackers, int nAttacks, int nTrusted, int nAllowed) {
        double percentageBlocked = 0;
        double percentageAllowed = 0;

        // Held as a double so the divisions below are done in floating point. The int product
        // nAttacks * 100 is widened to double before it is divided.
        double totalAttempts = nAttacks + nAllowed;
        boolean totalAttemptsAreNotZero = totalAttempts > 0;

        boolean areAttemptsAllowedAtLeastOne = nAllowed > 0;
        boolean areAttacksAtLeastOne = nAttacks > 0;

        // Each percentage stays 0 when its count or its total is zero, so no division by zero
        // happens. With 0 attacks and 0 allowed, both stay 0.
        if (areAttacksAtLeastOne && totalAttemptsAreNotZero) {
            percentageBlocked = (nAttacks * 100) / totalAttempts;
        }
        if (areAttemptsAllowedAtLeastOne && totalAttemptsAreNotZero) {
            percentageAllowed = (nAllowed * 100) / totalAttempts;
        }

        double totalBlocked = nTrackers + nTrusted;
        boolean totalBlockedAreNotZero = totalBlocked > 0;
        boolean areTrackersAtLeastOne = nTrackers > 0;

        double percentageTrackers = 0;
        if (totalBlockedAreNotZero && areTrackersAtLeastOne) {
            percentageTrackers = (nTrackers * 100) / totalBlocked;
        }

        // Counts are printed in the default locale. Percentages use the one-decimal format from
        // Util followed by a percent sign.
        DecimalFormat df = Util.getDecimalFormatOneDecimalPlace();


        textViewNConnections.setText(String.format(Locale.getDefault(), "%d", nTrackers));
        percentageBlockedTrackers.setText(df.format(percentageTrackers) + "%");
        textViewNAttempts.setText(String.format(Locale.getDefault(), "%d", nAttacks));
        percentageBlockedAttempts.setText(df.format(percentageBlocked) + "%");

        // The chart gets the attempt percentages and the attack count, not the tracker figures
        // shown in the first row.
        plotPieChartProtection(mContext, percentageBlocked, percentageAllowed, nAttacks);
    }

    @Override
    public @Nullable
    View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // With attachToRoot false, the fragment manager adds the returned view to the container
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_firewall_home_layout, container, false);

        // initialize views
        imageViewFirewallStatus = rootView.findViewById(R.id.imageViewFirewallStatus);
        imageViewChecklist = rootView.findViewById(R.id.imageViewChecklist);
        imageViewSentinelStatus = rootView.findViewById(R.id.imageViewSentinelStatus);
        imageViewTop5AppsBlocked = rootView.findViewById(R.id.imageViewTop5AppsBlocked);
        imageViewLast7DaysBlocked = rootView.findViewById(R.id.imageViewLast7DaysBlocked);
        btnViewTop5AppsBlocked = rootView.findViewById(R.id.btnViewTop5AppsBlocked);
        btnViewLast7DaysBlocked = rootView.findViewById(R.id.btnViewLast7DaysBlocked);
        mLoadingDots = rootView.findViewById(R.id.loadingDots);

        textViewTypeBlockedHeader = rootView.findViewById(R.id.textViewTypeBlockedHeader);
        textViewNConnectionsHeader = rootView.findViewById(R.id.textViewNConnectionsHeader);
        percentageBlockedHeader = rootView.findViewById(R.id.percentageBlockedHeader);

        textViewTypeBlocked = rootView.findViewById(R.id.textViewTypeBlocked);
        textViewNConnections = rootView.findViewById(R.id.textViewNConnections);
        percentageBlockedTrackers = rootView.findViewById(R.id.percentageBlocked);

        textViewTypeAttempts = rootView.findViewById(R.id.textViewTypeAttempts);
        textViewNAttempts = rootView.findViewById(R.id.textViewNAttempts);
        percentageBlockedAttempts = rootView.findViewById(R.id.percentageBlockedAttempts);

        // The two cards open the same screens as the icons that HomeHandler wires up later.
        btnViewTop5AppsBlocked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent goToTop5Apps = new Intent(getContext(), Top5AppsActivity.class);
                startActivity(goToTop5Apps);
            }
        });

        btnViewLast7DaysBlocked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent goToLast7daysApps = new Intent(getContext(), Last7DaysAppsActivity.class);
                startActivity(goToLast7daysApps);
            }
        });

        pieChartProtection = rootView.findViewById(R.id.percentagePieChart);
        tableLayoutProtection = rootView.findViewById(R.id.tableLayout_percentages);

        return rootView;

    }

    /**
     * Bolds the whole text, then shrinks its first 16 characters to 60 percent. For "Trackers
     * Blocked \n" plus a count, those 16 characters are exactly "Trackers Blocked", so the label
     * is small and the count keeps the full 32 size. The text must be at least 16 characters long,
     * or setSpan throws.
     */
    private SpannableString generateCenterSpannableText(String centerText) {
        SpannableString s = new SpannableString(centerText);
        s.setSpan(new StyleSpan(Typeface.BOLD), 0, s.length(), 0);
        SpannableString ss = new SpannableString(s);
        ss.setSpan(new RelativeSizeSpan(0.6f), 0, 16, 0);
        return ss;
    }

    /**
     * Sets the fixed look once, from onViewCreated. The chart is a ring with a hole of 70 percent
     * of the radius, bold center text and no slice labels, with a horizontal white legend centered
     * below it.
     */
    private void initializePieChartProperties(PieChart pieChart, Typeface tfLight) {
        pieChart.setDragDecelerationFrictionCoef(0.95f);
        pieChart.setCenterTextTypeface(tfLight);
        pieChart.setDrawHoleEnabled(true);
        pieChart.setTransparentCircleAlpha(110);
        pieChart.setHoleRadius(70f);
        pieChart.setTransparentCircleRadius(52f);
        pieChart.setDrawCenterText(true);
        pieChart.setCenterTextSize(32f);
        pieChart.setRotationAngle(0);
        pieChart.setDrawEntryLabels(false);
        pieChart.setNoDataText(getString(R.string.generating_data));
        // enable rotation of the chart by touch
        pieChart.setRotationEnabled(true);
        pieChart.setHighlightPerTapEnabled(true);

        Legend l = pieChart.getLegend();
        l.setEnabled(true);
        l.setWordWrapEnabled(true);
        l.setDirection(Legend.LegendDirection.LEFT_TO_RIGHT);
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.CENTER);
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM);
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL);
        l.setXEntrySpace(10f);
        l.setYEntrySpace(10f);
        l.setTextSize(12f);
        l.setTextColor(Color.WHITE);
        Description description = pieChart.getDescription();
        description.setEnabled(false);
        // The entries already hold percentages computed in this class, so the chart must not
        // convert them again.
        pieChart.setUsePercentValues(false);
        // The 1400 ms entry animation starts here at setup, before any data arrives, and is not
        // repeated on each update.
        pieChart.animateY(1400, EasingOption.EaseInOutQuad);

    }

    /**
     * Draws two slices, blocked and allowed, from percentages that add up to 100 when there is at
     * least one attempt.
     */
    private void plotPieChartProtection(Context mContext, double blocked, double allowed, int trackers) {
        Typeface tfLight = ResourcesCompat.getFont(mContext, R.font.rubik_regular);

        // With no blocked attempts nothing is plotted. The value-selected listener is cleared, and
        // only the text the chart shows while it holds no data is changed.
        if (blocked == 0) {
            pieChartProtection.setOnChartValueSelectedListener(null);
            pieChartProtection.setNoDataText(getString(R.string.home_no_data_available));
            return;
        }

        // Example: 33.333 becomes "33.3" and then the float 33.3.
        String formatBlocked = String.format(Locale.US, "%.1f", blocked);
        String formatDataAllowed = String.format(Locale.US, "%.1f", allowed);

        // The count shown in the center is the third argument, which the caller fills with the
        // attack count.
        SpannableString s = new SpannableString("Trackers Blocked \n" + trackers);

        pieChartProtection.setCenterText(generateCenterSpannableText(s.toString()));

        ArrayList<PieEntry> entries = new ArrayList<>();

        // Rounds to one decimal, then parses the text back. The text is formatted in Locale.US, so
        // its digits and decimal dot are ones that Float.valueOf reads in every locale.
        entries.add(new PieEntry(Float.valueOf(formatBlocked.replaceAll(",", ".")), "Blocked"));
        entries.add(new PieEntry(Float.valueOf(formatDataAllowed.replaceAll(",", ".")), "Allowed"));

        // The data set gets a null label; the legend shows each entry's own label, "Blocked" and
        // "Allowed".
        PieDataSet dataSet = new PieDataSet(entries, null);
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);
        dataSet.setDrawValues(false);
        // Colors apply in entry order: the first to Blocked, the second to Allowed.
        ArrayList<Integer> colors = new ArrayList<>();
        int colorBlocked = getResources().getColor(R.color.blocked_percentage_color, null);
        int colorAllowed = getResources().getColor(R.color.allowed_percentage_color, null);

        colors.add(colorBlocked);
        colors.add(colorAllowed);

        dataSet.setColors(colors);
        pieChartProtection.setTransparentCircleColor(0xFFFF0000);
        PieData data = new PieData(dataSet);
        data.setValueFormatter(new PercentFormatter());
        data.setValueTextSize(12f);
        data.setValueTextColor(0xFF000000);
        data.setValueTypeface(tfLight);
        pieChartProtection.setData(data);
        // Clears any tapped highlight left from earlier data before the chart redraws.
        pieChartProtection.highlightValues(null);
        pieChartProtection.invalidate();
    }

    private void crossFadeProtection(boolean isNoDataAvailable) {
    }

    /**
     * The checklist icon is set again on each call, along with the firewall indicator.
     */
    private void setFirewallStatus(boolean status) {
        if (status) {
            imageViewFirewallStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_firewall_on_indicator_icon, null));
        } else {
            imageViewFirewallStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_firewall_off_indicator_icon, null));
        }
        imageViewChecklist.setImageDrawable(getResources().getDrawable(R.drawable.ic_checklist_icon, null));
    }

    /**
     * Callers pass true only when the switch and all three permissions are on.
     */
    private void setSentinelStatus(boolean status) {
        if (status) {
            imageViewSentinelStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_sentinel_on_indicator_icon, null));
        } else {
            imageViewSentinelStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_sentinel_off_indicator_icon, null));
        }
    }

    /**
     * Builds a notification with custom small and expanded layouts. The btnEnableMax button in the
     * expanded layout sends the ACTION_MAX_ENABLE_REQUESTED broadcast. Posting under a fixed id
     * replaces any earlier copy instead of stacking a new one.
     */
    private void showMaxModeOffNotification() {
        // push notification
        if (getActivity() == null) return;
        Intent intent = new Intent("com.quavitec.privacy.ACTION_MAX_ENABLE_REQUESTED");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), 0, intent, 0);
        NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
        RemoteViews contentView = new RemoteViews(getActivity().getPackageName(), R.layout.max_turned_off_notification_small);
        RemoteViews expandedView = new RemoteViews(getActivity().getPackageName(), R.layout.max_turned_off_notification_large);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getActivity(), "notify")
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        // The launcher icon is used from Android 7.0 on, and a drawable logo below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mBuilder.setSmallIcon(R.mipmap.ic_launcher);
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        } else {
            mBuilder.setSmallIcon(R.drawable.redmorph_logo);
            mBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.redmorph_logo));
        }
        expandedView.setOnClickPendingIntent(R.id.btnEnableMax, pendingIntent);
        Notification notification = mBuilder.build();
        // The custom views are set on the built notification and replace what the builder produced
        // for these two fields.
        notification.contentView = contentView;
        notification.bigContentView = expandedView;
        notificationManager.notify(6390, notification);
    }

    @Override
    public void onDestroy() {
        // Pending state and view updates are removed so they do not run against a destroyed
        // fragment.
        if (homeHandler != null) {
            if (homeHandler.hasMessages(INITIALIZE_FIREWALL_SENTINEL_STATE))
                homeHandler.removeMessages(INITIALIZE_FIREWALL_SENTINEL_STATE);
            if (homeHandler.hasMessages(UPDATE_HOME_TAB_PROTECTION_VIEW))
                homeHandler.removeMessages(UPDATE_HOME_TAB_PROTECTION_VIEW);
        }
        // Undoes the registration made in onResume, so database changes stop queuing counts.
        DatabaseHelper.getInstance(getContext()).removeAccessChangedListener(accessChangedListener);
        if (statsDataSyncHandler.hasMessages(STATS_DATA_SYNC_MESSAGE))
            statsDataSyncHandler.removeMessages(STATS_DATA_SYNC_MESSAGE);
        super.onDestroy();
    }

    /**
     * MAIN_ORDERED delivers on the main thread after the posting call returns, queued behind
     * earlier events. The handler then reloads the state and icons.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(FirewallServiceToUIControllersEvent event) {

        if (getContext() == null || !isAdded()) return;

        // Matched ignoring case, unlike the profile event below, which needs an exact match.
        if ("refreshTabsIfAlive".equalsIgnoreCase(event.message)) {
            updateHomeTabView();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        DatabaseHelper databaseHelperInstance = DatabaseHelper.getInstance(getContext());
        // Removing before adding keeps repeated resumes from registering the same listener twice.
        databaseHelperInstance.removeAccessChangedListener(accessChangedListener);
        databaseHelperInstance.addAccessChangedListener(accessChangedListener);
        // Each resume starts a fresh count and checks whether max mode was turned off while the
        // tab was away.
        statsDataSyncHandler.queue();
        homeHandler.queue(SHOW_DIALOG_IF_MAX_TURNED_OFF_FROM_VIP_MODE);
    }

    /**
     * Registered from onStart to onStop. Only the two switch keys trigger a refresh; other keys
     * are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {

        if (!isAdded() || getContext() == null) return;

        switch (s) {
            case "blockerEnabled":
                boolean isFirewallEnabled = sharedPreferences.contains("blockerEnabled") && sharedPreferences.getBoolean("blockerEnabled", false);
                // The state is set at once, then updateHomeTabView re-reads the same preference
                // before the icons are redrawn.
                firewallState.set(isFirewallEnabled);
                updateHomeTabView();
                break;
            case "sentinelEnabled":
                boolean isSentinelEnabled = sharedPreferences.contains("sentinelEnabled") && sharedPreferences.getBoolean("sentinelEnabled", false);
                sentinelSwitchState.set(isSentinelEnabled);
                updateHomeTabView();
                break;
        }

    }

    /**
     * The two messages are queued in this order on one looper, so the state is re-read before the
     * icons are redrawn. Does nothing before onViewCreated creates the handler.
     */
    public void updateHomeTabView() {
        if (homeHandler != null) {
            homeHandler.queue(INITIALIZE_FIREWALL_SENTINEL_STATE);
            homeHandler.queue(UPDATE_HOME_TAB_PROTECTION_VIEW);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(AppProfileServiceToUIControllersEvent event) {

        if (getContext() == null || !isAdded()) return;

        // Sent when applying a profile finishes, which may change the switches, so the state is
        // reloaded.
        if ("applyingProfileCompleted".equals(event.message)) {
            updateHomeTabView();
        }

    }

    @Override
    public void onStart() {
        // Listeners are registered before super.onStart and removed in onStop, so the fragment
        // reacts only while started. EventBus throws when an object is registered twice without
        // unregistering, so the two calls must stay paired.
        PreferenceManager.getDefaultSharedPreferences(requireContext()).registerOnSharedPreferenceChangeListener(this);
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        PreferenceManager.getDefaultSharedPreferences(requireContext()).unregisterOnSharedPreferenceChangeListener(this);
        EventBus.getDefault().unregister(this);
        super.onStop();
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Lets the fragment add items to the options menu.
        setHasOptionsMenu(true);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        Context c = requireContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);


        Typeface tf = ResourcesCompat.getFont(c, R.font.rubik_regular);

        // The states and icons are set here synchronously so the first frame shows the right
        // status before any handler message runs.
        firewallState.set(prefs.contains("blockerEnabled") && prefs.getBoolean("blockerEnabled", false));
        sentinelSwitchState.set(prefs.contains("sentinelEnabled") && prefs.getBoolean("sentinelEnabled", false));
        boolean[] permissions = AppSentrySystemHelper.getSentinelPermissionsState(c);
        sentinelPermissionsState.set(permissions[0] && permissions[1] && permissions[2]);
        boolean showSentinelStatus = sentinelSwitchState.get() && sentinelPermissionsState.get();

        setFirewallStatus(firewallState.get());
        setSentinelStatus(showSentinelStatus);

        // MPAndroidChart needs this to convert its dp sizes to pixels before the chart is
        // configured below.
        Utils.init(requireActivity());

        // Both handlers use the main looper, so their tasks touch views on the UI thread. They
        // must exist before onResume queues work on them.
        homeHandler = new HomeHandler(Looper.getMainLooper());
        statsDataSyncHandler = new StatsDataSyncHandler(Looper.getMainLooper());


        TooltipCompat.setTooltipText(imageViewTop5AppsBlocked, c.getString(R.string.top_5_apps_blocked));
        TooltipCompat.setTooltipText(imageViewLast7DaysBlocked, c.getString(R.string.last_7_days_blocked));


        textViewTypeBlockedHeader.setTypeface(tf);
        textViewNConnectionsHeader.setTypeface(tf);
        percentageBlockedHeader.setTypeface(tf);

        textViewTypeBlocked.setTypeface(tf);
        textViewNConnections.setTypeface(tf);
        percentageBlockedTrackers.setTypeface(tf);

        textViewTypeAttempts.setTypeface(tf);
        textViewNAttempts.setTypeface(tf);
        percentageBlockedAttempts.setTypeface(tf);

        mShortAnimationDuration = getResources().getInteger(
                android.R.integer.config_shortAnimTime);

        initializePieChartProperties(pieChartProtection, tf);

        // The host must be FirewallHomeScreenActivity, or this cast throws ClassCastException.
        FirewallHomeScreenActivity activity = (FirewallHomeScreenActivity) requireActivity();

        if (activity != null) {
            imageViewChecklist.setOnClickListener(v -> {
                Intent goToChecklist = new Intent(activity, ChecklistActivity.class);
                activity.startActivity(goToChecklist);
            });
        }

        // Queued before updateHomeTabView, so the click listeners are set before the state refresh
        // runs.
        homeHandler.queue(INITIALIZE_TOP_FIVE_APPS_UI);
        homeHandler.queue(INITIALIZE_LAST_7_DAYS_APPS_UI);

        updateHomeTabView();

    }

    /**
     * The count runs on an io thread, and its result is delivered back on the main thread, where
     * the views may be touched.
     */
    private void statsDataSyncCall(Context mContext) {

        Observable.fromCallable(() -> statsDataSyncInBackground(mContext))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Map<String, Integer>>() {
                    @Override
                    public void onCompleted() {
                        // do nothing
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failures are only printed; the counters and the chart keep their
                        // previous values.
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(Map<String, Integer> stats) {
                        // The fragment may have been detached while the query ran, so the result
                        // is dropped in that case.
                        if (!isAdded() || getContext() == null) return;
                        updateBlockedAndAttemptCounters(mContext, stats);
                    }
                });

    }

    /**
     * Has no effect until progressMenuItem is set.
     */
    public void hideProgressBar() {
        if (progressMenuItem != null) progressMenuItem.setEnabled(false).setVisible(false);
    }

    private void showProgressBar() {
        if (progressMenuItem != null) progressMenuItem.setEnabled(true).setVisible(true);
    }

    /**
     * Required by FragmentLifeCycle. This tab refreshes from onResume instead.
     */
    @Override
    public void onResumeFragment(Context context) {
        // Not Needed
    }

}
