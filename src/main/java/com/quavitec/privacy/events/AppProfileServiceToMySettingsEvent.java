package com.quavitec.privacy.events;

/**
 * EventBus message from AppProfileJobIntentService to the settings screen; the text is shown to
 * the user.
 */
public class AppProfileServiceToMySettingsEvent {
    public final String message;

    public AppProfileServiceToMySettingsEvent(String message) {
        this.message = message;
    }
}
