/*
 * Lists network destinations with their country for the selected tab, along with a total count and
 * a last-updated line. When the view is created it starts GeoLocationService if that service does
 * not report itself running, shows the stored last-updated text, and queries the current tab.
 * EventBus events re-run the query, but only between onStart and onStop. A tab change from the
 * activity first replaces mTabPosition, and the service's SUCCESS message also refreshes the
 * last-updated text. Each finished query installs a new GeoConnectionsAdapter, and results whose
 * position no longer equals mTabPosition are discarded.
 */
package com.quavitec.privacy.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eyalbira.loadingdots.LoadingDots;
import com.quavitec.intelligent.privacy.sentinel.events.ActivityToFragmentEvent;
import com.quavitec.privacy.R;
import com.quavitec.privacy.events.ServiceToFragmentEvent;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.services.GeoLocationService;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Destinations whose country GeoLocationService has filled in, for the tab chosen in
 * GeoLocationActivity: 0 all connections, 1 allowed (block_flag 0), 2 blocked (block_flag 1).
 */
public class GeoLocationFragment extends Fragment {

    /**
     * Table name passed to both DatabaseHelper calls in GetGeoConnections, for the count and for
     * the rows.
     */
    public static final String ACCESS_TABLE = "access";

    /**
     * Read when each GetGeoConnections is created, and compared again in onPostExecute to drop
     * stale results; starting at 0 makes the first query pass all = true.
     */
    public int mTabPosition = 0;
    public TextView mLastUpdatedView;
    public TextView mConnectionsCountView;
    public RecyclerView mConnectionsRecyclerView;
    public LoadingDots mLoadingDots;
    public TextView mEmptyTextView;

