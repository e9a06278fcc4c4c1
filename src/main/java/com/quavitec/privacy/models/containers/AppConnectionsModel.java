package com.quavitec.privacy.models.containers;

/**
 * One destination an app connected to, read from an access row. urlCount and attemptsBlocked
 * add up rows of the same destination when connections are grouped by category.
 */
public class AppConnectionsModel {
    public String daddr;
    public long time;
    public int allowed;
    public String uid;
    public int attemptsBlocked;
    public int urlCount;
}
