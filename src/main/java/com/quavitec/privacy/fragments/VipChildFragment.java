/*
 * Lists the apps that can be put into a VIP slot and fills a slot when one of them is tapped. The
 * slot id arrives from the slots page through onMessageFragment and is kept in mVipSlotId until a
 * selection uses it. GetAvailableApps reads the filled slots, removes their packages and the
 * placeholder packages from the rule list, and shows the rest. selectApp writes the tapped app
 * into a slot row, enqueues applyVipMode on FirewallJobIntentService and posts a PARENT navigation
 * event. The list loads on the first onResumeFragment with no adapter set, on each parent message,
 * and on a RELOAD_CHILD event with isLoadItems set while started.
 */
package com.quavitec.privacy.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import com.j256.ormlite.dao.Dao;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.privacy.R;
import com.quavitec.privacy.abstracts.VipFragmentLifeCycle;
import com.quavitec.privacy.enums.vip.VipFrame;
import com.quavitec.privacy.enums.vip.VipSlotStatus;
import com.quavitec.privacy.enums.workers.FirewallWorkerCommand;
import com.quavitec.privacy.events.VipNavigationEvent;
import com.quavitec.privacy.events.VipParentFragmentToVipChildFragmentEvent;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.models.datasaver.VipSelectedAppEntity;
import com.quavitec.privacy.services.FirewallJobIntentService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Second page of the VIP screen: the apps that can take the slot chosen on the first page. The
 * chosen app fills the slot, VIP mode is applied (every other app loses internet) and the screen
 * goes back to the slots.
 */
public class VipChildFragment extends Fragment implements VipFragmentLifeCycle {

