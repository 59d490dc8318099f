/*
 * Serves ASM JSON requests from one calling package for one authenticator. process parses the
 * request and dispatch checks the version, kernel and index, then routes by requestType. Each
 * operation builds AKRequestParams, has the matcher verify the user where needed, and runs the
 * command through command, which turns kernel status codes into AsmException. Keys are bound to a
 * SHA-256 token over AppID and caller package, and the "dbFido" key-handle table is read directly
 * to list or filter registrations by that token. process answers with statusCode on every handled
 * path, plus responseData when an operation returns data.
 */
package com.dorrotro.android.uaf.asmcore;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.fingerprint.FingerprintManager;
import android.util.Base64;

import com.dorrotro.android.client.asm.api.AsmError;
import com.dorrotro.android.client.asm.api.AsmException;
import com.dorrotro.android.client.asm.api.uaf.json.Version;
import com.dorrotro.android.client.asm.sdk.IAKSelector;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorDescriptor;
import com.dorrotro.android.client.asm.sdk.IAuthenticatorKernel;
import com.dorrotro.android.client.asm.sdk.IMatcher;
import com.dorrotro.android.client.asm.sdk.ProtocolType;
import com.dorrotro.android.client.asm.sdk.UVTMatcherOutParams;
import com.dorrotro.android.client.utils.Charsets;
import com.dorrotro.android.client.utils.Logger;
import com.dorrotro.android.uaf.asmcore.AKProcessor.AKRequestParams;
import com.dorrotro.android.uaf.asmcore.AKProcessor.AKResponseParams;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import unnamed.ByteUtils;

/**
 * The UAF ASM (FIDO UAF ASM API 1.0) for one calling package: takes an ASM JSON request, runs the
 * matcher and the authenticator command, and answers in ASM JSON.
 */
public class UafAsm {

	private static final String TAG = UafAsm.class.getSimpleName();
	/**
	 * URL-safe Base64 without padding or line breaks, used to decode key IDs and transaction
	 * content from requests and to encode key IDs and assertions in responses.
	 */
	private static final int B64 = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
	private static final int MAX_FAILED_VERIFICATIONS = 5;
	/**
	 * Static, so failed matcher attempts are counted across every UafAsm instance in the process;
	 * the callback changes it only under the UafAsm class lock.
	 */
	private static int failedVerifications = 0;

	private final Context context;
	private final String callerPackage;
	private final AuthenticatorDescriptor descriptor;
	/**
	 * Both stay null when loading fails in the constructor, because the exception skips the rest;
	 * dispatch then answers every request with FAILURE.
	 */
	private IMatcher matcher;
	private IAKSelector akSelector;

	private static final IMatcher.MatcherInParams.IAntiHammeringCallback antiHammering = new IMatcher.MatcherInParams.IAntiHammeringCallback() {
		@Override public boolean incrementFailedCount() {
			synchronized (UafAsm.class) {
				// Pre-increment, then compare: with a limit of 5, the fifth failure in a row
				// returns true, and so does every later one until resetFailedCount sets the count
				// back to zero.
				return ++failedVerifications >= MAX_FAILED_VERIFICATIONS;
			}
		}

		@Override public void resetFailedCount() {
			synchronized (UafAsm.class) {
				failedVerifications = 0;
			}
		}
	};

	public UafAsm(Context context, String callerPackage, AuthenticatorDescriptor descriptor) {
		this.context = context;
		this.callerPackage = callerPackage;
		this.descriptor = descriptor;
		try {
			// The matcher is built first because the selector's constructor takes it. Both classes
			// need exactly these constructor signatures; any reflection failure is only logged.
			matcher = (IMatcher) Class.forName(descriptor.matcherClass).getConstructor(Context.class, ProtocolType.class).newInstance(context, ProtocolType.UAF);
			akSelector = (IAKSelector) Class.forName(descriptor.akSelectorClass)
					.getConstructor(Context.class, ProtocolType.class, IAuthenticatorDescriptor.class, IMatcher.class)
					.newInstance(context, ProtocolType.UAF, descriptor, matcher);
		} catch (Exception e) {
			Logger.e(TAG, "Failed to load the authenticator", e);
		}
	}

