/*
 * Holds the list of app entries and the version string; with no setters, the public fields are
 * written directly, and applications stays null, not empty, until something sets it.
 */
package com.quavitec.intelligent.privacy.sentinel.models.profile;

import java.util.List;

/**
 * The decrypted app profile definition: {"applications": [...], "profileVersion": "..."}.
 */
public class DecryptedProfileDefinition {
    public List<IndividualAppProfileDefinition> applications;
    public String profileVersion;

    public List<IndividualAppProfileDefinition> getApplications() {
        return applications;
    }

    public String getProfileVersion() {
        return profileVersion;
    }
}
