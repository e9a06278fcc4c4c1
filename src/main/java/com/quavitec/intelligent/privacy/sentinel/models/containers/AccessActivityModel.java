/*
 * Carries one access record as plain mutable fields: package and uid, allow and block values, a
 * time string, country, the daddr and dport pair, and version and protocol numbers. Every getter
 * and setter passes its value straight through with no validation, conversion or locking.
 */
package com.quavitec.intelligent.privacy.sentinel.models.containers;

public class AccessActivityModel {

    public int id;

    public String packageName;

    public int uid;

    /**
     * allowed, block and blockflag are plain ints; nothing here limits them to particular values.
     */
    public int allowed;

    public int block;

    public int blockflag;

    /**
     * time is kept as free text; no format is parsed or enforced.
     */
    public String time;

    public String country;

    public String daddr;

    public int dport;

    public int version;

    public int protocol;

    /**
     * getId and setId act on the same public id field, so direct field writes and setter calls are
     * interchangeable.
     */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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
}