	/**
	 * Never throws: failures are answered with their ASM status code.
	 */
	public String process(String request, Activity activity) {
		JSONObject response = new JSONObject();
		try {
			// Status starts as success and changes only in a catch, so Deregister and
			// OpenSettings, which return no data, answer success without responseData.
			short status = AsmError.SUCCESS.getUafCode();
			try {
				JSONObject data = dispatch(new JSONObject(request));
				if (data != null) {
					response.put("responseData", data);
				}
			} catch (AsmException e) {
				Logger.e(TAG, "ASM request failed: " + e.getMessage());
				status = e.getError().getUafCode();
			} catch (Exception e) {
				Logger.e(TAG, "ASM request failed", e);
				status = AsmError.FAILURE.getUafCode();
			}
			response.put("statusCode", status);
		} catch (Exception e) {
			Logger.e(TAG, "Failed to build the ASM response", e);
		}
		return response.toString();
	}

	private JSONObject dispatch(JSONObject request) throws Exception {
		JSONObject asmVersion = request.optJSONObject("asmVersion");
		// A request without asmVersion is accepted; one that has it must pass
		// Version.checkVersion(1, 0).
		if (asmVersion != null && !new Version(asmVersion.optInt("major"), asmVersion.optInt("minor")).checkVersion(1, 0)) {
			throw new AsmException(AsmError.FAILURE, "Unsupported ASM version " + asmVersion);
		}
		// Checked before the request type is read, so even GetInfo fails when no kernel is
		// available.
		if (akSelector == null || akSelector.getAuthenticatorKernel() == null) {
			throw new AsmException(AsmError.FAILURE, "No authenticator kernel");
		}
		String requestType = request.getString("requestType");
		// Index 0 is the only one served. GetInfo and GetRegistrations ignore the index, a missing
		// index counts as 0, and any other value fails.
		if (!requestType.equals("GetInfo") && !requestType.equals("GetRegistrations") && request.optInt("authenticatorIndex", 0) != 0) {
			throw new AsmException(AsmError.FAILURE, "Unknown authenticator index");
		}
		// A missing args object becomes empty, so handlers report their required fields through
		// JSONException.
		JSONObject args = request.optJSONObject("args");
		if (args == null) {
			args = new JSONObject();
		}
		switch (requestType) {
			case "GetInfo":
				return getInfo();
			case "Register":
				return register(args);
			case "Authenticate":
				return authenticate(args);
			case "Deregister":
				deregister(args);
				return null;
			case "GetRegistrations":
				return getRegistrations();
			case "OpenSettings":
				// A null settings result reaches checkMatch as null and ends in FAILURE.
				IMatcher.MatcherSettingsOutParams out = matcher.settings(new IMatcher.MatcherSettingsInParams());
				checkMatch(out == null ? null : out.getResult());
				return null;
			default:
				throw new AsmException(AsmError.FAILURE, "Unknown request type " + requestType);
		}
	}

	private AKResponseParams command(AKRequestParams params) throws AsmException {
		// Every kernel command carries the caller package, alongside the KHAccessToken derived
		// from it.
		params.data.put(IAuthenticatorKernel.AKDataKeys.CALLER_PACKAGE, callerPackage);
		AKResponseParams response = new AKProcessor(akSelector.getAuthenticatorKernel()).processAK(params);
		// Only STATUS_OK returns. Each known status has its own AsmError, and any other status
		// becomes FAILURE with the number in the message.
		switch (response.statusCode) {
			case AKProcessor.STATUS_OK:
				return response;
			case AKProcessor.STATUS_ACCESS_DENIED:
				throw new AsmException(AsmError.ACCESS_DENIED, "Access denied");
			case AKProcessor.STATUS_USER_NOT_ENROLLED:
				throw new AsmException(AsmError.USER_NOT_ENROLLED, "User not enrolled");
			case AKProcessor.STATUS_USER_CANCELLED:
				throw new AsmException(AsmError.CANCELED, "User cancelled");
			case AKProcessor.STATUS_KEY_DISAPPEARED_PERMANENTLY:
				throw new AsmException(AsmError.KEY_DISAPPEARED_PERMANENTLY, "Key disappeared");
			default:
				throw new AsmException(AsmError.FAILURE, "Authenticator status " + response.statusCode);
		}
	}

