/*
 * Mutable record of one network access entry: an app uid and package, destination address and
 * port, protocol and version, a time string, int flags and counters for blocked, allowed, sent and
 * received traffic, and a country. Every field is public and also has a plain getter and setter
 * that read or write it with no checks, so both routes reach the same value.
 */
package com.quavitec.privacy.models.containers;

public class AccessModel {


    /**
     * Zero until set; the setter takes any int, including duplicates, so any uniqueness is up to
     * callers.
     */
    public int id;
    public int uid;
    public int version;
    public int protocol;
    /**
     * Destination address kept as text; it is null until set and its format is not checked.
     */
    public String daddr;
    public int dport;
    /**
     * Time is a string with no parsing here, so its format is whatever the writer supplies.
     */
    public String time;
    public int connections;
    public String packageName;
    /**
     * The flag fields blockflag, block, isblockable, customflag, protectionflag and allowed are
     * plain ints that default to 0, with no allowed range enforced.
     */
    public int blockflag;
    public int block;
    public int received;
    /**
     * Counters are only stored here, never incremented; arithmetic on them past Integer.MAX_VALUE
     * would wrap to a negative value.
     */
    public int blockcount;
    public int isblockable;
    public int customflag;
    public int allowed;
    public int sent;
    public int allowcount;

    public int protectionflag;
    public int receivedcount;

    /**
     * These counts are separate fields from allowcount and blockcount, and nothing here keeps them
     * consistent with those totals.
     */
    public int countOfAllowedInForeground;
    public int countOfBlockedInBackground;
    public int countOfAllowedInWhiteList;

    /**
     * Null until set.
     */
    public String country;

    /**
     * Accessors below mirror the public fields one to one, so a value set through either the
     * setter or the field is the value the other returns.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    public String getDaddr() {
        return daddr;
    }

    public void setDaddr(String daddr) {
        this.daddr = daddr;
    }

    public int getDport() {
        return dport;
    }

    public void setDport(int dport) {
        this.dport = dport;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getConnections() {
        return connections;
    }

    public void setConnections(int connections) {
        this.connections = connections;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getBlockflag() {
        return blockflag;
    }

    public void setBlockflag(int blockflag) {
        this.blockflag = blockflag;
    }

    public int getBlock() {
        return block;
    }

    public void setBlock(int block) {
        this.block = block;
    }

    public int getReceived() {
        return received;
    }

    public void setReceived(int received) {
        this.received = received;
    }

    public int getBlockcount() {
        return blockcount;
    }

    public void setBlockcount(int blockcount) {
        this.blockcount = blockcount;
    }

    public int getIsblockable() {
        return isblockable;
    }

    public void setIsblockable(int isblockable) {
        this.isblockable = isblockable;
    }

    public int getCustomflag() {
        return customflag;
    }

    public void setCustomflag(int customflag) {
        this.customflag = customflag;
    }

    public int getAllowed() {
        return allowed;
    }

    public void setAllowed(int allowed) {
        this.allowed = allowed;
    }

    public int getSent() {
        return sent;
    }

    public void setSent(int sent) {
        this.sent = sent;
    }

    public int getAllowcount() {
        return allowcount;
    }

    public void setAllowcount(int allowcount) {
        this.allowcount = allowcount;
    }

    public int getProtectionflag() {
        return protectionflag;
    }

    public void setProtectionflag(int protectionflag) {
        this.protectionflag = protectionflag;
    }

    public int getReceivedcount() {
        return receivedcount;
    }

    public void setReceivedcount(int receivedcount) {
        this.receivedcount = receivedcount;
    }

    public int getCountOfAllowedInForeground() {
        return countOfAllowedInForeground;
    }

    public void setCountOfAllowedInForeground(int countOfAllowedInForeground) {
        this.countOfAllowedInForeground = countOfAllowedInForeground;
    }

    public int getCountOfBlockedInBackground() {
        return countOfBlockedInBackground;
    }

    public void setCountOfBlockedInBackground(int countOfBlockedInBackground) {
        this.countOfBlockedInBackground = countOfBlockedInBackground;
    }

    public int getCountOfAllowedInWhiteList() {
        return countOfAllowedInWhiteList;
    }

    public void setCountOfAllowedInWhiteList(int countOfAllowedInWhiteList) {
        this.countOfAllowedInWhiteList = countOfAllowedInWhiteList;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
