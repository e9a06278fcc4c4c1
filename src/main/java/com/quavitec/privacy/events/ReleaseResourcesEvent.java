package com.quavitec.privacy.events;

/**
 * EventBus message asking the blocker and the home screen to release what they hold, e.g.
 * "gotohometabtoreleaseuires".
 */
public class ReleaseResourcesEvent {
    public final String message;

    public ReleaseResourcesEvent(String message) {
        this.message = message;
    }
}
