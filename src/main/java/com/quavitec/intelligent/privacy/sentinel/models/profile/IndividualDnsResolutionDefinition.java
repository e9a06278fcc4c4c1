package com.quavitec.intelligent.privacy.sentinel.models.profile;

/**
 * One entry of a DNS resolution definition: query name, answer name and resolved address.
 */
public class IndividualDnsResolutionDefinition {
    public String qname;
    public String aname;
    public String resource;

    public String getQname() {
        return qname;
    }

    public String getAname() {
        return aname;
    }

    public String getResource() {
        return resource;
    }
}
