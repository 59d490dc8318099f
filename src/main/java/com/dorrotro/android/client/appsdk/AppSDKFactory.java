package com.dorrotro.android.client.appsdk;

import com.dorrotro.android.client.utils.Logger;

public class AppSDKFactory {
    private static final String TAG = AppSDKFactory.class.getSimpleName();

    /**
     * Creates an instance of default appSDK proxies
     * @param type default SDK protocol type, can be ProtocolType.OSTP or ProtocolType.UAF
     * @param location client location, that determines which client type will be selected
     * @return null is returned in case instance could not be created in case of class loading problems
     */
    public static IAppSDK createInstance(ProtocolType type, IAppSDK.ClientLocation location) {
        // Proxies are loaded by class name. Any other or null type yields null.
        String className = null;
        if(type == ProtocolType.OSTP) {
            className = "com.dorrotro.android.client.appsdk.ostp.OstpAppSDKProxy";
        } else if(type == ProtocolType.UAF) {
            className = "com.dorrotro.android.client.appsdk.uaf.UafAppSDKProxy";
        } else {
            className = null;
        }
        if(className != null) {
            try {
                // The class needs a public constructor taking a ClientLocation. Load, lookup or
                // constructor failures are logged and yield null.
                return (IAppSDK)Class.forName(className).getConstructor(IAppSDK.ClientLocation.class).newInstance(location);
            } catch (Exception e) {
                Logger.e(TAG, "Protocol type not supported", e);
            }
        }
        return null;
    }
}
