package com.dorrotro.android.client.appsdk.jsonapi;

import java.util.List;

/**
 * The message AppSDK2 exchanges with the RP server (URL-safe Base64 of this JSON).
 */
public class Message {
    public enum OperationID {
        INIT_REG, INIT_AUTH, INIT_OOB_REG, INIT_OOB_AUTH,
        FINISH_REG, FINISH_AUTH, FINISH_OOB_REG, FINISH_OOB_AUTH,
        DELETE_REG
    }

    /**
     * Server part: data the server gets back unchanged, and an operation it asks for next.
     */
    public static class Server {
        public String nnlData;
        public String newOperation;
        public String protocolMessage;
    }

    public String version;
    public String operation;
    public String protocol;
    public String protocolMessage;
    public String oobData;
    public Sdk sdk;
    public Device device;
    public Server server;
    public Notify notify;
    public List<ProtocolMessage> protocolMessages;

    public void copy(Message m) {
        version = m.version;
        operation = m.operation;
        protocol = m.protocol;
        protocolMessage = m.protocolMessage;
        oobData = m.oobData;
        sdk = m.sdk;
        device = m.device;
        server = m.server;
        notify = m.notify;
        protocolMessages = m.protocolMessages;
    }
}
