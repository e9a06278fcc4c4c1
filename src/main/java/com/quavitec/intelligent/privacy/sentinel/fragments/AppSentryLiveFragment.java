/*
 * Shows offender UI loop events from the sentry database as a list, newest first by the time
 * column, or an empty-state text when there are none. The view does one synchronous load when it
 * is created. Every later refresh goes through LiveHandler message 10, which onStart, onResume,
 * onViewCreated and two EventBus messages all queue. The handler shows loading dots on the main
 * thread, queries on a new background thread, and posts the rows back to the main thread to rebind
 * the adapter. EventBus events arrive only between onStart and onStop, and onPause drops any
 * refresh that is still queued.
 */
package com.quavitec.intelligent.privacy.sentinel.fragments;

import android.content.Context;
import android.graphics.Typeface;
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
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eyalbira.loadingdots.LoadingDots;
import com.j256.ormlite.dao.Dao;
import com.quavitec.intelligent.privacy.sentinel.R;
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.intelligent.privacy.sentinel.adapters.AppSentryLiveAdapter;
import com.quavitec.intelligent.privacy.sentinel.events.ActivityToFragmentEvent;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToServiceEvent;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OffenderUILoopEvents;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Responsible for showing live offender rows
 */
public class AppSentryLiveFragment extends Fragment implements FragmentLifeCycle {

