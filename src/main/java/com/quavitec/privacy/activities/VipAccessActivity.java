/*
 * Hosts a two-page VIP setup flow: a parent page at position 0 and a child page at position 1,
 * held in a pager the user cannot swipe. The pager is built from a main-thread Handler message
 * queued in onCreate, not inline. Event-bus messages, back and up presses all move between the
 * pages by index and then call into the fragments through VipFragmentLifeCycle. Leaving from the
 * parent page checks the VIP slots in the database and may enqueue a stop-VIP command before
 * opening DataHomeScreenActivity.
 */
package com.quavitec.privacy.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.quavitec.intelligent.privacy.sentinel.pagers.ProgressiveViewPager;
import com.quavitec.privacy.R;
import com.quavitec.privacy.abstracts.VipFragmentLifeCycle;
import com.quavitec.privacy.enums.vip.VipFrame;
import com.quavitec.privacy.enums.vip.VipSlotStatus;
import com.quavitec.privacy.enums.workers.FirewallWorkerCommand;
import com.quavitec.privacy.events.VipNavigationEvent;
import com.quavitec.privacy.events.VipParentFragmentToVipChildFragmentEvent;
import com.quavitec.privacy.fragments.VipChildFragment;
import com.quavitec.privacy.fragments.VipParentFragment;
import com.quavitec.privacy.helpers.database.DataSaverDatabaseHelper;
import com.quavitec.privacy.models.datasaver.VipSelectedAppEntity;
import com.quavitec.privacy.services.FirewallJobIntentService;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.views.DepthPageTransformer;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VipAccessActivity extends AppCompatActivity {

    public static final String TAG = "Vip.Access";
    /**
     * Handler message code that VipHandler maps to initializeViewPager.
     */
    public static final int INITIALIZE_VIEW_PAGER = 2319;
    public ProgressiveViewPager progressiveViewPager;
    public TabLayout tabLayout;
    public PageChangeListener pageChangeListener;
    /**
     * Created on the main looper in onCreate, so every message and posted Runnable runs on the UI
     * thread.
     */
    public volatile VipHandler vipActivityHandler;

    private void hideTabbedView(){
        tabLayout.setVisibility(View.GONE);
    }

    /**
     * Adds the parent fragment first and the child second, so they sit at positions 0 and 1. Every
     * setCurrentItem and getItem call in this class relies on that order.
     */
    private void initializeViewPager(){

        VipAccessPagerAdapter vipAccessPagerAdapter = new VipAccessPagerAdapter(getSupportFragmentManager());
        vipAccessPagerAdapter.addFragment(RedmorphUtils.restoredOr(getSupportFragmentManager(), VipParentFragment.class, new VipParentFragment()), VipFrame.PARENT.toString());
        vipAccessPagerAdapter.addFragment(RedmorphUtils.restoredOr(getSupportFragmentManager(), VipChildFragment.class, new VipChildFragment()), VipFrame.CHILD.toString());
        // Page changes here come only from code, through setCurrentItem and arrowScroll.
        progressiveViewPager.setSwipeable(false);
        progressiveViewPager.setPageTransformer(true, new DepthPageTransformer());
        progressiveViewPager.setAdapter(vipAccessPagerAdapter);

        pageChangeListener = new PageChangeListener(vipAccessPagerAdapter);
        // With only two pages, a limit of 2 keeps both fragments attached, so the child is not
        // torn down while the parent shows.
        progressiveViewPager.setOffscreenPageLimit(2);
        progressiveViewPager.addOnPageChangeListener(pageChangeListener);
        tabLayout.setupWithViewPager(progressiveViewPager);

        //init fragments
        pageChangeListener.onPageSelected(0);

        // The tabs are wired to the pager for titles, then hidden at once.
        hideTabbedView();
    }

    /**
     * Reads every slot row with vipSlotId of 1 or more and counts those still Not_Filled. The stop
     * command is enqueued only when the count is exactly 6. For example, six rows all Not_Filled
     * stop VIP, while five empty rows and one filled row do not. A SQLException is printed and
     * nothing is enqueued. When called on the UI thread, runOnUiThread runs the query at once, so
     * the query blocks the main thread.
     */
    private void stopVipIfSlotsAreEmpty(final Context context){

        runOnUiThread(()-> {
            try {
                List<VipSelectedAppEntity> vipSelectedAppEntities = DataSaverDatabaseHelper.getHelper(context).getVipSelectedAppEntityDao()
                        .queryBuilder()
                        .where()
                        .ge("vipSlotId", 1)
                        .query();

                int noOfEmptySlots = 0;
                for (VipSelectedAppEntity vipSelectedAppEntity : vipSelectedAppEntities) {
                    if(VipSlotStatus.Not_Filled.equals(vipSelectedAppEntity.getVipSlotStatus())){
                        noOfEmptySlots++;
                    }
                }

                if(noOfEmptySlots == 6){
                    //stop vip
                    Intent intent = new Intent(context, FirewallJobIntentService.class);
                    intent.putExtra("command", FirewallWorkerCommand.stopVipMode.toString());
                    FirewallJobIntentService.enqueueWork(context, intent);
                }
            }catch (SQLException e){
                e.printStackTrace();
            }
        });
    }

    /**
     * On the child page, back returns to the parent instead of leaving. On the parent page it
     * checks the slots, opens the home screen and finishes.
     */
    @Override
    public void onBackPressed() {

        Context context = getApplicationContext();
        int currentPosition = progressiveViewPager.getCurrentItem();
        if(currentPosition == 0){
            //on parent page
            stopVipIfSlotsAreEmpty(context);
            startActivity(new Intent(this, DataHomeScreenActivity.class));
            finish();
            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
            super.onBackPressed();
        }else if(currentPosition == 1){
            //on child page
            progressiveViewPager.setCurrentItem(0);
            // Runs the selection step again directly, hiding the keyboard and calling the parent's
            // onResumeFragment.
            pageChangeListener.onPageSelected(0);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Applied before super.onCreate and setContentView, so the inflated layout picks up the
        // chosen theme.
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vip_access_layout);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        vipActivityHandler = new VipHandler(getMainLooper());
        progressiveViewPager = findViewById(R.id.viewPager_vip);
        tabLayout = findViewById(R.id.tabLayout_vip);
        // Pager setup runs in a later main-loop pass, after onCreate returns. It is skipped if the
        // activity is already finishing by then.
        vipActivityHandler.queue(INITIALIZE_VIEW_PAGER);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(final VipParentFragmentToVipChildFragmentEvent vipParentFragmentToVipChildFragmentEvent){
        //POST ARROW TO VIP CHILD FRAGMENT TO ALLOW DATA POPULATION.
        progressiveViewPager.arrowScroll(View.FOCUS_RIGHT);
        // Posted so the child fragment gets the event in a later main-loop pass, after the scroll
        // to the right.
        vipActivityHandler.post(()-> {
            VipFragmentLifeCycle vipFragmentLifeCycleChildFragment = (VipFragmentLifeCycle) pageChangeListener.getVipAccessPagerAdapter().getItem(1);
            vipFragmentLifeCycleChildFragment.onMessageFragment(this, vipParentFragmentToVipChildFragmentEvent);
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both onMessageEvent subscribers get events only between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onSupportNavigateUp() {
        Context context = getApplicationContext();
        int currentPosition = progressiveViewPager.getCurrentItem();
        if(currentPosition == 0){
            //on parent page
            stopVipIfSlotsAreEmpty(context);
            startActivity(new Intent(this, DataHomeScreenActivity.class));
            finish();
            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
        }else if(currentPosition == 1){
            //on child page
            progressiveViewPager.setCurrentItem(0);
            pageChangeListener.onPageSelected(0);
        }
        return super.onSupportNavigateUp();
    }

    /**
     * Keeps fragments and titles in two parallel lists that share an index. A position past the
     * end throws IndexOutOfBoundsException.
     */
    public class VipAccessPagerAdapter extends FragmentPagerAdapter {

        public final ArrayList<Fragment> vipAccessFragments = new ArrayList<>();
        public final ArrayList<String> vipAccessFragmentsTitles = new ArrayList<>();

        public VipAccessPagerAdapter(FragmentManager fragmentManager) {
            // With this behaviour, only the current page's fragment reaches RESUMED, and the
            // others stay at STARTED.
            super(fragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        public void addFragment(Fragment fragment, String title){
            vipAccessFragments.add(fragment);
            vipAccessFragmentsTitles.add(title);
        }

        @Override
        public int getCount() {
            return vipAccessFragments.size();
        }

        @Override
        @NonNull
        public Fragment getItem(final int position) {
            return vipAccessFragments.get(position);
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            return vipAccessFragmentsTitles.get(position);
        }
    }

    public final class VipHandler extends Handler {

        public VipHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(@NonNull Message message) {
            // Drops queued messages once the activity is finishing, so setup never touches a
            // closing screen. Unknown codes are ignored.
            if (VipAccessActivity.this.isFinishing()) {
                return;
            }
            switch (message.what){
                case INITIALIZE_VIEW_PAGER:
                    initializeViewPager();
                    break;
            }
        }

        /**
         * Sends a message that carries only its what code.
         */
        public void queue(final int message){
            sendEmptyMessage(message);
        }
    }

    public class PageChangeListener implements ViewPager.OnPageChangeListener{

        public final VipAccessPagerAdapter vipAccessPagerAdapter;

        public PageChangeListener(VipAccessPagerAdapter vipAccessPagerAdapter){
            this.vipAccessPagerAdapter = vipAccessPagerAdapter;
        }
        public VipAccessPagerAdapter getVipAccessPagerAdapter() {
            return vipAccessPagerAdapter;
        }
        @Override
        public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(final int position) {
            // Each item in the adapter must implement VipFragmentLifeCycle, or the cast throws
            // ClassCastException.
            RedmorphUtils.hideKeyboard(VipAccessActivity.this);
            VipFragmentLifeCycle vipFragmentLifeCycle = (VipFragmentLifeCycle)vipAccessPagerAdapter.getItem(position);
            vipFragmentLifeCycle.onResumeFragment(VipAccessActivity.this);
        }

        @Override
        public void onPageScrollStateChanged(final int i) {

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onMessageEvent(final VipNavigationEvent vipNavigationEvent){
        // PARENT shows page 0 and refreshes its selected app slots. CHILD shows page 1 and passes
        // the event to refreshAvailableApps. Any other frame does nothing.
        switch (vipNavigationEvent.getVipFrame()){
            case PARENT:
                progressiveViewPager.setCurrentItem(0);
                pageChangeListener.onPageSelected(0);
                VipFragmentLifeCycle vipFragmentLifeCycleParentFragment = (VipFragmentLifeCycle) pageChangeListener.getVipAccessPagerAdapter().getItem(0);
                vipFragmentLifeCycleParentFragment.refreshSelectedAppSlots(this);
                break;

            case CHILD:
                progressiveViewPager.setCurrentItem(1);
                pageChangeListener.onPageSelected(1);
                VipFragmentLifeCycle vipFragmentLifeCycleChildFragment = (VipFragmentLifeCycle) pageChangeListener.getVipAccessPagerAdapter().getItem(1);
                vipFragmentLifeCycleChildFragment.refreshAvailableApps(this, vipNavigationEvent);
                break;
        }
    }
}
