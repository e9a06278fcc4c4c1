/*
 * Lists OverlayControlCenter rules as RecyclerView rows, each showing the app's name, its icon and
 * a status icon derived from the rule's outcome. Rows also offer buttons to uninstall non-system
 * apps and to open overlay-permission settings for apps that request SYSTEM_ALERT_WINDOW. Two list
 * references are kept: originalSentryRules holds the full list, and sentryRules holds the rows
 * shown, which ApplicationsFilter narrows by a name search. Tapping the status icon records the
 * row position and opens AppSentryCitizenshipActivity for the rule, and a later notifyRuleChanged
 * call redraws just that row. Uninstall requests are posted on the default EventBus rather than
 * handled here.
 */
package com.quavitec.intelligent.privacy.sentinel.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quavitec.intelligent.privacy.sentinel.R;
import com.quavitec.intelligent.privacy.sentinel.activities.AppSentryCitizenshipActivity;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.Outcome;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayControlCenter;
import com.quavitec.intelligent.privacy.sentinel.utils.appsentry.SentinelUtils;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.IntentHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;

public class AppSentryTerrainAdapter extends RecyclerView.Adapter<AppSentryTerrainAdapter.MyViewHolder> implements Filterable {

    public static final String TAG = "Sentry.Adapter";
    /**
     * getItemCount and onBindViewHolder read sentryRules, while the filter always searches
     * originalSentryRules. Both start as the same list object.
     */
    public List<OverlayControlCenter> sentryRules, originalSentryRules;
    public AtomicReference<Context> mContext = new AtomicReference<>();
    public Typeface mRubikRegular;
    public ApplicationsFilter mApplicationsFilter;
    /**
     * Position of the row whose status icon was last tapped, or -1 when no row is waiting for
     * notifyRuleChanged.
     */
    public int selectedItemPosition = -1;

    public AppSentryTerrainAdapter(Context context, List<OverlayControlCenter> sentryRules) {
        this.sentryRules = sentryRules;
        originalSentryRules = sentryRules;
        mContext.set(context);
        mRubikRegular = ResourcesCompat.getFont(context, R.font.rubik_regular);
    }

    @NonNull
    @Override
    public Filter getFilter() {
        // The filter is created once and then reused. On that first call the displayed list is
        // also reset to the full list.
        if (mApplicationsFilter == null) {
            sentryRules = originalSentryRules;
            mApplicationsFilter = new ApplicationsFilter();
        }
        return mApplicationsFilter;
    }

    @Override
    public int getItemCount() {
        return sentryRules.size();
    }

    public void notifyRuleChanged() {
        // Redraws only the row saved by the status-icon click, then clears the mark, so a second
        // call with no new click does nothing.
        if (selectedItemPosition != -1) {
            notifyItemChanged(selectedItemPosition);
            selectedItemPosition = -1;
        }
    }

    /**
     * Both lists are replaced, so any active filter is dropped. All rows of the new list are
     * rebound.
     */
    public void updateCursor(List<OverlayControlCenter> cursor) {
        sentryRules = cursor;
        originalSentryRules = cursor;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder myViewHolder, int adapterPosition) {

        // This holder position is also the value the status-icon click saves into
        // selectedItemPosition.
        int position = myViewHolder.getAdapterPosition();

        OverlayControlCenter sentryRule = sentryRules.get(position);

        PackageManager pm = mContext.get().getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // A package that is not installed leaves packageInfo null. The name then shows the
            // rule's stored application name, the icon is set to null, and the overlay button is
            // hidden.
            packageInfo = pm.getPackageInfo(sentryRule.getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (packageInfo != null) {
            String appName = pm.getApplicationLabel(packageInfo.applicationInfo).toString();
            myViewHolder.applicationName.setText(appName);
        } else {
            myViewHolder.applicationName.setText(sentryRule.getApplicationName());
        }

        if (packageInfo != null && packageInfo.applicationInfo != null && packageInfo.applicationInfo.icon != 0) {
            try {
                Drawable icon = mContext.get().getPackageManager().getApplicationIcon(sentryRule.getPackageName());
                SentinelHelper.setImageDrawable(mContext.get(), icon, myViewHolder.applicationImage);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

        } else {
            SentinelHelper.setImageDrawable(mContext.get(), null, myViewHolder.applicationImage);
        }

        // The outcome sets are checked in order. An allowed outcome gives the trusted icon, then a
        // quarantined outcome gives the quarantine icon, and an outcome in neither set gets the
        // isolate icon.
        if (Outcome.allowedOutcomes().contains(sentryRule.getOutcome())) {
            myViewHolder.appCitizenShipStatus.setImageDrawable(mContext.get().getDrawable(R.drawable.ic_sentinel_trusted));

        } else if (Outcome.quarantinedOutcomes().contains(sentryRule.getOutcome())) {
            myViewHolder.appCitizenShipStatus.setImageDrawable(mContext.get().getDrawable(R.drawable.ic_sentinel_quarantine));

        } else {
            myViewHolder.appCitizenShipStatus.setImageDrawable(mContext.get().getDrawable(R.drawable.ic_sentinel_isolate));
        }

        // System packages get no uninstall button. For other packages, a click posts an
        // AdapterToFragmentEvent named "csAppUninstallEvent" carrying the package name, for a
        // subscriber to act on.
        if (SentinelUtils.isSystem(sentryRule.getPackageName(), mContext.get())) {
            myViewHolder.appUninstall.setVisibility(View.GONE);
        } else {
            myViewHolder.appUninstall.setVisibility(View.VISIBLE);
            myViewHolder.appUninstall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBus.getDefault().post(new AdapterToFragmentEvent("csAppUninstallEvent", sentryRule.getPackageName()));
                }
            });
        }

