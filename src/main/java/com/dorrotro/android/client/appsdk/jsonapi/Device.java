package com.dorrotro.android.client.appsdk.jsonapi;

import android.content.Context;
import android.os.Build;

import com.dorrotro.android.client.appsdk.common.DeviceIDUtil;

/**
 * The device the SDK runs on, as the RP server sees it.
 */
public class Device {
    public String id;
    public String manufacturer;
    public String model;
    public String osName;
    public String osVersion;

    public Device(Context context) {
        id = new DeviceIDUtil(context).getDeviceId();
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        osName = "Android";
        osVersion = Build.VERSION.RELEASE;
    }
}
