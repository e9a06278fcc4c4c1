/*
 * Set-up screen with three permission indicators. Tapping one opens the matching system settings
 * screen, and an enable button saves "sentinelEnabled", starts SentinelService and rechecks.
 * refreshState runs AppSentryServiceStatusTask, whose callback gets one flag per permission. The
 * callback repaints the indicators every time. Only on the button path does it also open
 * AppSentryTerrainActivity, when all three flags are true, or show a toast when any is false.
 * onResume rechecks without navigating, so returning from settings only updates the indicators.
 */
package com.quavitec.intelligent.privacy.sentinel.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.quavitec.intelligent.privacy.sentinel.R;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.services.SentinelService;
import com.quavitec.intelligent.privacy.sentinel.tasks.AppSentryServiceStatusTask;
import com.quavitec.intelligent.privacy.sentinel.utils.appsentry.PreferenceUtils;

/**
 * AppSentry set-up: shows the three prerequisites (draw over other apps, usage access,
 * accessibility), opens the system screen that grants each one, and turns AppSentry on. Once all
 * three hold, the dashboard opens.
 */
public class AppSentryHomeActivity extends AppCompatActivity {

    /**
     * Assigned in onCreate and read later by the status callback through setIndicator.
     */
    public TextView tvOverlayPermission;
    public TextView tvUsageAccessPermission;
    public TextView tvAccessibilityPermission;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before super.onCreate and setContentView so the inflated views
        // pick it up.
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_sentry_home);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.title_activity_app_sentry);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        tvOverlayPermission = findViewById(R.id.text_overlayPermission);
        tvUsageAccessPermission = findViewById(R.id.text_usageAccessPermission);
        tvAccessibilityPermission = findViewById(R.id.text_accessibilityPermission);
        Button btnEnable = findViewById(R.id.button_enableSentry);

        // The "package:" URI makes the overlay settings screen open on this app's own entry, not
        // the full list.
        tvOverlayPermission.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()))));
        tvUsageAccessPermission.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS)));
        tvAccessibilityPermission.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)));

        btnEnable.setOnClickListener(v -> {
            // apply updates the in-memory preferences at once and writes to disk later, so code in
            // this process that reads the preference next already sees true.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("sentinelEnabled", true).apply();
            SentinelService.initSentinelService(getApplicationContext());
            // True so that a full grant moves on to the dashboard and a partial one explains what
            // is missing.
            refreshState(true);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The user may come back from a settings screen with a permission granted.
        refreshState(false);
    }

    /**
     * @param openDashboard open the dashboard when everything is in place, else tell what is missing
     */
    public void refreshState(boolean openDashboard) {
        new AppSentryServiceStatusTask(this, (overlay, usageAccess, accessibility) -> {
            // The task reports back asynchronously, so the activity may already be finishing; then
            // nothing is drawn or started.
            if (isFinishing()) {
                return;
            }
            setIndicator(tvOverlayPermission, overlay);
            setIndicator(tvUsageAccessPermission, usageAccess);
            setIndicator(tvAccessibilityPermission, accessibility);
            if (!openDashboard) {
                return;
            }
            // Example: flags true, false, true with openDashboard true gives indicators on, off
            // and on, shows the toast, and stays on this screen.
            if (overlay && usageAccess && accessibility) {
                startActivity(new Intent(AppSentryHomeActivity.this, AppSentryTerrainActivity.class));
                overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                // Finishing here means Back from the dashboard does not return to set-up.
                finish();
            } else {
                Toast.makeText(getApplicationContext(), R.string.sentry_home_grant_permissions, Toast.LENGTH_LONG).show();
            }
        }).execute();
    }

    public void setIndicator(TextView textView, boolean granted) {
        // Picks the on or off indicator drawable from the flag and sets it on the given TextView.
        SentinelHelper.setImageDrawable(this, granted ? R.drawable.ic_sentinel_on_indicator_icon
                : R.drawable.ic_sentinel_off_indicator_icon, textView, 16);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
