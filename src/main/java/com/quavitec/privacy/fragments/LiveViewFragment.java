/*
 * Shows the app's recorded network accesses in two modes: a list of access events, and a graph of
 * apps linked to the domains they contacted, which can be filtered by app group, a single app or a
 * time choice. Each load queries DatabaseHelper on the RxJava io scheduler and hands the result to
 * the main thread, where adapters or the SpyderWebView are updated. Refreshes come from the
 * database access-change listener, a preference change, EventBus messages and resume calls, and
 * most of them go through a main-looper Handler. That handler also shows a one-time dialog driven
 * by preference keys. Views are bound in onCreateView, the handler and listeners are set up in
 * onViewCreated, and onStart and onStop pair the preference and EventBus registration.
 */
package com.quavitec.privacy.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.ceryle.radiorealbutton.RadioRealButton;
import co.ceryle.radiorealbutton.RadioRealButtonGroup;

import com.eyalbira.loadingdots.LoadingDots;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.privacy.R;
import com.quavitec.privacy.abstracts.OnGraphViewItemClickListener;
import com.quavitec.privacy.adapters.LiveViewAdapter;
import com.quavitec.privacy.adapters.RMAppBasedGraphFilterAdapter;
import com.quavitec.privacy.adapters.RMTimeBasedGraphFilterAdapter;
import com.quavitec.privacy.events.FragmentToActivityEvent;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.models.containers.LiveViewModel;
import com.quavitec.privacy.models.containers.RMAppBasedGraphFilter;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.utils.blanket.Utils;
import com.quavitec.privacy.views.SpyderWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Besides being a Fragment, the class is the click target for both graph filter adapters (the two
 * onItemClick overloads) and a shared-preference listener.
 */
