/*
 * Pairs a package name with the time it was last used and orders instances by that time. The time
 * is compared as a raw long.
 */
package com.quavitec.intelligent.privacy.sentinel.models.profile;

import androidx.annotation.NonNull;

public class RecentAppUsageStats implements Comparable<RecentAppUsageStats> {

    public String packageName;
    public long lastTimeUsed;

    public RecentAppUsageStats(String packageName, long lastTimeUsed) {
        this.packageName = packageName;
        this.lastTimeUsed = lastTimeUsed;
    }

    public long getLastTimeUsed() {
        return lastTimeUsed;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setLastTimeUsed(long lastTimeUsed) {
        this.lastTimeUsed = lastTimeUsed;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    @NonNull
    @Override
    public String toString() {
        return "Item{" + "packageName='" + packageName + '\'' + ", lastTimeUsed=" + lastTimeUsed + '}';
    }

    /**
     * Orders by lastTimeUsed ascending: 100 against 200 gives a negative result, so sorting puts
     * the oldest use first. Long.compare avoids the overflow that subtracting two longs could
     * cause.
     */
    @Override
    public int compareTo(RecentAppUsageStats another) {

        return Long.compare(this.getLastTimeUsed(), another.getLastTimeUsed());

    }
}
