/*
 * Sends FIDO UAF registration, authentication and deregistration messages through the SDK manager.
 * For registration and authentication it first checks that this app is a trusted facet of the
 * message's app ID. The app ID comes from the first protocol message header. The trusted-facet
 * list is fetched from that app ID and compared with the SHA-1 hash of this app's signing
 * certificate. A successful registration writes the app ID into the user's key-handle row, and
 * reset sends a deregistration for each stored user that has both an app ID and a key ID.
 */
package unnamed;

import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.dorrotro.android.client.appsdk.AppSDK2;
import com.dorrotro.android.client.utils.Charsets;

import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.norvemex.sbfido.RPHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

class FidoClient extends FidoSession {
    private static final String TAG;
    /**
     * When true, sent and received messages and the compared facet IDs are logged; the flag is
     * also handed to the database and HTTP client.
     */
    private boolean debug;

    static {
        TAG = FidoClient.class.getSimpleName();
    }

    public FidoClient(AppSdkManager sdkManager, boolean debug) {
        super(sdkManager);
        this.debug = false;
        this.debug = debug;
    }

    private static String parseAppId(String message) {
        boolean valid = true;
        try {
            String decoded = new String(Base64.decode(message, 10), "UTF-8");
            String appId = new JSONArray(new JSONObject(decoded).getString("protocolMessage")).getJSONObject(0).getJSONObject("header").getString("appID");
            if (appId == null || appId.length() == 0 || appId.length() > 255 || !appId.toLowerCase().startsWith("https://")) {
                valid = false;
            }
            if (valid) {
                return appId;
            }
            throw new FidoException(16);
        } catch (Exception e) {
            throw new FidoException(16);
        }
    }

    /**
     * Writes the app ID bytes into APP_ID of the row whose USER_NAME blob equals the user name's
     * bytes, returning updateRow's result; any exception becomes FidoException(9).
     */
    private boolean saveKeyHandle(String userName, String appId) {
        try {
            FidoDatabase fidoDatabase = new FidoDatabase(this.sdkManager.activity.getApplicationContext(), this.debug);
            // The user name is matched as a hex blob literal
            StringBuilder stringBuilder = new StringBuilder();
            for (byte b : userName.getBytes()) {
                // Masking to 0..255 keeps negative bytes at two hex digits, e.g. "ab" gives 0x61
                // 0x62 and the clause USER_NAME = x'6162'.
                stringBuilder.append(String.format("%02x", new Object[]{Integer.valueOf(b & 255)}));
            }
            ContentValues contentValues = new ContentValues();
            contentValues.put("APP_ID", appId.getBytes());
            return fidoDatabase.updateRow("TABLE_RAW_KEY_HANDLE", contentValues, "USER_NAME = x'" + stringBuilder.toString() + "'");
        } catch (Exception e) {
            throw new FidoException(9);
        }
    }

