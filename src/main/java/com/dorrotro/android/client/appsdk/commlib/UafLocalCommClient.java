/*
 * Delivers requests to a UAF request processor that runs in the same process and is loaded by
 * class name through reflection, not through a separate service. sendRequest takes the params as
 * an Intent and hands it, with the stored Context, to the processor's processIntent method. It
 * parses the returned Intent and passes the result to the callback synchronously, before it
 * returns. The remaining request operations do nothing, and the module list is null. A static
 * helper maps UAF short error codes to ResultType values.
 */
package com.dorrotro.android.client.appsdk.commlib;

import android.content.Context;
import android.content.Intent;

import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.uaf.UafIntentParser;
import com.dorrotro.android.client.commlib.ICommunicationClient;
import com.dorrotro.android.client.commlib.ICommunicationClientResponse;
import com.dorrotro.android.client.utils.Logger;

public class UafLocalCommClient implements ICommunicationClient {
    // Constants
    private static final String TAG = UafLocalCommClient.class.getSimpleName();
    // Members
    private final Context mContext;

    // Public Constructor
    public UafLocalCommClient(Context aContext) {
        mContext = aContext;
    }

    // ICommuniction Implementation
    @Override
    public String[] getServiceModuleList(String aServiceModule) {
        // No module list is available from this client, so callers must handle a null array.
        return null;
    }

    @Override
    public long sendRequest(String aServiceModule, String aFunctionName, Object aParams,
            ICommunicationClientResponse aResponse) {
        // The outer catch covers aParams not being an Intent and failures in the callback; in
        // those cases the callback is not reached. The parser itself never throws.
        try {
            Intent req = (Intent) aParams;
            // If the class lookup, the instantiation or the call fails, response stays null, and
            // that null still goes to the parser and on to the callback.
            Intent response = null;
            try {
                Class<?> processor = Class
                        .forName("com.dorrotro.android.uaf.framework.service.UafIntentProcessor");
                // newInstance needs the processor class to have an accessible no-argument
                // constructor; otherwise the inner catch handles the failure.
                Object processorInstance = processor.newInstance();
                // A return value that is not an Intent fails this cast inside the inner try, so
                // response stays null.
                response = (Intent) processor
                        .getMethod("processIntent", Intent.class, Context.class)
                        .invoke(processorInstance, req, mContext);
                Logger.i(TAG, "Response was returned");
            } catch (Exception e) {
                Logger.e(TAG, "Failed to receive Uaf response from service", e);
            }
            aResponse.onResponse(null, UafIntentParser.parseUafResponseIntent(response));
        } catch (Exception e) {
            Logger.e(TAG, "Failed to process Uaf response", e);
        }

        // The id is always 0; the callback has already run or been skipped by this point, so there
        // is no pending request to wait for or remove.
        return 0;
    }

    @Override
    public void postRequest(String aServiceModule, String aFunctionName, Object aParams) {
        // Not supported in local communication
    }

    @Override
    public void waitForResponse(long aId) {
        // TODO : implement wait for callback receive
    }

    @Override
    public void removeRequest(long aId) {
        // Not supported in local communication
    }

    /**
     * Converts Short received from the client to ResultType
     *
     * @param aErrorCode UAF error code
     */
    public static ResultType convertToResultType(short aErrorCode) {
        ResultType result = null;

        Logger.d(TAG, "UAF errorCode = " + aErrorCode);

        // Codes with no case, such as 8, 10 or a negative short, reach the default branch, are
        // logged and become PROTOCOL_ERROR.
        switch (aErrorCode) {
            case 0:
                result = ResultType.SUCCESS;
                break;
            case 1:
                result = ResultType.WAIT_USER_ACTION;
                break;
            case 2:
                result = ResultType.INSECURE_TRANSPORT;
                break;
            case 3:
                result = ResultType.CANCELED;
                break;
            case 4:
                result = ResultType.NOT_COMPATIBLE;
                break;
            case 5:
                result = ResultType.NO_MATCH;
                break;
            case 6:
                result = ResultType.PROTOCOL_ERROR;
                break;
            case 7:
                result = ResultType.APP_NOT_FOUND;
                break;
            case 9:
                result = ResultType.KEY_DISAPPEARED_PERMANENTLY;
                break;
            case 16:
                result = ResultType.USER_LOCKOUT;
                break;
            case 255:
                result = ResultType.FAILURE;
                break;
            default:
                Logger.e(TAG,
                        "Unexpected error code (" + aErrorCode + ") received from the client");
                result = ResultType.PROTOCOL_ERROR;
                break;
        }
        return result;
    }

}
