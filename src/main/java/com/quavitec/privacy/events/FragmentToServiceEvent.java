package com.quavitec.privacy.events;

/**
 * EventBus message from the screens to BlockerService. "UPDATE_MAP_IP_FILTERS" makes the blocker
 * rebuild its in-memory filter for hostName.
 */
public class FragmentToServiceEvent {
    public final String message;
    public final String hostName;

    public FragmentToServiceEvent(String message, String hostName) {
        this.message = message;
        this.hostName = hostName;
    }
}
