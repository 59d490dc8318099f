/*
 * Callbacks for one sent request: an error, a response with its id, or removal.
 */
package com.dorrotro.android.client.commlib;

public interface ICommunicationClientResponse {
    void onError(String message);

    void onResponse(String id, Object response);

    void onRemoveRequest();
}
