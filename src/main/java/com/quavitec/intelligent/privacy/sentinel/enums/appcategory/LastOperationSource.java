/*
 * Five constants with no fields or methods; RunAppProfile is ordinal 0.
 */
package com.quavitec.intelligent.privacy.sentinel.enums.appcategory;

public enum LastOperationSource {
    RunAppProfile, WhitelistApp, MonitorApp, MarkAll, UnMarkAll;
}
