package com.quavitec.intelligent.privacy.sentinel.abstracts;

import android.content.Context;

/**
 * Implemented by pager fragments; the hosting activity calls it when the fragment's page is selected.
 */
public interface FragmentLifeCycle {
    void onResumeFragment(Context context);
}
