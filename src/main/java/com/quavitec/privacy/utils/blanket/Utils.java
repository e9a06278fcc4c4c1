package com.quavitec.privacy.utils.blanket;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.quavitec.intelligent.privacy.sentinel.enums.firewall.ActivationOrderSubscriptionTypes;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.DevicePhase;
import com.quavitec.privacy.helpers.resource.RMHelper;

/**
 * Licence state as stored by RMHelper.setDeviceActivationParameters from the activation server's
 * answer.
 */
public class Utils {

    /**
     * True only when the stored server answer says the device is valid, not in the freemium
     * phase, and holds a subscription: lifetime, or monthly/yearly with an end date still ahead.
     * Nothing stored (never validated) is not subscribed.
     */
    public static boolean isDeviceSubscribed(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean("Device_is_not_valid", true)) return false;
        if (DevicePhase.FREEMIUM.getKey().equals(prefs.getString("devicePhase", ""))) return false;
        String subscriptionType = prefs.getString("SubscriptionType", "");
        if (ActivationOrderSubscriptionTypes.DEVICE_LIFETIME.getSubscriptionTitle().equals(subscriptionType)) {
            return true;
        }
        if (ActivationOrderSubscriptionTypes.MONTHLY.getSubscriptionTitle().equals(subscriptionType)
                || ActivationOrderSubscriptionTypes.YEARLY.getSubscriptionTitle().equals(subscriptionType)) {
            long endDate = prefs.getLong("SubscriptionEndDate", 0L);
            return endDate != 0L && !RMHelper.isSubscriptionExpired(endDate);
        }
        return false;
    }
}
