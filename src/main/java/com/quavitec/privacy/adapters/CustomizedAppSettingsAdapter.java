/*
 * Shows the apps whose Rule carries a user customization and lets the user clear those
 * customizations from each row. Each row draws the app's name, its icon, an internet on/off icon
 * and a protection shield. Row state comes from the Rule fields and from default SharedPreferences
 * keys suffixed with the app's uid: APP_PROTECTION_LEVEL_, APP_BLOCK_INTERNET_ and
 * RECENT_APP_LEVEL_PROTECTION. The three click handlers remove keys, may reset the Rule's blocking
 * flags through Rule.updateRule, and remove the row from the shared list (delete always, the
 * others once the other customization key is absent) before redrawing every row with
 * notifyDataSetChanged.
 */
package com.quavitec.privacy.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Process;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.privacy.R;
import com.quavitec.privacy.helpers.blocker.Rule;
import com.quavitec.privacy.helpers.database.DatabaseHelper;

import java.util.List;

/**
 * The list passed to the constructor is stored by reference and the row handlers remove entries
 * from it, so the caller's list shrinks too.
 */
public class CustomizedAppSettingsAdapter extends RecyclerView.Adapter<CustomizedAppSettingsAdapter.MyViewHolder> {

    /**
     * Loaded once in the constructor and applied to every bound row instead of resolving the font
     * per bind.
     */
    public final Typeface mRubikRegular;
    public final Context mContext;
    public final List<Rule> mCustomAppSettingsList;

