/*
 * Shows the stored VIP slot rows in a three-column grid and lets the user fill or empty each one.
 * Every resume runs GetVipSlots, which reads the rows ordered by slot id on a background thread
 * and then puts a new VipSlotsAdapter on the grid. Tapping an empty slot posts an event carrying
 * its slot id. Tapping a filled slot asks for confirmation first. emptySlot then rewrites that
 * row, enqueues a VIP rule re-apply when any slot is still filled, and reloads the grid.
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
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.dao.Dao;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.privacy.R;
import com.quavitec.privacy.abstracts.VipFragmentLifeCycle;
import com.quavitec.privacy.enums.vip.VipAppSlot;
import com.quavitec.privacy.enums.vip.VipSlotStatus;
import com.quavitec.privacy.enums.workers.FirewallWorkerCommand;
import com.quavitec.privacy.events.VipNavigationEvent;
import com.quavitec.privacy.events.VipParentFragmentToVipChildFragmentEvent;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.models.datasaver.VipSelectedAppEntity;
import com.quavitec.privacy.services.FirewallJobIntentService;

import org.greenrobot.eventbus.EventBus;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * First page of the VIP screen: the six VIP slots. An empty slot opens the app list page to fill
 * it; a filled slot can be emptied again, after which the VIP rules are applied anew.
 */
public class VipParentFragment extends Fragment implements VipFragmentLifeCycle {

    /**
     * Number of grid columns, so each row of the grid holds three slots.
     */
    public static final int SLOT_COLUMNS = 3;

