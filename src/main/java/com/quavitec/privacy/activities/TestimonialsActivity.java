/*
 * Shows a testimonials screen themed from stored preferences; its proceed button opens the
 * VPN-permission onboarding screen and closes this one.
 */
package com.quavitec.privacy.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.quavitec.privacy.R;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;

public class TestimonialsActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_testimonials);

        Button button = findViewById(R.id.testimonial_button_proceed);
        button.setOnClickListener(view -> {
            startActivity(new Intent(TestimonialsActivity.this, RequestVpnPermissionOnBoardingActivity.class));
            // finish removes this screen so that Back from the next screen does not return here;
            // the override after it sets the slide animation for the switch.
            finish();
            overridePendingTransition(R.anim.slide_dialog_in_left,R.anim.slide_out_left);
        });
    }
}
