/*
 * Stand-in for the carrier's FIDO relying-party server (UAF 1.0 behind the SBFIDO protocol), for
 * local runs and tests; not the real service. Listens on 127.0.0.1:18083 over TLS (the UAF AppID
 * and trusted-facets URL must be https), with a key pair made by the JDK's keytool when it starts
 * (certificate for IP 127.0.0.1); clients trust it through clientSocketFactory().
 * Paths (the app's sb_fido_* string resources name the first three):
 *   GET  /fido/registration, /fido/deregistration (Bearer, checked with SignInServer),
 *        /fido/authentication?...: the function endpoints, answering the request/response URLs;
 *   POST /fido/{reg,auth,dereg}/request: the trigger, answering a fresh UAF Reg/Auth/Dereg request;
 *   GET  /fido/facets: the AppID, the trusted-facets list naming the app's facet;
 *   POST /fido/{reg,auth}/response: checks challenge, facet and signature (surrogate attestation at
 *        registration; registered key and rising counter at sign-in), answers the result.
 * X-SBFIDO-* headers are written in exact case (the JDK's HttpServer would rewrite them), so this
 * is a small HTTP/1.1 responder. Registrations live in memory.
 * Start: java -cp <classes> standin.FidoRpServer <facet id>, or start(facetId)/stop() in a test.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Each connection is read on its own daemon thread by serve, which parses the request line,
 * headers and Content-Length body by hand, passes them to handle, and turns any exception thrown
 * there into a 400 invalid_request reply. A reg or auth trigger stores a Transaction under a new
 * X-SBFIDO-TxnId. The matching response removes that Transaction on first use, even when its
 * checks then fail, so each challenge can be answered once. A successful registration fills the
 * registrations map, which later auth and dereg triggers look up by the X-SBFIDO-IdpId header. A
 * dereg trigger removes the registration at once and stores no transaction. start replaces facetId
 * even when the server is already running, and stop clears both maps, so a stopped server forgets
 * every registration.
 */
public class FidoRpServer {

    public static final int PORT = 18083;
    static final String BASE = "https://127.0.0.1:" + PORT;
    static final String APP_ID = BASE + "/fido/facets";
    static final String AAID = "DAB8#0031";
    private static final char[] PASSWORD = "standin".toCharArray();

    private static final int TAG_REG_ASSERTION = 0x3E01, TAG_AUTH_ASSERTION = 0x3E02, TAG_KRD = 0x3E03,
            TAG_SIGNED_DATA = 0x3E04, TAG_SURROGATE = 0x3E08, TAG_SIGNATURE = 0x2E06, TAG_KEYID = 0x2E09,
            TAG_FINAL_CHALLENGE = 0x2E0A, TAG_AAID = 0x2E0B, TAG_PUB_KEY = 0x2E0C, TAG_COUNTERS = 0x2E0D;

    /** The app's facet, android:apk-key-hash:<unpadded Base64 SHA-1 of its signing certificate>. */
    public static volatile String facetId;

    private static final SecureRandom random = new SecureRandom();
    private static SSLContext context;
    private static ServerSocket server;

    static final class Transaction {
        String op, user, idpId, challenge;
    }

    static final class Registration {
        String user, idpId, keyId;
        PublicKey key;
        long counter;
    }

