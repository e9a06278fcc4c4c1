package com.quavitec.privacy.events;

/**
 * EventBus message from FirewallJobIntentService to the system apps screen, e.g.
 * "markedAllSystemAsNonSystem".
 */
public class FirewallJobServiceToSystemAppsFragmentEvent {
    public final String message;

    public FirewallJobServiceToSystemAppsFragmentEvent(String message) {
        this.message = message;
    }
}
