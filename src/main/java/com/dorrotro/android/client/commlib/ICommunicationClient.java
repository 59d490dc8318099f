/*
 * Client for named service-module functions. sendRequest returns an id that waitForResponse and
 * removeRequest take, while postRequest returns nothing.
 */
package com.dorrotro.android.client.commlib;

public interface ICommunicationClient {
    void waitForResponse(long id);

    void postRequest(String serviceModule, String functionName, Object params);

    long sendRequest(String serviceModule, String functionName, Object params, ICommunicationClientResponse response);

    void removeRequest(long id);

    String[] getServiceModuleList(String serviceModule);
}
