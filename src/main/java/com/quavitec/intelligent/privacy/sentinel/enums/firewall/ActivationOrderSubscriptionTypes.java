package com.quavitec.intelligent.privacy.sentinel.enums.firewall;

/**
 * Subscription type sent by the activation server (by constant name). The title is the value kept
 * in the "SubscriptionType" preference.
 */
public enum ActivationOrderSubscriptionTypes {
    DEVICE_LIFETIME("Device lifetime"),
    MONTHLY("Monthly"),
    YEARLY("Yearly");

    public String subscriptionTitle;

    ActivationOrderSubscriptionTypes(String subscriptionTitle) {
        this.subscriptionTitle = subscriptionTitle;
    }

    public String getSubscriptionTitle() {
        return subscriptionTitle;
    }
}
