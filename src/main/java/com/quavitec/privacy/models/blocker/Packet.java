package com.quavitec.privacy.models.blocker;

/**
 * One new connection as the native engine hands it to BlockerService.isAddressAllowed. The engine
 * creates a fresh object per call and fills time (epoch ms), version, protocol, flags, saddr,
 * sport, daddr, dport, uid (-1 if unknown) and data; the service fills the rest before the log
 * handler stores it.
 */
public class Packet {
    public long time;
    public int version;
    public int protocol;
    public String flags;
    public String saddr;
    public int sport;
    public String daddr;
    public int dport;
    public String dname;
    public int uid;
    public String data;
    public boolean allowed;

    /**
     * Set when the app's own "APP_BLOCK_INTERNET_<uid>" flag is on.
     */
    public boolean appBlocked;
    public String packageName;

    /**
     * 1 when the destination is a tracker the chosen protection level lets through.
     */
    public int isBlockable;

    /**
     * Protection level applied: 10 standard, 8 advanced, 0 none, -1 unknown.
     */
    public int protectionFlagValue;

    /**
     * Data saver classification; exactly one of the three is 1 for a logged connection.
     */
    public int countOfAllowedInWhiteList;
    public int countOfAllowedInForeground;
    public int countOfBlockedInBackground;

    public Packet() {
    }
}
