/*
 * Static helpers for an Android privacy app. They decrypt Base64 AES payloads, build a diagnostic
 * support email and copy activation attributes into SharedPreferences. They also score an app's
 * risk from its permissions, queue WorkManager jobs and exact alarms, and roll access-log rows up
 * into counters and daily history. The class holds no shared mutable state: methods work through
 * default SharedPreferences, the DatabaseHelper singleton and the system services they fetch.
 * Getting the advertising ID blocks, so the email and payload helpers fetch it in
 * AsyncTask.doInBackground and use it in onPostExecute.
 */
package com.quavitec.privacy.helpers.resource;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.core.content.res.ResourcesCompat;
import androidx.preference.PreferenceManager;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.makeramen.roundedimageview.RoundedDrawable;
import com.quavitec.intelligent.privacy.sentinel.helpers.profile.RMUtil;
import com.quavitec.intelligent.privacy.sentinel.activities.AppSentryTerrainActivity;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.DevicePhase;
import com.quavitec.intelligent.privacy.sentinel.models.containers.AccessModel;
import com.quavitec.intelligent.privacy.sentinel.models.containers.TrafficControllerAttributes;
import com.quavitec.intelligent.privacy.sentinel.receivers.SentinelHouseHoldingReceiver;
import com.quavitec.intelligent.privacy.sentinel.services.SentinelService;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.RedMorphBase64;
import com.quavitec.privacy.R;
import com.quavitec.privacy.application.UltimatePrivacyApplication;
import com.quavitec.privacy.enums.workers.FirewallBackgroundSync;
import com.quavitec.privacy.enums.workers.FirewallWorkerCommand;
import com.quavitec.privacy.helpers.database.DatabaseHelper;
import com.quavitec.privacy.receivers.RMHouseHoldingReceiver;
import com.quavitec.privacy.services.FirewallPeriodicWorker;
import com.quavitec.privacy.services.FirewallWorker;
import com.quavitec.privacy.utils.blanket.RedmorphUtils;
import com.quavitec.privacy.views.CustomTypefaceSpan;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class RMHelper {

    public static final String TAG = RMHelper.class.getSimpleName();

    public static final byte[] keyValue = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
    public static final byte[] ivValue = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };

    /**
     * Both specs are built once at class load from the arrays above, and every decrypt call reuses
     * them.
     */
    public static final IvParameterSpec ivspec = new IvParameterSpec(ivValue);
    public static final SecretKeySpec keyspec = new SecretKeySpec(keyValue, "AES");

    public static final String ALGORITHM = "AES"; // Algorithm to be used.
    /**
     * With NoPadding, the ciphertext length must be a whole number of 16-byte AES blocks, or
     * doFinal throws IllegalBlockSizeException, which decrypt catches. Any filler bytes in the
     * last block stay in the plaintext.
     */
    public static final String AES_CBC_NO_PADDING = "AES/CBC/NoPadding"; // Transformation to be used.


    public String ExpiryDateMain, SubscriptionTypeMain;
    public DateFormat formatter = new SimpleDateFormat("dd/MMM/yyyy", Locale.getDefault());



    /**
     * Base64-decodes the text, decrypts it with the shared AES/CBC key and IV, reads the bytes as
     * UTF-8 and collapses whitespace. If a listed crypto or encoding exception occurs, the result
     * stays "" and the stack trace is printed.
     */
    public static String decrypt(String text) {
        String strExitData = "";
        try {
            Cipher cipher = Cipher.getInstance(AES_CBC_NO_PADDING);
            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
            byte[] cipherText = cipher.doFinal(RedMorphBase64.decode(text));
            strExitData = new String(cipherText, "UTF-8");
        }
        catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | IllegalBlockSizeException | UnsupportedEncodingException | BadPaddingException e) {
            e.printStackTrace();
        }

        // Each run of whitespace, including newlines, becomes one space, and the ends are not
        // trimmed. For example, "a\n\n  b " becomes "a b ".
        return strExitData.replaceAll("\\s+"," ");
    }


    /**
     * Decrypts the "data" field with RMUtil.decrypt, renames the payload's first key to
     * analyticsLinks, then rebuilds a JSON string holding only the ten listed keys in a fixed
     * order. Returns null if "data" is missing. If parsing or any listed key fails, it returns the
     * renamed but not rebuilt string.
     */
    public static String convertTrackerLibJsonToString(JSONObject jsonPayload) {
        String decryptedString = null;
        try {
            decryptedString = RMUtil.decrypt(jsonPayload.getString("data"));
            // Everything before the first colon plus the colon is treated as the first key. For
            // example, a payload starting {"x":[...] becomes {"analyticsLinks":[...].
            // String.replace changes every occurrence of that exact prefix, not only the first.
            decryptedString = decryptedString.replace(decryptedString.split(":")[0] + ":", "{\"analyticsLinks\":");
            JSONObject process = new JSONObject(decryptedString);
            // Each key is read with get, so one missing key throws JSONException and skips this
            // rebuild. Keys outside this list are dropped from the result.
            decryptedString = "{\"analyticsLinks\":" + process.get("analyticsLinks").toString() +
                    ", \"lowProtection\":" + process.get("lowProtection").toString() +
                    ", \"custAnalytics\":" + process.get("custAnalytics").toString() +
                    ", \"custBasicAnalytics\":" + process.get("custBasicAnalytics").toString() +
                    ", \"basicSmartFix\":" + process.get("basicSmartFix").toString() +
                    ", \"category\":" + process.get("category").toString() +
                    ", \"blockInternetPackages\":" + process.get("blockInternetPackages").toString() +
                    ", \"customBlockInternetPackeges\":" + process.get("customBlockInternetPackeges").toString() +
                    ", \"malwarePhishingLinks\":" + process.get("malwarePhishingLinks").toString() +
                    ", \"subscription\":" + process.get("subscription").toString() + "}";

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return decryptedString;
    }



    /**
     * Does nothing for a null context. Otherwise it fetches the advertising ID off the main
     * thread, and on the main thread stops when the ID is empty.
     */
    public static void updatePayloadInfoToDatabase(final Context mContext){

        if(mContext==null) return;
        // doInBackground runs on a worker thread because the advertising ID lookup blocks on Play
        // services and must not run on the main thread.
        new AsyncTask<Void, Void, String>() {

            @Override
            public String doInBackground(Void... voids) {
                return getUniqueIdentifier(mContext);
            }

            @Override
            public void onPostExecute(String adID) {
                if(TextUtils.isEmpty(adID)){
                    return;
                }


                final UltimatePrivacyApplication application = UltimatePrivacyApplication.getInstance();
                application.getTrackerLibrary();
                PreferenceManager.getDefaultSharedPreferences(mContext);
            }

        }.execute();

    }




    /**
     * Fetches the advertising ID in the background, then on the main thread fills a mailto intent
     * with a subject and a block of device and counter details. No email is started when the ID is
     * empty.
     */
    public static void sendSupportEmail(final Context mContext, final String sendAsSubject) {

        if(mContext==null) return;

        new AsyncTask<Void, Void, String>() {

            @Override
            public String doInBackground(Void... voids) {
                return getUniqueIdentifier(mContext);
            }

            @Override
            public void onPostExecute(String adID) {
                if(TextUtils.isEmpty(adID)){
                    return;
                }

                Map<String, Integer> dashboardCounterMap = DatabaseHelper.getInstance(mContext).getDashboardCounter();

                int trackersCount = 0;
                int attemptsCount = 0;

                // Counters are used only when both keys exist; if either is missing, both stay 0.
                // A null boxed value also maps to 0, so unboxing cannot fail.
                if(dashboardCounterMap.containsKey("trackers") && dashboardCounterMap.containsKey("attacks")){
                    Integer trackers = dashboardCounterMap.get("trackers");
                    Integer attacks = dashboardCounterMap.get("attacks");
                    trackersCount =  trackers==null? 0: trackers;
                    attemptsCount =  attacks==null? 0: attacks;
                }


                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);

                // If the package lookup fails, pInfo stays null and the package name and version
                // lines are left out of the body.
                PackageInfo pInfo = null;
                try {
                    pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@privacy-app.example", null));

                StringBuffer emailContent = new StringBuffer();
                // The generated block starts seven lines below the top of the body, between lines
                // of asterisks.
                emailContent.append("\n\n\n\n\n\n\n");
                emailContent.append("********").append("\n");
                String head = "System generated data to help solve problems quickly!";
                emailContent.append(head).append("\n");
                emailContent.append("\n");


                if(pInfo!=null){
                    emailContent.append("Redmorph app : " + pInfo.packageName + "\n");
                    emailContent.append("Redmorph app version : "+ pInfo.versionName +"\n");
                }


                // Falls back to "STANDARD" when no protection level has ever been stored.
                emailContent.append("App Protection Level : " + sharedPreferences.getString("PROTECTION_LEVEL", "STANDARD") + "\n");
                emailContent.append("Trackers Count : " + trackersCount + "\n");
                emailContent.append("Attempts Count : " + attemptsCount + "\n");
                emailContent.append("Current Time Stamp : " + new Date() +"\n");
                emailContent.append("Device Manufacture : " + Build.MANUFACTURER + "\n");
                emailContent.append("Device Model : " + Build.MODEL + "\n");
                emailContent.append("Device OS : " + Build.VERSION.RELEASE + "\n");
                // The value under this label is the advertising ID from getUniqueIdentifier, not a
                // hardware serial.
                emailContent.append("Device Serial Number : " + adID + "\n");
                emailContent.append("********").append("\n");


                intent.putExtra(Intent.EXTRA_SUBJECT, sendAsSubject);
                intent.putExtra(Intent.EXTRA_TEXT, emailContent.toString());
                // Starts the mailto intent directly when an activity resolves it. Otherwise it
                // adds CATEGORY_DEFAULT and opens a chooser.
                if (intent.resolveActivity(mContext.getPackageManager()) != null) {
                    mContext.startActivity(intent);
                } else {
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    mContext.startActivity(Intent.createChooser(intent, "Send Email Using: "));
                }
            }

        }.execute();
    }




    /**
     * Renders the drawable to a bitmap and rescales it to exactly 70 by 70 pixels with filtering,
     * ignoring aspect ratio. For example, a 140x70 icon comes out squeezed to a square.
     */
    public static Drawable scaleDrawable(Context context, Drawable drawable) {

        final Drawable d = drawable;
        Bitmap bitmap = RoundedDrawable.drawableToBitmap(d);
        Drawable dr = new BitmapDrawable(context.getResources(), Bitmap.createScaledBitmap(bitmap, 70, 70, true));
        return dr;
    }

    /**
     * Returns false when there is no ConnectivityManager or no active network, and true only when
     * the active network reports it is connected.
     */
    public static boolean isInternetConnected(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
            return false;

        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }
    /**
     * Generate Device Details
     */
    public static String getDeviceDetails() {
        return (Build.MANUFACTURER + " - " + Build.MODEL + " - " + Build.VERSION.RELEASE);
    }

    /**
     * Expired only when the expiry instant is strictly before now, in milliseconds. An expiry of 0
     * is always expired.
     */
    public static boolean isSubscriptionExpired(long expiryDate) {
        return new Date(expiryDate).before(new Date());
    }

    /**
     * Formats with the default locale and default time zone, so the same timestamp can show a
     * different day on devices in other zones.
     */
    public static String getFormattedDateFromTimestamp(long timestampInMilliSeconds) {
        DateFormat formatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        return formatter.format(new Date(timestampInMilliSeconds));
    }

    /**
     * Copies activation attributes into preferences, removing each key before writing it. When the
     * value is null, devicePhase, ValidatedSource and SubscriptionType keep their old values,
     * while the trial fields and subscription end date are cleared.
     */
    public static void setDeviceActivationParameters(Context context, TrafficControllerAttributes attributes, SharedPreferences sharedPref) {

        if (attributes.getDevicePhase() != null) {
            String a = "devicePhase====   " + attributes.getDevicePhase();
            sharedPref.edit().remove("devicePhase").apply();
            sharedPref.edit().putString("devicePhase", attributes.getDevicePhase().getKey()).apply();
        }

        if (attributes.getActivationSource() != null) {
            String a = "VALIDATE_DEVICE_SOURCE====   " + attributes.getActivationSource();
            sharedPref.edit().remove("ValidatedSource").apply();
            sharedPref.edit().putString("ValidatedSource", attributes.getActivationSource().toString()).apply();
        }

        if (attributes.getSubscriptionType() != null) {

            String b = attributes.getSubscriptionType().getSubscriptionTitle();
            sharedPref.edit().remove("SubscriptionType").apply();
            sharedPref.edit().putString("SubscriptionType", attributes.getSubscriptionType().getSubscriptionTitle()).apply();
        }

        sharedPref.edit().remove("Device_is_not_valid").apply();
        // Stores the inverse of isValidDevice, so true here means the device failed validation.
        sharedPref.edit().putBoolean("Device_is_not_valid", !attributes.isValidDevice()).apply();


        boolean status = attributes.isValidDevice();

        DevicePhase devicePhase = attributes.getDevicePhase();
        // A TRIAL phase sets only isTrialPeriodActivated and a FREEMIUM phase sets only
        // isTrialPeriodExpired. Any other non-null phase writes both as false.
        if (devicePhase != null) {

            boolean isTrialPeriodActivated = devicePhase.equals(DevicePhase.TRIAL);
            sharedPref.edit().remove("isTrialPeriodActivated").apply();
            sharedPref.edit().putBoolean("isTrialPeriodActivated", isTrialPeriodActivated).apply();

            boolean isTrialPeriodExpired = devicePhase.equals(DevicePhase.FREEMIUM);
            sharedPref.edit().remove("isTrialPeriodExpired").apply();
            sharedPref.edit().putBoolean("isTrialPeriodExpired", isTrialPeriodExpired).apply();

        }

        if (DevicePhase.FREEMIUM.equals(devicePhase)) {
            if (sharedPref.getBoolean("isTrialPeriodActivated", false)) {
                TextUtils.equals("Enabled", "Disabled");
            }
        }

        Long subscriptionEndDate = attributes.getSubscriptionEndDate();
        // A null or zero end date counts as no subscription, and both end-date keys are removed.
        // Otherwise the display text and the raw milliseconds are stored together.
        if (subscriptionEndDate == null || subscriptionEndDate.equals(0L)) {
            sharedPref.edit().remove("TextSubscriptionEndDate").apply();
            sharedPref.edit().remove("SubscriptionEndDate").apply();
        } else {
            String formattedSubscriptionEndDate = getFormattedDateFromTimestamp(subscriptionEndDate);
            sharedPref.edit().remove("TextSubscriptionEndDate").apply();
            sharedPref.edit().putString("TextSubscriptionEndDate", formattedSubscriptionEndDate).apply();
            sharedPref.edit().putLong("SubscriptionEndDate", subscriptionEndDate).apply();
            String a = "SUBSCRIPTION_END_DATE====   " + subscriptionEndDate;
        }

        // trialDaysUsed and trialDays are always removed first, so a null attribute leaves the key
        // absent instead of stale.
        sharedPref.edit().remove("trialDaysUsed").apply();
        if (attributes.getTrialDaysUsed() != null) {
            sharedPref.edit().putLong("trialDaysUsed", attributes.getTrialDaysUsed()).apply();
            String a = "TRIAL_DAYS_USED====   " + attributes.getTrialDaysUsed();
        }

        sharedPref.edit().remove("trialDays").apply();
        if (attributes.getTotalTrialDays() != null) {
            sharedPref.edit().putLong("trialDays", attributes.getTotalTrialDays()).apply();
            String a = "TOTAL_TRIAL_DAYS====   " + attributes.getTotalTrialDays();
        }

        if (TextUtils.isEmpty(attributes.getTrialEndDate())) {
            sharedPref.edit().remove("trialEndDate").apply();
        } else {
            // The server string in yyyy-MM-dd HH:mm:ss form is parsed and stored again in dd MMM
            // yyyy form, which drops the time of day.
            Date trialEndDate = getFormattedDateFromTimestamp(attributes.getTrialEndDate());
            sharedPref.edit().remove("trialEndDate").apply();
            sharedPref.edit().putString("trialEndDate", getFormattedDateFromTimestamp(trialEndDate.getTime())).apply();
            String a = "TRIAL_END_DATE====   " + getFormattedDateFromTimestamp(trialEndDate.getTime());
        }

        if (attributes.getTrialStatus() == null) {
            sharedPref.edit().remove("trialStatus").apply();
        } else {
            sharedPref.edit().remove("trialStatus").apply();
            sharedPref.edit().putString("trialStatus", attributes.getTrialStatus().toString()).apply();
            String a = "TRIAL_STATUS====   " + attributes.getTrialStatus().toString();
        }
    }

    /**
     * Parses with the default locale and time zone. Returns null when the start of the string does
     * not match the pattern; any trailing text after a match is ignored.
     */
    public static Date getFormattedDateFromTimestamp(String timestamp) {
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = null;
        try {
            date = formatter.parse(timestamp);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }



    /**
     * Returns 1, 2 or 3. The result is 3 if any requested permission is dangerous, 2 if any
     * permission is neither dangerous nor normal, and 1 otherwise. A null packageInfo gives an
     * empty name, the lookup throws NameNotFoundException, and the result stays 1.
     */
    public static int calculateRiskLevelForApp(Context mContext, PackageInfo packageInfo){
        int riskLevel = 1; //lowest risk by default

        String packageName = packageInfo==null? "" : packageInfo.packageName;

        PackageManager packageManager = mContext.getPackageManager();
        PackageInfo packageInfoFetched = null;
        try {
            packageInfoFetched = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            boolean isPublic = false;
            boolean isProtected = false;

            String[] permissions = packageInfoFetched.requestedPermissions;
            if (permissions != null) {
                // Example: with INTERNET (normal) then CAMERA (dangerous), INTERNET is skipped and
                // CAMERA ends the loop with risk 3. With INTERNET and a signature-level
                // permission, the result is 2.
                for (String pn : permissions) {
                    PermissionInfo pi = null;
                    try {
                        pi = packageManager.getPermissionInfo(pn, PackageManager.GET_META_DATA);
                        if (pi == null) {
                            continue;
                        }
                        // protectionLevel is compared as a whole value, so a level carrying extra
                        // flag bits matches neither constant and falls through to the protected
                        // case.
                        if (pi.protectionLevel == PermissionInfo.PROTECTION_DANGEROUS) {
                            isPublic = true;
                            break;
                        }
                        else if(pi.protectionLevel == PermissionInfo.PROTECTION_NORMAL){
                            continue; // skip normal permissions
                        }
                    } catch (PackageManager.NameNotFoundException ignored) {

                    }
                    // Reached for any level other than dangerous or normal, and also for a
                    // permission the system does not know, whose lookup threw
                    // NameNotFoundException.
                    isProtected = true;
                }
            }

            if (isPublic){
                riskLevel = 3;
            }
            else if (isProtected){
                riskLevel = 2;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return riskLevel;
    }



    /**
     * Run a job on the worker.
     *
     * @param command the command to run on the backend
     */
    public static void runJobOnWorker(FirewallWorkerCommand command, Context context) {
        // The command travels as its toString value under "commandKey". The other two enqueue
        // methods use the same key for their FirewallPeriodicWorker jobs.
        OneTimeWorkRequest.Builder workRequestBuilder = new OneTimeWorkRequest.Builder(FirewallWorker.class);

        // add commands for the worker
        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString("commandKey", command.toString());
        workRequestBuilder.setInputData(dataBuilder.build());

        // build work request
        OneTimeWorkRequest periodicWorkRequest = workRequestBuilder.build();

        // run request
        WorkManager.getInstance(context).enqueue(periodicWorkRequest);
    }









    /**
     * Runs FirewallPeriodicWorker once, immediately, with the same "commandKey" input as the
     * periodic version below.
     */
    public static void runOneTimeBackgroundSyncJobOnWorker(FirewallBackgroundSync command, Context context) {
        OneTimeWorkRequest.Builder workRequestBuilder = new OneTimeWorkRequest.Builder(FirewallPeriodicWorker.class);

        // add commands for the worker
        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString("commandKey", command.toString());
        workRequestBuilder.setInputData(dataBuilder.build());

        // build work request
        OneTimeWorkRequest periodicWorkRequest = workRequestBuilder.build();

        // run request
        WorkManager.getInstance(context).enqueue(periodicWorkRequest);
    }




    /**
     * Repeats every 20 minutes, which is above WorkManager's 15-minute minimum interval. Plain
     * enqueue is not unique work, so each call adds another repeating request alongside any
     * already scheduled.
     */
    public static void runPeriodicBackgroundSyncJobOnWorker(FirewallBackgroundSync command, Context context) {
        final int PERIODIC_SCHEDULING_INTERVAL_IN_MINUTES = 20;

        Data.Builder dataBuilder = new Data.Builder();
        dataBuilder.putString("commandKey", command.toString());

        // build work request
        PeriodicWorkRequest.Builder workRequestBuilder = new PeriodicWorkRequest.Builder(FirewallPeriodicWorker.class, PERIODIC_SCHEDULING_INTERVAL_IN_MINUTES, TimeUnit.MINUTES);
        workRequestBuilder.setInputData(dataBuilder.build());

        PeriodicWorkRequest periodicWorkRequest = workRequestBuilder.build();

        // run request
        WorkManager.getInstance(context).enqueue(periodicWorkRequest);
    }




    /**
     * Sets an exact wake-up alarm that fires the house-holding broadcast at 00:00:10 tomorrow,
     * local time. Both branches build an equivalent explicit intent with the same action.
     */
    public static void scheduleHouseHoldingService(Context context) {

        Intent intent = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent();
            intent.setClass(context, RMHouseHoldingReceiver.class);
            intent.setAction("com.quavitec.privacy.HOUSE_HOLDING");
        }
        else {
            intent = new Intent(context, RMHouseHoldingReceiver.class);
            intent.setAction("com.quavitec.privacy.HOUSE_HOLDING");
        }

        // A fixed request code with FLAG_UPDATE_CURRENT yields the same PendingIntent on each
        // call, so a new call replaces the pending alarm instead of adding one.
        PendingIntent houseHoldingReceiverIntent = PendingIntent.getBroadcast(context, 2406, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);


        Calendar calendar = Calendar.getInstance();
        // Calendar is lenient, so adding a day on the last day of the year rolls over to January 1
        // of the next year.
        calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + 1);

        //Set time in 24 hour format
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 10);

        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), houseHoldingReceiverIntent);
    }



    /**
     * schedule the Sentinel house holding receiver for the end of the current day
     */
    public static void scheduleSentinelHouseHolding(final Context context) {
        // setup the intent for the house holding receiver
        Intent intent = new Intent(context, SentinelHouseHoldingReceiver.class);
        intent.setAction("com.quavitec.privacy.HOUSE_HOLDING");
        // Request code 2508 differs from the one above, so this alarm and the house-holding alarm
        // do not replace each other.
        PendingIntent housekeepingIntent = PendingIntent.getBroadcast(context, 2508, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // setup the alarm service
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);


        // Targets 23:59:59 today. If called during that last second or later, the time is already
        // past and AlarmManager fires the alarm at once.
        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), housekeepingIntent);

    }



    /**
     * Applies the rubik_regular font to the menu item title by spanning the whole title. An empty
     * title gets a zero-length span.
     */
    public static void applyFontToMenuItem(Context context, MenuItem mi) {
        Typeface font = ResourcesCompat.getFont(context, R.font.rubik_regular);
        SpannableString mNewTitle = new SpannableString(mi.getTitle());
        mNewTitle.setSpan(new CustomTypefaceSpan("", font), 0, mNewTitle.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        mi.setTitle(mNewTitle);
    }



    /**
     * Shows a dialog asking to enable the sentinel. Only the enable button stores sentinelEnabled
     * and starts SentinelService. Both buttons open AppSentryTerrainActivity as a new task when
     * showSentinelTerrainActivity is true, using the passed activity for the slide transition.
     */
    public static void showDialogToEnableSentinel(final Context mContext, final Activity activity, final boolean showSentinelTerrainActivity){

        final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);



        new MaterialAlertDialogBuilder(activity)
                .setPositiveButton(R.string.enable_label, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        sharedPrefs.edit().putBoolean("sentinelEnabled", true).apply();
                        SentinelService.initSentinelService(mContext);
                        dialogInterface.dismiss();
                        if(showSentinelTerrainActivity) {
                            Intent intent = new Intent(mContext, AppSentryTerrainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intent);
                            activity.overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                        }
                    }
                })
                .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if(showSentinelTerrainActivity) {
                            Intent intent = new Intent(mContext, AppSentryTerrainActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intent);
                            activity.overridePendingTransition(R.anim.slide_dialog_in_left, R.anim.slide_out_left);
                        }
                        dialog.dismiss();
                    }
                })
                .setTitle(R.string.sentinel_is_disabled)
                .setMessage(R.string.dialog_enable_sentinel_text)
                .create()
                .show();

    }



    /**
     * Gets a unique identifier for this device: the Google advertising ID, or an empty string if it isn't available.
     *
     * @param context Context of this process.
     * @return A unique identifier for this device.
     */
    public static String getUniqueIdentifier(Context context) {
        // Delegates entirely to getAdvertisingId. Callers in this class treat an empty result as a
        // reason to stop.
        return getAdvertisingId(context);
    }












































    /**
     * Blocking call that must run off the main thread. Play services and I/O failures are caught
     * and turn into "".
     */
    public static String getAdvertisingId(Context context) {
        AdvertisingIdClient.Info idInfo = null;
        try {
            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        }

        return idInfo != null ? idInfo.getId() : "";
    }




    /**
     * Shows at most two fraction digits and drops trailing zeros, with no limit on integer digits.
     * For example, 10.0 gives "10", 9.5 gives "9.5", 3.456 gives "3.46" and 1234.5 gives "1234.5".
     */
    public static String subscriptionAmountFmt(double amount) {
        DecimalFormat amountFmt = new DecimalFormat("##.##");
        return amountFmt.format(amount);
    }

































    /**
     * Sums the access rows into totals, builds a per-app list for non-system packages, and writes
     * each count into presets as a string. Example: rows (a,10 received,3 blocked), (a,5,0) and
     * (b,2,2) give total 17, blocked 5, allowed 12, trackersCount 2 and attacksCount 5.
     */
    public static void fetchStats(Map<String, String> presets, Context context) {
        // Temp DB instances
        Cursor dbLogCursor = null;
        int received_count=0;
        int blocked_count=0;
        int allowed_count=0;

        int total_count=0;
        int is_blockable=0;
        int trackersCount = 0;
        int attacksCount = 0;
        ArrayList<AccessModel> arrayList = new ArrayList<AccessModel>();
        try {
            dbLogCursor = DatabaseHelper.getInstance(context).getAccessCompleteRecordsWithReceivedCount();
            // moveToNext on a fresh cursor lands on the first row. An empty or null cursor skips
            // straight to writing zeros.
            if (dbLogCursor != null && dbLogCursor.moveToNext()) {
                int columnPackageName = dbLogCursor.getColumnIndex("pkgname");
                int columnBlockCount = dbLogCursor.getColumnIndex("block_count");
                int columnReceivedCount = dbLogCursor.getColumnIndex("received_count");
                int columnIsBlockable = dbLogCursor.getColumnIndex("is_blockable");
                // better way to get unique package name
                LinkedHashSet<String> set = new LinkedHashSet<String>();
                do {
                    set.add(dbLogCursor.getString(columnPackageName));
                    received_count += dbLogCursor.getInt(columnReceivedCount);
                    blocked_count += dbLogCursor.getInt(columnBlockCount);
                    is_blockable += dbLogCursor.getInt(columnIsBlockable);
                    // trackersCount counts rows, not packages. With non-negative block counts,
                    // attacksCount ends equal to blocked_count.
                    if (dbLogCursor.getInt(columnBlockCount) > 0) {
                        trackersCount++;
                        attacksCount += dbLogCursor.getInt(columnBlockCount);
                    }
                }
                while (dbLogCursor.moveToNext());

                total_count = received_count;
                allowed_count = received_count-blocked_count;
                String[] packageNames=set.toArray(new String[0]);
                for (String pkgname:packageNames
                ) {
                    AccessModel accessModel;
                    String name=RedmorphUtils.getAppName(pkgname,context);
                    // Packages named "(System)" are left out of the per-app list, but their rows
                    // still count in every total above.
                    if (!"(System)".equals(name)) {
                        // Rewinds before the first row so the inner loop scans the whole cursor
                        // again for each package. The cost grows with packages times rows.
                        dbLogCursor.moveToPosition(-1);
                        int blocked = 0;
                        int allowed = 0;
                        while (dbLogCursor.moveToNext()) {
                            if (pkgname.equals(dbLogCursor.getString(columnPackageName))) {
                                blocked += dbLogCursor.getInt(columnBlockCount);
                                allowed += dbLogCursor.getInt(columnReceivedCount);
                            }
                        }
                        accessModel=new AccessModel(name,null);
                        accessModel.blocked=blocked;
                        // Per-app allowed is received minus blocked. In the example, a gets
                        // blocked 3 and allowed 12, and b gets blocked 2 and allowed 0.
                        accessModel.allowed=allowed - blocked;
                        arrayList.add(accessModel);
                    }
                }
            }

        } finally {
            if (dbLogCursor != null)
                dbLogCursor.close();
        }

        RedmorphUtils.settifyAccessModelList(arrayList);
        // Each counter is written as "0" when it is zero or negative. For example, more blocked
        // than received gives an allowed_count of "0".
        if(arrayList.size()>0){
            presets.put("application_size",String.valueOf(arrayList.size()));
        }else{
            presets.put("application_size","0");
        }
        if(blocked_count>0){
            presets.put("blocked_count",String.valueOf(blocked_count));
        }else{
            presets.put("blocked_count","0");
        }
        if(allowed_count>0){
            presets.put("allowed_count",String.valueOf(allowed_count));
        }else{
            presets.put("allowed_count","0");
        }
        if(total_count>0){
            presets.put("total_count",String.valueOf(total_count));
        }else{
            presets.put("total_count","0");
        }
        if(is_blockable>0){
            presets.put("is_blockable", String.valueOf(is_blockable));
        }else{
            presets.put("is_blockable","0");
        }

        if(trackersCount>0){
            presets.put("trackersCount",String.valueOf(trackersCount));
        }else{
            presets.put("trackersCount", "0");
        }

        if(attacksCount>0){
            presets.put("attacksCount",String.valueOf(attacksCount));
        }else{
            presets.put("attacksCount","0");
        }
    }



    /**
     * Records today's blocking summary as a history row, then fills zero rows for skipped days
     * between the last two history dates. Rows are stamped with arrivalTimeStamp when
     * comingFromDetachService is true, or with yesterday at 23:59:59 otherwise.
     */
    public static void InitiateUpdateAccessTableHistoryRecords(final Context context, boolean comingFromDetachService, long arrivalTimeStamp) {

        final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        databaseHelper.clearAccessTableHistory(5); //always clear older 5 entries

        Cursor tempCursor = null;
        Cursor dbCursor = null;

        try {
            dbCursor = databaseHelper.getAccessCompleteRecordsWithReceivedCount();
            int columnBlockCount = dbCursor.getColumnIndex("block_count");
            int appsBlocked = 0, trackersBlocked = 0;
            // appsBlocked counts rows with a positive block count, and trackersBlocked sums those
            // counts, like trackersCount and attacksCount in fetchStats.
            while (dbCursor.moveToNext()) {
                if (dbCursor.getInt(columnBlockCount) > 0) {
                    appsBlocked++;
                    trackersBlocked += dbCursor.getInt(columnBlockCount);
                }
            }


            if(comingFromDetachService) {
                databaseHelper.updateAccessTableHistory(appsBlocked, trackersBlocked, arrivalTimeStamp);

            }
            else {
                //get yesterday date
                Calendar yesterdayCalender = Calendar.getInstance();
                // Lenient Calendar turns day zero of the year into December 31 of the previous
                // year.
                yesterdayCalender.set(Calendar.DAY_OF_YEAR, yesterdayCalender.get(Calendar.DAY_OF_YEAR) - 1);
                yesterdayCalender.set(Calendar.HOUR_OF_DAY, 23);
                yesterdayCalender.set(Calendar.MINUTE, 59);
                yesterdayCalender.set(Calendar.SECOND, 59);
                databaseHelper.updateAccessTableHistory(appsBlocked, trackersBlocked, yesterdayCalender.getTimeInMillis());
            }



            tempCursor = databaseHelper.getCompleteAccessTableHistory();
            long numRows = databaseHelper.getCompleteAccessTableHistoryCount();

            // An empty history returns here, and the finally block still closes both cursors.
            if (tempCursor == null || numRows <=0) {
                return;
            }

            DateFormat dayFormatter = new SimpleDateFormat("d", Locale.getDefault());
            Calendar c_first = Calendar.getInstance();
            Calendar c_second = Calendar.getInstance();
            Date currentDate = null;
            Date previousDate = null;

            // we just fetch last two dates.
            if (comingFromDetachService) {
                if (tempCursor.moveToLast()) {
                    long value = tempCursor.getLong(tempCursor.getColumnIndex("summary_for_date"));
                    currentDate = new Date(value);
                    c_first.setTime(currentDate);
                }
            } else {
                // Needs at least three rows. With fewer, both calendars stay at now, the two days
                // match and nothing is filled.
                if (numRows - 2 > 0) {
                    int rowBeforeLast = 0;
                    // toIntExact throws ArithmeticException if the count exceeds int range. The
                    // plain cast on older versions would wrap instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        rowBeforeLast = Math.toIntExact(numRows);
                    else
                        rowBeforeLast = (int) numRows;
                    tempCursor.moveToPosition(rowBeforeLast - 2); // go to row before last
                    long value = tempCursor.getLong(tempCursor.getColumnIndex("summary_for_date"));
                    previousDate = new Date(value);
                    c_first.setTime(previousDate);
                    if (tempCursor.moveToLast()) {
                        long value_current = tempCursor.getLong(tempCursor.getColumnIndex("summary_for_date"));
                        currentDate = new Date(value_current);
                        c_second.setTime(currentDate);
                    }
                }
            }

            // Only the day of the month is compared, so a gap across a month boundary is not
            // detected. For example, day 30 and then day 2 gives no fill.
            int dayFirst = Integer.valueOf(dayFormatter.format(c_first.getTime()));
            int daySecond = Integer.valueOf(dayFormatter.format(c_second.getTime()));

            // Example: days 10 and 14 give a difference of 4, so rows for days 11, 12 and 13 are
            // added with zero counts. Inside this branch the difference is at least 2, so
            // removePreviousDayTableData always runs.
            if (dayFirst + 1 < daySecond) {//Update empty values
                int difference = daySecond - dayFirst;

                if (difference > 1) {
                    DatabaseHelper.getInstance(context).removePreviousDayTableData();
                }

                int daysToMissingInEntries = difference - 1;

                for (int i = 0; i < daysToMissingInEntries; i++) {
                    // Each filler row keeps the time of day of the starting row and moves forward
                    // one day at a time.
                    c_first.add(Calendar.DAY_OF_MONTH, 1);
                    databaseHelper.updateAccessTableHistory(0, 0, c_first.getTimeInMillis());
                }
                databaseHelper.clearAccessTableHistory(6);
            }
        } finally {
            if (tempCursor != null)
                tempCursor.close();
            if (dbCursor != null)
                dbCursor.close();
        }
    }



    /**
     * True only when blockerEnabled and both pre-conditions are set. Each flag defaults to false
     * when absent.
     */
    public static boolean isMaxConditionsEnabled(Context context, SharedPreferences sharedPref) {
        return sharedPref.getBoolean("blockerEnabled", false) && isMaxPreConditionsEnabled(sharedPref);
    }

    public static boolean isMaxPreConditionsEnabled(SharedPreferences sharedPref) {
        // Both GLOBAL_BLOCK_INTERNET and MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM must be true.
        return sharedPref.getBoolean("GLOBAL_BLOCK_INTERNET", false) && sharedPref.getBoolean("MARK_ALL_SYSTEM_APPS_AS_NON_SYSTEM", false);
    }


}
