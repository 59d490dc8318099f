/*
 * Calls the ASM the way the UAF client does: it starts AsmActivity with a JSON request and reads
 * the JSON in the result's "message" extra. asm() pumps the main looper and plays, in order, one
 * Step for each screen the ASM starts, either the fingerprint screen or the transaction dialog.
 * Registrations persist in the ASM's database between calls in one test, so the authenticate,
 * transaction and deregister tests register first. Results are checked by parsing the assertion
 * TLVs with AKProcessor and verifying ECDSA signatures with the public key found in the key
 * registration data.
 */
package com.dorrotro.android.client.asm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.util.Base64;

import com.dorrotro.android.client.asm.core.uaf.AsmActivity;
import com.dorrotro.android.uaf.asmcore.AKProcessor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Map;

import jp.norvemex.asm_stdfp.DDSASMActivity;
import jp.norvemex.asm_stdfp.DDSASMTransactionActivity;
import jp.norvemex.sbfido.R;
import unnamed.FidoDatabase;

/**
 * The ASM as the UAF client calls it: AsmActivity started for a result with the ASM request in
 * extra "message". The fingerprint sensor is played through ShadowFingerprintManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AsmTest {
    /**
     * AppID put into every Register, Authenticate and Deregister request, so keys made in one call
     * are found in the next.
     */
    private static final String APP_ID = "https://127.0.0.1:18083/facets";
    /**
     * Decodes the assertion and encodes keyIDs and transaction content; the keyID taken from a
     * registration must round-trip to the same string.
     */
    private static final int B64 = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    /**
     * One scripted reaction to a screen the ASM started, given the intent that started it.
     */
    interface Step {
        void run(Intent started) throws Exception;
    }

    private Application app;
    /**
     * Kept so fingerprint() can reach its shadow at any point; changing the enrolled count changes
     * later GetInfo answers.
     */
    private FingerprintManager fingerprintManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        fingerprintManager = app.getSystemService(FingerprintManager.class);
        fingerprint().setIsHardwareDetected(true);
        // One enrolled finger, so GetInfo reports an enrolled user until a test sets zero.
        fingerprint().setDefaultFingerprints(1);
    }

    private ShadowFingerprintManager fingerprint() {
        return Shadow.extract(fingerprintManager);
    }

    /**
     * GetInfo has no args, so request() leaves out authenticatorIndex. No Step is passed, so the
     * call fails if the ASM starts any screen. Dropping the enrolled fingers to 0 must turn
     * isUserEnrolled to false in the very next answer.
     */
    @Test
    public void getInfoListsTheAuthenticatorAndWhetherAFingerIsEnrolled() throws Exception {
        JSONObject response = asm(request("GetInfo", null));
        assertEquals(0, response.getInt("statusCode"));
        JSONObject authenticator = response.getJSONObject("responseData").getJSONArray("Authenticators").getJSONObject(0);
        assertEquals("DAB8#0031", authenticator.getString("aaid"));
        assertEquals(15880, authenticator.getJSONArray("attestationTypes").getInt(0));
        assertTrue(authenticator.getBoolean("isUserEnrolled"));

        fingerprint().setDefaultFingerprints(0);
        assertFalse(asm(request("GetInfo", null)).getJSONObject("responseData").getJSONArray("Authenticators")
                .getJSONObject(0).getBoolean("isUserEnrolled"));
    }

    @Test
    public void registerGivesAKeyRegistrationSignedByTheNewKey() throws Exception {
        String challenge = "cmVnaXN0ZXI";
        // statusCode 0 marks success; the register call needs exactly one fingerprint screen.
        JSONObject response = asm(register("alice", challenge), finger(true));
        assertEquals(0, response.getInt("statusCode"));
        Map<Short, byte[]> assertion = tlv(response, AKProcessor.TAG_UAFV1_REG_ASSERTION);
        // The signature covers the whole KRD TLV, tag and length included. parse gives only the
        // value, so whole() rebuilds the full bytes to verify.
        byte[] krd = whole(AKProcessor.TAG_UAFV1_KRD, assertion.get(AKProcessor.TAG_UAFV1_KRD));
        Map<Short, byte[]> fields = AKProcessor.parse(assertion.get(AKProcessor.TAG_UAFV1_KRD));
        assertEquals("DAB8#0031", new String(fields.get(AKProcessor.TAG_AAID)));
        // The hash is SHA-256 of the challenge string's bytes as given, not of its base64-decoded
        // form.
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(challenge.getBytes()), fields.get(AKProcessor.TAG_FINAL_CHALLENGE_HASH));
        byte[] signature = AKProcessor.parse(assertion.get(AKProcessor.TAG_ATTESTATION_BASIC_SURROGATE)).get(AKProcessor.TAG_SIGNATURE);
        // Self-signed: the attestation signature verifies with the public key carried inside the
        // KRD itself.
        assertTrue(verify(publicKey(fields), krd, signature));
        assertTrue(new FidoDatabase(app, false).isUserRegistered("alice"));
    }

    @Test
    public void refusedFingerOrCancelGivesTheirStatus() throws Exception {
        // A refused finger followed by lockout ends with statusCode 2, and the cancel button ends
        // with 3. Both still come back through asm() with RESULT_OK.
        assertEquals(2, asm(register("alice", "YQ"), finger(false)).getInt("statusCode"));
        assertEquals(3, asm(register("alice", "Yg"), started -> {
            DDSASMActivity activity = Robolectric.buildActivity(DDSASMActivity.class, started).setup().get();
            // The fingerprint dialog is a fragment tagged "fingerprint"; clicking its cancel
            // button ends the request without any sensor event.
            DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("fingerprint");
            dialog.getDialog().findViewById(R.id.sbfido_cancel_button).performClick();
        }).getInt("statusCode"));
    }

    /**
     * One registration, then two authentications with different challenges. Each signature covers
     * the whole signed-data TLV and verifies with the registered key. The counter must strictly
     * rise from call to call.
     */
    @Test
    public void authenticateSignsWithTheRegisteredKeyAndTheCounterRises() throws Exception {
        JSONObject registration = asm(register("alice", "cg"), finger(true));
        Map<Short, byte[]> krd = AKProcessor.parse(tlv(registration, AKProcessor.TAG_UAFV1_REG_ASSERTION).get(AKProcessor.TAG_UAFV1_KRD));
        PublicKey key = publicKey(krd);
        String keyID = Base64.encodeToString(krd.get(AKProcessor.TAG_KEYID), B64);
        int last = 0;
        for (String challenge : new String[] { "YXV0aDE", "YXV0aDI" }) {
            JSONObject response = asm(authenticate(keyID, challenge, null), finger(true));
            assertEquals(0, response.getInt("statusCode"));
            Map<Short, byte[]> assertion = tlv(response, AKProcessor.TAG_UAFV1_AUTH_ASSERTION);
            Map<Short, byte[]> signed = AKProcessor.parse(assertion.get(AKProcessor.TAG_UAFV1_SIGNED_DATA));
            assertTrue(verify(key, whole(AKProcessor.TAG_UAFV1_SIGNED_DATA, assertion.get(AKProcessor.TAG_UAFV1_SIGNED_DATA)), assertion.get(AKProcessor.TAG_SIGNATURE)));
            assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(challenge.getBytes()), signed.get(AKProcessor.TAG_FINAL_CHALLENGE_HASH));
            byte[] counter = signed.get(AKProcessor.TAG_COUNTERS);
            // The first two counter bytes are read little-endian; for example, bytes 0x05 0x00
            // give 5, and 0x00 0x01 give 256.
            int count = (counter[0] & 0xff) | (counter[1] & 0xff) << 8;
            assertTrue(count > last);
            last = count;
        }
    }

    @Test
    public void transactionIsConfirmedBeforeTheFingerAndADeclineEndsIt() throws Exception {
        JSONObject registration = asm(register("alice", "cg"), finger(true));
        String keyID = Base64.encodeToString(AKProcessor.parse(tlv(registration, AKProcessor.TAG_UAFV1_REG_ASSERTION)
                .get(AKProcessor.TAG_UAFV1_KRD)).get(AKProcessor.TAG_KEYID), B64);
        String text = "Pay 100 yen";
        // The confirmation screen comes before the fingerprint, so the steps run in that order.
        // The signed data holds the SHA-256 of the plain text, not of its base64 form.
        JSONObject accepted = asm(authenticate(keyID, "dGM", text), transaction(true), finger(true));
        assertEquals(0, accepted.getInt("statusCode"));
        Map<Short, byte[]> signed = AKProcessor.parse(tlv(accepted, AKProcessor.TAG_UAFV1_AUTH_ASSERTION).get(AKProcessor.TAG_UAFV1_SIGNED_DATA));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(text.getBytes()), signed.get(AKProcessor.TAG_TRANSACTION_CONTENT_HASH));
        // Declining returns statusCode 3 with only the transaction step played, so no fingerprint
        // screen may start after a decline.
        assertEquals(3, asm(authenticate(keyID, "dGM", text), transaction(false)).getInt("statusCode"));
    }

    @Test
    public void deregisterForgetsTheKey() throws Exception {
        JSONObject registration = asm(register("alice", "cg"), finger(true));
        String keyID = Base64.encodeToString(AKProcessor.parse(tlv(registration, AKProcessor.TAG_UAFV1_REG_ASSERTION)
                .get(AKProcessor.TAG_UAFV1_KRD)).get(AKProcessor.TAG_KEYID), B64);
        // Deregister names the key by AppID and keyID only.
        JSONObject deregister = request("Deregister", new JSONObject().put("appID", APP_ID).put("keyID", keyID));
        assertEquals(0, asm(deregister).getInt("statusCode"));
        assertFalse(new FidoDatabase(app, false).isUserRegistered("alice"));
        // The deleted key can no longer sign. The status is 2, and with no steps given no
        // fingerprint screen may open.
        assertEquals(2, asm(authenticate(keyID, "YWdhaW4", null)).getInt("statusCode"));
    }

    private static JSONObject request(String type, JSONObject args) throws Exception {
        // Every request carries asmVersion 1.0. authenticatorIndex 0 and args are added only when
        // args are given, as for GetInfo.
        JSONObject request = new JSONObject().put("asmVersion", new JSONObject().put("major", 1).put("minor", 0)).put("requestType", type);
        if (args != null) {
            request.put("authenticatorIndex", 0).put("args", args);
        }
        return request;
    }

    private static JSONObject register(String username, String challenge) throws Exception {
        return request("Register", new JSONObject().put("appID", APP_ID).put("username", username)
                .put("finalChallenge", challenge).put("attestationType", 15880));
    }

    private static JSONObject authenticate(String keyID, String challenge, String text) throws Exception {
        // keyIDs holds the single key to use. With text, one text/plain transaction is added, its
        // content base64-encoded with B64.
        JSONObject args = new JSONObject().put("appID", APP_ID).put("keyIDs", new JSONArray().put(keyID)).put("finalChallenge", challenge);
        if (text != null) {
            args.put("transaction", new JSONArray().put(new JSONObject().put("contentType", "text/plain")
                    .put("content", Base64.encodeToString(text.getBytes(), B64))));
        }
        return request("Authenticate", args);
    }

    /**
     * Starts AsmActivity for a result and plays each screen the ASM starts, in order.
     */
    private JSONObject asm(JSONObject request, Step... steps) throws Exception {
        Intent intent = new Intent(app, AsmActivity.class).putExtra("message", request.toString());
        ActivityController<AsmActivity> controller = Robolectric.buildActivity(AsmActivity.class, intent);
        // The calling activity is set before create, so it is already in place when AsmActivity's
        // creation runs.
        shadowOf(controller.get()).setCallingActivity(new ComponentName(app.getPackageName(), "jp.norvemex.mb.dtm.MainActivity"));
        controller.create();
        int step = 0;
        long deadline = System.currentTimeMillis() + 30000;
        // Each pass hands at most one newly started screen to the next Step, idles the looper,
        // then sleeps 5 ms. More starts than steps throws ArrayIndexOutOfBoundsException. The loop
        // fails after 30 seconds of real time.
        while (!controller.get().isFinishing()) {
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                steps[step++].run(started);
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
            assertTrue("ASM did not answer", System.currentTimeMillis() < deadline);
        }
        // Fewer starts than steps also fails, so the steps match the screens exactly.
        assertEquals(steps.length, step);
        // Failures such as statusCode 2 or 3 also come back as RESULT_OK; the outcome is carried
        // only in the JSON.
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
        return new JSONObject(shadowOf(controller.get()).getResultIntent().getStringExtra("message"));
    }

    /**
     * The step checks that the started screen is the fingerprint activity, then runs its setup,
     * which registers its callback with the fingerprint manager. It then answers with a match, or
     * with a failed read followed by a lockout error.
     */
    private Step finger(boolean accepted) {
        return started -> {
            assertEquals(DDSASMActivity.class.getName(), started.getComponent().getClassName());
            Robolectric.buildActivity(DDSASMActivity.class, started).setup();
            if (accepted) {
                fingerprint().authenticationSucceeds();
            } else {
                // A refused finger, then the sensor's lockout after too many refusals.
                fingerprint().authenticationFails();
                // The callback the screen registered is read from the shadow's private static
                // field, so the lockout error can be delivered to it directly.
                FingerprintManager.AuthenticationCallback callback = ReflectionHelpers.getStaticField(ShadowFingerprintManager.class, "pendingCallback");
                callback.onAuthenticationError(FingerprintManager.FINGERPRINT_ERROR_LOCKOUT, "lockout");
            }
            // Advances the clock two seconds, so work the screen posts with a delay after the
            // answer runs before the next pass.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        };
    }

    /**
     * The step checks that the transaction activity was started, then clicks the positive or
     * negative button of the last dialog shown.
     */
    private static Step transaction(boolean accept) {
        return started -> {
            assertEquals(DDSASMTransactionActivity.class.getName(), started.getComponent().getClassName());
            Robolectric.buildActivity(DDSASMTransactionActivity.class, started).setup();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getButton(accept ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        };
    }

    /** Fields of the assertion TLV in an ASM response. */
    private static Map<Short, byte[]> tlv(JSONObject response, short tag) throws Exception {
        // The response's base64 assertion is parsed once to get the value under the given
        // top-level tag, and again to get that value's fields, for example KRD and attestation for
        // a registration.
        byte[] assertion = Base64.decode(response.getJSONObject("responseData").getString("assertion"), B64);
        return AKProcessor.parse(AKProcessor.parse(assertion).get(tag));
    }

    private static byte[] whole(short tag, byte[] value) {
        // A one-entry Tlv serialised as tag, length and value: the bytes the ASM signed.
        return new AKProcessor.Tlv().put(tag, value).toBytes();
    }

    private static PublicKey publicKey(Map<Short, byte[]> krd) throws Exception {
        // The public key field is decoded as an X.509 SubjectPublicKeyInfo for an EC key.
        return KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(krd.get(AKProcessor.TAG_PUB_KEY)));
    }

    private static boolean verify(PublicKey key, byte[] data, byte[] signature) throws Exception {
        // Java's SHA256withECDSA verifier expects a DER-encoded signature, so a signature in any
        // other form fails to verify.
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key);
        verifier.update(data);
        return verifier.verify(signature);
    }
}
