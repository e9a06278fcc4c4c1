/*
 * Static help page with a toolbar showing a custom Rubik title view and an up arrow. On Android 10
 * (API 29) and above it replaces the data usage title and first paragraph with version-specific
 * texts. Up simply finishes the activity.
 */
package com.quavitec.privacy.activities;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.android.tools.r8.GeneratedOutlineSupport;
import com.quavitec.privacy.R;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;

public class HomeHelpActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        // The theme must be applied before super.onCreate and setContentView, or the layout would
        // inflate with the manifest theme.
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_help_parent_layout);

        // developer builds only
        if(StringUtils.equalsIgnoreCase("release", "developer"))
        {
            GeneratedOutlineSupport.outline20();
        }

        Typeface typeface = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The title is a standalone TextView installed as the action bar's custom view, styled
        // here because it replaces the default title.
        TextView toolbarTitle = new TextView(getApplicationContext());

        toolbarTitle.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        toolbarTitle.setText(getResources().getString(R.string.option_menu_help_home));
        toolbarTitle.setTextSize(18);
        toolbarTitle.setTextColor(Color.parseColor("#cfe2fc"));
        toolbarTitle.setTypeface(typeface);

        setSupportActionBar(toolbar);
        if(getSupportActionBar()!=null)
        {
            // setDisplayOptions with only DISPLAY_SHOW_CUSTOM clears the other display flags,
            // including the default title. The next call sets the up flag back on.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(toolbarTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The navigation icon exists because of the up flag set in the block above, and is tinted
        // white with SRC_ATOP.
        toolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);

        // From API 29 on, both the data usage title and its first paragraph are swapped; below
        // that the layout's own texts stay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            ((TextView) findViewById(R.id.dataStatsTitle)).setText(R.string.mobile_data_usage1_q);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            ((TextView) findViewById(R.id.dataStatsParagraph1)).setText(R.string.mobile_data_help_text_q_and_above);
        }


        ((TextView) findViewById(R.id.toggleStatsDesc)).setText(getText(R.string.toggle_stats_help_text));
    }


    @Override
    public boolean onSupportNavigateUp()
    {
        this.finish();
        return super.onSupportNavigateUp();
    }
}
