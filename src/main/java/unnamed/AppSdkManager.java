/*
 * Sets up one process-wide FIDO UAF client SDK and runs client operations through it. initSdk
 * creates the SDK instance, initializes it against an activity and wraps it in an AppSDK2. Both
 * objects are kept in static fields shared by every AppSdkManager, while each instance only holds
 * the activity it passes as the caller. process and initOperation call appSdk2 directly, so
 * initSdk must have succeeded before either is used. Logging is a static flag that initSdk
 * refreshes on every call and also passes to the SDK's own Logger.
 */
package unnamed;

import android.app.Activity;
import android.util.Log;
import android.util.Pair;

import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.appsdk.AppSDKFactory;
import com.dorrotro.android.client.appsdk.IAppSDK;
import com.dorrotro.android.client.appsdk.IAppSDK.ClientLocation;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.utils.Logger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.norvemex.sbfido.R;

class AppSdkManager {

    private static final String tag = AppSdkManager.class.getSimpleName();
    /**
     * Static and read through synchronized accessors, so the latest initSdk call decides logging
     * for every instance.
     */
    private static boolean logEnabled = false;
    /**
     * Set by initSdk and kept for the life of the process; cleared to null when no candidate
     * client could be initialized.
     */
    private static IAppSDK appSdk;
    /**
     * Assigned only after an init returns SUCCESS; process and initOperation dereference it.
     */
    private static AppSDK2 appSdk2;

    /**
     * Sent to the SDK as the caller activity on each request.
     */
    Activity activity = null;

    // コンストラクタ
    public AppSdkManager(Activity activity) {
        this.activity = activity;
    }

    public static void initSdk(Activity activity, boolean isDebug){

        setLogEnabled(isDebug);

        // Once either field is set, later calls return here, so initialization runs once per
        // process, but the log flag above is still updated.
        if(appSdk != null || appSdk2 != null){
            return;
        }

        ResultType initResult = null;

        // 初期化
        final List<Pair<ProtocolType, ClientLocation>> algorithms = Arrays.asList
                (
                    new Pair<ProtocolType, ClientLocation>(ProtocolType.UAF, ClientLocation.LOCAL_CLIENT)
                )
        ;

        // Candidate protocol/location pairs are tried in order and the first whose init returns
        // SUCCESS wins; with the single UAF local pair here, exactly one attempt is made.
        for (Pair<ProtocolType, ClientLocation> item : algorithms)
        {
            if (isLogEnabled())
            {
                Log.i(tag, String.format("Create an instance of the APP SDK for %s %s", item.first, item.second));
            }

            appSdk = AppSDKFactory.createInstance(item.first, item.second);
            if (appSdk != null)
            {
                try
                {
                    //APP SDKの初期化
                    initResult = appSdk.init(activity);
                }
                catch (Exception ex)
                {
                    if (isLogEnabled())
                    {
                        Log.e(tag, "Exception", ex);
                    }
                    // An exception during init counts as a failed attempt, so the loop moves on to
                    // the next candidate instead of propagating the error.
                    initResult = null;
                }

                if (isLogEnabled())
                {
                    Log.i(tag, String.format("Init result for %s %s: %s", item.first, item.second, initResult));
                }

                if (initResult == ResultType.SUCCESS)
                {
                    // Only UAF gets the AppSDK2 wrapper; for the sole UAF entry in the list this
                    // is always true.
                    boolean isSupportV2 = (item.first == ProtocolType.UAF);
                    if (isSupportV2) {
                        // Create an AppSDK2 and add the instance of the AppSDK
                        appSdk2 = new AppSDK2(activity.getApplicationContext()).addAppSDK(appSdk);
                        if (isLogEnabled()) {
                            Log.i(tag, "mAppSDK2 instantiated, V2 REST APIs will be used");
                        }
                    }
                    else
                    {
                        if (isLogEnabled()) {
                            Log.i(tag, "mAppSDK instantiated, V1 REST APIs will be used");
                        }
                    }
                    // Returning here skips the reset below, leaving appSdk set.
                    return;
                }
            }
        }

        if (isLogEnabled())
        {
            Log.w(tag, "Could not find a suitable client");
        }

        // Reached only when every candidate failed; appSdk may still hold an instance whose init
        // did not succeed, so it is cleared.
        appSdk = null;

    }

    /**
     * Synchronized together with isLogEnabled so the flag is read consistently across threads.
     */
    private static synchronized void setLogEnabled(boolean logEnabled) {

        AppSdkManager.logEnabled = logEnabled;

        Logger.setLogEnabled(logEnabled);
    }

    private static synchronized boolean isLogEnabled() {
        return logEnabled;
    }

    /**
     * Hands a server FIDO message to the client and returns the client's response. targetPoint
     * changes only two things: CHECK_POLICY turns on checkPolicy, and RESPONSE_REQUIRED adds a
     * warning when no message comes back. Any status other than SUCCESS is thrown as a
     * ResultException carrying that status.
     */
    public final String process(int targetPoint, String fidoMessage) throws ResultException
    {
        AppSDK2.RPData data = new AppSDK2.RPData();
        data.callerActivity = activity;
        data.checkPolicy = (targetPoint == Endpoints.CHECK_POLICY);

        // Every channel binding key is sent with a null value, so no TLS binding data reaches the
        // client.
        Map<String, String> cbs = new HashMap();
        cbs.put("serverEndPoint", null);
        cbs.put("tlsServerCertificate", null);
        cbs.put("cid_pubkey", null);
        cbs.put("tlsUnique", null);

        data.channelBindings = cbs;

        AppSDK2.ResponseData response = appSdk2.process(data, fidoMessage);
        if (!response.status.equals(ResultType.SUCCESS))
        {
            if (isLogEnabled())
            {
                Log.e(tag, "process failed with result status " + response.status);
            }
            throw new ResultException(response.status);
        }

        if (targetPoint == Endpoints.RESPONSE_REQUIRED)
        {
            // A missing message only produces a warning; the null is still returned to the caller.
            if ((response.message == null) && isLogEnabled())
            {
                Log.w(tag, activity.getString(R.string.sbfido_no_response_message_from_client));
            }
        }
        return response.message;
    }

    /**
     * Asks the client to start an operation and returns the message it produces. Unlike process, a
     * failure status is only logged, and callers receive whatever message the response holds.
     */
    public final String initOperation(AppSDK2.Operation operation)
    {
        AppSDK2.RPData data = new AppSDK2.RPData();
        data.callerActivity = activity;

        AppSDK2.ResponseData response = appSdk2.initOperation(operation, data);
        if (!response.status.equals(ResultType.SUCCESS))
        {
            if (isLogEnabled())
            {
                Log.e(tag, "initOperation failed with result status " + response.status);
            }
        }
        return response.message;
    }

}
