package com.quavitec.intelligent.privacy.sentinel.enums.sentinel;

import java.util.ArrayList;
import java.util.List;

/**
 * The engine that put an app in the sentry control center: it draws over other apps, or the
 * profile lists it as malicious.
 */
public enum AppSentryDetectionEngines {
    SYSTEM_ALERT_WINDOW,
    MARKED_MALICIOUS;

    public static List<AppSentryDetectionEngines> getAllEngines() {
        List<AppSentryDetectionEngines> engines = new ArrayList<>();
        for (AppSentryDetectionEngines engine : values()) {
            engines.add(engine);
        }
        return engines;
    }
}
