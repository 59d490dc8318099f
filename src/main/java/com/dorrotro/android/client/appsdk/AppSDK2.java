/*
 * Routes relying-party requests to registered protocol proxies and returns their results as
 * URL-safe Base64 JSON messages. Proxies added through addAppSDK are initialized lazily by
 * selectProxy, which moves each one that initializes into a map keyed by protocol string and then
 * empties the registration list. initOperation runs UAF discovery through that map and encodes a
 * device and SDK description. process decodes an incoming message, has prepareProcessParameters
 * validate it and select a proxy, then dispatches on the operation id to mSelectedProxy, the state
 * shared by all three paths.
 */
package com.dorrotro.android.client.appsdk;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.Expose;
import com.dorrotro.android.client.appsdk.jsonapi.AuthInfo;
import com.dorrotro.android.client.appsdk.jsonapi.Device;
import com.dorrotro.android.client.appsdk.jsonapi.DiscoveryInfo;
import com.dorrotro.android.client.appsdk.jsonapi.Message;
import com.dorrotro.android.client.appsdk.jsonapi.Notify;
import com.dorrotro.android.client.appsdk.jsonapi.Protocol;
import com.dorrotro.android.client.appsdk.jsonapi.ProtocolMessage;
import com.dorrotro.android.client.appsdk.jsonapi.Sdk;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AppSDK2 {
    private static final String TAG = AppSDK2.class.getSimpleName();
    /**
     * Proxies waiting for initialization, in the order they were added; selectProxy drains this
     * list on every call, so a proxy added later is only considered at the next selection.
     */
    private final ArrayList<IAppSDK> mProxyList = new ArrayList<IAppSDK>();
    /**
     * Proxies that initialized, keyed by the OSTP or UAF string; a key is filled once and never
     * replaced, so the first proxy to initialize for a protocol wins.
     */
    private final Map<String, IAppSDK> mAvailableProxies = new HashMap<String, IAppSDK>();
    /**
     * Proxy used by process; only selectProxy assigns it, and a failed selection leaves the
     * previous value in place.
     */
    private IAppSDK mSelectedProxy;
    private static final String SDK_VERSION = "1.3";
    /**
     * VERSION must equal the version of every incoming message and is written into every outgoing
     * one; SDK_VERSION goes into sdk.version.
     */
    private static final String VERSION = "1.0";
    private Context mAppContext;

    /**
     * Only OOB_AUTH changes what initOperation does, and DELETE_REG's name is compared with the
     * incoming operation string.
     */
    public static enum Operation { REG, AUTH, OOB_REG, OOB_AUTH, DELETE_REG };

    /**
     *  Constructor AppSDK2 requires the application context
     *
     */
    public AppSDK2(Context appContext) {
        if(appContext == null)
            throw new IllegalArgumentException("Application context must be provided");
        mAppContext = appContext;
    }

    /**
     * addAppSDK allows adding custom SDK protocol implementation using IAppSDK interface.
     * Custom SDK will be selected base on the order it was added and its ability to initialize w/o errors.
     *
     * @param appSdkInstance
     * @return same instance for chaining calls
     */
    public AppSDK2 addAppSDK(IAppSDK appSdkInstance) {
        // A null argument is ignored and duplicates are kept; the order of addition decides which
        // proxy wins a protocol key.
        if(appSdkInstance != null) {
            mProxyList.add(appSdkInstance);
        }
        return this;
    }

    public void cancel() {
    }

    /**
     * Values for FidoIn.uafIntent: DISCOVER during getProtocols, and CHECK_POLICY or UAF_OPERATION
     * during processing, depending on RPData.checkPolicy.
     */
    private static final String INTENT_DISCOVER = "DISCOVER";
    private static final String INTENT_CHECK_POLICY = "CHECK_POLICY";
    private static final String INTENT_UAF_OP = "UAF_OPERATION";

    /**
     * Map keys and message protocol values; every proxy whose type is not OSTP is filed under the
     * UAF key.
     */
    private static final String OSTP = "ostp_0.13";
    private static final String UAF = "uaf_1.0";

    /**
     * RPData containes information should be retrived from RP environment
     */
    public static class RPData {
        //caller should pass the origin that associates with the request
        @Expose
        public String origin;
        //the caller can pass channel bindings
        @Expose
        public Map<String, String> channelBindings;
        //GCM ID
        @Expose
        public String gcmID;
        //OOB Data
        @Expose
        public String OOBData;
        //checkPolicy
        @Expose
        public boolean checkPolicy;
        //Activity that initiates SDK operation
        public Activity callerActivity;
    }


    /**
     * ResponseData containes details about operation
     */
    public static class ResponseData {
        @Expose
        public ResultType status;
        @Expose
        public String message;
    }

    /**
     * Fills the caller-owned msgIn, msgOut and fidoIn in place and reports rejection only through
     * responseData.status. Input must be URL-safe Base64 of UTF-8 JSON. Decode and parse failures
     * propagate as exceptions, and they are raised before the callerActivity check.
     */
    private void prepareProcessParameters(RPData rpData, String input, Message msgIn, Message msgOut, FidoIn fidoIn, ResponseData responseData) {
        String jsonMessage = new String(Base64.decode(input.getBytes(Charsets.utf8Charset), Base64.URL_SAFE), Charsets.utf8Charset);
        Gson gson = new Gson();
        msgIn.copy(gson.fromJson(jsonMessage, Message.class)); // Throws exception
        if(rpData.callerActivity==null)
            throw new IllegalArgumentException("RpData.callerActivity is null");
        // Returns before msgOut is filled, so process hands back NOT_COMPATIBLE with a null
        // message.
        if(!msgIn.version.equals(VERSION)) {
            //not supported version. Return not compatible result.
            responseData.status = ResultType.NOT_COMPATIBLE;
            return;
        }

        // DELETE_REG may omit the top-level protocol because each entry in protocolMessages names
        // its own; every other operation needs both fields.
        if((msgIn.operation == null) || (!msgIn.operation.equals(Operation.DELETE_REG.name()) && msgIn.protocol == null)) {
            //Protocol is not specified
            throw new IllegalArgumentException("Operation or protocol is null");
        }
        //fill in mandatory result data values
        msgOut.version = VERSION;
        msgOut.sdk = new Sdk();
        msgOut.sdk.version = SDK_VERSION;
        msgOut.device = new Device(mAppContext);
        // fill in FIDO input from RP data
        fidoIn.channelBindings = rpData.channelBindings;
        fidoIn.checkPolicyOnly = rpData.checkPolicy;
        fidoIn.origin = rpData.origin;
        fidoIn.callerActivity = rpData.callerActivity;
        // DELETE_REG skips selection here, because process selects a proxy separately for each
        // entry.
        if(!msgIn.operation.equals(Operation.DELETE_REG.name())) {
            try {
                selectProxy(msgIn.protocol);
                msgOut.protocol = msgIn.protocol;
                if(msgIn.protocol.equals(UAF)) {
                    // Only UAF sets uafIntent; for OSTP it keeps the FidoIn default.
                    fidoIn.uafIntent = fidoIn.checkPolicyOnly ? INTENT_CHECK_POLICY : INTENT_UAF_OP;
                }
            } catch (ProtocolType.Exception e) {
                Logger.e(TAG, "Failed to select proxy for protocol " + msgIn.protocol, e);
                // A status other than SUCCESS makes process return at once.
                responseData.status = ResultType.PROTOCOL_ERROR;
            }
        }
    }

    /**
     * Example: the list holds UAF proxy A, whose init fails, then UAF proxy B, whose init
     * succeeds. B is stored under "uaf_1.0" and the list is cleared, so A is never retried. A
     * request for "uaf_1.0" then selects B, and one for "ostp_0.13" throws "not supported".
     */
    private void selectProxy(String protocol) throws ProtocolType.Exception {
        //Check if there are available proxies
        for ( IAppSDK appSDK: mProxyList) {
            String selProtocol = appSDK.getProtocolType().equals(ProtocolType.OSTP) ? OSTP : UAF;
            //protocol is not initialized, save it
            if (mAvailableProxies.get(selProtocol) == null) {
                ResultType result = appSDK.init(mAppContext);
                if((result == ResultType.SUCCESS) || (result == ResultType.ALREADY_INITIALIZED)) {
                    mAvailableProxies.put(selProtocol, appSDK);
                }
            }
        }
        // clear original list
        mProxyList.clear();
        //empty protocis
        if(mAvailableProxies.isEmpty()) {
            // Thrown whatever protocol was requested when no proxy has initialized at all.
            throw new ProtocolType.Exception("No protocols are supported.");
        }
        //check selected protocol
        if(mAvailableProxies.get(protocol) == null) {
            throw new ProtocolType.Exception("Protocol " + protocol + " is not supported.");
        }
        Logger.i(TAG, protocol+" proxy selected");
        mSelectedProxy = mAvailableProxies.get(protocol);
    }

    /**
     * Needs a selectable UAF proxy. If there is none, it returns with sdk.protocols still null,
     * which initOperation turns into PROTOCOL_ERROR. Otherwise it adds one Protocol entry per
     * available proxy in HashMap order, and only the UAF entry carries discoveryInfo.
     */
    private void getProtocols(Message msgOut, RPData rpData) {
        try {
            selectProxy(UAF);
        } catch (ProtocolType.Exception e) {
            Logger.e(TAG, "Failed to select proxy for UAF protocol", e);
            return;//UAF is not selected
        }
        msgOut.sdk.protocols = new ArrayList<Protocol>();
        for(Map.Entry<String, IAppSDK> e: mAvailableProxies.entrySet()) {
            Protocol prot = new Protocol();
            prot.protocolVersion = e.getKey();
            switch (prot.protocolVersion) {
                case UAF:
                    FidoIn fidoIn = new FidoIn();
                    fidoIn.uafIntent = INTENT_DISCOVER;
                    // initOperation accepts a null rpData, so the activity may be null here.
                    fidoIn.callerActivity = rpData == null ? null : rpData.callerActivity;
                    //send DISCOVER intent
                    FidoOut fidoOut = e.getValue().process(fidoIn);
                    // Nulling the list discards every entry, including OSTP entries already added,
                    // so a failed discovery fails the whole initOperation.
                    if (fidoOut.fidoStatus != ResultType.SUCCESS || fidoOut.discoveryData == null) {
                        // no protocols: initOperation reports PROTOCOL_ERROR
                        Logger.e(TAG, "DISCOVER failed: " + fidoOut.fidoStatus);
                        msgOut.sdk.protocols = null;
                        return;
                    }
                    //parse discovery data
                    JsonObject jsDiscInfo = (JsonObject)new JsonParser().parse(fidoOut.discoveryData);
                    Gson gson = new Gson();
                    prot.discoveryInfo = new DiscoveryInfo();
                    prot.discoveryInfo.availableAuthenticators = new ArrayList<AuthInfo>();
                    JsonArray authInfos = jsDiscInfo.getAsJsonArray("availableAuthenticators");
                    for(JsonElement el : authInfos) {
                        AuthInfo authInfo = gson.fromJson(el.getAsJsonObject(), AuthInfo.class);
                        prot.discoveryInfo.availableAuthenticators.add(authInfo);
                    }
                    break;
                // OSTP entries carry only their protocolVersion.
                case OSTP :
                default:
                    break;
            }
            msgOut.sdk.protocols.add(prot);
        }
    }

    /**
     * initOperation prepares information data for the operation that is taking place.
     * This may include: discovery information.
     *
     * @param rpData
     * @param operation
     * @return response data holding the Base64-encoded message with protocol information.
     */
    public ResponseData initOperation(Operation operation, RPData rpData) {
        Logger.i(TAG, "Init called for operation: " + operation.name());
        Message msgOut = new Message();
        msgOut.version = VERSION;
        msgOut.sdk = new Sdk();
        msgOut.sdk.version = SDK_VERSION;
        msgOut.device = new Device(mAppContext);
        // Runs discovery and fills sdk.protocols, or leaves it null.
        getProtocols(msgOut, rpData);
        ResponseData retData = new ResponseData();
        // A null or empty list means UAF discovery did not run or failed.
        if ((msgOut.sdk.protocols == null) || msgOut.sdk.protocols.isEmpty()) {
            //For some reason protocols are not defined
            retData.status = ResultType.PROTOCOL_ERROR;
            return retData;
        }
        // OOBData is checked only after discovery has run. Other operations ignore OOBData.
        if(operation == Operation.OOB_AUTH) {
            if(rpData == null || rpData.OOBData == null) {
                retData.status = ResultType.FAILURE;
                return retData;
            }
            msgOut.oobData = rpData.OOBData;
        }

        Gson gson = new Gson();
        String strTransacations = gson.toJson(msgOut, Message.class);
        Logger.i(TAG, "Init result JSON: " + strTransacations);
        byte[] transactionByte = strTransacations.getBytes(Charsets.utf8Charset);
        // NO_WRAP gives a single line and URL_SAFE uses the '-' and '_' alphabet, matching the
        // URL_SAFE decode that process applies to its input.
        retData.message = new String(Base64.encode(transactionByte, Base64.URL_SAFE|Base64.NO_WRAP), Charsets.utf8Charset);
        retData.status = ResultType.SUCCESS;
        return retData;
    }

    /**
     * rpData must be non-null because it is dereferenced throughout. The returned message is
     * non-null only for an INIT operation that ends in SUCCESS, or in CANCELED with server nnlData
     * present.
     */
    public ResponseData process(RPData rpData, String input) {
        Message msgIn = new Message();
        Message msgOut = new Message();
        FidoIn fidoIn = new FidoIn();
        ResponseData responseData = new ResponseData();
        responseData.status = ResultType.SUCCESS;
        prepareProcessParameters(rpData, input, msgIn, msgOut, fidoIn, responseData);
        // could be not compatible
        if(!responseData.status.equals(ResultType.SUCCESS))
            return  responseData;
        // valueOf throws IllegalArgumentException for names that are not OperationID constants, so
        // the default branch only catches constants not listed below.
        Message.OperationID operation = Message.OperationID.valueOf(msgIn.operation);
        Logger.i(TAG, "Processing " + operation);
        switch (operation) {
            case INIT_REG:
            case INIT_AUTH:
            case INIT_OOB_REG:
            case INIT_OOB_AUTH:
                msgOut.notify = new Notify();
                msgOut.notify.gcm = new Notify.NotificationID();
                // The GCM id is copied as given, and it may be null.
                msgOut.notify.gcm.id = rpData.gcmID;
                fidoIn.fidoRequest = msgIn.protocolMessage;
                msgOut.server = msgIn.server;
                // Relies on the proxy that prepareProcessParameters selected.
                FidoOut fidoOut = mSelectedProxy.process(fidoIn);
                // The proxy status is passed through. message is the encoded reply on SUCCESS, the
                // raw server nnlData (if any) on CANCELED, and null otherwise.
                responseData.status = fidoOut.fidoStatus;
                if(fidoOut.fidoStatus.equals(ResultType.SUCCESS)) {

                    msgOut.protocolMessage = fidoOut.fidoResponse;

                    Gson gsonOut = new Gson();
                    String strTransacations = gsonOut.toJson(msgOut, com.dorrotro.android.client.appsdk.jsonapi.Message.class);
                    byte[] transactionByte = strTransacations.getBytes(Charsets.utf8Charset);

                    responseData.message = new String(Base64.encode(transactionByte, Base64.URL_SAFE|Base64.NO_WRAP), Charsets.utf8Charset);
                } else if(fidoOut.fidoStatus.equals(ResultType.CANCELED)) {
                    responseData.message = msgOut.server == null ? null : msgOut.server.nnlData;
                }
                break;
            case FINISH_REG:
            case FINISH_AUTH:
            case FINISH_OOB_REG:
            case FINISH_OOB_AUTH:
                // A FINISH message may carry a follow-up DELETE_REG request in server. It is sent
                // to the current proxy, its result is ignored, and the status stays SUCCESS.
                if(    (msgIn.server != null)
                    && (msgIn.server.newOperation != null)
                    && (msgIn.server.newOperation.equals(Message.OperationID.DELETE_REG.name()))
                    && (msgIn.server.protocolMessage != null)) {
                    Logger.i(TAG, "Processing new operation DELETE_REG");
                    fidoIn.fidoRequest = msgIn.server.protocolMessage;
                    mSelectedProxy.process(fidoIn);
                }
                responseData.status = ResultType.SUCCESS;
                break;
            case DELETE_REG:
                // The status is that of the last entry that failed, or SUCCESS when none did. An
                // empty or null list leaves SUCCESS.
                if(msgIn.protocolMessages != null && msgIn.protocolMessages.size() > 0) {
                    for(ProtocolMessage protMsg: msgIn.protocolMessages) {
                        try {
                            // The registration list is already drained, so this only looks up the
                            // map. Example: entries [uaf → FAILURE, uaf → SUCCESS] end with
                            // FAILURE, because a later success never resets the status; [uaf ok,
                            // ostp not available] ends with PROTOCOL_ERROR.
                            selectProxy(protMsg.protocol);
                            if(protMsg.protocol.equals(UAF)) {
                                // fidoIn is reused across entries, so a uafIntent set for one
                                // entry remains for the next.
                                fidoIn.uafIntent = INTENT_UAF_OP;
                            }
                            fidoIn.fidoRequest = protMsg.protocolMessage;
                            FidoOut fOut = mSelectedProxy.process(fidoIn);
                            if(!fOut.fidoStatus.equals(ResultType.SUCCESS))
                                responseData.status = fOut.fidoStatus;
                        } catch (ProtocolType.Exception e) {
                            Logger.e(TAG, "Failed to select proxy for protocol " + protMsg.protocol, e);
                            responseData.status = ResultType.PROTOCOL_ERROR;
                        }
                    }
                }
                break;
            default:
                throw new UnsupportedOperationException("Operation id is not supported");
        }
        return responseData;
    }
}
