/*
 * Shows a list of Rule objects as RecyclerView rows with a name, an icon, a shield chosen from the
 * rule's protection level, a location icon and a permission key icon, and lets the list be
 * searched by name. Two list references are kept: mOriginalAppsList holds the full set given by
 * the constructor or updateCursor, and mApplicationsList holds what is shown. The filter searches
 * the first and replaces the second, while binding, counting and clicks all read the second. A row
 * or shield click hands the selected rule and the shown list to IntentHelper and then opens
 * SecurityDetailActivity; the key icon opens AppPermissionsActivity and the location icon calls
 * the listener. For the CUSTOM level the shield is resolved from shared preference keys that
 * SelectedAppConnectionsAdapter writes.
 */
package com.quavitec.privacy.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.tools.r8.GeneratedOutlineSupport;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.IntentHelper;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.AppPermissionsActivity;
import com.quavitec.privacy.activities.SecurityDetailActivity;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.listeners.SecurityTabAppItemClickListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists apps with their protection level, location and permission indicators.
 */
public class SecurityTabAdapter
        extends RecyclerView.Adapter<SecurityTabAdapter.MyViewHolder> implements Filterable {

    /**
     * Loaded once in the constructor and applied in onCreateViewHolder, so each created view gets
     * it once and keeps it across rebinds.
     */
    public final Typeface mRubikRegular; // for List item name
    /**
     * Created on the first getFilter call and reused after that.
     */
    public ApplicationsFilter mApplicationsFilter;
    public final Context mContext;
    /**
     * The list on screen: the same instance as mOriginalAppsList, a filtered subset, or a new
     * empty list after a search with no matches.
     */
    public List<Rule> mApplicationsList;
    /**
     * The full list and the only source the filter searches.
     */
    public List<Rule> mOriginalAppsList;
    /**
     * Receives location icon clicks; the listener is only attached for rules that have location
     * permissions.
     */
    public final SecurityTabAppItemClickListener appItemClickListener;


    /**
     * Both list fields start as the same instance, so every rule is shown until a filter runs.
     */
    public SecurityTabAdapter(Context context, List<Rule> appList,
            SecurityTabAppItemClickListener listener) {
        super();
        mContext = context;
        mApplicationsList = appList;
        mOriginalAppsList = appList;
        mRubikRegular = ResourcesCompat.getFont(context, R.font.rubik_regular);
        this.appItemClickListener = listener;
    }

    /**
     * True only when the location service is available and its GPS provider is enabled; this picks
     * the color passed for the location icon.
     */
    private boolean getGPSStatus(Context context) {
        LocationManager locationManager = (LocationManager)
                context.getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled
                (LocationManager.GPS_PROVIDER);
    }

    @NonNull
    @Override
    public Filter getFilter() {
        // On the first call the shown list is reset to the full list before the filter is created;
        // later calls return the same filter and reset nothing.
        if (mApplicationsFilter == null) {
            mApplicationsList = mOriginalAppsList;
            mApplicationsFilter = new ApplicationsFilter();
        }
        return mApplicationsFilter;
    }

    /**
     * Points both fields at the new list, which drops any filtered result, and redraws every row;
     * later searches run against this list.
     */
    public void updateCursor(List<Rule> appList) {
        this.mApplicationsList = appList;
        this.mOriginalAppsList = appList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView;

        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_manage_settings_custom_row, parent, false);

        TextView textAppName = itemView.findViewById(R.id.text_appName);
        textAppName.setTypeface(mRubikRegular);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        // The rule is read once here and captured by the click lambdas below, so those clicks act
        // on the rule bound at this moment.
        int currentPos = holder.getAdapterPosition();
        Rule rule_app = mApplicationsList.get(currentPos);
        // Only the CUSTOM branch below reads these preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        holder.appNameView.setText(rule_app.name);

        // The icon is looked up only when the rule has ApplicationInfo and a non-zero icon
        // resource; otherwise null is passed for the image. A package that is missing at lookup
        // time is logged and also gets a null image.
        if (rule_app.info.applicationInfo != null && rule_app.info.applicationInfo.icon != 0) {
            try {
                Drawable app_icon = mContext.getPackageManager().
                        getApplicationIcon(rule_app.info.packageName);
                SentinelHelper.setImageDrawable(mContext, app_icon, holder.applicationImageView);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                SentinelHelper.setImageDrawable(mContext, null, holder.applicationImageView);
            }
        } else SentinelHelper.setImageDrawable(mContext, null, holder.applicationImageView);

        // With a null level the switch is skipped and nothing is set on the shield view.
        if (rule_app.app_level_protection != null)
            switch (rule_app.app_level_protection) {
                // NO always passes the grey color, whatever block_internet says, and the
                // shield-off drawable.
                case "NO":
                    GeneratedOutlineSupport.outline21(mContext, R.color.internet_not_allowed_grey,
                            null, holder.appProtectionLevelImageView);
                    GeneratedOutlineSupport
                            .outline22(mContext, R.drawable.ic_shield_off_black_24dp, null,
                                    holder.appProtectionLevelImageView);
                    break;
                // STANDARD and ADVANCED differ only in drawable: half shield or full shield. The
                // color passed is grey when block_internet is set, white otherwise.
                case "STANDARD":
                    GeneratedOutlineSupport
                            .outline22(mContext, R.drawable.ic_shield_half_full_black_24dp, null,
                                    holder.appProtectionLevelImageView);
                    if (rule_app.block_internet)
                        GeneratedOutlineSupport
                                .outline21(mContext, R.color.internet_not_allowed_grey, null,
                                        holder.appProtectionLevelImageView);
                    else GeneratedOutlineSupport
                            .outline21(mContext, R.color.color_white_icon_text, null,
                                    holder.appProtectionLevelImageView);
                    break;
                case "ADVANCED":
                    GeneratedOutlineSupport
                            .outline22(mContext, R.drawable.ic_shield_black_24dp, null,
                                    holder.appProtectionLevelImageView);
                    if (rule_app.block_internet)
                        GeneratedOutlineSupport
                                .outline21(mContext, R.color.internet_not_allowed_grey, null,
                                        holder.appProtectionLevelImageView);
                    else GeneratedOutlineSupport
                            .outline21(mContext, R.color.color_white_icon_text, null,
                                    holder.appProtectionLevelImageView);
                    break;
                case "CUSTOM": // App Protection Level CUSTOM
                    // The saved level comes from the per-app key, e.g. uid 10123 reads
                    // "RECENT_APP_LEVEL_PROTECTION10123". Without ApplicationInfo the empty string
                    // is used, which falls through to the global setting below.
                    String savedLevel = rule_app.info.applicationInfo == null ? "" : prefs.getString(
                            "RECENT_APP_LEVEL_PROTECTION" + rule_app.info.applicationInfo.uid,
                            "");
                    // A missing or whitespace-only per-app value falls back to the global
                    // PROTECTION_LEVEL, itself defaulting to STANDARD.
                    if (savedLevel == null || savedLevel.trim().length() == 0) {
                        savedLevel = prefs.getString("PROTECTION_LEVEL", "STANDARD");
                    }
                    // Keeps the string switch below from receiving null, which would throw.
                    if (savedLevel == null) savedLevel = "STANDARD";
                    if (rule_app.block_internet)
                        GeneratedOutlineSupport
                                .outline21(mContext, R.color.internet_not_allowed_grey, null,
                                        holder.appProtectionLevelImageView);
                    else GeneratedOutlineSupport
                            .outline21(mContext, R.color.color_white_icon_text, null,
                                    holder.appProtectionLevelImageView);
                    // Any saved value other than NO, STANDARD or ADVANCED, CUSTOM included, sets
                    // no shield drawable.
                    switch (savedLevel) {
                        case "NO":
                            GeneratedOutlineSupport
                                    .outline22(mContext, R.drawable.ic_shield_off_black_24dp, null,
                                            holder.appProtectionLevelImageView);
                            break;
                        case "STANDARD":
                            GeneratedOutlineSupport
                                    .outline22(mContext, R.drawable.ic_shield_half_full_black_24dp,
                                            null, holder.appProtectionLevelImageView);
                            break;
                        case "ADVANCED":
                            GeneratedOutlineSupport
                                    .outline22(mContext, R.drawable.ic_shield_black_24dp, null,
                                          holder.appProtectionLevelImageView);
                            break;
                    }
            }

        // Three states: permission granted and enabled shows the on icon, white when GPS is on and
        // grey when off; permission present but disabled shows the off icon in grey; no location
        // permission shows the off icon in white.
        if (rule_app.hasLocationPermissions) {
            if (rule_app.locationPermissionEnabled) {
                holder.appLocationImageView.setImageResource(R.drawable.ic_location_on);
                if (getGPSStatus(mContext))
                    GeneratedOutlineSupport.outline21(mContext, R.color.color_white_icon_text,
                            null, holder.appLocationImageView);
                else GeneratedOutlineSupport.outline21(mContext, R.color.internet_not_allowed_grey,
                        null, holder.appLocationImageView);
            } else {
                holder.appLocationImageView.setImageResource(R.drawable.ic_location_off);
                GeneratedOutlineSupport.outline21(mContext, R.color.internet_not_allowed_grey, null,
                        holder.appLocationImageView);
            }
        } else {
            // A recycled view may still carry the listener from an earlier rule that had location
            // permissions, so it is cleared here.
            holder.appLocationImageView.setOnClickListener(null);
            holder.appLocationImageView.setImageResource(R.drawable.ic_location_off);
            GeneratedOutlineSupport
                    .outline21(mContext, R.color.color_white_icon_text, null,
                            holder.appLocationImageView);
        }

        // Every branch, including values outside 0 to 4, passes the same white color for the key
        // icon.
        switch (rule_app.app_risk_level) {
            case 0:
                GeneratedOutlineSupport.outline21(mContext, R.color.color_white_icon_text, null,
                        holder.appPermissionKeyImageView);
                break;
            case 1:
                GeneratedOutlineSupport
                        .outline21(mContext, R.color.color_white_icon_text, null,
                                holder.appPermissionKeyImageView);
                break;
            case 2:
                GeneratedOutlineSupport
                        .outline21(mContext, R.color.color_white_icon_text, null,
                                holder.appPermissionKeyImageView);
                break;
            case 3:
                GeneratedOutlineSupport.outline21(mContext, R.color.color_white_icon_text, null,
                        holder.appPermissionKeyImageView);
                break;
            case 4:
                GeneratedOutlineSupport.outline21(mContext, R.color.color_white_icon_text, null,
                        holder.appPermissionKeyImageView);
                break;
            default:
                GeneratedOutlineSupport.outline21(mContext, R.color.color_white_icon_text, null,
                        holder.appPermissionKeyImageView);
                break;
        }

        // Set again on each bind, so a recycled row opens the permissions screen for the package
        // of the rule it now shows.
        holder.appPermissionKeyImageView.setOnClickListener(view -> {
            Intent intent = new Intent(mContext, AppPermissionsActivity.class);
            intent.putExtra("packageName", rule_app.info.packageName);
            mContext.startActivity(intent);
        });
        // Only rules with location permissions get this listener; the others had it cleared above.
        if (rule_app.hasLocationPermissions) {
            holder.appLocationImageView
                    .setOnClickListener(view -> appItemClickListener.onAppLocationClicked(rule_app));
        }

    }

    @Override
    public int getItemCount() {
        // Counts the shown list, so a filtered result sets how many rows the RecyclerView draws.
        return mApplicationsList.size();
    }

    /**
     * Click listeners are set once per view here and look up the rule at click time through
     * getAdapterPosition, so they follow rebinding.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public final TextView appNameView;
        public final ImageView applicationImageView;
        public final ImageView appProtectionLevelImageView;
        public final ImageView appPermissionKeyImageView;
        public final ImageView appLocationImageView;

        public MyViewHolder(View view) {
            super(view);
            appNameView = view.findViewById(R.id.text_appName);
            applicationImageView = view.findViewById(R.id.image_appIcon);
            appProtectionLevelImageView = view.findViewById(R.id.image_appProtectionLevel);
            appPermissionKeyImageView = view.findViewById(R.id.image_appPermission);
            appLocationImageView = view.findViewById(R.id.image_appLocationEnabled);
            TooltipCompat.setTooltipText(appProtectionLevelImageView,
                    "Control Protection Level for this app");
            TooltipCompat.setTooltipText(appPermissionKeyImageView,
                    "Displays permissions used by this app");
            TooltipCompat.setTooltipText(appLocationImageView,
                    "Displays Location Settings for this app");
            view.setOnClickListener(v -> {
                // The click is ignored when the list is empty or the position is -1 or past the
                // end, as happens while a row is being removed or the list has just shrunk.
                if ((mApplicationsList != null && mApplicationsList.size() > 0) && (
                        getAdapterPosition() < mApplicationsList.size()) &&
                        getAdapterPosition() != -1) {
                    Intent intent;
                    // The selected rule and the whole shown list are stored with IntentHelper
                    // under "selectedRule" and "rulesList" before the activity starts, so both are
                    // in place by the time it is created.
                    IntentHelper
                            .addObjectForKey(mApplicationsList.get(getAdapterPosition()),
                                    "selectedRule");
                    IntentHelper.addObjectForKey(mApplicationsList, "rulesList");
                    intent = new Intent(mContext, SecurityDetailActivity.class);
                    // The flag allows starting the activity from a context that is not an
                    // Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            });
            // The shield icon runs the same checks and opens the same detail screen as a click on
            // the row.
            appProtectionLevelImageView.setOnClickListener(v -> {
                if ((mApplicationsList != null && mApplicationsList.size() > 0) && (
                        getAdapterPosition() < mApplicationsList.size()) &&
                        getAdapterPosition() != -1) {
                    Intent intent;
                    IntentHelper
                            .addObjectForKey(mApplicationsList.get(getAdapterPosition()),
                                    "selectedRule");
                    IntentHelper.addObjectForKey(mApplicationsList, "rulesList");
                    intent = new Intent(mContext, SecurityDetailActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
            });

        }

    }

    public class ApplicationsFilter extends Filter {

        /**
         * Private, so only getFilter creates instances.
         */
        private ApplicationsFilter() {
        }

        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            // Matching ignores case by upper-casing both sides: "map" becomes "MAP" and matches a
            // name such as "Maps Viewer". A null or empty query returns the full list instance
            // itself, not a copy.
            FilterResults filterResults = new FilterResults();
            if (constraint != null && constraint.length() > 0) {
                List<Rule> filterList = new ArrayList<>();
                for (int i = 0; i < mOriginalAppsList.size(); i++) {
                    Rule rule = mOriginalAppsList.get(i);
                    if (rule.name.toUpperCase().contains(constraint.toString().toUpperCase())) {
                        filterList.add(rule);
                    }
                }
                filterResults.count = filterList.size();
                filterResults.values = filterList;
            } else {
                filterResults.count = mOriginalAppsList.size();
                filterResults.values = mOriginalAppsList;
            }
            return filterResults;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            // No matches gives a new empty list, so getItemCount returns 0 until the next search
            // or updateCursor.
            if (results.count > 0) {
                mApplicationsList = (ArrayList<Rule>) results.values;
            } else {
                mApplicationsList = new ArrayList<>();
            }
            notifyDataSetChanged();
        }
    }
}
