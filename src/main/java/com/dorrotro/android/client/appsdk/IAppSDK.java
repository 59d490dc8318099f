package com.dorrotro.android.client.appsdk;

import android.content.Context;

/**
 * One protocol implementation behind AppSDK2.
 */
public interface IAppSDK {

    enum ClientLocation { REMOTE_CLIENT, LOCAL_CLIENT }

    /**
     * Thrown when process is called before a successful init.
     */
    class InitNotCalledException extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }

    ResultType init(Context context);

    FidoOut process(FidoIn in);

    void cancel();

    ResultType notifyResponse(String notification);

    ProtocolType getProtocolType();

    void setAIDLServiceEnabled(boolean enable);
}
