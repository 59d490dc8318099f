/*
 * Runs one FIDO registration, authentication or deregistration between a relying-party server and
 * the on-device client, and reports the outcome as a FidoResult. process asks the client for an
 * opening message, and processFido sends it to the server at operationInfo.appId, checks the
 * reply's headers and body, decodes the server's FIDO message and hands it to the client. For
 * registration and authentication, the client's answer is then posted to operationInfo.facetId.
 * operationInfo carries state between these steps: sendRequest stores the transaction ID in
 * extra1, the server's user ID in userName and the facet values in extra3/extra4, and
 * sendFinalResponse stores a temporary token in extra2. Failures are returned as numeric result
 * codes rather than thrown to the caller.
 */
package unnamed;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.dorrotro.android.client.appsdk.AppSDK2;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.norvemex.sbfido.FidoOperationInfo;
import jp.norvemex.sbfido.FidoOperationInfo.Operation;
import jp.norvemex.sbfido.RPHttpClient;
import jp.norvemex.sbfido.RPHttpClient.HTTPMethod;

import org.json.JSONException;
import org.json.JSONObject;

public final class FidoProcessor {

    /**
     * The caller fills this in before process, and the server steps rewrite some of its fields
     * during the operation.
     */
    public FidoOperationInfo operationInfo = new FidoOperationInfo();
    public FidoResult result = null;
    private boolean debug = false;

    public FidoProcessor (boolean verbose) {
        result = null;
        debug = verbose;
    }

    /**
     * Returns the value of "message" when the input is a JSON object holding that key; any other
     * input, including non-JSON text, comes back unchanged.
     */
    public static String extractMessage(String string) {
        try {
            JSONObject json = new JSONObject(string);
            string = json.getString("message");
        } catch (Exception e) {
        }
        return string;
    }

    /**
     * Accepts only "FIDO-" followed by a code whose value is 100. An empty or non-matching string
     * throws -1, and any other numeric code is thrown as is. For example, "FIDO-308" throws 308,
     * while "FIDO-1" throws -1 because the pattern needs at least two characters after the dash.
     */
    private static void checkErrorCode(String errorCode) {
        if (errorCode.length() == 0) {
            throw new FidoException(-1);
        }

        Pattern p = Pattern.compile("^FIDO-([0-9].+)$");
        Matcher m = p.matcher(errorCode);

        if (!m.find()) {
            throw new FidoException(-1);
        }

        // Characters after the first digit are not checked to be digits, so an input such as
        // "FIDO-1a" makes parseInt throw NumberFormatException instead of a FidoException.
        int status = Integer.parseInt(m.group(1));
        if (status == 100) {
            return;
        }
        throw new FidoException(status);
    }

