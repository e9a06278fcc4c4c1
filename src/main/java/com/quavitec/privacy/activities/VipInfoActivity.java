/*
 * Shows the VIP info screen with a custom-font title in the toolbar. Back, the toolbar arrow and
 * the home menu item all lead to PrimaryScreenActivity. backstagePass opens DataHomeScreenActivity
 * only for devices that Utils.isDeviceSubscribed reports as subscribed.
 */
package com.quavitec.privacy.activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.android.tools.r8.GeneratedOutlineSupport;
import com.quavitec.privacy.R;
import com.quavitec.privacy.utils.blanket.StringUtils;
import com.quavitec.privacy.utils.blanket.Utils;

public class VipInfoActivity extends AppCompatActivity {

    /**
     * Does not call super. It replaces the default back action with opening PrimaryScreenActivity
     * and finishing this activity.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, PrimaryScreenActivity.class);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_info);

        if(StringUtils.equalsIgnoreCase("release","developer")){
            GeneratedOutlineSupport.outline20();
        }

        final Typeface typeface = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(view-> {
            onBackPressed();
        });

        // The title is a built view set as the action bar's custom view: 18sp, black, in the Rubik
        // font loaded above.
        TextView titleTextView = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleTextView.setLayoutParams(layoutParams);
        titleTextView.setText(getResources().getString(R.string.title_vip_info));
        titleTextView.setTextSize(18.0f);
        titleTextView.setTextColor(Color.parseColor("#000000"));
        titleTextView.setTypeface(typeface);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {

            // setDisplayOptions replaces all display flags with SHOW_CUSTOM alone, which hides the
            // default title. The next line then adds the home-as-up flag back.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setCustomView(titleTextView);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Tints the up arrow white. It comes after setDisplayHomeAsUpEnabled, which is what gives
        // the toolbar its navigation icon.
        toolbar.getNavigationIcon().setColorFilter(this.getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Takes a View, the signature Android's XML onClick attribute needs. For a device that is not
     * subscribed, only the transition call runs and the screen stays open.
     */
    public void backstagePass(final View view){
        if(Utils.isDeviceSubscribed(this)){
            startActivity(new Intent(this, DataHomeScreenActivity.class));
            finish();
        }
        overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The home item goes through onBackPressed, and the superclass result is still returned.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
