/*
 * Holds one access record with the same core fields as AccessActivityModel, plus flags and
 * counters for protection, custom handling, blocking and traffic. All fields are public and every
 * accessor passes its value straight through, with no validation, derived values or
 * synchronization. Any consistency between counters and flags must therefore be kept by whoever
 * fills the object.
 */
package com.quavitec.intelligent.privacy.sentinel.models.containers;

public class NewAccessModel {

    /**
     * Exposed as getId and setId rather than under its own name, so anything working by accessor
     * name sees "id" while anything reading fields sees newAccessModelid.
     */
    public int newAccessModelid;

    public String packageName;

    public int uid;

    public int allowed;

    public int block;

    public int blockflag;

    public String time;

    public String country;

    public String daddr;

    public int dport;

    public int version;

    public int protocol;

    /**
     * This flag and the later flag fields are stored as ints, and nothing here limits their range.
     */
    public int protectionflag;

    /**
     * These counters are plain ints that are only set here, never incremented; Java int arithmetic
     * on them wraps past Integer.MAX_VALUE instead of failing.
     */
    public int countOfAllowedInForeground;

    public int countOfAllowedInWhiteList;

    public int countOfBlockedInBackground;

    public int customflag;

    public int blockcount;

    public int isblockable;

    /**
     * sent and received are ints, so totals above Integer.MAX_VALUE cannot be held, and narrowing
     * a long into them silently truncates it.
     */
    public int sent;

    public int received;

    /**
     * connections, allowcount and receivedcount stand apart from the counters above; no setter
     * updates any other field.
     */
    public int connections;

    public int allowcount;

    public int receivedcount;

    /**
     * Reads newAccessModelid, the record's identifier, under the shorter accessor name.
     */
    public int getId() {
        return newAccessModelid;
    }

    public void setId(int id) {
        this.newAccessModelid = id;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getUid() {
        return uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public int getAllowed() {
        return allowed;
    }

    public void setAllowed(int allowed) {
        this.allowed = allowed;
    }

    public int getBlock() {
        return block;
    }

    public void setBlock(int block) {
        this.block = block;
    }

    public int getBlockflag() {
        return blockflag;
    }

    public void setBlockflag(int blockflag) {
        this.blockflag = blockflag;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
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

    public int getProtectionflag() {
        return protectionflag;
    }

    public void setProtectionflag(int protectionflag) {
        this.protectionflag = protectionflag;
    }

    public int getCountOfAllowedInForeground() {
        return countOfAllowedInForeground;
    }

    public void setCountOfAllowedInForeground(int countOfAllowedInForeground) {
        this.countOfAllowedInForeground = countOfAllowedInForeground;
    }

    public int getCountOfAllowedInWhiteList() {
        return countOfAllowedInWhiteList;
    }

    public void setCountOfAllowedInWhiteList(int countOfAllowedInWhiteList) {
        this.countOfAllowedInWhiteList = countOfAllowedInWhiteList;
    }

    public int getCountOfBlockedInBackground() {
        return countOfBlockedInBackground;
    }

    public void setCountOfBlockedInBackground(int countOfBlockedInBackground) {
        this.countOfBlockedInBackground = countOfBlockedInBackground;
    }

    public int getCustomflag() {
        return customflag;
    }

    public void setCustomflag(int customflag) {
        this.customflag = customflag;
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

    public int getSent() {
        return sent;
    }

    public void setSent(int sent) {
        this.sent = sent;
    }

    public int getReceived() {
        return received;
    }

    public void setReceived(int received) {
        this.received = received;
    }

    public int getConnections() {
        return connections;
    }

    public void setConnections(int connections) {
        this.connections = connections;
    }

    public int getAllowcount() {
        return allowcount;
    }

    public void setAllowcount(int allowcount) {
        this.allowcount = allowcount;
    }

    public int getReceivedcount() {
        return receivedcount;
    }

    public void setReceivedcount(int receivedcount) {
        this.receivedcount = receivedcount;
    }
}
