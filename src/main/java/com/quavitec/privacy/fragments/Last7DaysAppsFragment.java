/*
 * Shows up to seven daily summaries of blocked trackers and blocked attempts, with the newest day
 * first. Every onResume, and every onResumeFragment call from the host once the view exists,
 * starts a GetLast7Days task. That task reads the full history cursor in the background, copies at
 * most DAYS_SHOWN rows starting from the last one, and then installs a new DaysAdapter. Loading
 * dots run from the start of each query until its result is shown, and an empty-screen text
 * appears when no rows came back.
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
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eyalbira.loadingdots.LoadingDots;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.privacy.R;
import com.quavitec.privacy.helpers.database.DatabaseHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Blocked trackers and attempts of the last seven days, newest day first, read from the daily
 * access_table_history rows written by the housekeeping service.
 */
public class Last7DaysAppsFragment extends Fragment implements FragmentLifeCycle {

    /**
     * Upper bound on how many history rows are copied out of the cursor, counted from its last
     * row.
     */
    public static final int DAYS_SHOWN = 7;

    public RecyclerView mDaysRecyclerView;
    public LoadingDots mLoadingDots;
    public TextView mEmptyTextView;

    /**
     * One access_table_history row: trackers_count blocked destinations and attacks_count blocked
     * attempts for the day summary_for_date.
     */
    public static class DaySummary {
        public long day;
        public int trackers;
        public int attempts;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_blocked_summary_list, container, false);
        mDaysRecyclerView = rootView.findViewById(R.id.recyclerView_blockedSummary);
        mLoadingDots = rootView.findViewById(R.id.loadingDots);
        mEmptyTextView = rootView.findViewById(R.id.text_emptyScreen);
        mDaysRecyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // requireContext is used here because the fragment is attached during onResume.
        new GetLast7Days(requireContext()).execute();
    }

    @Override
    public void onResumeFragment(Context context) {
        // The getView check ensures onCreateView has run, so the views used by the task are not
        // null.
        if (isAdded() && getView() != null) {
            new GetLast7Days(context).execute();
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class GetLast7Days extends AsyncTask<Void, Void, List<DaySummary>> {

        public final Context mContext;

        public GetLast7Days(Context context) {
            mContext = context;
        }

        @Override
        public void onPreExecute() {
            mLoadingDots.setVisibility(View.VISIBLE);
            mLoadingDots.startAnimation();
        }

        @Override
        public List<DaySummary> doInBackground(Void... voids) {
            List<DaySummary> days = new ArrayList<>();
            Cursor cursor = null;
            try {
                cursor = DatabaseHelper.getInstance(mContext).getCompleteAccessTableHistory();
                // Rows come oldest first; walking from the end gives the newest seven.
                if (cursor != null && cursor.moveToLast()) {
                    // The first row is added before the condition is tested. The loop ends after
                    // DAYS_SHOWN rows or when moveToPrevious fails at the first row. With 10 rows,
                    // positions 9 down to 3 are taken; with 3 rows, all 3 are taken. An empty
                    // cursor fails moveToLast and yields an empty list.
                    do {
                        DaySummary daySummary = new DaySummary();
                        // Read as a long because it is later passed to new Date, which treats it
                        // as milliseconds since the epoch.
                        daySummary.day = cursor.getLong(cursor.getColumnIndex("summary_for_date"));
                        daySummary.trackers = cursor.getInt(cursor.getColumnIndex("trackers_count"));
                        daySummary.attempts = cursor.getInt(cursor.getColumnIndex("attacks_count"));
                        days.add(daySummary);
                    } while (days.size() < DAYS_SHOWN && cursor.moveToPrevious());
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return days;
        }

        @Override
        public void onPostExecute(List<DaySummary> days) {
            // Only attachment is checked; unlike the geolocation task there is no selection to
            // compare, so a later-finishing query simply replaces the adapter.
            if (!isAdded()) return;
            mLoadingDots.stopAnimation();
            mLoadingDots.setVisibility(View.GONE);
            mDaysRecyclerView.setAdapter(new DaysAdapter(mContext, days));
            mEmptyTextView.setVisibility(days.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    public class DaysAdapter extends RecyclerView.Adapter<DaysAdapter.DayViewHolder> {

        public final Context mContext;
        public final List<DaySummary> mDays;
        /**
         * Built once per adapter with the default locale at that moment, and used only from
         * onBindViewHolder on the main thread.
         */
        public final DateFormat mDayFormat = new SimpleDateFormat("EEE, d MMM", Locale.getDefault());

        public DaysAdapter(Context context, List<DaySummary> days) {
            mContext = context;
            mDays = days;
        }

        @NonNull
        @Override
        public DayViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new DayViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_blocked_summary_row, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull DayViewHolder holder, int position) {
            DaySummary daySummary = mDays.get(position);
            holder.mTitleView.setText(mDayFormat.format(new Date(daySummary.day)));
            holder.mTrackersView.setText(mContext.getString(R.string.mui_trackers_count, daySummary.trackers));
            holder.mAttemptsView.setText(mContext.getString(R.string.mui_blocked_attempts_count, daySummary.attempts));
        }

        @Override
        public int getItemCount() {
            return mDays.size();
        }

        public class DayViewHolder extends RecyclerView.ViewHolder {
            public final TextView mTitleView;
            public final TextView mTrackersView;
            public final TextView mAttemptsView;

            public DayViewHolder(View itemView) {
                super(itemView);
                // The row layout is shared with app rows; its icon is hidden because each row here
                // is a day, not an app.
                itemView.findViewById(R.id.image_appIcon).setVisibility(View.GONE);
                mTitleView = itemView.findViewById(R.id.text_title);
                mTrackersView = itemView.findViewById(R.id.text_trackersCount);
                mAttemptsView = itemView.findViewById(R.id.text_attemptsCount);
            }
        }
    }
}
