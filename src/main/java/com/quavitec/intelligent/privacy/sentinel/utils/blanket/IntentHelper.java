package com.quavitec.intelligent.privacy.sentinel.utils.blanket;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands objects from one screen to the next in memory, by key. An entry stays until the same key
 * is set again, so a recreated screen still finds it.
 */
public class IntentHelper {
    private static final Map<String, Object> objects = new HashMap<>();

    public static synchronized void addObjectForKey(Object object, String key) {
        objects.put(key, object);
    }

    public static synchronized Object getObjectForKey(String key) {
        return objects.get(key);
    }
}