public class LiveViewFragment extends Fragment
        implements FragmentLifeCycle,
        SharedPreferences.OnSharedPreferenceChangeListener,
        ComponentCallbacks2, OnGraphViewItemClickListener {
    public static final String TAG = LiveViewFragment.class.getSimpleName();

    public RecyclerView mLiveViewList;

    public LoadingDots mLoadingDots;

    public RelativeLayout mNoLiveViewDataLayout;

    public RadioRealButtonGroup mToggleLiveViewRadioBtnGrp;

    public RelativeLayout mRootRelativeLayout;

    public RecyclerView mGraphFilterRecyclerView;

    public TextView mGraphFilterTitleView;

    public ImageButton mBackImageButton;

    public ScrollView mGraphFilterScrollView;

    public TextView mFilterByAppsTitleView;

    public TextView mFilterByDurationTitleView;

    public TextView mRefreshDataTitleView;

    public TextView mResetDataTitleView;

    public ScrollView mGraphFilterSettingsScrollView;

    public RMAppBasedGraphFilterAdapter graphFilterAdapter;

    public RMTimeBasedGraphFilterAdapter rmTimeBasedGraphFilterAdapter;

    /**
     * Passed unchanged to getAccessOrderedRecordsForTimeInterval when the graph is filtered by
     * time. onItemClick(int) sets it to the clicked row position of the two-entry duration list,
     * and the app filter sets it to -1.
     */
    public int mFilterGraphBasedOnTime = 1;

    /**
     * Selects which query getAccessRecordsForGraph runs: true uses mShowSpyderWebForPackage, false
     * uses mFilterGraphBasedOnTime.
     */
    public boolean mIsGraphFilteredByApps = true;

    /**
     * Holds either one of the three group labels (recent 5, top 5, all apps) or a package name.
     * getAccessRecordsForGraph compares it with the labels ignoring case and treats any other
     * value as a package. It is empty until onViewCreated sets it to the recent-5 label.
     */
    public String mShowSpyderWebForPackage = "";

    public MenuItem mFilter;

    /**
     * Registered with DatabaseHelper in onViewCreated. It is removed in graph mode and onDestroy,
     * and added again when the list mode is chosen.
     */
    public final DatabaseHelper.AccessChangedListener accessChangedListener = new DatabaseHelper.AccessChangedListener() {
        @Override
        public void onChanged() {
            // Only a visible fragment queues a reload, so changes that arrive while it is hidden
            // do not trigger list queries.
            if (isVisible()) {
                liveViewSyncHandler.queue(LiveViewSyncHandler.TASK_GRAPH_SYNC_STATE_UPDATE);
            }
        }
    };

    /**
     * Created in onViewCreated. The listeners, onResume and onResumeFragment call it without a
     * null check, so they depend on onViewCreated having run.
     */
    public volatile LiveViewSyncHandler liveViewSyncHandler;

    public int coachMarkScreenCounter = 0;

    public RelativeLayout mNoSpyderwebDataLayout;

    public SpyderWebView mSpyderWebView;

    public LiveViewAdapter mLiveViewAdapter;

    /**
     * Written by getAccessRecordsForGraph on the io thread and read by updateSpyderWeb on the main
     * thread once that graph JSON arrives, so the empty state matches the last build.
     */
    public boolean mAreSpyderwebNodesEmpty = false;

    /**
     * Message code for the green-light dialog. It differs from TASK_GRAPH_SYNC_STATE_UPDATE (7),
     * which keeps the two cases in handleMessage apart.
     */
    public static final int TASK_SHOW_GREEN_LIGHT_POP_UP = 1837;

    /**
     * Runs on the main thread with the list built by loadAppsListInBackground.
     */
    private void updateAppsListUi(Context context, List<RMAppBasedGraphFilter> items) {
        mGraphFilterRecyclerView.setHasFixedSize(true);
        WrapContentLinearLayoutManager mLayoutManager = new WrapContentLinearLayoutManager(context);
        mGraphFilterRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter is built only once. While it exists, later calls reattach it and the new
        // items are not used. The reset dialog and onViewCreated set it to null so the next load
        // builds a fresh one.
        if (graphFilterAdapter == null) {
            graphFilterAdapter = new RMAppBasedGraphFilterAdapter(context, items, LiveViewFragment.this);
        }
        mGraphFilterRecyclerView.setAdapter(graphFilterAdapter);
    }

    /**
     * Runs on the io scheduler. The result starts with the three group entries in fixed order,
     * followed by the recorded apps sorted by name.
     */
    private List<RMAppBasedGraphFilter> loadAppsListInBackground(Context context) {
        List<RMAppBasedGraphFilter> filterList = new ArrayList<>();

        // Each group entry uses its localized label as both package name and display name.
        // onItemClick copies that label into mShowSpyderWebForPackage, where
        // getAccessRecordsForGraph recognises it.
        RMAppBasedGraphFilter mRecent5AppsFilter = new RMAppBasedGraphFilter(getResources()
                .getString(R.string.recent_5_apps),
                getResources()
                        .getString(R.string.recent_5_apps));

        RMAppBasedGraphFilter mTop5AppsFilter = new RMAppBasedGraphFilter(getResources()
                .getString(R.string.top_5_apps),
                getResources().getString(R.string.top_5_apps));

        RMAppBasedGraphFilter mAllAppsFilter = new RMAppBasedGraphFilter(getResources()
                .getString(R.string.all_apps),
                getResources().getString(R.string.all_apps));

        filterList.add(mRecent5AppsFilter);

        filterList.add(mTop5AppsFilter);

        filterList.add(mAllAppsFilter);

        List<RMAppBasedGraphFilter> apps = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.getInstance(context)
                    .getApplicationListFromAccessRecords("access");

            int packageNameColumnNumber = cursor.getColumnIndex("pkgname");

            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                String packageName = cursor.getString(packageNameColumnNumber);
                String appName = RedmorphUtils.getAppName(packageName, context);
                // Skips apps whose name resolves to "(System)", the firewall's own package, and
                // disabled applications, so none of them can be picked as a graph filter.
                if (appName.equalsIgnoreCase("(System)")
                        || packageName.equalsIgnoreCase("com.quavitec.intelligent.privacy.firewall")
                        || RedmorphUtils.isDisabledApplication(packageName, context)) {
                    continue;
                }
                apps.add(new RMAppBasedGraphFilter(packageName, appName));
            }
            // Sorts only the app entries, ignoring case, so the three group entries stay first.
            Collections.sort(apps, (app1, app2) -> app1.applicationName
                    .compareToIgnoreCase(app2.applicationName));

            filterList.addAll(apps);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return filterList;
    }

    /**
     * Runs on the io scheduler and returns a JSON object with two parallel arrays: "domainList"
     * holds app names, and "totalThirdPartyDomainList" holds, at the same index, that app's list
     * of domains. It returns null when the JSON cannot be built.
     */
    private JSONObject getAccessRecordsForGraph(Context context) {
        // Passed to every query as a limit, and also used below as the per-app row cap.
        int PRIVACY_MAX_LEVEL = 50;
        JSONObject graphJson = new JSONObject();
        // Unique domains seen for the current package (as returned by getDomain). It is used only
        // to tell whether the current group has any rows at all.
        List<String> trackerOrKeywordForPackageName = new ArrayList<>();
        List<String> trackerListForPackage = new ArrayList<>();

        List<String> mArrPkgName = new ArrayList<>();
        List<List<String>> mArrTrackersListPerPackage = new ArrayList<>();

        List<String> arrMaxUrlPerApp = new ArrayList<>();

        String previousPackageName = null;
        String appName = null;
        String packageName = null;

        Cursor cursor = null;
        try {
            // Group labels are matched ignoring case. A value that matches no label goes to the
            // per-package query, so an unknown string yields the records for that string as a
            // package name.
            if (mIsGraphFilteredByApps) {
                if (mShowSpyderWebForPackage.equalsIgnoreCase(getResources()
                        .getString(R.string.top_5_apps))) {
                    cursor = DatabaseHelper.getInstance(context)
                            .getAccessOrderedRecordsForTop5Apps(PRIVACY_MAX_LEVEL);
                } else if (mShowSpyderWebForPackage.equalsIgnoreCase(getResources()
                        .getString(R.string.recent_5_apps))) {
                    cursor = DatabaseHelper.getInstance(context)
                            .getAccessOrderedRecordsForRecent5Apps(PRIVACY_MAX_LEVEL);
                } else if (mShowSpyderWebForPackage.equalsIgnoreCase(getResources()
                        .getString(R.string.all_apps))) {
                    cursor = DatabaseHelper.getInstance(context)
                            .getAccessOrderedRecords(PRIVACY_MAX_LEVEL);
                } else {
                    cursor = DatabaseHelper.getInstance(context)
                            .getAccessOrderedRecordsForPackage(PRIVACY_MAX_LEVEL,
                                    mShowSpyderWebForPackage);
                }
            } else {
                cursor = DatabaseHelper.getInstance(context)
                        .getAccessOrderedRecordsForTimeInterval(PRIVACY_MAX_LEVEL,
                                mFilterGraphBasedOnTime);
            }

            /** add the package name and parent
             * tracker name into the graphJson Array */
            int pkgColIndex = cursor.getColumnIndex("pkgname");
            // Rows for one package must be adjacent in the cursor, because a group closes whenever
            // pkgname changes. A package that shows up again later becomes a second entry.
            int domainColIndex = cursor.getColumnIndex("daddr");
            int blockColIndex = cursor.getColumnIndex("block");

            String domainName;
            int block;

            // Moves to before the first row so that moveToNext visits every row from the start.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                packageName = cursor.getString(pkgColIndex);

                /** skip if system.system */
                if ("system.system".equalsIgnoreCase(packageName)) {
                    continue;
                }

                /** Set the previous package name for the first package */
                if (previousPackageName == null) {
                    previousPackageName = packageName;
                } else if (!previousPackageName.equals(packageName)) {

                    /** A particular package is analysed
                     * for tracker and urls and next package name comes
                     * so reset the tracker & url list */
                    mArrTrackersListPerPackage.add(arrMaxUrlPerApp);
                    // A fresh list is needed because the closed list was added to
                    // mArrTrackersListPerPackage by reference, and clearing it would empty that
                    // entry.
                    arrMaxUrlPerApp = new ArrayList<>();
                    trackerListForPackage.clear();

                    /** we have completed the chord for app and 3rd party domains
                     * so enter the package name in the spyder web records */
                    appName = RedmorphUtils.getAppName(previousPackageName, context);
                    mArrPkgName.add(appName);

                    /** a single package name is set
                     * so clear the domain list */
                    trackerOrKeywordForPackageName.clear();

                    /** new package name, so store it in previousPackage */
                    previousPackageName = packageName;
                }

                /** limit the number of rows inserted for a particular app */
                if (trackerListForPackage.size() > PRIVACY_MAX_LEVEL) {
                    // The check runs after the list grows, so an app keeps 51 rows with a limit of
                    // 50: at 51 entries the size is above 50 and the rest of that app's rows are
                    // skipped until the package changes.
                    continue;
                }

                /** check if it is blocked or not */
                block = cursor.getInt(blockColIndex);
                if (block == 1) {
                    // Blocked accesses get a "Blocked-" prefix. For example, block 1 with daddr
                    // "x.com" is stored as "Blocked-x.com", while getDomain still receives the
                    // prefixed string.
                    domainName = "Blocked-" + cursor.getString(domainColIndex);
                } else {
                    domainName = cursor.getString(domainColIndex);
                }

                /** add all the domains for a particular app in an array */
                arrMaxUrlPerApp.add(domainName);
                // Mirrors arrMaxUrlPerApp for the current group. It drives the row cap, and at the
                // end it supplies the last group's domain list.
                trackerListForPackage.add(domainName);
                String domain = RedmorphUtils.getDomain(domainName);
                if (!trackerOrKeywordForPackageName.contains(domain)) {
                    trackerOrKeywordForPackageName.add(domain);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The loop only stores a group when the package changes, so the last group is stored here.
        // With no rows, previousPackageName is null and the empty domain set stops the block.
        if (previousPackageName != null
                && trackerOrKeywordForPackageName.size() > 0) {

            /** add the package name in package name array */
            mArrPkgName.add(RedmorphUtils.getAppName(previousPackageName, context));

            /** add the total tracker or urls for particular package */
            mArrTrackersListPerPackage.add(trackerListForPackage);
        }

        try {
            // Worked example: rows (A, d1, 0), (A, d2, 1), (B, d3, 0) give domainList [name of A,
            // name of B] and totalThirdPartyDomainList [[d1, Blocked-d2], [d3]].
            graphJson.put("domainList", new JSONArray(mArrPkgName));
            graphJson.put("totalThirdPartyDomainList", new JSONArray(mArrTrackersListPerPackage));

            /** update isEmpty status to show the empty screen or not */
            mAreSpyderwebNodesEmpty = mArrPkgName.size() == 0 || mArrTrackersListPerPackage.size() == 0;
            return graphJson;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Runs on the io scheduler. It copies each row of getAccessByDescTime into a LiveViewModel,
     * keeping the cursor order, and returns an empty list when the cursor is null.
     */
    private List<LiveViewModel> getLiveViewEventsObject(Context context) {
        List<LiveViewModel> mLiveViewModels = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.getInstance(context)
                    .getAccessByDescTime();

            if (cursor == null) {
                return mLiveViewModels;
            }

            LiveViewModel mModel;
            while (cursor.moveToNext()) {
                mModel = new LiveViewModel();
                // Column indexes are looked up again for every row; the values read are the same
                // as with a single lookup before the loop.
                int allowedColIndex = cursor.getColumnIndex("allowed");
                mModel.setAllowed(cursor.getInt(allowedColIndex));

                int daddrColIndex = cursor.getColumnIndex("daddr");
                mModel.setDaddr(cursor.getString(daddrColIndex));

                int timeColIndex = cursor.getColumnIndex("time");
                mModel.setTime(cursor.getLong(timeColIndex));

                int uidColIndex = cursor.getColumnIndex("uid");
                mModel.setUid(cursor.getInt(uidColIndex));
                mLiveViewModels.add(mModel);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return mLiveViewModels;
    }

    private void clearAccessRecords(Context context) {
        // Called from the reset dialog. The list refreshes afterwards only through whatever change
        // notice the database sends to accessChangedListener.
        DatabaseHelper.getInstance(context).clearAccess(false);
    }

    /**
     * Shows the event list and hides the empty-state layout; hideViewState does the reverse.
     */
    private void showViewState() {
        mLiveViewList.setVisibility(View.VISIBLE);
        mNoLiveViewDataLayout.setVisibility(View.GONE);
    }

    private void hideViewState() {
        mLiveViewList.setVisibility(View.GONE);
        mNoLiveViewDataLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the app filter list on the io scheduler and applies it on the main thread. An error is
     * only printed, which leaves the old adapter in place.
     */
    private void getAppsListToFilterByApps(Context mContext) {
        Observable<List<RMAppBasedGraphFilter>> observable = Observable.fromCallable(
                () -> loadAppsListInBackground(mContext)
        );

        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<RMAppBasedGraphFilter>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(List<RMAppBasedGraphFilter> items) {
                        updateAppsListUi(mContext, items);
                    }
                });
    }

    /**
     * Returns early when the settings panel is missing or not visible, so it is safe to call from
     * onResumeFragment, onStop and item clicks regardless of panel state.
     */
    private void hideGraphSettings(Context context) {
        if (mGraphFilterSettingsScrollView == null
                || mGraphFilterSettingsScrollView.getVisibility() != View.VISIBLE) {
            return;
        }
        // Restores full opacity, undoing the 0.8 dim set by showGraphSettings.
        mRootRelativeLayout.setAlpha(1f);
        RelativeLayout relativeLayout = getView().findViewById(R.id.relativeLayout_filterMenu);
        Animation inAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
        mGraphFilterSettingsScrollView.setVisibility(View.INVISIBLE);
        relativeLayout.startAnimation(inAnimation);
        relativeLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Opens the settings panel only if it is not already visible. The two title click listeners
     * are set again on each opening, which replaces the previous ones.
     */
    private void showGraphSettings(Context context) {
        if (mGraphFilterSettingsScrollView != null
                && mGraphFilterSettingsScrollView.getVisibility() != View.VISIBLE) {
            mRootRelativeLayout.setAlpha(0.8f);
            mGraphFilterSettingsScrollView.setVisibility(View.VISIBLE);
            // The 50 ms delay lets the newly visible scroll view lay out before it scrolls back to
            // the top.
            mGraphFilterSettingsScrollView.postDelayed(() -> mGraphFilterSettingsScrollView.smoothScrollTo(0, 0), 50);
            RelativeLayout mFilterOverlayLayout = getView().findViewById(R.id.relativeLayout_filterMenu);
            Animation inAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
            mFilterOverlayLayout.startAnimation(inAnimation);
            mFilterOverlayLayout.setVisibility(View.VISIBLE);
            mFilterByAppsTitleView.setOnClickListener(view -> {
                mGraphFilterTitleView.setText(context.getResources()
                        .getString(R.string.graph_filter_title_byApps));
                Animation inAnimation1 = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
                mGraphFilterScrollView.startAnimation(inAnimation1);
                mGraphFilterScrollView.setVisibility(View.VISIBLE);
                // Swaps the filter RecyclerView back to the app adapter, which is loaded
                // asynchronously.
                getAppsListToFilterByApps(context);
            });

            mFilterByDurationTitleView.setOnClickListener(view -> {
                mGraphFilterTitleView.setText(context.getResources().getString(R.string.graph_filter_title_byDuration));
                Animation inAnimation1 = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
                mGraphFilterScrollView.startAnimation(inAnimation1);
                mGraphFilterScrollView.setVisibility(View.VISIBLE);

                List<String> mTimeBasedList = new ArrayList<>();
                mTimeBasedList.add(getResources().getString(R.string.filter_1_hour));
                mTimeBasedList.add(getResources().getString(R.string.filter_2_hours));
                mGraphFilterRecyclerView.setHasFixedSize(true);
                WrapContentLinearLayoutManager mLayoutManager = new WrapContentLinearLayoutManager(context);
                mGraphFilterRecyclerView.setLayoutManager(mLayoutManager);
                // Like the app adapter, the duration adapter is built once and reused, and the new
                // mTimeBasedList is used only on the first build.
                if (rmTimeBasedGraphFilterAdapter == null) {
                    rmTimeBasedGraphFilterAdapter = new RMTimeBasedGraphFilterAdapter(context,
                            mTimeBasedList,
                            LiveViewFragment.this);
                }
                mGraphFilterRecyclerView.setAdapter(rmTimeBasedGraphFilterAdapter);
            });
        }

        // Set on every call, even when the panel was already open. Going back hides the sub-list
        // and puts the app adapter back on the shared RecyclerView.
        mBackImageButton.setOnClickListener(view -> {
            Animation inAnimation1 = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);
            mGraphFilterScrollView.startAnimation(inAnimation1);
            mGraphFilterScrollView.setVisibility(View.GONE);

            /** show the filtered list again. */
            getAppsListToFilterByApps(context);
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Only binds views here. onViewCreated styles them and attaches listeners, so it needs
        // these fields set first.
        final View rootView = inflater.inflate(R.layout.fragment_liveview, container, false);

        mLiveViewList = rootView.findViewById(R.id.customList_liveView);
        mLoadingDots = rootView.findViewById(R.id.loadingDots);
        mRootRelativeLayout = rootView.findViewById(R.id.relativeLayout_rootLayout);
        mToggleLiveViewRadioBtnGrp = rootView.findViewById(R.id.radioButtonGrp_toggleLiveView);
        mNoSpyderwebDataLayout = rootView.findViewById(R.id.relativeLayout_SpyderwebEmptyState);
        mSpyderWebView = rootView.findViewById(R.id.spyderWebView);
        mNoLiveViewDataLayout = rootView.findViewById(R.id.relativeLayout_emptyScreen);

        mFilterByAppsTitleView = rootView.findViewById(R.id.text_filterByAppsTitle);
        mFilterByDurationTitleView = rootView.findViewById(R.id.text_filterByDurationTitle);
        mResetDataTitleView = rootView.findViewById(R.id.text_resetData);
        mRefreshDataTitleView = rootView.findViewById(R.id.text_refreshData);

        mGraphFilterRecyclerView = rootView.findViewById(R.id.recyclerView_graphFilter);
        mGraphFilterTitleView = rootView.findViewById(R.id.text_graphFilterTitle);
        mBackImageButton = rootView.findViewById(R.id.imageButton_back);
        mGraphFilterScrollView = rootView.findViewById(R.id.scrollView_graph_filter);
        mGraphFilterSettingsScrollView = rootView.findViewById(R.id.scrollView_filterMenu);

        /** set this true to show the filter on the ui */
        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        mFilter = menu.findItem(R.id.menu_action_filter);

        if (mFilter != null) {
            // The filter item is hidden on each menu preparation. changeLiveViewToggle shows it in
            // graph mode and the list toggle hides it again.
            mFilter.setVisible(false);

            mFilter.setOnMenuItemClickListener(item -> {
                showStatsAndSettings();
                // Returning false leaves the click unconsumed, so normal menu item selection still
                // runs after the panel toggles.
                return false;
            });
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_liveview, menu);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        // Reacts only to this key and only while the fragment is attached with a context, which
        // reruns the delayed refresh in onResumeFragment.
        if ("clearCacheIsCompleted".equals(key)
                && isAdded()
                && getContext() != null) {
            onResumeFragment(getContext());
        }
    }

    @Override
    public void onResume() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        // Resets the mode toggle to the list position 100 ms after resume, which sets up the
        // list-first layout each time the fragment comes back.
        new Handler().postDelayed(() -> mToggleLiveViewRadioBtnGrp.setPosition(0, false), 100);

        // The popup itself checks for "greenLightedApp" and removes both keys once the dialog has
        // been shown.
        if (sharedPreferences.contains("showGreenLightPopUpDialog")) {
            liveViewSyncHandler.queue(TASK_SHOW_GREEN_LIGHT_POP_UP);
        }
        super.onResume();
    }

    @Override
    public void onResumeFragment(Context context) {
        // The 200 ms delay runs after the tab switch. The attach check runs inside the delayed
        // block because the fragment can be detached by then.
        new Handler().postDelayed(() -> {

            if (context == null
                    || !isAdded()) {
                return;
            }

            hideGraphSettings(context);
            liveViewSyncHandler.queue(LiveViewSyncHandler.TASK_GRAPH_SYNC_STATE_UPDATE);
        }, 200);
    }

    @Override
    public void onDestroy() {
        DatabaseHelper.getInstance(getContext()).removeAccessChangedListener(accessChangedListener);
        // Drops any queued sync messages so the handler does not run list loads for a destroyed
        // fragment.
        if (liveViewSyncHandler.hasMessages(LiveViewSyncHandler.TASK_GRAPH_SYNC_STATE_UPDATE)) {
            liveViewSyncHandler.removeMessages(LiveViewSyncHandler.TASK_GRAPH_SYNC_STATE_UPDATE);
        }
        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int level) {
        // TRIM_MEMORY_UI_HIDDEN and higher levels post an event asking the activity to go to the
        // home tab.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            EventBus.getDefault().post(new FragmentToActivityEvent("gotohometabtoreleaseuires"));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Context context = requireContext();
        // The handler is bound to the main looper, so every queued task, including dialog display
        // and view changes, runs on the UI thread.
        liveViewSyncHandler = new LiveViewSyncHandler(Looper.getMainLooper());

        TextView liveViewModeTitle = view.findViewById(R.id.text_liveView_selection_title);
        TextView graphFilterTitle = view.findViewById(R.id.text_graphFilters);
        TextView graphDisplayTitle = view.findViewById(R.id.text_graphDisplaySection);
        TextView mEmptyLiveViewTitle = view.findViewById(R.id.text_emptyScreenTitle);
        TextView mEmptyLiveViewDesc = view.findViewById(R.id.text_emptyScreenDesc);


        /* Fonts Initialisation */
        Typeface rubikRegular = ResourcesCompat.getFont(requireContext(), R.font.rubik_regular);
        Typeface rubikLight = ResourcesCompat.getFont(requireContext(), R.font.rubik_light);

        /* Assigning Default Fonts */
        liveViewModeTitle.setTypeface(rubikRegular);
        mEmptyLiveViewTitle.setTypeface(rubikRegular);
        mEmptyLiveViewDesc.setTypeface(rubikLight);
        graphFilterTitle.setTypeface(rubikRegular);
        mFilterByAppsTitleView.setTypeface(rubikRegular);
        mFilterByDurationTitleView.setTypeface(rubikRegular);
        graphDisplayTitle.setTypeface(rubikRegular);
        mResetDataTitleView.setTypeface(rubikRegular);
        mRefreshDataTitleView.setTypeface(rubikRegular);
        mGraphFilterTitleView.setTypeface(rubikRegular);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Paired with the removal in onDestroy. changeLiveViewToggle also removes it while the
        // graph is shown.
        DatabaseHelper.getInstance(getContext()).addAccessChangedListener(accessChangedListener);

        applyToggleBtnColorFilters(context, view);

        // The default graph filter is the recent-5 group. mIsGraphFilteredByApps starts true, so
        // the first graph load uses this label.
        mShowSpyderWebForPackage = getResources().getString(R.string.recent_5_apps);
        mResetDataTitleView.setOnClickListener(view1 -> {
            if (!isAdded()) {
                return;
            }
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(requireActivity())
                    .setTitle("Are you sure?")
                    .setMessage("Clicking OK will reset the statistics")
                    .setPositiveButton(android.R.string.ok,
                            (dialog, which) -> {
                                // Nulling the app adapter makes the next filter-list load rebuild
                                // it, so apps whose records were cleared drop out of the list.
                                graphFilterAdapter = null;
                                clearAccessRecords(context);
                                dialog.dismiss();
                                // Removes the custom-URL marker together with the cleared records.
                                if (sharedPreferences.contains("CUSTOM_URL_AVAILABLE")) {
                                    sharedPreferences.edit().remove("CUSTOM_URL_AVAILABLE").apply();
                                }
                            })
                    .setCancelable(true)
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss());
            AlertDialog dialog = alertDialog.create();
            dialog.show();

        });

        mToggleLiveViewRadioBtnGrp.setOnClickedButtonListener((button,
                                                               position) -> {
            // Position 0 is the event list and position 1 is the graph.
            switch (position) {
                case 0: {
                    if (mFilter != null) {
                        mFilter.setVisible(false);
                    }

                    /** show the list and remove the setup screen */
                    mLiveViewList.setVisibility(View.VISIBLE);
                    mNoSpyderwebDataLayout.setVisibility(View.GONE);
                    mSpyderWebView.setVisibility(View.GONE);

                    // The graph view removed the access listener; removing first keeps it
                    // registered once.
                    DatabaseHelper.getInstance(context).removeAccessChangedListener(accessChangedListener);
                    DatabaseHelper.getInstance(context).addAccessChangedListener(accessChangedListener);

                    liveViewEventsCall(getActivity());

                    /** handle the button ui */
                    if (getView() != null) {
                        RadioRealButton textualRep = getView().findViewById(R.id.radioBtn_textualRep);
                        RadioRealButton graphicalRep = getView().findViewById(R.id.radioBtn_graphicalRep);
                        graphicalRep.setDrawableTint(context.getResources()
                                .getColor(R.color.color_redmorph_red_primary_warm,
                                        null));
                        textualRep.setDrawableTint(context.getResources()
                                .getColor(R.color.white, null));
                    }
                }
                break;
                case 1: {
                    // The graph opens only for subscribed devices. Otherwise the click does
                    // nothing and the list stays as it is.
                    if (!Utils.isDeviceSubscribed(context)) {
                        break;
                    }

                    changeLiveViewToggle(context);

                }
                break;
            }
        });

        /** show progress view */
        mLoadingDots.setVisibility(View.VISIBLE);

        // First load of the event list. updateLiveViewEvents hides the loading dots when the
        // result arrives.
        liveViewEventsCall(getActivity());

        /** Anyhow show the list to avoid any white ui */
        mLiveViewList.setVisibility(View.VISIBLE);
        /** remove any old graph filter adapters */
        graphFilterAdapter = null;
        // Resets both filter adapters so a recreated view does not reuse adapters built for the
        // old view.
        rmTimeBasedGraphFilterAdapter = null;
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Both guards run on the calling thread. The loaded list is delivered on the main thread, and
     * errors are only printed.
     */
    private void liveViewEventsCall(FragmentActivity requireActivity) {
        if (!isAdded()) {
            return;
        }
        FragmentActivity activity = requireActivity;
        if (activity == null
                || activity.isFinishing()) {
            return;
        }
        Observable<List<LiveViewModel>> observable =
                Observable.fromCallable(() -> getLiveViewEventsObject(activity));

        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<LiveViewModel>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(List<LiveViewModel> mLiveViewEventsObjectList) {
                        updateLiveViewEvents(activity, mLiveViewEventsObjectList);
                    }
                });
    }

    /**
     * An empty result shows the empty layout. Otherwise the adapter and its layout manager are
     * created on the first load and later loads pass the new list to updateLiveViewObjects.
     */
    private void updateLiveViewEvents(FragmentActivity activity, List<LiveViewModel> mLiveViewEvents) {
        mLoadingDots.setVisibility(View.GONE);
        if (mLiveViewEvents.size() == 0) {
            hideViewState();
        } else {
            if (mLiveViewAdapter == null) {
                mLiveViewAdapter = new LiveViewAdapter(activity, mLiveViewEvents);
                WrapContentLinearLayoutManager mLayoutManager = new WrapContentLinearLayoutManager(activity);
                mLiveViewList.setLayoutManager(mLayoutManager);
                mLiveViewList.setAdapter(mLiveViewAdapter);
            } else {
                mLiveViewAdapter.updateLiveViewObjects(mLiveViewEvents);
            }
            if (mLiveViewEvents.size() > 0) {
                showViewState();
            } else {
                hideViewState();
            }
        }
    }

    /**
     * Toggles the settings panel based on whether it is currently visible.
     */
    private void showStatsAndSettings() {
        if (mGraphFilterSettingsScrollView.getVisibility() == View.VISIBLE) {
            hideGraphSettings(getContext());
        } else {
            showGraphSettings(getContext());
        }
    }

    /**
     * Sets the starting tints for list mode; case 0 of the toggle listener applies the same pair
     * again.
     */
    private void applyToggleBtnColorFilters(Context context, View view) {
        final RadioRealButton textualRep = view.findViewById(R.id.radioBtn_textualRep);
        final RadioRealButton graphicalRep = view.findViewById(R.id.radioBtn_graphicalRep);

        // Color Filter
        graphicalRep.setDrawableTint(context.getResources()
                .getColor(R.color.color_redmorph_red_primary_warm, null));
        textualRep.setDrawableTint(context.getResources()
                .getColor(R.color.white, null));
    }

    /**
     * Switches to graph mode: it shows the filter item, hides the list, stops list reloads by
     * removing the access listener, swaps the button tints and starts a graph load.
     */
    private void changeLiveViewToggle(Context context) {
        if (mFilter != null) {
            mFilter.setVisible(true);
        }

        /** hide the list and the empty layout */
        mLiveViewList.setVisibility(View.INVISIBLE);
        mNoLiveViewDataLayout.setVisibility(View.GONE);

        /** remove the accessChangeListener */
        DatabaseHelper.getInstance(context).removeAccessChangedListener(accessChangedListener);

        if (getView() != null) {
            RadioRealButton textualRep = getView().findViewById(R.id.radioBtn_textualRep);
            RadioRealButton graphicalRep = getView().findViewById(R.id.radioBtn_graphicalRep);
            graphicalRep.setDrawableTint(context.getResources()
                    .getColor(R.color.white, null));
            textualRep.setDrawableTint(context.getResources()
                    .getColor(R.color.color_redmorph_red_primary_warm, null));
        }
        spyderWebCall(context);
    }

    /**
     * Uses the current filter fields, so callers set mIsGraphFilteredByApps and the related field
     * before calling.
     */
    private void spyderWebCall(Context context) {
        Observable<JSONObject> observable = Observable.fromCallable(() -> getAccessRecordsForGraph(context));

        // Builds the graph JSON off the main thread and draws it on the main thread.
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<JSONObject>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(JSONObject graphJson) {
                        updateSpyderWeb(graphJson);
                    }
                });
    }

    /**
     * A detached fragment ignores the result. A null JSON (a build failure) and an empty-node flag
     * both show the empty layout instead of the graph.
     */
    private void updateSpyderWeb(JSONObject graphJson) {
        if (!isAdded()) {
            return;
        }
        if (graphJson == null || mAreSpyderwebNodesEmpty) {
            mSpyderWebView.setVisibility(View.GONE);
            mNoSpyderwebDataLayout.setVisibility(View.VISIBLE);
        } else {
            mNoSpyderwebDataLayout.setVisibility(View.GONE);
            mSpyderWebView.setGraph(graphJson);
            mSpyderWebView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Duration filter clicked: the position becomes the time argument and the graph switches to
     * time mode before it reloads.
     */
    @Override
    public void onItemClick(int pos) {
        mIsGraphFilteredByApps = false;
        mFilterGraphBasedOnTime = pos;
        Animation inAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right);
        mGraphFilterScrollView.startAnimation(inAnimation);
        mGraphFilterScrollView.setVisibility(View.GONE);
        hideGraphSettings(getContext());
        spyderWebCall(getContext());
    }

    @Override
    public void onItemClick(RMAppBasedGraphFilter RMAppBasedGraphFilter) {
        // For the three group entries this is the localized label, not a real package name, and
        // getAccessRecordsForGraph relies on that.
        String showSpyderWebForPackage = RMAppBasedGraphFilter.packageName;
        mIsGraphFilteredByApps = true;
        // -1 marks the time value as unused while the app filter is active.
        mFilterGraphBasedOnTime = -1;
        mShowSpyderWebForPackage = showSpyderWebForPackage;
        Animation inAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_right);
        mGraphFilterScrollView.startAnimation(inAnimation);
        mGraphFilterScrollView.setVisibility(View.GONE);
        hideGraphSettings(getContext());
        spyderWebCall(getContext());
    }

    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        // Paired with the unregister calls in onStop, so preference and EventBus callbacks arrive
        // only between start and stop.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // A visible filter item means graph mode, so only then is the settings panel closed on
        // stop.
        if (mFilter != null
                && mFilter.isVisible()) {
            hideGraphSettings(requireContext());
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext());
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        EventBus.getDefault().unregister(this);
    }

    /**
     * An inner handler that calls the fragment's methods. Each message first checks that the
     * fragment is still attached with a context.
     */
    public final class LiveViewSyncHandler extends Handler {

        private static final int TASK_GRAPH_SYNC_STATE_UPDATE = 7;

        public LiveViewSyncHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            if (!isAdded()) {
                return;
            }

            Context context = getContext();
            if (context == null) {
                return;
            }
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            switch (msg.what) {
                // List refresh requests from the access listener and onResumeFragment.
                case TASK_GRAPH_SYNC_STATE_UPDATE: {
                    updateAdapter();
                }
                break;
                case TASK_SHOW_GREEN_LIGHT_POP_UP: {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return;
                    }

                    String greenLightedPackageName;
                    if (sharedPreferences.contains("greenLightedApp")) {
                        // The popup needs both keys: "showGreenLightPopUpDialog" queues it in
                        // onResume and this key names the package. If this key is missing or
                        // empty, nothing is removed, so the popup is tried again on the next
                        // resume.
                        greenLightedPackageName = sharedPreferences.getString("greenLightedApp", "");
                    } else {
                        return;
                    }

                    if (TextUtils.isEmpty(greenLightedPackageName)) {
                        return;
                    }
                    PackageManager mPackageManager = activity.getPackageManager();
                    @SuppressLint("InflateParams") View partialDialogView = ((LayoutInflater) activity
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.partial_green_light_confirm_layout, null, false);
                    ImageView applicationIcon = partialDialogView.findViewById(R.id.image_starAppIcon);

                    try {
                        final PackageInfo packageInfo = mPackageManager
                                .getPackageInfo(greenLightedPackageName, PackageManager.GET_PERMISSIONS);
                        // Uses the app's own icon when it declares one, and passes null otherwise.
                        // If the package is not installed, only the exception is printed and the
                        // dialog still shows with the layout's default image.
                        if (packageInfo.applicationInfo != null && packageInfo.applicationInfo.icon != 0) {
                            try {
                                SentinelHelper.setImageDrawable(activity,
                                        activity.getPackageManager().getApplicationIcon(packageInfo.packageName),
                                        applicationIcon);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else {
                            SentinelHelper.setImageDrawable(activity, null, applicationIcon);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    new MaterialAlertDialogBuilder(activity)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                            .setView(partialDialogView)
                            .create()
                            .show();

                    // Removing both keys after the dialog is shown makes it appear once per
                    // green-lighted app.
                    sharedPreferences.edit().remove("greenLightedApp").apply();
                    sharedPreferences.edit().remove("showGreenLightPopUpDialog").apply();
                }
                break;
                default: {
                    /** do nothing */
                }
            }
        }

        /**
         * Reloads only the event list; a graph that is shown is not rebuilt by this task.
         */
        private void updateAdapter() {
            if (getContext() == null
                    || !isAdded()) {
                return;
            }
            liveViewEventsCall(getActivity());
        }

        /**
         * Sends through the fragment's liveViewSyncHandler field, which holds this same handler
         * once onViewCreated has set it. The argument can be any task code.
         */
        public void queue(int taskGraphSyncStateUpdate) {
            liveViewSyncHandler.sendEmptyMessage(taskGraphSyncStateUpdate);
        }
    }

    /**
     * MAIN_ORDERED delivers on the main thread after the post call returns. Registration exists
     * only between onStart and onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(AdapterToFragmentEvent event) {
        String message = event.message;
        // Either message reloads the event list; all other messages are ignored.
        if ("urlSettingsUpdated".equalsIgnoreCase(message)
                || "AdapterUpdatedEvent".equalsIgnoreCase(message)) {
            if (getContext() != null) {
                liveViewEventsCall(getActivity());
            }
        }
    }

    /**
     * Linear layout manager that swallows the IndexOutOfBoundsException
     * thrown while laying out the children.
     */

    public class WrapContentLinearLayoutManager extends LinearLayoutManager {
        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            // The exception is only printed, so the layout pass ends early instead of crashing the
            // app.
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }

}
