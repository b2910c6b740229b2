// Stand-in for the platform (game) server, for tests of the app. It is not the real server:
// it answers the app's requests from its input and keeps every account, receipt and token in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class PlatformServer {
    public static final int DEFAULT_PORT = 18080;

    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final String JSON = "application/json; charset=utf-8";
    private static final String HTML = "text/html; charset=utf-8";
    private static final String PLACEMENTS =
            "{\"data\":{\"tapjoy\":{\"placement\":[\"launchOfferwall\",\"noCoins\"]}}}";

    private static final class Account {
        String termId, authCode, invitationCode, googleId, facebookId, status = "0", userType = "0";
    }

    private record Product(String productId, String price, String coin, String status) {}
    private record Response(int status, String contentType, String body) {}

    private final int port;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accountsByAuthCode = new HashMap<>();
    private final Map<String, Account> accountsByFacebookId = new HashMap<>();
    private final Map<String, Product> products = new LinkedHashMap<>();
    private final Map<String, Deque<Integer>> forcedStatuses = new HashMap<>();
    private final List<String> deviceTokens = new ArrayList<>();
    private final List<String> receipts = new ArrayList<>();
    private final Set<String> orderIds = new HashSet<>();
    private final List<String> vmNames = new ArrayList<>(List.of("dev1", "dev2"));
    private HttpServer server;

    public PlatformServer(int port) {
        this.port = port;
        addProduct("coin100", "120", "100", "0");
        addProduct("coin500", "600", "500", "0");
        addProduct("coin1000", "1100", "1000", "1"); // listed but not on sale
    }

    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The bound port (useful when constructed with port 0), or the configured one before start. */
    public synchronized int getPort() {
        return server != null ? server.getAddress().getPort() : port;
    }

    // ---- test controls ----

    /** Sets the "status" shown in an account's entry. Returns false for an unknown auth code. */
    public synchronized boolean setStatus(String authCode, String status) {
        Account account = accountsByAuthCode.get(authCode);
        if (account != null) {
            account.status = status;
        }
        return account != null;
    }

    /** The next request to path (e.g. "/api/get/") answers httpStatus with body "{}"; calls queue up. */
    public synchronized void failNext(String path, int httpStatus) {
        forcedStatuses.computeIfAbsent(normalize(path), k -> new ArrayDeque<>()).add(httpStatus);
    }

    public synchronized void addProduct(String productId, String price, String coin, String status) {
        products.put(productId, new Product(productId, price, coin, status));
    }

    public synchronized void clearProducts() {
        products.clear();
    }

    public synchronized void setVmNames(String... names) {
        vmNames.clear();
        vmNames.addAll(Arrays.asList(names));
    }

    public synchronized List<String> getDeviceTokens() {
        return new ArrayList<>(deviceTokens);
    }

    /** The "param" JSON strings of the accepted receipts (one per orderId), in arrival order. */
    public synchronized List<String> getReceipts() {
        return new ArrayList<>(receipts);
    }

    // ---- request handling ----

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Response response;
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String path = normalize(exchange.getRequestURI().getPath());
                response = route(exchange.getRequestMethod(), path, body);
            } catch (RuntimeException e) {
                response = error(500, String.valueOf(e));
            }
            byte[] bytes = response.body().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", response.contentType());
            exchange.sendResponseHeaders(response.status(), bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes); // closed with the exchange
        }
    }

    private synchronized Response route(String method, String path, String body) {
        Integer forced = forcedStatuses.getOrDefault(path, new ArrayDeque<>()).poll();
        if (forced != null) {
            return json(forced, "{}");
        }
        if (method.equals("GET") && (path.equals("/mypage") || path.startsWith("/mypage/"))) {
            return new Response(200, HTML, "<html><body>mypage</body></html>");
        }
        if (!method.equals("POST")) {
            return error(404, "not found");
        }
        switch (path) {
            case "/api/create": return create(parseForm(body));
            case "/api/get": return get(parseForm(body));
            case "/api/link": return link(parseForm(body));
            case "/api/device_token_regist": return registerDeviceToken(parseForm(body));
            case "/native": return json(200, PLACEMENTS);
            case "/vm": return json(200, vmNames.stream().map(PlatformServer::quote)
                    .collect(Collectors.joining(",", "[", "]")));
            case "/payment/get": return productList();
            case "/shop/api/purchase": return purchase(parseForm(body));
            default: return error(404, "not found");
        }
    }

    private Response create(Map<String, String> form) {
        Account account = new Account();
        account.authCode = randomId(20); // 62^20 possibilities: no collision check needed
        account.termId = randomId(16);
        account.invitationCode = randomId(8);
        account.googleId = nonEmpty(form.get("googleId"));
        accountsByAuthCode.put(account.authCode, account);
        String facebookId = nonEmpty(form.get("facebookId"));
        if (facebookId != null) {
            linkFacebook(account, facebookId);
        }
        return json(201, entry(account));
    }

    private Response get(Map<String, String> form) {
        String facebookId = nonEmpty(form.get("facebookId"));
        String authCode = nonEmpty(form.get("authCode"));
        // With a Facebook id, the account linked to it wins, whichever auth code was sent.
        Account account = facebookId != null ? accountsByFacebookId.get(facebookId)
                : authCode != null ? accountsByAuthCode.get(authCode) : null;
        return account == null ? error(404, "no such account") : json(200, entry(account));
    }

    private Response link(Map<String, String> form) {
        Account account = accountsByAuthCode.get(nonEmpty(form.get("authCode")));
        String facebookId = nonEmpty(form.get("facebookId"));
        if (account == null) {
            return error(404, "no such account");
        }
        if (facebookId == null) {
            return error(400, "facebookId missing");
        }
        linkFacebook(account, facebookId);
        return json(201, entry(account));
    }

    private Response registerDeviceToken(Map<String, String> form) {
        String token = nonEmpty(form.get("deviceToken"));
        if (token == null) {
            return error(400, "deviceToken missing");
        }
        deviceTokens.add(token);
        return json(201, "{}");
    }

    private Response productList() {
        return json(200, products.values().stream()
                .map(p -> "{\"productId\":" + quote(p.productId()) + ",\"price\":" + quote(p.price())
                        + ",\"coin\":" + quote(p.coin()) + ",\"status\":" + quote(p.status()) + "}")
                .collect(Collectors.joining(",", "{\"entry\":[", "]}")));
    }

    private Response purchase(Map<String, String> form) {
        if (!accountsByAuthCode.containsKey(nonEmpty(form.get("opensocial_owner_id")))) {
            return error(437, "unknown owner");
        }
        String param = form.getOrDefault("param", "");
        String orderId = jsonField(param, "orderId");
        if (orderId == null) {
            return error(400, "orderId missing");
        }
        if (orderIds.contains(orderId)) {
            return error(430, "order already registered");
        }
        orderIds.add(orderId);
        receipts.add(param);
        String productId = Objects.requireNonNullElse(jsonField(param, "product_id"),
                Objects.requireNonNullElse(jsonField(param, "productId"), ""));
        Product product = products.get(productId);
        String granted = "{\"productId\":" + quote(productId)
                + ",\"coin\":" + quote(product == null ? "0" : product.coin()) + "}";
        return json(201, "{\"data\":" + quote(granted) + "}");
    }

    // ---- helpers ----

    private void linkFacebook(Account account, String facebookId) {
        Account previous = accountsByFacebookId.put(facebookId, account);
        if (previous != null && previous != account) {
            previous.facebookId = null;
        }
        if (account.facebookId != null && !account.facebookId.equals(facebookId)) {
            accountsByFacebookId.remove(account.facebookId);
        }
        account.facebookId = facebookId;
    }

    /** {"entry":{...}} for an account, in the shape TermEntry(JSONObject) reads. */
    private static String entry(Account account) {
        return "{\"entry\":{\"termId\":" + quote(account.termId) + ",\"authCode\":" + quote(account.authCode)
                + ",\"invitationCode\":" + quote(account.invitationCode)
                + (account.googleId == null ? "" : ",\"googleId\":" + quote(account.googleId))
                + (account.facebookId == null ? "" : ",\"facebook_id\":" + quote(account.facebookId))
                + ",\"status\":" + quote(account.status) + ",\"userType\":" + quote(account.userType) + "}}";
    }

    /** Decodes a form body; a bare key (the client's encoding of a null value) maps to "". */
    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    /** First string value of "name" anywhere in a JSON text (enough for the receipt JSON). */
    private static String jsonField(String json, String name) {
        String regex = "\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"";
        Matcher m = Pattern.compile(regex).matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t") + "\"";
    }

    private String randomId(int length) {
        return random.ints(length, 0, ALPHANUMERIC.length())
                .mapToObj(i -> String.valueOf(ALPHANUMERIC.charAt(i))).collect(Collectors.joining());
    }

    private static String nonEmpty(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    private static String normalize(String path) {
        return path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    private static Response json(int status, String body) {
        return new Response(status, JSON, body);
    }

    private static Response error(int status, String message) {
        return json(status, "{\"error\":" + quote(message) + "}");
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        PlatformServer server = new PlatformServer(port);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("PlatformServer stand-in listening on http://localhost:" + server.getPort() + "/");
        Thread.currentThread().join();
    }
}
