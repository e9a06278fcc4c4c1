/*
 * Shows a filterable list of GreenLightApp rows, each with its name, system label, icon and a star
 * whose state is read from the data saver table at each bind. Tapping the star writes the opposite
 * state through setGreenLight and notifies the RecentAppsClickListener only if that write
 * succeeds. Two list references are kept: mOriginalAppsList is the full set the filter searches,
 * and mApplicationsList is what the rows show. updateCursor sets both to the same list.
 * ApplicationsFilter computes matches on Filter's worker thread and swaps mApplicationsList when
 * it publishes.
 */
package com.quavitec.privacy.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.dao.Dao;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileUser;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.models.profile.GreenLightApp;
import com.quavitec.privacy.R;
import com.quavitec.privacy.enums.datasaver.UserDataSaverRuleStatus;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.listeners.RecentAppsClickListener;
import com.quavitec.privacy.models.datasaver.UserDataSaverPreferencesEntity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Recently used apps with a star. A starred (green-lighted) app is whitelisted for background
 * data, which lets it through in Essential mode; the next home or tab screen confirms it with the
 * green-light pop-up.
 */
public class RecentAppsAdapter extends RecyclerView.Adapter<RecentAppsAdapter.RecentAppViewHolder> implements Filterable {

    public final Context mContext;
    public final RecentAppsClickListener mRecentAppsClickListener;
    public final Typeface mRubikRegular;
    /**
     * Rows currently shown; the same reference as mOriginalAppsList until a query publishes a
     * filtered list.
     */
    public List<GreenLightApp> mApplicationsList;
    public List<GreenLightApp> mOriginalAppsList;
    /**
     * Created lazily by getFilter and reused for every later query.
     */
    public ApplicationsFilter mApplicationsFilter;

    public RecentAppsAdapter(Context context, List<GreenLightApp> applications, RecentAppsClickListener listener) {
        mContext = context;
        mApplicationsList = applications;
        mOriginalAppsList = applications;
        mRecentAppsClickListener = listener;
        mRubikRegular = ResourcesCompat.getFont(context, R.font.rubik_regular);
    }