    /**
     * GETs the trusted-facets JSON from the app ID URL, adding each header only when its value is
     * non-empty. Only the ids of the first trustedFacets entry are checked: it returns true on the
     * first android:apk-key-hash id equal to this app's hash, false if none match, and
     * FidoException(16) on any network, parse or lookup error.
     */
    private boolean isTrustedFacet(String facetUrl, String facetCode, String apiKey) {
        try {
            RPHttpClient client = new RPHttpClient(RPHttpClient.HTTPMethod.GET, facetUrl, this.debug);
            if (facetCode != null && facetCode.length() > 0) {
                client.addHeader("X-SBFIDO-FacetCode", facetCode);
            }
            if (apiKey != null && apiKey.length() > 0) {
                client.addHeader("X-SBAPI-KEY", apiKey);
            }
            String response = client.execute();
            JSONObject json = new JSONObject(response);
            JSONArray trustedFacets = new JSONArray(json.getString("trustedFacets"));
            JSONArray ids = new JSONArray(trustedFacets.getJSONObject(0).getString("ids"));
            for (int i = 0; i < ids.length(); i++) {
                Matcher matcher = Pattern.compile("^android:apk-key-hash:(.+)$").matcher(ids.get(i).toString());
                if (matcher.find()) {
                    String registeredFacetId = matcher.group(1);
                    String packageName = this.sdkManager.activity.getApplicationContext().getPackageName();
                    // Flag 64 is PackageManager.GET_SIGNATURES, needed for signatures to be filled
                    // in.
                    PackageInfo packageInfo = this.sdkManager.activity.getApplicationContext().getPackageManager().getPackageInfo(packageName, 64);
                    if (packageInfo.signatures.length == 0) {
                        throw new RuntimeException("App sigantures are not found.");
                    }
                    // Facet ID of this app: hash of its first signing certificate
                    String thisFacetId = Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(packageInfo.signatures[0].toByteArray()), 3);
                    if (this.debug) {
                        Log.i(TAG, "[Registered FacetID / ThisApps FacetID] : " + registeredFacetId + " / " + thisFacetId);
                    }
                    if (registeredFacetId.equals(thisFacetId)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            throw new FidoException(16);
        }
    }

    @Override
    public final String initOperation(AppSDK2.Operation operation) {
        return this.sdkManager.initOperation(operation);
    }

    @Override
    public final String authenticate(String message, String facetCode, String apiKey) throws ResultException {
        // parseAppId and the endpoint both get the unwrapped message, not the caller's argument.
        message = FidoProcessor.extractMessage(message);
        if (isTrustedFacet(parseAppId(message), facetCode, apiKey)) {
            if (this.debug) {
                Log.i(TAG, "[Authentication] send : " + message);
            }
            String response = this.sdkManager.process(Endpoints.FIDO, message);
            if (this.debug) {
                Log.i(TAG, "[Authentication] received : " + response);
            }
            return response;
        }
        throw new FidoException(16);
    }

    @Override
    public final String register(String message, String userName, String facetCode, String apiKey) throws ResultException {
        message = FidoProcessor.extractMessage(message);
        String parseAppId = parseAppId(message);
        if (isTrustedFacet(parseAppId, facetCode, apiKey)) {
            if (this.debug) {
                Log.i(TAG, "[Registration] send : " + message);
            }
            String response = this.sdkManager.process(Endpoints.FIDO, message);
            if (this.debug) {
                Log.i(TAG, "[Registration] received : " + response);
            }
            // The save runs after the message has already been sent, so a failure here throws
            // FidoException(9) after the server exchange.
            if (saveKeyHandle(userName, parseAppId)) {
                return response;
            }
            throw new FidoException(9);
        }
        throw new FidoException(16);
    }

    @Override
    public final void reset() throws ResultException {
        String[] userNames = new String[0];
        FidoDatabase fidoDatabase = new FidoDatabase(this.sdkManager.activity.getApplicationContext(), this.debug);
        fidoDatabase.openDatabase();
        Cursor cursor = fidoDatabase.database.rawQuery("SELECT USER_NAME FROM TABLE_RAW_KEY_HANDLE ", null);
        if (cursor == null) {
            if (fidoDatabase.verbose) {
                Log.e("Database", "[getUserList] Raw query is failed.");
            }
            fidoDatabase.closeDatabase();
        } else {
            int count = cursor.getCount();
            cursor.moveToFirst();
            userNames = new String[count];
            // The cursor is stepped exactly count times; a null blob leaves that slot null.
            for (int i = 0; i < count; i++) {
                byte[] blob = cursor.getBlob(cursor.getColumnIndex("USER_NAME"));
                if (blob != null) {
                    userNames[i] = new String(blob);
                }
                cursor.moveToNext();
            }
            cursor.close();
            fidoDatabase.closeDatabase();
        }
        for (String userName : userNames) {
            String appId = fidoDatabase.getAppId(userName);
            String keyId = fidoDatabase.getKeyId(userName);
            if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(keyId)) {
                removeKey(appId, keyId);
            }
        }
    }

    @Override
    public final void deregister(String message) throws ResultException {
        this.sdkManager.initOperation(AppSDK2.Operation.DELETE_REG);
        if (this.debug) {
            Log.i(TAG, "[Deregistration] send : " + message);
        }
        String response = this.sdkManager.process(Endpoints.DEREGISTER, message);
        if (this.debug) {
            Log.i(TAG, "[Deregistration] received : " + response);
        }
    }

    @Override
    public final void removeKey(String appId, String keyId) throws ResultException {
        String param = String.format("{\"protocolMessages\":[{\"protocol\":\"uaf_1.0\",\"protocolMessage\":\"[{\\\"header\\\":{\\\"upv\\\":{\\\"major\\\":1,\\\"minor\\\":0},\\\"op\\\":\\\"Dereg\\\",\\\"appID\\\":\\\"%s\\\"},\\\"authenticators\\\":[{\\\"aaid\\\":\\\"DAB8#0031\\\",\\\"keyID\\\":\\\"%s\\\"}]}]\"}],\"version\":\"1.0\",\"operation\":\"DELETE_REG\"}", new Object[]{appId, keyId});
        // UTF-8 bytes are encoded as URL-safe, unwrapped Base64 (flags 10), the same encoding
        // parseAppId decodes.
        String encoded = new String(Base64.encode(param.getBytes(Charsets.utf8Charset), 10), Charsets.utf8Charset);
        this.sdkManager.initOperation(AppSDK2.Operation.DELETE_REG);
        if (this.debug) {
            Log.i(TAG, "[Remove] send : " + encoded);
        }
        String response = this.sdkManager.process(Endpoints.DEREGISTER, encoded);
        if (this.debug) {
            Log.i(TAG, "[Remove] received : " + response);
        }
    }
}
