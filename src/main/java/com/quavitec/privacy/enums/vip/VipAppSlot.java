package com.quavitec.privacy.enums.vip;

/**
 * The six VIP slots seeded into the DataSaver database. Each empty slot carries a placeholder
 * package name that matches no installed app, and its name (toString) as the app name.
 */
public enum VipAppSlot {
    SLOT_1("vip.slot.one"),
    SLOT_2("vip.slot.two"),
    SLOT_3("vip.slot.three"),
    SLOT_4("vip.slot.four"),
    SLOT_5("vip.slot.five"),
    SLOT_6("vip.slot.six");

    private final String packageName;

    VipAppSlot(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() {
        return packageName;
    }
}
