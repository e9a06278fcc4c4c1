/*
 * Shows an information screen under a toolbar whose title is a custom TextView in the Rubik font.
 * Every way out, whether the toolbar arrow, the home menu item or the system back key, runs
 * onBackPressed, which opens PrimaryScreenActivity and finishes this one. urgentSupport opens
 * UrgentSupportActivity and also finishes this screen.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.android.tools.r8.GeneratedOutlineSupport;
import com.quavitec.privacy.R;
import com.quavitec.privacy.utils.blanket.StringUtils;

public class EffInfoActivity extends AppCompatActivity
{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eff_info);

        // Developer track only
        if (StringUtils.equalsIgnoreCase("release", "developer")) {
            GeneratedOutlineSupport.outline20();
        }

        Typeface mRubikRegularFont = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        // Custom Text
        TextView textView = new TextView(getApplicationContext());
        // The TextView is built in code rather than inflated, so its size, black color and font
        // are all set here.
        textView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        textView.setText(getResources().getString(R.string.title_eff_info));
        textView.setTextSize(18);
        textView.setTextColor(Color.parseColor("#000000"));
        textView.setTypeface(mRubikRegularFont);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // Setting only DISPLAY_SHOW_CUSTOM clears the default title so just the TextView
            // shows; the next call adds home-as-up back.
            getSupportActionBar().setDisplayOptions(android.app.ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(textView);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // SRC_ATOP keeps the arrow's shape and replaces its pixels with white.
            toolbar.getNavigationIcon().setColorFilter(this.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        }

    }

    /**
     * The View parameter lets this serve as a click handler; finishing means back from support
     * will not return here.
     */
    public void urgentSupport(View view) {
        Intent proFeaturesIntent = new Intent(this, UrgentSupportActivity.class);
        startActivity(proFeaturesIntent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // The home item falls through to super after onBackPressed has already finished the
        // activity.
        switch (menuItem.getItemId()) {

            case android.R.id.home: {
                onBackPressed();
            }
        }


        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onBackPressed() {
        // Back always starts PrimaryScreenActivity explicitly instead of popping to whatever
        // screen came before.
        Intent toPrimaryActivity = new Intent(this, PrimaryScreenActivity.class);
        startActivity(toPrimaryActivity);
        finish();
        // animation
        overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
    }
}
