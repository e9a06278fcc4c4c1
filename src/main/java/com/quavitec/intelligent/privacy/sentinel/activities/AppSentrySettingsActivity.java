/*
 * Binds one switch to the "sentinelEnabled" boolean preference, which reads false when it was
 * never set. Flipping the switch stores the new value first, then starts SentinelService on true
 * or force-stops it on false.
 */
package com.quavitec.intelligent.privacy.sentinel.activities;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.quavitec.intelligent.privacy.sentinel.R;
import com.quavitec.intelligent.privacy.sentinel.services.SentinelService;
import com.quavitec.intelligent.privacy.sentinel.utils.appsentry.PreferenceUtils;

/**
 * AppSentry settings: switches the sentinel ("sentinelEnabled") and its service on or off.
 */
public class AppSentrySettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so the layout inflates with the chosen theme.
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_sentry_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.sentry_settings_title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SwitchCompat swSentinel = findViewById(R.id.switch_sentinelEnabled);
        // The stored value is loaded before the listener exists, so opening the screen does not
        // start or stop the service.
        swSentinel.setChecked(prefs.getBoolean("sentinelEnabled", false));
        swSentinel.setOnCheckedChangeListener((buttonView, isChecked) -> {
            prefs.edit().putBoolean("sentinelEnabled", isChecked).apply();
            if (isChecked) {
                SentinelService.initSentinelService(getApplicationContext());
            } else {
                // The second argument names this screen as the caller of the stop.
                SentinelService.forceStopSentinelService(getApplicationContext(), "AppSentrySettingsActivity");
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
