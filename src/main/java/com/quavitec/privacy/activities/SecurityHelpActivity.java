/*
 * Shows the security tab help text with a custom-styled toolbar title and an up arrow that closes
 * the screen.
 */
package com.quavitec.privacy.activities;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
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

public class SecurityHelpActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so inflation uses it.
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.security_help_parent_layout);
        if (StringUtils.equalsIgnoreCase("release", "developer")) {
            GeneratedOutlineSupport.outline20();
        }
        TextView securityTabParagraph3 = findViewById(R.id.securityTabParagraph3);
        Typeface typeface = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);
        CharSequence security_tab_help = getText(R.string.security_tab_help_para_3);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // A TextView built in code stands in for the title. DISPLAY_SHOW_CUSTOM below shows only
        // this view and hides the standard title text.
        TextView textView = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textView.setLayoutParams(layoutParams);
        textView.setText(getResources().getString(R.string.security_tab_help));
        textView.setTextSize(18);
        textView.setTextColor(Color.parseColor("#cfe2fc"));
        textView.setTypeface(typeface);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(textView);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The navigation icon exists only after setDisplayHomeAsUpEnabled(true), so it is
            // tinted after that call; before it, getNavigationIcon would return null.
            toolbar.getNavigationIcon().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        }
        // getText keeps styled spans from the string resource, which getString would drop.
        securityTabParagraph3.setText(security_tab_help);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // finish() closes the screen, and the superclass result is still returned to the toolbar.
        finish();
        return super.onSupportNavigateUp();
    }

}
