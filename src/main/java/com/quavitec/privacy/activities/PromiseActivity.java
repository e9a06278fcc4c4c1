/*
 * Shows the app's promises text and a privacy policy link, then moves onboarding on to
 * SecureAndProtectOnBoardingActivity when the user taps proceed.
 */
package com.quavitec.privacy.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quavitec.privacy.R;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;

public class PromiseActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate so the layout inflates with it.
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promise);
        Button proceed = findViewById(R.id.button_proceed);
        CharSequence privacyPolicy = getText(R.string.text_promises);
        TextView promiseHeadings = findViewById(R.id.text_promises);
        promiseHeadings.setText(privacyPolicy);
        TextView privacyPolicyText = findViewById(R.id.text_privacyPolicy);
        privacyPolicyText.setClickable(true);
        // LinkMovementMethod makes link spans inside the policy string clickable, and the click
        // listener below also opens the policy for taps outside those spans.
        privacyPolicyText.setMovementMethod(LinkMovementMethod.getInstance());
        privacyPolicyText.setText(getText(R.string.redmorph_privacy_policy));
        privacyPolicyText.setOnClickListener(v -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse("https://www.shieldvendor.example/privacyPolicy.html"));
            // Without a browser, startActivity would throw ActivityNotFoundException; this check
            // turns the tap into a no-op instead.
            if (browserIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(browserIntent);
                overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
            }
        });
        proceed.setOnClickListener(v -> {
            startActivity(new Intent(PromiseActivity.this, SecureAndProtectOnBoardingActivity.class));
            // Finishing here removes this screen, so Back from the next onboarding step does not
            // return to it.
            finish();
            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
        });
    }
}