    /**
     * Stays null until onCreateView runs; refreshSelectedAppSlots checks for that before loading.
     */
    public RecyclerView mSlotsRecyclerView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_vip_parent, container, false);
        mSlotsRecyclerView = rootView.findViewById(R.id.recyclerView_vipSlots);
        mSlotsRecyclerView.setLayoutManager(new GridLayoutManager(inflater.getContext(), SLOT_COLUMNS));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume so that slot rows changed while this page was hidden show up.
        refreshSelectedAppSlots(requireContext());
    }

    @Override
    public void onResumeFragment(Context context) {
        refreshSelectedAppSlots(context);
    }

    @Override
    public void onMessageFragment(Context context, VipParentFragmentToVipChildFragmentEvent event) {
        // Only the app list page receives slot messages.
    }

    @Override
    public void refreshSelectedAppSlots(Context context) {
        // Skips loading when the fragment is not attached or its view does not exist yet, because
        // onPostExecute writes into mSlotsRecyclerView.
        if (isAdded() && mSlotsRecyclerView != null) {
            new GetVipSlots(context).execute();
        }
    }

    @Override
    public void refreshAvailableApps(Context context, VipNavigationEvent event) {
        // The slots page has no app list.
    }

    /**
     * The ORMLite DAO for slot rows. SQLException is passed on to the callers, and each caller
     * catches it itself.
     */
    private static Dao<VipSelectedAppEntity, Integer> getSlotsDao(Context context) throws SQLException {
        return DataSaverDatabaseHelper.getHelper(context).getVipSelectedAppEntityDao();
    }

    /**
     * Gives the slot back its seeded placeholder (package, name and icon id of its VipAppSlot)
     * and re-applies VIP for the apps still chosen. With no app left the rules stay as they are;
     * leaving the screen then stops VIP mode.
     */
    private void emptySlot(Context context, VipSelectedAppEntity slot) {
        try {
            Dao<VipSelectedAppEntity, Integer> dao = getSlotsDao(context);
            // Slot ids are 1-based, so slot id 4 picks VipAppSlot.values()[3].
            VipAppSlot vipAppSlot = VipAppSlot.values()[slot.getVipSlotId() - 1];
            slot.setPackageName(vipAppSlot.getPackageName());
            slot.setAppName(vipAppSlot.toString());
            slot.setIconId(-1);
            slot.setVipSlotStatus(VipSlotStatus.Not_Filled);
            // The row is written before the scan below, so the scan already counts this slot as
            // Not_Filled.
            dao.update(slot);

            boolean anyFilled = false;
            // Uses the same vipSlotId >= 1 filter as GetVipSlots; once one Filled row is seen, the
            // |= keeps anyFilled true.
            for (VipSelectedAppEntity entity : dao.queryBuilder().where().ge("vipSlotId", 1).query()) {
                anyFilled |= VipSlotStatus.Filled.equals(entity.getVipSlotStatus());
            }
            if (anyFilled) {
                Intent intent = new Intent(context, FirewallJobIntentService.class);
                // The command travels as the enum constant's name in the "command" extra.
                intent.putExtra("command", FirewallWorkerCommand.reApplyVipRules.toString());
                FirewallJobIntentService.enqueueWork(context, intent);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Runs even after an SQLException, so the grid always shows what the database now holds.
        refreshSelectedAppSlots(context);
    }

    @SuppressLint("StaticFieldLeak")
    public class GetVipSlots extends AsyncTask<Void, Void, List<VipSelectedAppEntity>> {

        public final Context mContext;

        public GetVipSlots(Context context) {
            mContext = context;
        }

        @Override
        public List<VipSelectedAppEntity> doInBackground(Void... voids) {
            try {
                // Ascending order by vipSlotId makes the adapter positions follow the slot
                // numbers.
                return getSlotsDao(mContext).queryBuilder().orderBy("vipSlotId", true)
                        .where().ge("vipSlotId", 1).query();
            } catch (SQLException e) {
                e.printStackTrace();
                // On a query failure the grid is given an empty list and shows no slots.
                return new ArrayList<>();
            }
        }

        @Override
        public void onPostExecute(List<VipSelectedAppEntity> slots) {
            // The fragment may have been detached while the query ran; in that case the result is
            // dropped.
            if (!isAdded()) return;
            // Each load replaces the whole adapter instead of updating the old one.
            mSlotsRecyclerView.setAdapter(new VipSlotsAdapter(mContext, slots));
        }
    }

    public class VipSlotsAdapter extends RecyclerView.Adapter<VipSlotsAdapter.SlotViewHolder> {

        public final Context mContext;
        public final List<VipSelectedAppEntity> mSlots;

        public VipSlotsAdapter(Context context, List<VipSelectedAppEntity> slots) {
            mContext = context;
            mSlots = slots;
        }

        @NonNull
        @Override
        public SlotViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new SlotViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_vip_slot, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull SlotViewHolder holder, int position) {
            // The position is a direct index into the ordered slot list.
            VipSelectedAppEntity slot = mSlots.get(position);
            if (VipSlotStatus.Filled.equals(slot.getVipSlotStatus())) {
                holder.mAppNameView.setText(slot.getAppName());
                try {
                    SentinelHelper.setImageDrawable(mContext,
                            mContext.getPackageManager().getApplicationIcon(slot.getPackageName()), holder.mAppIconView);
                } catch (PackageManager.NameNotFoundException e) {
                    // When the package is no longer installed, SentinelHelper gets a null drawable
                    // in place of the app icon.
                    SentinelHelper.setImageDrawable(mContext, null, holder.mAppIconView);
                }
                holder.itemView.setOnClickListener(v -> {
                    // The dialog needs a live activity, so taps are ignored while the activity is
                    // gone or finishing.
                    if (getActivity() == null || getActivity().isFinishing()) return;
                    // Confirming empties the captured slot row; emptySlot then reloads the grid
                    // itself.
                    new AlertDialog.Builder(getActivity())
                            .setMessage(getString(R.string.mui_vip_remove_app, slot.getAppName()))
                            .setPositiveButton(android.R.string.yes, (dialog, which) -> emptySlot(mContext, slot))
                            .setNegativeButton(android.R.string.no, (dialog, which) -> dialog.dismiss())
                            .create().show();
                });
            } else {
                // A slot that is not Filled shows the add text and the platform add icon in place
                // of an app.
                holder.mAppNameView.setText(R.string.mui_vip_add_app);
                holder.mAppIconView.setImageResource(android.R.drawable.ic_input_add);
                // The event carries only the slot id; the page that handles it fills the slot with
                // that id.
                holder.itemView.setOnClickListener(v ->
                        EventBus.getDefault().post(new VipParentFragmentToVipChildFragmentEvent(slot.getVipSlotId())));
            }
        }

        @Override
        public int getItemCount() {
            return mSlots.size();
        }

        public class SlotViewHolder extends RecyclerView.ViewHolder {
            public final ImageView mAppIconView;
            public final TextView mAppNameView;

            public SlotViewHolder(View itemView) {
                super(itemView);
                // The views are looked up once per holder and reused on every bind.
                mAppIconView = itemView.findViewById(R.id.image_slotAppIcon);
                mAppNameView = itemView.findViewById(R.id.text_slotAppName);
            }
        }
    }
}
