/*
 * Acts as the UAF client inside the app. processIntent reads UAFIntentType and answers DISCOVER
 * with discovery data built from the ASM's GetInfo. For CHECK_POLICY and UAF_OPERATION it runs
 * operation, which takes the 1.0 message, validates the caller's facet, picks an authenticator by
 * the policy and, for Reg or Auth, builds FinalChallengeParams and sends Register or Authenticate
 * to the ASM. Each ASM call passes through sendToAsm, which blocks in
 * ActivityStarter.startActivityForResult while AsmRequestActivity relays the JSON to AsmActivity
 * and hands back its "message" result. ASM status codes become UafException errors, and
 * processIntent reports them in errorCode.
 */
package com.dorrotro.android.uaf.framework.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.util.Base64;

import com.dorrotro.android.client.asm.api.uaf.json.Version;
import com.dorrotro.android.client.utils.ActivityStarter;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.Logger;
import com.fidoalliance.uaf.app.api.UAFIntentType;
import com.garletra.uaf.ver0100.types.UafError;
import com.garletra.uaf.ver0100.types.UafException;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import org.uaf.app.message.UafRequest;

/**
 * The embedded FIDO UAF 1.0 client. Takes the UAF intents of the app (DISCOVER, CHECK_POLICY,
 * UAF_OPERATION with extras message, channelBindings and origin), talks to the app's ASM through
 * AsmActivity (ASM JSON in extra "message") and answers with the result Intent (extras
 * UAFIntentType, errorCode, message, discoveryData). Must not run on the main thread.
 */
public class UafIntentProcessor {
    private static final String TAG = UafIntentProcessor.class.getSimpleName();
    /**
     * Started by class name within this app's own package.
     */
    private static final String ASM_ACTIVITY = "com.dorrotro.android.client.asm.core.uaf.AsmActivity";
    private static final String EXTRA_MESSAGE = "message";
    private static final int ASM_REQUEST_CODE = 1;
    /**
     * The only version supported. It is listed in discovery, matched against header.upv, and sent
     * as asmVersion in every ASM request.
     */
    private static final Version UAF_VERSION = new Version(1, 0);

    private final Gson mGson = new Gson();

    public UafIntentProcessor() {
    }

    public Intent processIntent(Intent request, Context context) {
        Intent response = new Intent();
        UafError.Error error = UafError.Error.NO_ERROR;
        try {
            // valueOf throws on a missing or unknown type name; that RuntimeException is answered
            // with PROTOCOL_ERROR. Enum values other than the three requests reach default.
            switch (UAFIntentType.valueOf(request.getStringExtra("UAFIntentType"))) {
                case DISCOVER:
                    response.putExtra("UAFIntentType", UAFIntentType.DISCOVER_RESULT.name());
                    response.putExtra("discoveryData", discover(context).toString());
                    break;
                case CHECK_POLICY:
                    response.putExtra("UAFIntentType", UAFIntentType.CHECK_POLICY_RESULT.name());
                    // A policy check runs the same authenticator selection and stops before the
                    // ASM operation, so errorCode alone carries its result.
                    operation(request, context, true);
                    break;
                case UAF_OPERATION:
                    response.putExtra("UAFIntentType", UAFIntentType.UAF_OPERATION_RESULT.name());
                    String uafResponse = operation(request, context, false);
                    // Dereg returns null, so its result has no message extra.
                    if (uafResponse != null) {
                        JsonObject uafMessage = new JsonObject();
                        uafMessage.addProperty("uafProtocolMessage", uafResponse);
                        response.putExtra(EXTRA_MESSAGE, uafMessage.toString());
                    }
                    break;
                default:
                    throw new UafException(UafError.Error.PROTOCOL_ERROR, "Unexpected intent type");
            }
        } catch (UafException e) {
            Logger.e(TAG, "UAF request failed: " + e.getMessage());
            error = e.getError();
        } catch (RuntimeException e) {
            // unknown intent type, malformed JSON, fields of the wrong type
            Logger.e(TAG, "Malformed UAF request", e);
            error = UafError.Error.PROTOCOL_ERROR;
        }
        // Set on every path; NO_ERROR when nothing was thrown.
        response.putExtra("errorCode", error.getCode());
        return response;
    }

