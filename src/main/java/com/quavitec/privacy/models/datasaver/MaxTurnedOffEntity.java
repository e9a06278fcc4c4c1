package com.quavitec.privacy.models.datasaver;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Single flag row (id 1) telling that MAX mode was turned off; the home tabs show the stopping
 * pop-up once and clear it. The id is assigned, not generated, so createIfNotExists
 * with id 1 finds the seeded row.
 */
@DatabaseTable(tableName = "max_turned_off")
public class MaxTurnedOffEntity {
    @DatabaseField(id = true)
    public int id;
    @DatabaseField
    public boolean maxTurnedOff;

    public void setId(int id) {
        this.id = id;
    }

    public boolean isMaxTurnedOff() {
        return maxTurnedOff;
    }

    public void setMaxTurnedOff(boolean maxTurnedOff) {
        this.maxTurnedOff = maxTurnedOff;
    }
}