    /**
     * Caches the row's child views, looked up once per inflated row; the RelativeLayout serves
     * only as the anchor for Snackbars.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public final TextView mAppNameView;
        public final ImageView mApplicationIcon;
        public final ImageView mAppInternetStatus;
        public final ImageView mProtectionLevelImage;
        public final ImageButton mDeleteRowImageButton;
        public final RelativeLayout mCustomAppSettingsRL;

        public MyViewHolder(View itemView) {
            super(itemView);
            mAppNameView = (TextView) itemView.findViewById(R.id.text_appName);
            mApplicationIcon = (ImageView) itemView.findViewById(R.id.roundedImage_appIcon);
            mAppInternetStatus = (ImageView) itemView.findViewById(R.id.image_appInternetStatus);
            mProtectionLevelImage = (ImageView) itemView.findViewById(R.id.image_appProtectionLevel);
            mDeleteRowImageButton = (ImageButton) itemView.findViewById(R.id.imageButton_delete);
            mCustomAppSettingsRL = (RelativeLayout) itemView.findViewById(R.id.relativeLayout_customAppSettings);
        }
    }

    public CustomizedAppSettingsAdapter(Context context, List<Rule> customAppSettingsList) {
        mContext = context;
        mCustomAppSettingsList = customAppSettingsList;
        mRubikRegular = ResourcesCompat.getFont(context, R.font.rubik_regular);
    }

    @Override
    public int getItemCount() {
        return mCustomAppSettingsList.size();
    }

    @Override
    @NonNull
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still lets the XML layout params resolve.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_customized_app_settings, viewGroup, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        // Captured by the click lambdas below, so every handler reads and edits the same default
        // preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        Rule appSetting = mCustomAppSettingsList.get(position);

        holder.mAppNameView.setTypeface(mRubikRegular);
        holder.mAppNameView.setText(appSetting.name);

        // Set to true once a placeholder icon has been applied: when applicationInfo is null, or
        // its icon resource id is 0. Only when it stays false is the icon looked up by package
        // name.
        boolean content = false;

        if (appSetting.info.applicationInfo != null) {
            if (appSetting.info.applicationInfo.icon == 0) {
                SentinelHelper.setImageDrawable(mContext, null, holder.mApplicationIcon);
                content = true;
            }
        } else {
            SentinelHelper.setImageDrawable(mContext, null, holder.mApplicationIcon);
            content = true;
        }

        if (!content) {
            try {
                // Throws NameNotFoundException if the package is no longer installed, in which
                // case the placeholder is shown instead.
                Drawable drawable = mContext.getPackageManager().getApplicationIcon(appSetting.info.packageName);
                SentinelHelper.setImageDrawable(mContext, drawable, holder.mApplicationIcon);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                SentinelHelper.setImageDrawable(mContext, null, holder.mApplicationIcon);
            }
        }

        // Blocking either Wi-Fi or the other network counts as "internet off"; for example,
        // wifi_blocked false and other_blocked true still shows the grey off icon.
        if (appSetting.wifi_blocked || appSetting.other_blocked) {
            holder.mAppInternetStatus.setImageResource(R.drawable.ic_internet_off);
            holder.mAppInternetStatus.setColorFilter(ResourcesCompat.getColor(mContext.getResources(), R.color.internet_not_allowed_grey, null));
        } else {
            holder.mAppInternetStatus.setImageResource(R.drawable.ic_internet);
            holder.mAppInternetStatus.setColorFilter(ResourcesCompat.getColor(mContext.getResources(), R.color.internet_allowed_blue, null));
        }

        // A blocked app always gets a grey shield, so the protection colours below apply only to
        // apps whose internet is allowed.
        if (appSetting.wifi_blocked || appSetting.other_blocked) {
            holder.mProtectionLevelImage.setImageResource(R.drawable.ic_shield_black_24dp);
            holder.mProtectionLevelImage.setColorFilter(ResourcesCompat.getColor(mContext.getResources(), R.color.internet_not_allowed_grey, null));
        } else {
            String protectionLevel = appSetting.app_level_protection;
            // Sets the plain shield for the three fixed levels. CUSTOM gets its own drawable in
            // the next switch, and any other string leaves whatever image a recycled view already
            // had.
            switch (protectionLevel) {
                case "NO":
                case "ADVANCED":
                case "STANDARD":
                    holder.mProtectionLevelImage.setImageResource(R.drawable.ic_shield_black_24dp);
                    break;
            }

            switch (protectionLevel) {
                case "NO":
                    holder.mProtectionLevelImage.setColorFilter(ResourcesCompat.getColor(mContext.getResources(), R.color.no_protection_color, null));
                    break;
                case "ADVANCED":
                    holder.mProtectionLevelImage.setColorFilter(ResourcesCompat.getColor(mContext.getResources(), R.color.advanced_protection_color, null));
                    break;
                case "STANDARD":
                    holder.mProtectionLevelImage.setColorFilter(ResourcesCompat.getColor(mContext.getResources(), R.color.standard_protection_color, null));
                    break;
                case "CUSTOM":

                    // For CUSTOM, the icon follows the level last saved for this uid, then the
                    // global PROTECTION_LEVEL, then STANDARD. Example: no recent key and a global
                    // "ADVANCED" gives ic_custom_advance.
                    String recentCustomLevel = appSetting.info.applicationInfo != null
                            ? prefs.getString("RECENT_APP_LEVEL_PROTECTION" + appSetting.info.applicationInfo.uid, "") : "";
                    if (TextUtils.isEmpty(recentCustomLevel)) {
                        recentCustomLevel = prefs.getString("PROTECTION_LEVEL", "STANDARD");
                    }
                    // Cleared so a tint left on a recycled view from another row does not colour
                    // the custom drawable.
                    holder.mProtectionLevelImage.clearColorFilter();
                    switch (recentCustomLevel) {
                        case "NO":
                            holder.mProtectionLevelImage.setImageResource(R.drawable.ic_custom_none);
                            break;
                        case "ADVANCED":
                            holder.mProtectionLevelImage.setImageResource(R.drawable.ic_custom_advance);
                            break;
                        case "STANDARD":
                            holder.mProtectionLevelImage.setImageResource(R.drawable.ic_custom_standard);
                            break;
                    }
                    break;
            }
        }

        holder.mDeleteRowImageButton.setOnClickListener(v -> {
            // The adapter position is read at click time because earlier removals may have shifted
            // rows since binding. It is -1 while the row is being removed, which the guard below
            // rejects.
            int position1 = holder.getAdapterPosition();
            int size = mCustomAppSettingsList.size();

            if (position1 >= 0 && size > 0) {

                /*
                 * Removes every customized setting of the app so it returns to the defaults.
                 */

                if (prefs.contains("RECENT_APP_LEVEL_PROTECTION" + appSetting.info.applicationInfo.uid)) {
                    prefs.edit().remove("RECENT_APP_LEVEL_PROTECTION" + appSetting.info.applicationInfo.uid).apply();
                }

                // Removing a key that is absent does nothing, so these two need no contains check.
                prefs.edit().remove("APP_PROTECTION_LEVEL_" + appSetting.info.applicationInfo.uid).apply();
                prefs.edit().remove("APP_BLOCK_INTERNET_" + appSetting.info.applicationInfo.uid).apply();

                // Resets the rule to fully allowed. block_internet is the AND of the two flags, so
                // it comes out false here.
                boolean isWiFiBlocked = false;
                boolean isMobileBlocked = false;
                appSetting.wifi_blocked = isWiFiBlocked;
                appSetting.screen_wifi = true;
                appSetting.other_blocked = isMobileBlocked;
                appSetting.screen_other = true;
                appSetting.block_internet = isWiFiBlocked && isMobileBlocked;
                appSetting.ruleUpdatedByUser = false;
                Rule.updateRule(mContext, appSetting, true, mCustomAppSettingsList);

