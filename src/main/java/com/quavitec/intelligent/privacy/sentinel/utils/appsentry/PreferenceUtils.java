package com.quavitec.intelligent.privacy.sentinel.utils.appsentry;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Theme helper for the sentinel screens: they use the app-wide theme choice.
 */
public class PreferenceUtils {

    /**
     * Call before super.onCreate.
     */
    public static void applyAppTheme(AppCompatActivity activity) {
        com.quavitec.privacy.utils.blanket.PreferenceUtils.applyAppTheme(activity);
    }
}
