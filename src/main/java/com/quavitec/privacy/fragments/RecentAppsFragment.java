/*
 * Shows the user's green-light apps in a list that is rebuilt off the main thread each time the
 * fragment resumes. onCreateView and onViewCreated bind the views and hide the list behind loading
 * dots. onResume starts GetApplicationsList, which reads green-light rows from the local database,
 * filters, sorts and caps them in the background, then creates or updates the shared adapter and
 * reveals the list. Tapping a star reloads the blocker service and restarts RecentAppsActivity in
 * a fresh task, and the options-menu teardown resets the adapter's filter.
 */
package com.quavitec.privacy.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eyalbira.loadingdots.LoadingDots;
import com.j256.ormlite.dao.Dao;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.AppCategory;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appcategory.AppByOsCategory;
import com.quavitec.intelligent.privacy.sentinel.models.profile.GreenLightApp;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.RecentAppsActivity;
import com.quavitec.privacy.adapters.RecentAppsAdapter;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.listeners.RecentAppsClickListener;
import com.quavitec.privacy.services.BlockerService;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

public class RecentAppsFragment extends Fragment implements RecentAppsClickListener {

    /**
     * Null until the first load finishes; it is then created once and reused by every later load.
     */
    public RecentAppsAdapter recentAppsAdapter;
    public RecyclerView mApplicationsRecyclerView;
    /**
     * Assigned in onViewCreated rather than onCreateView, and onPostExecute relies on it being set
     * by then.
     */
    public RelativeLayout relativeLayout_emptyScreen;
    public LoadingDots mLoadingDots;