	private JSONObject getInfo() throws Exception {
		AKResponseParams response = command(new AKRequestParams().setCmd(AKProcessor.CMD_GET_INFO));
		JSONArray authenticators = new JSONArray();
		// Emits one JSON authenticator for each TAG_AUTHENTICATOR_INFO element of the kernel's
		// body, and parses each element again for its own tags.
		for (byte[] infoBytes : AKProcessor.parseAll(response.body, AKProcessor.TAG_AUTHENTICATOR_INFO)) {
			Map<Short, byte[]> info = AKProcessor.parse(infoBytes);
			byte[] metadata = info.get(AKProcessor.TAG_AUTHENTICATOR_METADATA);
			// Metadata is read little-endian at fixed offsets: type at 0 (2 bytes), user
			// verification at 3 (4 bytes), then key protection at 7, matcher protection at 9,
			// tcDisplay at 11 and algorithm at 13 (2 bytes each). If metadata, index, AAID or
			// scheme is missing, an exception is thrown and the answer is FAILURE.
			int authenticatorType = le(metadata, 0, 2);
			JSONObject authenticator = new JSONObject();
			// The index is the first byte of its tag, read unsigned.
			authenticator.put("authenticatorIndex", info.get(AKProcessor.TAG_AUTHENTICATOR_INDEX)[0] & 0xff);
			authenticator.put("asmVersions", new JSONArray().put(new JSONObject().put("major", 1).put("minor", 0)));
			FingerprintManager fm = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
			// Enrollment comes from the system fingerprint service, not from the kernel, and is
			// false when that service is absent.
			authenticator.put("isUserEnrolled", fm != null && fm.hasEnrolledFingerprints());
			// Single bits of the type value drive three flags: 0x10 gives hasSettings, 0x01 gives
			// isSecondFactorOnly and 0x02 gives isRoamingAuthenticator.
			authenticator.put("hasSettings", (authenticatorType & 0x10) != 0);
			authenticator.put("aaid", new String(info.get(AKProcessor.TAG_AAID), Charsets.utf8Charset));
			authenticator.put("assertionScheme", new String(info.get(AKProcessor.TAG_ASSERTION_SCHEME), Charsets.utf8Charset));
			authenticator.put("authenticationAlgorithm", le(metadata, 13, 2));
			JSONArray attestationTypes = new JSONArray();
			for (byte[] type : AKProcessor.parseAll(infoBytes, AKProcessor.TAG_ATTESTATION_TYPE)) {
				attestationTypes.put(le(type, 0, 2));
			}
			authenticator.put("attestationTypes", attestationTypes);
			authenticator.put("userVerification", le(metadata, 3, 4));
			authenticator.put("keyProtection", le(metadata, 7, 2));
			authenticator.put("matcherProtection", le(metadata, 9, 2));
			// attachmentHint is fixed at 1, whatever the kernel reports.
			authenticator.put("attachmentHint", 1);
			authenticator.put("isSecondFactorOnly", (authenticatorType & 0x01) != 0);
			authenticator.put("isRoamingAuthenticator", (authenticatorType & 0x02) != 0);
			authenticator.put("supportedExtensionIDs", new JSONArray());
			authenticator.put("tcDisplay", le(metadata, 11, 2));
			byte[] contentType = info.get(AKProcessor.TAG_TC_DISPLAY_CONTENT_TYPE);
			if (contentType != null) {
				authenticator.put("tcDisplayContentType", new String(contentType, Charsets.utf8Charset));
			}
			// Title and description come from the selector, so every listed authenticator gets the
			// same ones.
			IAuthenticatorDescriptor.AAIDInfo aaidInfo = akSelector.getAAIDInfo();
			authenticator.put("title", aaidInfo.title);
			authenticator.put("description", aaidInfo.description);
			authenticators.put(authenticator);
		}
		return new JSONObject().put("Authenticators", authenticators);
	}

	private JSONObject register(JSONObject args) throws Exception {
		String appID = args.getString("appID");
		// The final challenge is passed on as the UTF-8 bytes of the string as received; it is not
		// Base64-decoded here.
		byte[] finalChallenge = args.getString("finalChallenge").getBytes(Charsets.utf8Charset);
		AKRequestParams params = new AKRequestParams().setCmd(AKProcessor.CMD_REGISTER).setFinalChallenge(finalChallenge);
		params.appID = appID;
		params.username = args.getString("username");
		params.attestationType = (short) args.getInt("attestationType");
		params.khAccessToken = khAccessToken(appID);
		// The user is verified before the kernel command runs, so a failed match throws and the
		// kernel is never called. Any token the matcher returns travels with the command.
		params.uvt = verifyUser(true, null, finalChallenge);
		return assertion(command(params));
	}