    /**
     * The slot to fill; 0 until the slots page passes one, then the first empty slot is used.
     */
    public int mVipSlotId = 0;
    public RecyclerView mAppsRecyclerView;
    public LoadingDots mLoadingDots;
    public TextView mEmptyTextView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_vip_child, container, false);
        mAppsRecyclerView = rootView.findViewById(R.id.recyclerView_vipApps);
        mLoadingDots = rootView.findViewById(R.id.loadingDots);
        mEmptyTextView = rootView.findViewById(R.id.text_emptyScreen);
        mAppsRecyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The RELOAD_CHILD event is delivered only between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * AppProfileJobIntentService posts RELOAD_CHILD after it re-applied the system app rules.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(VipNavigationEvent event) {
        Context context = getContext();
        // Both the frame and the isLoadItems flag must match. The event is passed on, but
        // refreshAvailableApps does not read it.
        if (context != null && VipFrame.RELOAD_CHILD.equals(event.getVipFrame()) && event.isLoadItems()) {
            refreshAvailableApps(context, event);
        }
    }

    @Override
    public void onResumeFragment(Context context) {
        // Only the first showing loads the list here; later loads come from parent messages and
        // RELOAD_CHILD events.
        if (isAdded() && mAppsRecyclerView != null && mAppsRecyclerView.getAdapter() == null) {
            new GetAvailableApps(context).execute();
        }
    }

    @Override
    public void onMessageFragment(Context context, VipParentFragmentToVipChildFragmentEvent event) {
        // The slot id is stored before the reload, so the next tap fills that slot.
        mVipSlotId = event.vipSlotId;
        refreshAvailableApps(context, null);
    }

    @Override
    public void refreshSelectedAppSlots(Context context) {
        // The app list page shows no slots.
    }

    @Override
    public void refreshAvailableApps(Context context, VipNavigationEvent event) {
        // Before onCreateView the list view is null, so the guard skips the load.
        if (isAdded() && mAppsRecyclerView != null) {
            new GetAvailableApps(context).execute();
        }
    }

    /**
     * Puts the app into the chosen slot (or the first empty one), applies VIP mode and returns to
     * the slots page.
     */
    private void selectApp(Context context, Rule rule) {
        try {
            // This runs on the main thread from a row click, so the query and the update below run
            // there too.
            Dao<VipSelectedAppEntity, Integer> dao = DataSaverDatabaseHelper.getHelper(context).getVipSelectedAppEntityDao();
            VipSelectedAppEntity slot = null;
            // Only rows with vipSlotId of 1 or more are considered, in ascending order. With
            // mVipSlotId 0 and slots 1 Filled, 2 and 3 Not_Filled, slot 2 is chosen and later
            // empty slots are skipped because slot is already set. With mVipSlotId 3, row 3 is
            // chosen whatever its status.
            for (VipSelectedAppEntity entity : dao.queryBuilder().orderBy("vipSlotId", true).where().ge("vipSlotId", 1).query()) {
                if (entity.getVipSlotId() == mVipSlotId
                        || (slot == null && mVipSlotId == 0 && VipSlotStatus.Not_Filled.equals(entity.getVipSlotStatus()))) {
                    slot = entity;
                }
            }
            // If no row matches, nothing is stored, no VIP job is queued, the page stays, and
            // mVipSlotId is kept.
            if (slot == null) return;
            slot.setPackageName(rule.info.packageName);
            slot.setAppName(rule.name);
            // The slot stores the application's icon resource id, not a drawable.
            slot.setIconId(rule.info.applicationInfo.icon);
            slot.setVipSlotStatus(VipSlotStatus.Filled);
            dao.update(slot);
        } catch (SQLException e) {
            e.printStackTrace();
            // A failed query or update also keeps mVipSlotId and skips the VIP job and navigation.
            return;
        }
        // Resetting the id means a later pick without a new parent message goes to the first empty
        // slot.
        mVipSlotId = 0;

        Intent intent = new Intent(context, FirewallJobIntentService.class);
        intent.putExtra("command", FirewallWorkerCommand.applyVipMode.toString());
        // Enqueued only after the slot row was updated without error.
        FirewallJobIntentService.enqueueWork(context, intent);

        VipNavigationEvent vipNavigationEvent = new VipNavigationEvent();
        vipNavigationEvent.setVipFrame(VipFrame.PARENT);
        // This fragment's own subscriber ignores the PARENT frame, because it reacts only to
        // RELOAD_CHILD.
        EventBus.getDefault().post(vipNavigationEvent);
    }

    /**
     * Every app of the rule list except placeholders and the apps already in a slot.
     */
    @SuppressLint("StaticFieldLeak")
    public class GetAvailableApps extends AsyncTask<Void, Void, List<Rule>> {

        public final Context mContext;

        public GetAvailableApps(Context context) {
            mContext = context;
        }

        @Override
        public void onPreExecute() {
            mLoadingDots.setVisibility(View.VISIBLE);
            mLoadingDots.startAnimation();
        }

        @Override
        public List<Rule> doInBackground(Void... voids) {
            // The set holds the placeholder packages plus every package already in a filled slot,
            // so each rule is checked with a single lookup.
            Set<String> excluded = new HashSet<>(Arrays.asList(Rule.PLACE_HOLDER_PACKAGES));
            try {
                for (VipSelectedAppEntity entity : DataSaverDatabaseHelper.getHelper(mContext)
                        .getVipSelectedAppEntityDao().queryBuilder().where().ge("vipSlotId", 1).query()) {
                    // Only Filled slots exclude their package; a package name left on a Not_Filled
                    // row does not.
                    if (VipSlotStatus.Filled.equals(entity.getVipSlotStatus())) {
                        excluded.add(entity.getPackageName());
                    }
                }
            } catch (SQLException e) {
                // If the slot table cannot be read, only the placeholder packages are excluded.
                e.printStackTrace();
            }
            List<Rule> availableApps = new ArrayList<>();
            for (Rule rule : Rule.getRules(false, mContext, false)) {
                if (!excluded.contains(rule.info.packageName)) {
                    availableApps.add(rule);
                }
            }
            return availableApps;
        }

        @Override
        public void onPostExecute(List<Rule> rules) {
            // The task can finish after the fragment was detached; then the views are left
            // untouched.
            if (!isAdded()) return;
            mLoadingDots.stopAnimation();
            mLoadingDots.setVisibility(View.GONE);
            // A new adapter replaces the old one on every load.
            mAppsRecyclerView.setAdapter(new VipAppsAdapter(mContext, rules));
            mEmptyTextView.setVisibility(rules.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    public class VipAppsAdapter extends RecyclerView.Adapter<VipAppsAdapter.VipAppViewHolder> {

        public final Context mContext;
        public final List<Rule> mRules;

        public VipAppsAdapter(Context context, List<Rule> rules) {
            mContext = context;
            mRules = rules;
        }

        @NonNull
        @Override
        public VipAppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new VipAppViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_vip_app, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull VipAppViewHolder holder, int position) {
            Rule rule = mRules.get(position);
            holder.mAppNameView.setText(rule.name);
            try {
                SentinelHelper.setImageDrawable(mContext,
                        mContext.getPackageManager().getApplicationIcon(rule.info.packageName), holder.mAppIconView);
            } catch (PackageManager.NameNotFoundException e) {
                SentinelHelper.setImageDrawable(mContext, null, holder.mAppIconView);
            }
            // Each bind captures its own rule, so a tap on a recycled row selects the app now
            // shown in it.
            holder.itemView.setOnClickListener(v -> selectApp(mContext, rule));
        }

        @Override
        public int getItemCount() {
            return mRules.size();
        }

        public class VipAppViewHolder extends RecyclerView.ViewHolder {
            public final ImageView mAppIconView;
            public final TextView mAppNameView;

            public VipAppViewHolder(View itemView) {
                super(itemView);
                mAppIconView = itemView.findViewById(R.id.image_appIcon);
                mAppNameView = itemView.findViewById(R.id.text_appName);
            }
        }
    }
}
