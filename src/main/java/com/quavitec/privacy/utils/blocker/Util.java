package com.quavitec.privacy.utils.blocker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quavitec.intelligent.privacy.sentinel.models.containers.AccessActivityModel;
import com.quavitec.intelligent.privacy.sentinel.models.containers.NewAccessModel;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Device, network and package state for the blocker and the screens, plus the store of the
 * housekeeping snapshots that PackageScannerService uploads.
 */
public class Util {

    /** SharedPreferences file holding the housekeeping snapshots as JSON, one key per list. */
    public static final String SNAPSHOT_PREFERENCES = "access_snapshots";

    /** ISO codes of the EU and EEA countries, where roaming is charged as at home. */
    public static final List<String> EU_COUNTRIES = Arrays.asList(
            "at", "be", "bg", "hr", "cy", "cz", "dk", "ee", "fi", "fr", "de", "gr", "hu", "ie", "it", "lv",
            "lt", "lu", "mt", "nl", "pl", "pt", "ro", "sk", "si", "es", "se", "is", "li", "no");

    public static boolean isInteractive(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isInteractive();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isConnected(Context context) {
        NetworkInfo ni = getActiveNetworkInfo(context);
        return ni != null && ni.isConnected();
    }

    public static boolean isWifiActive(Context context) {
        NetworkInfo ni = getActiveNetworkInfo(context);
        return ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isMeteredNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm != null && cm.isActiveNetworkMetered();
    }

    public static boolean isRoaming(Context context) {
        NetworkInfo ni = getActiveNetworkInfo(context);
        return ni != null && ni.isRoaming();
    }

    /**
     * True when both the SIM's and the serving network's countries are in the EU/EEA.
     */
    public static boolean isEU(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && EU_COUNTRIES.contains(String.valueOf(tm.getSimCountryIso()).toLowerCase(Locale.ROOT))
                && EU_COUNTRIES.contains(String.valueOf(tm.getNetworkCountryIso()).toLowerCase(Locale.ROOT));
    }

    /**
     * True when the serving network is in the SIM's own country.
     */
    public static boolean isNational(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return tm != null && !android.text.TextUtils.isEmpty(tm.getSimCountryIso())
                && tm.getSimCountryIso().equalsIgnoreCase(tm.getNetworkCountryIso());
    }

    /**
     * The SSID of the connected Wi-Fi network as the platform reports it (quoted), or null.
     */
    public static String getWifiSSID(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = (wm == null ? null : wm.getConnectionInfo());
        return info == null ? null : info.getSSID();
    }

    /**
     * "2G", "3G", "4G" or "5G" for the active mobile network, "?" for another mobile type, and
     * null when the active network is not mobile.
     */
    public static String getNetworkGeneration(Context context) {
        NetworkInfo ni = getActiveNetworkInfo(context);
        if (ni == null || ni.getType() != ConnectivityManager.TYPE_MOBILE) return null;
        switch (ni.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "?";
        }
    }

    /**
     * True for a literal IPv4 or IPv6 address (no name lookup); false for host names and null.
     */
    public static boolean isNumericAddress(String address) {
        if (address == null) return false;
        return address.matches("\\d{1,3}(\\.\\d{1,3}){3}")
                || (address.indexOf(':') >= 0 && address.matches("[0-9a-fA-F:.]+(%.*)?"));
    }

    /**
     * DNS servers of the active network, as textual addresses; empty when there are none.
     */
    public static List<String> getDefaultDNS(Context context) {
        List<String> listDns = new ArrayList<>();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = (cm == null ? null : cm.getActiveNetwork());
        LinkProperties lp = (network == null ? null : cm.getLinkProperties(network));
        if (lp != null) {
            for (InetAddress dns : lp.getDnsServers()) {
                listDns.add(dns.getHostAddress());
            }
        }
        return listDns;
    }

    /**
     * The first non-loopback IPv4 address of the device, or "" when there is none.
     */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    String host = address.getHostAddress();
                    if (!address.isLoopbackAddress() && host != null && host.indexOf(':') < 0) {
                        return host;
                    }
                }
            }
        } catch (SocketException | NullPointerException ignored) {
        }
        return "";
    }

    /**
     * True for a package installed on the system image (or an update of one); false when the
     * package is not installed.
     */
    public static boolean isSystem(String packageName, Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The labels of the packages running under a uid; never empty: a uid without packages gets
     * its system name, or "(System)".
     */
    public static List<String> getApplicationNames(int uid, Context context) {
        List<String> names = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        String[] packages = pm.getPackagesForUid(uid);
        if (packages != null) {
            for (String packageName : packages) {
                try {
                    names.add(pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString());
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
        }
        if (names.isEmpty()) {
            String name = pm.getNameForUid(uid);
            names.add(name != null ? name : "(System)");
        }
        return names;
    }

    /**
     * E.g. 1500000 gives "1.5 MB" with si, "1.4 MiB" without.
     */
    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.getDefault(), "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    public static DecimalFormat getDecimalFormatOneDecimalPlace() {
        return new DecimalFormat("0.0");
    }

    public static int dips2pixels(int dips, Context context) {
        return Math.round(dips * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Compares dot-separated versions part by part, numerically where both parts are numbers, so
     * "2.0.10" is newer than "2.0.9". A missing part counts as 0.
     */
    public static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0";
            String q = i < y.length ? y[i] : "0";
            int c;
            try {
                c = Long.compare(Long.parseLong(p.trim()), Long.parseLong(q.trim()));
            } catch (NumberFormatException e) {
                c = p.compareTo(q);
            }
            if (c != 0)
                return c;
        }
        return 0;
    }

    public void saveArrayList(ArrayList<NewAccessModel> list, String key, Context context) {
        save(list, key, context);
    }

    public void saveAccessActivityArrayList(ArrayList<AccessActivityModel> list, String key, Context context) {
        save(list, key, context);
    }

    /**
     * The list saved under the key, or null when none is saved.
     */
    public ArrayList<NewAccessModel> getArrayList(String key, Context context) {
        String json = context.getSharedPreferences(SNAPSHOT_PREFERENCES, Context.MODE_PRIVATE).getString(key, null);
        return json == null ? null : new Gson().<ArrayList<NewAccessModel>>fromJson(json,
                new TypeToken<ArrayList<NewAccessModel>>() { }.getType());
    }

    public ArrayList<AccessActivityModel> getArrayAccessActivityList(String key, Context context) {
        String json = context.getSharedPreferences(SNAPSHOT_PREFERENCES, Context.MODE_PRIVATE).getString(key, null);
        return json == null ? null : new Gson().<ArrayList<AccessActivityModel>>fromJson(json,
                new TypeToken<ArrayList<AccessActivityModel>>() { }.getType());
    }

    private void save(Object list, String key, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SNAPSHOT_PREFERENCES, Context.MODE_PRIVATE);
        prefs.edit().putString(key, new Gson().toJson(list)).apply();
    }
}