    /**
     * Sends message to the server and then drives the client with the server's reply, according to
     * operationInfo.operation. FidoException codes become result codes in the catch below, and any
     * other exception yields 9.
     */
    private FidoResult processFido(Activity activity, String message) {
        FidoResult result = null;

        // Nop is rejected before any network call is made.
        if (operationInfo.operation == FidoOperationInfo.Operation.Nop) {
            if (debug) {
                Log.e("ProcessFido", "Invalid operation : " + operationInfo.operation);
            }
            return new FidoResult(operationInfo.operation, 9);
        }

        try {
            //FIDOサーバーへリクエストを送信
            String fidoMessage = sendRequest(activity, message);

            //Fidoメッセージの処理(FIDOクライアント経由の登録・登録解除・認証処理)
            switch (operationInfo.operation) {
                // sendRequest has already run at this point; it stored the transaction ID and
                // facet values that register and sendFinalResponse read from operationInfo.
                case Reg: {
                    if (Validator.isEmpty(fidoMessage)) {
                        if (debug) {
                            Log.e("ProcessFido", "FIDO message is null.");
                        }
                        throw new FidoException(9);
                    }

                    try {
                        // A new session is created for each operation; FidoSession.create only
                        // does real SDK setup while no SDK instance exists yet.
                        FidoSession client = FidoSession.create(activity, new AppSdkManager(activity), debug);

                        //登録処理(FIDOクライアント経由の登録)
                        String response = client.register(fidoMessage, operationInfo.userName, operationInfo.extra3, operationInfo.extra4);

                        //登録結果(FIDOクライアント側の処理結果)の送信
                        sendFinalResponse(response);
                    } catch (ResultException resultException) {
                        // Client outcomes map to result codes: CANCELED 6, NO_MATCH 13, FAILURE 5,
                        // anything else 11.
                        int errorCode;
                        switch (resultException.resultType) {
                            case CANCELED:
                                errorCode = 6;
                                break;
                            case NO_MATCH:
                                errorCode = 13;
                                break;

                            case FAILURE:
                                errorCode = 5;
                                break;

                            default:
                                errorCode = 11;
                                break;
                        }
                        // A failed registration may leave a partly created key in the client, so
                        // it is removed before the error is reported.
                        removeStoredKey(activity, operationInfo.userName);
                        throw new FidoException(errorCode);
                    } catch (Exception e) {
                        removeStoredKey(activity, operationInfo.userName);
                        // Any other failure, including a FidoException from sendFinalResponse,
                        // also triggers key removal and then reaches the outer handlers unchanged.
                        throw e;
                    }

                    // This constructor stores the string as the token and sets result code 0; for
                    // registration, that string is the user ID the server returned in sendRequest.
                    result = new FidoResult(operationInfo.operation, operationInfo.userName);
                }
                break;
                case Auth: {
                    if (Validator.isEmpty(fidoMessage)) {
                        if (debug) {
                            Log.e("ProcessFido", "FIDO message is null.");
                        }
                        throw new FidoException(9);
                    }

                    try {
                        FidoSession client = FidoSession.create(activity, new AppSdkManager(activity), debug);

                        //認証処理(FIDOクライアント経由の認証)
                        String response = client.authenticate(fidoMessage, operationInfo.extra3, operationInfo.extra4);

                        //認証結果(FIDOクライアント側の処理結果)の送信
                        sendFinalResponse(response);
                    } catch (ResultException resultException) {
                        int errorCode;
                        switch (resultException.resultType) {
                            case CANCELED:
                                errorCode = 6;
                                break;
                            case NO_MATCH:
                                errorCode = 13;
                                break;

                            case FAILURE:
                                errorCode = 5;
                                break;

                            default:
                                errorCode = 11;
                                break;
                        }
                        throw new FidoException(errorCode);
                    }

                    // extra2 holds the temporary token saved by sendFinalResponse, or its earlier
                    // value if the server sent none.
                    result = new FidoResult(operationInfo.operation, operationInfo.extra2);
                }
                break;
                // Deregistration sends nothing back to the server, and any client failure is
                // reported as 11.
                case DeReg: {
                    if (Validator.isEmpty(fidoMessage)) {
                        if (debug) {
                            Log.e("ProcessFido", "FIDO message is null.");
                        }
                        throw new FidoException(9);
                    }

                    try {
                        FidoSession client = FidoSession.create(activity, new AppSdkManager(activity), debug);

                        //登録解除処理(FIDOクライアント経由の登録解除)
                        client.deregister(fidoMessage);
                    } catch (ResultException resultException) {
                        throw new FidoException(11);
                    }

                    result = new FidoResult(operationInfo.operation, 0);
                }
                break;
                default:
                    if (debug) {
                        Log.e("ProcessFido", "Invalid operation : " + operationInfo.operation);
                    }
                    throw new FidoException(9);
            }
        } catch (FidoException exception) {
            if (debug) {
                Log.e("ProcessFido", "Exception", exception);
            }

            int errorCode;
            switch (exception.errorCode) {
                // The result carries the exception's server code, headers and body, and its result
                // code stays -1.
                case -1: {
                    errorCode = exception.serverCode;
                    result = new FidoResult(operationInfo.operation, errorCode, exception.headers, exception.body);
                }
                break;
                // For authentication, 307 is reported as 14; other operations keep 307.
                case 307: {
                    if (operationInfo.operation == FidoOperationInfo.Operation.Auth) {
                        result = new FidoResult(operationInfo.operation, 14);
                    } else {
                        errorCode = exception.errorCode;
                        result = new FidoResult(operationInfo.operation, errorCode);
                    }
                }
                break;
                default: {
                    errorCode = exception.errorCode;
                    result = new FidoResult(operationInfo.operation, errorCode);
                }
                break;
            }
            return result;
        } catch (Exception exception) {
            if (debug) {
                Log.e("ProcessFido", "Exception", exception);
            }
            // Exceptions other than FidoException, such as JSON or encoding errors, are reported
            // as 9.
            return new FidoResult(operationInfo.operation, 9);
        }

        return result;
    }