                // Removes by index, not by object, so position1 must still match the list, which
                // the guard above checks.
                mCustomAppSettingsList.remove(position1);

                // The database reset runs on a background-priority thread and is not awaited, so
                // the list may redraw before the stored custom change is cleared.
                new Thread(() -> {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    DatabaseHelper.getInstance(mContext).resetCustomChangeIfPresent(appSetting.info.applicationInfo.uid);
                }).start();

                // Rebinds every row, which refreshes the positions and lambdas captured by the
                // other rows' handlers.
                notifyDataSetChanged();
                Snackbar.make(holder.mCustomAppSettingsRL, "All preferences removed for: " + appSetting.name, Snackbar.LENGTH_LONG).show();
            }
        });

        holder.mAppInternetStatus.setOnClickListener(v -> {
            // Acts only when this uid has a stored internet preference; otherwise the tap does
            // nothing.
            if (prefs.contains("APP_BLOCK_INTERNET_" + appSetting.info.applicationInfo.uid)) {
                prefs.edit().remove("APP_BLOCK_INTERNET_" + appSetting.info.applicationInfo.uid).apply();

                boolean isWiFiBlocked = false;
                boolean isMobileBlocked = false;
                appSetting.wifi_blocked = isWiFiBlocked;
                appSetting.screen_wifi = true;
                appSetting.other_blocked = isMobileBlocked;
                appSetting.screen_other = true;
                appSetting.block_internet = isWiFiBlocked && isMobileBlocked;
                Rule.updateRule(mContext, appSetting, true, mCustomAppSettingsList);

                // The row stays while a protection customization remains and is removed once none
                // is left.
                if (!prefs.contains("APP_PROTECTION_LEVEL_" + appSetting.info.applicationInfo.uid)) {
                    mCustomAppSettingsList.remove(holder.getAdapterPosition());
                    notifyDataSetChanged();
                }
                // The icon is updated directly on this holder rather than by waiting for a rebind.
                holder.mAppInternetStatus.setImageResource(R.drawable.ic_internet);
                holder.mAppInternetStatus.setColorFilter(ResourcesCompat.getColor(mContext.getResources(), R.color.internet_allowed_blue, null));
                Snackbar.make(holder.mCustomAppSettingsRL, "Internet preference removed for: " + appSetting.name, Snackbar.LENGTH_LONG).show();
            }
        });

        holder.mProtectionLevelImage.setOnClickListener(v -> {
            // Acts only when this uid has a stored protection level. The Rule fields are left
            // unchanged here; only the preference and the shield change.
            if (prefs.contains("APP_PROTECTION_LEVEL_" + appSetting.info.applicationInfo.uid)) {
                prefs.edit().remove("APP_PROTECTION_LEVEL_" + appSetting.info.applicationInfo.uid).apply();

                new Thread(() -> Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)).start();
                // With the app's own level gone, the shield shows the global level. Any value
                // other than the three listed leaves the image as it was.
                String globalProtection = prefs.getString("PROTECTION_LEVEL", "STANDARD");

                switch (globalProtection) {
                    case "NO":
                        holder.mProtectionLevelImage.setImageResource(R.drawable.ic_shield_black_24dp);
                        holder.mProtectionLevelImage.setColorFilter(ResourcesCompat.getColor(mContext.getResources(), R.color.no_protection_color, null));
                        break;
                    case "ADVANCED":
                        holder.mProtectionLevelImage.setImageResource(R.drawable.ic_shield_black_24dp);
                        holder.mProtectionLevelImage.setColorFilter(ResourcesCompat.getColor(mContext.getResources(), R.color.advanced_protection_color, null));
                        break;
                    case "STANDARD":
                        holder.mProtectionLevelImage.setImageResource(R.drawable.ic_shield_black_24dp);
                        holder.mProtectionLevelImage.setColorFilter(ResourcesCompat.getColor(mContext.getResources(), R.color.standard_protection_color, null));
                        break;
                }

                if (!prefs.contains("APP_BLOCK_INTERNET_" + appSetting.info.applicationInfo.uid)) {
                    // Read again at click time; the -1 guard prevents an out-of-range removal if
                    // the row is already leaving the list.
                    int position2 = holder.getAdapterPosition();
                    if (position2 >= 0) {
                        mCustomAppSettingsList.remove(position2);
                    }
                    notifyDataSetChanged();
                }
                Snackbar.make(holder.mCustomAppSettingsRL, "Protection preference removed for: " + appSetting.name, Snackbar.LENGTH_LONG).show();
            }
        });
    }
}
