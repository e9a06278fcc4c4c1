package com.quavitec.privacy.models.containers;

/**
 * One entry of the live view graph filter: an app, or a preset such as "Top 5 apps" whose
 * package name is its label.
 */
public class RMAppBasedGraphFilter {
    public final String packageName;
    public final String applicationName;

    public RMAppBasedGraphFilter(String packageName, String applicationName) {
        this.packageName = packageName;
        this.applicationName = applicationName;
    }
}
