/*
 * Binds a list of blocker Rule objects to rows showing an app's name and icon plus four tinted
 * status buttons, and filters those rows by app name. Two list fields work together:
 * mOriginalAppsList holds the full set given to the constructor or updateCursor, while
 * mApplicationsList is what getItemCount and onBindViewHolder read, and ApplicationsFilter
 * replaces it after each search. Each bind sets the overall, WiFi, mobile and whitelist icons from
 * the rule's flags. Clicks on those icons go to the DataTabAppInternetClickListener only when the
 * device is subscribed. Tapping the name or icon passes the rule and the displayed list to
 * SecurityDetailActivity through IntentHelper.
 */
package com.quavitec.privacy.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.IntentHelper;
import com.quavitec.privacy.R;
import com.quavitec.privacy.activities.SecurityDetailActivity;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.listeners.DataTabAppInternetClickListener;
import com.quavitec.privacy.utils.blanket.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter listing apps with their internet rules on the data tab
 */
public class DataTabAdapter extends RecyclerView.Adapter<DataTabAdapter.MyViewHolder> implements Filterable {


    /**
     * Used for package lookups, resources, toasts, dialogs and starting the detail activity.
     */
    public final Context mContext;
    /**
     * Receives the rule behind a tapped icon, so the listener decides how the rule changes.
     */
    public final DataTabAppInternetClickListener dataTabAppInternetClickListener;
    /**
     * Created lazily by getFilter and then reused for every later search.
     */
    public ApplicationsFilter mApplicationsFilter;
    /**
     * The rows currently shown, either the full list or the last filter result; every position in
     * onBindViewHolder indexes this list.
     */
    public List<Rule> mApplicationsList;
    /**
     * The unfiltered source that each search scans, so narrowing a search never loses apps hidden
     * by an earlier one.
     */
    public List<Rule> mOriginalAppsList;
    public final Typeface mRubikRegular;

    /**
     * Both list fields start as the same list, so the adapter shows everything until a filter
     * runs.
     */
    public DataTabAdapter(@NonNull Context activityContext, List<Rule> mApplicationsList, DataTabAppInternetClickListener listener) {
        this.mContext = activityContext;
        this.mApplicationsList = mApplicationsList;
        this.dataTabAppInternetClickListener = listener;
        this.mOriginalAppsList = mApplicationsList;
        // Loaded once here and applied to each newly inflated row in onCreateViewHolder rather
        // than on every bind.
        mRubikRegular = ResourcesCompat.getFont(activityContext, R.font.rubik_regular);

    }

    /**
     * Shows a cancelable dialog with the rule's package name and version name, and always returns
     * true.
     */
    private boolean showDebugInfo(Rule rule, View v) {


        final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("debug info");
        builder.setCancelable(true);
        builder.setMessage(
                "This is package: " + rule.info.packageName
                        + " Version is " + rule.info.versionName
        );
        builder.setPositiveButton(android.R.string.ok, (dialog, id) -> dialog.dismiss());
        final AlertDialog alertDialog = builder.create();
        alertDialog.show();

        return true;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        // On first use the displayed list is reset to the full list before the filter exists, so
        // filtering starts from a known state.
        if (mApplicationsFilter == null) {
            mApplicationsList = mOriginalAppsList;
            mApplicationsFilter = new ApplicationsFilter();
        }

        return mApplicationsFilter;
    }


    @Override
    public int getItemCount() {
        return mApplicationsList.size();
    }

