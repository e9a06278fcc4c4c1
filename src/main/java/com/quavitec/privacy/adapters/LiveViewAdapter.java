/*
 * Shows one row per LiveViewModel record. The record's uid is resolved to a package through
 * PackageManager to get the app name and icon, and the record time is printed as a local
 * wall-clock time. Each bind attaches two listeners: the row opens the app's summary, and the
 * status button goes through toggleDestination. That method writes preferences and the database,
 * signals the blocker, then mutates the bound model in place and redraws every row.
 * updateLiveViewObjects swaps the whole list reference.
 */
package com.quavitec.privacy.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavitec.intelligent.privacy.sentinel.events.AdapterToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.CategorizedSummaryActivity;
import com.quavitec.privacy.events.FragmentToServiceEvent;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.models.containers.LiveViewModel;
import com.quavitec.privacy.services.BlockerService;
import com.quavitec.privacy.utils.blanket.Utils;

import org.greenrobot.eventbus.EventBus;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Rows of the live view, newest connection first: the app, the destination, when, and whether it
 * was allowed. A row opens the app's categorized summary; the status button allows or blocks the
 * destination for that app (subscribed devices only), as on the app connections screen.
 */
public class LiveViewAdapter extends RecyclerView.Adapter<LiveViewAdapter.LiveViewHolder> {

    public final FragmentActivity mActivity;
    /**
     * Not final, because updateLiveViewObjects replaces the reference rather than changing the
     * list's contents.
     */
    public List<LiveViewModel> mLiveViewObjects;
    public final Typeface mRubikRegular;
    /**
     * One shared formatter, used only from onBindViewHolder on the UI thread, so
     * SimpleDateFormat's lack of thread safety does not come into play; a record at 14:05:09 shows
     * as 14:05:09.
     */
    public final DateFormat mTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    public LiveViewAdapter(FragmentActivity activity, List<LiveViewModel> liveViewObjects) {
        mActivity = activity;
        mLiveViewObjects = liveViewObjects;
        mRubikRegular = ResourcesCompat.getFont(activity, R.font.rubik_regular);
    }

