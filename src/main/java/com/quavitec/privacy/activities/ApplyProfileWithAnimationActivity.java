package com.quavitec.privacy.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.eyalbira.loadingdots.LoadingDots;
import com.quavitec.intelligent.privacy.sentinel.events.AppProfileServiceProfileProcessedEvent;
import com.quavitec.privacy.R;
import com.quavitec.privacy.events.AppProfileServiceToUIControllersEvent;
import com.quavitec.privacy.services.AppProfileJobIntentService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Shows an animation while AppProfileJobIntentService runs the profile command given in the
 * "command" extra (an AppProfileWorkerCommand label), with the package being processed below it,
 * then opens the home screen once the service reports its results are ready.
 */
public class ApplyProfileWithAnimationActivity extends AppCompatActivity {

    public LoadingDots mLoadingDots;
    public TextView mProgressTextView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_profile_with_animation);

        TextView titleView = findViewById(R.id.text_applyingProfileTitle);
        titleView.setTypeface(ResourcesCompat.getFont(this, R.font.rubik_medium));
        mProgressTextView = findViewById(R.id.text_profileProgress);
        mProgressTextView.setTypeface(ResourcesCompat.getFont(this, R.font.rubik_light));
        mLoadingDots = findViewById(R.id.loadingDots);
        mLoadingDots.startAnimation();

        // Registered for the activity's whole life, so the end of the job is not missed while the
        // screen is briefly stopped.
        EventBus.getDefault().register(this);

        // A recreated activity does not queue the command a second time.
        String command = getIntent().getStringExtra("command");
        if (savedInstanceState == null && command != null) {
            Intent applyProfileIntent = new Intent(this, AppProfileJobIntentService.class);
            applyProfileIntent.putExtra("command", command);
            AppProfileJobIntentService.enqueueWork(getApplicationContext(), applyProfileIntent);
        } else if (command == null) {
            goToHomeScreen();
        }
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(AppProfileServiceProfileProcessedEvent event) {
        if ("nextProfilePackageBeingProcessed".equals(event.message)) {
            mProgressTextView.setText(event.text);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(AppProfileServiceToUIControllersEvent event) {
        if ("applyingProfileResultsReady".equals(event.message)) {
            goToHomeScreen();
        }
    }

    private void goToHomeScreen() {
        if (isFinishing()) return;
        mLoadingDots.stopAnimation();
        Intent homeIntent = new Intent(this, PrimaryScreenActivity.class);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(homeIntent);
        finish();
        overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
    }
}
