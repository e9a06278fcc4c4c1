/*
 * Shows the destinations the user overrode by hand, grouped under the package that connected to
 * them. A GetCustomUrls task reads the access records from DatabaseHelper on a background thread
 * and collects them into a TreeMap keyed by package name, so the groups appear in sorted package
 * order. It then installs a new CustomizedURLSettingsAdapter. A reload happens on each resume, on
 * the host's onResumeFragment, and when the adapter posts "urlSettingsUpdated". That event only
 * arrives while the fragment is registered on EventBus, between onStart and onStop.
 */
package com.quavitec.privacy.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.eyalbira.loadingdots.LoadingDots;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToFragmentEvent;
import com.quavitec.privacy.R;
import com.quavitec.privacy.adapters.CustomizedURLSettingsAdapter;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.models.containers.AppConnectionsModel;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Second tab of the security settings screen: the destinations the user allowed or blocked by
 * hand (access rows with custom_flag 12), grouped by app package.
 */
public class CustomizedURLSettingsFragment extends Fragment implements FragmentLifeCycle {

    public ExpandableListView mCustomUrlsListView;
    public LoadingDots mLoadingDots;
    public TextView mEmptyTextView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The task callbacks read these view fields, so a load must not start before this method
        // has run.
        View rootView = inflater.inflate(R.layout.fragment_customized_url_settings, container, false);
        mCustomUrlsListView = rootView.findViewById(R.id.expandableLV_customUrls);
        mLoadingDots = rootView.findViewById(R.id.loadingDots);
        mEmptyTextView = rootView.findViewById(R.id.text_emptyScreen);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration here must stay paired with the unregister in onStop. EventBus rejects a
        // second register of the same subscriber.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a fresh read, so changes made on other screens show up on return.
        new GetCustomUrls(requireContext()).execute();
    }

    @Override
    public void onResumeFragment(Context context) {
        // Skipped while detached or viewless, because onPreExecute touches mLoadingDots right
        // away.
        if (isAdded() && getView() != null) {
            new GetCustomUrls(context).execute();
        }
    }

    /**
     * Posted by CustomizedURLSettingsAdapter after a row's override was deleted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(AdapterToFragmentEvent event) {
        // getContext is null once the fragment is detached, and posted events can still arrive
        // then, so both checks run before a task starts. The message text is matched without
        // regard to case.
        Context context = getContext();
        if (context != null && isAdded() && "urlSettingsUpdated".equalsIgnoreCase(event.message)) {
            new GetCustomUrls(context).execute();
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class GetCustomUrls extends AsyncTask<Void, Void, TreeMap<String, List<AppConnectionsModel>>> {

        public final Context mContext;

        public GetCustomUrls(Context context) {
            mContext = context;
        }

        @Override
        public void onPreExecute() {
            mLoadingDots.setVisibility(View.VISIBLE);
            mLoadingDots.startAnimation();
        }

        @Override
        public TreeMap<String, List<AppConnectionsModel>> doInBackground(Void... voids) {
            // A TreeMap orders the groups by the natural String order of the package names; within
            // a group, rows keep the order the cursor returns them in.
            TreeMap<String, List<AppConnectionsModel>> appsWithCustomUrls = new TreeMap<>();
            Cursor cursor = null;
            try {
                // A null cursor skips the loop, so the result is an empty map and the empty-screen
                // text is shown.
                cursor = DatabaseHelper.getInstance(mContext).getAccessCustomRecordsByDescTime(true, 0, 0);
                if (cursor != null) {
                    // The column positions are looked up once, before the loop, and reused for
                    // every row.
                    int colPackage = cursor.getColumnIndex("pkgname");
                    int colDAddr = cursor.getColumnIndex("daddr");
                    int colAllowed = cursor.getColumnIndex("allowed");
                    int colUid = cursor.getColumnIndex("uid");
                    while (cursor.moveToNext()) {
                        AppConnectionsModel model = new AppConnectionsModel();
                        model.daddr = cursor.getString(colDAddr);
                        model.allowed = cursor.getInt(colAllowed);
                        // The uid is read and kept as a String, not an int.
                        model.uid = cursor.getString(colUid);
                        String packageName = cursor.getString(colPackage);
                        // Rows for a package that has already been seen join its existing list.
                        // Example: rows (a.pkg, x), (b.pkg, y), (a.pkg, z) give {a.pkg: [x, z],
                        // b.pkg: [y]}.
                        List<AppConnectionsModel> urls = appsWithCustomUrls.get(packageName);
                        if (urls == null) {
                            urls = new ArrayList<>();
                            appsWithCustomUrls.put(packageName, urls);
                        }
                        urls.add(model);
                    }
                }
            } finally {
                // This runs in a finally block, so the cursor is closed even when reading a row
                // throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
            return appsWithCustomUrls;
        }

        @Override
        public void onPostExecute(TreeMap<String, List<AppConnectionsModel>> appsWithCustomUrls) {
            // Results that arrive after the fragment is detached are dropped, and the views are
            // left alone.
            if (!isAdded()) return;
            mLoadingDots.stopAnimation();
            mLoadingDots.setVisibility(View.GONE);
            // A new adapter is installed on every load, so groups from an earlier load do not
            // remain.
            mCustomUrlsListView.setAdapter(new CustomizedURLSettingsAdapter(mContext, appsWithCustomUrls));
            mEmptyTextView.setVisibility(appsWithCustomUrls.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
