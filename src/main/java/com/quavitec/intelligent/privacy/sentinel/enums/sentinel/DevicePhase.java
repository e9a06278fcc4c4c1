package com.quavitec.intelligent.privacy.sentinel.enums.sentinel;

/**
 * Licence phase of the device as sent by the activation server (by constant name). The key is the
 * value kept in the "devicePhase" preference.
 */
public enum DevicePhase {
    TRIAL("trial"),
    FREEMIUM("freemium");

    public String key;

    DevicePhase(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
