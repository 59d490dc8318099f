/*
 * Shared base for SDK implementations that holds the application Context and hands a FidoOut
 * result from another thread to a waiting one. The handoff uses a fair semaphore that starts with
 * zero permits. CommunicationResponse stores the delivered response in mResponse and then releases
 * a permit. cancel does the same with a CANCELED result, so a thread blocked on semLock wakes on
 * whichever comes first. init must run off the main thread before process, which rejects a missing
 * context.
 */
package com.dorrotro.android.client.appsdk.common;

import android.content.Context;
import android.os.Looper;

import com.dorrotro.android.client.appsdk.FidoIn;
import com.dorrotro.android.client.appsdk.FidoOut;
import com.dorrotro.android.client.appsdk.IAppSDK;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.commlib.ICommunicationClientResponse;
import com.dorrotro.android.client.utils.Logger;

import java.security.InvalidParameterException;
import java.util.concurrent.Semaphore;

/**
 * Base for NNL AppSDK implementations
 */
public abstract class AppSdkBase implements IAppSDK {
    private final String TAG = AppSdkBase.class.getSimpleName();

    // Methods
    /**
     * Constructor
     */
    public AppSdkBase() {
        mContext = null;
        isInitialized = false;
    }

    protected Context mContext = null;
    protected FidoOut mResponse;
    /**
     * Zero initial permits make acquire block until onResponse or cancel releases one; fairness
     * serves waiting threads in arrival order.
     */
    protected final Semaphore semLock = new Semaphore(0, true);
    protected boolean isInitialized = false;
    protected ClientLocation mClientLocation;


    public class CommunicationResponse implements ICommunicationClientResponse {

        @Override
        public void onError(String aMessage) {
        }

        @Override
        public void onResponse(String aId, Object aResponse) {
            Logger.i(TAG, "AppSDKBase Response Received");
            // mResponse is written before release, so a thread that acquires the permit sees this
            // value; a release happens-before a matching acquire.
            mResponse = (FidoOut) aResponse;
            semLock.release();
            Logger.i(TAG, "AppSDKBase Response Notified");

        }

        @Override
        public void onRemoveRequest() {
        }
    }

    @Override
    public void cancel() {
        Logger.i(TAG, "AppSDKBase cancel called");
        FidoOut res = new FidoOut();
        res.fidoStatus = ResultType.CANCELED;
        mResponse = res;
        semLock.release();
        Logger.i(TAG, "Ongoing process has been cancelled");
    }

    @Override
    public ResultType notifyResponse(String notification) {
        return ResultType.FAILURE;
    }

    @Override
    public ResultType init(Context aContext) {
        ResultType result;

        // Calling from the main looper's thread throws, so blocking SDK work is kept off the UI
        // thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new InvalidParameterException(
                    "Init should call from background thread.");
        }

        // This check comes before the null check, so while isInitialized is true, even a null
        // context returns ALREADY_INITIALIZED.
        if (isInitialized) {
            result = ResultType.ALREADY_INITIALIZED;
        } else if (aContext == null) {
            throw new IllegalArgumentException("The aContext cannot be null!");
        } else {
            // The application context is kept rather than the given one, so an Activity passed in
            // is not the object that is held.
            mContext = aContext.getApplicationContext();
            result = ResultType.SUCCESS;
        }

        return result;
    }

    @Override
    public FidoOut process(FidoIn aFidoInput) {
        Logger.i(TAG, "AppSDKBase process called");
        // mContext stays null until init succeeds, so this is the guard against using the SDK
        // before init.
        if (mContext == null)
            throw new InitNotCalledException();
        return new FidoOut();
    }

    @Override
    public void setAIDLServiceEnabled(boolean value) {
    }
}