    /**
     * One cursor row copied out of the pkgname, daddr and country columns; packageName is turned
     * into an app label only when a row is bound.
     */
    public static class GeoConnection {
        public String packageName;
        public String daddr;
        public String country;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_geo_location, container, false);
        mLastUpdatedView = rootView.findViewById(R.id.text_lastUpdated);
        mConnectionsCountView = rootView.findViewById(R.id.text_connectionsCount);
        mConnectionsRecyclerView = rootView.findViewById(R.id.recyclerView_geoConnections);
        mLoadingDots = rootView.findViewById(R.id.loadingDots);
        mEmptyTextView = rootView.findViewById(R.id.text_emptyScreen);
        // Set once per view; later queries only swap the adapter, not the layout manager.
        mConnectionsRecyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = requireContext();
        // Countries are looked up for destinations that have none yet; the service posts
        // ServiceToFragmentEvent("SUCCESS") when it is done and the list is read again then.
        if (!GeoLocationService.isServiceRunning) {
            // Checking the static flag means a recreated view does not send another start request
            // while the service reports itself as running.
            context.startService(new Intent(context, GeoLocationService.class));
        }
        // Runs right away with whatever countries are already stored, without waiting for the
        // service; the SUCCESS event triggers a second read.
        showLastUpdated(context);
        new GetGeoConnections(context, mTabPosition).execute();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so events posted while the fragment is stopped are not
        // delivered to it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * A missing key and an empty stored value both hide the view; otherwise the stored text is
     * inserted into the last_updated_on string as is.
     */
    private void showLastUpdated(Context context) {
        String lastUpdated = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("geolocation_last_updated_time", "");
        if (lastUpdated == null || lastUpdated.isEmpty()) {
            mLastUpdatedView.setVisibility(View.GONE);
        } else {
            mLastUpdatedView.setVisibility(View.VISIBLE);
            mLastUpdatedView.setText(getString(R.string.last_updated_on, lastUpdated));
        }
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread, so views can be touched and an AsyncTask
     * started here without blocking the poster.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(ActivityToFragmentEvent event) {
        Context context = getContext();
        // The null-context and isAdded checks skip events that reach a detached fragment; the
        // message must equal "ShoFragmentWithPosition" exactly.
        if (context != null && isAdded() && "ShoFragmentWithPosition".equals(event.message)) {
            // Stored before the query starts, so any older task still running fails the position
            // check in onPostExecute and cannot overwrite this tab's list.
            mTabPosition = event.position;
            new GetGeoConnections(context, mTabPosition).execute();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(ServiceToFragmentEvent event) {
        Context context = getContext();
        if (context != null && isAdded() && "SUCCESS".equals(event.message)) {
            showLastUpdated(context);
            new GetGeoConnections(context, mTabPosition).execute();
        }
    }

    /**
     * Each instance runs one query for a tab fixed at construction; as an inner class it writes
     * directly to the fragment's views.
     */
    @SuppressLint("StaticFieldLeak")
    public class GetGeoConnections extends AsyncTask<Void, Void, List<GeoConnection>> {

        public final Context mContext;
        public final int mPosition;
        /**
         * Written on the background thread and read in onPostExecute for the header.
         */
        public long mCount;

        public GetGeoConnections(Context context, int position) {
            mContext = context;
            mPosition = position;
        }

        @Override
        public void onPreExecute() {
            mLoadingDots.setVisibility(View.VISIBLE);
            mLoadingDots.startAnimation();
        }

        @Override
        public List<GeoConnection> doInBackground(Void... voids) {
            // Position 0 gives all = true with blockFlag 0, 1 gives all = false with blockFlag 0,
            // and 2 gives all = false with blockFlag 1; any other value behaves like 1.
            boolean all = mPosition == 0;
            int blockFlag = mPosition == 2 ? 1 : 0;
            DatabaseHelper databaseHelper = DatabaseHelper.getInstance(mContext);
            // The count comes from its own query with the same arguments, so the header shows that
            // result rather than the size of the list built below.
            mCount = databaseHelper.getAccessGeoByBlockFlagCount(ACCESS_TABLE, "", all, blockFlag);
            List<GeoConnection> connections = new ArrayList<>();
            Cursor cursor = null;
            try {
                cursor = databaseHelper.getAccessGeoByBlockFlag(ACCESS_TABLE, "", all, blockFlag);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        GeoConnection connection = new GeoConnection();
                        connection.packageName = cursor.getString(cursor.getColumnIndex("pkgname"));
                        connection.daddr = cursor.getString(cursor.getColumnIndex("daddr"));
                        connection.country = cursor.getString(cursor.getColumnIndex("country"));
                        connections.add(connection);
                    }
                }
            } finally {
                // Closing in finally releases the cursor even if reading a row throws.
                if (cursor != null) {
                    cursor.close();
                }
            }
            return connections;
        }

        @Override
        public void onPostExecute(List<GeoConnection> connections) {
            // A result for a tab that is no longer selected is dropped.
            if (!isAdded() || mPosition != mTabPosition) return;
            mLoadingDots.stopAnimation();
            mLoadingDots.setVisibility(View.GONE);
            // mCount is cast to int to fill the format argument of mui_connections_count.
            mConnectionsCountView.setText(getString(R.string.mui_connections_count, (int) mCount));
            mConnectionsRecyclerView.setAdapter(new GeoConnectionsAdapter(mContext, connections));
            // An empty result still installs an empty adapter, so rows from the previous tab
            // disappear and the empty text shows instead.
            mEmptyTextView.setVisibility(connections.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Keeps the list it is given and binds from it directly; a new adapter replaces it after each
     * query.
     */
    public class GeoConnectionsAdapter extends RecyclerView.Adapter<GeoConnectionsAdapter.GeoViewHolder> {

        public final Context mContext;
        public final List<GeoConnection> mConnections;

        public GeoConnectionsAdapter(Context context, List<GeoConnection> connections) {
            mContext = context;
            mConnections = connections;
        }

        @NonNull
        @Override
        public GeoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new GeoViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_geo_connection, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull GeoViewHolder holder, int position) {
            GeoConnection connection = mConnections.get(position);
            holder.mCountryView.setText(connection.country);
            holder.mDomainView.setText(connection.daddr);
            // The app label is resolved from the package name on every bind, using the context the
            // query task was created with.
            holder.mAppNameView.setText(RedmorphUtils.getAppName(connection.packageName, mContext));
        }

        @Override
        public int getItemCount() {
            return mConnections.size();
        }

        public class GeoViewHolder extends RecyclerView.ViewHolder {
            public final TextView mCountryView;
            public final TextView mDomainView;
            public final TextView mAppNameView;

            public GeoViewHolder(View itemView) {
                super(itemView);
                mCountryView = itemView.findViewById(R.id.text_country);
                mDomainView = itemView.findViewById(R.id.text_domain);
                mAppNameView = itemView.findViewById(R.id.text_appName);
            }
        }
    }
}
