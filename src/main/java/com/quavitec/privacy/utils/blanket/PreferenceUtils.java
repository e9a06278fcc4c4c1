package com.quavitec.privacy.utils.blanket;

import android.app.Activity;
import android.content.Context;

import androidx.preference.PreferenceManager;

import com.quavitec.intelligent.privacy.sentinel.enums.firewall.AppThemes;
import com.quavitec.privacy.R;

/**
 * The user's app theme, kept in the preference GLOBAL_APP_THEME as an AppThemes name.
 */
public class PreferenceUtils {

    /**
     * The stored theme; Cool when none or an unknown name is stored.
     */
    public static AppThemes getCurrentThemePreference(Context context) {
        String label = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("GLOBAL_APP_THEME", AppThemes.Cool.toString());
        return AppThemes.findByLabel(label);
    }

    /**
     * Sets the stored theme on the activity. Call before super.onCreate, so the views it inflates
     * use it. The themes have no action bar: the screens set their own toolbar.
     */
    public static void applyAppTheme(Activity activity) {
        switch (getCurrentThemePreference(activity)) {
            case Warm:
                activity.setTheme(R.style.AppTheme_Warm);
                break;
            case Simplified:
                activity.setTheme(R.style.AppTheme_Simplified);
                break;
            default:
                activity.setTheme(R.style.AppTheme_Cool);
                break;
        }
    }
}