    /**
     * Replaces both the full and displayed lists with the new rules, which drops any active search
     * result until the filter runs again.
     */
    public void updateCursor(List<Rule> rules) {

        mApplicationsList = rules;
        mOriginalAppsList = rules;

        this.notifyDataSetChanged();

    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        // Reads the holder's own adapter position instead of the position parameter to pick the
        // rule.
        int currentApplicationPosition = holder.getAdapterPosition();
        Rule currentRule = mApplicationsList.get(currentApplicationPosition);
        holder.appNameView.setText(currentRule.name);


        // The package manager is asked for an icon only when the rule has application info with a
        // non-zero icon resource; otherwise, or if the package cannot be found, null is passed so
        // the helper handles the missing icon.
        if (currentRule.info.applicationInfo != null && currentRule.info.applicationInfo.icon != 0) {
            try {
                Drawable icon = mContext.getPackageManager().getApplicationIcon(currentRule.info.packageName);
                SentinelHelper.setImageDrawable(mContext, icon, holder.applicationImageView);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                SentinelHelper.setImageDrawable(mContext, null, holder.applicationImageView);
            }
        } else {
            SentinelHelper.setImageDrawable(mContext, null, holder.applicationImageView);
        }


        // The overall icon shows off when internet is blocked outright or when both WiFi and other
        // networks are blocked; for example, WiFi blocked alone keeps the white "on" icon.
        if ((currentRule.wifi_blocked && currentRule.other_blocked) || currentRule.block_internet) {
            holder.appInternetStatusImageView.setImageResource(R.drawable.ic_internet_off);
            holder.appInternetStatusImageView.setColorFilter(ResourcesCompat.getColor(mContext.getResources(),
                    R.color.internet_not_allowed_grey, null));
        } else {
            holder.appInternetStatusImageView.setImageResource(R.drawable.ic_internet);
            holder.appInternetStatusImageView.setColorFilter(ResourcesCompat.getColor(mContext.getResources(),
                    R.color.color_white_icon_text, null));
        }

        // WiFi and mobile icons mirror their own flags independently of block_internet.
        if (currentRule.wifi_blocked) {

            holder.appInternetWifiImageView.setImageResource(R.drawable.ic_signal_wifi_off_white_24dp);
            holder.appInternetWifiImageView.setColorFilter(ResourcesCompat.getColor(mContext.getResources(),
                    R.color.internet_not_allowed_grey, null));
        } else {

            holder.appInternetWifiImageView.setImageResource(R.drawable.ic_signal_wifi_4_bar_white_24dp);
            holder.appInternetWifiImageView.setColorFilter(ResourcesCompat.getColor(mContext.getResources(),
                    R.color.color_white_icon_text, null));
        }

        if (currentRule.other_blocked) {

            holder.appInternetMobileImageView.setImageResource(R.drawable.ic_signal_cellular_off_white_24dp);
            holder.appInternetMobileImageView.setColorFilter(ResourcesCompat.getColor(mContext.getResources(),
                    R.color.internet_not_allowed_grey, null));
        } else {

            holder.appInternetMobileImageView.setImageResource(R.drawable.ic_signal_cellular_4_bar_white_24dp);
            holder.appInternetMobileImageView.setColorFilter(ResourcesCompat.getColor(mContext.getResources(),
                    R.color.color_white_icon_text, null));
        }


        // The image shows "off" when internet is blocked or the rule is not whitelisted, but the
        // tint is chosen separately below, so a rule marked as whitelist yet not whiteListed shows
        // the off image in white.
        if (currentRule.block_internet || !currentRule.whiteListed) {
            holder.appToggleWhiteListImageView.setImageResource(R.drawable.baseline_invert_colors_off_white_24);
        } else {
            holder.appToggleWhiteListImageView.setImageResource(R.drawable.baseline_invert_colors_on_white_24);
        }
        // A full block greys the toggle regardless of the whitelist rule type.
        if (currentRule.block_internet) {
            holder.appToggleWhiteListImageView.setColorFilter(ResourcesCompat.getColor(mContext.getResources(),
                    R.color.internet_not_allowed_grey, null));

        } else {
            // markAsWhitelist forces white and markAsBlacklist forces grey; only appDefaults
            // follows the rule's own whiteListed flag.
            switch (currentRule.globalWhiteListRuleType) {


                case markAsWhitelist:
                    holder.appToggleWhiteListImageView.setColorFilter(ResourcesCompat.getColor(mContext.getResources(),
                            R.color.color_white_icon_text, null));
                    break;
                case markAsBlacklist:
                    holder.appToggleWhiteListImageView.setColorFilter(ResourcesCompat.getColor(mContext.getResources(),
                            R.color.internet_not_allowed_grey, null));

                    break;
                case appDefaults:
                    if (currentRule.whiteListed) {
                        holder.appToggleWhiteListImageView.setColorFilter(ResourcesCompat.getColor(mContext.getResources(),
                                R.color.color_white_icon_text, null));
                    } else {
                        holder.appToggleWhiteListImageView.setColorFilter(ResourcesCompat.getColor(mContext.getResources(),
                                R.color.internet_not_allowed_grey, null));
                    }
                    break;
            }
        }
        // Each lambda captures the rule bound now, and a click from an unsubscribed device is
        // silently ignored.
        holder.appInternetStatusImageView.setOnClickListener(v -> {
            if (Utils.isDeviceSubscribed(mContext)) {
                dataTabAppInternetClickListener.onAppInternetImageClicked(currentRule);
            }
        });
        holder.appInternetWifiImageView.setOnClickListener(v -> {
            if (Utils.isDeviceSubscribed(mContext)) {
                dataTabAppInternetClickListener.onAppInternetWiFiImageClicked(currentRule);
            }
        });


        holder.appInternetMobileImageView.setOnClickListener(v -> {
            if (Utils.isDeviceSubscribed(mContext)) {
                dataTabAppInternetClickListener.onAppInternetMobileImageClicked(currentRule);
            }
        });

        // A fully blocked app cannot change its background setting, so the click only shows a
        // message instead of reaching the listener.
        if (currentRule.block_internet) {
            holder.appToggleWhiteListImageView.setOnClickListener(v -> {
                Toast.makeText(mContext, mContext.getText(R.string.data_saver_setting_change_not_allowed_for_app_message), Toast.LENGTH_LONG).show();
            });
        } else {
            holder.appToggleWhiteListImageView.setOnClickListener(v -> {
                if (Utils.isDeviceSubscribed(mContext)) {
                    dataTabAppInternetClickListener.onAppWhiteListImageClicked(currentRule);
                }
            });
        }


        // Stores the tapped rule and the list currently displayed (possibly filtered) under fixed
        // keys before starting the detail screen, which reads them back from IntentHelper.
        holder.appNameView.setOnClickListener(v -> {

            IntentHelper.addObjectForKey(currentRule, "selectedRule");
            IntentHelper.addObjectForKey(mApplicationsList, "rulesList");

            final Intent settingIntent = new Intent(mContext, SecurityDetailActivity.class);
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work even if the stored context is not an
            // Activity.
            settingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(settingIntent);

        });

        // Tapping the icon opens the same detail screen as tapping the name.
        holder.applicationImageView.setOnClickListener(v -> {

            IntentHelper.addObjectForKey(currentRule, "selectedRule");
            IntentHelper.addObjectForKey(mApplicationsList, "rulesList");

            final Intent settingIntent = new Intent(mContext, SecurityDetailActivity.class);
            settingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(settingIntent);
        });

    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without attaching, since RecyclerView adds the row to its parent itself.
        View view = inflater.inflate(R.layout.item_data_custom_row, parent, false);
        TextView text_appName = view.findViewById(R.id.text_appName);
        text_appName.setTypeface(mRubikRegular);
        return new MyViewHolder(view);
    }


