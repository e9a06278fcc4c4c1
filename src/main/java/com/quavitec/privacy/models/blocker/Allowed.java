package com.quavitec.privacy.models.blocker;

public class Allowed {



    /**
     * IP Address for TCP/IP
     */
    public String raddr;

    /**
     * Port for TCP/IP
     */
    public int rport;

    /**
     * This is Default Constructor
     */
    public Allowed() {
        raddr = null;
        rport = 0;
    }

    /**
     *
     * @param raddr is Ip address for allocation
     * @param rport is port number to set for allocation
     */
    public Allowed(String raddr, int rport) {
        this.raddr = raddr;
        this.rport = rport;
    }

    @Override
    public String toString() {
        return "Allowed{" +
                "raddr='" + raddr + '\'' +
                ", rport=" + rport +
                '}';
    }
}
