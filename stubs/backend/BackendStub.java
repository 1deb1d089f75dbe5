/*
 * Stand-in for the Konobarai backend's token registration, POST /api/fcm/register; the real server
 * cannot be had here. It keeps one registration per tenant and device (a new token replaces the
 * old one) in memory and prints each one it keeps.
 *
 * Run: java stubs/backend/BackendStub.java 8080   (then point app_prefs/backend_url at http://127.0.0.1:8080)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStub {

    private static final Pattern STRING_FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Map<String, Map<String, String>> registrations = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/fcm/register", BackendStub::register);
        server.start();
        System.out.println("Backend stand-in on http://127.0.0.1:" + port);
    }

    private static void register(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "{\"error\":\"POST only\"}");
            return;
        }
        Map<String, String> json = stringFields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        for (String field : new String[]{"fcmToken", "deviceId", "tenantSlug"}) {
            String value = json.get(field);
            if (value == null || value.isEmpty()) {
                reply(exchange, 400, "{\"error\":\"" + field + " is required\"}");
                return;
            }
        }
        String key = json.get("tenantSlug") + "/" + json.get("deviceId");
        boolean replaced = registrations.put(key, json) != null;
        System.out.println((replaced ? "Updated " : "Registered ") + key + ": " + json);
        reply(exchange, 201, "{\"success\":true}");
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The string fields of the flat JSON object that the app sends. */
    private static Map<String, String> stringFields(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher matcher = STRING_FIELD.matcher(body);
        while (matcher.find()) {
            fields.put(matcher.group(1), matcher.group(2));
        }
        return fields;
    }
}
