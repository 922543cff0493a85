/*
 * Stand-in for the store's server, which can't be reached from here: a small HTTP server on
 * loopback with the four endpoints InventoryApi calls. It loads each user's inventory items,
 * time-limited items and virtual currency balance from a data file (store-data.json beside this
 * file), pages items by limit and offset, and consumes items by sku (and instance_id). The user is
 * the "sub" claim of the bearer token; errors come back as {"errorCode", "errorMessage"} bodies.
 *
 * Run on its own: mvn -q test-compile exec:java   (see README.md)
 */
package store;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInStore implements AutoCloseable {
    public static final Path DEFAULT_DATA = Paths.get("stubs", "store", "store-data.json");

    private static final Pattern PATH = Pattern.compile("/api/v2/project/(\\d+)/user/(.+)");

    private final HttpServer server;
    private final long projectId;
    private final JSONObject users;

    /** The last request's URI and headers, for callers that check what was sent. */
    public volatile URI lastRequestUri;
    public volatile Headers lastRequestHeaders;

    private StandInStore(HttpServer server, JSONObject data) throws JSONException {
        this.server = server;
        this.projectId = data.getLong("project_id");
        this.users = data.getJSONObject("users");
    }

    /** Starts on the given port of the loopback address; 0 takes a free one. */
    public static StandInStore start(Path dataFile, int port) throws IOException, JSONException {
        final JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        final StandInStore store = new StandInStore(server, data);
        server.createContext("/", store::handle);
        server.start();
        return store;
    }

    public String getUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            route(exchange);
        } catch (JSONException e) {
            send(exchange, 500, error(1000, "Bad store data: " + e.getMessage()));
        }
    }

    private void route(HttpExchange exchange) throws IOException, JSONException {
        lastRequestUri = exchange.getRequestURI();
        lastRequestHeaders = exchange.getRequestHeaders();
        final Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
        if (!path.matches() || Long.parseLong(path.group(1)) != projectId) {
            send(exchange, 404, error(1001, "Unknown project or path"));
            return;
        }
        final JSONObject user = users.optJSONObject(userOf(exchange));
        if (user == null) {
            send(exchange, 401, error(1020, "Missing or invalid bearer token"));
            return;
        }
        final String method = exchange.getRequestMethod();
        switch (method + " " + path.group(2)) {
            case "GET inventory/items":
                send(exchange, 200, page(user.getJSONArray("items"), exchange.getRequestURI().getQuery()));
                break;
            case "GET time_limited_items":
                send(exchange, 200, new JSONObject().put("items", user.getJSONArray("time_limited_items")).toString());
                break;
            case "GET virtual_currency_balance":
                send(exchange, 200, new JSONObject().put("items", user.getJSONArray("virtual_currency_balance")).toString());
                break;
            case "POST inventory/item/consume":
                consume(exchange, user.getJSONArray("items"));
                break;
            default:
                send(exchange, 404, error(1001, "Unknown project or path"));
        }
    }

    private static String page(JSONArray items, String query) throws JSONException {
        int limit = 50;
        int offset = 0;
        for (final String parameter : (query != null) ? query.split("&") : new String[0]) {
            final String[] pair = parameter.split("=", 2);
            if (pair[0].equals("limit")) {
                limit = Integer.parseInt(pair[1]);
            } else if (pair[0].equals("offset")) {
                offset = Integer.parseInt(pair[1]);
            }
        }
        final JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(items.length(), offset + limit); i++) {
            page.put(items.get(i));
        }
        return new JSONObject().put("items", page).toString();
    }

    /** Lowers the held quantity of the item by sku (and instance_id); a used-up item is removed. */
    private static void consume(HttpExchange exchange, JSONArray items) throws IOException, JSONException {
        final JSONObject body;
        try {
            body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 400, error(1002, "Body is not JSON"));
            return;
        }
        final String sku = body.optString("sku");
        final String instanceId = body.isNull("instance_id") ? null : body.getString("instance_id");
        final long quantity = body.isNull("quantity") ? 1L : body.getLong("quantity");
        for (int i = 0; i < items.length(); i++) {
            final JSONObject item = items.getJSONObject(i);
            if (sku.equals(item.optString("sku")) && (instanceId == null || instanceId.equals(item.optString("instance_id")))) {
                final long held = item.optLong("quantity", 1L);
                if (quantity < 1 || quantity > held) {
                    send(exchange, 422, error(4002, "Can't consume " + quantity + " of " + held + " held (sku=" + sku + ")"));
                    return;
                }
                if (quantity == held) {
                    items.remove(i);
                } else {
                    item.put("quantity", held - quantity);
                }
                send(exchange, 204, null);
                return;
            }
        }
        send(exchange, 404, error(4001, "Item not found (sku=" + sku + ")"));
    }

    /** The "sub" claim of the bearer token's payload, or null. */
    private static String userOf(HttpExchange exchange) {
        final String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            return null;
        }
        // Reads the payload without checking its signature or exp, unlike a real token check, so
        // the user is whatever sub the token names.
        final String[] parts = authorization.substring("Bearer ".length()).split("\\.");
        try {
            return (parts.length < 2) ? null
                    : new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).optString("sub", null);
        } catch (IllegalArgumentException | JSONException e) {
            return null;
        }
    }

    private static String error(int code, String message) {
        return "{\"errorCode\":" + code + ",\"errorMessage\":" + JSONObject.quote(message) + "}";
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        final byte[] bytes = (body != null) ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, (body != null) ? bytes.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Arguments: [port [data file]]; port 8089 and store-data.json by default. */
    public static void main(String[] args) throws IOException, JSONException {
        final int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8089;
        final StandInStore store = start((args.length > 1) ? Paths.get(args[1]) : DEFAULT_DATA, port);
        System.out.println("Stand-in store at " + store.getUrl() + " (run with -Dprivonor.store.url=" + store.getUrl() + ")");
    }
}
