/*
 * Shows the about screen. onCreate inflates the layout, applies Rubik fonts to its text views and
 * installs a toolbar whose title is a custom text view. onStart then makes web addresses in the
 * about text clickable and fills in the installed version name, and the up arrow closes the
 * screen.
 */
package com.quavitec.privacy.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;

import com.android.tools.r8.GeneratedOutlineSupport;
import com.quavitec.privacy.BuildConfig;
import com.quavitec.privacy.R;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;

public class AboutAppActivity extends AppCompatActivity {

    public TextView mAppVersionText;
    public TextView mAboutRedmorphText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and setContentView so that the theme is already in place
        // when the layout is inflated.
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_app);

        // With BUILD_TYPE set to "release" this comparison is false, so the call below runs only
        // in a build whose type is "developer".
        if(StringUtils.equalsIgnoreCase(BuildConfig.BUILD_TYPE, "developer")) {
            GeneratedOutlineSupport.outline20();
        }

        mAppVersionText = findViewById(R.id.text_appVersion);
        mAboutRedmorphText = findViewById(R.id.text_aboutRedmorph);

        TextView appNameText = findViewById(R.id.text_appTitle);
        TextView text_firewall = findViewById(R.id.text_firewall);
        TextView text_realTimeMonitoring = findViewById(R.id.text_realTimeMonitoring);
        TextView text_antiTracking = findViewById(R.id.text_antiTracking);
        TextView text_spyderwebAwareness = findViewById(R.id.text_spyderwebAwareness);

        // Despite its name, mediumFont holds the light Rubik face. The version and feature labels
        // get it, while the about text and the app name get the regular face.
        Typeface mediumFont = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_light);
        Typeface regularFont = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);

        mAppVersionText.setTypeface(mediumFont);
        text_firewall.setTypeface(mediumFont);
        text_realTimeMonitoring.setTypeface(mediumFont);
        text_antiTracking.setTypeface(mediumFont);
        text_spyderwebAwareness.setTypeface(mediumFont);
        mAboutRedmorphText.setTypeface(regularFont);
        appNameText.setTypeface(regularFont);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView mTitleTextView = new TextView(getApplicationContext());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mTitleTextView.setLayoutParams(layoutParams);
        mTitleTextView.setText(getResources().getString(R.string.title_activity_about_app));
        mTitleTextView.setTextSize(18);
        mTitleTextView.setTextColor(Color.parseColor("#cfe2fc"));
        mTitleTextView.setTypeface(regularFont);
        setSupportActionBar(toolbar);
        // Passing DISPLAY_SHOW_CUSTOM as the only option shows mTitleTextView in place of the
        // default title and clears the other display flags, which is why the up arrow has to be
        // enabled again afterwards.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(mTitleTextView);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onStart() {
        // Runs on every start and turns web addresses in the about text into clickable links.
        Linkify.addLinks(mAboutRedmorphText, Linkify.WEB_URLS);

        PackageInfo pInfo = null;

        try {
            // Looks up this app's own package. If the lookup fails, the trace is printed and the
            // version text keeps the value it has in the layout.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if(pInfo != null) {
            String version = pInfo.versionName;
            mAppVersionText.setText("Version "+version);
        }

        super.onStart();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closes this screen rather than navigating to a parent activity.
        finish();
        return super.onSupportNavigateUp();
    }
}
