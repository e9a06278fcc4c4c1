/*
 * Lists the system apps with one "monitored" checkbox each, plus a single checkbox that covers all
 * system apps at once. Each reload restores that master checkbox from shared preferences, rewires
 * its listener and starts GetSystemApps. GetSystemApps builds SystemApp rows off the main thread
 * from the rule list and the OS-category table, then installs a fresh SystemAppsAdapter. Every
 * change goes out as an intent: FirewallJobIntentService handles all apps and
 * AppProfileJobIntentService handles one app, and this code writes neither the preference nor the
 * table itself. A "markedAllSystemAsNonSystem" event, received only between onStart and onStop,
 * triggers another reload so the rows show the job's result.
 */
package com.quavitec.privacy.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eyalbira.loadingdots.LoadingDots;
import com.j256.ormlite.dao.Dao;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.AppCategory;
import com.quavitec.intelligent.privacy.sentinel.enums.workers.AppProfileWorkerCommand;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appcategory.AppByOsCategory;
import com.quavitec.privacy.R;
import com.quavitec.privacy.enums.workers.FirewallWorkerCommand;
import com.quavitec.privacy.events.FirewallJobServiceToSystemAppsFragmentEvent;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.services.AppProfileJobIntentService;
import com.quavitec.privacy.services.FirewallJobIntentService;
import com.quavitec.privacy.utils.blocker.Util;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * System apps tab of the data settings screen. System apps are left alone by the firewall
 * unless they are monitored, that is treated as regular (Non_System) apps: all at once through
 * MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM, or one by one through their app category.
 */
public class ManageSystemAppsFragment extends Fragment implements FragmentLifeCycle {

    /**
     * Mirrors the MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM preference; its listener is replaced on every
     * reload and captures that reload's context.
     */
    public CheckBox mMarkAllCheckBox;
    public RecyclerView mSystemAppsRecyclerView;
    public LoadingDots mLoadingDots;
    public TextView mEmptyTextView;

