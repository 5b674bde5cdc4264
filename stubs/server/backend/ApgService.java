package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the APG connect SDK service (ad keywords, analytics and location events), under /apg/.
 * Every call is a POST of a JSON body (session_id, device, user, app, locale, payload) with the header
 * "Authorization: Token &lt;token&gt;" of an app in data/apg/apps.json. It keeps every call it accepts and
 * answers each with the config for that app and user: the user's ID (one per advertising ID), the
 * keywords for the request's language, the gps config for the location permission the request reports,
 * and the app's ibeacon and eddystone configs.
 */
public final class ApgService {
    private static final List<String> SDK_PATHS = List.of("sdk/initialize/", "sdk/keywords/");
    private static final List<String> OBJECT_EVENT_PATHS = List.of("event/publisher/", "event/ad/", "event/gps/");
    private static final List<String> LIST_EVENT_PATHS = List.of("event/ibeacon/", "event/eddystone/");

    /** Each accepted request body, with the path it came to under "path". */
    private static final List<JsonObject> _received = new ArrayList<>();
    /** User IDs given out, by token and advertising ID. */
    private static final Map<String, String> _userIds = new HashMap<>();

    private ApgService() {
    }

    static void register(HttpServer server, Path data) {
        server.createContext("/apg/", exchange -> handle(exchange, data.resolve("apg").resolve("apps.json")));
    }

    /** The bodies received at a path such as "event/gps/", oldest first. */
    public static List<JsonObject> received(String path) {
        List<JsonObject> bodies = new ArrayList<>();
        synchronized (_received) {
            for (JsonObject body : _received) {
                if (body.get("path").getAsString().equals(path)) {
                    bodies.add(body);
                }
            }
        }
        return bodies;
    }

    private static void handle(HttpExchange exchange, Path apps) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/apg/".length());
        if (!"POST".equals(exchange.getRequestMethod())) {
            error(exchange, 405, "Method not allowed.");
            return;
        }
        if (!SDK_PATHS.contains(path) && !OBJECT_EVENT_PATHS.contains(path) && !LIST_EVENT_PATHS.contains(path)) {
            error(exchange, 404, "Not found.");
            return;
        }
        String token = token(exchange.getRequestHeaders().getFirst("Authorization"));
        JsonObject app = app(apps, token);
        if (app == null) {
            error(exchange, 401, "Invalid token.");
            return;
        }
        JsonObject body;
        try {
            body = JsonParser.parseString(new String(Http.body(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            error(exchange, 400, "The body is no JSON object.");
            return;
        }
        JsonElement payload = body.get("payload");
        if ((OBJECT_EVENT_PATHS.contains(path) && (payload == null || !payload.isJsonObject()))
                || (LIST_EVENT_PATHS.contains(path) && (payload == null || !payload.isJsonArray()))) {
            error(exchange, 400, "The payload of " + path + " is missing or of the wrong kind.");
            return;
        }
        body.addProperty("path", path);
        synchronized (_received) {
            _received.add(body);
        }
        Http.sendJson(exchange, config(app, token, body).toString());
    }

    private static JsonObject config(JsonObject app, String token, JsonObject body) {
        JsonObject reply = new JsonObject();
        reply.addProperty("user_id", userId(token, object(body, "user")));

        JsonObject keywords = app.getAsJsonObject("keywords");
        String language = string(object(body, "locale"), "language");
        reply.add("keywords", keywords.has(language) ? keywords.get(language)
                : keywords.get(app.get("default_language").getAsString()));

        JsonObject config = new JsonObject();
        JsonObject gps = app.getAsJsonObject("gps");
        JsonElement permission = object(body, "app").get("location_permission");
        int granted = permission == null || permission.isJsonNull() ? 13 : permission.getAsInt();
        if (granted == 12 && gps.has("fine")) {
            config.add("gps", gps.get("fine"));
        } else if (granted != 13 && gps.has("coarse")) {
            config.add("gps", gps.get("coarse"));
        } else {
            JsonObject off = new JsonObject();
            off.addProperty("enabled", false);
            config.add("gps", off);
        }
        config.add("ibeacon", app.get("ibeacon"));
        config.add("eddystone", app.get("eddystone"));
        reply.add("config", config);
        return reply;
    }

    /** The ID the request names, else the one given to its advertising ID, else a new one. */
    private static String userId(String token, JsonObject user) {
        String given = string(user, "user_id");
        String advertisingId = string(user, "advertising_id");
        synchronized (_userIds) {
            if (advertisingId == null) {
                return given != null ? given : newUserId();
            }
            String key = token + "/" + advertisingId;
            if (given != null) {
                _userIds.put(key, given);
            }
            return _userIds.computeIfAbsent(key, k -> newUserId());
        }
    }

    private static String newUserId() {
        return "apg-" + UUID.randomUUID().toString().substring(0, 13);
    }

    private static String token(String authorization) {
        return authorization != null && authorization.startsWith("Token ") ? authorization.substring(6).trim() : null;
    }

    private static JsonObject app(Path apps, String token) throws IOException {
        if (token == null) {
            return null;
        }
        JsonArray all = JsonParser.parseString(Files.readString(apps)).getAsJsonObject().getAsJsonArray("apps");
        for (JsonElement app : all) {
            if (token.equals(app.getAsJsonObject().get("token").getAsString())) {
                return app.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject object(JsonObject parent, String name) {
        JsonElement child = parent.get(name);
        return child != null && child.isJsonObject() ? child.getAsJsonObject() : new JsonObject();
    }

    private static String string(JsonObject parent, String name) {
        JsonElement value = parent.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static void error(HttpExchange exchange, int status, String detail) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("detail", detail);
        Http.send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }
}
