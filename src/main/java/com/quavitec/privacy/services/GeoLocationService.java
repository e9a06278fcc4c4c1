/*
 * Fills in country names for domains in an access table using the GeoLite2-Country database
 * bundled in assets. The table is "access" unless the intent's "table" extra overrides it.
 * onHandleIntent sets the static isServiceRunning flag and picks a lookup path by SDK level. On
 * Android N and later, each domain name is resolved and passed to a GeoIP2 DatabaseReader. Earlier
 * versions use IP addresses stored in the database with the lower-level Reader and take the
 * English name from the raw JSON. Both paths write the country to the chosen table and to
 * "accessactivity". In their finally blocks they record an update time, post a SUCCESS event and
 * clear the running flag.
 */
package com.quavitec.privacy.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.preference.PreferenceManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.maxmind.db.NoCache;
import com.maxmind.db.Reader;
import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.exception.AddressNotFoundException;
import com.maxmind.geoip2.exception.GeoIp2Exception;
import com.maxmind.geoip2.model.CountryResponse;
import com.maxmind.geoip2.record.AbstractNamedRecord;
import com.quavitec.privacy.events.ServiceToFragmentEvent;
import com.quavitec.privacy.helpers.database.DatabaseHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class GeoLocationService extends IntentService {

    /**
     * This default is replaced when the intent carries a "table" extra.
     */
    public String tableName = "access";
    public String tableAccessActivty = "accessactivity";
    /**
     * Set true when handling starts and set false in the finally block of either lookup path, so
     * other code can tell that a lookup is in progress.
     */
    public static boolean isServiceRunning;

    public GeoLocationService(){
        super("Geo Location Service");
    }

    /**
     * This path is only called after the SDK check in onHandleIntent.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    private void fetchDomainCountryDetails(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        Set<String> dName = DatabaseHelper.getInstance(context).getAccessByBlockFlagAndEmptyCountry(tableName, true, 1);

        try {
            InputStream inputStream = getAssets().open("GeoLite2-Country.mmdb");
            DatabaseReader databaseReader = new DatabaseReader.Builder(inputStream).build();
            for (String host : dName) {
                try {
                    // For a host name, getByName performs a DNS lookup on the IntentService worker
                    // thread.
                    InetAddress ipAddress = InetAddress.getByName(host);
                    // Addresses missing from the database and hosts that don't resolve are skipped
                    // silently. Any other GeoIP2 error leaves the loop and ends the whole pass
                    // through the outer catch.
                    CountryResponse countryResponse = databaseReader.country(ipAddress);
                    AbstractNamedRecord countryInfo = countryResponse.getCountry();
                    String countryName = countryInfo.getName();
                    // An empty country name leaves both tables unchanged for that host.
                    if(!TextUtils.isEmpty(countryName)) {
                        DatabaseHelper.getInstance(context).updateDomainCountryInAccess(tableName, host, countryName);
                        DatabaseHelper.getInstance(context).updateDomainCountryInAccess(tableAccessActivty, host, countryName);
                    }
                } catch (AddressNotFoundException e) {
                } catch (UnknownHostException e) {
                }
            }

            databaseReader.close();
        } catch (IOException | GeoIp2Exception e) {
            e.printStackTrace();
        }finally {
            // This block also runs after errors, so the timestamp and SUCCESS event are written
            // even for a failed pass. The "hh:mm a" pattern gives values such as "03:07 PM".
            String updateTime = new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(new Date());
            sharedPreferences.edit().putString("geolocation_last_updated_time", updateTime).apply();
            EventBus.getDefault().post(new ServiceToFragmentEvent("SUCCESS"));
            isServiceRunning = false;

            stopSelf();
        }
    }

    private void fetchDomainCountryDetailsM(Context context) {
        Set<String> dName = DatabaseHelper.getInstance(context).getAccessByBlockFlagAndEmptyCountry(tableName, true, 1);

        ArrayList<String> ipAddresses = new ArrayList<>();
        HashMap<String, List<String>> ipToDomainHashMap = new HashMap<>();
        for(String dom : dName){
            // A domain with no stored IP address gets no lookup.
            String ipStr = DatabaseHelper.getInstance(context).getIPAddressFromQName(dom);
            if(ipStr != null) {
                ipAddresses.add(ipStr);
                if (ipToDomainHashMap.get(ipStr) == null) {
                    List<String> domArr = new ArrayList<>();
                    domArr.add(dom);
                    ipToDomainHashMap.put(ipStr, domArr);
                } else {
                    List <String> domArr = ipToDomainHashMap.get(ipStr);
                    if(domArr != null) {
                        domArr.add(dom);
                        ipToDomainHashMap.put(ipStr, domArr);
                    }
                }
            }
        }

        AssetManager assetManager = getAssets();

        try {
            InputStream inputStream = assetManager.open("GeoLite2-Country.mmdb");
            // Without a cache, records are decoded on every lookup.
            Reader databaseReader = new Reader(inputStream, NoCache.getInstance());
            for (String ipAddr : ipAddresses) {
                try {
                    // Given a literal address, getByName only parses it and does not query DNS.
                    InetAddress ipAddress = InetAddress.getByName(ipAddr);
                    // The Reader returns the raw record tree, or null when the address is not in
                    // the database.
                    JsonNode objectNode = databaseReader.get(ipAddress);
                    String countryName;
                    if(objectNode != null) {
                        if(objectNode.get("country") != null && objectNode.get("country").get("names") != null){
                            // Only the English country name is used. Records without a country or
                            // without an "en" name are skipped.
                            JsonNode name = objectNode.get("country").get("names").get("en");
                            if (name != null) {
                                countryName = objectNode.get("country").get("names").get("en").textValue();
                                List<String> domArr = ipToDomainHashMap.get(ipAddr);
                                if(domArr != null) {
                                    for (String dom : domArr) {
                                        DatabaseHelper.getInstance(context).updateDomainCountryInAccess(tableName, dom, countryName);
                                        DatabaseHelper.getInstance(context).updateDomainCountryInAccess(tableAccessActivty, dom, countryName);
                                    }
                                }
                            }
                        }
                    }
                } catch (IOException | java.lang.SecurityException ignored) {
                }
            }
            databaseReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            // Same completion steps as the N and later path, including after an error.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            String updateTime = new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(new Date());
            sharedPreferences.edit().putString("geolocation_last_updated_time", updateTime).apply();
            EventBus.getDefault().post(new ServiceToFragmentEvent("SUCCESS"));

            isServiceRunning = false;
            stopSelf();
        }
    }

    @Override
    public void onHandleIntent(@Nullable Intent intent) {
        // A null intent returns without setting the running flag.
        if (intent == null) {
            return;
        }

        isServiceRunning = true;

        Context context = getApplicationContext();

        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            Object tableNameObject = bundle.get("table");
            if (tableNameObject != null) {
                // Any non-null "table" extra is used through its string form.
                tableName = tableNameObject.toString();
            }
        }

        // The SDK level chooses between the GeoIP2 reader path and the raw-reader path with stored
        // IP addresses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            GeoLocationService.this.fetchDomainCountryDetails(context);

        }else{
            GeoLocationService.this.fetchDomainCountryDetailsM(context);
        }
    }
}
