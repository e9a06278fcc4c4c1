package com.quavitec.intelligent.privacy.sentinel.helpers.appsentry;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * System checks for the sentinel: the permissions it needs, and the app in the foreground.
 */
public class AppSentrySystemHelper {

    /**
     * [0] may draw over other apps, [1] has usage access, [2] one of this app's accessibility
     * services is enabled.
     */
    public static boolean[] getSentinelPermissionsState(Context context) {
        boolean[] state = new boolean[3];
        state[0] = Settings.canDrawOverlays(context);
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        state[1] = appOps != null && appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
        String services = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        state[2] = services != null && services.contains(context.getPackageName() + "/");
        return state;
    }

    /**
     * Package of the process the system runs in the "top-app" cgroup, read from /proc; null when
     * none can be read (newer Android versions hide other apps' processes).
     */
    public String determineForegroundApp() {
        File[] processes = new File("/proc").listFiles();
        if (processes == null) {
            return null;
        }
        for (File process : processes) {
            if (!process.isDirectory() || !TextUtils.isDigitsOnly(process.getName())) {
                continue;
            }
            String cgroup = readFile(new File(process, "cgroup"));
            if (cgroup == null || !cgroup.contains("top-app")) {
                continue;
            }
            String cmdline = readFile(new File(process, "cmdline"));
            if (cmdline == null) {
                continue;
            }
            String name = cmdline.trim();
            int end = name.indexOf('\0');
            if (end >= 0) {
                name = name.substring(0, end);
            }
            int colon = name.indexOf(':');
            if (colon >= 0) {
                name = name.substring(0, colon);
            }
            if (name.contains(".") && !name.startsWith("/")) {
                return name;
            }
        }
        return null;
    }

    private static String readFile(File file) {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
            }
        } catch (IOException e) {
            return null;
        }
        return text.toString();
    }
}
