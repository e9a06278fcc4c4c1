package com.quavitec.privacy.events;

/**
 * EventBus message from the VIP slots page to the app list page: the slot (vipSlotId 1 to 6) the
 * user is about to fill.
 */
public class VipParentFragmentToVipChildFragmentEvent {
    public final int vipSlotId;

    public VipParentFragmentToVipChildFragmentEvent(int vipSlotId) {
        this.vipSlotId = vipSlotId;
    }
}