    /**
     * One list row built by GetSystemApps; the row's checkbox listener changes monitored in place,
     * so a recycled view rebound later shows the user's last choice.
     */
    public static class SystemApp {
        public String name;
        public String packageName;
        public boolean monitored;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_manage_system_apps, container, false);
        mMarkAllCheckBox = rootView.findViewById(R.id.checkbox_markAllSystemApps);
        mSystemAppsRecyclerView = rootView.findViewById(R.id.recyclerView_systemApps);
        mLoadingDots = rootView.findViewById(R.id.loadingDots);
        mEmptyTextView = rootView.findViewById(R.id.text_emptyScreen);
        mSystemAppsRecyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are delivered only while the fragment is started; anything posted while it is
        // stopped is covered by the reload in onResume, which runs after onStart.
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
        // Every resume rebuilds the list, so changes made elsewhere show when the tab comes back.
        reload(requireContext());
    }

    @Override
    public void onResumeFragment(Context context) {
        // The host calls this when the tab is shown; before onCreateView there is no checkbox or
        // list to fill, so the guard skips the reload.
        if (isAdded() && getView() != null) {
            reload(context);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(FirewallJobServiceToSystemAppsFragmentEvent event) {
        Context context = getContext();
        // Only this exact message triggers a reload, and other messages of this event type are
        // ignored. MAIN_ORDERED delivers on the main thread, so touching views here is allowed.
        if (context != null && isAdded() && "markedAllSystemAsNonSystem".equals(event.message)) {
            reload(context);
        }
    }

    private void reload(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The listener is detached while the box shows the stored value, so that is not taken
        // for a user change.
        mMarkAllCheckBox.setOnCheckedChangeListener(null);
        mMarkAllCheckBox.setChecked(prefs.getBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false));
        // Ticking enqueues markAllSystemAppsAsNonSystemAndTryYieldingMax and unticking enqueues
        // unMarkAllSystemAppsAsNonSystem; the preference read above is not written here.
        mMarkAllCheckBox.setOnCheckedChangeListener((view, isChecked) -> {
            Intent intent = new Intent(context, FirewallJobIntentService.class);
            intent.putExtra("command", (isChecked ? FirewallWorkerCommand.markAllSystemAppsAsNonSystemAndTryYieldingMax
                    : FirewallWorkerCommand.unMarkAllSystemAppsAsNonSystem).toString());
            FirewallJobIntentService.enqueueWork(context, intent);
        });
        // A new task starts on each reload and an earlier one is not cancelled, so whichever task
        // finishes last sets the adapter.
        new GetSystemApps(context).execute();
    }

    @SuppressLint("StaticFieldLeak")
    public class GetSystemApps extends AsyncTask<Void, Void, List<SystemApp>> {

        public final Context mContext;

        public GetSystemApps(Context context) {
            mContext = context;
        }

        @Override
        public void onPreExecute() {
            mLoadingDots.setVisibility(View.VISIBLE);
            mLoadingDots.startAnimation();
        }

        @Override
        public List<SystemApp> doInBackground(Void... voids) {
            List<SystemApp> systemApps = new ArrayList<>();
            // Placeholder entries of the rule list are skipped.
            List<String> placeHolders = Arrays.asList(Rule.PLACE_HOLDER_PACKAGES);
            try {
                // The DAO is fetched once per task and then queried once for each system app.
                Dao<AppByOsCategory, Integer> categoryDao = AppProfileDatabaseHelper.getHelper(mContext).getAppByOsUserCategoryDao();
                for (Rule rule : Rule.getRules(true, mContext, false)) {
                    String packageName = rule.info.packageName;
                    // A package is kept only if it is not a placeholder and Util.isSystem reports
                    // it as a system app.
                    if (placeHolders.contains(packageName) || !Util.isSystem(packageName, mContext)) continue;
                    // queryForFirst gives null when the package has no category row; that case
                    // counts as not monitored.
                    AppByOsCategory category = categoryDao.queryBuilder().where()
                            .eq("package_name", packageName).queryForFirst();
                    SystemApp systemApp = new SystemApp();
                    systemApp.name = rule.name;
                    systemApp.packageName = packageName;
                    // For example, a null row or an applied category of System both give false;
                    // only Non_System gives true.
                    systemApp.monitored = category != null && AppCategory.Non_System.equals(category.getAppliedCategory());
                    systemApps.add(systemApp);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            return systemApps;
        }

        @Override
        public void onPostExecute(List<SystemApp> systemApps) {
            // The task can finish after the fragment was detached; then the views are left
            // untouched.
            if (!isAdded()) return;
            mLoadingDots.stopAnimation();
            mLoadingDots.setVisibility(View.GONE);
            mSystemAppsRecyclerView.setAdapter(new SystemAppsAdapter(mContext, systemApps));
            mEmptyTextView.setVisibility(systemApps.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Holds the list from one GetSystemApps run; it is never notified of changes, and a reload
     * replaces the whole adapter instead.
     */
    public class SystemAppsAdapter extends RecyclerView.Adapter<SystemAppsAdapter.SystemAppViewHolder> {

        public final Context mContext;
        public final List<SystemApp> mSystemApps;

        public SystemAppsAdapter(Context context, List<SystemApp> systemApps) {
            mContext = context;
            mSystemApps = systemApps;
        }

        @NonNull
        @Override
        public SystemAppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new SystemAppViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_system_app, parent, false));
        }

        /**
         * Monitoring one app goes through AppProfileJobIntentService: untrustThisApp records it as
         * Non_System, trustThisApp as System, both as the user's permanent choice.
         */
        @Override
        public void onBindViewHolder(@NonNull SystemAppViewHolder holder, int position) {
            SystemApp systemApp = mSystemApps.get(position);
            holder.mAppNameView.setText(systemApp.name);
            try {
                // A package that is no longer installed falls back to a null drawable instead of
                // failing the bind.
                SentinelHelper.setImageDrawable(mContext,
                        mContext.getPackageManager().getApplicationIcon(systemApp.packageName), holder.mAppIconView);
            } catch (PackageManager.NameNotFoundException e) {
                SentinelHelper.setImageDrawable(mContext, null, holder.mAppIconView);
            }
            // Clearing the listener before setChecked stops a recycled holder's old lambda from
            // firing and enqueuing a job for another app.
            holder.mMonitorCheckBox.setOnCheckedChangeListener(null);
            holder.mMonitorCheckBox.setChecked(systemApp.monitored);
            holder.mMonitorCheckBox.setOnCheckedChangeListener((view, isChecked) -> {
                // Updating the row model first keeps the box right when the view is rebound before
                // the next reload.
                systemApp.monitored = isChecked;
                Intent intent = new Intent(mContext, AppProfileJobIntentService.class);
                intent.putExtra("command", (isChecked ? AppProfileWorkerCommand.untrustThisApp
                        : AppProfileWorkerCommand.trustThisApp).toString());
                intent.putExtra("packageName", systemApp.packageName);
                // The "system" extra is the inverse of the tick: a monitored app is sent as not
                // system.
                intent.putExtra("system", !isChecked);
                AppProfileJobIntentService.enqueueWork(mContext, intent);
            });
        }

        @Override
        public int getItemCount() {
            return mSystemApps.size();
        }

        public class SystemAppViewHolder extends RecyclerView.ViewHolder {
            public final ImageView mAppIconView;
            public final TextView mAppNameView;
            public final CheckBox mMonitorCheckBox;

            public SystemAppViewHolder(View itemView) {
                super(itemView);
                mAppIconView = itemView.findViewById(R.id.image_appIcon);
                mAppNameView = itemView.findViewById(R.id.text_appName);
                mMonitorCheckBox = itemView.findViewById(R.id.checkbox_monitorApp);
            }
        }
    }
}