    /**
     * Caches the row's six views so binding does not search the layout again.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        public final TextView appNameView;
        public final ImageView applicationImageView;
        public final ImageView appInternetStatusImageView;
        public final ImageView appInternetWifiImageView;
        public final ImageView appInternetMobileImageView;
        public final ImageView appToggleWhiteListImageView;

        public MyViewHolder(View view) {

            super(view);
            appNameView = view.findViewById(R.id.text_appName);
            applicationImageView = view.findViewById(R.id.image_appIcon);
            appInternetStatusImageView = view.findViewById(R.id.image_appInternet);
            appInternetWifiImageView = view.findViewById(R.id.image_wifiInternet);
            appInternetMobileImageView = view.findViewById(R.id.image_mobileInternet);
            appToggleWhiteListImageView = view.findViewById(R.id.image_toggleWhiteListImage);

            // Tooltips are set once per created row, not on every bind.
            TooltipCompat.setTooltipText(appInternetStatusImageView, "Control Block Internet for this app");
            TooltipCompat.setTooltipText(appInternetWifiImageView, "Control Block Internet for this app by WiFi");
            TooltipCompat.setTooltipText(appInternetMobileImageView, "Control Block Internet for this app by Mobile");
            TooltipCompat.setTooltipText(appToggleWhiteListImageView, "Control Background Connections for this app");


        }

    }

    /**
     * Matches rules by name against the search text and swaps the displayed list when results are
     * published.
     */
    public class ApplicationsFilter extends Filter {

        private ApplicationsFilter() {
        }

        @Override
        public FilterResults performFiltering(CharSequence filterString) {


            FilterResults results = new FilterResults();
            String theName;

            // A null or empty search returns the full original list, which clears any earlier
            // narrowing.
            if (filterString != null && filterString.length() > 0) {

                ArrayList<Rule> nApplicationsList = new ArrayList<>();

                for (int i = 0; i < mOriginalAppsList.size(); i++) {

                    Rule app = mOriginalAppsList.get(i);

                    theName = app.name;


                    // Matching is a case-insensitive substring test, done by upper-casing both
                    // sides; for example "chr" matches "Chrome".
                    if (theName.toUpperCase().contains(filterString.toString().toUpperCase()))
                        nApplicationsList.add(app);
                }
                results.count = nApplicationsList.size();
                results.values = nApplicationsList;

            } else {
                results.count = mOriginalAppsList.size();
                results.values = mOriginalAppsList;
            }
            return results;
        }


        @Override
        public void publishResults(CharSequence constraint, FilterResults results) {
            // A search with zero matches shows a new empty list rather than the previous rows.
            if (results.count > 0) {

                mApplicationsList = (ArrayList<Rule>) results.values;
            } else {
                mApplicationsList = new ArrayList<>();
            }
            // The whole list is refreshed because the displayed list has been replaced.
            notifyDataSetChanged();
        }
    }

}
