/*
 * Shows the checklist items of one category and lets the user tick them off or open the settings
 * screen each one points to. GetChecklistItems queries the checklist table on a background thread,
 * filtered by getChecklistCategory, and hands the rows to a new ChecklistAdapter. Each checkbox
 * change is written back to that row straight away, on the main thread. The list is loaded again
 * on every resume and whenever the host calls onResumeFragment after the view exists, with nothing
 * cached between loads.
 */
package com.quavitec.privacy.fragments;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.dao.Dao;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.privacy.R;
import com.quavitec.privacy.helpers.database.ChecklistDatabaseHelper;
import com.quavitec.privacy.models.checklist.ChecklistItem;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Privacy tab of the checklist: the ChecklistItem rows of category "privacy". Ticking an entry
 * stores it as done; tapping it opens the settings screen named by its action, when it has one.
 */
public class PrivacyChecklistFragment extends Fragment implements FragmentLifeCycle {

    public RecyclerView mChecklistRecyclerView;
    public TextView mEmptyTextView;

    /**
     * The category of ChecklistItem this tab lists.
     */
    public String getChecklistCategory() {
        // Called from doInBackground, so the query always filters on whatever this returns.
        return "privacy";
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_checklist, container, false);
        mChecklistRecyclerView = rootView.findViewById(R.id.recyclerView_checklist);
        mEmptyTextView = rootView.findViewById(R.id.text_emptyScreen);
        mChecklistRecyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume starts a fresh query, so ticks saved elsewhere appear on return.
        new GetChecklistItems(requireContext()).execute();
    }

    @Override
    public void onResumeFragment(Context context) {
        // Before onCreateView the list view is null, so the guard skips the load.
        if (isAdded() && getView() != null) {
            new GetChecklistItems(context).execute();
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class GetChecklistItems extends AsyncTask<Void, Void, List<ChecklistItem>> {

        public final Context mContext;

        public GetChecklistItems(Context context) {
            mContext = context;
        }

        @Override
        public List<ChecklistItem> doInBackground(Void... voids) {
            try {
                // Exact match on the category column; rows of any other category never reach this
                // tab.
                return ChecklistDatabaseHelper.getHelper(mContext.getApplicationContext()).getChecklistItemDao()
                        .queryBuilder().where().eq("category", getChecklistCategory()).query();
            } catch (SQLException e) {
                // On a query failure an empty list is returned, so the tab shows its empty text.
                e.printStackTrace();
                return new ArrayList<>();
            }
        }

        @Override
        public void onPostExecute(List<ChecklistItem> items) {
            // The query can finish after the fragment was detached; then the views are left
            // untouched.
            if (!isAdded()) return;
            mChecklistRecyclerView.setAdapter(new ChecklistAdapter(mContext, items));
            mEmptyTextView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    public class ChecklistAdapter extends RecyclerView.Adapter<ChecklistAdapter.ChecklistViewHolder> {

        public final Context mContext;
        public final List<ChecklistItem> mItems;

        public ChecklistAdapter(Context context, List<ChecklistItem> items) {
            mContext = context;
            mItems = items;
        }

        @NonNull
        @Override
        public ChecklistViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ChecklistViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_checklist, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ChecklistViewHolder holder, int position) {
            ChecklistItem item = mItems.get(position);
            holder.mTitleView.setText(item.getTitle());
            holder.mDescriptionView.setText(item.getDescription());
            // Detaching the listener first stops setChecked on a recycled holder from writing
            // another item's state to the database.
            holder.mDoneCheckBox.setOnCheckedChangeListener(null);
            holder.mDoneCheckBox.setChecked(item.isChecked());
            holder.mDoneCheckBox.setOnCheckedChangeListener((view, isChecked) -> {
                // The in-memory item changes before the write, so it keeps the new state even if
                // the update throws.
                item.setChecked(isChecked);
                try {
                    Dao<ChecklistItem, Integer> dao = ChecklistDatabaseHelper
                            .getHelper(mContext.getApplicationContext()).getChecklistItemDao();
                    // ORMLite's update writes every field of the item, matched by its id, and runs
                    // here on the main thread.
                    dao.update(item);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            });
            holder.itemView.setOnClickListener(v -> {
                // An item with a null or empty action ignores taps.
                if (TextUtils.isEmpty(item.getAction())) return;
                try {
                    // The action string becomes an implicit intent; if no activity handles it, the
                    // exception is caught and the tap does nothing.
                    startActivity(new Intent(item.getAction()));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            });
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        public class ChecklistViewHolder extends RecyclerView.ViewHolder {
            public final CheckBox mDoneCheckBox;
            public final TextView mTitleView;
            public final TextView mDescriptionView;

            public ChecklistViewHolder(View itemView) {
                super(itemView);
                mDoneCheckBox = itemView.findViewById(R.id.checkbox_itemDone);
                mTitleView = itemView.findViewById(R.id.text_itemTitle);
                mDescriptionView = itemView.findViewById(R.id.text_itemDescription);
            }
        }
    }
}
