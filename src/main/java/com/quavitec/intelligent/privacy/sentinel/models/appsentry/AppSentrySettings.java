package com.quavitec.intelligent.privacy.sentinel.models.appsentry;

import com.google.gson.annotations.Expose;

/**
 * AppSentry settings kept as JSON in the default preferences under "settings". Readers and writers
 * use only @Expose fields.
 */
public class AppSentrySettings {
    /**
     * When the suspicious-app scan last ran; 0 means it has to run again.
     */
    @Expose
    public long suspectedAppUpdateTimestamp;

    public long getSuspectedAppUpdateTimestamp() {
        return suspectedAppUpdateTimestamp;
    }

    public void setSuspectedAppUpdateTimestamp(long suspectedAppUpdateTimestamp) {
        this.suspectedAppUpdateTimestamp = suspectedAppUpdateTimestamp;
    }
}
