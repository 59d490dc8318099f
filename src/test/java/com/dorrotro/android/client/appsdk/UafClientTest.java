/*
 * Drives the embedded UAF client end to end in Robolectric, from AppSDK2 or AppSdkManager down to
 * the app's ASM and its fingerprint screen. Each request is a JSON envelope, base64-encoded by
 * process(), which sends it through a fresh AppSDK2 with a local UAF client. The call runs on a
 * worker thread inside run(). Meanwhile the main thread launches every activity the client starts
 * and passes results back through the shared forResult list. setUp gives the package a signing
 * certificate and grants the fingerprint permission, and the sensor has one enrolled finger. With
 * that in place, the ASM can report a user and the fingerprint step can be passed by launch().
 */
package com.dorrotro.android.client.appsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.util.Base64;

import com.dorrotro.android.client.asm.core.uaf.AsmActivity;
import com.dorrotro.android.uaf.asmcore.AKProcessor;
import com.dorrotro.android.uaf.framework.service.UafIntentProcessor;
import com.dorrotro.android.uaf.framework.service.UafService;

import org.fido.aidl.UafOperation;
import org.fido.aidl.UafResponseListener;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.net.ssl.HttpsURLConnection;

import jp.norvemex.asm_stdfp.DDSASMActivity;
import standin.FidoRpServer;