    public static final String TAG = "Live.Fragment";
    public AppSentryLiveAdapter mAppSentryLiveAdapter;
    public AppSentryDatabaseHelper mDatabaseHelper;
    public LoadingDots mLoadingDots;
    public TextView mEmptyTextView;
    public RecyclerView recyclerView;
    /**
     * Stays null until onViewCreated runs, which is why every caller checks it before queuing.
     */
    public LiveHandler liveHandler;


    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Hides the search action while this page is shown; this callback runs only because
        // onCreateView calls setHasOptionsMenu(true).
        MenuItem item = menu.findItem(R.id.menu_action_search);
        item.setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_app_sentry_live, container, false);
        recyclerView = rootView.findViewById(R.id.recyclerView_liveEvents);
        mLoadingDots = rootView.findViewById(R.id.loadingDots);
        mEmptyTextView = rootView.findViewById(R.id.text_emptyView);
        mDatabaseHelper = AppSentryDatabaseHelper.getHelper(getContext());
        setHasOptionsMenu(true);
        return rootView;
    }


    /**
     * MAIN_ORDERED delivery runs this on the main thread after the poster returns, so it only
     * queues a refresh and never queries inline.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(AdapterToServiceEvent event) {
        if ("updateSentinelStats".equals(event.message)) {
            if (liveHandler != null) {
                liveHandler.queue(10);
            }
        }
    }

    @Override
    public void onPause() {
        if (liveHandler != null) {
            // Removes only refreshes still waiting in the queue; a query thread that has already
            // started keeps running, and its result is guarded by the isAdded check in the posted
            // callback.
            if (liveHandler.hasMessages(10)) {
                liveHandler.removeMessages(10);
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onStart also queues a refresh, so a normal start followed by resume sends message 10
        // twice, and each message runs its own query.
        if (liveHandler != null) {
            liveHandler.queue(10);
        }
        if (mAppSentryLiveAdapter != null) {
            mAppSentryLiveAdapter.updateCursor();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (liveHandler != null) {
            liveHandler.queue(10);
        }
        // Registering here and unregistering in onStop pairs the two calls, so events are received
        // only while the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new handler is bound to the main looper each time the view is created, so
        // handleMessage and every runnable it posts run on the UI thread.
        liveHandler = new AppSentryLiveFragment.LiveHandler(Looper.getMainLooper());
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        Typeface face = ResourcesCompat.getFont(requireContext(), R.font.rubik_regular);
        TextView tvColumnOne = view.findViewById(R.id.text_OffenderTitle);
        TextView tvColumnTwo = view.findViewById(R.id.text_TargetTitle);
        TextView tvColumnThree = view.findViewById(R.id.text_Status);
        tvColumnOne.setTypeface(face);
        tvColumnTwo.setTypeface(face);
        tvColumnThree.setTypeface(face);
        mEmptyTextView.setTypeface(face);

        try {
            Dao<OffenderUILoopEvents, Integer> offenderUILoopsEventDao = mDatabaseHelper.getOffenderUILoopEventsDao();
            List<OffenderUILoopEvents> uiLoopEvents = null;
            if (offenderUILoopsEventDao != null) {
                // Passing false to orderBy sorts descending on time, so the newest event becomes
                // the first row.
                uiLoopEvents = offenderUILoopsEventDao.queryBuilder().orderBy("time", false).query();
            }
            // On a null or empty result the list is made INVISIBLE rather than GONE, so it keeps
            // its layout space while the empty text shows.
            if (uiLoopEvents != null && uiLoopEvents.size() > 0) {
                mEmptyTextView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                mAppSentryLiveAdapter = new AppSentryLiveAdapter(getContext(), uiLoopEvents);
                recyclerView.setAdapter(mAppSentryLiveAdapter);
            } else {
                recyclerView.setVisibility(View.INVISIBLE);
                mEmptyTextView.setVisibility(View.VISIBLE);
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Queues a background refresh right after the synchronous load, so the list is queried
        // again off the main thread.
        if (liveHandler != null) {
            liveHandler.queue(10);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(ActivityToFragmentEvent event) {
        if ("ResetSentinelLiveView".equals(event.message)) {
            if (liveHandler != null) {
                liveHandler.queue(10);
            }
        }
    }

    @Override
    public void onResumeFragment(@Nullable Context context) {

    }

    public class LiveHandler extends Handler {
        public LiveHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            // Skips the work once the fragment is detached, because getContext and the views are
            // no longer usable then.
            if (!isAdded()) {
                return;
            }

            if (msg.what == 10) {
                if (liveHandler != null) {
                    // Disables taps on the list and starts the dots in a later main-loop pass, so
                    // the user cannot interact with rows that are about to be replaced.
                    liveHandler.post(() -> {
                        if (recyclerView != null) {
                            recyclerView.setClickable(false);
                            recyclerView.setEnabled(false);
                        }
                        mLoadingDots.setVisibility(View.VISIBLE);
                        mLoadingDots.startAnimation();
                    });
                }

                // This query runs on a background thread so the main looper stays free for the loading dots.
                final Context context = getContext();
                // The context is read on the main thread before the thread starts, because the
                // lambda cannot call fragment methods from the background.
                new Thread(() -> {
                    AppSentryDatabaseHelper databaseHelper = AppSentryDatabaseHelper.getHelper(context);
                    // Starts non-null and empty, so a missing helper, a missing DAO or a
                    // SQLException all fall through to the empty-state branch.
                    final List<OffenderUILoopEvents> uiLoopEvents = new ArrayList<>();
                    try {
                        Dao<OffenderUILoopEvents, Integer> offenderUILoopsEventDao = null;
                        if (databaseHelper != null) {
                            offenderUILoopsEventDao = databaseHelper.getOffenderUILoopEventsDao();
                        }
                        if (offenderUILoopsEventDao != null) {
                            uiLoopEvents.addAll(offenderUILoopsEventDao.queryBuilder().orderBy("time", false).query());
                        }
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }

                    if (liveHandler != null) {
                        // Views may only be touched on the UI thread, so the result is posted back
                        // through the main-looper handler.
                        liveHandler.post(() -> {
                            // Checked again because the fragment may have been detached while the
                            // background query ran.
                            if (!isAdded()) {
                                return;
                            }

                            if (uiLoopEvents != null && uiLoopEvents.size() > 0) {

                                mEmptyTextView.setVisibility(View.GONE);

                                // The first refresh creates the adapter; later refreshes reuse it
                                // and hand it the new rows through initRecycleViewAdapter.
                                if (mAppSentryLiveAdapter == null) {
                                    mAppSentryLiveAdapter = new AppSentryLiveAdapter(getContext(), uiLoopEvents);
                                } else {
                                    mAppSentryLiveAdapter.initRecycleViewAdapter(getContext(), uiLoopEvents);
                                }

                                // Layout manager that swallows IndexOutOfBoundsException thrown by RecyclerView during layout
                                WrapContentLinearLayoutManager linearLayoutManager = new WrapContentLinearLayoutManager(getContext());
                                // A fresh layout manager and a reattached adapter on each refresh
                                // rebind the list to the new rows before the dots are hidden and
                                // taps are re-enabled.
                                if (recyclerView != null) {
                                    recyclerView.setLayoutManager(linearLayoutManager);
                                    recyclerView.setAdapter(mAppSentryLiveAdapter);
                                    mAppSentryLiveAdapter.notifyDataSetChanged();
                                    mLoadingDots.setVisibility(View.GONE);
                                    recyclerView.setVisibility(View.VISIBLE);
                                    recyclerView.setClickable(true);
                                    recyclerView.setEnabled(true);
                                }
                            } else {
                                // An empty result hides the list and dots and shows the empty
                                // text; the list stays disabled until a later refresh finds rows.
                                if (recyclerView != null) {
                                    recyclerView.setVisibility(View.INVISIBLE);
                                }
                                mEmptyTextView.setVisibility(View.VISIBLE);
                                mLoadingDots.setVisibility(View.GONE);
                            }
                        });
                    }
                }).start();
            }
        }

        /**
         * Sends an empty message whose what is i. Only 10 triggers a refresh, other values are
         * ignored, and repeated calls are not merged.
         */
        public void queue(int i) {
            if (liveHandler != null)
                liveHandler.sendEmptyMessage(i);
        }
    }

    public class WrapContentLinearLayoutManager extends LinearLayoutManager {
        public WrapContentLinearLayoutManager(Context context) {
            super(context);
        }

        @Override
        public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
            // The exception is printed and not rethrown, so that one layout pass ends quietly and
            // does not crash the app.
            try {
                super.onLayoutChildren(recycler, state);
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
    }
}
