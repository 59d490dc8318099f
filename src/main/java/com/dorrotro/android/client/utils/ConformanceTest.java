/*
 * Logs authentication protocol messages at verbose level so that each request and its response
 * share one identifier. Each request method builds an id from the protocol, an operation name and
 * the next value of a shared atomic counter, logs the message under a tag ending in ".Req", and
 * returns the id. Callers pass that id to LogResponse, which logs under the same id with ".Resp".
 * Byte payloads are logged as URL-safe Base64 with no padding and no line wraps.
 */
package com.dorrotro.android.client.utils;

import android.util.Base64;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class ConformanceTest {

    static enum AuthProtocol {
        Uaf, Asm, Authnr,
    }

    static enum MessageDirection {
        Req, Resp,
    }

    /**
     * Filled once in the static block and only read afterwards. Codes missing from the map fall
     * back to four hex digits in LogAuthnrRequest.
     */
    private static final Map<Short, String> operationNames = new HashMap<Short, String>();

    /**
     * Starts at the current time in milliseconds and is incremented before each use, so ids within
     * one process never repeat.
     */
    private static final AtomicLong requestCounter = new AtomicLong(System
            .currentTimeMillis());

    private static final String TAG = ConformanceTest.class.getSimpleName();

    static {
        operationNames.put((short) 13313, "GetInfo");
        operationNames.put((short) 13314, "Register");
        operationNames.put((short) 13315, "Sign");
        operationNames.put((short) 13316, "Deregister");
        operationNames.put((short) 13318, "Settings");
        operationNames.put((short) 13319, "Manage");
        operationNames.put((short) 13320, "AddAuthnr");
    }

    public static String LogAsmRequest(String op, String msg) {
        String requestId = formatRequestId(AuthProtocol.Asm, op);
        String tag = formatLogTag(requestId, MessageDirection.Req);
        Logger.v(tag, msg);
        return requestId;
    }

    /**
     * Example: 0x0001 is not in the table, so the operation name becomes "0001".
     */
    public static String LogAuthnrRequest(short statusCode, byte[] msg) {
        String operType = operationNames.get(statusCode);
        if (operType == null) {
            operType = String.format("%04x", statusCode);
        }
        String requestId = formatRequestId(AuthProtocol.Authnr, operType);
        String tag = formatLogTag(requestId, MessageDirection.Req);
        Logger.v(tag, Base64.encodeToString(msg, Base64.NO_PADDING | Base64.NO_WRAP
                | Base64.URL_SAFE));
        return requestId;
    }

    public static void LogResponse(String requestId, String msg) {
        String tag = formatLogTag(requestId, MessageDirection.Resp);
        Logger.v(tag, msg);
    }

    public static void LogResponse(String requestId, byte[] msg) {
        String tag = formatLogTag(requestId, MessageDirection.Resp);
        Logger.v(tag, Base64.encodeToString(msg,
                Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE));
    }

    public static String LogUafRequest(String op, String msg) {
        String requestId = formatRequestId(AuthProtocol.Uaf, op);
        String tag = formatLogTag(requestId, MessageDirection.Req);
        Logger.v(tag, msg);
        return requestId;
    }

    private static String formatLogTag(String requestId,
                                       MessageDirection direction) {
        // Example: protocol Uaf, operation "Reg" and a counter value of 0xff give the id
        // "Uaf.Reg.ff" and the tag "ConformanceTest.Uaf.Reg.ff.Req".
        return String.format("%s.%s.%s", TAG, requestId, direction);
    }

    private static String formatRequestId(AuthProtocol protocol, String name) {
        long timestamp = requestCounter.incrementAndGet();
        return String.format("%s.%s.%x", protocol, name, timestamp);
    }

}
