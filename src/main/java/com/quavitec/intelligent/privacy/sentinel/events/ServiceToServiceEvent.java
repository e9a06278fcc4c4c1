package com.quavitec.intelligent.privacy.sentinel.events;

/**
 * EventBus message between services, e.g. "currentForegroundAppShareEvent" carrying the package
 * the sentinel saw in the foreground.
 */
public class ServiceToServiceEvent {
    public final String message;
    public final String currentForegroundApp;

    public ServiceToServiceEvent(String message, String currentForegroundApp) {
        this.message = message;
        this.currentForegroundApp = currentForegroundApp;
    }
}
