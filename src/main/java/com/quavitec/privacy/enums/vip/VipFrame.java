package com.quavitec.privacy.enums.vip;

/**
 * Pages of the VIP access screen. PARENT shows the slots, CHILD the apps to choose from;
 * RELOAD_CHILD asks the child page to reload its list.
 */
public enum VipFrame {
    PARENT,
    CHILD,
    RELOAD_CHILD
}