    //FIDOサーバーへリクエストを送信
    private String sendRequest(Activity activity, String fidoMessage) throws UnsupportedEncodingException, MalformedURLException, JSONException {
        // Posts {"fido_message": ...} to operationInfo.appId and returns the decoded server FIDO
        // message. The Authorization and IdpId headers are added only when extraData and userName
        // are non-empty.
        String message = null;

        JSONObject request = new JSONObject();
        request.put("fido_message", fidoMessage);

        RPHttpClient http = new RPHttpClient(HTTPMethod.POST, operationInfo.appId, debug);
        http.contentType = "application/json; charset=UTF-8";

        if (!TextUtils.isEmpty(operationInfo.extraData)) {
            http.addHeader("Authorization", "Bearer " + operationInfo.extraData);
        }
        if (!TextUtils.isEmpty(operationInfo.userName)) {
            http.addHeader("X-SBFIDO-IdpId", operationInfo.userName);
        }

        // For deregistration the body's fido_message is sent empty, and the key is identified by a
        // fixed AaId header plus the locally stored key ID, when one exists.
        if (operationInfo.operation == FidoOperationInfo.Operation.DeReg) {
            http.addHeader("X-SBFIDO-AaId", "DAB8#0031");

            //Keyの送信
            FidoDatabase database = new FidoDatabase(activity.getApplicationContext(), debug);
            String keyId = database.getKeyId(operationInfo.userName);
            if (!TextUtils.isEmpty(keyId)) {
                http.addHeader("X-SBFIDO-KeyId", keyId);
            }

            request.put("fido_message", "");
        }

        http.requestBody = request.toString();

        String response = http.execute();

        // The headers are checked only after the body has parsed, and every violation throws 50.
        try {
            message = parseResponse(response);

            String responseHeaderValue;

            // X-SBFIDO-TxnId
            responseHeaderValue = http.getResponseHeader("X-SBFIDO-TxnId");
            if (!Validator.isWithinLength(responseHeaderValue, 64)) {
                throw new FidoException(50);
            }
            final String txnId = responseHeaderValue;

            // X-SBFIDO-IdpId
            responseHeaderValue = http.getResponseHeader("X-SBFIDO-IdpId");
            if (!Validator.isWithinLength(responseHeaderValue, 32)) {
                throw new FidoException(50);
            }
            final String idpId = responseHeaderValue;

            //ユーザ名の整合性チェック
            if (!TextUtils.isEmpty(operationInfo.userName)) {
                if (!operationInfo.userName.equals(idpId)) {
                    throw new FidoException(50);
                }
            }

            if ((operationInfo.operation == Operation.Reg) || (operationInfo.operation == Operation.Auth)) {
                //FacetCodeの保存
                String facetCode = http.getResponseHeader("X-SBFIDO-FacetCode");
                if (facetCode != null) {
                    int len = facetCode.length();
                    // Facet codes longer than 64 characters are rejected; when the header is
                    // missing, null is stored in extra3.
                    if ((len > 0) && (64 < len)) {
                        throw new FidoException(50);
                    }
                }
                // register and authenticate receive extra3 and extra4 as the facet code and facet
                // key.
                operationInfo.extra3 = facetCode;

                //FacetKeyの保存
                String facetKey = http.getResponseHeader("X-SBFIDO-FacetKey");
                operationInfo.extra4 = facetKey;
            }

            // Assigned last, so extra1 and userName stay unchanged when any check above fails.
            operationInfo.extra1 = txnId;
            operationInfo.userName = idpId;

        } catch (FidoException exception) {
            // A -1 from checkErrorCode is rethrown with code 200 plus the response headers and raw
            // body; other codes pass through unchanged.
            if (exception.errorCode == -1) {
                throw new FidoException(200, http.responseHeaders, response);
            } else {
                throw exception;
            }
        }

        return message;
    }

