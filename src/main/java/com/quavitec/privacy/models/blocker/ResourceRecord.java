package com.quavitec.privacy.models.blocker;

/**
 * One DNS answer record as the native engine hands it to BlockerService.dnsResolved. Resource is
 * the answer address in the same text form as Packet.daddr, since the dns table is matched on it.
 */
public class ResourceRecord {
    public long Time;
    public String QName;
    public String AName;
    public String Resource;
    public int TTL;

    public ResourceRecord() {
    }
}