	private JSONObject authenticate(JSONObject args) throws Exception {
		String appID = args.getString("appID");
		byte[] finalChallenge = args.getString("finalChallenge").getBytes(Charsets.utf8Charset);
		AKRequestParams params = new AKRequestParams().setCmd(AKProcessor.CMD_SIGN).setFinalChallenge(finalChallenge);
		params.appID = appID;
		params.khAccessToken = khAccessToken(appID);
		// A requested keyID is kept only if it is stored under this app's token. For example, a
		// request for A and B with only A stored sends [A]. An absent or empty list sends all
		// stored keys.
		List<byte[]> registered = registeredKeyIDs(appID);
		JSONArray keyIDs = args.optJSONArray("keyIDs");
		for (int i = 0; keyIDs != null && i < keyIDs.length(); i++) {
			byte[] keyID = Base64.decode(keyIDs.getString(i), B64);
			for (byte[] known : registered) {
				if (java.util.Arrays.equals(known, keyID)) {
					params.keyHandles.add(keyID);
				}
			}
		}
		if (keyIDs == null || keyIDs.length() == 0) {
			params.keyHandles.addAll(registered);
		}
		// When no key remains, the answer is ACCESS_DENIED before the user is asked to verify.
		if (params.keyHandles.isEmpty()) {
			throw new AsmException(AsmError.ACCESS_DENIED, "No registration for " + appID);
		}
		String transText = null;
		JSONArray transactions = args.optJSONArray("transaction");
		// Only text/plain entries are used; if several appear, the last one wins.
		for (int i = 0; transactions != null && i < transactions.length(); i++) {
			JSONObject transaction = transactions.getJSONObject(i);
			if ("text/plain".equals(transaction.optString("contentType"))) {
				params.transactionContent = Base64.decode(transaction.getString("content"), B64);
				transText = new String(params.transactionContent, Charsets.utf8Charset);
			}
		}
		// Transactions were given but none was text/plain, so there is nothing the matcher can
		// show.
		if (transactions != null && transactions.length() > 0 && transText == null) {
			throw new AsmException(AsmError.CANNOT_RENDER_TRANSACTION_CONTENT, "Only text/plain transactions are shown");
		}
		params.uvt = verifyUser(false, transText, finalChallenge);
		return assertion(command(params));
	}

	private void deregister(JSONObject args) throws Exception {
		String appID = args.getString("appID");
		AKRequestParams params = new AKRequestParams().setCmd(AKProcessor.CMD_DEREGISTER);
		params.appID = appID;
		params.khAccessToken = khAccessToken(appID);
		// A missing or empty keyID leaves params.keyID unset, so the kernel gets only the AppID
		// and token.
		String keyID = args.optString("keyID");
		if (!keyID.isEmpty()) {
			params.keyID = Base64.decode(keyID, B64);
		}
		command(params);
	}

	private JSONObject getRegistrations() throws Exception {
		Map<String, JSONArray> apps = new LinkedHashMap<>();
		for (String[] row : queryKeys(null)) {
			// A row is listed only when its stored token equals the token recomputed from its own
			// AppID and this caller; rows of other packages and rows with a null AppID are
			// skipped. LinkedHashMap keeps apps in first-seen order.
			if (row[1] != null && row[2].equals(hex(khAccessToken(row[1])))) {
				if (!apps.containsKey(row[1])) {
					apps.put(row[1], new JSONArray());
				}
				apps.get(row[1]).put(Base64.encodeToString(unhex(row[0]), B64));
			}
		}
		JSONArray appRegs = new JSONArray();
		for (Map.Entry<String, JSONArray> app : apps.entrySet()) {
			appRegs.put(new JSONObject().put("appID", app.getKey()).put("keyIDs", app.getValue()));
		}
		return new JSONObject().put("appRegs", appRegs);
	}

	/**
	 * Asks the matcher for the user, with the input class the matcher declares. Returns its user
	 * verification token, if any.
	 */
	private byte[] verifyUser(boolean register, String transText, byte[] finalChallenge) throws Exception {
		// A matcher may declare its own MatcherInParams subclass, which needs a (String, String,
		// byte[], callback) constructor; the second String is always null here.
		IMatcher.MatcherDefinedParamsClassList classes = matcher.getMatcherDefinedParamsClassList();
		Class<?> inClass = classes == null ? IMatcher.MatcherInParams.class : classes.inParams;
		IMatcher.MatcherInParams in = (IMatcher.MatcherInParams) inClass
				.getConstructor(String.class, String.class, byte[].class, IMatcher.MatcherInParams.IAntiHammeringCallback.class)
				.newInstance(transText, null, finalChallenge, antiHammering);
		IMatcher.MatcherOutParams out = register ? matcher.register(in) : matcher.authenticate(in);
		checkMatch(out == null ? null : out.getMatchResult());
		// A token is returned only when the matcher's output is a UVTMatcherOutParams; otherwise
		// it is null.
		return out instanceof UVTMatcherOutParams ? ((UVTMatcherOutParams) out).getUVT() : null;
	}