    /**
     * Requires all four keys fido_message, error, error_description and status, otherwise throws
     * 50. The error field must pass checkErrorCode, except that 308 is tolerated for
     * deregistration. fido_message may itself be JSON with a "message" field, and then that field
     * is used; the text is decoded as URL-safe Base64 and read as UTF-8.
     */
    private String parseResponse(String response) throws UnsupportedEncodingException, JSONException {
        String message = null;

        JSONObject jsonObject = new JSONObject(response);
        if (!jsonObject.has("fido_message") ||
            !jsonObject.has("error") ||
            !jsonObject.has("error_description") ||
            !jsonObject.has("status")) {
            //全てのキーが揃っていない場合は異常系にする
            throw new FidoException(50);
        }

        try {
            String errorCode = jsonObject.getString("error");
            checkErrorCode(errorCode);
        } catch (FidoException fidoException) {
            if (fidoException.errorCode == 308) {
                if (operationInfo.operation == Operation.DeReg) {
                    //そのままの処理を行える
                } else {
                    throw fidoException;
                }
            } else {
                throw fidoException;
            }
        }

        String fidoMessage = jsonObject.getString("fido_message");
        if (TextUtils.isEmpty(fidoMessage)) {
            throw new FidoException(50);
        }

        // When fido_message is not JSON, the JSONException is ignored and the string is decoded as
        // it stands.
        try {
            JSONObject subJsonObject = new JSONObject(fidoMessage);
            fidoMessage = subJsonObject.getString("message");
        } catch (JSONException ignored) {
        }

        byte[] data = Base64.decode(fidoMessage, Base64.URL_SAFE);

        message = new String(data, "UTF-8");

        return message;
    }

    //登録途中の鍵情報をFIDOクライアントから削除
    private boolean removeStoredKey(Activity activity, String userName) {
        boolean removed;

        try {
            FidoDatabase database = new FidoDatabase(activity.getApplicationContext(), debug);
            if (database.isUserRegistered(userName)) {
                String appId = database.getAppId(userName);
                String keyId = database.getKeyId(userName);
                FidoSession client = FidoSession.create(activity, new AppSdkManager(activity), debug);
                client.removeKey(appId, keyId);
            }
            removed = true;
        } catch (Exception exception) {
            if (debug) {
                Log.e("ProcessFido", "Exception", exception);
            }
            removed = false;
        }

        return removed;
    }

