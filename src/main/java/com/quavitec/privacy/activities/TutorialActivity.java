/*
 * Shows a tutorial screen with a black custom title in a toolbar. The title TextView is made in
 * code, the toolbar becomes the action bar showing only that custom view plus the up arrow, and
 * the arrow is tinted white. The toolbar arrow, the home menu item and the Back key all lead to
 * onBackPressed, which starts the primary screen and finishes this one.
 */
package com.quavitec.privacy.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.android.tools.r8.GeneratedOutlineSupport;
import com.quavitec.privacy.R;
import com.quavitec.privacy.utils.blanket.StringUtils;

public class TutorialActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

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
        title.setText(getResources().getString(R.string.title_eff_info));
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
}
