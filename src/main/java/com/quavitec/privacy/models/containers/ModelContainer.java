/*
 * Groups tracker totals and an active-app count with lists of access models and shared
 * connections; both lists stay null until assigned.
 */
package com.quavitec.privacy.models.containers;

import com.quavitec.intelligent.privacy.sentinel.models.containers.SharedConnection;

import java.util.List;

public class ModelContainer {

    public int totalTrackers;
    public int blockedTrackers;
    public int allowedTrackers;
    public int activeApps;
    /**
     * Fully qualified so it holds the sentinel package's AccessModel, not the one in this package.
     */
    public List<com.quavitec.intelligent.privacy.sentinel.models.containers.AccessModel> applications;
    public List<SharedConnection> shared;



}
