package com.quavitec.privacy.utils.blanket;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.quavitec.intelligent.privacy.sentinel.models.containers.AccessModel;
import com.quavitec.privacy.BuildConfig;
import com.quavitec.privacy.utils.blocker.Util;

import java.util.LinkedHashSet;
import java.util.List;

/**
 * App names, domain keywords and small UI helpers shared by the screens and the blocker.
 */
public class RedmorphUtils {

    public static final String TAG = "Redmorph.Utils";

    /**
     * The label of an installed package, or "(System)" for a name that is no installed package
     * (such as "system.system", which the blocker records for uids without a package).
     */
    public static String getAppName(String packageName, Context context) {
        if (packageName == null) return "(System)";
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
            return packageManager.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "(System)";
        }
    }

    /**
     * True for an installed package that is disabled; false when it is enabled or not installed.
     */
    public static boolean isDisabledApplication(String packageName, Context context) {
        try {
            return !context.getPackageManager().getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The keyword of a host name: its registrable name without the public suffix, e.g.
     * "graph.facebook.com" gives "facebook" and "news.bbc.co.uk" gives "bbc". Numeric addresses
     * and single labels are returned unchanged; null gives "".
     */
    public static String getDomain(String host) {
        if (host == null) return "";
        host = host.trim();
        if (Util.isNumericAddress(host)) return host;
        String[] labels = host.split("\\.");
        if (labels.length < 2) return host;
        int index = labels.length - 2;
        // Country-code suffixes with a generic second level, such as co.uk or com.au.
        if (labels.length > 2 && labels[labels.length - 1].length() == 2
                && labels[index].matches("co|com|net|org|gov|edu|ac|or|ne|go")) {
            index--;
        }
        return labels[index];
    }

    /**
     * Hides the soft keyboard of the focused view, if any.
     */
    public static void hideKeyboard(Activity activity) {
        if (activity == null) return;
        View view = activity.getCurrentFocus();
        if (view == null) return;
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Logs the build and device, for developer builds.
     */
    public static void printLogInformation() {
        Log.d(TAG, BuildConfig.APPLICATION_ID + " " + BuildConfig.VERSION_NAME + " (" + BuildConfig.BUILD_TYPE
                + ") on " + Build.MANUFACTURER + " " + Build.MODEL + ", API " + Build.VERSION.SDK_INT);
    }

    /**
     * Removes later entries with the same app name (AccessModel equality), keeping the order.
     */
    public static void settifyAccessModelList(List<AccessModel> list) {
        LinkedHashSet<AccessModel> unique = new LinkedHashSet<>(list);
        list.clear();
        list.addAll(unique);
    }

    /**
     * The fragment of this type that the fragment manager restored with a recreated activity, or
     * fallback when there is none, so that a pager's adapter holds the fragments it shows.
     */
    public static <T extends Fragment> T restoredOr(FragmentManager fragmentManager, Class<T> type, T fallback) {
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        return fallback;
    }
}
