package com.quavitec.privacy.events;

/**
 * EventBus message from the firewall services to the screens, e.g. "refreshTabsIfAlive".
 */
public class FirewallServiceToUIControllersEvent {
    public final String message;

    public FirewallServiceToUIControllersEvent(String message) {
        this.message = message;
    }
}
