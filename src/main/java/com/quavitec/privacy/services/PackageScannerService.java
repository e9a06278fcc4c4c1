/*
 * Builds an inventory of every installed package and uploads it, with device details, to a
 * backend. onHandleIntent walks the PackageManager list and turns each PackageInfo into an
 * InstalledPackage. Each entry is tagged with an install UUID, a permission-based outcome,
 * internet access and how the package was installed. The list is then wrapped in
 * InstalledPackagesOnTheDevice with stored access arrays and Build fields, and posted through
 * Retrofit asynchronously. The UUID is created once and kept in default SharedPreferences, so
 * later scans report the same id. The incoming intent's contents are not read.
 */
package com.quavitec.privacy.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.quavitec.intelligent.privacy.sentinel.abstracts.ActivationPortalInterface;
import com.quavitec.intelligent.privacy.sentinel.api.responses.InstalledPackagesApiResponse;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.AppStatus;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.InstalledAppCategory;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.InternetAccess;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.LoadingMechanism;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.SentinelOutcome;
import com.quavitec.intelligent.privacy.sentinel.models.profile.InstalledPackage;
import com.quavitec.intelligent.privacy.sentinel.models.profile.InstalledPackagesOnTheDevice;
import com.quavitec.privacy.utils.blocker.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PackageScannerService extends IntentService {

    public static final String TAG = "Scan.Packages";

    public PackageScannerService() {
        super("PackageScanner");
    }

    public PackageScannerService(String name) {
        super(name);
    }

    @Override
    public void onHandleIntent(@Nullable final Intent intent) {
        final Context context = getApplicationContext();
        final PackageManager packageManager = context.getPackageManager();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // GET_PERMISSIONS fills requestedPermissions, which the outcome and internet checks below
        // depend on.
        final List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS | PackageManager.GET_PROVIDERS);

        // The catch wraps the loop and the upload together. A NameNotFoundException from any
        // package lookup, such as a package removed mid-scan, ends the scan before anything is
        // sent.
        try {
            final ArrayList<InstalledPackage> installedPackageList = new ArrayList<>();

            for (PackageInfo packageInfo : packageInfoList) {
                // Fetched again with flags 0 only to read the enabled flag for appStatus.
                final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageInfo.packageName, 0);

                // App name
                final String applicationName = packageManager.getApplicationLabel(packageInfo.applicationInfo).toString();
                // Package name
                final String packageName = packageInfo.packageName;
                // Split names
                final String splitNames = Arrays.toString(packageInfo.splitNames);
                // Is system
                final InstalledAppCategory appCategory = Util.isSystem(packageInfo.packageName, context) ? InstalledAppCategory.SYSTEM : InstalledAppCategory.NON_SYSTEM;
                // App status
                final AppStatus appStatus = applicationInfo.enabled ? AppStatus.ENABLED : AppStatus.DISABLED;
                // Version code
                final int versionCode = packageInfo.versionCode;
                // Revision code
                final int baseRevisionCode = packageInfo.baseRevisionCode;
                // Version name
                final String versionName = packageInfo.versionName;

                final InstalledPackage installedPackage = new InstalledPackage();
                // Read on every iteration, but only the first iteration on a fresh install finds
                // null and generates a random UUID. apply() updates the in-memory preferences at
                // once, so later iterations read that same value back.
                String uuid = sharedPref.getString("uuid", null);
                if (uuid == null) {
                    uuid = UUID
                            .randomUUID()
                            .toString();
                    sharedPref.edit().putString("uuid", uuid).apply();
                }
                installedPackage.setUuid(uuid);
                installedPackage.setApplicationName(applicationName);
                installedPackage.setPackageName(packageName);
                // splitNames comes from Arrays.toString. A package without splits therefore
                // reports the text "null", and one with a single split reports something like
                // "[config.en]".
                installedPackage.setSplitNames(splitNames);
                installedPackage.setAppCategory(appCategory);
                installedPackage.setStatus(appStatus);
                installedPackage.setVersionCode(versionCode);
                installedPackage.setBaseRevisionCode(baseRevisionCode);
                installedPackage.setVersionName(versionName);
                // Stays a real null when no permissions are requested, rather than the "null" text
                // that Arrays.toString would give.
                installedPackage.setManifestPermissions(packageInfo.requestedPermissions != null ? Arrays.toString(packageInfo.requestedPermissions) : null);
                if (packageInfo.requestedPermissions!=null) {
                    List<String> requestedPermissions = Arrays.asList(packageInfo.requestedPermissions);
                    // Both outcome flags need SYSTEM_ALERT_WINDOW, and the usage-stats flag is
                    // checked first. A package asking for SYSTEM_ALERT_WINDOW, GET_TASKS and
                    // PACKAGE_USAGE_STATS gets DOT_WITH_PACKAGE_USAGE_STATS. SYSTEM_ALERT_WINDOW
                    // with GET_TASKS alone gets DOT_WITH_GET_TASKS. GET_TASKS or
                    // PACKAGE_USAGE_STATS without the overlay permission is SAFE.
                    boolean systemAlertWindow = requestedPermissions.contains("android.permission.SYSTEM_ALERT_WINDOW") && requestedPermissions.contains("android.permission.GET_TASKS");
                    boolean packageUsageStats = requestedPermissions.contains("android.permission.SYSTEM_ALERT_WINDOW") && requestedPermissions.contains("android.permission.PACKAGE_USAGE_STATS");
                    if (packageUsageStats) {
                        installedPackage.setSentinelOutcome(SentinelOutcome.DOT_WITH_PACKAGE_USAGE_STATS);
                    } else if (systemAlertWindow) {
                        installedPackage.setSentinelOutcome(SentinelOutcome.DOT_WITH_GET_TASKS);
                    } else {
                        installedPackage.setSentinelOutcome(SentinelOutcome.SAFE);
                    }
                    installedPackage.setInternetAccess(requestedPermissions.contains("android.permission.INTERNET") ? InternetAccess.Yes: InternetAccess.No);
                } else {
                    // With no requested permissions there is no INTERNET permission either, so the
                    // package defaults to SAFE and No.
                    installedPackage.setSentinelOutcome(SentinelOutcome.SAFE);
                    installedPackage.setInternetAccess(InternetAccess.No);
                }

                // Installer package name
                final String installerPackageName = context.getPackageManager().getInstallerPackageName(packageInfo.packageName);
                // TextUtils.isEmpty also catches a null installer name. Any recorded installer
                // counts as MARKET_INSTALLED, whatever it is, and only packages with none are
                // marked SIDELOADED with "Unknown" names.
                if (!TextUtils.isEmpty(installerPackageName)) {
                    installedPackage.setInstallerPackageName(installerPackageName);
                    // getPackageInfo throws NameNotFoundException when the installer is no longer
                    // installed. The installer's label is then left unset for this package.
                    try {
                        // Used only to read the installer's label for installerAppName.
                        PackageInfo packageInfo1 = packageManager.getPackageInfo(installerPackageName, PackageManager.GET_PERMISSIONS | PackageManager.GET_PROVIDERS);
                        if (packageInfo1 != null) {
                            installedPackage.setInstallerAppName(packageManager.getApplicationLabel(packageInfo1.applicationInfo).toString());
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // This catch is local, so a missing installer only leaves installerAppName
                        // unset and the scan goes on with the next package.
                        e.printStackTrace();
                    }
                    installedPackage.setLoadingMechanism(LoadingMechanism.MARKET_INSTALLED);
                } else {
                    installedPackage.setInstallerPackageName("Unknown");
                    installedPackage.setInstallerAppName("Unknown");
                    installedPackage.setLoadingMechanism(LoadingMechanism.SIDELOADED);
                }
                installedPackageList.add(installedPackage);
            }
            Util util = new Util();
            List list = new ArrayList<>();
            List listA = new ArrayList<>();
            // Both lists start empty. The first is replaced only when getArrayList returns a
            // stored value for "mAccessModelArray", so without stored data it is sent as an empty
            // list.
            if (util.getArrayList("mAccessModelArray",getApplicationContext()) != null) {
                list = util.getArrayList("mAccessModelArray",getApplicationContext());
            }
            if (util.getArrayList("mAccessActivityModelArray",getApplicationContext()) != null) {
                listA = util.getArrayAccessActivityList("mAccessActivityModelArray",getApplicationContext());
            }
            InstalledPackagesOnTheDevice deviceInfoPackage = new InstalledPackagesOnTheDevice();
            // Reads the UUID saved inside the loop. If no packages were returned the loop never
            // ran, so no UUID was created and this is null on a first scan.
            deviceInfoPackage.setUuid(sharedPref.getString("uuid", null));
            deviceInfoPackage.setUserId("1");
            deviceInfoPackage.setIp(Util.getLocalIpAddress());
            // These Build fields are system constants, so they are the same on every scan from
            // this device.
            deviceInfoPackage.setDeviceManufacturer(android.os.Build.MANUFACTURER);
            deviceInfoPackage.setDeviceModel(android.os.Build.MODEL);
            deviceInfoPackage.setOsVersion(android.os.Build.VERSION.RELEASE);
            deviceInfoPackage.setInstalledPackages(installedPackageList);
            deviceInfoPackage.setmAccessModelArray(list);
            deviceInfoPackage.setmAccessActivityModelArray(listA);
            new Gson().toJson(deviceInfoPackage);

            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl("https://backend.example/api/");
            GsonConverterFactory jsonConverterFactory = GsonConverterFactory.create();
            builder.addConverterFactory(jsonConverterFactory);
            Retrofit retrofit = builder.build();
            ActivationPortalInterface network = retrofit.create(ActivationPortalInterface.class);
            // The request body is deviceInfoPackage, which Retrofit serialises through the Gson
            // converter added to the builder.
            Call<InstalledPackagesApiResponse> objectCall = network.scannedPackages(deviceInfoPackage);
            // enqueue returns at once and the callbacks arrive later, so onHandleIntent can return
            // before the upload completes.
            objectCall
                    .enqueue(new Callback<InstalledPackagesApiResponse>() {
                        @Override
                        public void onResponse(@NonNull Call<InstalledPackagesApiResponse> call, @NonNull Response<InstalledPackagesApiResponse> response) {
                            // A successful response changes no state; its body is only folded into
                            // a local string. onFailure is empty, so a failed upload has no effect
                            // on the device.
                            if (response.isSuccessful()){
                                InstalledPackagesApiResponse auth = response.body();
                                String message = "success "+ auth;
                            }
                        }

                        @Override
                        public void onFailure(@NonNull Call<InstalledPackagesApiResponse> call, @NonNull Throwable t) {
                        }
                    });
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
