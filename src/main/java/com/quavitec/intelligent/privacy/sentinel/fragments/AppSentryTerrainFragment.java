/*
 * Feeds an AppSentryTerrainAdapter from the OverlayControlCenter table, reloaded on the main
 * thread by TerrainHandler. Reload requests come from view creation, onStart, page selection,
 * package add or remove events and stats update events. Each goes through queue(), which drops any
 * pending reload message and posts one new one. The handler then queries all rows ordered by
 * applicationName and toggles the list and the empty text. EventBus registration lasts from
 * onStart to onStop, and onStop also drops a pending reload; search text goes straight to the
 * adapter's filter.
 */
package com.quavitec.intelligent.privacy.sentinel.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quavitec.intelligent.privacy.sentinel.R;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.intelligent.privacy.sentinel.adapters.AppSentryTerrainAdapter;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToServiceEvent;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayControlCenter;
import com.quavitec.intelligent.privacy.sentinel.utils.SentinelConstants;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Control center page: every app AppSentry watches with its outcome, searchable by name. Rows can
 * be uninstalled, have their draw-over permission changed, or their outcome changed.
 */
public class AppSentryTerrainFragment extends Fragment implements FragmentLifeCycle {

    public static final String TAG = "Terrain.Fragment";
    public AppSentryTerrainAdapter mAppSentryTerrainAdapter;
    public RecyclerView recyclerView;
    public TextView mEmptyTextView;
    /**
     * Created in onViewCreated and null before it, which is why onStart and onResumeFragment check
     * it.
     */
    public TerrainHandler terrainHandler;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_app_sentry_terrain, container, false);
        recyclerView = rootView.findViewById(R.id.recyclerView_controlCenter);
        mEmptyTextView = rootView.findViewById(R.id.text_emptyView);
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Bound to the main looper because handleMessage touches the adapter and views.
        terrainHandler = new TerrainHandler(Looper.getMainLooper());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter starts activities with this context, so it must be the activity.
        mAppSentryTerrainAdapter = new AppSentryTerrainAdapter(requireActivity(), new ArrayList<>());
        recyclerView.setAdapter(mAppSentryTerrainAdapter);
        // First load. onStart queues again right after, and if this message has not run by then,
        // queue() collapses the two into one query.
        terrainHandler.queue();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The live page hides the search item, so it is shown again here.
        MenuItem item = menu.findItem(R.id.menu_action_search);
        item.setVisible(true);
        SearchView searchView = (SearchView) item.getActionView();
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting filters on the same text as typing, so both paths behave alike.
                    return onQueryTextChange(query);
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    // The menu can be built before onViewCreated, when there is no adapter to
                    // filter yet.
                    if (mAppSentryTerrainAdapter != null) {
                        mAppSentryTerrainAdapter.getFilter().filter(newText);
                    }
                    return true;
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are delivered only while the fragment is started; anything missed while stopped
        // is covered by the reload queued just below.
        EventBus.getDefault().register(this);
        if (terrainHandler != null) {
            terrainHandler.queue();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from AppSentryCitizenshipActivity: the changed row is redrawn.
        if (mAppSentryTerrainAdapter != null) {
            mAppSentryTerrainAdapter.notifyRuleChanged();
        }
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        if (terrainHandler != null) {
            // A reload still pending at stop is dropped so no query runs while the fragment is
            // stopped.
            terrainHandler.removeMessages(SentinelConstants.UPDATE_SENTRY_TERRAIN);
        }
        super.onStop();
    }

    /**
     * MAIN_ORDERED queues delivery on the main thread even when the poster is on it, so the poster
     * returns before this runs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(AdapterToFragmentEvent event) {
        if (SentinelConstants.APP_SENTRY_UNINSTALL_OFFENDER_INITIATED_EVENT.equals(event.message)) {
            // The removal broadcast then deletes the app's rows and asks for a reload.
            startActivity(new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + event.value)));
        } else if (SentinelConstants.APP_SENTRY_PACKAGE_ADDED_OR_REMOVED_EVENT.equals(event.message)) {
            // Registration starts in onStart, after onViewCreated has created terrainHandler, so
            // it is non-null here.
            terrainHandler.queue();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(AdapterToServiceEvent event) {
        if (SentinelConstants.APP_SENTINEL_UPDATE_STATS.equals(event.message)) {
            // A stats change posted by AppSentryCitizenshipActivity or a scan ends here as a full
            // reload.
            terrainHandler.queue();
        }
    }

    @Override
    public void onResumeFragment(@Nullable Context context) {
        // Called once before the view exists; the reload then comes from onViewCreated.
        if (terrainHandler != null) {
            terrainHandler.queue();
        }
    }

    /**
     * On the main looper: what 9 reloads all control-center rows, sorted by application name.
     */
    public class TerrainHandler extends Handler {
        public TerrainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // Without the isAdded check, a message that outlives the fragment's attachment would
            // call requireContext, which throws when the fragment is not attached.
            if (msg.what != SentinelConstants.UPDATE_SENTRY_TERRAIN || !isAdded()) {
                return;
            }
            List<OverlayControlCenter> rules = new ArrayList<>();
            try {
                // A failed query leaves the list empty, so the empty text is shown rather than
                // stale rows.
                rules.addAll(AppSentryDatabaseHelper.getHelper(requireContext().getApplicationContext()).getOverlayControlCenterDao()
                        .queryBuilder().orderBy("applicationName", true).query());
            } catch (SQLException e) {
                e.printStackTrace();
            }
            // Example: zero rows leaves the list INVISIBLE and the empty text VISIBLE; three rows
            // show the list and set the empty text to GONE.
            mAppSentryTerrainAdapter.updateCursor(rules);
            recyclerView.setVisibility(rules.isEmpty() ? View.INVISIBLE : View.VISIBLE);
            mEmptyTextView.setVisibility(rules.isEmpty() ? View.VISIBLE : View.GONE);
        }

        /**
         * Bursts of events (a scan posts one per app) collapse into one reload.
         */
        public void queue() {
            // Example: twenty events handled in one pass of the main loop leave at most one
            // pending message, so the table is queried once.
            removeMessages(SentinelConstants.UPDATE_SENTRY_TERRAIN);
            sendEmptyMessage(SentinelConstants.UPDATE_SENTRY_TERRAIN);
        }
    }
}
