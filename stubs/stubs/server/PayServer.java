// Stand-in for the pay server: creates orders, takes uploaded purchase tokens and answers order queries
// and settings, all from memory, on 127.0.0.1 with a port the system picks.
package stubs.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PayServer {
    /** Order id to the order's fields, among them "status" (Created, then Success once a token came). */
    public final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();
    /** Settings served at "settings". */
    public final Map<String, Object> settings = new ConcurrentHashMap<>();

    private final Gson gson = new Gson();
    private HttpServer server;

    public PayServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/order/create", ex -> answer(ex, createOrder(form(ex))));
        server.createContext("/token/upload", ex -> answer(ex, uploadToken(form(ex))));
        server.createContext("/order/query", ex -> answer(ex, queryOrder(form(ex))));
        server.createContext("/settings", ex -> answer(ex, settings));
        server.start();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private Map<String, Object> createOrder(Map<String, String> form) {
        String orderId = form.get("order_id");
        if (orderId == null || orderId.isEmpty() || orders.containsKey(orderId)) {
            return reply(409, "order id missing or taken");
        }
        Map<String, String> order = new ConcurrentHashMap<>(form);
        order.put("status", "Created");
        orders.put(orderId, order);
        return reply(0, "success");
    }

    private Map<String, Object> uploadToken(Map<String, String> form) {
        String orderId = form.get("order_id");
        String token = form.get("token");
        if (orderId == null || orderId.isEmpty() || token == null || token.isEmpty()) {
            return reply(400, "order id or token missing");
        }
        Map<String, String> order = orders.computeIfAbsent(orderId, id -> new ConcurrentHashMap<>());
        order.putAll(form);
        order.put("status", "Success");
        return reply(0, "success");
    }

    private Map<String, Object> queryOrder(Map<String, String> form) {
        Map<String, String> order = orders.get(String.valueOf(form.get("order_id")));
        if (order == null) {
            return reply(404, "order not found");
        }
        Map<String, Object> reply = reply(0, "success");
        reply.put("status", order.get("status"));
        return reply;
    }

    private static Map<String, Object> reply(int code, String message) {
        Map<String, Object> reply = new HashMap<>();
        reply.put("code", code);
        reply.put("message", message);
        return reply;
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private void answer(HttpExchange ex, Object body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
