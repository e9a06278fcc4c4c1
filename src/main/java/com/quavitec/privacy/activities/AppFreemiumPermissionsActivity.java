/*
 * Shows which permissions an installed app has been granted, grouped under readable headings in an
 * expandable list. getPermissionsByPackageName builds a numbered text of the granted permission
 * names for the package passed in the launching intent. onCreate then searches that text for many
 * substrings, and each match adds either a titled group of description lines to appPermissionsList
 * or a single line to otherPermissions, which becomes the last group. The adapter receives the
 * finished map, and an expand listener keeps one group open at a time. A settings icon opens the
 * system app-details screen for the same package.
 */
package com.quavitec.privacy.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.android.tools.r8.GeneratedOutlineSupport;
import com.eyalbira.loadingdots.LoadingDots;
import com.quavitec.privacy.R;
import com.quavitec.privacy.adapters.SelectedAppPermissionsAdapter;
import com.quavitec.privacy.utils.blanket.PreferenceUtils;
import com.quavitec.privacy.utils.blanket.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Screen that lists one app's granted permissions as expandable groups, with a fallback layout
 * when nothing can be shown.
 */
public class AppFreemiumPermissionsActivity extends AppCompatActivity {

    /**
     * Group title mapped to its child lines; LinkedHashMap keeps insertion order, so groups appear
     * in the same order as the checks in onCreate that add them.
     */
    public LinkedHashMap<String, List<String>> appPermissionsList = new LinkedHashMap<>();
    /**
     * Expandable list that the adapter built from appPermissionsList is attached to.
     */
    public ExpandableListView mAppConnectionsListView;
    /**
     * Target app's package, read from the intent extras and used both for the permission lookup
     * and for the app-details settings URI.
     */
    public String packageName;
    /**
     * Index of the group currently expanded; it starts at 0 so the first group is the one opened
     * after the adapter is set.
     */
    public int lastPosition = 0;
    /**
     * Single description lines that do not get a group of their own; onCreate adds this same list
     * to the map as the final "Other Permissions" group.
     */
    public List<String> otherPermissions = new ArrayList<>();

