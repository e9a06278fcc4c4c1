/*
 * Shows an information screen with a custom title in the toolbar and two actions, each taking a
 * View as layout click handlers do. appFirewallSetting opens the data and firewall screen only for
 * a subscribed device. whitelistApps opens the recent apps list only when a stored blocker flag is
 * on and the stored global whitelist status is ESSENTIAL; otherwise it shows an explanatory toast.
 * The toolbar arrow, the home menu item and the Back key all lead to onBackPressed, which starts
 * the primary screen and finishes this one.
 */
package com.quavitec.privacy.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;

import com.android.tools.r8.GeneratedOutlineSupport;
import com.j256.ormlite.dao.Dao;
import com.quavitec.privacy.R;
import com.quavitec.privacy.enums.datasaver.UserGlobalWhiteListSettingStatus;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.models.datasaver.UserGlobalDataSaverSettingsEntity;
import com.quavitec.privacy.utils.blanket.StringUtils;
import com.quavitec.privacy.utils.blanket.Utils;

import java.sql.SQLException;

public class ThePowerInfoActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_thepower_info);

        if (StringUtils.equalsIgnoreCase("release", "developer")) {
            GeneratedOutlineSupport.outline20();
        }

        Typeface rubikRegular =
                ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);

        Toolbar myToolbar = findViewById(R.id.toolbar);

        // Arrow taps go to onBackPressed, the same place the home menu item leads.
        myToolbar.setNavigationOnClickListener(view -> onBackPressed());

        TextView title = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                );
        title.setLayoutParams(layoutParams);
        title.setText(getResources().getString(R.string.title_thepower_info));
        // setTextSize with a plain number uses sp units, so the title is 18 sp.
        title.setTextSize(18);
        title.setTextColor(Color.parseColor("#000000"));
        title.setTypeface(rubikRegular);

        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            // Setting DISPLAY_SHOW_CUSTOM as the whole mask hides the default title and leaves
            // only the custom view; the next call then turns the up arrow back on.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // This runs after home-as-up is enabled, so a navigation icon exists to tint.
        myToolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        // The home id is the up arrow; the super call still runs and its result is returned.
        if (itemId == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back does not return to the previous screen; it starts the primary screen and finishes
        // this one.
        Intent onBoard_intent = new Intent(this, PrimaryScreenActivity.class);
        startActivity(onBoard_intent);
        finish();
        overridePendingTransition(R.anim.slide_dialog_in_left,R.anim.slide_out_left);
    }

    public void appFirewallSetting(View view) {

        // Only a subscribed device moves on and closes this screen; the transition override below
        // runs in either case.
        if (Utils.isDeviceSubscribed(this)) {
            Intent appFirewallSettings_intent = new Intent(this, DataAndFirewallScreenActivity.class);
            startActivity(appFirewallSettings_intent);
            finish();
        }
        overridePendingTransition(R.anim.slide_dialog_in_left,R.anim.slide_out_left);
    }

    public void whitelistApps(View view) {
        try {
            boolean isBlockerInstalled = PreferenceManager
                    .getDefaultSharedPreferences(this).getBoolean("blockerEnabled", false);
            if (isBlockerInstalled) {

                Dao<UserGlobalDataSaverSettingsEntity, Integer> userGlobalDataSaverSettingsEntityDao = DataSaverDatabaseHelper.getHelper(this).getUserGlobalDataSaverSettingsEntityDao();
                // The table must already hold a row; queryForFirst returns the first row, or null
                // on an empty table.
                UserGlobalDataSaverSettingsEntity userGlobalDataSaverSettingsEntity = userGlobalDataSaverSettingsEntityDao.queryBuilder().queryForFirst();

                // Calling equals on the constant means a null stored status does not throw; it
                // just leads to the availability toast.
                if (UserGlobalWhiteListSettingStatus.ESSENTIAL.equals(userGlobalDataSaverSettingsEntity.getUserGlobalWhiteListSettingStatus())) {
                    Intent listApps_intent = new Intent(this, RecentAppsActivity.class);
                    startActivity(listApps_intent);
                    overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                } else {
                    Toast.makeText(this, getText(R.string.green_light_availability_text), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, getText(R.string.firewall_permission_needed_green_light), Toast.LENGTH_LONG).show();

            }
        } catch (SQLException e) {
            // An SQLException from the DAO lookup or the query is only printed, and the user sees
            // no message.
            e.printStackTrace();
        }
    }
}
