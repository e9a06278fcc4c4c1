package com.quavitec.privacy.events;

import com.quavitec.privacy.enums.vip.VipFrame;

/**
 * EventBus message telling the VIP access screen which page to show; loadItems asks that page to
 * reload its list.
 */
public class VipNavigationEvent {
    private VipFrame vipFrame;
    private boolean loadItems;

    public VipFrame getVipFrame() {
        return vipFrame;
    }

    public void setVipFrame(VipFrame vipFrame) {
        this.vipFrame = vipFrame;
    }

    public boolean isLoadItems() {
        return loadItems;
    }

    public void setLoadItems(boolean loadItems) {
        this.loadItems = loadItems;
    }
}