        if (packageInfo != null && packageInfo.requestedPermissions != null) {
            // The overlay button appears only when the app's manifest requests
            // SYSTEM_ALERT_WINDOW. It opens the system overlay-permission screen for this app
            // through a "package:" URI built from the rule's package name.
            if (Arrays.asList(packageInfo.requestedPermissions).contains("android.permission.SYSTEM_ALERT_WINDOW")) {

                myViewHolder.appModifyDOTPermission.setVisibility(View.VISIBLE);

                myViewHolder.appModifyDOTPermission.setOnClickListener(view -> {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + sentryRule.getPackageName()));

                    mContext.get().startActivity(intent);
                });
            } else {
                myViewHolder.appModifyDOTPermission.setVisibility(View.GONE);
            }
        } else {
            myViewHolder.appModifyDOTPermission.setVisibility(View.GONE);
        }

        // Saves the row position before leaving, so a later notifyRuleChanged can refresh this
        // row. The rule is handed over through IntentHelper under "SelectedSentryRules", since the
        // Intent carries no extras.
        myViewHolder.appCitizenShipStatus.setOnClickListener(view -> {
            selectedItemPosition = position;
            IntentHelper.addObjectForKey(sentryRule, "SelectedSentryRules");
            Intent intent = new Intent(mContext.get(), AppSentryCitizenshipActivity.class);
            mContext.get().startActivity(intent);
        });

    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View inflate = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_app_sentry_terrain_custom_row, parent, false);

        TextView applicationName = inflate.findViewById(R.id.text_applicationName);
        // The font is set once for each created row, and recycled rows keep it.
        applicationName.setTypeface(mRubikRegular);
        return new MyViewHolder(inflate);
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public final ImageView applicationImage;
        public final TextView applicationName;
        public final ImageView appCitizenShipStatus;
        public final ImageView appModifyDOTPermission;
        public final ImageView appUninstall;

        public MyViewHolder(View itemView) {
            super(itemView);
            applicationImage = itemView.findViewById(R.id.image_applicationImage);
            applicationName = itemView.findViewById(R.id.text_applicationName);
            appCitizenShipStatus = itemView.findViewById(R.id.image_appCitizenshipStatus);
            appModifyDOTPermission = itemView.findViewById(R.id.image_appModifyDOTPermission);
            appUninstall = itemView.findViewById(R.id.image_appUninstall);
        }
    }

    /**
     * The constructor is private, so instances come only from getFilter, which caches one.
     */
    public class ApplicationsFilter extends Filter {
        private ApplicationsFilter() {}

        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            if (!TextUtils.isEmpty(constraint)) {
                final List<OverlayControlCenter> list = originalSentryRules;
                final List<OverlayControlCenter> nlist = new ArrayList<>();
                for (int i = 0; i < list.size(); i++) {
                    final OverlayControlCenter filterableString = list.get(i);
                    if (filterableString.getApplicationName().toUpperCase().contains(constraint.toString().toUpperCase())) {
                        nlist.add(filterableString);
                    }
                }
                filterResults.count = nlist.size();
                filterResults.values = nlist;
            } else {
                filterResults.count = originalSentryRules.size();
                filterResults.values = originalSentryRules;
            }
            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void publishResults(CharSequence prefix, FilterResults filterResults) {
            // Runs on the main thread. A count of zero, from no matches or an empty original list,
            // shows a new empty list. Otherwise the result list becomes the displayed list, and
            // all rows are redrawn.
            if (filterResults.count > 0) {
                sentryRules = (ArrayList<OverlayControlCenter>) filterResults.values;
            } else {
                sentryRules = new ArrayList<>();
            }
            notifyDataSetChanged();
        }
    }
}
