/*
 * Holds a protocol, a destination port, a remote address and port, and a uid; toString joins them,
 * e.g. "protocol=6 port 80 to a/8080 uid 0".
 */
package com.quavitec.privacy.models.blocker;

public class Forward {


    public int protocol;
    public int dport;
    public int ruid;
    public String raddr;
    public int rport;


    public Forward() {

    }

    @Override
    public String toString() {
        String result = "protocol=" + protocol + " port " + dport + " to " + raddr + "/" + rport + " uid " + ruid;
        return result;
    }
}
