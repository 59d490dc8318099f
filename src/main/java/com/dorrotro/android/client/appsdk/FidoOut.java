/*
 * Carries the result of one process call: a status, the response message and discovery data, each
 * marked @Expose.
 */
package com.dorrotro.android.client.appsdk;

import com.google.gson.annotations.Expose;

/**
 * Result of IAppSDK.process.
 */
public class FidoOut {
    @Expose
    public ResultType fidoStatus;
    @Expose
    public String fidoResponse;
    @Expose
    public String discoveryData;
}
