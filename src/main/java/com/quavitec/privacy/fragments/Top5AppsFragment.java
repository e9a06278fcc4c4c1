/*
 * Shows the rows of DatabaseHelper.getTop5AppsForDashboard, one per app, each with its name, icon,
 * tracker count and blocked-attempt count. GetTopApps copies the cursor into TopApp objects on a
 * background thread, always closes the cursor, and then installs a new TopAppsAdapter. Tapping a
 * row opens CategorizedSummaryActivity for that row's uid. Loading restarts on every resume and on
 * onResumeFragment once the view exists.
 */
package com.quavitec.privacy.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eyalbira.loadingdots.LoadingDots;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.CategorizedSummaryActivity;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The five apps with the most blocked attempts in the access table. A row opens the categorized
 * summary of that app.
 */
public class Top5AppsFragment extends Fragment implements FragmentLifeCycle {

    public RecyclerView mTopAppsRecyclerView;
    public LoadingDots mLoadingDots;
    public TextView mEmptyTextView;

    /**
     * One row of getTop5AppsForDashboard: apps sharing a uid come as separate rows.
     */
    public static class TopApp {
        /**
         * Sent to the summary screen as selectedAppUID, so rows that share a uid open the same
         * summary.
         */
        public int uid;
        public String packageName;
        /**
         * Read from the Total_Block_Count column.
         */
        public int blockedAttempts;
        /**
         * Read from the Total_Trackers_Count column.
         */
        public int trackers;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_blocked_summary_list, container, false);
        mTopAppsRecyclerView = rootView.findViewById(R.id.recyclerView_blockedSummary);
        mLoadingDots = rootView.findViewById(R.id.loadingDots);
        mEmptyTextView = rootView.findViewById(R.id.text_emptyScreen);
        mTopAppsRecyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume runs the query again, and a task still running is not cancelled.
        new GetTopApps(requireContext()).execute();
    }

    @Override
    public void onResumeFragment(Context context) {
        // Before onCreateView the list view is null, so the guard skips the load.
        if (isAdded() && getView() != null) {
            new GetTopApps(context).execute();
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class GetTopApps extends AsyncTask<Void, Void, List<TopApp>> {

        public final Context mContext;

        public GetTopApps(Context context) {
            mContext = context;
        }

        @Override
        public void onPreExecute() {
            mLoadingDots.setVisibility(View.VISIBLE);
            mLoadingDots.startAnimation();
        }

        @Override
        public List<TopApp> doInBackground(Void... voids) {
            List<TopApp> topApps = new ArrayList<>();
            // Starts as null so the finally block closes the cursor only if one was obtained.
            Cursor cursor = null;
            try {
                cursor = DatabaseHelper.getInstance(mContext).getTop5AppsForDashboard();
                // A null cursor yields an empty list, which shows the empty text.
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        TopApp topApp = new TopApp();
                        // Columns are looked up by name for each row, so the order of columns in
                        // the query does not matter.
                        topApp.uid = cursor.getInt(cursor.getColumnIndex("uid"));
                        topApp.packageName = cursor.getString(cursor.getColumnIndex("pkgname"));
                        topApp.blockedAttempts = cursor.getInt(cursor.getColumnIndex("Total_Block_Count"));
                        topApp.trackers = cursor.getInt(cursor.getColumnIndex("Total_Trackers_Count"));
                        topApps.add(topApp);
                    }
                }
            } finally {
                // Runs even if reading a row throws; the exception still leaves doInBackground
                // because nothing catches it.
                if (cursor != null) {
                    cursor.close();
                }
            }
            return topApps;
        }

        @Override
        public void onPostExecute(List<TopApp> topApps) {
            // The query can finish after the fragment was detached; then the views are left
            // untouched.
            if (!isAdded()) return;
            mLoadingDots.stopAnimation();
            mLoadingDots.setVisibility(View.GONE);
            mTopAppsRecyclerView.setAdapter(new TopAppsAdapter(mContext, topApps));
            mEmptyTextView.setVisibility(topApps.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    public class TopAppsAdapter extends RecyclerView.Adapter<TopAppsAdapter.TopAppViewHolder> {

        public final Context mContext;
        public final List<TopApp> mTopApps;

        public TopAppsAdapter(Context context, List<TopApp> topApps) {
            mContext = context;
            mTopApps = topApps;
        }

        @NonNull
        @Override
        public TopAppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new TopAppViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_blocked_summary_row, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull TopAppViewHolder holder, int position) {
            TopApp topApp = mTopApps.get(position);
            // The display name is resolved from the package name at bind time, not stored in
            // TopApp.
            holder.mTitleView.setText(RedmorphUtils.getAppName(topApp.packageName, mContext));
            // The count fills the placeholder of the format string; for example, trackers = 3 puts
            // 3 into mui_trackers_count.
            holder.mTrackersView.setText(mContext.getString(R.string.mui_trackers_count, topApp.trackers));
            holder.mAttemptsView.setText(mContext.getString(R.string.mui_blocked_attempts_count, topApp.blockedAttempts));
            try {
                // An uninstalled package falls back to a null drawable.
                SentinelHelper.setImageDrawable(mContext,
                        mContext.getPackageManager().getApplicationIcon(topApp.packageName), holder.mIconView);
            } catch (PackageManager.NameNotFoundException e) {
                SentinelHelper.setImageDrawable(mContext, null, holder.mIconView);
            }
            holder.itemView.setOnClickListener(v -> {
                Intent summaryIntent = new Intent(mContext, CategorizedSummaryActivity.class);
                // The uid, not the package name, tells the summary screen which app to show.
                summaryIntent.putExtra("selectedAppUID", topApp.uid);
                startActivity(summaryIntent);
            });
        }

        @Override
        public int getItemCount() {
            return mTopApps.size();
        }

        public class TopAppViewHolder extends RecyclerView.ViewHolder {
            public final ImageView mIconView;
            public final TextView mTitleView;
            public final TextView mTrackersView;
            public final TextView mAttemptsView;

            public TopAppViewHolder(View itemView) {
                super(itemView);
                mIconView = itemView.findViewById(R.id.image_appIcon);
                mTitleView = itemView.findViewById(R.id.text_title);
                mTrackersView = itemView.findViewById(R.id.text_trackersCount);
                mAttemptsView = itemView.findViewById(R.id.text_attemptsCount);
            }
        }
    }
}