/**
 * The app's embedded FIDO UAF client as AppSdkManager joins it: AppSDK2 → UafAppSDKProxy (LOCAL)
 * → UafIntentProcessor → AsmActivity → the app's ASM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UafClientTest {
    /**
     * AppID written into every request header built here; the untrusted-app test swaps its path
     * for /fido/facets on the same host.
     */
    private static final String APP_ID = "https://127.0.0.1:18083/uaf/facets";
    /**
     * URL-safe, unwrapped and unpadded: the form used to decode fcParams and assertions, and to
     * re-encode the keyID. The keyID read from the registration therefore comes out in the same
     * form the Dereg message needs.
     */
    private static final int B64 = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    private Application app;
    /**
     * Plain activity built in setUp; it is the caller handed to AppSdkManager and put into every
     * RPData.
     */
    private Activity activity;
    /** Callers (AsmRequestActivity) of the activities started for result, with what they started. */
    private final List<Object[]> forResult = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The installed package record is edited in place, so later getPackageInfo calls return
        // this signature; the trusted-facets test hashes exactly these bytes to name this app's
        // facet.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature(new byte[] {0x30, 0x03, 0x02, 0x01, 0x01})};
        // setup() takes the activity through create, start and resume, so it is a live caller
        // before any request.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Permission, detected hardware and one enrolled finger are all set, so the ASM reports an
        // enrolled user and the fingerprint step can succeed.
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        ShadowFingerprintManager fingerprint = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprint.setIsHardwareDetected(true);
        fingerprint.setDefaultFingerprints(1);
    }

    /**
     * Reaches AppSdkManager by reflection. initSdk is static and is invoked with a null receiver,
     * and initOperation is called on an instance built with the test activity. The returned
     * message is base64 JSON; its sdk.protocols[0].discoveryInfo lists the authenticators the ASM
     * reported, here the one aaid.
     */
    @Test
    public void initOperationListsTheAuthenticatorTheAsmReports() throws Exception {
        Class<?> manager = Class.forName("unnamed.AppSdkManager");
        Method initSdk = manager.getMethod("initSdk", Activity.class, boolean.class);
        Method initOperation = manager.getMethod("initOperation", AppSDK2.Operation.class);
        Constructor<?> ctor = manager.getConstructor(Activity.class);
        initSdk.setAccessible(true);
        initOperation.setAccessible(true);
        ctor.setAccessible(true);
        Object sdk = ctor.newInstance(activity);

        // Both calls run through run() because they start activities that only the main thread,
        // playing the activity manager, will launch.
        String message = run(() -> {
            initSdk.invoke(null, activity, false);
            return (String) initOperation.invoke(sdk, AppSDK2.Operation.REG);
        });

        assertNotNull(message);
        JSONObject json = decode(message);
        JSONObject protocol = json.getJSONObject("sdk").getJSONArray("protocols").getJSONObject(0);
        assertEquals("uaf_1.0", protocol.getString("protocolVersion"));
        assertEquals("DAB8#0031", protocol.getJSONObject("discoveryInfo").getJSONArray("availableAuthenticators")
                .getJSONObject(0).getString("aaid"));
    }

    @Test
    public void regAuthAndDeregReachTheAsm() throws Exception {
        // A null origin sends the request as this app's own. The Reg response echoes the header's
        // serverData "sd". Its fcParams carry the request's challenge unchanged and a facetID
        // built from the app's key hash.
        AppSDK2.ResponseData reg = process(null, message("INIT_REG", regRequest(1, 0)));
        assertEquals(ResultType.SUCCESS, reg.status);
        JSONObject regResponse = new JSONArray(decode(reg.message).getString("protocolMessage")).getJSONObject(0);
        assertEquals("sd", regResponse.getJSONObject("header").getString("serverData"));
        JSONObject fcParams = new JSONObject(new String(Base64.decode(regResponse.getString("fcParams"), B64), StandardCharsets.UTF_8));
        assertEquals("Y2hhbGxlbmdl", fcParams.getString("challenge"));
        assertTrue(fcParams.getString("facetID").startsWith("android:apk-key-hash:"));
        JSONObject assertion = regResponse.getJSONArray("assertions").getJSONObject(0);
        assertEquals("UAFV1TLV", assertion.getString("assertionScheme"));
        // Three TLV levels: the assertion's outer tag holds the registration assertion, whose KRD
        // field in turn holds the keyID. AKProcessor.parse returns only the values, keyed by tag.
        byte[] krd = AKProcessor.parse(AKProcessor.parse(Base64.decode(assertion.getString("assertion"), B64))
                .get(AKProcessor.TAG_UAFV1_REG_ASSERTION)).get(AKProcessor.TAG_UAFV1_KRD);
        // Re-encoded with the same flags it was decoded with, so it matches the keyID the ASM
        // stored.
        String keyID = Base64.encodeToString(AKProcessor.parse(krd).get(AKProcessor.TAG_KEYID), B64);

        // Authentication works only after the registration above, since it signs with the key just
        // made.
        AppSDK2.ResponseData auth = process(null, message("INIT_AUTH", authRequest()));
        assertEquals(ResultType.SUCCESS, auth.status);
        assertEquals("UAFV1TLV", new JSONArray(decode(auth.message).getString("protocolMessage")).getJSONObject(0)
                .getJSONArray("assertions").getJSONObject(0).getString("assertionScheme"));

        String dereg = "[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Dereg\",\"appID\":\"" + APP_ID
                + "\"},\"authenticators\":[{\"aaid\":\"DAB8#0031\",\"keyID\":\"" + keyID + "\"}]}]";
        // DELETE_REG carries a protocolMessages array, unlike the single protocol/protocolMessage
        // pair that message() builds.
        JSONObject deleteReg = new JSONObject().put("version", "1.0").put("operation", "DELETE_REG").put("protocolMessages",
                new JSONArray().put(new JSONObject().put("protocol", "uaf_1.0").put("protocolMessage", dereg)));
        // Once the key is deleted, the same Auth request as before fails.
        assertEquals(ResultType.SUCCESS, process(null, deleteReg).status);
        // the key is gone: the ASM refuses to sign
        assertEquals(ResultType.FAILURE, process(null, message("INIT_AUTH", authRequest())).status);
        // a failing entry is not hidden by a later one that succeeds
        JSONArray entries = deleteReg.getJSONArray("protocolMessages");
        // entries.put(entries.get(0)) appends the valid Dereg entry as a second item, then put(0,
        // …) overwrites the first with truncated JSON. That gives [malformed, valid], and the
        // overall status must still be PROTOCOL_ERROR.
        entries.put(entries.get(0)).put(0, new JSONObject().put("protocol", "uaf_1.0").put("protocolMessage", "[{\"header\":"));
        assertEquals(ResultType.PROTOCOL_ERROR, process(null, deleteReg).status);
    }

    @Test
    public void requestOfAnotherUafVersionIsNotCompatible() throws Exception {
        // The request asks for UAF 1.1 while the other tests use 1.0.
        assertEquals(ResultType.NOT_COMPATIBLE, process(null, message("INIT_REG", regRequest(1, 1))).status);
    }

    @Test
    public void malformedUafRequestIsAProtocolError() throws Exception {
        // The protocol message is cut off mid-object, so it cannot be parsed as JSON.
        assertEquals(ResultType.PROTOCOL_ERROR, process(null, message("INIT_REG", "[{\"header\":")).status);
    }

    @Test
    public void requestFromAnUntrustedFacetIsRefused() throws Exception {
        // With the browser permission granted, a foreign https origin passed in RPData still ends
        // in APP_NOT_FOUND.
        shadowOf(app).grantPermissions("org.fidoalliance.uaf.permissions.ACT_AS_WEB_BROWSER");
        // UNTRUSTED_FACET_ID (7), as UafLocalCommClient.convertToResultType maps it
        assertEquals(ResultType.APP_NOT_FOUND, process("https://evil.example.org", message("INIT_REG", regRequest(1, 0))).status);
    }

    /**
     * FidoRpServer serves a trusted-facets list naming only this app's facet, and HTTPS
     * connections are pointed at its socket factory. A second package with a different signature
     * is mapped to uid 10099. The binder call is then made as that uid for an AppID whose list
     * does not name it, and error code 7 is expected. The server is stopped in finally even when
     * an assertion fails.
     */
    @Test
    public void anotherAppIsRefusedAnAppIdThatDoesNotTrustIt() throws Exception {
        // the AppID's trusted-facets list names only this app's facet
        byte[] cert = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES).signatures[0].toByteArray();
        // Facet string: SHA-1 of this app's certificate bytes in standard base64 without padding
        // or wrapping, which is not the URL-safe B64 form.
        FidoRpServer.start("android:apk-key-hash:" + Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(cert), Base64.NO_PADDING | Base64.NO_WRAP));
        HttpsURLConnection.setDefaultSSLSocketFactory(FidoRpServer.clientSocketFactory());
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.signatures = new Signature[] {new Signature(new byte[] {0x30, 0x03, 0x02, 0x01, 0x02})};
        shadowOf(app.getPackageManager()).installPackage(other);
        // Binder calls made as uid 10099 resolve to the other package and so to its signature.
        shadowOf(app.getPackageManager()).setPackagesForUid(10099, other.packageName);
        try {
            // the other app binds the exported UafService and sends a Reg for that AppID
            UafOperation client = UafOperation.Stub.asInterface(Robolectric.setupService(UafService.class)
                    .onBind(new Intent("org.fidoalliance.aidl.FIDO_OPERATION")));
            // The message extra wraps the UAF request under "request", with the AppID swapped for
            // the /fido/facets one.
            Intent request = new Intent().putExtra("UAFIntentType", "UAF_OPERATION").putExtra("message",
                    new JSONObject().put("request", regRequest(1, 0).replace(APP_ID, "https://127.0.0.1:18083/fido/facets")).toString());
            ShadowBinder.setCallingUid(10099);
            // The one-element array lets the anonymous listener pass its intent out of the lambda.
            // It is read as soon as process returns, so the reply is expected to have arrived by
            // then.
            Intent response = run(() -> {
                Intent[] result = new Intent[1];
                client.process(request, new UafResponseListener.Stub() {
                    @Override
                    public void onResult(Intent intent) {
                        result[0] = intent;
                    }
                });
                return result[0];
            });
            // UNTRUSTED_FACET_ID
            assertEquals(7, response.getShortExtra("errorCode", (short) -1));
        } finally {
            FidoRpServer.stop();
        }
    }

    /**
     * major and minor set the header's upv, so a test can ask for another UAF version. serverData
     * "sd" and the challenge are what the Reg test checks come back. The policy accepts only aaid
     * DAB8#0031.
     */
    private static String regRequest(int major, int minor) {
        return "[{\"header\":{\"upv\":{\"major\":" + major + ",\"minor\":" + minor + "},\"op\":\"Reg\",\"appID\":\"" + APP_ID
                + "\",\"serverData\":\"sd\"},\"challenge\":\"Y2hhbGxlbmdl\",\"username\":\"user\","
                + "\"policy\":{\"accepted\":[[{\"aaid\":[\"DAB8#0031\"]}]]}}]";
    }

    /**
     * Same AppID and policy as regRequest, with its own challenge and no serverData; it can only
     * succeed while a key is registered.
     */
    private static String authRequest() {
        return "[{\"header\":{\"upv\":{\"major\":1,\"minor\":0},\"op\":\"Auth\",\"appID\":\"" + APP_ID
                + "\"},\"challenge\":\"YXV0aA\",\"policy\":{\"accepted\":[[{\"aaid\":[\"DAB8#0031\"]}]]}}]";
    }

    /**
     * Single-protocol envelope; process() encodes it, and DELETE_REG builds its array form by hand
     * instead.
     */
    private static JSONObject message(String operation, String uafRequest) throws Exception {
        return new JSONObject().put("version", "1.0").put("operation", operation)
                .put("protocol", "uaf_1.0").put("protocolMessage", uafRequest);
    }

    private static JSONObject decode(String message) throws Exception {
        // Reverses process()'s encoding; the decoder is given URL_SAFE only, with no flag for
        // missing padding.
        return new JSONObject(new String(Base64.decode(message, Base64.URL_SAFE), StandardCharsets.UTF_8));
    }

    /**
     * A new AppSDK2 with a local UAF client is built on every call, so no client state carries
     * between calls apart from what the ASM stores. A null origin means the app's own request. The
     * envelope is sent as URL-safe base64 without line wrapping.
     */
    private AppSDK2.ResponseData process(String origin, JSONObject msg) throws Exception {
        String input = Base64.encodeToString(msg.toString().getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
        AppSDK2.RPData rpData = new AppSDK2.RPData();
        rpData.callerActivity = activity;
        rpData.origin = origin;
        AppSDK2 sdk = new AppSDK2(app).addAppSDK(AppSDKFactory.createInstance(ProtocolType.UAF, IAppSDK.ClientLocation.LOCAL_CLIENT));
        return run(() -> sdk.process(rpData, input));
    }

    /**
     * Runs the job on a worker thread, as the app does, while this (main) thread plays the
     * activity manager: it launches the activities the client and the ASM start and hands results
     * back to the callers that wait for them.
     */
    private <T> T run(Callable<T> job) throws Exception {
        FutureTask<T> task = new FutureTask<>(job);
        new Thread(task).start();
        // The 30-second limit is real time, and it is checked once per pass.
        long deadline = System.currentTimeMillis() + 30000;
        while (!task.isDone()) {
            assertTrue("the UAF client did not answer", System.currentTimeMillis() < deadline);
            // Advances the main looper's clock by 50 ms and runs whatever became due, such as the
            // client's own posts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // At most one started activity is taken per pass; a later pass picks up the next.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                launch(started);
            }
            // The loop iterates over a copy because finished entries are removed from forResult
            // inside it, which would break an iteration over the list itself. A callee that is
            // finishing has its result code and intent delivered to the caller, under the intent
            // it was started with.
            for (Object[] pending : new ArrayList<>(forResult)) {
                Activity callee = ((ActivityController<?>) pending[1]).get();
                if (callee.isFinishing()) {
                    forResult.remove(pending);
                    ShadowActivity shadow = shadowOf(callee);
                    shadowOf((Activity) pending[0]).receiveResult((Intent) pending[2], shadow.getResultCode(), shadow.getResultIntent());
                }
            }
            // Real sleep so the worker thread can move forward between passes.
            Thread.sleep(10);
        }
        // get() returns the worker's value or rethrows its failure wrapped in ExecutionException.
        return task.get();
    }

    @SuppressWarnings("unchecked")
    private void launch(Intent intent) throws Exception {
        // The started intent must be explicit, or getComponent() is null.
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        // Robolectric does not launch activities itself. The start-for-result made by
        // AsmRequestActivity during setup is taken from its shadow, and AsmActivity is built by
        // hand with that caller set before its own setup. Its later result is delivered by run().
        if (cls == UafIntentProcessor.AsmRequestActivity.class) {
            ShadowActivity.IntentForResult asm = shadowOf(controller.get()).getNextStartedActivityForResult();
            // Taking the app-wide record out keeps the next pass of run() from launching a second
            // AsmActivity.
            shadowOf(app).getNextStartedActivity(); // the same start, seen application-wide
            ActivityController<AsmActivity> asmController = Robolectric.buildActivity(AsmActivity.class, asm.intent);
            shadowOf(asmController.get()).setCallingActivity(controller.get().getComponentName());
            asmController.setup();
            // Order matters: run() reads index 0 as the caller, 1 as the callee's controller and 2
            // as the request intent.
            forResult.add(new Object[] {controller.get(), asmController, asm.intent});
        } else if (cls == DDSASMActivity.class) {
            // the user puts an enrolled finger on the sensor
            ((ShadowFingerprintManager) Shadow.extract(app.getSystemService(FingerprintManager.class))).authenticationSucceeds();
        }
    }
}
