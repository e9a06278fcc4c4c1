package com.quavitec.privacy.listeners;

import com.quavitec.intelligent.privacy.sentinel.models.profile.GreenLightApp;

/**
 * Called when the star of a recent app is tapped.
 */
public interface RecentAppsClickListener {
    void onStarAppSelected(GreenLightApp application);
}
