package com.quavitec.privacy.events;

/**
 * EventBus message from AppProfileJobIntentService to the screens: "applyingProfileStarted",
 * "applyingProfileCompleted" or "applyingProfileResultsReady".
 */
public class AppProfileServiceToUIControllersEvent {
    public final String message;

    public AppProfileServiceToUIControllersEvent(String message) {
        this.message = message;
    }
}