    /**
     * Replaces both lists with one reference, dropping any filtered result; any earlier query text
     * is not applied again.
     */
    public void updateCursor(List<GreenLightApp> applications) {
        mApplicationsList = applications;
        mOriginalAppsList = applications;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecentAppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RecentAppViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_recent_app, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecentAppViewHolder holder, int position) {
        GreenLightApp application = mApplicationsList.get(position);
        // Names come from the same SentinelHelper lookup the filter matches against, so a search
        // matches what the row displays.
        holder.mAppNameView.setText(SentinelHelper.getAppName(application.getPackageName(), mContext));
        holder.mSystemLabelView.setVisibility(application.isSystem() ? View.VISIBLE : View.GONE);
        try {
            SentinelHelper.setImageDrawable(mContext,
                    mContext.getPackageManager().getApplicationIcon(application.getPackageName()), holder.mAppIconView);
        } catch (PackageManager.NameNotFoundException e) {
            // An uninstalled package gets a null drawable from the helper instead of an icon.
            SentinelHelper.setImageDrawable(mContext, null, holder.mAppIconView);
        }
        // Queried on every bind, so the star follows the database even after another screen
        // changes the entry.
        boolean greenLighted = isWhiteListed(application.getPackageName());
        holder.mStarView.setImageResource(greenLighted ? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
        // greenLighted is captured at bind, so a tap writes the opposite of what the row showed.
        // The star image changes only when the row is bound again.
        holder.mStarView.setOnClickListener(v -> {
            if (setGreenLight(application, !greenLighted)) {
                mRecentAppsClickListener.onStarAppSelected(application);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mApplicationsList.size();
    }

    /**
     * Only the first entry for the package counts, and it is starred when its status is
     * WHITELISTED_BY_USER or WHITELISTED_BY_APP. No entry, or a query error, reads as not starred.
     */
    private boolean isWhiteListed(String packageName) {
        try {
            UserDataSaverPreferencesEntity entity = DataSaverDatabaseHelper.getHelper(mContext)
                    .getUserDataSaverPreferencesEntityDao().queryBuilder().where()
                    .eq("packageName", packageName).queryForFirst();
            return entity != null && (UserDataSaverRuleStatus.WHITELISTED_BY_USER.equals(entity.getUserDataSaverRuleStatus())
                    || UserDataSaverRuleStatus.WHITELISTED_BY_APP.equals(entity.getUserDataSaverRuleStatus()));
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stores the user's choice in the app's data saver entry, which BlockerService reads in
     * Essential mode. Starring also leaves the green-light pop-up keys for the screens that show
     * it. Returns false when the entry could not be written.
     */
    private boolean setGreenLight(GreenLightApp application, boolean greenLight) {
        String packageName = application.getPackageName();
        try {
            Dao<UserDataSaverPreferencesEntity, Integer> dao =
                    DataSaverDatabaseHelper.getHelper(mContext).getUserDataSaverPreferencesEntityDao();
            UserDataSaverPreferencesEntity entity = dao.queryBuilder().where().eq("packageName", packageName).queryForFirst();
            // Unstarring writes BLACKLISTED_BY_APP, so an app that was WHITELISTED_BY_APP also
            // leaves the whitelisted states.
            UserDataSaverRuleStatus status = greenLight ? UserDataSaverRuleStatus.WHITELISTED_BY_USER
                    : UserDataSaverRuleStatus.BLACKLISTED_BY_APP;
            // The first choice for a package creates its entry with the creation fields; later
            // choices update only the status and the update fields.
            if (entity == null) {
                entity = new UserDataSaverPreferencesEntity();
                entity.setPackageName(packageName);
                entity.setCreatedBy(ProfileUser.User);
                entity.setCreatedDate(Calendar.getInstance().getTime());
                entity.setUserDataSaverRuleStatus(status);
                dao.create(entity);
            } else {
                entity.setUserDataSaverRuleStatus(status);
                entity.setUpdatedBy(ProfileUser.User);
                entity.setUpdatedDate(Calendar.getInstance().getTime());
                dao.update(entity);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }

        // Reached only after the database write succeeds, so a failed write sets no pop-up keys.
        // Unstarring leaves any earlier greenLightedApp value in place.
        if (greenLight) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            prefs.edit().putString("greenLightedApp", packageName).apply();
            prefs.edit().putBoolean("showGreenLightPopUpDialog", true).apply();
        }
        return true;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        // On the first call the shown list is reset to the full list; later calls return the same
        // filter without touching either list.
        if (mApplicationsFilter == null) {
            mApplicationsList = mOriginalAppsList;
            mApplicationsFilter = new ApplicationsFilter();
        }
        return mApplicationsFilter;
    }

    public class RecentAppViewHolder extends RecyclerView.ViewHolder {
        public final ImageView mAppIconView;
        public final TextView mAppNameView;
        public final TextView mSystemLabelView;
        public final ImageView mStarView;

        public RecentAppViewHolder(View itemView) {
            super(itemView);
            mAppIconView = itemView.findViewById(R.id.image_appIcon);
            mAppNameView = itemView.findViewById(R.id.text_appName);
            mSystemLabelView = itemView.findViewById(R.id.text_systemApp);
            mStarView = itemView.findViewById(R.id.image_starApp);
            mAppNameView.setTypeface(mRubikRegular);
        }
    }

    /**
     * Case-insensitive substring match on the app name; an empty query gives the full list.
     */
    public class ApplicationsFilter extends Filter {

        @Override
        public FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Both sides are upper-cased, so the match ignores case; for example, "map" becomes
            // "MAP" and matches an app named "Roadmap". A null or empty query returns the full
            // list.
            if (constraint != null && constraint.length() > 0) {
                String query = constraint.toString().toUpperCase();
                List<GreenLightApp> filtered = new ArrayList<>();
                // Searches the full list rather than the shown one, so widening a query after
                // narrowing it brings rows back.
                for (GreenLightApp application : mOriginalAppsList) {
                    if (SentinelHelper.getAppName(application.getPackageName(), mContext).toUpperCase().contains(query)) {
                        filtered.add(application);
                    }
                }
                results.values = filtered;
                results.count = filtered.size();
            } else {
                results.values = mOriginalAppsList;
                results.count = mOriginalAppsList.size();
            }
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void publishResults(CharSequence constraint, FilterResults results) {
            // A query with no matches publishes a new empty list, so the original list object is
            // never emptied. The cast is unchecked because FilterResults.values is typed as
            // Object.
            mApplicationsList = results.count > 0 ? (List<GreenLightApp>) results.values : new ArrayList<>();
            notifyDataSetChanged();
        }
    }
}
