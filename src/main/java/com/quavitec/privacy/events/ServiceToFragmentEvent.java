package com.quavitec.privacy.events;

/**
 * EventBus message from a service to the screens, e.g. "SUCCESS", "rebootrequiredforvpn" or
 * "checkTrialExpiredShowPopUp".
 */
public class ServiceToFragmentEvent {
    public final String message;

    public ServiceToFragmentEvent(String message) {
        this.message = message;
    }
}
