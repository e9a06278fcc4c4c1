/*
 * Stores one ORMLite row per UI event in offender_ui_loop_events: the acting package, the target
 * package, the event type, its outcome and the time. No columnName is given, so each column takes
 * its field's name, and renaming a field changes the schema.
 */
package com.quavitec.intelligent.privacy.sentinel.models.appsentry;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.Outcome;
import com.quavitec.intelligent.privacy.sentinel.enums.sentinel.UIEventType;

import java.util.Date;

/**
 * One sentry event: the offender app acted over the target app at the given time, with its outcome.
 */
@DatabaseTable(tableName = "offender_ui_loop_events")
public class OffenderUILoopEvents {
    /**
     * Assigned by the database on create; 0 until then.
     */
    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField
    public String offenderPackage;
    @DatabaseField
    public String targetPackage;
    @DatabaseField
    public UIEventType eventType;
    /**
     * Enums such as this Outcome are stored by constant name under ORMLite's default.
     */
    @DatabaseField
    public Outcome eventStatus;
    /**
     * Left null unless the creator sets it; nothing here records the current time.
     */
    @DatabaseField
    public Date time;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getOffenderPackage() {
        return offenderPackage;
    }

    public void setOffenderPackage(String offenderPackage) {
        this.offenderPackage = offenderPackage;
    }

    public String getTargetPackage() {
        return targetPackage;
    }

    public void setTargetPackage(String targetPackage) {
        this.targetPackage = targetPackage;
    }

    public UIEventType getEventType() {
        return eventType;
    }

    public void setEventType(UIEventType eventType) {
        this.eventType = eventType;
    }

    public Outcome getEventStatus() {
        return eventStatus;
    }

    public void setEventStatus(Outcome eventStatus) {
        this.eventStatus = eventStatus;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

}
