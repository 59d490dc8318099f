/*
 * Stand-in for the carrier's sign-in (SSO) service, for local runs and tests; not the real service.
 * Listens on 127.0.0.1:18081 at the paths that the app's sbid_sso_*_url string resources name:
 * authorization (redirects straight back to redirect_uri with ?code=&state=), token (authorization
 * code or refresh token -> fresh random tokens with an expiry), checktoken (the token's state) and
 * temporarytoken (a FIDO temporary token -> code, like authorization). Unknown or expired codes and
 * tokens are refused with {"error":"invalid_grant"|"invalid_token","error_description":...}.
 * Start: java -cp <classes> standin.SignInServer, or SignInServer.start()/stop() in a test.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import unnamed.ByteUtils;

public class SignInServer {

    public static final int PORT = 18081;
    /** Lifetime of an access token; refresh tokens and codes live longer / shorter. */
    public static long accessTokenSeconds = 3600;

    private static final long REFRESH_TOKEN_SECONDS = 30L * 24 * 3600;
    private static final long CODE_SECONDS = 600;

    private static class Grant {
        final String user;
        final String clientId;
        final String redirectUri;
        volatile long expiresAt;

        Grant(String user, String clientId, String redirectUri, long seconds) {
            this.user = user;
            this.clientId = clientId;
            this.redirectUri = redirectUri;
            this.expiresAt = System.currentTimeMillis() + seconds * 1000;
        }

        boolean live() {
            return System.currentTimeMillis() < expiresAt;
        }
    }

    private static final Map<String, Grant> codes = new ConcurrentHashMap<>();
    private static final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();
    private static final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
    private static final Map<String, String> temporaryTokens = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    /** The user that signs in at the authorization page (the stand-in has no login form). */
    public static volatile String user = "standin-user";
    private static volatile String refusal;
    private static volatile String refusalDescription;
    private static HttpServer server;

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("SignInServer listening on 127.0.0.1:" + PORT);
    }

    /** Starts the server; retries for a while when the port is still taken by another run. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = bindLoopback(PORT);
        server.createContext("/sbid_auth/type1/2.0/authorization.php", SignInServer::authorization);
        server.createContext("/sbid_auth/type1/2.0/temporarytoken.php", SignInServer::temporaryToken);
        server.createContext("/sbid/2.0/sbid_token_endpoint/token", SignInServer::token);
        server.createContext("/sbid/2.0/sbid_token_endpoint/checktoken", SignInServer::checkToken);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Binds an HTTP server to 127.0.0.1:port, waiting up to a minute while another run holds the port. */
    static HttpServer bindLoopback(int port) throws IOException {
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (BindException e) {
                if (attempt >= 60) {
                    throw e;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        codes.clear();
        accessTokens.clear();
        refreshTokens.clear();
        temporaryTokens.clear();
        refusal = null;
        user = "standin-user";
        accessTokenSeconds = 3600;
    }

    /** For the account-data stand-in: is this a live access token issued here? */
    public static boolean isValidAccessToken(String token) {
        return userOf(token) != null;
    }

    /** The user whose live access token this is, or null. */
    public static String userOf(String token) {
        Grant grant = token == null ? null : accessTokens.get(token);
        return grant != null && grant.live() ? grant.user : null;
    }

    /** For tests: makes an access or refresh token (or code) expired from now on. */
    public static void expire(String token) {
        for (Map<String, Grant> map : new Map[] {accessTokens, refreshTokens, codes}) {
            Grant grant = map.get(token);
            if (grant != null) {
                grant.expiresAt = 0;
            }
        }
    }

    /** For the FIDO RP stand-in: a one-time temporary token that signs the user in. */
    public static String issueTemporaryToken(String forUser) {
        String token = newToken();
        temporaryTokens.put(token, forUser);
        return token;
    }

    /** For tests: the next sign-ins are answered with this error (e.g. sbid_invalid_user, 2303); null ends it. */
    public static void refuseSignIn(String error, String description) {
        refusal = error;
        refusalDescription = description;
    }

    private static void authorization(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        redirectWithCode(exchange, query, user);
    }

    private static void temporaryToken(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String tokenUser = query.get("temporary_token") == null ? null
                : temporaryTokens.remove(query.get("temporary_token"));
        redirectWithCode(exchange, query, tokenUser);
    }

    private static void redirectWithCode(HttpExchange exchange, Map<String, String> query, String signedIn)
            throws IOException {
        String redirectUri = query.get("redirect_uri");
        String clientId = query.get("client_id");
        if (redirectUri == null || clientId == null) {
            send(exchange, 400, "application/json", error("invalid_request", "client_id and redirect_uri are required"));
            return;
        }
        String location;
        if (signedIn == null) {
            location = redirectUri + "?error=invalid_grant&error_description=" + encode("unknown temporary token");
        } else if (refusal != null) {
            location = redirectUri + "?error=" + encode(refusal)
                    + (refusalDescription != null ? "&error_description=" + encode(refusalDescription) : "");
        } else {
            String code = newToken();
            codes.put(code, new Grant(signedIn, clientId, redirectUri, CODE_SECONDS));
            location = redirectUri + "?code=" + code;
        }
        if (query.get("state") != null) {
            location += "&state=" + encode(query.get("state"));
        }
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(readBody(exchange));
        String grantType = form.get("grant_type");
        Grant grant;
        if ("authorization_code".equals(grantType)) {
            grant = form.get("code") == null ? null : codes.remove(form.get("code"));
            if (grant != null && !grant.redirectUri.equals(form.get("redirect_uri"))) {
                grant = null;
            }
        } else if ("refresh_token".equals(grantType)) {
            grant = form.get("refresh_token") == null ? null : refreshTokens.remove(form.get("refresh_token"));
        } else {
            send(exchange, 400, "application/json", error("unsupported_grant_type", String.valueOf(grantType)));
            return;
        }
        if (grant == null || !grant.live() || !grant.clientId.equals(form.get("client_id"))) {
            send(exchange, 400, "application/json", error("invalid_grant", "unknown or expired " + grantType));
            return;
        }
        String accessToken = newToken();
        String refreshToken = newToken();
        accessTokens.put(accessToken, new Grant(grant.user, grant.clientId, null, accessTokenSeconds));
        refreshTokens.put(refreshToken, new Grant(grant.user, grant.clientId, null, REFRESH_TOKEN_SECONDS));
        send(exchange, 200, "application/json", "{\"access_token\":\"" + accessToken + "\",\"token_type\":\"Bearer\","
                + "\"expires_in\":" + accessTokenSeconds + ",\"refresh_token\":\"" + refreshToken + "\"}");
    }

    private static void checkToken(HttpExchange exchange) throws IOException {
        Map<String, String> form = parse(readBody(exchange));
        String token = form.get("token");
        Grant grant = token == null ? null : accessTokens.get(token);
        if (grant == null || !grant.live()) {
            send(exchange, 400, "application/json", error("invalid_token", grant == null ? "unknown token" : "token expired"));
            return;
        }
        send(exchange, 200, "application/json", "{\"active\":true,\"user_id\":\"" + grant.user + "\",\"client_id\":\""
                + grant.clientId + "\",\"expires_in\":" + (grant.expiresAt - System.currentTimeMillis()) / 1000 + "}");
    }

    private static String error(String error, String description) {
        return "{\"error\":\"" + error + "\",\"error_description\":\"" + description.replace("\"", "'") + "\"}";
    }

    static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    static String readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buf.write(chunk, 0, n);
        }
        return buf.toString("UTF-8");
    }

    private static Map<String, String> parse(String encoded) throws UnsupportedEncodingException {
        Map<String, String> map = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static String encode(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return ByteUtils.toHex(bytes);
    }
}
