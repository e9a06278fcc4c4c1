/*
 * Holds the state of one overlay detection: which app is the offender, which is the target, the
 * detection engine, the event type and its outcome, plus two flags. Every accessor is synchronized
 * on the instance, so threads sharing one OverlayState get consistent single-field reads and
 * writes. The fields are also public, so only access through the accessors takes that lock.
 */
package com.quavitec.intelligent.privacy.sentinel.models.appsentry;

import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.AppSentryDetectionEngines;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.Outcome;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.UIEventType;

public class OverlayState {

    public boolean overlayDetectedForOffender;

    public boolean sentryWindowAlertShown;

    public String offender;

    public String target;

    public AppSentryDetectionEngines typeOfOverlay;

    public UIEventType eventType;

    public Outcome eventStatus;

    /**
     * Copies all seven fields one accessor at a time, and each call takes the source or
     * destination lock on its own, so the copy as a whole is not atomic and a concurrent writer
     * can leave a mix of old and new values. Both arguments must be non-null or an
     * IllegalArgumentException is thrown; the String and enum references are shared, not cloned.
     */
    public static void copyProperties(OverlayState source, OverlayState destination) {

        if (source == null || destination == null) {

            throw new IllegalArgumentException("source and destination cannot be null");
        }

        destination.setOverlayDetectedForOffender(source.isOverlayDetectedForOffender());
        destination.setOffender(source.getOffender());
        destination.setTarget(source.getTarget());
        destination.setSentryWindowAlertShown(source.isSentryWindowAlertShown());
        destination.setTypeOfOverlay(source.getTypeOfOverlay());
        destination.setEventType(source.getEventType());
        destination.setEventStatus(source.getEventStatus());
    }

    /**
     * Clears only the two flags under the lock; offender, target, overlay type, event type and
     * status keep their last values.
     */
    public synchronized void resetState() {

        overlayDetectedForOffender = false;
        sentryWindowAlertShown = false;
    }

    public synchronized boolean isOverlayDetectedForOffender() {

        return overlayDetectedForOffender;
    }

    public synchronized void setOverlayDetectedForOffender(boolean overlayDetectedForOffender) {

        this.overlayDetectedForOffender = overlayDetectedForOffender;
    }

    public synchronized boolean isSentryWindowAlertShown() {

        return sentryWindowAlertShown;
    }

    public synchronized void setSentryWindowAlertShown(boolean sentryWindowAlertShown) {

        this.sentryWindowAlertShown = sentryWindowAlertShown;
    }

    public synchronized String getOffender() {

        return offender;
    }

    public synchronized void setOffender(String offender) {

        this.offender = offender;
    }

    public synchronized String getTarget() {

        return target;
    }

    public synchronized void setTarget(String target) {

        this.target = target;
    }

    public synchronized AppSentryDetectionEngines getTypeOfOverlay() {

        return typeOfOverlay;
    }

    public synchronized void setTypeOfOverlay(AppSentryDetectionEngines typeOfOverlay) {

        this.typeOfOverlay = typeOfOverlay;
    }

    public synchronized UIEventType getEventType() {

        return eventType;
    }

    public synchronized void setEventType(UIEventType eventType) {

        this.eventType = eventType;
    }

    public synchronized Outcome getEventStatus() {

        return eventStatus;
    }

    public synchronized void setEventStatus(Outcome eventStatus) {

        this.eventStatus = eventStatus;
    }

    /**
     * Reads the fields directly without the lock, so output taken during a concurrent update may
     * combine values from before and after it.
     */
    @Override
    public String toString() {

        return "OverlayState{" +
                "overlayDetectedForOffender=" + overlayDetectedForOffender +
                ", sentryWindowAlertShown=" + sentryWindowAlertShown +
                ", offender='" + offender + '\'' +
                ", target='" + target + '\'' +
                ", typeOfOverlay=" + typeOfOverlay +
                ", eventType=" + eventType +
                ", eventStatus=" + eventStatus +
                '}';
    }
}