    public RecentAppsFragment() {
        // Required empty public constructor
    }

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.recent_apps_fragment_layout, container, false);
        mApplicationsRecyclerView = v.findViewById(R.id.recyclerView_appsList);
        mLoadingDots = v.findViewById(R.id.loadingDots);
        return v;
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        // The adapter only exists after the first load has completed, so before that there is no
        // filter to reset.
        if(recentAppsAdapter !=null){
            recentAppsAdapter.getFilter().filter("");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new task on every resume, so coming back to the fragment re-reads the database and
        // refreshes the list.
        GetApplicationsList getApplicationsList = new GetApplicationsList(requireContext());
        getApplicationsList.execute();
    }

    @Override
    public void onStarAppSelected(GreenLightApp application) {
        Activity a = getActivity();
        if(a != null){
            BlockerService.reload("whitelisted app",a,
                    RecentAppsFragment.class.getSimpleName()+" 107");
            Intent recentAppsFragment = new Intent(getContext(), RecentAppsActivity.class);
            // NEW_TASK together with CLEAR_TASK discards the existing task, so the restarted
            // activity becomes the root and Back does not return to the old stack.
            recentAppsFragment.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(recentAppsFragment);
            // Called right after startActivity so the slide animation applies to this transition.
            a.overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context context = requireContext();

        //Layout Manager
        WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(context);
        mApplicationsRecyclerView.setLayoutManager(layoutManager);
        //Show that something is happening
        mLoadingDots.setVisibility(View.VISIBLE);
        mLoadingDots.startAnimation();
        relativeLayout_emptyScreen = view.findViewById(R.id.relativeLayout_emptyScreen);
        // The list stays disabled and hidden until onPostExecute re-enables it, so nothing can be
        // tapped while loading.
        if (mApplicationsRecyclerView != null) {
            mApplicationsRecyclerView.setClickable(false);
            mApplicationsRecyclerView.setEnabled(false);
            mApplicationsRecyclerView.setVisibility(View.GONE);
            mLoadingDots.startAnimation();
            mLoadingDots.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class GetApplicationsList extends AsyncTask<Void, Void, List<GreenLightApp>>{
        public final Context mContext;

        public GetApplicationsList(Context context) {
            mContext = context;
        }
        /**
         * Cancels and reports true once the fragment is no longer attached, so onPostExecute does
         * not touch views of a detached fragment.
         */
        private boolean isTaskCancelled() {
            if (!RecentAppsFragment.this.isAdded()) {
                cancel(true);
                return true;
            }
            return false;
        }

        @Override
        public List<GreenLightApp> doInBackground(Void... voids) {
            // A linked set keeps database order and drops entries that GreenLightApp's equality
            // treats as duplicates.
            HashSet<GreenLightApp> greenLightApps = new LinkedHashSet<>();
            Cursor cursor = null;
            try {
                Dao<AppByOsCategory, Integer> applicationCategoryDao =
                        AppProfileDatabaseHelper.getHelper(mContext).getAppByOsUserCategoryDao();
                DatabaseHelper databaseHelper = DatabaseHelper.getInstance(mContext);
                cursor = databaseHelper.getGreenLightApp();
                // The first moveToNext positions on the first row, and the do-while processes it;
                // an empty or null cursor leaves the set empty.
                if (cursor != null && cursor.moveToNext()) {
                    int columnPackage = cursor.getColumnIndex("packageName");
                    int columnCreatedDate = cursor.getColumnIndex("createdDate");
                    do {
                        String packageName = cursor.getString(columnPackage);
                        long createdByUserDate = cursor.getLong(columnCreatedDate);
                        String app = SentinelHelper.getAppName(packageName, mContext);
                        // Rows named "System" and this app's own package are skipped; inside the
                        // do-while, continue still reaches moveToNext, so the cursor advances.
                        if (TextUtils.equals(app, "System")
                                || mContext.getPackageName().equals(packageName)) {
                            continue;
                        }
                        // The flag is true only when a category row exists and its applied
                        // category is System; a package with no row counts as non-system.
                        AppByOsCategory category = applicationCategoryDao.queryBuilder().where()
                                .eq("package_name", packageName).queryForFirst();
                        greenLightApps.add(new GreenLightApp(packageName, createdByUserDate,
                                null != category && AppCategory.System.equals(category.getAppliedCategory())));
                    } while (cursor.moveToNext());
                }
            }catch (SQLiteException | SQLException sqliteException){
                sqliteException.printStackTrace();
            }finally {
                if(null != cursor){
                    cursor.close();
                }
            }
            List<GreenLightApp> greenLightAppList = new ArrayList<>(greenLightApps);
            // Most recently used first
            Collections.sort(greenLightAppList, (o1, o2) ->
                    o2.getLastTimeUsed().compareTo(o1.getLastTimeUsed()));
            int size = greenLightAppList.size();
            List<GreenLightApp> applicationList = new ArrayList<>();

            // System apps are always kept, other apps only up to five
            int count = 0;
            // Sorted order is preserved. For example, given S1, A, B, S2, C, D, E, F with S1 and
            // S2 system apps, every entry up to E is kept and F is dropped as the sixth non-system
            // app.
            for (int i=0;i<size;i++){
                if(greenLightAppList.get(i).isSystem()){
                    applicationList.add(greenLightAppList.get(i));
                }else if(count<5){
                    applicationList.add(greenLightAppList.get(i));
                    count++;
                }
            }

            return applicationList;
        }

        @Override
        public void onPostExecute(List<GreenLightApp> greenLightApps) {
            super.onPostExecute(greenLightApps);
            if(isTaskCancelled()) return;
            // An empty result shows the empty screen, but the list below is still made visible,
            // just with no rows.
            if(greenLightApps.isEmpty()){
                relativeLayout_emptyScreen.setVisibility(View.VISIBLE);
            }else{
                relativeLayout_emptyScreen.setVisibility(View.GONE);
            }
            if(recentAppsAdapter == null){
                recentAppsAdapter = new RecentAppsAdapter(mContext, greenLightApps, RecentAppsFragment.this);
                mApplicationsRecyclerView.setAdapter(recentAppsAdapter);
            }else{
                // Later resumes hand the new list to the existing adapter; the
                // notifyDataSetChanged at the end refreshes the view in both branches.
                recentAppsAdapter.updateCursor(greenLightApps);
            }
            //Show that we finished loading
            mApplicationsRecyclerView.setClickable(true);
            mApplicationsRecyclerView.setEnabled(true);
            mApplicationsRecyclerView.setVisibility(View.VISIBLE);
            mLoadingDots.stopAnimation();
            mLoadingDots.setVisibility(View.GONE);
            recentAppsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Catches IndexOutOfBoundsException thrown during layout and logs it, so that layout pass is
     * abandoned instead of crashing the app.
     */
    public class WrapContentLinearLayoutManager extends LinearLayoutManager {
        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }
}