    /**
     * Returns the granted permissions of pkgName as numbered lines, one per permission, each
     * ending in a newline. requestedPermissions and requestedPermissionsFlags are parallel arrays,
     * so index i of the flags describes permission i. Only entries whose flag has
     * REQUESTED_PERMISSION_GRANTED set are written, and count rises only for those, so numbering
     * stays consecutive: with INTERNET granted, CAMERA not granted and VIBRATE granted, the result
     * is "1. android.permission.INTERNET\n2. android.permission.VIBRATE\n". An unknown package or
     * one that requests nothing yields an empty builder.
     */
    public StringBuilder getPermissionsByPackageName(String pkgName) {
        int count = 1;
        StringBuilder permission = new StringBuilder();
        try {
            PackageInfo packageInfo = this.getPackageManager().getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
            if (null != packageInfo && null != packageInfo.requestedPermissions) {
                for (int i = 0; i < packageInfo.requestedPermissions.length; i++) {
                    {
                        // A bitwise test is needed because the flags field can carry other bits
                        // besides the granted one.
                        if ((packageInfo.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                            String p = packageInfo.requestedPermissions[i];
                            permission.append("").append(count).append(". ").append(p).append("\n");
                            count++;

                        }
                    }
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            // The exception is only printed; the method still returns whatever was built so far,
            // which is empty here, and the caller treats that as no permissions.
            e.printStackTrace();
        }
        return permission;
    }

    /**
     * Builds the whole screen in one pass: inflate the layout, read the package name, fetch its
     * granted permissions, turn them into groups, then wire the list, back button and settings
     * icon.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, so whatever it applies to the activity is
        // in place before the layout is inflated.
        PreferenceUtils.applyAppTheme(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_freemium_permissions);

        if (StringUtils.equalsIgnoreCase("release", "developer")) {
            GeneratedOutlineSupport.outline20();
        }

        mAppConnectionsListView = findViewById(R.id.listView_appConnections);
        LoadingDots loadingDots = findViewById(R.id.loadingDots);

        // The loading indicator stays hidden because all data is gathered synchronously in this
        // method.
        loadingDots.setVisibility(View.GONE);
        ImageView backButton = findViewById(R.id.backButton);
        TextView headerText = findViewById(R.id.headerTextTV);
        ImageView mAppSettings = findViewById(R.id.image_appSettings);
        TextView noPermissionTV = findViewById(R.id.txtNoPermission);
        RelativeLayout noPermissionRL = findViewById(R.id.noPermissionRL);
        // The "no permission" layout starts hidden and is made visible further down only when
        // there is nothing to list.
        noPermissionRL.setVisibility(View.GONE);
        headerText.setText(getResources().getString(R.string.security_permission_text));
        // Both fonts are loaded from resources and applied to the header and the empty-state text.
        Typeface mediumTypeFace = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_medium);
        Typeface regularTypeFace = ResourcesCompat.getFont(getApplicationContext(), R.font.rubik_regular);
        headerText.setTypeface(mediumTypeFace);
        noPermissionTV.setTypeface(regularTypeFace);

        // Extras may be absent, in which case packageName keeps its previous value.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            packageName = b.getString("packageName");
        }

        // The permission text is fetched once, and every check below reads the same string.
        StringBuilder stringBuilder = getPermissionsByPackageName(packageName);
        String permission = stringBuilder.toString();

        // TextUtils.isEmpty accepts the builder as a CharSequence; it is empty when no permission
        // is granted or the package lookup failed.
        if (!TextUtils.isEmpty(stringBuilder)) {
            String perm = ("") + stringBuilder;
            // Any granted name containing LOCATION, such as ACCESS_FINE_LOCATION or
            // ACCESS_COARSE_LOCATION, matches here; the check at the second LOCATION block matches
            // the same names, so both groups are added under different titles.
            if (permission.contains("LOCATION")) {
                List<String> mList = new ArrayList<String>();
                mList.add(getString(R.string.course_location_text));
                mList.add(getString(R.string.fine_location_text));
                appPermissionsList.put(getString(R.string.track_location_text), mList);

            }
            // The full permission name is required here, so only MANAGE_ACCOUNTS itself triggers
            // this group.
            if (permission.contains("android.permission.MANAGE_ACCOUNTS")) {
                List<String> mList = new ArrayList<String>();
                mList.add(getString(R.string.account_authenticator_text));
                mList.add(getString(R.string.manage_accountlist_text));
                mList.add(getString(R.string.authentication_credentials_text));
                appPermissionsList.put(getString(R.string.access_accounts_text), mList);
            }
            // Matches both ACCESS_NETWORK_STATE and CHANGE_NETWORK_STATE because the search is by
            // substring.
            if (permission.contains("NETWORK_STATE")) {
                List<String> mList = new ArrayList<String>();
                mList.add("Access network");
                mList.add("Change network range");

                appPermissionsList.put("Network Access", mList);
            }
            // Fires whenever the first LOCATION check fired, adding a second, longer location
            // group.
            if (permission.contains("LOCATION")) {
                List<String> mList = new ArrayList<String>();
                mList.add("Access coarse location");
                mList.add("Access fine location");
                mList.add("Access location extra commands");
                mList.add("Control location updates");
                mList.add("Location hardware");
                mList.add("Install location provider");

                appPermissionsList.put("Access Location", mList);
            }
            // A name like GET_ACCOUNTS_PRIVILEGED also contains GET_ACCOUNTS, so it triggers this
            // group too.
            if (permission.contains("GET_ACCOUNTS")) {
                List<String> mList = new ArrayList<String>();
                mList.add("Get account");
                mList.add("Get accounts privileged");
                mList.add("Get package size");
                mList.add("Retrieve running applications");
                mList.add("Read input state");
                mList.add("Read phone state");
                mList.add("Read sync settings");
                mList.add("Read sync stats");
                mList.add("Account manager");
                mList.add("Modify  phone state");

                appPermissionsList.put("Access Account", mList);
            }
            if (permission.contains("CALL_PHONE")) {
                List<String> mList = new ArrayList<String>();
                mList.add("Make phone calls");
                mList.add("Call privileged");
                mList.add("Read sensitive logs");
                mList.add("Write call log");
                mList.add("Bind incall service");

                appPermissionsList.put("Access Call Logs", mList);
            }
            // Only READ_CONTACTS triggers this group; an app granted WRITE_CONTACTS alone does not
            // get it.
            if (permission.contains("READ_CONTACTS")) {
                List<String> mList = new ArrayList<String>();
                mList.add("Read contacts");
                mList.add("Write contacts");
                mList.add("Make phone calls");
                appPermissionsList.put("Access Contacts", mList);
            }
            // Matches any name with WIFI in it, for example ACCESS_WIFI_STATE or
            // CHANGE_WIFI_MULTICAST_STATE.
            if (permission.contains("WIFI")) {
                List<String> mList = new ArrayList<String>();
                mList.add("Access wifi state");
                mList.add("Change wifi multicast state");
                mList.add("Change wifi state");

                appPermissionsList.put("Access Wi-Fi", mList);
            }
            if (permission.contains("BLUETOOTH")) {
                List<String> mList = new ArrayList<String>();
                mList.add("Access to bluetooth");
                mList.add("Bluetooth admin");
                mList.add("Bluetooth privileged");

                appPermissionsList.put("Access Bluetooth", mList);
            }
            if (permission.contains("READ_SMS")) {
                List<String> mList = new ArrayList<String>();
                mList.add("Read SMS");
                mList.add("Receive SMS");
                mList.add("Receive wap push");
                mList.add("Send respond via messageKey");
                mList.add("Send SMS or MMS");
                mList.add("Bind carrier messaging service");
                mList.add("Broadcast SMS");
                mList.add("Receive MMS");

                appPermissionsList.put("Access Message", mList);
            }

            if (permission.contains("VOICEMAIL")) {
                List<String> mList = new ArrayList<String>();
                mList.add("Read voicemail");
                mList.add("Write voicemail");
                mList.add("Add voicemail");

                appPermissionsList.put("Access Voicemail", mList);
            }

            // contains() finds the permission name anywhere in the joined text.
            if (permission.contains("ACCESS_NOTIFICATION_POLICY")) {
                // Each group gets its own fresh list, so later edits to one group's children do
                // not touch another group.
                List<String> mList = new ArrayList<String>();
                mList.add("Read voicemail");
                mList.add("Access notification policy");
                mList.add("Broadcast package removed");
                mList.add("Broadcast sticky (intents)");
                mList.add("Broadcast wap push");
                appPermissionsList.put("Access Notification", mList);
            }

            // BATTERY matches names such as BATTERY_STATS and
            // REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.
            if (permission.contains("BATTERY")) {
                List<String> mList = new ArrayList<String>();
                mList.add("Battery stats");
                mList.add("Request ignore battery optimaizations");

                appPermissionsList.put("Access Battery", mList);
            }
            // Matches READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE and any other name containing
            // EXTERNAL_STORAGE.
            if (permission.contains("EXTERNAL_STORAGE")) {
                List<String> mList = new ArrayList<String>();
                mList.add("Read external storage");
                mList.add("Write external storage");
                appPermissionsList.put("Access Storage", mList);
            }

            // From here on, some matches only add a line to otherPermissions instead of creating a
            // group.
            if (permission.contains("BIND_ACCESSIBILITY_SERVICE")) {
                otherPermissions.add("Allows to receives callbacks by the system");
            }

            if (permission.equalsIgnoreCase("BIND_APPWIDGET")) {
                otherPermissions.add("Allows to tell which application can access app widget's data");
            }
            if (permission.equalsIgnoreCase("BIND_CARRIER_SERVICES")) {
                otherPermissions.add("Allowed to bind services in carrier apps");
            }
            if (permission.contains("AUTHENTICATE_ACCOUNTS")) {
                List<String> mList = new ArrayList<String>();
                mList.add("Authenticator capabilities of the account manager");
                mList.add("Creating accounts");
                mList.add("Obtaining and setting their passwords");
                appPermissionsList.put("Authenticate Accounts", mList);
            }
            // CREDENTIALS matches USE_CREDENTIALS and any other name containing that word.
            if (permission.contains("CREDENTIALS")) {
                List<String> mList = new ArrayList<String>();
                mList.add("Act as an account authenticator");
                mList.add("Stores login information to identify you");
                mList.add("Perform actions without having to enter password");
                appPermissionsList.put("Use Credentials", mList);
            }
            if (permission.contains("BIND_CHOOSER_TARGET_SERVICE")) {
                otherPermissions.add("Allows to choose a target for an intent explicitly by another app.");
            }
            if (permission.contains("MODIFY_AUDIO_SETTINGS")) {
                List<String> mList = new ArrayList<String>();
                mList.add("Access to change audio settings");
                mList.add("Set volume");

                appPermissionsList.put("Modify Audio Settings", mList);
            }
            // Matches any granted name containing c2dm.permission.RECEIVE, whatever package prefix
            // comes before it.
            if (permission.contains("c2dm.permission.RECEIVE")) {
                otherPermissions.add("Allows to receive broadcast from GCM server");
            }
            // BIND_DREAM_SERVICE produces both this group and, further down, a line in
            // otherPermissions.
            if (permission.contains("BIND_DREAM_SERVICE")) {
                List<String> mList = new ArrayList<String>();
                mList.add("Allows accessed for interactive screensavers");
                appPermissionsList.put("Bind Dream Service", mList);
            }

            if (permission.contains("BIND_INPUT_METHOD")) {
                otherPermissions.add("Provides a standard implementation of an input method");
            }
            if (permission.contains("BIND_MIDI_DEVICE_SERVICE")) {
                otherPermissions.add("A service that implements a virtual MIDI device");
            }

            if (permission.contains("BIND_NOTIFICATION_LISTENER_SERVICE")) {
                otherPermissions.add("Allows app to read notifications when posted or removed");
            }
            if (permission.contains("BIND_PRINT_SERVICE")) {
                otherPermissions.add("Allows to discover, add and update printers");
            }
            if (permission.contains("VIBRATE")) {
                List<String> mList = new ArrayList<String>();
                mList.add("Allows vibration access.");
                appPermissionsList.put("Control Vibration", mList);
            }
            if (permission.contains("SET_TIME")) {
                List<String> mList = new ArrayList<String>();
                mList.add("Allows applications to set the system time.");
                mList.add("Allows applications to set the system time zone.");
                appPermissionsList.put("Set Time", mList);
            }
            // Either calendar permission alone is enough; the group always shows both the read and
            // write lines.
            if (permission.contains("READ_CALENDAR") || permission.contains("WRITE_CALENDAR")) {
                List<String> mList = new ArrayList<String>();
                mList.add("Allows to read calendar data.");
                mList.add("Allows to write calendar data.");
                appPermissionsList.put("Read Calendar", mList);
            }

            if (permission.contains("vending.BILLING")) {
                List<String> mList = new ArrayList<String>();
                mList.add("In-app billing requests");
                mList.add("Managing transactions using google play");
                appPermissionsList.put("In-App Billing", mList);
            }
            // The dotted prefix narrows the match to names that contain permission.INTERNET.
            if (permission.contains("permission.INTERNET")) {
                List<String> mList = new ArrayList<String>();
                mList.add("Access to connect to internet");
                appPermissionsList.put("Internet Connectivity", mList);
            }
            // BIND_NOTIFICATION_LISTENER_SERVICE also contains this text, so an app granted it
            // gets this line as well as the one added by the BIND_NOTIFICATION_LISTENER_SERVICE
            // check.
            if (permission.contains("NOTIFICATION_LISTENER_SERVICE")) {
                otherPermissions.add("Allows app to read notifications");
            }

            if (permission.contains("BIND_WALLPAPER") || permission.contains("SET_WALLPAPER")) {
                otherPermissions.add("Allows to apply wallpaper");
            }
            if (permission.contains("BODY_SENSORS")) {
                otherPermissions.add("Allows to access data from sensors.");
            }
            // Either CAMERA or VIDEO_OUTPUT triggers the same two-line group.
            if (permission.contains("CAMERA") || permission.contains("VIDEO_OUTPUT")) {
                List<String> mList = new ArrayList<String>();
                mList.add("Allows to click pictures");
                mList.add("Allows an capture video.");
                appPermissionsList.put("Take Pictures And Videos", mList);
            }
            if (permission.contains("CAPTURE_AUDIO_OUTPUT")) {
                List<String> mList = new ArrayList<String>();
                mList.add("Allows an application to record audio.");
                appPermissionsList.put("Capture Audio", mList);
            }
            // Either cache permission triggers the group, which always lists both the clear and
            // delete lines.
            if (permission.contains("CLEAR_APP_CACHE") || permission.contains("DELETE_APP_CACHE")) {
                List<String> mList = new ArrayList<String>();
                mList.add("Allows to clear the caches");
                mList.add("Allows to delete the caches");
                appPermissionsList.put("Clear App Cache", mList);
            }
            if (permission.contains("EXPAND_STATUS_BAR")) {
                otherPermissions.add("Allows to expand status bar");
                otherPermissions.add("collapse the status bar");
            }
            if (permission.contains("INSTALL_PACKAGES")) {
                otherPermissions.add("Allows to install a package");
            }
            if (permission.contains("INSTALL_SHORTCUT")) {
                otherPermissions.add("Allows to install a shortcut");
            }
            // Any name containing NFC matches, including variants with suffixes after NFC.
            if (permission.contains("NFC")) {
                List<String> mList = new ArrayList<String>();
                mList.add("Allows to perform I/O operations over NFC.");
                mList.add("Allows to emulate NFC card on device");
                appPermissionsList.put("NFC (Near Field Communication)", mList);
            }
            if (permission.contains("PACKAGE_USAGE_STATS")) {
                List<String> mList = new ArrayList<String>();
                mList.add("Allows to collect usage statistics");
                appPermissionsList.put("Package Usage Stats", mList);
            }
            // Matches only names containing REBOOT; the boot-completed line is shown alongside
            // whenever it does.
            if (permission.contains("REBOOT")) {
                List<String> mList = new ArrayList<String>();
                mList.add("Allows to reboot the device.");
                mList.add("Allows to know when BOOT is completed");
                appPermissionsList.put("Reboot", mList);
            }
            if (permission.contains("READ_FRAME_BUFFER")) {
                otherPermissions.add("Allows to take screen shots");
            }
            if (permission.contains("RECORD_AUDIO")) {
                List<String> mList = new ArrayList<String>();
                mList.add("Allows to record audio.");
                appPermissionsList.put("Record Audio", mList);
            }
            if (permission.contains("SET_ALARM")) {
                otherPermissions.add("Allows to set an alarm");
            }
            // EXPAND_STATUS_BAR also contains STATUS_BAR, so an app granted it gets these two
            // lines plus the lines from both EXPAND_STATUS_BAR checks.
            if (permission.contains("STATUS_BAR")) {
                otherPermissions.add("Allows to open/close status bar");
                otherPermissions.add("Allows to disable the status bar");
            }
            if (permission.contains("SYSTEM_ALERT_WINDOW")) {
                List<String> mList = new ArrayList<String>();
                mList.add("Allows to create alert windows");
                appPermissionsList.put("System-Level Alerts", mList);
            }
            if (permission.contains("TRANSMIT_IR")) {
                List<String> mList = new ArrayList<String>();
                mList.add("Allows infraRed transmission");
                appPermissionsList.put("Transmit IR", mList);
            }
            if (permission.contains("USE_FINGERPRINT")) {
                otherPermissions.add("Allows to use fingerprint hardware.");
            }
            if (permission.contains("WAKE_LOCK")) {
                otherPermissions.add("Allows processor not to sleep");
            }
            // WRITE_GSERVICES adds this group and, in a later check, a line in otherPermissions
            // with the same text.
            if (permission.contains("WRITE_GSERVICES")) {
                List<String> mList = new ArrayList<String>();
                mList.add("Allows to modify the google service map.");
                appPermissionsList.put("Write Google Services", mList);
            }
            if (permission.contains("WRITE_SECURE_SETTINGS")) {
                List<String> mList = new ArrayList<String>();
                mList.add("Allows to read secure system settings");
                mList.add("Allows to write secure system settings.");
                appPermissionsList.put("Secure Settings", mList);
            }
            // This second round of checks appends to otherPermissions in order, so lines appear in
            // the group in the same sequence as these checks.
            if (permission.contains("BIND_APPWIDGET")) {
                otherPermissions.add("Allows access to app widget's data");
            }
            if (permission.contains("BIND_CARRIER_SERVICES")) {
                otherPermissions.add("Bind services in carrier apps");
            }
            // Adds a line for the same permission that already produced the "Bind Dream Service"
            // group.
            if (permission.contains("BIND_DREAM_SERVICE")) {
                otherPermissions.add("Allows access for interactive screen savers");
            }
            if (permission.contains("BIND_INPUT_METHOD")) {
                otherPermissions.add("Provides standard implementation of input method");
            }
            if (permission.contains("BIND_MIDI_DEVICE_SERVICE")) {
                otherPermissions.add("Implements a virtual MIDI device");
            }
            if (permission.contains("BIND_PRINT_SERVICE")) {
                otherPermissions.add("Allows to add/update printers");
            }
            if (permission.contains("BIND_REMOTEVIEWS")) {
                otherPermissions.add("Allows remote adapter to request remote views");
            }
            if (permission.contains("BIND_SCREENING_SERVICE")) {
                otherPermissions.add("Allows/disallows incoming calls before they are shown.");
            }
            if (permission.contains("BIND_TV_INPUT")) {
                otherPermissions.add("TV input or source HDMI/built-in tuner");
            }
            if (permission.contains("BIND_VOICE_INTERACTION")) {
                otherPermissions.add("Allows global voice interactor");
            }
            if (permission.contains("BIND_VPN_SERVICE")) {
                otherPermissions.add("Allows to build their own VPN solutions");
            }
            if (permission.contains("BIND_VR_LISTENER_SERVICE")) {
                otherPermissions.add("Allows virtual reality (VR) mode.");
            }
            // BIND_WALLPAPER adds this line in addition to the one added by the BIND_WALLPAPER or
            // SET_WALLPAPER check.
            if (permission.contains("BIND_WALLPAPER")) {
                otherPermissions.add("Allows live wallpaper behind applications");
            }
            if (permission.contains("CHANGE_CONFIGURATION")) {
                otherPermissions.add("Allows to modify the current configuration");
            }
            if (permission.contains("DELETE_PACKAGES")) {
                otherPermissions.add("Allows application to delete packages.");
            }
            if (permission.contains("DISABLE_KEYGUARD")) {
                otherPermissions.add("Allows applications to disable the keyguard");
            }
            if (permission.contains("EXPAND_STATUS_BAR")) {
                otherPermissions.add("Allows to expand/collapse the status bar.");
            }
            if (permission.contains("FACTORY_TEST")) {
                otherPermissions.add("Allows running as the root user");
            }
            if (permission.contains("KILL_BACKGROUND_PROCESSES")) {
                otherPermissions.add("Allows to kill background processes");
            }
            if (permission.contains("MANAGE_DOCUMENTS")) {
                otherPermissions.add("Allows to manage access to documents");
            }
            if (permission.contains("MASTER_CLEAR")) {
                otherPermissions.add("Allows to clear contents of the device");
            }
            // MODIFY_AUDIO_SETTINGS appears both as its own group and as a line here.
            if (permission.contains("MODIFY_AUDIO_SETTINGS")) {
                otherPermissions.add("Allows to modify global audio settings");
            }
            if (permission.contains("MOUNT_FORMAT_FILESYSTEMS")) {
                otherPermissions.add("Allows formatting file systems");
            }
            if (permission.contains("MOUNT_UNMOUNT_FILESYSTEMS")) {
                otherPermissions.add("Allows mounting/unmounting file systems");
            }
            if (permission.contains("WRITE_APN_SETTINGS")) {
                otherPermissions.add("Allows applications to write the APN settings.");
            }
            if (permission.contains("WRITE_GSERVICES")) {
                otherPermissions.add("Allows to modify the google service map.");
            }
            // WRITE_SECURE_SETTINGS likewise contributes both the "Secure Settings" group and this
            // line.
            if (permission.contains("WRITE_SECURE_SETTINGS")) {
                otherPermissions.add("Allows to read/write secure system settings.");
            }
            // WRITE_SECURE_SETTINGS does not contain WRITE_SETTINGS as a substring, so this line
            // appears only for WRITE_SETTINGS itself or another name containing that exact text.
            if (permission.contains("WRITE_SETTINGS")) {
                otherPermissions.add("Allows to read/write the system settings.");
            }
            if (permission.contains("WRITE_SYNC_SETTINGS")) {
                otherPermissions.add("Allows to write the sync settings.");
            }
            if (permission.contains("ACCESS_CHECKIN_PROPERTIES")) {
                otherPermissions.add("Allows read/write properties for checkin database.");
            }

            // Put last so "Other Permissions" is always the final group; the map holds this same
            // list object rather than a copy of its entries.
            if (otherPermissions != null && otherPermissions.size() > 0) {
                appPermissionsList.put("Other Permissions", otherPermissions);
            }
        } else {
            // Empty permission text leaves the map empty, so the check below also shows this
            // layout.
            noPermissionRL.setVisibility(View.VISIBLE);
        }
        // The adapter is set only when at least one group exists. Otherwise the "no permission"
        // layout is shown.
        if (appPermissionsList != null && appPermissionsList.size() > 0) {
            // The adapter is built from the finished map, so every group must be added before this
            // point.
            SelectedAppPermissionsAdapter adapter = new SelectedAppPermissionsAdapter(this, appPermissionsList);
            mAppConnectionsListView.setAdapter(adapter);
            // lastPosition is still 0 here, so the first group opens; the expand listener is
            // registered afterwards and does not run for this call.
            mAppConnectionsListView.expandGroup(lastPosition);
        } else {
            noPermissionRL.setVisibility(View.VISIBLE);
        }

        // Keep only one group expanded at a time
        mAppConnectionsListView.setOnGroupExpandListener(groupPosition -> {
            // Example: group 0 is open and the user expands group 3, so group 0 is collapsed and
            // lastPosition becomes 3; re-expanding the group that is already recorded collapses
            // nothing.
            if (lastPosition != -1
                    && groupPosition != lastPosition) {
                mAppConnectionsListView.collapseGroup(lastPosition);
            }
            lastPosition = groupPosition;
        });


        // Back arrow behaves like the system back action.
        backButton.setOnClickListener(view -> onBackPressed());

        mAppSettings.setOnClickListener(view -> {
            // ACTION_APPLICATION_DETAILS_SETTINGS with a package URI opens the system app-info
            // page for that package.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // For a package named com.example.app the URI becomes package:com.example.app.
            Uri uri = Uri.parse("package:" + packageName);
            intent.setData(uri);
            // FLAG_ACTIVITY_NEW_TASK starts the settings screen in its own task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            // Custom enter and exit animations replace the default transition for this launch.
            overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
        });
    }

    /**
     * Toolbar up navigation simply closes this screen before the superclass handles the event.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return super.onSupportNavigateUp();
    }
}
