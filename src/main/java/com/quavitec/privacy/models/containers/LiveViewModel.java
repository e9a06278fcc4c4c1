package com.quavitec.privacy.models.containers;

/**
 * One row of the live view: a destination contacted by an app (uid), when, and whether it was
 * allowed (1) or blocked (0).
 */
public class LiveViewModel {
    private int allowed;
    private String daddr;
    private long time;
    private int uid;

    public int getAllowed() {
        return allowed;
    }

    public void setAllowed(int allowed) {
        this.allowed = allowed;
    }

    public String getDaddr() {
        return daddr;
    }

    public void setDaddr(String daddr) {
        this.daddr = daddr;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }
}
