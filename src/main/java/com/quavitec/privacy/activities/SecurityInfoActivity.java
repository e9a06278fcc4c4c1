/*
 * Security info screen where the toolbar arrow, the system Back key and the home menu item all
 * return to PrimaryScreenActivity. The anti-phishing handler acts only on subscribed devices. It
 * checks overlay and accessibility service status in the background, then opens the protection
 * screen, a dialog to enable the sentinel, or the setup home screen. The other handler opens the
 * system accessibility settings.
 */
package com.quavitec.privacy.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import com.android.tools.r8.GeneratedOutlineSupport;
import com.quavitec.intelligent.privacy.sentinel.activities.AppSentryHomeActivity;
import com.quavitec.intelligent.privacy.sentinel.activities.AppSentryTerrainActivity;
import com.quavitec.intelligent.privacy.sentinel.tasks.AppSentryServiceStatusTask;
import com.quavitec.privacy.R;
import com.quavitec.privacy.helpers.resource.RMHelper;
import com.quavitec.privacy.utils.blanket.StringUtils;
import com.quavitec.privacy.utils.blanket.Utils;

public class SecurityInfoActivity extends AppCompatActivity {
    /**
     * Default preferences, read when the background status check reports back.
     */
    public SharedPreferences prefs;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security_info);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (StringUtils.equalsIgnoreCase("release", "developer")) {
            GeneratedOutlineSupport.outline20();
        }
        Typeface typeface = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The arrow goes through onBackPressed, so it opens PrimaryScreenActivity instead of
        // simply popping this screen.
        toolbar.setNavigationOnClickListener(v -> onBackPressed());
        TextView textView = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);
        textView.setText(getResources().getString(R.string.title_security_info));
        textView.setTextSize(18);
        textView.setTextColor(Color.parseColor("#000000"));
        textView.setTypeface(typeface);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(textView);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Outside the action bar null check; it relies on setDisplayHomeAsUpEnabled having created
        // the navigation icon.
        toolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public void onBackPressed() {
        // Starts PrimaryScreenActivity explicitly rather than calling super, so Back lands there
        // even when another screen came before this one.
        startActivity(new Intent(this, PrimaryScreenActivity.class));
        finish();
        overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After the home item triggers onBackPressed, the call still falls through to super, and
        // its result is returned.
        if (item.getItemId() == android.R.id.home) onBackPressed();
        return super.onOptionsItemSelected(item);
    }

    public void antiPhishingSetting(View view) {
        // On a device without a subscription the tap does nothing.
        if (Utils.isDeviceSubscribed(this)) {
            new AppSentryServiceStatusTask(this, (isOverlayServicePermissionsEnabled, isOverlayingServiceRunning, isAccessibilityServicePermissionEnabled) -> {
                // All three checks must be true. For example, overlay permission on and service
                // running but accessibility off sends the user to AppSentryHomeActivity.
                if (isOverlayServicePermissionsEnabled && isOverlayingServiceRunning && isAccessibilityServicePermissionEnabled) {
                    // A missing sentinelEnabled key counts as false, so the enable dialog is
                    // shown.
                    if (prefs.getBoolean("sentinelEnabled", false)) {
                        startActivity(new Intent(SecurityInfoActivity.this, AppSentryTerrainActivity.class));
                        overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                    } else {
                        RMHelper.showDialogToEnableSentinel(getApplicationContext(), SecurityInfoActivity.this, true);
                    }
                } else {
                    startActivity(new Intent(SecurityInfoActivity.this, AppSentryHomeActivity.class));
                    overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                }
            }).execute();
        }
    }

    public void adminApps(View view) {
        // Opens the system accessibility settings list with the slide animation.
        startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
        overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
    }
}
