/*
 * Routes FIDO UAF requests either to a remote client app, reached over an AIDL service or over
 * intents, or to a client bundled in the same process. The location passed to the constructor sets
 * the path. For a remote client, init finds one client package (asking the user when several
 * exist) and caches it, then initializes the matching transport. For AIDL it blocks until the
 * main-looper handler releases the lock. process must run after a successful init and off the main
 * thread. It packs the request into an Intent, sends it through a communication client and blocks
 * on the base class's semLock until mResponse can be returned.
 */
package com.dorrotro.android.client.appsdk.uaf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import com.fidoalliance.uaf.app.api.UAFIntentType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorrotro.android.client.appsdk.FidoIn;
import com.dorrotro.android.client.appsdk.FidoOut;
import com.dorrotro.android.client.appsdk.IAppSDK;
import com.dorrotro.android.client.appsdk.ProtocolType;
import com.dorrotro.android.client.appsdk.ResultType;
import com.dorrotro.android.client.appsdk.commlib.UafAidlCommClient;
import com.dorrotro.android.client.appsdk.commlib.UafIntentCommClient;
import com.dorrotro.android.client.appsdk.commlib.UafLocalCommClient;
import com.dorrotro.android.client.appsdk.common.AppSdkBase;
import com.dorrotro.android.client.appsdk.common.ClientPickerActivity;
import com.dorrotro.android.client.commlib.ICommunicationClient;
import com.dorrotro.android.client.utils.ActivityStarter;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.uaf.framework.agent.UafAppSdkAidl;
import com.dorrotro.android.uaf.framework.agent.UafAppSdkIntent;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

import org.uaf.app.message.UafRequest;

//Implementation for the proxy appsdk.
public class UafAppSDKProxy extends AppSdkBase {

    /**
     * Tag for every log line and timer in this class.
     */
    private final String TAG = UafAppSDKProxy.class.getSimpleName();

    /**
     * Where to route the request (AIDL/intent)
     */
    enum IpcType {
        /**
         * Selects UafIntentCommClient when requests are sent.
         */
        Intent,
        /**
         * Selects UafAidlCommClient and the AIDL init path with its semaphore wait.
         */
        Service
    }

    /**
     * Lock for internal logic
     */
    private final Semaphore lock = new Semaphore(0, true);

    /**
     * cache the results of user selection,
     * this will make the appsdk keep calling the same client all the time
     */
    private Pair<IpcType, String> mSelectedMfac = null;

    /**
     * Whether clients reachable through the AIDL service are considered.
     * By default the AIDL service will be used if available.
     */
    private boolean isAIDLServiceEnabled = true;

