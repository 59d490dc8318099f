/*
 * Pairs a protocol version with the discovery info reported for it.
 */
package com.dorrotro.android.client.appsdk.jsonapi;

public class Protocol {
    public String protocolVersion;
    public DiscoveryInfo discoveryInfo;
}
