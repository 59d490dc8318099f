/*
 * Pairs one protocol name with its message, both as strings.
 */
package com.dorrotro.android.client.appsdk.jsonapi;

public class ProtocolMessage {
    public String protocol;
    public String protocolMessage;
}
