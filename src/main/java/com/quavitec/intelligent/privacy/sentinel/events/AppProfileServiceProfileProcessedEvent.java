package com.quavitec.intelligent.privacy.sentinel.events;

/**
 * Posted by the profile job for each package it applied a rule to; text is the progress line to show.
 */
public class AppProfileServiceProfileProcessedEvent {
    public final String message;
    public final String text;

    public AppProfileServiceProfileProcessedEvent(String message, String text) {
        this.message = message;
        this.text = text;
    }
}
