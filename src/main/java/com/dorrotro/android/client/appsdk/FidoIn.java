/*
 * Carries the input of one process call; every field except callerActivity is marked @Expose for
 * Gson, so only the Activity reference lacks the annotation.
 */
package com.dorrotro.android.client.appsdk;

import android.app.Activity;

import com.google.gson.annotations.Expose;

import java.util.Map;

/**
 * Input of IAppSDK.process.
 */
public class FidoIn {
    @Expose
    public String uafIntent;
    @Expose
    public String fidoRequest;
    @Expose
    public String origin;
    @Expose
    public Map<String, String> channelBindings;
    @Expose
    public boolean checkPolicyOnly;
    public Activity callerActivity;
}
