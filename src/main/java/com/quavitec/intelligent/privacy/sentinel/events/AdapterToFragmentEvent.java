package com.quavitec.intelligent.privacy.sentinel.events;

/**
 * EventBus message from an adapter or receiver to a fragment or activity. value carries an optional
 * text such as the package name of "csAppUninstallEvent"; expandedGroup is the list group to keep
 * open on reload.
 */
public class AdapterToFragmentEvent {
    public final String message;
    public String value;
    public int expandedGroup;

    public AdapterToFragmentEvent(String message) {
        this.message = message;
    }

    public AdapterToFragmentEvent(String message, String value) {
        this.message = message;
        this.value = value;
    }
}
