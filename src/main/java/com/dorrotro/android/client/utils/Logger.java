/*
 * Wraps android.util.Log so that every call is dropped until setLogEnabled(true). The flag is
 * volatile, so a change made on one thread is seen by others. startTimer and endTimer pair up by
 * tag and name, and endTimer logs the elapsed milliseconds through d, which also needs logging
 * switched on.
 */
package com.dorrotro.android.client.utils;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Logcat logging of the FIDO SDK, switched on and off as a whole by the host application.
 */
public class Logger {
    private static volatile boolean sLogEnabled = false;
    private static final Map<String, Long> sTimers = new HashMap<String, Long>();

    public static void setLogEnabled(boolean enabled) {
        sLogEnabled = enabled;
    }

    public static void d(String tag, String msg) {
        if (sLogEnabled) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (sLogEnabled) Log.i(tag, msg);
    }

    public static void v(String tag, String msg) {
        if (sLogEnabled) Log.v(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (sLogEnabled) Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable t) {
        if (sLogEnabled) Log.w(tag, msg, t);
    }

    public static void e(String tag, String msg) {
        if (sLogEnabled) Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        if (sLogEnabled) Log.e(tag, msg, t);
    }

    public static void startTimer(String tag, String name) {
        synchronized (sTimers) {
            // A second start with the same tag and name overwrites the first start time.
            sTimers.put(tag + "/" + name, System.currentTimeMillis());
        }
    }

    public static void endTimer(String tag, String name) {
        Long start;
        synchronized (sTimers) {
            start = sTimers.remove(tag + "/" + name);
        }
        // If there was no matching start, or the timer already ended, nothing is logged.
        if (start != null) {
            d(tag, name + " took " + (System.currentTimeMillis() - start) + " ms");
        }
    }
}
