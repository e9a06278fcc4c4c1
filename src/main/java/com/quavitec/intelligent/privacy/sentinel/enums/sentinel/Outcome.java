/*
 * Maps each rule outcome to a short event code and back, and builds small outcome lists for
 * grouping. findByEvent does the reverse lookup, and get only forwards to it.
 */
package com.quavitec.intelligent.privacy.sentinel.enums.sentinel;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Different types of rule based outcome
 */
public enum Outcome {

    QUARANTINED("QL"),
    BLOCKED("BL"),
    ALLOWED("AL"),
    UNINSTALLED("UNINSTALLED");

    public String event;

    Outcome(String event){
        this.event = event;
    }

    /**
     * Each call builds a new mutable list, ordered quarantined, blocked, uninstalled, allowed,
     * which is not the declaration order.
     */
    public static List<Outcome> allOutcomes(){
        List<Outcome> outcomes = new ArrayList<>();
        outcomes.add(QUARANTINED);
        outcomes.add(BLOCKED);
        outcomes.add(UNINSTALLED);
        outcomes.add(ALLOWED);
        return outcomes;
    }

    public static List<Outcome> allowedOutcomes(){
        List<Outcome> outcomes = new ArrayList<>();
        outcomes.add(ALLOWED);
        return outcomes;
    }

    public static List<Outcome> blockedOutcomes(){
        List<Outcome> outcomes = new ArrayList<>();
        outcomes.add(QUARANTINED);
        outcomes.add(BLOCKED);
        return outcomes;
    }

    /**
     * Null or empty input gives null. Otherwise the match is exact and case-sensitive, so "BL"
     * gives BLOCKED while "bl" or "BLOCKED" give null.
     */
    public static Outcome findByEvent(String event) {
        if (TextUtils.isEmpty(event))
            return null;

        for (Outcome targetOutcome : Outcome.values())
            if (targetOutcome.getEvent().equals(event))
                return targetOutcome;

        return null;
    }

    public static Outcome get(String event){
        return findByEvent(event);
    }

    public static List<Outcome> quarantinedOutcomes(){
        List<Outcome> outcomes = new ArrayList<>();
        outcomes.add(QUARANTINED);
        return outcomes;
    }

    public String getEvent() {
        return event;
    }
}
