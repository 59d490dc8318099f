/*
 * Supplies a per-install device identifier: a random UUID created on the first request and kept in
 * app-private shared preferences, so later calls return the same value while the app data remains.
 */
package com.dorrotro.android.client.appsdk.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Manages deviceID.
 */
public class DeviceIDUtil {
    private static final String AppSDK_PREF = "AppSDKPreferences";
    private static final String DEVICE_ID = "DEVICE_ID";

    private Context mContext = null;

    public DeviceIDUtil(Context mContext) {
        super();
        this.mContext = mContext;
    }

    private SharedPreferences getAppSDKPreferences() {
        return mContext.getSharedPreferences(AppSDK_PREF, Context.MODE_PRIVATE);
    }

    private String getCachedDeviceId() {
        SharedPreferences preferences = getAppSDKPreferences();
        // The empty default marks an identifier that has not been stored yet.
        return preferences.getString(DEVICE_ID, "");
    }

    private void storeDeviceID(String deviceID) {
        SharedPreferences preferences = getAppSDKPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(DEVICE_ID, deviceID);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next read already sees the new id.
        editor.apply();
    }

    public String getDeviceId() {
        String deviceId = getCachedDeviceId();
        // An empty or missing stored value triggers generation; any non-empty stored string is
        // returned as is.
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            storeDeviceID(deviceId);
        }
        return deviceId;
    }
    
}
