package com.quavitec.privacy.abstracts;

import android.content.Context;

import com.quavitec.privacy.events.VipNavigationEvent;
import com.quavitec.privacy.events.VipParentFragmentToVipChildFragmentEvent;

/**
 * Hooks VipAccessActivity calls on its two pages, since the pager keeps both alive.
 */
public interface VipFragmentLifeCycle {
    /**
     * The page has become the current one.
     */
    void onResumeFragment(Context context);

    /**
     * The slots page passed a slot to fill to the app list page.
     */
    void onMessageFragment(Context context, VipParentFragmentToVipChildFragmentEvent event);

    /**
     * The slots page must show the slots again.
     */
    void refreshSelectedAppSlots(Context context);

    /**
     * The app list page must show the available apps again.
     */
    void refreshAvailableApps(Context context, VipNavigationEvent event);
}
