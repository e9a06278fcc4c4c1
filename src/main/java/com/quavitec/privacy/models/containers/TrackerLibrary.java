/*
 * Groups several tracker domain lists, domain categories, a message and a Subscription into one
 * object.
 */
package com.quavitec.privacy.models.containers;

import androidx.annotation.NonNull;

import java.util.Arrays;

public class TrackerLibrary {

    public String message;

    public String[] analyticsLinks;
    public String[] lowProtection;
    public String[] custAnalytics;
    public String[] custBasicAnalytics;
    public DomainCategory[] category;
    public String[] malwarePhishingLinks;
    public Subscription subscription;

    @Override
    @NonNull
    public String toString() {
        // The message field appears under the label messageKey, each array goes through
        // Arrays.toString so a null array shows as null, and the subscription prints through its
        // own toString.
        return "TrackerLibrary{" +
                "messageKey='" + message + '\'' +
                ", analyticsLinks=" + Arrays.toString(analyticsLinks) +
                ", lowProtection=" + Arrays.toString(lowProtection) +
                ", custAnalytics=" + Arrays.toString(custAnalytics) +
                ", custBasicAnalytics=" + Arrays.toString(custBasicAnalytics) +
                ", category=" + Arrays.toString(category) +
                ", malwarePhishingLinks=" + Arrays.toString(malwarePhishingLinks) +
                ", subscription=" + subscription +
                '}';
    }
}
