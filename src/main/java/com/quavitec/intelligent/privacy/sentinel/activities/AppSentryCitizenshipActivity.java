/*
 * Shows one OverlayControlCenter rule, fetched from IntentHelper under "SelectedSentryRules", with
 * its app name and icon. One of three radio buttons is preselected from the rule's current
 * outcome. Picking another button passes the matching Outcome to saveOutcome, which writes it to
 * the database and posts a stats event, and then the screen closes. If no rule is held under the
 * key, the screen closes at once and nothing is read or saved.
 */
package com.quavitec.intelligent.privacy.sentinel.activities;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.quavitec.intelligent.privacy.sentinel.R;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.Outcome;
import com.quavitec.intelligent.privacy.sentinel.events.AdapterToServiceEvent;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppSentryDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OverlayControlCenter;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.IntentHelper;

import java.sql.SQLException;
import java.util.Date;

import org.greenrobot.eventbus.EventBus;

/**
 * Lets the user trust, quarantine or isolate the control-center rule the terrain list handed over
 * under "SelectedSentryRules". The choice is saved as the user's, so later scans keep it.
 */
public class AppSentryCitizenshipActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_sentry_citizenship);

        // Null means nothing is held under the key. The close listener is attached before the null
        // check, but on that path finish() runs anyway.
        final OverlayControlCenter rule = (OverlayControlCenter) IntentHelper.getObjectForKey("SelectedSentryRules");
        findViewById(R.id.imageView_close).setOnClickListener(v -> finish());
        if (rule == null) {
            finish();
            return;
        }

        TextView tvAppName = findViewById(R.id.text_appName);
        ImageView ivAppIcon = findViewById(R.id.image_appIcon);
        tvAppName.setText(rule.getApplicationName());
        // The icon stays null when the package is no longer installed; the NameNotFoundException
        // is only printed, and the screen still opens.
        Drawable icon = null;
        try {
            icon = getPackageManager().getApplicationIcon(rule.getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        SentinelHelper.setImageDrawable(this, icon, ivAppIcon);

        RadioButton rbTrust = findViewById(R.id.radio_trust);
        RadioButton rbQuarantine = findViewById(R.id.radio_quarantine);
        RadioButton rbIsolate = findViewById(R.id.radio_isolate);
        rbTrust.setText(R.string.text_trust);
        rbQuarantine.setText(R.string.text_quarantine);
        rbIsolate.setText(R.string.text_isolate);
        rbTrust.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sentinel_trusted, 0);
        rbQuarantine.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sentinel_quarantine, 0);
        rbIsolate.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_sentinel_isolate, 0);
        // Same grouping as the terrain list's status icon.
        if (Outcome.allowedOutcomes().contains(rule.getOutcome())) {
            // An outcome in neither the allowed nor the quarantined set falls through to isolate,
            // including a null outcome, provided the sets do not contain null.
            rbTrust.setChecked(true);
        } else if (Outcome.quarantinedOutcomes().contains(rule.getOutcome())) {
            rbQuarantine.setChecked(true);
        } else {
            rbIsolate.setChecked(true);
        }

        RadioGroup rgOutcome = findViewById(R.id.radioGroup_outcome);
        // The listener is attached only after the preselection, so the setChecked calls above do
        // not save anything or close the screen.
        rgOutcome.setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == R.id.radio_trust) {
                saveOutcome(rule, Outcome.ALLOWED);
            } else if (checkedId == R.id.radio_quarantine) {
                saveOutcome(rule, Outcome.QUARANTINED);
            } else {
                // Any checked id other than trust or quarantine counts as BLOCKED, and each change
                // saves once and closes. Example: a rule in the quarantined set opens with
                // quarantine checked; tapping trust saves ALLOWED and finishes.
                saveOutcome(rule, Outcome.BLOCKED);
            }
            finish();
        });
    }

    /**
     * The rule object is the one shown in the terrain list, so the list rebinds it with the new
     * outcome; the dashboard counters are told to recount.
     */
    public void saveOutcome(OverlayControlCenter rule, Outcome outcome) {
        // The passed object is changed in place before the write. If update throws, the in-memory
        // rule still carries the new outcome and "user" marker while the table keeps the old
        // values.
        rule.setOutcome(outcome);
        rule.setUpdatedBy("user");
        rule.setUpdatedDate(new Date());
        try {
            // ORMLite's Dao.update matches the row by the rule's id field.
            AppSentryDatabaseHelper.getHelper(getApplicationContext()).getOverlayControlCenterDao().update(rule);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Posted whether or not the update succeeded, with empty data.
        EventBus.getDefault().post(new AdapterToServiceEvent("updateSentinelStats", ""));
    }
}
