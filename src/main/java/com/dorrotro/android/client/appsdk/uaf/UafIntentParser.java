/*
 * Converts a UAF client's response Intent into a FidoOut through one static call. The status
 * starts as FAILURE, and only the errorCode extra, passed through
 * UafLocalCommClient.convertToResultType, can change it. discoveryData is copied as it is, and the
 * message extra is parsed as JSON to pull out uafProtocolMessage. Any exception resets the status
 * to FAILURE and drops the response.
 */
package com.dorrotro.android.client.appsdk.uaf;

import android.content.Intent;

import com.dorrotro.android.client.appsdk.FidoOut;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.commlib.UafLocalCommClient;
import com.dorrotro.android.client.utils.Logger;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Reads the response Intent of a UAF client (extras errorCode, message, discoveryData) into a
 * FidoOut. Never throws: a missing or unreadable Intent gives FAILURE.
 */
public class UafIntentParser {
    private static final String TAG = UafIntentParser.class.getSimpleName();

    public static FidoOut parseUafResponseIntent(Intent intent) {
        FidoOut out = new FidoOut();
        out.fidoStatus = ResultType.FAILURE;
        if (intent == null) {
            Logger.e(TAG, "No response from the UAF client");
            return out;
        }
        try {
            // A missing errorCode extra reads as 255, which goes to the converter rather than
            // being taken as success.
            out.fidoStatus = UafLocalCommClient.convertToResultType(intent.getShortExtra("errorCode", (short) 255));
            out.discoveryData = intent.getStringExtra("discoveryData");
            String message = intent.getStringExtra("message");
            if (message != null) {
                // the message is a UAFMessage: {"uafProtocolMessage": "...", "additionalData": ...}
                JsonElement protocolMessage = ((JsonObject) JsonParser.parseString(message)).get("uafProtocolMessage");
                // A missing or JSON-null uafProtocolMessage leaves fidoResponse null; a message
                // that isn't a JSON object fails the cast and lands in the catch.
                out.fidoResponse = protocolMessage == null || protocolMessage.isJsonNull() ? null : protocolMessage.getAsString();
            }
        } catch (Exception e) {
            Logger.e(TAG, "Failed to parse the UAF response", e);
            out.fidoStatus = ResultType.FAILURE;
            out.fidoResponse = null;
        }
        return out;
    }
}
