/*
 * Bound Android service that exposes a UAF operation over AIDL. Each process call builds a new
 * UafIntentProcessor, hands it the request intent and the application context, and delivers the
 * resulting intent to the caller's listener.
 */
package com.dorrotro.android.uaf.framework.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.dorrotro.android.client.utils.Logger;

import org.fido.aidl.UafOperation;
import org.fido.aidl.UafResponseListener;

public class UafService extends Service {

    private static final String TAG = UafService.class.getSimpleName();

    public UafService() {
    }

    /**
     * AIDL binder implementation that hands incoming UAF intents to the
     * intent processor and returns the response through the callback.
     */
    public class UafServiceImpl extends UafOperation.Stub {

        @Override
        public void process(Intent intent, UafResponseListener callback) throws RemoteException {
            Logger.d(TAG, "AIDL process called");

            // A fresh processor per call means no processor state carries over between requests.
            UafIntentProcessor intentProcessor = new UafIntentProcessor();


            Intent responseIntent = intentProcessor.processIntent(intent, getApplicationContext());



            // A RemoteException thrown by the listener is not caught here and propagates out of
            // process.
            callback.onResult(responseIntent);
        }
    }

    @Override
    public void onCreate() {
        Logger.d(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy");
        stopSelf();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.d(TAG, "onBind: " + intent.toString());
        // Return an instance of the AIDL binder implementation
        return new UafServiceImpl();
    }
}
