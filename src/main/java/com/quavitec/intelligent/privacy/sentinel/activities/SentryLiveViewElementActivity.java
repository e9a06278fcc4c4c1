/*
 * Shows the details of one offender event: the offender and target apps' labels and icons, the
 * event status and the event type. The event object is taken from IntentHelper under the key
 * "selectedEvent" rather than from intent extras. Both apps are looked up separately in
 * PackageManager, so one uninstalled app does not block the other side. When no event object is
 * found, every text view keeps its layout default. The close icon finishes the activity.
 */
package com.quavitec.intelligent.privacy.sentinel.activities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.quavitec.intelligent.privacy.sentinel.R;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.SentinelHelper;
import com.quavitec.intelligent.privacy.sentinel.models.appsentry.OffenderUILoopEvents;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.IntentHelper;

public class SentryLiveViewElementActivity extends AppCompatActivity {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.partial_sentry_element_details);
        final Context context = getApplicationContext();

        // The cast throws ClassCastException if something other than an OffenderUILoopEvents is
        // stored under this key.
        OffenderUILoopEvents offenderEvent = (OffenderUILoopEvents) IntentHelper.getObjectForKey("selectedEvent");

        TextView tvOffenderAppLabel = (TextView) findViewById(R.id.text_offenderAppLabel);
        TextView tvOffenderAppName = (TextView) findViewById(R.id.text_offenderAppName);
        TextView tvTargetAppLabel = (TextView) findViewById(R.id.text_targetAppLabel);
        TextView tvTargetAppName = (TextView) findViewById(R.id.text_targetAppName);
        TextView tvOutcomeLabel = (TextView) findViewById(R.id.text_outcomeLabel);
        TextView tvOutcomeValue = (TextView) findViewById(R.id.text_outcomeValue);
        TextView tvEventTypeLabel = (TextView) findViewById(R.id.text_eventTypeLabel);
        TextView tvEventTypeDesc = (TextView) findViewById(R.id.text_eventTypeDesc);

        ImageView ivArrow = (ImageView) findViewById(R.id.imageView_arrow);
        // The arrow between the offender and target icons is tinted with the warm red colour
        // resource.
        ivArrow.setColorFilter(context.getResources().getColor(R.color.color_redmorph_red_primary_warm, null));

        Typeface mRubikRegular       = ResourcesCompat.getFont(context, R.font.rubik_regular);
        // Labels use the rubik_medium face and values use rubik_regular.
        Typeface mRubikBold       = ResourcesCompat.getFont(context, R.font.rubik_medium);

        tvOffenderAppLabel.setTypeface(mRubikBold);
        tvOffenderAppName.setTypeface(mRubikRegular);
        tvTargetAppLabel.setTypeface(mRubikBold);
        tvTargetAppName.setTypeface(mRubikRegular);
        tvOutcomeLabel.setTypeface(mRubikBold);
        tvOutcomeValue.setTypeface(mRubikRegular);
        tvEventTypeLabel.setTypeface(mRubikBold);
        tvEventTypeDesc.setTypeface(mRubikRegular);

        ImageView ivOffenderIcon = (ImageView) findViewById(R.id.image_offenderIcon);

        ImageView ivTargetIcon = (ImageView) findViewById(R.id.image_targetIcon);

        final PackageManager packageManager = getPackageManager();
        PackageInfo offenderPackageInfo = null, targetPackageInfo = null;
        if (offenderEvent != null) {
            try {
                // Each lookup has its own try block. A missing package leaves only its own
                // info null, and that side falls through to the placeholder path.
                offenderPackageInfo = packageManager.getPackageInfo(offenderEvent.getOffenderPackage(), PackageManager.GET_PERMISSIONS);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            try {
                targetPackageInfo = packageManager.getPackageInfo(offenderEvent.getTargetPackage(), PackageManager.GET_PERMISSIONS);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // An app name is set only when its package was found; otherwise the text view keeps
            // its layout default.
            if (offenderPackageInfo != null) {
                tvOffenderAppName.setText(packageManager.getApplicationLabel(offenderPackageInfo.applicationInfo).toString());
            }
            // An icon value of zero means the app declares no icon, so null goes to SentinelHelper
            // instead of a drawable.
            if (offenderPackageInfo != null && offenderPackageInfo.applicationInfo != null && offenderPackageInfo.applicationInfo.icon != 0) {
                try {
                    // This is a second lookup by package name, so it can still throw if the
                    // package is removed between the two calls; the image view is then left unset.
                    SentinelHelper.setImageDrawable(context, getPackageManager().getApplicationIcon(offenderEvent.getOffenderPackage()), ivOffenderIcon);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                SentinelHelper.setImageDrawable(context, null, ivOffenderIcon);
            }


            if (targetPackageInfo != null) {
                tvTargetAppName.setText(packageManager.getApplicationLabel(targetPackageInfo.applicationInfo).toString());
            }
            if (targetPackageInfo != null && targetPackageInfo.applicationInfo != null && targetPackageInfo.applicationInfo.icon != 0) {
                try {
                    SentinelHelper.setImageDrawable(context, getPackageManager().getApplicationIcon(offenderEvent.getTargetPackage()), ivTargetIcon);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            } else {
                SentinelHelper.setImageDrawable(context, null, ivTargetIcon);
            }

            // The type line joins the type's toString() and its getEvent() text with ": ". Both
            // calls throw if the event has no status or type.
            tvOutcomeValue.setText(offenderEvent.getEventStatus().toString());
            tvEventTypeDesc.setText(offenderEvent.getEventType().toString()+": "+offenderEvent.getEventType().getEvent());
        }

        ImageView ivClose = (ImageView) findViewById(R.id.imageView_close);
        // Closing only finishes this activity; nothing is passed back to the caller.
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