	private static void checkMatch(IMatcher.RESULT result) throws AsmException {
		if (result == IMatcher.RESULT.SUCCESS) {
			return;
		}
		if (result == IMatcher.RESULT.CANCEL) {
			throw new AsmException(AsmError.CANCELED, "User cancelled");
		}
		if (result == IMatcher.RESULT.TOOMANYATTEMPTS) {
			throw new AsmException(AsmError.USER_LOCKOUT, "Too many attempts");
		}
		if (result == IMatcher.RESULT.MISMATCH) {
			throw new AsmException(AsmError.ACCESS_DENIED, "User not verified");
		}
		// Any other result, including null, becomes FAILURE.
		throw new AsmException(AsmError.FAILURE, "Matcher result " + result);
	}

	private static JSONObject assertion(AKResponseParams response) throws Exception {
		byte[] assertion = response.fields.get(AKProcessor.TAG_AUTHENTICATOR_ASSERTION);
		if (assertion == null) {
			throw new AsmException(AsmError.FAILURE, "No assertion");
		}
		// The scheme is always reported as UAFV1TLV, whatever GetInfo listed.
		return new JSONObject().put("assertionScheme", "UAFV1TLV").put("assertion", Base64.encodeToString(assertion, B64));
	}

	/**
	 * KHAccessToken binds a key to the AppID and the calling package.
	 */
	private byte[] khAccessToken(String appID) throws Exception {
		// SHA-256 over the UTF-8 AppID followed by the caller package, giving 32 bytes. A null
		// package is hashed as the text "null". The hex form has 64 upper-case characters,
		// matching SQLite's hex().
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		digest.update(appID.getBytes(Charsets.utf8Charset));
		digest.update(String.valueOf(callerPackage).getBytes(Charsets.utf8Charset));
		return digest.digest();
	}

	private List<byte[]> registeredKeyIDs(String appID) throws Exception {
		List<byte[]> keyIDs = new ArrayList<>();
		for (String[] row : queryKeys(hex(khAccessToken(appID)))) {
			keyIDs.add(unhex(row[0]));
		}
		return keyIDs;
	}

	/**
	 * Rows of the authenticator's key-handle table as {hex KEY_ID, APP_ID, hex KHACCESS_TOKEN}.
	 */
	private List<String[]> queryKeys(String hexToken) {
		List<String[]> rows = new ArrayList<>();
		// Opens, or creates, the database on every call and always closes it. If the table does
		// not exist, rawQuery throws SQLException, which is logged, and an empty list is returned.
		SQLiteDatabase database = context.openOrCreateDatabase("dbFido", 0, null);
		try {
			Cursor cursor = hexToken == null
					? database.rawQuery("SELECT hex(KEY_ID), APP_ID, hex(KHACCESS_TOKEN) FROM TABLE_RAW_KEY_HANDLE", null)
					: database.rawQuery("SELECT hex(KEY_ID), APP_ID, hex(KHACCESS_TOKEN) FROM TABLE_RAW_KEY_HANDLE WHERE hex(KHACCESS_TOKEN) = ?", new String[] { hexToken });
			while (cursor.moveToNext()) {
				// APP_ID is read as a blob and decoded as UTF-8; key ID and token come back as hex
				// text from SQLite's hex().
				byte[] appID = cursor.isNull(1) ? null : cursor.getBlob(1);
				rows.add(new String[] { cursor.getString(0), appID == null ? null : new String(appID, Charsets.utf8Charset), cursor.getString(2) });
			}
			cursor.close();
		} catch (android.database.SQLException e) {
			Logger.w(TAG, "No key handles: " + e.getMessage());
		} finally {
			database.close();
		}
		return rows;
	}

	/**
	 * Little-endian: the bytes {0x34, 0x12} at offset 0 with length 2 give 0x12 on the first pass,
	 * then 0x1234. A 4-byte value with its top bit set comes out negative.
	 */
	private static int le(byte[] bytes, int offset, int length) {
		int value = 0;
		for (int i = length - 1; i >= 0; i--) {
			value = value << 8 | bytes[offset + i] & 0xff;
		}
		return value;
	}

	/** Upper case, as SQLite's hex() gives it. */
	private static String hex(byte[] bytes) {
		return ByteUtils.toHex(bytes).toUpperCase(Locale.US);
	}

	/**
	 * Two characters make one byte, so "0AFF" gives {0x0A, 0xFF}; a trailing odd character is
	 * dropped.
	 */
	private static byte[] unhex(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