    //Handler for AIDL response synchronization.
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Any message at all wakes the thread blocked in init, because lock starts with zero
            // permits. Returning false lets the Handler's own handleMessage run as well.
            lock.release();
            return false;
        }
    });

    /**
     * The location fixes which branch both init and getCommClientInstance take for the life of
     * this object.
     */
    public UafAppSDKProxy(IAppSDK.ClientLocation clientLocation) {
        super();
        mClientLocation = clientLocation;
    }

    /**
     * Returns null when no client fits, which process reports as NOT_INSTALLED.
     */
    private ICommunicationClient getCommClientInstance(Context context) {
        ICommunicationClient client = null;

        switch (mClientLocation) {
            case REMOTE_CLIENT:
                // Reads the cached selection, so a remote client can only be built after init has
                // set mSelectedMfac.
                if (mSelectedMfac.first.equals(IpcType.Service)) {
                    client = new UafAidlCommClient(context);
                } else {
                    client = new UafIntentCommClient(context);
                }
                break;
            case LOCAL_CLIENT:
                try {
                    final Class<?> locator = Class.forName("com.dorrotro.android.uaf.framework.service.UafIntentProcessor");
                    // The processor class is created only as an availability check; any exception
                    // leaves client null.
                    locator.newInstance();

                    client = new UafLocalCommClient(context);

                } catch (Exception ignored) {
                    Logger.e(TAG, "Error instantiating uaf local client", ignored);
                }
                break;
            default:
                break;
        }
        return client;
    }

    /**
     * Collects the remote clients reachable via AIDL and via intents and picks one,
     * letting the user choose when there is more than one.
     *
     * @return a package that fit to handle UAF implementation, or null if none is installed.
     */
    private Pair<IpcType, String> getRemoteClientPackage() {
        ICommunicationClient clientAidl = new UafAidlCommClient(mContext);
        ICommunicationClient clientIntent = new UafIntentCommClient(mContext);
        String[] aidlServices = new String[0];
        Pair<IpcType, String> ret = null;

        if (isAIDLServiceEnabled) {
            // With AIDL disabled, aidlServices stays empty, so every package found is routed over
            // intents.
            aidlServices = clientAidl.getServiceModuleList(null);
        }
        String[] intentServices = clientIntent.getServiceModuleList(null);

        // When both lists are empty, ret stays null and init returns NOT_INSTALLED.
        if (aidlServices.length != 0 || intentServices.length != 0) {
            // Merges the lists with AIDL packages first and skips duplicates: aidl [A] and intent
            // [A, B] give [A, B], so the picker is shown.
            ArrayList<String> list = new ArrayList<>(Arrays.asList(aidlServices));
            for (String intentService : intentServices) {
                if (!list.contains(intentService)) {
                    list.add(intentService);
                }
            }

            String service = "";
            if (list.size() == 1) {
                //only one serviceID was supplied so we can auto redirect to it.
                service = list.get(0);
            } else {
                //more than one serviceID was supplied so we have to choose the required service.

                //start activity to choose
                Intent locatorIntent = new Intent(mContext, ClientPickerActivity.class);
                // NEW_TASK is needed because mContext need not be an Activity.
                locatorIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                locatorIntent.putStringArrayListExtra("CLIENTS_LIST", list);

                // Blocks until ClientPickerActivity returns the chosen package.
                service = (String) ActivityStarter.startActivityForResult(mContext, locatorIntent, null, 0);
            }

            // A package offered by both transports is routed over AIDL.
            if (Arrays.asList(aidlServices).contains(service)) {
                ret = new Pair<>(IpcType.Service, service);
            } else {
                ret = new Pair<>(IpcType.Intent, service);
            }
        }
        return ret;
    }

    @Override
    public ProtocolType getProtocolType() {
        return ProtocolType.UAF;
    }

    @Override
    public ResultType init(Context context) {
        // The base initialization must succeed before any client is looked up.
        ResultType retVal = super.init(context);
        if (retVal != ResultType.SUCCESS) {
            Logger.e(TAG, "UafAppSDKProxy AppSDKBase init failed with error: ." + retVal.toString());
            return retVal;
        }

        switch (mClientLocation) {
            case REMOTE_CLIENT:
                // A cached choice is reused, so the picker appears only on the first init or after
                // the cache is cleared.
                if (mSelectedMfac == null) {
                    mSelectedMfac = getRemoteClientPackage();

                    if (mSelectedMfac == null) {
                        return ResultType.NOT_INSTALLED;
                    }
                }

                Logger.i(TAG, "Using Remote client " + mSelectedMfac.second);

                if (mSelectedMfac.first.equals(IpcType.Service)) {
                    Logger.i(TAG, "Trying initialize appsdk with AIDL");
                    // The handler is passed so the AIDL layer can post a message when binding
                    // completes.
                    retVal = UafAppSdkAidl.Instance().init(context, handler, mSelectedMfac.second);
                    try {
                        // Waits for handleMessage to release a permit. An interrupt turns the
                        // result into FAILURE.
                        lock.acquire();
                    } catch (InterruptedException e) {
                        Logger.w(TAG, "Error while initializing App SDK with AIDL", e);
                        retVal = ResultType.FAILURE;
                    }
                    if (retVal != ResultType.SUCCESS) {
                        // Clearing the cache makes the next init search for and pick a client
                        // again.
                        mSelectedMfac = null; //clear Client cache
                        return ResultType.NOT_COMPATIBLE;
                    }
                } else {
                    Logger.i(TAG, "Trying initialize appsdk with Intents");
                    // The intent transport has no handler and no wait, and a failure here leaves
                    // the cached choice in place.
                    retVal = UafAppSdkIntent.instance().init(context, null, mSelectedMfac.second);
                }

                // isInitialized is set only on success, so a failed intent init leaves the proxy
                // uninitialized.
                if (retVal == ResultType.SUCCESS) {
                    isInitialized = true;
                }
                break;
            case LOCAL_CLIENT:
                Logger.i(TAG, "Using Local client.");
                try {
                    Logger.i(TAG, "Loading class");
                    //locate the main class to validate that the local client is available.
                    Class.forName("com.dorrotro.android.uaf.framework.service.UafIntentProcessor");

                    Logger.i(TAG, "Init done. returning SUCCESS");
                    isInitialized = true;
                    retVal = ResultType.SUCCESS;
                } catch (ClassNotFoundException ignored) {
                    Logger.e(TAG, "UafAppSDKProxy", ignored);
                    retVal = ResultType.APP_NOT_FOUND;
                }
                break;
            default:
                Logger.i(TAG, "Invalid client location parameter.");
                retVal = ResultType.FAILURE;
                break;
        }
        return retVal;
    }

    @Override
    public FidoOut process(FidoIn in) {
        Logger.startTimer(TAG, "uafProxy.process");

        // process blocks on semLock, so calling it on the main thread is rejected up front.
        if(Looper.myLooper() == Looper.getMainLooper()) {
            throw new InvalidParameterException("Process should be called from background thread.");
        }

        // The base result is the default output whose status is overwritten by every failure
        // branch below.
        FidoOut fidoOut = super.process(in);

        if (in.uafIntent != null) { //only UAF operations should go in now.
            // Only DISCOVER, UAF_OPERATION and CHECK_POLICY are forwarded. Any other intent type
            // returns FAILURE without contacting a client.
            if (in.uafIntent.equals(UAFIntentType.DISCOVER.toString()) ||
                    in.uafIntent.equals(UAFIntentType.UAF_OPERATION.toString()) ||
                    in.uafIntent.equals(UAFIntentType.CHECK_POLICY.toString())) {

                Gson gsonParser = new GsonBuilder().create();

                Intent requestIntent;

                requestIntent = new Intent();
                requestIntent.putExtra("UAFIntentType", in.uafIntent);
                UafRequest uafRequest = new UafRequest();
                uafRequest.request = in.fidoRequest;
                // The raw request is wrapped in a UafRequest and sent as JSON under the "message"
                // extra.
                requestIntent.putExtra("message", gsonParser.toJson(uafRequest));
                if (in.origin != null) {
                    requestIntent.putExtra("origin", in.origin);
                }
                if (in.channelBindings != null) {
                    // Channel bindings go as a JSON string and are omitted entirely when null,
                    // like origin.
                    requestIntent.putExtra("channelBindings", gsonParser.toJson(in.channelBindings));
                }

                // Checked before a client is built, because the caller activity is the context for
                // the communication client.
                if (in.callerActivity == null) {
                    throw new IllegalArgumentException("FidoIn.callerActivity is null");
                }

                ICommunicationClient client = getCommClientInstance(in.callerActivity);

                if (client != null) {
                    // The reply is read from mResponse only after semLock yields a permit, so the
                    // response path must fill mResponse and release semLock.
                    client.sendRequest("MFAC:NNL", null, requestIntent, new AppSdkBase.CommunicationResponse());

                    boolean interrupted = false;
                    try {
                        semLock.acquire();
                    } catch (InterruptedException e) {
                        Logger.w(TAG, "Error during UAF processing", e);
                        interrupted = true;
                    }

                    Logger.i(TAG, "Complete waiting for response");

                    if (!interrupted) {
                        fidoOut = mResponse;
                    } else {
                        // On interrupt, the base output is returned with FAILURE, not a partial
                        // response.
                        fidoOut.fidoStatus = ResultType.FAILURE;
                    }
                } else {
                    // Reached when a local client could not be instantiated or the location
                    // matches neither case.
                    fidoOut.fidoStatus = ResultType.NOT_INSTALLED;
                }
            }
            else {
                fidoOut.fidoStatus = ResultType.FAILURE;
            }
        }
        else {
            // A null uafIntent means the input is not a UAF request at all.
            fidoOut.fidoStatus = ResultType.PROTOCOL_ERROR;
        }
        Logger.endTimer(TAG, "uafProxy.process");

        return fidoOut;
    }

    /**
     * Only affects the next client discovery. A client already cached in mSelectedMfac keeps its
     * transport.
     */
    @Override
    public void setAIDLServiceEnabled(boolean enable) {
        isAIDLServiceEnabled = enable;
    }
}
