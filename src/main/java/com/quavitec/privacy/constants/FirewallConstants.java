package com.quavitec.privacy.constants;

/**
 * Fixed package lists used by the blocker, the data saver database and the share dialogs.
 */
public final class FirewallConstants {

    /**
     * Core system packages that keep calls, messages, push delivery and network checks working.
     * They are seeded as WHITELISTED_BY_APP into the data saver preferences, and the blocker lets
     * them through in filter mode unless the data saver mode is MAX.
     */
    public static final String[] PACKAGES_ALLOWED_TO_ACCESS_INTERNET_ALL_TIMES = {
            "com.android.phone",
            "com.android.providers.telephony",
            "com.android.mms.service",
            "com.android.networkstack",
            "com.google.android.networkstack",
            "com.android.captiveportallogin",
            "com.google.android.captiveportallogin",
            "com.google.android.gms",
            "com.google.android.gsf"
    };

    /**
     * Apps offered as targets when the app link is shared.
     */
    public static final String[] PACKAGES_ALLOWED_TO_SHARE_YETI = {
            "com.whatsapp",
            "com.facebook.orca",
            "com.facebook.katana",
            "com.twitter.android",
            "org.telegram.messenger",
            "com.google.android.gm",
            "com.google.android.apps.messaging",
            "com.linkedin.android",
            "com.viber.voip",
            "com.skype.raider"
    };

    private FirewallConstants() {
    }
}
