// Stand-in for the game's account server: a small HTTP server on 127.0.0.1 keeping users, tokens and
// platform bindings in memory. Requests carry their parameters in the query and/or a form body;
// every answer is JSON {"code":0,"message":"success","data":...}, an error has a positive code.
// Endpoints live in a route table, so more can be added with route(path, handler).
package stubs.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AccountServer {
    public static final int VISITOR = 1;
    public static final int ERROR_TOKEN_EXPIRED = 1102;
    public static final int ERROR_BAD_PLATFORM_TOKEN = 1103;
    public static final int ERROR_BOUND_TO_OTHER = 1201;
    public static final int ERROR_TYPE_ALREADY_BOUND = 1202;
    public static final int ERROR_NOT_BOUND = 1203;
    public static final int ERROR_BAD_TICKET = 1204;

    /** Answers one request: returns the JSON text to send. */
    public interface Route {
        String handle(Map<String, String> params) throws Exception;
    }

    public static class User {
        public final long userId;
        public int userType;
        public String token;
        public String nickname;
        /** user type -> platform uid */
        public final Map<Integer, String> bindings = new LinkedHashMap<>();

        User(long userId, int userType) {
            this.userId = userId;
            this.userType = userType;
            this.nickname = "user" + userId;
        }
    }

    private static final Gson GSON = new Gson();
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final Map<Long, User> users = new HashMap<>();
    private final Map<String, User> byToken = new HashMap<>();
    private final Map<String, User> byBinding = new HashMap<>();
    private final Map<String, User> visitorByDevice = new HashMap<>();
    private long nextUserId = 100001L;
    private HttpServer server;
    private int port;

    public AccountServer() {
        route("gsdk/account/visitor/login", p -> {
            String device = p.getOrDefault("device_id", "");
            User user = "true".equals(p.get("create")) ? null : visitorByDevice.get(device);
            if (user == null) {
                user = newUser(VISITOR);
                visitorByDevice.put(device, user);
            }
            user.userType = VISITOR;
            return ok(userJson(issueToken(user)));
        });
        route("gsdk/account/token/login", p -> {
            User user = byToken.get(p.get("token"));
            return user == null ? error(ERROR_TOKEN_EXPIRED, "token expired") : ok(userJson(user));
        });
        route("gsdk/account/auth/login", p -> {
            if (isEmpty(p.get("access_token")) || isEmpty(p.get("uid"))) {
                return error(ERROR_BAD_PLATFORM_TOKEN, "invalid platform token");
            }
            int type = Integer.parseInt(p.get("user_type"));
            User user = byBinding.get(type + "/" + p.get("uid"));
            if (user == null) {
                user = newUser(type);
                bind(user, type, p.get("uid"));
            }
            user.userType = type;
            return ok(userJson(issueToken(user)));
        });
        route("gsdk/account/bind", p -> {
            User user = byToken.get(p.get("token"));
            if (user == null) return error(ERROR_TOKEN_EXPIRED, "token expired");
            if (isEmpty(p.get("access_token")) || isEmpty(p.get("uid"))) {
                return error(ERROR_BAD_PLATFORM_TOKEN, "invalid platform token");
            }
            int type = Integer.parseInt(p.get("user_type"));
            User owner = byBinding.get(type + "/" + p.get("uid"));
            if (owner != null && owner != user) return error(ERROR_BOUND_TO_OTHER, "this account is bound to another user");
            if (user.bindings.containsKey(type)) return error(ERROR_TYPE_ALREADY_BOUND, "an account of this type is already bound");
            bind(user, type, p.get("uid"));
            if (user.userType == VISITOR) user.userType = type;
            return ok(userJson(user));
        });
        route("gsdk/account/rebind", p -> {
            User user = byToken.get(p.get("token"));
            if (user == null) return error(ERROR_TOKEN_EXPIRED, "token expired");
            if (isEmpty(p.get("ticket")) || "0".equals(p.get("ticket"))) return error(ERROR_BAD_TICKET, "invalid ticket");
            int type = Integer.parseInt(p.get("user_type"));
            User owner = byBinding.remove(type + "/" + p.get("uid"));
            if (owner != null) owner.bindings.remove(type);
            String old = user.bindings.remove(type);
            if (old != null) byBinding.remove(type + "/" + old);
            bind(user, type, p.get("uid"));
            return ok(userJson(user));
        });
        route("gsdk/account/unbind", p -> {
            User user = byToken.get(p.get("token"));
            if (user == null) return error(ERROR_TOKEN_EXPIRED, "token expired");
            int type = Integer.parseInt(p.get("user_type"));
            String uid = user.bindings.remove(type);
            if (uid == null) return error(ERROR_NOT_BOUND, "this account type is not bound");
            byBinding.remove(type + "/" + uid);
            return ok(userJson(user));
        });
        route("gsdk/account/bind/list", p -> {
            User user = byToken.get(p.get("token"));
            if (user == null) return error(ERROR_TOKEN_EXPIRED, "token expired");
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map.Entry<Integer, String> e : user.bindings.entrySet()) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("user_type", e.getKey());
                item.put("uid", e.getValue());
                list.add(item);
            }
            return ok(list);
        });
        route("gsdk/account/logout", p -> {
            User user = byToken.remove(p.get("token"));
            if (user == null) return error(ERROR_TOKEN_EXPIRED, "token expired");
            user.token = null;
            return ok(null);
        });
        new AccountServerExtras(this);
    }

    public AccountServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        port = server.getAddress().getPort();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + port + "/";
    }

    /** Stops answering; a second stop does nothing. */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Adds or replaces the endpoint at path (without the leading slash). */
    public void route(String path, Route handler) {
        routes.put(path, handler);
    }

    public synchronized User userByToken(String token) {
        return token == null ? null : byToken.get(token);
    }

    public synchronized User user(long userId) {
        return users.get(userId);
    }

    /** Forgets the user, its token, bindings and device. */
    public synchronized void removeUser(User user) {
        users.remove(user.userId);
        if (user.token != null) byToken.remove(user.token);
        byBinding.values().removeIf(u -> u == user);
        visitorByDevice.values().removeIf(u -> u == user);
    }

    public synchronized boolean isTokenValid(String token) {
        return userByToken(token) != null;
    }

    public synchronized User newUser(int userType) {
        User user = new User(nextUserId++, userType);
        users.put(user.userId, user);
        return user;
    }

    /** Gives the user a token if it has none (the first login, or after a logout). */
    public synchronized User issueToken(User user) {
        if (user.token == null) {
            user.token = UUID.randomUUID().toString();
            byToken.put(user.token, user);
        }
        return user;
    }

    public synchronized void bind(User user, int type, String uid) {
        user.bindings.put(type, uid);
        byBinding.put(type + "/" + uid, user);
    }

    /** The "data" object of a user answer, with the fields of the SDK's UserInfoData. */
    public static Map<String, Object> userJson(User user) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("user_id", user.userId);
        data.put("user_type", user.userType);
        data.put("token", user.token);
        data.put("nickname", user.nickname);
        String passportId = user.bindings.get(17);
        if (passportId != null && passportId.matches("\\d+")) data.put("tt_user_id", Long.parseLong(passportId));
        return data;
    }

    public static String ok(Object data) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", 0);
        body.put("message", "success");
        if (data != null) body.put("data", data);
        return GSON.toJson(body);
    }

    public static String error(int code, String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("code", code);
        body.put("message", message);
        return GSON.toJson(body);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        Route route = routes.get(path);
        int status = 200;
        String answer;
        if (route == null) {
            status = 404;
            answer = error(404, "no such endpoint: " + path);
        } else {
            Map<String, String> params = new HashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), params);
            parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            try {
                synchronized (this) {
                    answer = route.handle(params);
                }
            } catch (Exception e) {
                status = 500;
                answer = error(500, String.valueOf(e));
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void parse(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) return;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.put(key, value);
        }
    }
}
