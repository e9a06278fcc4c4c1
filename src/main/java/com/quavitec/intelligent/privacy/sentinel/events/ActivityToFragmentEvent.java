package com.quavitec.intelligent.privacy.sentinel.events;

/**
 * EventBus message from an activity to its fragments, with the tab or list position it concerns.
 */
public class ActivityToFragmentEvent {
    public final String message;
    public final int position;

    public ActivityToFragmentEvent(String message, int position) {
        this.message = message;
        this.position = position;
    }
}
