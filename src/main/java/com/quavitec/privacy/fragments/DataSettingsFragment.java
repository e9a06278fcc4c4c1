/*
 * Shows two checkboxes that control whether background sync may run on Wi-Fi and on mobile data,
 * plus a button that resets both, all stored in the default SharedPreferences. onCreateView finds
 * the views, onViewCreated creates a main-looper handler, and each onResume posts an init message.
 * Handling that message copies the stored values into the checkboxes and attaches listeners that
 * write each change back. From onStart to onStop the fragment also listens for preference changes.
 * A change to either key posts the init message again and starts a one-time background sync job.
 */
package com.quavitec.privacy.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.quavitec.intelligent.privacy.sentinel.abstracts.FragmentLifeCycle;
import com.quavitec.privacy.R;
import com.quavitec.privacy.enums.workers.FirewallBackgroundSync;
import com.quavitec.privacy.helpers.resource.RMHelper;

public class DataSettingsFragment extends Fragment implements FragmentLifeCycle, SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * The only message code the handler acts on; any other value is ignored.
	 */
	public static final int INITIALIZE_DATA_SETTINGS_VIEW = 8400;

	/**
	 * Set in onViewCreated; onResume and onSharedPreferenceChanged use it without a null check, so
	 * they rely on the view already having been created.
	 */
	public volatile DataSettingsHandler dataSettingsHandler;

	// Views
	public TextView text_allowBackgroundSync, text_resetToDefaultsLabel;
	public CheckBox checkbox_allowBackgroundSyncInWifi, checkbox_allowBackgroundSyncInMobile;
	public Button button_reset_background_sync;

	/**
	 * Runs on the main looper, so all view updates happen on the UI thread.
	 */
	public final class DataSettingsHandler extends Handler {

		public DataSettingsHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(@NonNull Message message) {

			Context context = DataSettingsFragment.this.getContext();
			// A message can still arrive after the fragment is detached; without this check the
			// view fields and getResources() would be used with no host.
			if (context == null || !DataSettingsFragment.this.isAdded()) {
				// Fragment not attached; hence don't update UI
				return;
			}

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			if (message.what == INITIALIZE_DATA_SETTINGS_VIEW) {
				// The defaults are Wi-Fi on and mobile off, which are the same values the reset
				// button writes.
				boolean allowBackgroundSyncInWifi = sharedPreferences.getBoolean("ALLOW_BACKGROUND_SYNC_IN_WIFI", true);
				// The listener is removed before setChecked so that the code's own state change
				// does not go through a listener and write the preference back.
				checkbox_allowBackgroundSyncInWifi.setOnCheckedChangeListener(null);
				checkbox_allowBackgroundSyncInWifi.setChecked(allowBackgroundSyncInWifi);

				boolean allowBackgroundSyncInMobile = sharedPreferences.getBoolean("ALLOW_BACKGROUND_SYNC_IN_MOBILE", false);
				checkbox_allowBackgroundSyncInMobile.setOnCheckedChangeListener(null);
				checkbox_allowBackgroundSyncInMobile.setChecked(allowBackgroundSyncInMobile);

				// Each toggle is written at once with apply(); the resulting preference change
				// makes onSharedPreferenceChanged post this message again and rebind the views.
				checkbox_allowBackgroundSyncInWifi.setOnCheckedChangeListener((view, isChecked) -> {
					if (isChecked) {
						sharedPreferences.edit().putBoolean("ALLOW_BACKGROUND_SYNC_IN_WIFI", true).apply();
					} else {
						sharedPreferences.edit().putBoolean("ALLOW_BACKGROUND_SYNC_IN_WIFI", false).apply();
					}
				});

				checkbox_allowBackgroundSyncInMobile.setOnCheckedChangeListener((view, isChecked) -> {
					if (isChecked) {
						sharedPreferences.edit().putBoolean("ALLOW_BACKGROUND_SYNC_IN_MOBILE", true).apply();
					} else {
						sharedPreferences.edit().putBoolean("ALLOW_BACKGROUND_SYNC_IN_MOBILE", false).apply();
					}
				});

				button_reset_background_sync.setOnClickListener(view -> {

					// The click can come after the fragment is detached, and getResources() below
					// needs an attached fragment.
					if (!isAdded()) {
						return;
					}

					// Uses the context captured when the message was handled.
					AlertDialog.Builder resetAlertDialog = new AlertDialog.Builder(context);

					resetAlertDialog.setTitle(getResources().getText(R.string.reset_background_confirmation_title));
					resetAlertDialog.setMessage(getResources().getText(R.string.reset_background_confirmation_desc));

					// Restores the same defaults used when reading the values; any resulting
					// change reaches the views through the preference listener.
					resetAlertDialog.setPositiveButton(android.R.string.yes, (dialog, which) -> {
						// Reset the value
						sharedPreferences.edit().putBoolean("ALLOW_BACKGROUND_SYNC_IN_WIFI", true).apply();
						sharedPreferences.edit().putBoolean("ALLOW_BACKGROUND_SYNC_IN_MOBILE", false).apply();

						dialog.dismiss();
					});

					resetAlertDialog.setNegativeButton(android.R.string.no, (dialog, which) -> {
						dialog.dismiss();
					});

					resetAlertDialog.create().show();
				});
			}
		}

		/**
		 * Each call posts a new message, so calls in quick succession can queue more than one
		 * rebind.
		 */
		public void queue(int message) {
			sendEmptyMessage(message);
		}
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Not attached to the container here because the fragment manager adds the returned view
		// itself.
		View view = inflater.inflate(R.layout.data_settings_layout, container, false);
		text_allowBackgroundSync = view.findViewById(R.id.text_allowBackgroundSync);
		checkbox_allowBackgroundSyncInWifi = view.findViewById(R.id.checkbox_allowBackgroundSyncInWifi);
		checkbox_allowBackgroundSyncInMobile = view.findViewById(R.id.checkbox_allowBackgroundSyncInMobile);
		text_resetToDefaultsLabel = view.findViewById(R.id.text_resetToDefaultsLabel);
		button_reset_background_sync = view.findViewById(R.id.button_reset_background_sync);
		return view;
	}

	@Override
	public void onDestroy() {
		if (dataSettingsHandler != null) {
			// Drops pending init messages so no rebind is queued past destruction.
			if (dataSettingsHandler.hasMessages(INITIALIZE_DATA_SETTINGS_VIEW)) {
				dataSettingsHandler.removeMessages(INITIALIZE_DATA_SETTINGS_VIEW);
			}
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebinding on every resume picks up changes made while the listener was unregistered in
		// onStop.
		dataSettingsHandler.queue(INITIALIZE_DATA_SETTINGS_VIEW);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		switch (key) {
			case "ALLOW_BACKGROUND_SYNC_IN_WIFI":
			case "ALLOW_BACKGROUND_SYNC_IN_MOBILE":
				dataSettingsHandler.queue(INITIALIZE_DATA_SETTINGS_VIEW);
				// Starts a one-time worker job so that the new network preference is applied.
				RMHelper.runOneTimeBackgroundSyncJobOnWorker(FirewallBackgroundSync.performSystemBackgroundSyncAsPerUserPreferences, requireContext());
				break;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registration here is paired with unregistration in onStop, so callbacks arrive only
		// while the fragment is started.
		PreferenceManager.getDefaultSharedPreferences(requireContext()).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		PreferenceManager.getDefaultSharedPreferences(requireContext()).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Created before onResume, which is the first place that posts to it.
		dataSettingsHandler = new DataSettingsHandler(Looper.getMainLooper());
		// Apply font to labels and button
		Typeface typeface = ResourcesCompat.getFont(requireContext(), R.font.rubik_regular);
		text_allowBackgroundSync.setTypeface(typeface);
		text_resetToDefaultsLabel.setTypeface(typeface);
		button_reset_background_sync.setTypeface(typeface);
	}

	@Override
	public void onResumeFragment(Context context) {
	}
}
