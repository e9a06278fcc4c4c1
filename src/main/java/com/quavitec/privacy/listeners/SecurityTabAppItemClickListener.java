package com.quavitec.privacy.listeners;

import com.quavitec.privacy.helpers.blocker.Rule;

/**
 * Click callbacks of a security tab row.
 */
public interface SecurityTabAppItemClickListener {
    void onAppLocationClicked(Rule rule);
}
