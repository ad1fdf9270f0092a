// Stand-in for a game's resource host: a static HTTP server on 127.0.0.1 that serves a resource
// package's list at res_list.json (a JSON array of {path, size, digest (md5), quality, labels})
// and each file under its path, from an in-memory map that a test or the example fills.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

public class ResourceHost {
    public static final String LIST = "res_list.json";
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    private final Map<String, String> entries = new LinkedHashMap<>();
    private HttpServer server;

    public ResourceHost start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Lists a resource (or replaces its entry) and serves its bytes. */
    public synchronized ResourceHost put(String path, byte[] data, String quality, String... labels) {
        files.put(path, data);
        entries.put(path, "{\"path\":\"" + path + "\",\"size\":" + data.length + ",\"digest\":\"" + md5(data)
                + "\",\"quality\":\"" + quality + "\",\"labels\":[" + (labels.length == 0 ? "" : "\"" + String.join("\",\"", labels) + "\"") + "]}");
        return this;
    }

    public synchronized ResourceHost remove(String path) {
        files.remove(path);
        entries.remove(path);
        return this;
    }

    /** Serves bytes without listing them, e.g. a diff patch. */
    public synchronized ResourceHost putFile(String path, byte[] data) {
        files.put(path, data);
        return this;
    }

    public static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body;
        synchronized (this) {
            body = LIST.equals(path) ? ("[" + String.join(",", entries.values()) + "]").getBytes(StandardCharsets.UTF_8) : files.get(path);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
