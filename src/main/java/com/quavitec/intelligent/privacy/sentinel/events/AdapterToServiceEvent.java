package com.quavitec.intelligent.privacy.sentinel.events;

/**
 * EventBus message from the UI or a helper to a service (and to screens showing sentinel stats).
 */
public class AdapterToServiceEvent {
    public final String message;
    public final String data;

    public AdapterToServiceEvent(String message, String data) {
        this.message = message;
        this.data = data;
    }
}
