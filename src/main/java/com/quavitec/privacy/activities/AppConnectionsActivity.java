/*
 * Lists the network connections recorded for one app, for all apps, or for the PD records, grouped
 * into expandable sections. fetchAppConnections runs an AsyncTask that reads rows from
 * DatabaseHelper on a worker thread and splits them into blocked and allowed. Blocked rows are
 * filed under tracker categories taken from the application's TrackerLibrary, and allowed rows go
 * under "Connections Allowed". The sorted map is then handed to SelectedAppConnectionsAdapter on
 * the UI thread. A load starts on every onStart, and again whenever an AdapterToFragmentEvent
 * carrying "AdapterUpdatedEvent" arrives while the activity is registered between onResume and
 * onStop.
 */
package com.quavitec.privacy.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.SparseArray;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.android.tools.r8.GeneratedOutlineSupport;
import com.eyalbira.loadingdots.LoadingDots;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToFragmentEvent;
import com.quavitec.privacy.BuildConfig;
import com.quavitec.privacy.R;
import com.quavitec.privacy.adapters.SelectedAppConnectionsAdapter;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.models.containers.AppConnectionsModel;
import com.quavitec.privacy.models.containers.DomainCategory;
import com.quavitec.privacy.models.containers.TrackerLibrary;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AppConnectionsActivity extends AppCompatActivity {

    /**
     * -1 means all apps, -2 means the PD records, and any other value is a single app's UID.
     * onCreate replaces it with the value from the launching intent.
     */
    public int mSelectedAppUID = -1;
    /**
     * Index of the last expanded group. The expand listener updates it, and each finished load
     * expands that group again.
     */
    public int lastPosition = 0;

    public ExpandableListView mAppConnectionsListView;
    public RelativeLayout mEmptyScreenRelativeLayout;
    public LoadingDots mLoadingDots;
    public String packageName;

    /**
     * Holds the last non-empty result. A load that yields nothing leaves both this field and the
     * list as they were.
     */
    public TreeMap<String, List<AppConnectionsModel>> categorisedAppConnections;

    /**
     * Each call starts a separate task that shows the loading dots, builds a fresh map and, if the
     * map is non-empty, replaces the list's adapter.
     */
    @SuppressLint("StaticFieldLeak")
    private void fetchAppConnections(final Context mContext, int expandedGroup) {
        // onPreExecute and onPostExecute run on the UI thread and doInBackground runs on a worker
        // thread, so only the first and last of these touch views directly.
        new AsyncTask<Void, Void, Void>() {
            // Each task builds and shows its own map.
            private TreeMap<String, List<AppConnectionsModel>> categorisedAppConnections;

            @Override
            public void onPreExecute() {
                super.onPreExecute();
                mLoadingDots.setVisibility(View.VISIBLE);
                mLoadingDots.startAnimation();
            }

            @Override
            public Void doInBackground(Void... voids) {
                // A TreeMap keeps group keys in natural String order, so the list shows its
                // sections alphabetically; for example "Connections Allowed" comes before
                // "Uncategorized Trackers".
                categorisedAppConnections = new TreeMap<>();
                int colDaddr, colTime, colAllowed, colUid, colBlockCount;
                Cursor cursor = null;
                try {
                    // -2 selects the PD records, -1 all records, anything else a single app
                    if(mSelectedAppUID == -2) {
                        cursor = DatabaseHelper.getInstance(mContext).getAccessPDCompleteRecords();
                    } else if (mSelectedAppUID == -1) {
                        cursor = DatabaseHelper.getInstance(mContext).getAccessCompleteRecordsWithReceivedCount();
                    } else {
                        cursor = DatabaseHelper.getInstance(mContext).getAccessRecordsForUID(mSelectedAppUID);

                    }
                    // Each key is the array's current size, so entries are numbered 0, 1, 2 in
                    // cursor order and the loops below can read them back with get(i).
                    final SparseArray<AppConnectionsModel> blockedConnections = new SparseArray<>();
                    final SparseArray<AppConnectionsModel> allowedConnections = new SparseArray<>();
                    // On a fresh cursor, moveToNext moves to the first row, so a false result
                    // means there are no rows. The column indexes are looked up once, before the
                    // loop.
                    if(cursor != null && cursor.moveToNext()) {
                        colDaddr = cursor.getColumnIndex("daddr");
                        colTime = cursor.getColumnIndex("time");
                        colAllowed = cursor.getColumnIndex("allowed");
                        colUid = cursor.getColumnIndex("uid");
                        colBlockCount = cursor.getColumnIndex("block_count");
                        do {
                            AppConnectionsModel model = new AppConnectionsModel();
                            model.daddr = cursor.getString(colDaddr);
                            model.time = cursor.getLong(colTime);
                            model.allowed = cursor.getInt(colAllowed);
                            model.uid = cursor.getString(colUid);
                            model.attemptsBlocked = cursor.getInt(colBlockCount);
                            // A row counts as blocked only when block_count is above zero. The
                            // allowed column is copied into the model but plays no part in this
                            // split.
                            if(cursor.getInt(colBlockCount) > 0) {
                                int mBlockedPosition = blockedConnections.size();
                                blockedConnections.put(mBlockedPosition, model);
                            } else {
                                int mAllowedPosition = allowedConnections.size();
                                allowedConnections.put(mAllowedPosition, model);
                            }
                        } while(cursor.moveToNext());
                    } else {
                        // This is called from the worker thread, which is why it uses
                        // runOnUiThread. The categorising below still runs on the empty arrays and
                        // leaves the map empty.
                        showEmptyMessageIfNoData();
                    }

                    // When there is no tracker library or no category array, nothing is grouped at
                    // all, allowed connections included. The map then stays empty and
                    // onPostExecute leaves the screen unchanged.
                    TrackerLibrary trackerLibrary = ((UltimatePrivacyApplication)mContext.getApplicationContext()).getTrackerLibrary();
                    if(trackerLibrary != null) {
                        DomainCategory[] domain_categories = trackerLibrary.category;
                        if (domain_categories != null) {
                            List<DomainCategory> categories = Arrays.asList(domain_categories);
                            String daddr, categoryName;
                            int listSize = categories.size();
                            int blockedSize = blockedConnections.size();
                            int itemListSize;
                            List<String> domainList;
                            DomainCategory domainCategory;
                            // Group blocked connections by tracker category, merging repeated addresses
                            for (int i = 0; i < blockedSize; i++) {
                                AppConnectionsModel appConnectionsModel = blockedConnections.get(i);
                                daddr = appConnectionsModel.daddr;
                                boolean categoryExists = false;
                                categoryName = "";
                                // Picks the first category that has a listed domain contained in
                                // the address; for example, a domain "tracker.com" matches
                                // "cdn.tracker.com". When nothing matches, categoryName is left
                                // holding the last category's name, but categoryExists stays
                                // false, so the address goes to "Uncategorized Trackers".
                                for (int j = 0; j < listSize; j++) {
                                    domainCategory = categories.get(j);
                                    categoryName = domainCategory.categoryName;
                                    domainList = Arrays.asList(domainCategory.categoryDomainList);
                                    itemListSize = domainList.size();
                                    for (int k = 0; k < itemListSize; k++) {
                                        if (daddr.contains(domainList.get(k))) {
                                            categoryExists = true;
                                            break;
                                        }
                                    }
                                    if (categoryExists) {
                                        break;
                                    }
                                }
                                if(categoryExists) {
                                    // A matched category whose name is null or empty gets no
                                    // group, so that connection is left out of the list.
                                    if (categoryName != null && categoryName.length() > 0) {
                                        if (categorisedAppConnections.get(categoryName) != null) {
                                            List<AppConnectionsModel> mConnectionList = categorisedAppConnections.get(categoryName);
                                            int itemSizeTwo = mConnectionList.size();
                                            boolean searchResult = false;
                                            for (int searchIndex = 0; searchIndex < itemSizeTwo; searchIndex++) {
                                                // An existing entry with the same address, compared
                                                // ignoring case, absorbs the new row: urlCount rises
                                                // by one and the block counts are added, so 3 and 2
                                                // give 5. The entry is then moved to the end of its
                                                // list, and the loop stops at once, so the shifted
                                                // indexes are never read.
                                                if (daddr.equalsIgnoreCase(mConnectionList.get(searchIndex).daddr)) {
                                                    searchResult = true;
                                                    AppConnectionsModel model = mConnectionList.get(searchIndex);
                                                    model.urlCount = model.urlCount + 1;
                                                    model.attemptsBlocked = model.attemptsBlocked + blockedConnections.get(i).attemptsBlocked;
                                                    mConnectionList.remove(searchIndex);
                                                    mConnectionList.add(model);
                                                    break;
                                                }
                                            }
                                            if (!searchResult) {
                                                mConnectionList.add(blockedConnections.get(i));
                                            }
                                            categorisedAppConnections.put(categoryName, mConnectionList);
                                        } else {
                                            List<AppConnectionsModel> mConnectionList = new ArrayList<>();
                                            mConnectionList.add(blockedConnections.get(i));
                                            categorisedAppConnections.put(categoryName, mConnectionList);
                                        }
                                    }
                                } else {
                                    // Uses the same merging as the named categories, but under the
                                    // fixed key "Uncategorized Trackers".
                                    if (categorisedAppConnections.get("Uncategorized Trackers") != null) {
                                        List<AppConnectionsModel> mConnectionList = categorisedAppConnections.get("Uncategorized Trackers");
                                        int itemSizeTwo = mConnectionList.size();
                                        boolean searchResult = false;
                                        for (int searchIndex = 0; searchIndex < itemSizeTwo; searchIndex++) {
                                            if (daddr.equalsIgnoreCase(mConnectionList.get(searchIndex).daddr)) {
                                                searchResult = true;
                                                AppConnectionsModel model = mConnectionList.get(searchIndex);
                                                model.urlCount = model.urlCount + 1;
                                                model.attemptsBlocked = model.attemptsBlocked + blockedConnections.get(i).attemptsBlocked;
                                                mConnectionList.remove(searchIndex);
                                                mConnectionList.add(model);
                                                break;
                                            }
                                        }
                                        if (!searchResult) {
                                            mConnectionList.add(blockedConnections.get(i));
                                        }
                                        categorisedAppConnections.put("Uncategorized Trackers", mConnectionList);
                                    } else {
                                        List<AppConnectionsModel> mConnectionList = new ArrayList<>();
                                        mConnectionList.add(blockedConnections.get(i));
                                        categorisedAppConnections.put("Uncategorized Trackers", mConnectionList);
                                    }
                                }
                            }
                            int allowedSize = allowedConnections.size();
                            if(allowedSize > 0) {
                                // Allowed connections are appended in cursor order with no
                                // merging, so an address that appears in several rows appears once
                                // per row.
                                for(int i=0; i < allowedSize; i++) {
                                    if(categorisedAppConnections.get("Connections Allowed") == null) {
                                        List<AppConnectionsModel> mConnectionList = new ArrayList<>();
                                        mConnectionList.add(allowedConnections.get(i));
                                        categorisedAppConnections.put("Connections Allowed", mConnectionList);
                                    } else {
                                        List<AppConnectionsModel> mConnectionList = categorisedAppConnections.get("Connections Allowed");
                                        mConnectionList.add(allowedConnections.get(i));
                                        categorisedAppConnections.put("Connections Allowed", mConnectionList);
                                    }
                                }
                            }
                        }
                    }
                } finally {
                    // Closed in finally so the cursor is released even if reading or grouping
                    // throws.
                    if(cursor != null)
                        cursor.close();
                }
                return null;
            }

            @Override
            public void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // With an empty map the previous adapter and visibility stay as they are, and only
                // the loading dots change.
                if(categorisedAppConnections != null && categorisedAppConnections.size() > 0) {
                    // The task's own map is copied to the activity field only after a non-empty
                    // load.
                    AppConnectionsActivity.this.categorisedAppConnections = categorisedAppConnections;
                    mAppConnectionsListView.setVisibility(View.VISIBLE);
                    mEmptyScreenRelativeLayout.setVisibility(View.GONE);
                    // A new adapter is built on every load rather than updating the old one.
                    SelectedAppConnectionsAdapter mAppConnectionsListAdapter = new SelectedAppConnectionsAdapter(mContext, categorisedAppConnections);
                    mAppConnectionsListView.setAdapter(mAppConnectionsListAdapter);
                    // Re-opens the group that was expanded before the reload, if it still exists.
                    if(lastPosition < categorisedAppConnections.size()) {
                        mAppConnectionsListView.expandGroup(lastPosition);
                    }
                }
                // Runs for empty and non-empty results alike, stopping the animation that
                // onPreExecute started.
                mLoadingDots.stopAnimation();
                mLoadingDots.setVisibility(View.INVISIBLE);
            }
        }.execute();
    }

    /**
     * Posts to the UI thread, so it can be called from doInBackground. It hides the list and shows
     * the empty-screen layout.
     */
    private void showEmptyMessageIfNoData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAppConnectionsListView.setVisibility(View.GONE);
                mEmptyScreenRelativeLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selected_app_connections);

        if(StringUtils.equalsIgnoreCase(BuildConfig.BUILD_TYPE, "developer")) {
            GeneratedOutlineSupport.outline20();
        }

        mLoadingDots = findViewById(R.id.loadingDots);
        mAppConnectionsListView = findViewById(R.id.listView_appConnections);

        // Empty Screen Elements
        TextView mEmptyScreenTitleTextView = findViewById(R.id.text_emptyScreenTitle);
        TextView mEmptyScreenDescTextView = findViewById(R.id.text_emptyScreenDesc);
        mEmptyScreenRelativeLayout = findViewById(R.id.relativeLayout_emptyScreen);

        // Header buttons
        ImageView backButtonImageView = findViewById(R.id.backButton);
        TextView headertextView = findViewById(R.id.headerTextTV);
        ImageView appSettingsImageView = findViewById(R.id.image_appSettings);
        headertextView.setText(getResources().getString(R.string.security_connection_text));
        headertextView.setText(getResources().getString(R.string.security_connection_text));

        Typeface mediumFont = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_medium);
        Typeface regularFont = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);
        Typeface lightFont = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_light);

        headertextView.setTypeface(mediumFont);

        mEmptyScreenTitleTextView.setTypeface(regularFont);
        mEmptyScreenDescTextView.setTypeface(lightFont);

        // If the bundle exists but has no "selectedAppUID", getInt returns 0, and 0 is then
        // treated as a UID rather than as all apps.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mSelectedAppUID = bundle.getInt("selectedAppUID");
            packageName = bundle.getString("packageName");
        }

        backButtonImageView.setOnClickListener(v -> onBackPressed());
        // Opens the system app-details settings page for packageName as a new task.
        appSettingsImageView.setOnClickListener(v -> {
            Intent mIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri mUri = Uri.parse("package:" + packageName);
            mIntent.setData(mUri);
            mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(mIntent);
            overridePendingTransition(R.anim.slide_dialog_in_left,R.anim.slide_out_left);
        });


        // Collapse the previously expanded group when another one is expanded
        mAppConnectionsListView.setOnGroupExpandListener(groupPosition -> {
            // lastPosition is recorded after this check. So expanding group 2 while group 0 is
            // open collapses group 0 first and then stores 2.
            if(lastPosition != -1 && groupPosition != lastPosition) {
                mAppConnectionsListView.collapseGroup(lastPosition);
            }
            lastPosition = groupPosition;
        });
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread, so the reload always starts from the main
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(AdapterToFragmentEvent event) {
        // Only events whose message equals "AdapterUpdatedEvent" trigger a reload; null events and
        // other messages are ignored.
        if(event != null && "AdapterUpdatedEvent".equals(event.message)) {
            fetchAppConnections(this, event.expandedGroup);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The check prevents a second registration, which EventBus rejects with an exception for a
        // subscriber that is already registered.
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Load the connection details from the database
        fetchAppConnections(getApplicationContext(), 0);
    }

    @Override
    public void onStop() {
        super.onStop();
        // After this, events posted while the activity is stopped are not received. The next
        // onStart reloads the list anyway.
        if(EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }
}
