/*
 * Turns encrypted profile definitions into JSON strings and into rows of the profile database.
 * Each input is a JSON object whose "data" field holds Base64 ciphertext. The two convert methods
 * decrypt that field with this class's AES/CBC decrypt; the two database initializers use
 * RMUtil.decrypt and then parse the result with Gson. At install time, one version meta row, one
 * rule per distinct application and one zeroed apply-results row are created. On
 * re-initialization, the first meta row is updated and all rules are replaced in a single
 * transaction. JSON and SQL errors are printed and swallowed.
 */
package com.quavitec.intelligent.privacy.sentinel.helpers.profile;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.quavitec.intelligent.privacy.sentinel.R;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.OverallProfileStatus;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileImageSourceType;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileRuleStatus;
import com.quavitec.intelligent.privacy.sentinel.enums.profile.ProfileUser;
import com.quavitec.intelligent.privacy.sentinel.helpers.database.AppProfileDatabaseHelper;
import com.quavitec.intelligent.privacy.sentinel.helpers.resource.JSONResourceReader;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileApplyResults;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileRule;
import com.quavitec.intelligent.privacy.sentinel.models.profile.AppProfileVersionMeta;
import com.quavitec.intelligent.privacy.sentinel.models.profile.DecryptedProfileDefinition;
import com.quavitec.intelligent.privacy.sentinel.models.profile.IndividualAppProfileDefinition;
import com.quavitec.intelligent.privacy.sentinel.serializers.DecryptedProfileDefinitionSerializer;
import com.quavitec.intelligent.privacy.sentinel.serializers.IndividualAppProfileDefinitionSerializer;
import com.quavitec.intelligent.privacy.sentinel.utils.blanket.RedMorphBase64;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Callable;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileHelper {
    public static final String ALGORITHM = "AES";
    public static final String AES_CBC_NO_PADDING = "AES/CBC/NoPadding";
    public static final byte[] keyValue =
            new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    public static final byte[] ivValue =
            new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
    /**
     * Fixed IV and key specs, built once at class load and shared by every decrypt call.
     */
    public static final IvParameterSpec ivspec = new IvParameterSpec(ivValue);
    public static final SecretKeySpec keyspec = new SecretKeySpec(keyValue, ALGORITHM);

    /**
     * Decrypts the "data" field and renames its first top-level key to resolvedDomains, returning
     * compact JSON text or null on a JSONException.
     */
    public static String convertDnsJsonToString(JSONObject jsonObject) {
        String jsonString = null;
        //create resolved domains json string
        try {
            String applications = decrypt(jsonObject.getString("data"));
            //replace the text before the first ':' with the resolvedDomains key
            applications = applications.replace(applications.split(":")[0] + ":", "{\"resolvedDomains\":");
            // Reparsing both validates the rewritten text and lets toString emit it without extra
            // whitespace. If decrypt returned an empty string, this constructor throws a
            // JSONException and the method returns null.
            JSONObject newObj = new JSONObject(applications);
            jsonString = newObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonString;
    }

    /**
     * Same steps as convertDnsJsonToString, except the first top-level key becomes applications. A
     * JSONException yields null.
     */
    public static String convertProfileJsonToString(JSONObject jsonObject) {
        String jsonString = null;
        //create application json string
        try {
            //convert all applications from json to string
            String applications = decrypt(jsonObject.getString("data"));
            //replace the text before the first ':' with the applications key
            applications = applications.replace(applications.split(":")[0] + ":", "{\"applications\":");
            JSONObject newObj = new JSONObject(applications);
            jsonString = newObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonString;
    }

    /**
     * Returns the decrypted text with every run of whitespace, newlines included, collapsed to one
     * space; any caught crypto or encoding error yields an empty string.
     */
    public static String decrypt(String encryptedString) {
        String decryptedStr = "";
        try {
            Cipher cipher = Cipher.getInstance(AES_CBC_NO_PADDING);
            // With NoPadding, the decoded ciphertext length must be a multiple of the 16-byte AES
            // block. Otherwise doFinal throws IllegalBlockSizeException, which is caught below.
            cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
            byte[] decoded = RedMorphBase64.decode(encryptedString);
            byte[] originalBytes = cipher.doFinal(decoded);
            decryptedStr = new String(originalBytes, "UTF-8");
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidAlgorithmParameterException | InvalidKeyException | IllegalBlockSizeException | UnsupportedEncodingException | BadPaddingException e) {
            e.printStackTrace();
        }
        return decryptedStr.replaceAll("\\s+", " ");
    }

    /**
     * gets the default profile definition from the built in resource
     */
    public static void initializeProfileDatabaseAtAppInstallTime(Context context) {
        try {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.setPrettyPrinting();
            gsonBuilder.serializeNulls();
            gsonBuilder.registerTypeAdapter(DecryptedProfileDefinition.class, new DecryptedProfileDefinitionSerializer());
            gsonBuilder.registerTypeAdapter(IndividualAppProfileDefinition.class, new IndividualAppProfileDefinitionSerializer());
            Gson gson = gsonBuilder.create();

            //load from internal resource
            String json = new JSONResourceReader(context.getResources(), R.raw.app_profile_definition).getJson();
            JSONObject jsonObject = new JSONObject(json);
            String data = jsonObject.getString("data");
            // RMUtil.decrypt returns null on failure. Gson then returns null for a null string,
            // and the getApplications call below throws a NullPointerException, which this catch
            // does not handle.
            data = RMUtil.decrypt(data);
            DecryptedProfileDefinition decryptedProfileDefinition = gson.fromJson(data, DecryptedProfileDefinition.class);
            // Duplicates are removed before any row is written, so each distinct definition
            // produces exactly one rule.
            removeDuplicateProfiles(decryptedProfileDefinition.getApplications());

            //initialize profile version meta
            AppProfileVersionMeta appProfileVersionMeta = new AppProfileVersionMeta();
            // One timestamp is shared by the meta row and every rule, so all rows from this import
            // carry the same created date.
            Date now = Calendar.getInstance().getTime();
            appProfileVersionMeta.setCreatedDate(now);
            appProfileVersionMeta.setOverallProfileStatus(OverallProfileStatus.New);
            appProfileVersionMeta.setProfileImageSourceType(ProfileImageSourceType.Local);
            appProfileVersionMeta.setProfileVersion(decryptedProfileDefinition.getProfileVersion());
            // Each DAO is fetched through the shared helper. These inserts are not wrapped in a
            // transaction, so a failure partway through keeps the rows already created.
            AppProfileDatabaseHelper.getHelper(context).getAppProfileVersionMetaDao().create(appProfileVersionMeta);
            //initialize app rules
            Dao<AppProfileRule, Integer> appProfileRuleDao = AppProfileDatabaseHelper.getHelper(context).getAppProfileRuleDao();
            for (IndividualAppProfileDefinition individualAppProfileDefinition : decryptedProfileDefinition.getApplications()) {
                AppProfileRule appProfileRule = new AppProfileRule();
                appProfileRule.setPackageName(individualAppProfileDefinition.getPackageName());
                appProfileRule.setVersionName(individualAppProfileDefinition.getVersionName());
                appProfileRule.setMonitorSystemApp(individualAppProfileDefinition.getMonitorSystemApp());
                appProfileRule.setSentinelBlacklist(individualAppProfileDefinition.getSentinelBlacklist());
                appProfileRule.setBlockInternet(individualAppProfileDefinition.getBlockInternet());
                appProfileRule.setBackgroundDataAllow(individualAppProfileDefinition.getBackgroundDataAllow());
                appProfileRule.setProtectionLevel(individualAppProfileDefinition.getProtectionLevel());
                appProfileRule.setProfileRuleStatus(ProfileRuleStatus.New);
                appProfileRule.setCreatedDate(now);
                appProfileRule.setCreatedBy(ProfileUser.System);
                appProfileRuleDao.create(appProfileRule);
            }
            //initialize empty apply results
            Dao<AppProfileApplyResults, Integer> appProfileApplyResultsDao = AppProfileDatabaseHelper.getHelper(context).getAppProfileApplyResultsDao();
            // Starts every counter at zero so that a results row exists before any profile has
            // been applied.
            AppProfileApplyResults appProfileApplyResults = new AppProfileApplyResults();
            appProfileApplyResults.setBlockedInternetAppsCount(0);
            appProfileApplyResults.setBackgroundInternetAllowedAppsCount(0);
            appProfileApplyResults.setForegroundInternetAllowedAppsCount(0);
            appProfileApplyResults.setOverlaysBlockedAppsCount(0);
            appProfileApplyResults.setCreatedBy(ProfileUser.System);
            appProfileApplyResults.setCreatedDate(Calendar.getInstance().getTime());
            appProfileApplyResultsDao.create(appProfileApplyResults);
        } catch (SQLException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * loads from internal file or json resource to the profile database
     */
    public static void reInitializeProfileDatabaseWithNewProfile(Context context) {
        try {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.setPrettyPrinting();
            gsonBuilder.serializeNulls();
            gsonBuilder.registerTypeAdapter(DecryptedProfileDefinition.class, new DecryptedProfileDefinitionSerializer());
            gsonBuilder.registerTypeAdapter(IndividualAppProfileDefinition.class, new IndividualAppProfileDefinitionSerializer());
            Gson gson = gsonBuilder.create();

            JSONResourceReader jsonResourceReader;
            File jsonFile = new File(context.getFilesDir(), "downloaded_profile_definition.json");
            if (jsonFile.exists()) {
                jsonResourceReader = new JSONResourceReader(jsonFile);
            } else {
                jsonResourceReader = new JSONResourceReader(context.getResources(), R.raw.app_profile_definition);
            }
            String json = jsonResourceReader.getJson();
            JSONObject jsonObject = new JSONObject(json);
            String data = jsonObject.getString("data");
            data = RMUtil.decrypt(data);
            final DecryptedProfileDefinition decryptedProfileDefinition = gson.fromJson(data, DecryptedProfileDefinition.class);
            removeDuplicateProfiles(decryptedProfileDefinition.getApplications());

            final Date now = Calendar.getInstance().getTime();
            //update profile version meta
            Dao<AppProfileVersionMeta, Integer> appProfileVersionMetaDao = AppProfileDatabaseHelper.getHelper(context).getAppProfileVersionMetaDao();
            // Expects the meta row written at install time. queryForFirst returns null on an empty
            // table, and the setter on the next line would then throw a NullPointerException.
            AppProfileVersionMeta appProfileVersionMeta = appProfileVersionMetaDao.queryBuilder().queryForFirst();
            appProfileVersionMeta.setProfileVersion(decryptedProfileDefinition.getProfileVersion());
            appProfileVersionMeta.setUpdatedDate(Calendar.getInstance().getTime());
            appProfileVersionMeta.setOverallProfileStatus(OverallProfileStatus.New);
            // The source type records which input was read: Remote for the downloaded file, Local
            // for the bundled resource.
            if (jsonFile.exists()) {
                appProfileVersionMeta.setProfileImageSourceType(ProfileImageSourceType.Remote);
            } else {
                appProfileVersionMeta.setProfileImageSourceType(ProfileImageSourceType.Local);
            }
            // The meta update commits on its own, before the rule transaction. If that transaction
            // later fails, its rollback restores the old rules but not the old meta.
            appProfileVersionMetaDao.update(appProfileVersionMeta);

            //delete all existing rules
            final Dao<AppProfileRule, Integer> appProfileRuleDao = AppProfileDatabaseHelper.getHelper(context).getAppProfileRuleDao();
            // The delete and all inserts run in one transaction, so readers never see a
            // half-replaced rule set. ORMLite rethrows a failure inside call as an SQLException,
            // which the outer catch prints.
            TransactionManager.callInTransaction(appProfileRuleDao.getConnectionSource(), new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    DeleteBuilder<AppProfileRule, Integer> deleteBuilder = appProfileRuleDao.deleteBuilder();
                    // Matches every rule with an id above 0, so this clears the whole rule table
                    // before the new rules are inserted.
                    deleteBuilder.where().gt("id", 0);
                    deleteBuilder.delete();
                    //initialize app rules
                    for (IndividualAppProfileDefinition individualAppProfileDefinition : decryptedProfileDefinition.getApplications()) {
                        AppProfileRule appProfileRule = new AppProfileRule();
                        appProfileRule.setPackageName(individualAppProfileDefinition.getPackageName());
                        appProfileRule.setVersionName(individualAppProfileDefinition.getVersionName());
                        appProfileRule.setMonitorSystemApp(individualAppProfileDefinition.getMonitorSystemApp());
                        appProfileRule.setSentinelBlacklist(individualAppProfileDefinition.getSentinelBlacklist());
                        appProfileRule.setBlockInternet(individualAppProfileDefinition.getBlockInternet());
                        appProfileRule.setBackgroundDataAllow(individualAppProfileDefinition.getBackgroundDataAllow());
                        appProfileRule.setProtectionLevel(individualAppProfileDefinition.getProtectionLevel());
                        appProfileRule.setProfileRuleStatus(ProfileRuleStatus.New);
                        appProfileRule.setCreatedDate(now);
                        appProfileRule.setCreatedBy(ProfileUser.System);
                        appProfileRuleDao.create(appProfileRule);
                    }
                    return null;
                }
            });
        } catch (SQLException | JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deduplicates in place, keeping the first occurrence of each element in its original order as
     * judged by the element's equals and hashCode. For example, [A, B, A] becomes [A, B]. The list
     * must be modifiable, since it is cleared and refilled.
     */
    public static void removeDuplicateProfiles(List<IndividualAppProfileDefinition> individualAppProfileDefinitions) {
        LinkedHashSet individualAppProfileDefinitionsSet = new LinkedHashSet(individualAppProfileDefinitions);
        individualAppProfileDefinitions.clear();
        individualAppProfileDefinitions.addAll(individualAppProfileDefinitionsSet);
    }
}
