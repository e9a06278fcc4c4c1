package com.quavitec.privacy.activities;

import android.graphics.PorterDuff;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.quavitec.privacy.R;
import com.quavitec.privacy.fragments.RecentAppsFragment;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;

import java.util.Objects;

/**
 * Hosts RecentAppsFragment, the list of recently used apps that can be green-lighted (whitelisted
 * for background data in Essential mode).
 */
public class RecentAppsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so the inflated layout picks it up.
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recent_apps);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.mui_recent_apps_title);
        toolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.color_white_icon_text, null), PorterDuff.Mode.SRC_ATOP);

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new RecentAppsFragment())
                    .commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
    }
}
