package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the push service that the app registers its device with (settings key
 * push_service_url, here POST /push/register). Keeps the latest registration of each device token
 * in memory: the tag ids it subscribed, the user id and the device fields the app sent.
 */
public final class PushService {
    /** The path that settings_watson.json's push_service_url names. */
    static final String PATH = "/push/register";

    private static final Map<String, JsonObject> _registrations = new LinkedHashMap<>();

    private PushService() {
    }

    static void register(HttpServer server, Path data) {
        synchronized (_registrations) {
            _registrations.clear();
        }
        server.createContext(PATH, PushService::handle);
    }

    /** The registration kept for a device token, or null. */
    public static JsonObject registration(String token) {
        synchronized (_registrations) {
            JsonObject registration = _registrations.get(token);
            return registration == null ? null : registration.deepCopy();
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                reply(exchange, 405, "only POST registers a device");
                return;
            }
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type == null || !type.startsWith("application/json")) {
                reply(exchange, 415, "the registration is sent as application/json");
                return;
            }
            JsonObject registration;
            try {
                registration = JsonParser.parseString(new String(Http.body(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                reply(exchange, 400, "the body is no JSON object");
                return;
            }
            JsonElement token = registration.get("token");
            JsonElement tags = registration.get("tags");
            if (token == null || !token.isJsonPrimitive() || token.getAsString().isEmpty() || tags == null || !tags.isJsonArray()) {
                reply(exchange, 400, "token and tags are required");
                return;
            }
            for (JsonElement tag : tags.getAsJsonArray()) {
                if (!tag.isJsonPrimitive() || !tag.getAsJsonPrimitive().isNumber()) {
                    reply(exchange, 400, "tags are tag ids");
                    return;
                }
            }
            boolean known;
            synchronized (_registrations) {
                known = _registrations.put(token.getAsString(), registration) != null;
            }
            JsonObject answer = new JsonObject();
            answer.add("token", token);
            answer.add("tags", tags);
            answer.add("user_id", registration.get("user_id"));
            Http.send(exchange, known ? 200 : 201, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int status, String error) throws IOException {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", error);
        Http.send(exchange, status, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }
}
