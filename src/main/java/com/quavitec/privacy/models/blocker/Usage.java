package com.quavitec.privacy.models.blocker;

/**
 * Bytes sent and received on one connection, added to its access row by
 * DatabaseHelper.updateUsage.
 */
public class Usage {
    public int Uid;
    public int Version;
    public int Protocol;
    public String DAddr;
    public int DPort;
    public long Sent;
    public long Received;
}
