package com.quavitec.privacy.listeners;

import com.quavitec.privacy.helpers.blocker.Rule;

/**
 * Click callbacks of the internet, Wi-Fi, mobile data and whitelist icons of a data tab row.
 */
public interface DataTabAppInternetClickListener {
    void onAppInternetImageClicked(Rule rule);

    void onAppInternetWiFiImageClicked(Rule rule);

    void onAppInternetMobileImageClicked(Rule rule);

    void onAppWhiteListImageClicked(Rule rule);
}