    private static final Map<String, Transaction> transactions = new ConcurrentHashMap<>();
    /** By IdpId. */
    private static final Map<String, Registration> registrations = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : null);
        System.out.println("FidoRpServer listening on " + BASE);
    }

    /** Starts the server; retries for a while when the port is still taken by another run. */
    public static synchronized void start(String appFacetId) throws Exception {
        facetId = appFacetId;
        if (server != null) {
            return;
        }
        SSLContext ssl = context();
        for (int attempt = 0; ; attempt++) {
            try {
                server = ssl.getServerSocketFactory().createServerSocket(PORT, 50, InetAddress.getByName("127.0.0.1"));
                break;
            } catch (BindException e) {
                if (attempt >= 60) {
                    throw e;
                }
                Thread.sleep(1000);
            }
        }
        final ServerSocket listening = server;
        Thread acceptor = new Thread(() -> {
            while (!listening.isClosed()) {
                try {
                    Socket socket = listening.accept();
                    Thread worker = new Thread(() -> serve(socket), "FidoRpServer");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "FidoRpServer-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
            server = null;
        }
        transactions.clear();
        registrations.clear();
    }

    /** For tests: does the server hold a registration under this IdP ID? */
    public static boolean isRegistered(String idpId) {
        return idpId != null && registrations.containsKey(idpId);
    }

    /** For clients (tests): sockets that trust this server's certificate. */
    public static SSLSocketFactory clientSocketFactory() throws Exception {
        return context().getSocketFactory();
    }

    /** The TLS key pair, made once per run by keytool into a temporary key store. */
    private static synchronized SSLContext context() throws Exception {
        if (context == null) {
            File store = File.createTempFile("fidorp", ".p12");
            store.delete();
            store.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
                    "-alias", "rp", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "2",
                    "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, PASSWORD);
            }
            KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
            trust.load(null, null);
            trust.setCertificateEntry("rp", keys.getCertificate("rp"));
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, PASSWORD);
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trust);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            context = ssl;
        }
        return context;
    }

    static final class Reply {
        int status = 200;
        final Map<String, String> headers = new HashMap<>();
        String body = "";
    }

    private static void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String line; !(line = readLine(in)).isEmpty(); ) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
            byte[] body = new byte[Integer.parseInt(headers.getOrDefault("Content-Length", "0"))];
            for (int read = 0; read < body.length; ) {
                int n = in.read(body, read, body.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            Reply reply;
            try {
                reply = handle(requestLine[0], requestLine[1], headers, new String(body, StandardCharsets.UTF_8));
            } catch (Exception e) {
                reply = refusal(400, "invalid_request", String.valueOf(e));
            }
            byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
            StringBuilder head = new StringBuilder("HTTP/1.1 " + reply.status + (reply.status == 200 ? " OK" : " Error") + "\r\n");
            reply.headers.put("Content-Type", reply.headers.getOrDefault("Content-Type", "application/json; charset=UTF-8"));
            reply.headers.put("Content-Length", String.valueOf(out.length));
            reply.headers.put("Connection", "close");
            for (Map.Entry<String, String> header : reply.headers.entrySet()) {
                head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            OutputStream os = s.getOutputStream();
            os.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            os.write(out);
            os.flush();
        } catch (Exception ignored) {
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString("ISO-8859-1");
    }

    static Reply handle(String method, String target, Map<String, String> headers, String body) throws Exception {
        String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
        String bearer = headers.getOrDefault("Authorization", "");
        String user = SignInServer.userOf(bearer.startsWith("Bearer ") ? bearer.substring(7) : null);
        Reply reply = new Reply();
        JsonObject json = new JsonObject();
        switch (method + " " + path) {
            case "GET /fido/registration":
                if (user == null) {
                    return refusal(401, "invalid_token", "access token is not valid");
                }
                json.addProperty("initiate_registration_request_url", BASE + "/fido/reg/request");
                json.addProperty("registration_response_url", BASE + "/fido/reg/response");
                break;
            case "GET /fido/deregistration":
                if (user == null) {
                    return refusal(401, "invalid_token", "access token is not valid");
                }
                json.addProperty("initiate_deregistration_request_url", BASE + "/fido/dereg/request");
                break;
            case "GET /fido/authentication":
                json.addProperty("initiate_authentication_request_url", BASE + "/fido/auth/request");
                json.addProperty("authentication_response_url", BASE + "/fido/auth/response");
                json.addProperty("session_token", newId(24));
                break;
            case "GET /fido/facets": {
                JsonObject version = new JsonObject();
                version.addProperty("major", 1);
                version.addProperty("minor", 0);
                JsonArray ids = new JsonArray();
                ids.add(facetId);
                JsonObject facets = new JsonObject();
                facets.add("version", version);
                facets.add("ids", ids);
                JsonArray list = new JsonArray();
                list.add(facets);
                json.add("trustedFacets", list);
                reply.headers.put("Content-Type", "application/fido.trusted-apps+json");
                break;
            }
            case "POST /fido/reg/request":
            case "POST /fido/auth/request":
            case "POST /fido/dereg/request":
                return trigger(path.split("/")[2], user, headers);
            case "POST /fido/reg/response":
            case "POST /fido/auth/response":
                return finalResponse(path.split("/")[2], headers, body);
            default:
                return refusal(404, "not_found", path);
        }
        reply.body = json.toString();
        return reply;
    }

    /** Answers a fresh UAF 1.0 request with a random challenge, wrapped as the SBFIDO trigger reply. */
    private static Reply trigger(String op, String user, Map<String, String> headers) {
        String idpId = headers.get("X-SBFIDO-IdpId");
        Registration registration = idpId == null ? null : registrations.get(idpId);
        JsonObject header = new JsonObject();
        JsonObject upv = new JsonObject();
        upv.addProperty("major", 1);
        upv.addProperty("minor", 0);
        header.add("upv", upv);
        header.addProperty("appID", APP_ID);
        JsonObject request = new JsonObject();
        request.add("header", header);
        JsonObject message = new JsonObject();
        message.addProperty("version", "1.0");
        Transaction txn = new Transaction();
        txn.op = op;
        txn.challenge = newId(32);
        if (op.equals("reg")) {
            if (user == null) {
                return refusal(401, "invalid_token", "access token is not valid");
            }
            idpId = newId(16);
            header.addProperty("op", "Reg");
            request.addProperty("challenge", txn.challenge);
            request.addProperty("username", idpId);
            request.add("policy", policy(null));
            message.addProperty("operation", "INIT_REG");
        } else if (op.equals("auth")) {
            if (registration == null) {
                return refusal(401, "failed_auth", "not registered");
            }
            user = registration.user;
            header.addProperty("op", "Auth");
            request.addProperty("challenge", txn.challenge);
            request.add("policy", policy(registration.keyId));
            message.addProperty("operation", "INIT_AUTH");
        } else {
            if (registration == null || !registration.user.equals(user)
                    || !registration.keyId.equals(headers.get("X-SBFIDO-KeyId"))) {
                return refusal(401, "invalid_request", "no such registration for this user");
            }
            registrations.remove(idpId);
            header.addProperty("op", "Dereg");
            JsonObject authenticator = new JsonObject();
            authenticator.addProperty("aaid", AAID);
            authenticator.addProperty("keyID", registration.keyId);
            JsonArray authenticators = new JsonArray();
            authenticators.add(authenticator);
            request.add("authenticators", authenticators);
            message.addProperty("operation", "DELETE_REG");
        }
        txn.user = user;
        txn.idpId = idpId;
        JsonArray uaf = new JsonArray();
        uaf.add(request);
        if (op.equals("dereg")) {
            JsonObject entry = new JsonObject();
            entry.addProperty("protocol", "uaf_1.0");
            entry.addProperty("protocolMessage", uaf.toString());
            JsonArray entries = new JsonArray();
            entries.add(entry);
            message.add("protocolMessages", entries);
        } else {
            message.addProperty("protocol", "uaf_1.0");
            message.addProperty("protocolMessage", uaf.toString());
        }
        String txnId = newId(24);
        if (!op.equals("dereg")) {
            transactions.put(txnId, txn);
        }
        Reply reply = result(b64(b64(message.toString()).getBytes(StandardCharsets.UTF_8)));
        reply.headers.put("X-SBFIDO-TxnId", txnId);
        reply.headers.put("X-SBFIDO-IdpId", idpId);
        return reply;
    }

    private static JsonObject policy(String keyId) {
        JsonObject criteria = new JsonObject();
        JsonArray aaid = new JsonArray();
        aaid.add(AAID);
        criteria.add("aaid", aaid);
        if (keyId != null) {
            JsonArray keyIds = new JsonArray();
            keyIds.add(keyId);
            criteria.add("keyIDs", keyIds);
        }
        JsonArray set = new JsonArray();
        set.add(criteria);
        JsonArray accepted = new JsonArray();
        accepted.add(set);
        JsonObject policy = new JsonObject();
        policy.add("accepted", accepted);
        return policy;
    }

    /** Checks the client's UAF response against its transaction (used once) and answers the result. */
    private static Reply finalResponse(String op, Map<String, String> headers, String body) throws Exception {
        String txnId = headers.get("X-SBFIDO-TxnId");
        Transaction txn = txnId == null ? null : transactions.remove(txnId);
        String refused = op.equals("auth") ? "failed_auth" : "failed_reg";
        if (txn == null || !txn.op.equals(op) || !txn.idpId.equals(headers.get("X-SBFIDO-IdpId"))) {
            return refusal(401, refused, "unknown transaction");
        }
        String wrapped = JsonParser.parseString(body).getAsJsonObject().get("fido_message").getAsString();
        JsonObject message = JsonParser.parseString(text(wrapped)).getAsJsonObject();
        JsonObject response = JsonParser.parseString(message.get("protocolMessage").getAsString())
                .getAsJsonArray().get(0).getAsJsonObject();
        String fcParams = response.get("fcParams").getAsString();
        JsonObject fc = JsonParser.parseString(text(fcParams)).getAsJsonObject();
        if (!APP_ID.equals(fc.get("appID").getAsString()) || !txn.challenge.equals(fc.get("challenge").getAsString())
                || facetId == null || !facetId.equals(fc.get("facetID").getAsString())) {
            return refusal(401, refused, "challenge or facet does not match");
        }
        byte[] fcHash = MessageDigest.getInstance("SHA-256").digest(fcParams.getBytes(StandardCharsets.UTF_8));
        byte[] assertion = Base64.getUrlDecoder().decode(response.getAsJsonArray("assertions").get(0)
                .getAsJsonObject().get("assertion").getAsString());
        Map<Integer, byte[]> outer = tlv(assertion);
        Reply reply = result("");
        if (op.equals("reg")) {
            Map<Integer, byte[]> inner = tlv(outer.get(TAG_REG_ASSERTION));
            byte[] krd = inner.get(TAG_KRD);
            Map<Integer, byte[]> fields = tlv(krd);
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(fields.get(TAG_PUB_KEY)));
            byte[] signature = tlv(inner.get(TAG_SURROGATE)).get(TAG_SIGNATURE);
            if (!AAID.equals(new String(fields.get(TAG_AAID), StandardCharsets.UTF_8))
                    || !Arrays.equals(fcHash, fields.get(TAG_FINAL_CHALLENGE))
                    || !verify(key, withHeader(TAG_KRD, krd), signature)) {
                return refusal(401, refused, "attestation does not verify");
            }
            Registration registration = new Registration();
            registration.user = txn.user;
            registration.idpId = txn.idpId;
            registration.keyId = b64(fields.get(TAG_KEYID));
            registration.key = key;
            registrations.put(txn.idpId, registration);
        } else {
            Map<Integer, byte[]> inner = tlv(outer.get(TAG_AUTH_ASSERTION));
            byte[] signedData = inner.get(TAG_SIGNED_DATA);
            Map<Integer, byte[]> fields = tlv(signedData);
            Registration registration = registrations.get(txn.idpId);
            long counter = ByteBuffer.wrap(fields.get(TAG_COUNTERS)).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL;
            if (registration == null || !registration.keyId.equals(b64(fields.get(TAG_KEYID)))
                    || !Arrays.equals(fcHash, fields.get(TAG_FINAL_CHALLENGE))
                    || !verify(registration.key, withHeader(TAG_SIGNED_DATA, signedData), inner.get(TAG_SIGNATURE))
                    || counter <= registration.counter) {
                return refusal(401, refused, "assertion does not verify");
            }
            registration.counter = counter;
            reply.headers.put("X-SBFIDO-TmpAuthToken", SignInServer.issueTemporaryToken(registration.user));
        }
        reply.headers.put("X-SBFIDO-TxnId", txnId);
        reply.headers.put("X-SBFIDO-IdpId", txn.idpId);
        return reply;
    }

    private static boolean verify(PublicKey key, byte[] data, byte[] signature) {
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(data);
            return signature != null && verifier.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    /** The UAF TLVs of one level: 2-byte little-endian tag and length. */
    private static Map<Integer, byte[]> tlv(byte[] data) {
        Map<Integer, byte[]> fields = new HashMap<>();
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() >= 4) {
            int tag = buffer.getShort() & 0xFFFF;
            byte[] value = new byte[buffer.getShort() & 0xFFFF];
            buffer.get(value);
            fields.put(tag, value);
        }
        return fields;
    }

    private static byte[] withHeader(int tag, byte[] value) {
        return ByteBuffer.allocate(4 + value.length).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) tag).putShort((short) value.length).put(value).array();
    }

    /** The SBFIDO result body: all four keys, FIDO-100 for success. */
    private static Reply result(String fidoMessage) {
        JsonObject json = new JsonObject();
        json.addProperty("fido_message", fidoMessage);
        json.addProperty("error", "FIDO-100");
        json.addProperty("error_description", "");
        json.addProperty("status", "OK");
        Reply reply = new Reply();
        reply.body = json.toString();
        return reply;
    }

    private static Reply refusal(int status, String error, String description) {
        JsonObject json = new JsonObject();
        json.addProperty("fido_message", "");
        json.addProperty("error", error);
        json.addProperty("error_description", description);
        json.addProperty("status", "NG");
        Reply reply = new Reply();
        reply.status = status;
        reply.body = json.toString();
        return reply;
    }

    private static String text(String base64) {
        return new String(Base64.getUrlDecoder().decode(base64.trim()), StandardCharsets.UTF_8);
    }

    private static String b64(String text) {
        return b64(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String b64(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    private static String newId(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        String id = b64(data);
        return id.substring(0, Math.min(32, id.length()));
    }
}
