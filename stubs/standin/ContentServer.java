/*
 * Stand-in for the carrier's content server (menu JSON, app-version JSON, service-message JSON,
 * billing-filter JSON). Serves the files under a document root on 127.0.0.1:18084 with the
 * X-DIGEST header (SHA-256 of the body) that the app checks. A file published with publish() keeps
 * its digest in "<file>.sha256", so a body changed after publishing no longer matches it.
 * Takes the feedback that the app posts to its send_feedback_url: keeps each body in feedback and
 * answers 201 with the feedback's number.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.ByteUtils;

public class ContentServer {
    public static final int PORT = 18084;
    /** The path of the app's send_feedback_url. */
    private static final String FEEDBACK_PATH = "/zoneapi/feedback";

    /** The feedback bodies received, oldest first. */
    public final List<String> feedback = new CopyOnWriteArrayList<>();

    private final File root;
    private HttpServer server;

    public ContentServer(File root) {
        this.root = root;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Writes path under the root together with the SHA-256 digest of its body. */
    public void publish(String path, String body) throws IOException {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        Files.write(file.toPath(), bytes);
        Files.write(new File(root, path + ".sha256").toPath(), sha256(bytes).getBytes(StandardCharsets.US_ASCII));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod()) && FEEDBACK_PATH.equals(path)) {
            feedback.add(SignInServer.readBody(exchange));
            SignInServer.send(exchange, 201, "application/json", "{\"id\":" + feedback.size() + "}");
            return;
        }
        File file = new File(root, path);
        if (!"GET".equals(exchange.getRequestMethod()) || path.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        File digest = new File(root, path + ".sha256");
        exchange.getResponseHeaders().set("X-DIGEST", digest.isFile()
                ? new String(Files.readAllBytes(digest.toPath()), StandardCharsets.US_ASCII).trim() : sha256(body));
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static String sha256(byte[] bytes) {
        try {
            return ByteUtils.toHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Usage: ContentServer <document root>. */
    public static void main(String[] args) throws IOException {
        ContentServer server = new ContentServer(new File(args.length > 0 ? args[0] : "."));
        server.start();
        System.out.println("ContentServer listening on http://127.0.0.1:" + PORT + "/");
    }
}
