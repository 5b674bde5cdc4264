package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the ad server that the ad SDK (com.velrolia.android.sdk) asks (the manifest meta-data
 * com.velrolia.android.sdk.ADSERVER_URL names this server's host and port). An ad request,
 * GET /&lt;network&gt;/banner?sid=&lt;content unit&gt;&amp;mp=&lt;device and publisher values&gt;, is kept and answered
 * with the ad that data/ads/ads.json holds for that network and content unit, in the SDK's ad JSON,
 * its file and click urls made absolute on this server and a new log id each time; an unknown
 * content unit gets 204 (no ad), a network the data does not name is not this stand-in's path.
 * GET /adserver/files/&lt;name&gt; serves the ads' files from data/ads/files. The error
 * report service (manifest meta-data com.velrolia.android.sdk.ERROR_REPORTING_URL) is
 * POST /adserver/diag/Android-AdSDK/&lt;version&gt;/error with the report's JSON; it answers in form data
 * with the report's number and the error it names. The requests and reports are kept while the
 * server runs.
 */
public final class AdServer {
    private static final String PATH = "/adserver/";
    private static final String FILES = "files/";
    private static final String DIAG = "diag/";

    private static Path _ads;
    private static JsonArray _adList;
    private static int _logId;
    private static final List<String> _requests = new ArrayList<>();
    private static final List<JsonObject> _errorReports = new ArrayList<>();

    private AdServer() {
    }

    static void register(HttpServer server, Path data) {
        load(data.resolve("ads"));
        server.createContext(PATH, AdServer::handle);
        Set<String> networks = new HashSet<>();
        for (JsonElement element : _adList) {
            networks.add(element.getAsJsonObject().get("network_id").getAsString());
        }
        for (String network : networks) {
            server.createContext("/" + network + "/", AdServer::handle);
        }
    }

    /** The ad requests received, path and query each. */
    public static synchronized List<String> requests() {
        return new ArrayList<>(_requests);
    }

    /** The error reports received, each as its JSON. */
    public static synchronized List<JsonObject> errorReports() {
        return new ArrayList<>(_errorReports);
    }

    private static synchronized void load(Path ads) {
        _ads = ads;
        _logId = 0;
        _requests.clear();
        _errorReports.clear();
        try {
            _adList = JsonParser.parseString(Files.readString(ads.resolve("ads.json"), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("ads");
        } catch (IOException e) {
            throw new IllegalStateException("ad data missing: " + ads, e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith(PATH + FILES)) {
            sendFile(exchange, path.substring((PATH + FILES).length()));
            return;
        }
        if (path.startsWith(PATH + DIAG) && path.endsWith("/error") && exchange.getRequestMethod().equals("POST")) {
            JsonObject report = JsonParser.parseString(new String(Http.body(exchange), StandardCharsets.UTF_8)).getAsJsonObject();
            Http.send(exchange, 200, "application/x-www-form-urlencoded", receive(report).getBytes(StandardCharsets.UTF_8));
            return;
        }
        String[] parts = path.substring(1).split("/");
        if (parts.length != 2 || !parts[1].equals("banner")) {
            Http.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        JsonObject ad = answer(parts[0], Http.first(Http.query(exchange), "sid"),
                "http://" + exchange.getRequestHeaders().getFirst("Host"), exchange.getRequestURI().toString());
        if (ad == null) {
            Http.send(exchange, 204, "application/json", new byte[0]);
        } else {
            Http.sendJson(exchange, ad.toString());
        }
    }

    /** The ad for the network and content unit in the SDK's JSON, or null if there is none. */
    private static synchronized JsonObject answer(String network, String contentUnit, String base, String request) {
        _requests.add(request);
        for (JsonElement element : _adList) {
            JsonObject data = element.getAsJsonObject();
            if (!data.get("network_id").getAsString().equals(network)
                    || !data.get("contentunit_id").getAsString().equals(contentUnit)) {
                continue;
            }
            JsonObject ad = data.deepCopy();
            ad.addProperty("log_id", String.valueOf(++_logId));
            ad.addProperty("click_url", base + data.get("click_url").getAsString());
            JsonArray files = new JsonArray();
            for (JsonElement fileElement : data.getAsJsonArray("files")) {
                JsonObject file = fileElement.getAsJsonObject();
                JsonObject out = new JsonObject();
                out.addProperty("name", file.get("name").getAsString());
                out.addProperty("url", base + PATH + FILES + file.get("file").getAsString());
                JsonObject options = new JsonObject();
                if (file.has("click_url")) {
                    options.addProperty("click_url", base + file.get("click_url").getAsString());
                }
                out.add("options", options);
                files.add(out);
            }
            ad.add("files", files);
            return ad;
        }
        return null;
    }

    /** Keeps the report; the answer names its number and its error. */
    private static synchronized String receive(JsonObject report) {
        _errorReports.add(report);
        String error = report.has("ERROR") ? report.get("ERROR").getAsString() : "";
        return "report=" + _errorReports.size() + "&error=" + URLEncoder.encode(error, StandardCharsets.UTF_8);
    }

    private static void sendFile(HttpExchange exchange, String name) throws IOException {
        Path file = _ads.resolve("files").resolve(name).normalize();
        if (!file.startsWith(_ads.resolve("files")) || !Files.isRegularFile(file)) {
            Http.send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        Map<String, String> types = Map.of("png", "image/png", "css", "text/css", "json", "application/json",
                "html", "text/html; charset=utf-8");
        String type = types.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream");
        Http.send(exchange, 200, type, Files.readAllBytes(file));
    }
}
