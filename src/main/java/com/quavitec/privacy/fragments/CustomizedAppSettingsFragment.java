/*
 * Lists the apps whose per-app settings differ from the defaults, and reloads that list on every
 * resume and whenever the host calls onResumeFragment. A GetCustomizedApps task shows the loading
 * dots, checks each rule from Rule.getRules against the default shared preferences on a background
 * thread, then gives the matching rules to a new CustomizedAppSettingsAdapter and shows or hides
 * the empty-screen text. The task reads the view fields set in onCreateView, so it must only start
 * after the view exists.
 */
package com.quavitec.privacy.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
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
import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.privacy.R;
import com.quavitec.privacy.adapters.CustomizedAppSettingsAdapter;
import com.quavitec.privacy.helpers.blocker.Rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * First tab of the security settings screen: the apps whose internet is blocked per app or whose
 * protection level differs from the global one. The adapter's buttons remove those overrides.
 */
public class CustomizedAppSettingsFragment extends Fragment implements FragmentLifeCycle {

    public RecyclerView mCustomAppsRecyclerView;
    public LoadingDots mLoadingDots;
    public TextView mEmptyTextView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The task callbacks use these view fields, so they are looked up once here, before any
        // load can start.
        View rootView = inflater.inflate(R.layout.fragment_customized_app_settings, container, false);
        mCustomAppsRecyclerView = rootView.findViewById(R.id.recyclerView_customAppSettings);
        mLoadingDots = rootView.findViewById(R.id.loadingDots);
        mEmptyTextView = rootView.findViewById(R.id.text_emptyScreen);
        mCustomAppsRecyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen. requireContext is safe here because a resumed
        // fragment is always attached.
        new GetCustomizedApps(requireContext()).execute();
    }

    @Override
    public void onResumeFragment(Context context) {
        // The host may call this while the fragment is detached or has no view. The task's
        // onPreExecute touches mLoadingDots at once, so the load is skipped in that case.
        if (isAdded() && getView() != null) {
            new GetCustomizedApps(context).execute();
        }
    }

    /**
     * An app counts as customized when APP_BLOCK_INTERNET_<uid> is stored, or when
     * APP_PROTECTION_LEVEL_<uid> holds a level other than the global PROTECTION_LEVEL (CUSTOM
     * always differs).
     */
    @SuppressLint("StaticFieldLeak")
    public class GetCustomizedApps extends AsyncTask<Void, Void, List<Rule>> {

        public final Context mContext;

        public GetCustomizedApps(Context context) {
            mContext = context;
        }

        @Override
        public void onPreExecute() {
            // Runs on the calling thread before doInBackground starts, so the dots appear before
            // the scan begins.
            mLoadingDots.setVisibility(View.VISIBLE);
            mLoadingDots.startAnimation();
        }

        @Override
        public List<Rule> doInBackground(Void... voids) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            // PROTECTION_LEVEL defaults to STANDARD when unset, so an app whose own level is
            // STANDARD is then not counted as customized.
            String globalLevel = prefs.getString("PROTECTION_LEVEL", "STANDARD");
            List<String> placeHolders = Arrays.asList(Rule.PLACE_HOLDER_PACKAGES);
            List<Rule> customizedRules = new ArrayList<>();
            for (Rule rule : Rule.getRules(false, mContext, false)) {
                // Packages in Rule.PLACE_HOLDER_PACKAGES are skipped, so they never appear as
                // rows.
                if (placeHolders.contains(rule.info.packageName)) continue;
                // Both keys are per uid, so apps that share a uid also share these settings, and
                // each of those apps is listed.
                int uid = rule.info.applicationInfo.uid;
                String level = prefs.getString("APP_PROTECTION_LEVEL_" + uid, null);
                // Only the presence of the block key matters, not its value. Example: global
                // STANDARD, no APP_BLOCK_INTERNET_10123, and APP_PROTECTION_LEVEL_10123 set to
                // CUSTOM gives a listed app. If that level were STANDARD, the app would be left
                // out.
                if (prefs.contains("APP_BLOCK_INTERNET_" + uid)
                        || (level != null && !level.equals(globalLevel))) {
                    customizedRules.add(rule);
                }
            }
            return customizedRules;
        }

        @Override
        public void onPostExecute(List<Rule> rules) {
            // The task can finish after the fragment has been detached; returning here leaves the
            // views of a detached fragment alone.
            if (!isAdded()) return;
            mLoadingDots.stopAnimation();
            mLoadingDots.setVisibility(View.GONE);
            // A fresh adapter each time: the adapter removes rows from the list it was given.
            mCustomAppsRecyclerView.setAdapter(new CustomizedAppSettingsAdapter(mContext, rules));
            // An empty result still installs an empty adapter, so rows left over from an earlier
            // load disappear.
            mEmptyTextView.setVisibility(rules.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
