package com.quavitec.intelligent.privacy.sentinel.enums.sentinel;

/**
 * Kind of UI event the sentry records for an offender app; the event text is what the live view
 * detail shows after the type name.
 */
public enum UIEventType {
    DRAW_OVER_FOREGROUND_APP("Drew a window over the app in use");

    public String event;

    UIEventType(String event) {
        this.event = event;
    }

    public String getEvent() {
        return event;
    }
}