    //FIDOサーバーへリクエストを送信
    private void sendFinalResponse(final String fidoResponse) throws UnsupportedEncodingException, MalformedURLException, JSONException {
        JSONObject request = new JSONObject();
        request.put("fido_message", fidoResponse);

        RPHttpClient http = new RPHttpClient(HTTPMethod.POST, operationInfo.facetId, debug);
        http.contentType = "application/json; charset=UTF-8";

        http.addHeader("X-SBFIDO-TxnId", operationInfo.extra1);
        http.addHeader("X-SBFIDO-IdpId", operationInfo.userName);
        // In silent mode the device model is sent as unpadded URL-safe Base64 of {"DeviceName":
        // model}.
        if (operationInfo.silent == true) {
            JSONObject headerJsonObject = new JSONObject();
            headerJsonObject.put("DeviceName", android.os.Build.MODEL);
            String base64 = Base64.encodeToString(headerJsonObject.toString().getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            http.addHeader("X-SBFIDO-ExtInfo", base64);
        }

        http.requestBody = request.toString();

        String response = http.execute();

        try {
            String responseHeaderValue;

            // X-SBFIDO-TxnId
            responseHeaderValue = http.getResponseHeader("X-SBFIDO-TxnId");
            if (!Validator.isWithinLength(responseHeaderValue, 64)) {
                throw new FidoException(50);
            }
            final String txnId = responseHeaderValue;
            //TxnId
            if (!TextUtils.isEmpty(operationInfo.extra1)) {
                if (!operationInfo.extra1.equals(txnId)) {
                    throw new FidoException(50);
                }
            }

            // X-SBFIDO-IdpId
            responseHeaderValue = http.getResponseHeader("X-SBFIDO-IdpId");
            if (!Validator.isWithinLength(responseHeaderValue, 32)) {
                throw new FidoException(50);
            }
            final String idpId = responseHeaderValue;
            //ユーザ名の整合性チェック
            if (!TextUtils.isEmpty(operationInfo.userName)) {
                if (!operationInfo.userName.equals(idpId)) {
                    throw new FidoException(50);
                }
            }

            // X-SBFIDO-TmpAuthToken
            responseHeaderValue = http.getResponseHeader("X-SBFIDO-TmpAuthToken");
            // The token header is optional; when it is absent, extra2 keeps its previous value.
            if (responseHeaderValue != null) {
                if (responseHeaderValue.length() > 64) {
                    throw new FidoException(50);
                }
                operationInfo.extra2 = responseHeaderValue;
            }

            JSONObject json = new JSONObject(response);
            if (!json.has("fido_message") ||
                !json.has("error") ||
                !json.has("error_description") ||
                !json.has("status")) {
                //全てのキーが揃っていない場合は異常系にする
                throw new FidoException(50);
            }

            String errorValue = json.getString("error");
            // Headers are checked before the body, so the token may already be stored when a body
            // check fails.
            checkErrorCode(errorValue);
        } catch (FidoException exception) {
            if (exception.errorCode == -1) {
                throw new FidoException(200, http.responseHeaders, response);
            } else {
                throw exception;
            }
        }
    }

    /**
     * Clears the client's keys, then drops and recreates the three local tables so they end up
     * empty. A ResultException gives 11, any other exception 9, and success 0.
     */
    public final FidoResult resetFidoData(Activity activity) {
        FidoResult result;

        try {
            FidoSession client = FidoSession.create(activity, new AppSdkManager(activity), debug);
            client.reset();

            FidoDatabase database = new FidoDatabase(activity.getApplicationContext(), debug);
            // tableExists leaves the connection open, and the execSQL calls below depend on that.
            database.openDatabase();

            boolean exists;
            exists = database.tableExists("TABLE_RAW_KEY_HANDLE");
            if (exists == true) {
                database.database.execSQL("DROP TABLE TABLE_RAW_KEY_HANDLE");
            }

            exists = database.tableExists("TABLE_REG_COUNTER");
            if (exists == true) {
                database.database.execSQL("DROP TABLE TABLE_REG_COUNTER");
            }

            exists = database.tableExists("TABLE_SIGN_COUNTER");
            if (exists == true) {
                database.database.execSQL("DROP TABLE TABLE_SIGN_COUNTER");
            }

            // createTables reopens the connection itself and closes it when done.
            database.closeDatabase();
            database.createTables();
        } catch (ResultException resultException) {
            if (debug) {
                Log.e("ProcessFido", "Exception", resultException);
            }
            result = new FidoResult(operationInfo.operation, 11);
            return result;
        } catch (Exception exception) {
            if (debug) {
                Log.e("ProcessFido", "Exception", exception);
            }
            result = new FidoResult(operationInfo.operation, 9);
            return result;
        }

        result = new FidoResult(operationInfo.operation, 0);

        return result;
    }

    //FIDO操作(FIDOクライアント経由の登録・登録解除・認証)
    public final FidoResult process(Activity activity, final Operation operation) {
        AppSDK2.Operation sdkOperation;
        switch (operation) {
            case Reg: {
                sdkOperation = AppSDK2.Operation.REG;
            }
            break;
            case Auth: {
                sdkOperation = AppSDK2.Operation.AUTH;
            }
            break;
            case DeReg: {
                sdkOperation = AppSDK2.Operation.DELETE_REG;
            }
            break;
            default: {
                if (debug) {
                    Log.e("ProcessFido", "Invalid operation : " + operation);
                }
                return new FidoResult(operation, 9);
            }
        }

        //FIDO操作開始(FIDOクライアント経由の登録・登録解除・認証)
        String message = null;
        try  {
            if (false) {
                throw (ResultException) null;
            }
            FidoSession client = FidoSession.create(activity, new AppSdkManager(activity), debug);
            message = client.initOperation(sdkOperation);
        } catch (ResultException resultException) {
            if (debug) {
                Log.e("ProcessFido", "Exception", resultException);
            }
            return new FidoResult(operation, 11);
        } catch (Exception exception) {
            if (debug) {
                Log.e("ProcessFido", "Exception", exception);
            }
            return new FidoResult(operation, 9);
        }

        FidoResult result = processFido(activity, message);

        return result;
    }
}
