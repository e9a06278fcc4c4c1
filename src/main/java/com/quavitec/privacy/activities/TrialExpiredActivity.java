/*
 * Shows the trial-expired screen, themed from stored preferences, with two choices. Upgrade opens
 * the trial-ended screen and closes this one. Continue-free opens a cancelable dialog whose
 * positive button opens the free-tier settings screen and whose cancel button closes this
 * activity. One regular font is loaded and applied to both buttons and all three labels.
 */
package com.quavitec.privacy.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.quavitec.privacy.R;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;

public class TrialExpiredActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trial_expired);

        Button button_upgrade= findViewById(R.id.button_upgrade);
        Button button_continue= findViewById(R.id.button_ContinueFree);
        TextView text_or = findViewById(R.id.text_or);
        TextView text_premium = findViewById(R.id.text_premium);
        TextView text_trialExpired = findViewById(R.id.text_trialExpired);


        button_upgrade.setOnClickListener(view16 -> {
            Intent intent= new Intent(this, TrialEndedActivity.class);
            startActivity(intent);
            finish();
            overridePendingTransition(R.anim.slide_dialog_in_left,R.anim.slide_out_left);

        });


        button_continue.setOnClickListener(view17 -> {
            if (TrialExpiredActivity.this.isFinishing()) { //no point continuing the dialog wont show
                return;
            }
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);

            dialog.setTitle(getText(R.string.trial_expired_title));
            // Being cancelable, the dialog can be dismissed with the Back key, which leaves this
            // screen open, unlike the cancel button, which finishes it.
            dialog.setCancelable(true);
            dialog.setMessage(getText(R.string.trial_expired_desc));
            dialog.setPositiveButton(R.string.nav_Settings, (dialogInt, which) -> {
                // The settings screen is started before this activity finishes, so the user lands
                // there rather than on whatever came before.
                startActivity(new Intent(this,  FreemiumMySettingsActivity.class));
                finish();
                overridePendingTransition(R.anim.slide_dialog_in_left,R.anim.slide_out_left);
                dialogInt.dismiss();
            });
            dialog.setNegativeButton(android.R.string.cancel, (dialogInt, which) -> {
                // The cancel button closes the whole activity, not just the dialog.
                finish();
                dialogInt.dismiss();
            });
            AlertDialog alert = dialog.create();
            alert.show();
        });

        // One font instance is loaded once and shared by all five views below.
        Typeface rubikRegular =
                ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);

        button_upgrade.setTypeface(rubikRegular);
        button_continue.setTypeface(rubikRegular);
        text_or.setTypeface(rubikRegular);
        text_premium.setTypeface(rubikRegular);
        text_trialExpired.setTypeface(rubikRegular);
    }
}
