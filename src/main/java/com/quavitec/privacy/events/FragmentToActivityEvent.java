package com.quavitec.privacy.events;

/**
 * EventBus message from a fragment to its activity, e.g. "rulesUpdatedForManageSecurityTab".
 */
public class FragmentToActivityEvent {
    public final String message;

    public FragmentToActivityEvent(String message) {
        this.message = message;
    }
}