    /**
     * No item-level diff is computed, so notifyDataSetChanged rebinds every visible row.
     */
    public void updateLiveViewObjects(List<LiveViewModel> liveViewObjects) {
        mLiveViewObjects = liveViewObjects;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public LiveViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new LiveViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_live_view, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull LiveViewHolder holder, int position) {
        LiveViewModel liveViewModel = mLiveViewObjects.get(position);
        Context context = mActivity;
        // Apps sharing a user id map one uid to several packages; the first one returned names the
        // row and supplies the icon. Null or an empty array leaves packageName null.
        String[] packages = context.getPackageManager().getPackagesForUid(liveViewModel.getUid());
        String packageName = packages != null && packages.length > 0 ? packages[0] : null;

        // Without a package, the raw uid is shown as text; for example, uid 1000 appears as
        // "1000".
        holder.mAppNameView.setText(packageName == null ? String.valueOf(liveViewModel.getUid())
                : SentinelHelper.getAppName(packageName, context));
        holder.mDestinationView.setText(liveViewModel.getDaddr());
        // The Date constructor takes getTime as epoch milliseconds.
        holder.mTimeView.setText(mTimeFormat.format(new Date(liveViewModel.getTime())));
        try {
            // The catch covers a package that disappears between the uid lookup and this call;
            // that case and a null package both pass a null drawable to the helper.
            SentinelHelper.setImageDrawable(context, packageName == null ? null
                    : context.getPackageManager().getApplicationIcon(packageName), holder.mAppIconView);
        } catch (PackageManager.NameNotFoundException e) {
            SentinelHelper.setImageDrawable(context, null, holder.mAppIconView);
        }
        // Zero means blocked; any other value shows the allowed icon.
        holder.mStatusButton.setBackgroundResource(liveViewModel.getAllowed() == 0
                ? R.drawable.ic_do_not_disturb_alt_red_24dp : R.drawable.ic_liveview_url_allowed);

        // Subscription is checked at tap time, so a device that subscribes later gets a working
        // button without a rebind; otherwise the tap does nothing.
        holder.mStatusButton.setOnClickListener(v -> {
            if (Utils.isDeviceSubscribed(context)) {
                toggleDestination(context, liveViewModel);
            }
        });
        // The context is the FragmentActivity, so starting the activity needs no new-task flag;
        // the uid travels as an int extra named selectedAppUID.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(context, CategorizedSummaryActivity.class);
            intent.putExtra("selectedAppUID", liveViewModel.getUid());
            context.startActivity(intent);
        });
    }

    /**
     * Same bookkeeping as SelectedAppConnectionsAdapter: the destination becomes a custom rule of
     * the app (custom_flag 12), the app's level turns CUSTOM and the blocker reloads its filters.
     */
    private void toggleDestination(Context context, LiveViewModel liveViewModel) {
        // The uid is turned into a string once, because the preference keys and updateAccessReq
        // both use it in that form.
        String uid = String.valueOf(liveViewModel.getUid());
        String destination = liveViewModel.getDaddr();
        // Only an allowed value of exactly 1 flips to 0; every other value, 0 included, becomes 1.
        int newAllowedValue = liveViewModel.getAllowed() == 1 ? 0 : 1;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Marks this destination as a custom rule in preferences before the database row changes.
        prefs.edit().putString("CUSTOM_URL_AVAILABLE" + destination, "CUSTOM").apply();
        DatabaseHelper.getInstance(context).updateAccessReq(uid, destination, newAllowedValue);
        // This flag is global, not per destination or app, and is set after the database write.
        prefs.edit().putBoolean("CUSTOM_URL_AVAILABLE", true).apply();
        // The old level must be read before it is overwritten, because it is stored as the recent
        // level. For example, an app at STANDARD ends with APP_PROTECTION_LEVEL_<uid>=CUSTOM and
        // RECENT_APP_LEVEL_PROTECTION<uid>=STANDARD. An app already at CUSTOM stores CUSTOM as its
        // recent level.
        String protectionLevel = prefs.getString("APP_PROTECTION_LEVEL_" + uid, "STANDARD");
        prefs.edit().putString("APP_PROTECTION_LEVEL_" + uid, "CUSTOM").apply();
        prefs.edit().putString("RECENT_APP_LEVEL_PROTECTION" + uid, protectionLevel).apply();

        // Runs after all preference and database writes, so the reload is triggered only once the
        // new rule is stored.
        BlockerService.reload("allow host", context, LiveViewAdapter.class.getSimpleName() + " 120");
        // Posts the destination under UPDATE_MAP_IP_FILTERS on the default EventBus, for
        // subscribers of FragmentToServiceEvent.
        EventBus.getDefault().post(new FragmentToServiceEvent("UPDATE_MAP_IP_FILTERS", destination));
        // The in-memory model is updated last, so the redraw shows the new icon without querying
        // the database again.
        liveViewModel.setAllowed(newAllowedValue);
        notifyDataSetChanged();
        // Posted after the redraw, so listening fragments react to the finished change.
        EventBus.getDefault().post(new AdapterToFragmentEvent("AdapterUpdatedEvent"));
    }

    @Override
    public int getItemCount() {
        return mLiveViewObjects.size();
    }

    public class LiveViewHolder extends RecyclerView.ViewHolder {
        public final ImageView mAppIconView;
        public final TextView mAppNameView;
        public final TextView mDestinationView;
        public final TextView mTimeView;
        public final ImageButton mStatusButton;

        /**
         * Typefaces are applied once per holder; the icon and status button keep their defaults
         * and get their images at bind time.
         */
        public LiveViewHolder(View itemView) {
            super(itemView);
            mAppIconView = itemView.findViewById(R.id.image_appIcon);
            mAppNameView = itemView.findViewById(R.id.text_appName);
            mDestinationView = itemView.findViewById(R.id.text_url);
            mTimeView = itemView.findViewById(R.id.text_time);
            mStatusButton = itemView.findViewById(R.id.imageButton_urlStatus);
            mAppNameView.setTypeface(mRubikRegular);
            mDestinationView.setTypeface(mRubikRegular);
            mTimeView.setTypeface(mRubikRegular);
        }
    }
}