    /**
     * DiscoveryData: the UAF versions of this client and the authenticators its ASM reports.
     */
    private JsonObject discover(Context context) throws UafException {
        JsonArray versions = new JsonArray();
        versions.add(mGson.toJsonTree(UAF_VERSION));
        JsonArray authenticators = new JsonArray();
        for (JsonElement el : getInfo(context)) {
            // Each GetInfo entry is copied before ASM-only fields are stripped. The same versions
            // array is added to each entry and to the top level.
            JsonObject auth = el.getAsJsonObject().deepCopy();
            // ASM-only fields are not part of the client's Authenticator dictionary
            for (String key : new String[] {"authenticatorIndex", "asmVersions", "isUserEnrolled", "hasSettings", "isRoamingAuthenticator"}) {
                auth.remove(key);
            }
            auth.add("supportedUAFVersions", versions);
            authenticators.add(auth);
        }
        JsonObject data = new JsonObject();
        data.add("supportedUAFVersions", versions);
        // The client vendor reported is this app's package name.
        data.addProperty("clientVendor", context.getPackageName());
        data.add("availableAuthenticators", authenticators);
        return data;
    }

    /**
     * Runs one UAF request (Reg, Auth, Dereg) and returns the UAF response message, null for
     * Dereg and for a policy check.
     */
    private String operation(Intent request, Context context, boolean checkPolicyOnly) throws UafException {
        // The "message" extra is parsed into UafRequest, whose request field holds the UAF message
        // array as a JSON string that is parsed again below.
        UafRequest uafRequest = mGson.fromJson(request.getStringExtra(EXTRA_MESSAGE), UafRequest.class);
        if (uafRequest == null || uafRequest.request == null) {
            throw new UafException(UafError.Error.PROTOCOL_ERROR, "No UAF message");
        }
        // the message carries one entry per protocol version; this client takes the 1.0 one
        JsonObject message = null;
        for (JsonElement el : JsonParser.parseString(uafRequest.request).getAsJsonArray()) {
            Version upv = mGson.fromJson(el.getAsJsonObject().getAsJsonObject("header").get("upv"), Version.class);
            // Entries whose upv lacks major or minor are skipped; the first that passes
            // checkVersion against 1.0 is used.
            if (upv != null && upv.major != null && upv.minor != null && upv.checkVersion(UAF_VERSION)) {
                message = el.getAsJsonObject();
                break;
            }
        }
        if (message == null) {
            throw new UafException(UafError.Error.UNSUPPORTED_VERSION, "No UAF 1.0 message");
        }
        JsonObject header = message.getAsJsonObject("header");
        String op = header.get("op").getAsString();
        // A missing appID reads as empty and is replaced below by the facet ID the validator
        // returns. The header is updated so the response echoes it.
        String appID = header.has("appID") ? header.get("appID").getAsString() : "";

        Activity activity = context instanceof Activity ? (Activity) context : null;
        String facetID = new FacetIDsValidator(appID, context).validateCaller(Binder.getCallingPid(),
                Binder.getCallingUid(), activity, request.getStringExtra("origin"), UAF_VERSION);
        if (appID.length() == 0) {
            appID = facetID;
            header.addProperty("appID", appID);
        }

        // GetInfo is asked again for every operation, so the choice reflects the ASM's current
        // list.
        JsonArray authenticators = getInfo(context);
        if ("Dereg".equals(op)) {
            if (checkPolicyOnly) {
                throw new UafException(UafError.Error.PROTOCOL_ERROR, "No policy in Dereg");
            }
            // Each Dereg entry goes to every ASM authenticator with the same AAID; its keyID is
            // forwarded as given.
            for (JsonElement el : message.getAsJsonArray("authenticators")) {
                JsonObject dereg = el.getAsJsonObject();
                for (JsonElement a : authenticators) {
                    JsonObject auth = a.getAsJsonObject();
                    if (auth.get("aaid").getAsString().equals(dereg.get("aaid").getAsString())) {
                        JsonObject args = new JsonObject();
                        args.addProperty("appID", appID);
                        args.add("keyID", dereg.get("keyID"));
                        sendToAsm(context, "Deregister", auth, args);
                    }
                }
            }
            return null;
        }
        boolean reg = "Reg".equals(op);
        if (!reg && !"Auth".equals(op)) {
            throw new UafException(UafError.Error.PROTOCOL_ERROR, "Unknown operation " + op);
        }

        // the first authenticator that one accepted set of the policy allows
        JsonObject policy = message.getAsJsonObject("policy");
        JsonObject chosen = null;
        JsonObject criteria = null;
        // Accepted sets are tried in order, but only the first criteria of each set is checked.
        // The first authenticator found wins and is never replaced. For example, with sets
        // [[c1],[c2]] and authenticators X and Y, Y is chosen if X fails c1 and Y matches it, even
        // when X matches c2.
        for (JsonElement set : policy.getAsJsonArray("accepted")) {
            JsonObject c = set.getAsJsonArray().get(0).getAsJsonObject();
            for (JsonElement a : authenticators) {
                if (chosen == null && matches(a.getAsJsonObject(), c) && !disallowed(a.getAsJsonObject(), policy)
                        && !(reg && holdsDisallowedKey(context, a.getAsJsonObject(), policy, appID))) {
                    chosen = a.getAsJsonObject();
                    criteria = c;
                }
            }
        }
        if (chosen == null) {
            throw new UafException(UafError.Error.NO_SUITABLE_AUTHENTICATOR, "No authenticator matches the policy");
        }
        if (checkPolicyOnly) {
            return null;
        }

        // FinalChallengeParams
        JsonObject fc = new JsonObject();
        fc.addProperty("appID", appID);
        fc.add("challenge", message.get("challenge"));
        fc.addProperty("facetID", facetID);
        String channelBindings = request.getStringExtra("channelBindings");
        fc.add("channelBinding", channelBindings == null ? new JsonObject() : JsonParser.parseString(channelBindings));
        String fcParams = Base64.encodeToString(fc.toString().getBytes(Charsets.utf8Charset),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        // the ASM hashes the final challenge itself
        JsonObject args = new JsonObject();
        args.addProperty("appID", appID);
        args.addProperty("finalChallenge", fcParams);
        if (reg) {
            args.add("username", message.get("username"));
            // Takes the first of the authenticator's types that the criteria accept, or its first
            // type when the criteria name none. When the criteria name types, matches has already
            // required an overlap.
            JsonArray types = chosen.getAsJsonArray("attestationTypes");
            for (JsonElement t : types) {
                if (!criteria.has("attestationTypes") || criteria.getAsJsonArray("attestationTypes").contains(t)) {
                    args.add("attestationType", t);
                    break;
                }
            }
        } else {
            // The chosen criteria's keyIDs limit the ASM to those keys; without them the ASM uses
            // every key this app has stored.
            if (criteria.has("keyIDs")) {
                args.add("keyIDs", criteria.get("keyIDs"));
            }
            // Only the first transaction whose contentType equals the authenticator's
            // tcDisplayContentType is forwarded. When none matches, an empty array is sent, which
            // the ASM treats as no transaction.
            if (message.has("transaction")) {
                JsonArray transactions = new JsonArray();
                for (JsonElement t : message.getAsJsonArray("transaction")) {
                    if (t.getAsJsonObject().get("contentType").equals(chosen.get("tcDisplayContentType"))) {
                        transactions.add(t);
                        break;
                    }
                }
                args.add("transaction", transactions);
            }
        }
        JsonObject asmResponse = sendToAsm(context, reg ? "Register" : "Authenticate", chosen, args);
        // The UAF response holds the header, which may now carry the filled-in appID, the fcParams
        // and one assertion. It is wrapped in an array.
        JsonObject assertion = asmResponse.getAsJsonObject("responseData");

        JsonObject uafResponse = new JsonObject();
        uafResponse.add("header", header);
        uafResponse.addProperty("fcParams", fcParams);
        JsonArray assertions = new JsonArray();
        JsonObject authenticatorAssertion = new JsonObject();
        authenticatorAssertion.add("assertionScheme", assertion.get("assertionScheme"));
        authenticatorAssertion.add("assertion", assertion.get("assertion"));
        assertions.add(authenticatorAssertion);
        uafResponse.add("assertions", assertions);
        JsonArray uafMessage = new JsonArray();
        uafMessage.add(uafResponse);
        return uafMessage.toString();
    }

    /**
     * True as soon as one disallowed entry without keyIDs matches the authenticator.
     */
    private static boolean disallowed(JsonObject auth, JsonObject policy) {
        if (policy.has("disallowed")) {
            for (JsonElement c : policy.getAsJsonArray("disallowed")) {
                // a disallowed entry naming keyIDs only excludes those keys
                if (!c.getAsJsonObject().has("keyIDs") && matches(auth, c.getAsJsonObject())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Whether the authenticator already holds a key for appID that a disallowed entry names.
     */
    private boolean holdsDisallowedKey(Context context, JsonObject auth, JsonObject policy, String appID) throws UafException {
        if (!policy.has("disallowed")) {
            return false;
        }
        // Registrations are fetched lazily, at most once, and only when a keyIDs entry matches the
        // authenticator. Key IDs are compared as the Base64 strings that GetRegistrations returns.
        JsonArray keyIDs = null;
        for (JsonElement c : policy.getAsJsonArray("disallowed")) {
            JsonObject entry = c.getAsJsonObject();
            if (entry.has("keyIDs") && matches(auth, entry)) {
                if (keyIDs == null) {
                    keyIDs = new JsonArray();
                    JsonObject regs = sendToAsm(context, "GetRegistrations", auth, new JsonObject()).getAsJsonObject("responseData");
                    for (JsonElement r : regs.getAsJsonArray("appRegs")) {
                        if (appID.equals(r.getAsJsonObject().get("appID").getAsString())) {
                            keyIDs.addAll(r.getAsJsonObject().getAsJsonArray("keyIDs"));
                        }
                    }
                }
                for (JsonElement k : entry.getAsJsonArray("keyIDs")) {
                    if (keyIDs.contains(k)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * MatchCriteria of the UAF protocol against one authenticator of the ASM's GetInfo.
     */
    private static boolean matches(JsonObject auth, JsonObject c) {
        // Every criterion present must pass and absent ones are ignored. The vendor ID is the part
        // of the AAID before "#".
        if (c.has("aaid") && !c.getAsJsonArray("aaid").contains(auth.get("aaid"))) {
            return false;
        }
        if (c.has("vendorID") && !c.getAsJsonArray("vendorID").contains(
                new JsonPrimitive(auth.get("aaid").getAsString().split("#")[0]))) {
            return false;
        }
        for (String field : new String[] {"userVerification", "keyProtection", "matcherProtection", "attachmentHint", "tcDisplay"}) {
            // Bit fields pass when any bit is shared. For example, criteria 0x2 against an
            // authenticator value of 0x6 gives 0x2 and passes, while 0x1 against 0x6 gives 0 and
            // fails.
            if (c.has(field) && (c.get(field).getAsLong() & auth.get(field).getAsLong()) == 0) {
                return false;
            }
        }
        if (c.has("authenticationAlgorithms") && !c.getAsJsonArray("authenticationAlgorithms").contains(auth.get("authenticationAlgorithm"))) {
            return false;
        }
        if (c.has("assertionSchemes") && !c.getAsJsonArray("assertionSchemes").contains(auth.get("assertionScheme"))) {
            return false;
        }
        // Checked last; the result depends on whether at least one of the authenticator's types is
        // accepted.
        if (c.has("attestationTypes")) {
            boolean any = false;
            for (JsonElement t : auth.getAsJsonArray("attestationTypes")) {
                any |= c.getAsJsonArray("attestationTypes").contains(t);
            }
            return any;
        }
        return true;
    }

    private JsonArray getInfo(Context context) throws UafException {
        JsonObject request = new JsonObject();
        request.add("asmVersion", mGson.toJsonTree(UAF_VERSION));
        request.addProperty("requestType", "GetInfo");
        // Sent without an authenticatorIndex, which the ASM ignores for GetInfo.
        return sendToAsm(context, request).getAsJsonObject("responseData").getAsJsonArray("Authenticators");
    }

    private JsonObject sendToAsm(Context context, String requestType, JsonObject auth, JsonObject args) throws UafException {
        JsonObject request = new JsonObject();
        request.add("asmVersion", mGson.toJsonTree(UAF_VERSION));
        request.addProperty("requestType", requestType);
        // The index is copied from the GetInfo entry, so commands reach the authenticator that was
        // chosen.
        request.add("authenticatorIndex", auth.get("authenticatorIndex"));
        request.add("args", args);
        return sendToAsm(context, request);
    }

    /**
     * One ASM request through AsmActivity, started for result by AsmRequestActivity.
     */
    private JsonObject sendToAsm(Context context, JsonObject request) throws UafException {
        Intent intent = new Intent(context, AsmRequestActivity.class);
        // Blocks until AsmRequestActivity hands back a result. Null means the ASM did not finish
        // with RESULT_OK or sent no message.
        String response = (String) ActivityStarter.startActivityForResult(context, intent, request.toString(), ASM_REQUEST_CODE);
        if (response == null) {
            throw new UafException(UafError.Error.UNKNOWN, "No response from the ASM");
        }
        JsonObject asmResponse = JsonParser.parseString(response).getAsJsonObject();
        int statusCode = asmResponse.get("statusCode").getAsInt();
        // Only 0 returns the response. 3, 9 and 16 map to their own client errors, and every other
        // status becomes UNKNOWN.
        switch (statusCode) {
            case 0:
                return asmResponse;
            case 3:
                throw new UafException(UafError.Error.USER_CANCELLED, "ASM: user cancelled");
            case 9:
                throw new UafException(UafError.Error.KEY_DISAPPEARED_PERMANENTLY, "ASM: key disappeared");
            case 16:
                throw new UafException(UafError.Error.USER_LOCKOUT, "ASM: user lockout");
            default:
                throw new UafException(UafError.Error.UNKNOWN, "ASM status " + statusCode);
        }
    }

    /**
     * Headless activity that starts AsmActivity for result, so that the ASM knows its caller, and
     * hands the ASM's response back to the waiting processor.
     */
    public static class AsmRequestActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // setActivity returning false ends this activity at once, without starting the ASM.
            if (!ActivityStarter.setActivity(this, getIntent())) {
                finish();
            } else if (savedInstanceState == null) {
                Intent asm = new Intent().setClassName(this, ASM_ACTIVITY);
                asm.putExtra(EXTRA_MESSAGE, (String) ActivityStarter.getIncomingData(getIntent()));
                startActivityForResult(asm, ASM_REQUEST_CODE);
            }
        }

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Only RESULT_OK with data passes the ASM's message; anything else passes null, which
            // sendToAsm reports as no response.
            ActivityStarter.setResult(getIntent(), resultCode == RESULT_OK && data != null ? data.getStringExtra(EXTRA_MESSAGE) : null);
            finish();
        }
    }
}
