package com.quavitec.privacy.enums.vip;

/**
 * State of one VIP slot: an app has been chosen for it, or it is still empty.
 */
public enum VipSlotStatus {
    Filled,
    Not_Filled
}
