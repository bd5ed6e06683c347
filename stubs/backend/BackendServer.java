// Stand-in for the VPN backend server (the partner API behind unified.vpn.sdk.PartnerApiContract's
// paths): an HTTP server on a loopback port that issues access tokens for logins, serves the current
// user, locations and per-location server credentials from backend-data.json, remaining traffic,
// remote config, config tokens and sections, accepts perf and error reports, and answers the network's
// connectivity check page (/generate_204) that the captive portal checker asks. Purchases go to a
// billing stand-in that answers unpaid unless a test marks the product paid with markPaid.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class BackendServer {
    private final JsonObject data;
    private final HttpServer server;

    private final Map<String, Account> accountsByIdentity = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, Long> configTokens = new HashMap<>();
    private final Set<String> paidProducts = new HashSet<>();
    private final List<String> reports = new ArrayList<>();
    private long nextId = 1;

    private BackendServer(JsonObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "backend-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts with the shipped backend-data.json (a classpath resource). */
    public static BackendServer start() throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend/backend-data.json")) {
            return new BackendServer(
                    JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        }
    }

    /** The base URL to hand to UnifiedSdk.update(List), e.g. http://127.0.0.1:PORT */
    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    /** Billing stand-in: from now on a purchase of this product counts as paid. For tests only. */
    public synchronized void markPaid(String productId) {
        paidProducts.add(productId);
    }

    /** The perf and error reports received, each as "path body". */
    public synchronized List<String> getReports() {
        return new ArrayList<>(reports);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = read(exchange.getRequestBody());
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parseForm(body));
            }
            synchronized (this) {
                reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), params, body,
                        exchange.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (RuntimeException e) {
            reply = error(HttpURLConnection.HTTP_BAD_REQUEST, "INVALID", String.valueOf(e.getMessage()));
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply route(String method, String path, Map<String, String> params, String body, String authorization) {
        if (path.startsWith("/config/get/")) {
            return configGet(path.substring("/config/get/".length()), params);
        }
        if (path.startsWith("/files/")) {
            JsonElement file = data.getAsJsonObject("files").get(path.substring("/files/".length()));
            return file == null ? error(HttpURLConnection.HTTP_NOT_FOUND, "NOT_FOUND", "No such file") : new Reply(HttpURLConnection.HTTP_OK, file.toString());
        }
        switch (method + " " + path) {
            case "POST /user/login":
                return login(params);
            case "POST /config/token":
                return configToken(params);
            case "POST /config/check":
                return configCheck(body, authorization);
            case "GET /generate_204":
                return new Reply(HttpURLConnection.HTTP_NO_CONTENT, "");
            case "POST /user/perf":
            case "POST /user/hydraerror":
                reports.add(path + " " + body);
                return ok(new JsonObject());
            default:
                break;
        }
        Account account = sessions.get(params.get("access_token"));
        if (account == null) {
            return error(HttpURLConnection.HTTP_UNAUTHORIZED, "NOT_AUTHORIZED", "Not logged in");
        }
        switch (method + " " + path) {
            case "GET /user/current":
                return ok(subscriberAnswer(account));
            case "POST /user/logout":
                sessions.remove(params.get("access_token"));
                return ok(new JsonObject());
            case "GET /user/locations":
                return locations();
            case "GET /user/provide":
                return credentials(account, params);
            case "GET /user/remainingTraffic":
                return remainingTraffic(account);
            case "GET /user/remoteConfig":
                return ok(withBase(data.getAsJsonObject("remote_config")).getAsJsonObject());
            case "POST /user/purchase":
                return purchase(account, params);
            case "DELETE /user/purchase":
                return deletePurchase(account, params);
            default:
                return error(HttpURLConnection.HTTP_NOT_FOUND, "NOT_FOUND", "Unknown call " + method + " " + path);
        }
    }

    private Reply login(Map<String, String> params) {
        String method = params.get("auth_method");
        String token = params.get("access_token");
        if (method == null || method.isEmpty()) {
            return error(HttpURLConnection.HTTP_BAD_REQUEST, "INVALID", "auth_method missing");
        }
        String identity;
        if ("anonymous".equals(method)) {
            identity = "anonymous:" + params.get("carrier_id") + ":" + params.get("device_id");
        } else if (token == null || token.isEmpty()) {
            return error(HttpURLConnection.HTTP_BAD_REQUEST, "INVALID", "access_token missing");
        } else {
            identity = method + ":" + params.get("carrier_id") + ":" + token;
        }
        Account account = accountsByIdentity.get(identity);
        if (account == null) {
            account = new Account(nextId++, params.get("carrier_id"), method, data.get("traffic_limit").getAsLong());
            accountsByIdentity.put(identity, account);
        }
        String accessToken = UUID.randomUUID().toString();
        sessions.put(accessToken, account);
        JsonObject answer = subscriberAnswer(account);
        answer.addProperty("access_token", accessToken);
        return ok(answer);
    }

    private JsonObject subscriberAnswer(Account account) {
        JsonObject subscriber = new JsonObject();
        subscriber.addProperty("id", account.id);
        subscriber.addProperty("name", account.authMethod + " user " + account.id);
        subscriber.addProperty("carrier_id", account.carrierId);
        subscriber.addProperty("extref", "");
        subscriber.addProperty("registration_time", account.registrationTime);
        JsonObject answer = new JsonObject();
        answer.add("subscriber", subscriber);
        return answer;
    }

    private Reply locations() {
        JsonArray locations = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("locations")) {
            JsonObject location = element.getAsJsonObject().deepCopy();
            location.remove("servers");
            locations.add(location);
        }
        JsonObject answer = new JsonObject();
        answer.add("locations", locations);
        answer.add("profiles", data.get("profiles"));
        answer.add("dns_servers", data.get("dns_servers"));
        return ok(answer);
    }

    private Reply credentials(Account account, Map<String, String> params) {
        String wanted = params.getOrDefault("location", "");
        JsonObject location = null;
        for (JsonElement element : data.getAsJsonArray("locations")) {
            JsonObject candidate = element.getAsJsonObject();
            if (wanted.isEmpty() || wanted.equalsIgnoreCase(candidate.get("name").getAsString())) {
                location = candidate;
                break;
            }
        }
        if (location == null) {
            return error(HttpURLConnection.HTTP_BAD_REQUEST, "INVALID_LOCATION", "Unknown location " + wanted);
        }
        JsonArray servers = location.getAsJsonArray("servers");
        long now = System.currentTimeMillis();
        JsonObject answer = new JsonObject();
        answer.addProperty("protocol", "hydra");
        answer.addProperty("username", "u" + account.id + "-" + location.get("name").getAsString());
        answer.addProperty("password", UUID.randomUUID().toString());
        answer.addProperty("ip", servers.get(0).getAsJsonObject().get("address").getAsString());
        answer.addProperty("client_ip", "127.0.0.1");
        answer.addProperty("create_time", now);
        answer.addProperty("expire_time", now + TimeUnit.SECONDS.toMillis(data.get("credentials_ttl_seconds").getAsLong()));
        answer.addProperty("user_country", data.get("user_country").getAsString());
        answer.add("servers", servers);
        return ok(answer);
    }

    private Reply remainingTraffic(Account account) {
        JsonObject answer = new JsonObject();
        if (account.trafficLimit <= 0) {
            answer.addProperty("result", "UNLIMITED");
            return new Reply(HttpURLConnection.HTTP_OK, answer.toString());
        }
        answer.addProperty("traffic_start", account.registrationTime);
        answer.addProperty("traffic_limit", account.trafficLimit);
        // no VPN traffic passes this stand-in, so none is counted as used
        answer.addProperty("traffic_used", 0);
        answer.addProperty("traffic_remaining", account.trafficLimit);
        return ok(answer);
    }

    private Reply purchase(Account account, Map<String, String> params) {
        String product = params.get("token");
        if (product == null || product.isEmpty()) {
            return error(HttpURLConnection.HTTP_BAD_REQUEST, "INVALID", "token missing");
        }
        if (!paidProducts.contains(product)) {
            return error(HttpURLConnection.HTTP_PAYMENT_REQUIRED, "NOT_PAID", "The billing service reports " + product + " as not paid");
        }
        long id = nextId++;
        account.purchases.put(id, product);
        JsonObject answer = new JsonObject();
        answer.addProperty("purchase_id", id);
        return ok(answer);
    }

    private Reply deletePurchase(Account account, Map<String, String> params) {
        try {
            if (account.purchases.remove(Long.parseLong(params.getOrDefault("purchase_id", ""))) != null) {
                return ok(new JsonObject());
            }
        } catch (NumberFormatException ignored) {
            // an id that is not a number names no purchase
        }
        return error(HttpURLConnection.HTTP_NOT_FOUND, "NOT_FOUND", "No such purchase");
    }

    private Reply configToken(Map<String, String> params) {
        if (!sessions.containsKey(params.get("access_token"))) {
            return error(HttpURLConnection.HTTP_UNAUTHORIZED, "NOT_AUTHORIZED", "Not logged in");
        }
        long now = System.currentTimeMillis() / 1000;
        long expire = now + data.get("config_token_ttl_seconds").getAsLong();
        String token = UUID.randomUUID().toString();
        configTokens.put(token, expire);
        JsonObject answer = new JsonObject();
        answer.addProperty("token", token);
        answer.addProperty("create_time", now);
        answer.addProperty("expire_time", expire);
        return ok(answer);
    }

    private Reply configCheck(String body, String authorization) {
        String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
        Long expire = configTokens.get(token);
        if (expire == null || expire < System.currentTimeMillis() / 1000) {
            return error(HttpURLConnection.HTTP_UNAUTHORIZED, "NOT_AUTHORIZED", "No valid config token");
        }
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        JsonObject sections = data.getAsJsonObject("config_sections");
        JsonObject configs = new JsonObject();
        for (String name : request.getAsJsonObject("configs").keySet()) {
            JsonObject section = new JsonObject();
            JsonObject served = sections.getAsJsonObject(name);
            if (served == null) {
                section.addProperty("error", "NOT_FOUND");
            } else {
                section.add("version", served.get("version"));
                section.add("ids", served.get("ids"));
            }
            configs.add(name, section);
        }
        JsonObject answer = new JsonObject();
        answer.add("configs", configs);
        answer.add("ttl", data.get("config_ttl_seconds"));
        answer.add("revision", data.get("config_revision"));
        return ok(answer);
    }

    private Reply configGet(String name, Map<String, String> params) {
        JsonObject served = data.getAsJsonObject("config_sections").getAsJsonObject(name);
        if (served == null || !served.get("version").getAsString().equals(params.get("version"))) {
            return error(HttpURLConnection.HTTP_NOT_FOUND, "NOT_FOUND", "No section " + name + " at version " + params.get("version"));
        }
        return new Reply(HttpURLConnection.HTTP_OK, served.get("content").toString());
    }

    /** A copy with "{base}" in every string replaced by this server's URL. */
    private JsonElement withBase(JsonElement element) {
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            return new JsonPrimitive(element.getAsString().replace("{base}", getUrl()));
        }
        if (element.isJsonObject()) {
            JsonObject copy = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                copy.add(entry.getKey(), withBase(entry.getValue()));
            }
            return copy;
        }
        if (element.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement item : element.getAsJsonArray()) {
                copy.add(withBase(item));
            }
            return copy;
        }
        return element;
    }

    private static Reply ok(JsonObject answer) {
        answer.addProperty("result", "OK");
        return new Reply(HttpURLConnection.HTTP_OK, answer.toString());
    }

    private static Reply error(int code, String result, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", result);
        answer.addProperty("error", message);
        return new Reply(code, answer.toString());
    }

    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return map;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }

    private static final class Reply {
        final int code;
        final String body;

        Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private static final class Account {
        final long id;
        final String carrierId;
        final String authMethod;
        final long registrationTime = System.currentTimeMillis();
        final long trafficLimit;
        final Map<Long, String> purchases = new HashMap<>();

        Account(long id, String carrierId, String authMethod, long trafficLimit) {
            this.id = id;
            this.carrierId = carrierId;
            this.authMethod = authMethod;
            this.trafficLimit = trafficLimit;
        }
    }
}
