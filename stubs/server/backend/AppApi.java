package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToIntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the watson backend: the app's JSON API under /api/1.0, the account calls under
 * /ajax/users and /users, the base data under /cc/app, and the pages, images and WEMF pixel that the
 * app's web views and image loader fetch. Every answer is built from the files in data/app and the
 * request. Users, sessions (cookie feSid), follows, poll votes, submitted forms, comments, story
 * reads, newsletter addresses and pixel hits are kept in memory while the server runs. Errors come back as HTTP 200 JSON
 * with "code"/"error" and "message", the way WAController.validateResult reads them.
 */
public final class AppApi {
    /** The session cookie; the app's collector reads the session id from it. */
    static final String SESSION_COOKIE = "feSid";

    static final int OK = 0;
    static final int INVALID_INPUT = 2001;
    static final int WRONG_LOGIN = 2002;
    static final int NOT_AUTHENTICATED = 2003;
    static final int UNKNOWN_ADDRESS = 2004;
    static final int NOT_FOUND = 404;

    /** Size and mask of the one-cell layout that stacks and stripes use (WAVoCluster's slider mask). */
    private static final int STACK_MASK = 1001;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern STORY_PAGE = Pattern.compile("^/(?:!|[^/?]+/articles/)(\\d+)");
    private static final Pattern FILE_NAME = Pattern.compile("[A-Za-z0-9_-]+\\.[a-z]+");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private static Path _app;
    private static JsonObject _front;
    private static final Map<Integer, JsonObject> _tags = new LinkedHashMap<>();
    private static final Map<Integer, JsonObject> _authors = new LinkedHashMap<>();
    private static final Map<Integer, JsonObject> _stories = new LinkedHashMap<>();
    private static final Map<Integer, JsonObject> _galleries = new LinkedHashMap<>();
    private static final Map<Integer, JsonObject> _tickers = new LinkedHashMap<>();
    private static final Map<Integer, JsonObject> _polls = new LinkedHashMap<>();
    private static final List<JsonObject> _users = new ArrayList<>();
    private static final Map<String, JsonObject> _sessions = new HashMap<>();
    private static final Map<Integer, Integer> _votes = new HashMap<>();
    private static final Set<String> _voters = new HashSet<>();
    private static final Map<Integer, Integer> _reads = new HashMap<>();
    private static final List<JsonObject> _forms = new ArrayList<>();
    private static final List<JsonObject> _comments = new ArrayList<>();
    private static final List<String> _pixelHits = new ArrayList<>();
    private static final Set<String> _newsletter = new HashSet<>();

    private AppApi() {
    }

    static void register(HttpServer server, Path data) {
        load(data.resolve("app"));
        for (String path : new String[] {"/api/1.0/", "/ajax/users/", "/users/", "/cc/app/", "/imgdb/", "/img/", "/w/", "/u/", "/"}) {
            server.createContext(path, AppApi::handle);
        }
    }

    /** The reader reports kept from forms/submit (fields, files with their content in base64). */
    public static synchronized List<JsonObject> submittedForms() {
        return new ArrayList<>(_forms);
    }

    /** The comments kept from comments/post. */
    public static synchronized List<JsonObject> postedComments() {
        return new ArrayList<>(_comments);
    }

    /** The WEMF pixel requests received, path and query each. */
    public static synchronized List<String> pixelHits() {
        return new ArrayList<>(_pixelHits);
    }

    private static synchronized void load(Path app) {
        _app = app;
        for (Map<?, ?> map : List.of(_tags, _authors, _stories, _galleries, _tickers, _polls, _sessions, _votes, _reads)) {
            map.clear();
        }
        for (List<?> list : List.of(_users, _forms, _comments, _pixelHits)) {
            list.clear();
        }
        _voters.clear();
        _newsletter.clear();
        _front = read("front.json");
        JsonObject tags = read("tags.json");
        index(tags.getAsJsonArray("tags"), "id", _tags);
        index(tags.getAsJsonArray("authors"), "id", _authors);
        index(read("stories.json").getAsJsonArray("stories"), "story_id", _stories);
        JsonObject media = read("media.json");
        index(media.getAsJsonArray("galleries"), "id", _galleries);
        index(media.getAsJsonArray("livetickers"), "id", _tickers);
        index(media.getAsJsonArray("polls"), "poll_id", _polls);
        for (JsonElement user : read("users.json").getAsJsonArray("users")) {
            _users.add(user.getAsJsonObject());
        }
    }

    private static JsonObject read(String name) {
        try {
            return JsonParser.parseString(Files.readString(_app.resolve(name), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("stand-in data missing: " + _app.resolve(name), e);
        }
    }

    private static void index(JsonArray items, String key, Map<Integer, JsonObject> into) {
        for (JsonElement item : items) {
            into.put(item.getAsJsonObject().get(key).getAsInt(), item.getAsJsonObject());
        }
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            route(exchange);
        } catch (RuntimeException e) {
            e.printStackTrace();
            Http.send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, List<String>> query = Http.query(exchange);
        JsonObject user = sessionUser(exchange);
        switch (path) {
            case "/api/1.0/tags/layout.json":
                sendJson(exchange, layout(query, user, host(exchange)));
                return;
            case "/api/1.0/articles.json":
                sendJson(exchange, article(intParam(query, "id"), host(exchange)));
                return;
            case "/api/1.0/slides.json":
                sendJson(exchange, slides(intParam(query, "id")));
                return;
            case "/api/1.0/livetickers/get_liveticker.json":
                sendJson(exchange, liveTicker(intParam(query, "id"), "true".equals(Http.first(query, "compact"))));
                return;
            case "/api/1.0/tags.json":
                sendJson(exchange, tags(Http.first(query, "q"), Http.first(query, "filter")));
                return;
            case "/api/1.0/articles/search.json.json":
                sendJson(exchange, storyCount(Http.first(query, "q")));
                return;
            case "/api/1.0/polls/vote.json":
                sendJson(exchange, vote(intParam(query, "poll_id"), intParam(query, "answer_id"), user));
                return;
            case "/api/1.0/stalking.json":
                sendJson(exchange, follow(Http.first(query, "type"), Http.first(query, "action"), intParam(query, "id"), user));
                return;
            case "/api/1.0/forms/submit/13.json":
                sendJson(exchange, submitForm(exchange, user));
                return;
            case "/api/1.0/comments/post.json":
                sendJson(exchange, postComment(exchange, user));
                return;
            case "/api/1.0/tags/push.json":
                sendJson(exchange, pushTags());
                return;
            case "/api/1.0/users/notifications.json":
                sendJson(exchange, notifications(user));
                return;
            case "/users/check_session.json":
                sendJson(exchange, user == null ? result(NOT_AUTHENTICATED, "Du bist nicht angemeldet.") : loggedIn(user, ""));
                return;
            case "/ajax/users/login.json":
                login(exchange);
                return;
            case "/users/social.json":
                socialLogin(exchange, Http.first(query, "token"));
                return;
            case "/users/logout":
                logout(exchange);
                return;
            case "/ajax/users/retrieve.json":
                sendJson(exchange, retrievePassword(form(exchange, null)));
                return;
            case "/ajax/users/register.json":
                registerUser(exchange, form(exchange, null));
                return;
            case "/users/dashboard/":
                sendHtml(exchange, 200, dashboardPage(user));
                return;
            case "/u/search":
                sendHtml(exchange, 200, searchPage(Http.first(query, "q")));
                return;
            case "/newsletter":
                newsletter(exchange);
                return;
            default:
                break;
        }
        if (path.startsWith("/cc/app/EVER/android_")) {
            baseData(exchange, path.substring("/cc/app/EVER/android_".length()));
        } else if (path.startsWith("/api/1.0/wemf/")) {
            _pixelHits.add(exchange.getRequestURI().toString());
            sendFile(exchange, _app.resolve("img"), "pixel.gif");
        } else if (path.startsWith("/imgdb/") || path.startsWith("/img/")) {
            sendFile(exchange, _app.resolve("img"), path.substring(path.indexOf('/', 1) + 1));
        } else if (path.startsWith("/w/")) {
            sendFile(exchange, _app.resolve("pages"), path.substring("/w/".length()));
        } else if (path.startsWith("/u/")) {
            sendFile(exchange, _app.resolve("pages"), path.substring("/u/".length()) + ".html");
        } else {
            Matcher matcher = STORY_PAGE.matcher(path);
            JsonObject story = matcher.find() ? _stories.get(toInt(matcher.group(1))) : null;
            if (story != null) {
                _reads.merge(story.get("story_id").getAsInt(), 1, Integer::sum);
                sendHtml(exchange, 200, storyPage(story, host(exchange)));
            } else {
                sendHtml(exchange, 404, page("Nicht gefunden", "<p>Diese Seite gibt es nicht.</p>"));
            }
        }
    }

    // fronts

    private static JsonObject layout(Map<String, List<String>> query, JsonObject user, String host) {
        List<String> tagIds = query.get("tag[]");
        if (tagIds != null) {
            if (!"stack_type".equals(Http.first(query, "mode"))) {
                return result(INVALID_INPUT, "Unbekannter Modus.");
            }
            Set<Integer> tags = new HashSet<>();
            for (String id : tagIds) {
                tags.add(toInt(id));
            }
            JsonObject front = result(OK, "");
            front.add("clusters", array(cluster(1, STACK_MASK, teasers(storiesOf(tags, Integer.MAX_VALUE), host))));
            return front;
        }
        String name = Http.first(query, "name");
        int tagId = intParam(query, "tag");
        JsonObject tag = null;
        if (name != null) {
            for (JsonObject candidate : _tags.values()) {
                if (string(candidate, "name").equalsIgnoreCase(name.trim())) {
                    tag = candidate;
                }
            }
        } else if (tagId != 0) {
            tag = _tags.get(tagId);
        }
        if (tag == null && (name != null || tagId != 0)) {
            return result(NOT_FOUND, "Dieses Thema gibt es nicht.");
        }
        if (tag == null) {
            JsonObject front = _front.deepCopy();
            front.addProperty("error", OK);
            front.addProperty("message", "");
            JsonArray clusters = new JsonArray();
            for (JsonElement cluster : _front.getAsJsonArray("clusters")) {
                clusters.add(expandCluster(cluster.getAsJsonObject(), user, host));
            }
            front.add("clusters", clusters);
            return front;
        }
        return tagFront(tag, user, host);
    }

    /** A tag's own front: its stories, newest first (one big teaser, then pairs), and a follow teaser. */
    private static JsonObject tagFront(JsonObject tag, JsonObject user, String host) {
        int tagId = tag.get("id").getAsInt();
        JsonObject front = result(OK, "");
        front.addProperty("tag_id", tagId);
        front.addProperty("name", string(tag, "name"));
        front.addProperty("is_default", false);
        front.addProperty("font_color", string(tag, "font_color"));
        JsonArray clusters = new JsonArray();
        front.add("clusters", clusters);
        if (tag.has("redirect_url")) {
            front.addProperty("redirect_url", string(tag, "redirect_url"));
            return front;
        }
        List<JsonObject> stories = storiesOf(Set.of(tagId), Integer.MAX_VALUE);
        for (int i = 0; i < stories.size(); ) {
            int size = i == 0 || i == stories.size() - 1 ? 1 : 2;
            JsonArray data = new JsonArray();
            for (int k = i; k < i + size; k++) {
                JsonObject teaser = teaser(stories.get(k), host);
                teaser.addProperty("title_font_size", i == 0 ? "font_l" : "font_m");
                data.add(teaser);
            }
            clusters.add(cluster(size, 1, data));
            i += size;
        }
        JsonObject follow = new JsonObject();
        follow.addProperty("type", "subscription_teaser");
        follow.addProperty("tag_id", tagId);
        clusters.add(cluster(1, 1, array(element(follow, user, host))));
        return front;
    }

    private static JsonObject expandCluster(JsonObject source, JsonObject user, String host) {
        JsonObject cluster = source.deepCopy();
        JsonArray data = new JsonArray();
        if (cluster.has("stories")) {
            Set<Integer> tags = new HashSet<>();
            for (JsonElement id : cluster.getAsJsonArray("tags")) {
                tags.add(id.getAsInt());
            }
            data = teasers(storiesOf(tags, cluster.remove("stories").getAsInt()), host);
        } else {
            for (JsonElement element : source.getAsJsonArray("data")) {
                data.add(element(element.getAsJsonObject(), user, host));
            }
        }
        cluster.add("data", data);
        return cluster;
    }

    /** One front element: references to stories, galleries, polls, tags and authors are filled in. */
    private static JsonObject element(JsonObject source, JsonObject user, String host) {
        String type = string(source, "type");
        JsonObject element;
        switch (type) {
            case "story":
                JsonObject story = _stories.get(source.get("story_id").getAsInt());
                element = teaser(story, host);
                if (source.has("is_flipper") && story.has("flipper")) {
                    element.addProperty("flipper_html", flipperHtml(story, host));
                    element.addProperty("flipper_base_url", "http://" + host + "/");
                }
                break;
            case "slideshow":
                JsonObject gallery = _galleries.get(source.get("gallery_id").getAsInt());
                JsonObject slideshow = slide(gallery);
                slideshow.add("elements", slideImages(gallery));
                element = new JsonObject();
                element.add("data", slideshow);
                break;
            case "poll":
                element = poll(_polls.get(source.get("poll_id").getAsInt()), user);
                break;
            case "subscription_teaser":
            case "tag_teaser":
                JsonObject tag = _tags.get(source.get("tag_id").getAsInt());
                element = new JsonObject();
                element.addProperty("name", string(tag, "name"));
                element.addProperty("followed", follows(user, "follows_tags", tag.get("id").getAsInt()));
                element.addProperty("title", string(tag, "description"));
                element.addProperty("teaser_image", tag.has("teaser_image") ? string(tag, "teaser_image") : "/imgdb/story_blue.png");
                break;
            case "author_teaser":
                JsonObject author = _authors.get(source.get("author_id").getAsInt());
                element = author.deepCopy();
                element.addProperty("followed", follows(user, "follows_authors", author.get("id").getAsInt()));
                break;
            case "multi_teaser":
                JsonObject multiTag = _tags.get(source.get("tag_id").getAsInt());
                element = new JsonObject();
                element.addProperty("tag", string(multiTag, "name"));
                element.addProperty("tag_font_color", "FFFFFF");
                element.addProperty("background_color", string(multiTag, "font_color"));
                JsonArray stories = new JsonArray();
                for (JsonObject each : storiesOf(Set.of(multiTag.get("id").getAsInt()), 4)) {
                    JsonObject row = new JsonObject();
                    for (String key : new String[] {"story_id", "title", "upper_title", "published_at"}) {
                        row.add(key, each.get(key));
                    }
                    row.addProperty("author", string(_authors.get(each.get("author_id").getAsInt()), "name"));
                    row.addProperty("link", storyLink(each, host));
                    row.addProperty("share_link", storyLink(each, host));
                    row.addProperty("share_text", string(each, "title"));
                    stories.add(row);
                }
                element.add("stories", stories);
                break;
            case "most_popular_combined":
                JsonObject lists = new JsonObject();
                lists.add("most_read", mostOf(each -> each.get("reads").getAsInt() + _reads.getOrDefault(each.get("story_id").getAsInt(), 0), host));
                lists.add("most_commented", mostOf(AppApi::commentCount, host));
                lists.add("most_shared", mostOf(AppApi::shareCount, host));
                element = new JsonObject();
                element.add("data", lists);
                break;
            default:
                element = new JsonObject();
                break;
        }
        for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
            element.add(entry.getKey(), entry.getValue().deepCopy());
        }
        return element;
    }

    /** A story element as the front, stacks and articles.json give it. */
    private static JsonObject teaser(JsonObject story, String host) {
        JsonObject teaser = new JsonObject();
        teaser.addProperty("type", "story");
        for (String key : new String[] {"story_id", "upper_title", "title", "lead", "background", "discussion_id", "liveticker_id",
                "social_shares", "has_media_video", "teaser_icon_live", "teaser_icon_update", "top_corner_badge", "badges",
                "highlighted_comments", "published_at"}) {
            if (story.has(key)) {
                teaser.add(key, story.get(key).deepCopy());
            }
        }
        JsonObject author = _authors.get(story.get("author_id").getAsInt());
        teaser.addProperty("author", string(author, "name"));
        teaser.addProperty("author_photo", string(author, "photo"));
        teaser.addProperty("title_font_size", "font_m");
        if (!teaser.has("badges")) {
            teaser.add("badges", new JsonArray());
        }
        teaser.addProperty("comments_count", commentCount(story));
        teaser.addProperty("link", storyLink(story, host));
        teaser.addProperty("share_link", storyLink(story, host));
        teaser.addProperty("share_text", string(story, "title"));
        teaser.addProperty("share_image", string(story, "background"));
        return teaser;
    }

    private static JsonArray teasers(List<JsonObject> stories, String host) {
        JsonArray teasers = new JsonArray();
        for (JsonObject story : stories) {
            teasers.add(teaser(story, host));
        }
        return teasers;
    }

    /** Stories carrying any of the tags, newest first. */
    private static List<JsonObject> storiesOf(Set<Integer> tags, int limit) {
        List<JsonObject> stories = new ArrayList<>();
        for (JsonObject story : _stories.values()) {
            for (JsonElement tag : story.getAsJsonArray("tags")) {
                if (tags.contains(tag.getAsInt()) && !stories.contains(story)) {
                    stories.add(story);
                }
            }
        }
        stories.sort(Comparator.comparing((JsonObject story) -> string(story, "published_at")).reversed());
        return stories.subList(0, Math.min(limit, stories.size()));
    }

    private static JsonArray mostOf(ToIntFunction<JsonObject> count, String host) {
        List<JsonObject> stories = new ArrayList<>(_stories.values());
        stories.sort(Comparator.comparingInt(count).reversed());
        JsonArray items = new JsonArray();
        for (JsonObject story : stories.subList(0, Math.min(5, stories.size()))) {
            JsonObject item = new JsonObject();
            item.add("story_id", story.get("story_id"));
            item.add("title", story.get("title"));
            item.addProperty("link", storyLink(story, host));
            items.add(item);
        }
        return items;
    }

    private static int commentCount(JsonObject story) {
        int count = story.get("comments_count").getAsInt();
        for (JsonObject comment : _comments) {
            count += comment.get("discussion_id").getAsInt() == story.get("discussion_id").getAsInt() ? 1 : 0;
        }
        return count;
    }

    private static int shareCount(JsonObject story) {
        int count = 0;
        if (story.has("social_shares")) {
            for (Map.Entry<String, JsonElement> entry : story.getAsJsonObject("social_shares").entrySet()) {
                count += entry.getValue().getAsInt();
            }
        }
        return count;
    }

    private static String storyLink(JsonObject story, String host) {
        String slug = Normalizer.normalize(string(story, "title"), Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .replaceAll("[^A-Za-z0-9]+", "-").replaceAll("^-|-$", "");
        String tag = string(_tags.get(story.getAsJsonArray("tags").get(0).getAsInt()), "name");
        return "http://" + host + "/" + tag + "/articles/" + story.get("story_id").getAsInt() + "-" + slug;
    }

    private static String flipperHtml(JsonObject story, String host) {
        StringBuilder cards = new StringBuilder();
        for (JsonElement card : story.getAsJsonArray("flipper")) {
            cards.append("<div style=\"margin:12px;padding:24px;background:#7A3E9D;color:#FFFFFF\">").append(escape(card.getAsString())).append("</div>");
        }
        return "<html><body style=\"font-family:sans-serif\"><h2>" + escape(string(story, "title")) + "</h2>" + cards
                + "<p><a href=\"" + storyLink(story, host) + "\">Zum Artikel</a></p></body></html>";
    }

    private static JsonObject poll(JsonObject poll, JsonObject user) {
        JsonObject element = poll.deepCopy();
        element.addProperty("type", "poll");
        element.addProperty("answered", user != null && _voters.contains(poll.get("poll_id").getAsInt() + "/" + user.get("id").getAsInt()));
        for (JsonElement answer : element.getAsJsonArray("answers")) {
            JsonObject each = answer.getAsJsonObject();
            each.addProperty("score", each.get("score").getAsInt() + _votes.getOrDefault(each.get("id").getAsInt(), 0));
        }
        return element;
    }

    private static JsonObject cluster(int size, int mask, JsonArray data) {
        JsonObject cluster = new JsonObject();
        cluster.addProperty("size", size);
        cluster.addProperty("mask", mask);
        cluster.add("data", data);
        return cluster;
    }

    // stories, galleries, live tickers, tags

    private static JsonObject article(int id, String host) {
        JsonObject story = _stories.get(id);
        if (story == null) {
            return result(NOT_FOUND, "Diesen Artikel gibt es nicht.");
        }
        JsonObject items = new JsonObject();
        items.add("Article", teaser(story, host));
        JsonObject answer = result(OK, "");
        answer.add("items", items);
        return answer;
    }

    private static JsonObject slides(int id) {
        JsonObject gallery = _galleries.get(id);
        JsonArray items = new JsonArray();
        if (gallery != null) {
            JsonObject item = new JsonObject();
            item.add("Slide", slide(gallery));
            item.add("SlideImage", slideImages(gallery));
            items.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add("items", items);
        return answer;
    }

    private static JsonObject slide(JsonObject gallery) {
        JsonObject slide = new JsonObject();
        for (String key : new String[] {"id", "title", "lead", "images_full"}) {
            slide.add(key, gallery.get(key));
        }
        return slide;
    }

    private static JsonArray slideImages(JsonObject gallery) {
        JsonArray images = new JsonArray();
        for (JsonElement each : gallery.getAsJsonArray("images")) {
            JsonObject image = each.getAsJsonObject().deepCopy();
            String url = image.remove("image").getAsString();
            image.addProperty("type", "img");
            image.addProperty("imgdb_url", url);
            image.addProperty("imgdb_url_small", url);
            images.add(image);
        }
        return images;
    }

    private static JsonObject liveTicker(int id, boolean compact) {
        JsonObject ticker = _tickers.get(id);
        JsonObject answer = new JsonObject();
        if (ticker == null) {
            answer.addProperty("status", 0);
            return answer;
        }
        JsonObject liveTicker = ticker.deepCopy();
        JsonObject eventType = new JsonObject();
        eventType.add("class", liveTicker.remove("class"));
        JsonArray entries = liveTicker.remove("entries").getAsJsonArray();
        while (compact && entries.size() > 2) {
            entries.remove(entries.size() - 1);
        }
        JsonObject data = new JsonObject();
        data.add("Eventtype", eventType);
        data.add("Liveticker", liveTicker);
        data.add("Entries", entries);
        answer.addProperty("status", 1);
        answer.add("data", data);
        return answer;
    }

    private static JsonObject tags(String search, String filter) {
        JsonObject answer = new JsonObject();
        if (search != null) {
            JsonArray items = new JsonArray();
            for (JsonObject tag : _tags.values()) {
                if (string(tag, "name").toLowerCase(Locale.ROOT).contains(search.trim().toLowerCase(Locale.ROOT))) {
                    items.add(tagItem(tag));
                }
            }
            answer.add("items", items);
        } else if ("navitags".equals(filter)) {
            JsonObject items = new JsonObject();
            JsonArray tags = new JsonArray();
            JsonArray naviTags = new JsonArray();
            for (JsonObject tag : _tags.values()) {
                (tag.has("navi") ? naviTags : tags).add(tagItem(tag));
            }
            items.add("tags", tags);
            items.add("navitags", naviTags);
            answer.add("items", items);
        } else {
            JsonArray items = new JsonArray();
            _tags.values().forEach(tag -> items.add(tagItem(tag)));
            answer.add("items", items);
        }
        return answer;
    }

    private static JsonObject pushTags() {
        JsonArray items = new JsonArray();
        for (JsonObject tag : _tags.values()) {
            if (tag.has("push")) {
                items.add(tagItem(tag));
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("items", items);
        return answer;
    }

    private static JsonObject tagItem(JsonObject tag) {
        JsonObject item = new JsonObject();
        for (String key : new String[] {"id", "name", "description", "font_color"}) {
            item.add(key, tag.get(key));
        }
        item.addProperty("preselected", tag.has("preselected"));
        item.addProperty("is_default", false);
        item.addProperty("link", "/" + string(tag, "name"));
        JsonObject wrapper = new JsonObject();
        wrapper.add("Tag", item);
        return wrapper;
    }

    private static JsonObject storyCount(String search) {
        int count = 0;
        String needle = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
        for (JsonObject story : _stories.values()) {
            String text = (string(story, "title") + " " + string(story, "lead") + " " + story.get("text")).toLowerCase(Locale.ROOT);
            count += !needle.isEmpty() && text.contains(needle) ? 1 : 0;
        }
        JsonObject info = new JsonObject();
        info.addProperty("count", count);
        JsonObject answer = new JsonObject();
        answer.add("info", info);
        return answer;
    }

    // votes, follows, forms and comments

    private static JsonObject vote(int pollId, int answerId, JsonObject user) {
        JsonObject poll = _polls.get(pollId);
        if (poll == null) {
            return result(NOT_FOUND, "Diese Umfrage gibt es nicht.");
        }
        boolean known = false;
        for (JsonElement answer : poll.getAsJsonArray("answers")) {
            known |= answer.getAsJsonObject().get("id").getAsInt() == answerId;
        }
        if (!known) {
            return result(INVALID_INPUT, "Diese Antwort gibt es nicht.");
        }
        if (user == null && !poll.get("is_public").getAsBoolean()) {
            return result(NOT_AUTHENTICATED, "Bitte melde dich an, um abzustimmen.");
        }
        if (user != null && !_voters.add(pollId + "/" + user.get("id").getAsInt())) {
            return result(INVALID_INPUT, "Du hast schon abgestimmt.");
        }
        _votes.merge(answerId, 1, Integer::sum);
        JsonObject answer = result(OK, "Danke für deine Stimme.");
        answer.addProperty("poll_id", pollId);
        answer.add("answers", poll(poll, user).get("answers"));
        return answer;
    }

    private static JsonObject follow(String type, String action, int id, JsonObject user) {
        JsonObject target = "tag".equals(type) ? _tags.get(id) : "author".equals(type) ? _authors.get(id) : null;
        boolean follow = "follow".equals(action);
        if (target == null || !(follow || "unfollow".equals(action))) {
            return result(NOT_FOUND, "Dem kann man nicht folgen.");
        }
        if (user == null) {
            return result(NOT_AUTHENTICATED, "Bitte melde dich an, um zu folgen.");
        }
        JsonArray list = user.getAsJsonArray("tag".equals(type) ? "follows_tags" : "follows_authors");
        list.remove(new JsonPrimitive(id));
        if (follow) {
            list.add(id);
        }
        JsonObject answer = result(OK, "");
        answer.addProperty("msg", (follow ? "Du folgst jetzt «" : "Du folgst nicht mehr «") + string(target, "name") + "».");
        answer.addProperty("color", "FFFFFF");
        answer.addProperty("ok_button", false);
        return answer;
    }

    private static JsonObject submitForm(HttpExchange exchange, JsonObject user) throws IOException {
        JsonArray files = new JsonArray();
        Map<String, List<String>> form = form(exchange, files);
        String comment = Http.first(form, "data[FormData][field_5]");
        if (comment == null || comment.trim().isEmpty()) {
            return result(INVALID_INPUT, "Bitte schreib uns, was passiert ist.");
        }
        JsonObject kept = new JsonObject();
        kept.addProperty("form_id", 13);
        kept.add("fields", GSON.toJsonTree(form));
        kept.add("files", files);
        kept.addProperty("user_id", user == null ? 0 : user.get("id").getAsInt());
        _forms.add(kept);
        JsonObject answer = result(OK, "Danke! Die Redaktion hat deinen Beitrag erhalten.");
        answer.addProperty("id", _forms.size());
        return answer;
    }

    private static JsonObject postComment(HttpExchange exchange, JsonObject user) throws IOException {
        JsonArray files = new JsonArray();
        Map<String, List<String>> form = form(exchange, files);
        if (user == null) {
            return result(NOT_AUTHENTICATED, "Bitte melde dich an, um zu kommentieren.");
        }
        int discussionId = toInt(Http.first(form, "data[Comment][discussion_id]"));
        boolean known = false;
        for (JsonObject story : _stories.values()) {
            known |= story.get("discussion_id").getAsInt() == discussionId;
        }
        String text = Http.first(form, "data[Comment][comment]");
        if (!known) {
            return result(NOT_FOUND, "Diese Diskussion gibt es nicht.");
        }
        if (text == null || text.trim().isEmpty()) {
            return result(INVALID_INPUT, "Bitte schreib einen Kommentar.");
        }
        JsonObject kept = new JsonObject();
        kept.addProperty("discussion_id", discussionId);
        kept.addProperty("parent_id", toInt(Http.first(form, "data[Comment][parent_id]")));
        kept.addProperty("comment", text);
        kept.add("user_id", user.get("id"));
        kept.add("username", user.get("username"));
        kept.add("files", files);
        _comments.add(kept);
        JsonObject answer = result(OK, "Danke! Dein Kommentar wird geprüft und bald freigeschaltet.");
        answer.addProperty("comment_id", _comments.size());
        return answer;
    }

    // users and sessions

    /** The fan corner's newsletter sign-up: a valid address is kept (2xx), anything else is refused (400). */
    private static void newsletter(HttpExchange exchange) throws IOException {
        String email = Http.first(form(exchange, null), "email");
        if (email == null || !EMAIL.matcher(email.trim()).matches()) {
            Http.send(exchange, 400, "application/json; charset=utf-8", GSON.toJson(result(INVALID_INPUT, "Ungültige E-Mail-Adresse.")).getBytes(StandardCharsets.UTF_8));
            return;
        }
        sendJson(exchange, result(OK, _newsletter.add(email.trim().toLowerCase(Locale.ROOT)) ? "Danke für deine Anmeldung." : "Du bist schon angemeldet."));
    }

    private static JsonObject notifications(JsonObject user) {
        if (user == null) {
            return result(NOT_AUTHENTICATED, "Du bist nicht angemeldet.");
        }
        int count = 0;
        for (JsonObject story : _stories.values()) {
            boolean followed = follows(user, "follows_authors", story.get("author_id").getAsInt());
            for (JsonElement tag : story.getAsJsonArray("tags")) {
                followed |= follows(user, "follows_tags", tag.getAsInt());
            }
            count += followed ? 1 : 0;
        }
        JsonObject answer = result(OK, "");
        answer.addProperty("notifications", count);
        return answer;
    }

    private static void login(HttpExchange exchange) throws IOException {
        Map<String, List<String>> form = form(exchange, null);
        String email = Http.first(form, "data[User][email]");
        String password = Http.first(form, "data[User][password]");
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            sendJson(exchange, result(INVALID_INPUT, "Bitte gib E-Mail-Adresse und Passwort ein."));
            return;
        }
        JsonObject user = userByEmail(email);
        if (user == null || !password.equals(string(user, "password"))) {
            sendJson(exchange, result(WRONG_LOGIN, "E-Mail-Adresse oder Passwort ist falsch."));
            return;
        }
        startSession(exchange, user);
    }

    /** A token logs in the user it belongs to; a new token makes a new user, as a first social login does. */
    private static void socialLogin(HttpExchange exchange, String token) throws IOException {
        if (token == null || token.trim().isEmpty()) {
            sendJson(exchange, result(INVALID_INPUT, "Die Anmeldung ist fehlgeschlagen."));
            return;
        }
        JsonObject user = null;
        for (JsonObject candidate : _users) {
            user = token.equals(string(candidate, "social_token")) ? candidate : user;
        }
        if (user == null) {
            user = newUser("", "Leser" + (_users.size() + 1), "");
            user.addProperty("social_token", token);
        }
        startSession(exchange, user);
    }

    private static void startSession(HttpExchange exchange, JsonObject user) throws IOException {
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        _sessions.put(sessionId, user);
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + sessionId + "; Path=/; HttpOnly");
        sendJson(exchange, loggedIn(user, "Willkommen, " + string(user, "username") + "!"));
    }

    private static void logout(HttpExchange exchange) throws IOException {
        String sessionId = cookie(exchange);
        JsonObject user = _sessions.remove(sessionId == null ? "" : sessionId);
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=; Path=/; Max-Age=0");
        sendJson(exchange, user == null ? result(NOT_AUTHENTICATED, "Du warst nicht angemeldet.") : result(OK, "Du bist abgemeldet."));
    }

    private static JsonObject loggedIn(JsonObject user, String message) {
        JsonObject profile = new JsonObject();
        profile.add("id", user.get("id"));
        for (String key : new String[] {"username", "photo", "mobilephone", "email"}) {
            profile.addProperty(key, string(user, key));
        }
        JsonObject answer = result(OK, message);
        answer.add("profile", profile);
        return answer;
    }

    private static JsonObject retrievePassword(Map<String, List<String>> form) {
        String email = Http.first(form, "data[User][email]");
        if (email == null || !EMAIL.matcher(email.trim()).matches()) {
            return result(INVALID_INPUT, "Bitte gib eine gültige E-Mail-Adresse ein.");
        }
        if (userByEmail(email) == null) {
            return result(UNKNOWN_ADDRESS, "Zu dieser E-Mail-Adresse gibt es kein Konto.");
        }
        return result(OK, "Wir haben dir eine E-Mail an " + email.trim() + " geschickt.");
    }

    /** A new user is logged in at once (the app makes it its session user in the try-out phase). */
    private static void registerUser(HttpExchange exchange, Map<String, List<String>> form) throws IOException {
        String email = Http.first(form, "data[User][email]");
        String username = Http.first(form, "data[User][username]");
        String password = Http.first(form, "data[User][password]");
        String message = null;
        if (email == null || !EMAIL.matcher(email.trim()).matches()) {
            message = "Bitte gib eine gültige E-Mail-Adresse ein.";
        } else if (userByEmail(email) != null) {
            message = "Diese E-Mail-Adresse ist schon registriert.";
        } else if (username == null || username.trim().isEmpty()) {
            message = "Bitte wähle einen Benutzernamen.";
        } else if (_users.stream().anyMatch(user -> string(user, "username").equalsIgnoreCase(username.trim()))) {
            message = "Dieser Benutzername ist schon vergeben.";
        } else if (password == null || password.length() < 6) {
            message = "Das Passwort muss mindestens 6 Zeichen lang sein.";
        } else if (!password.equals(Http.first(form, "data[User][password_confirm]"))) {
            message = "Die Passwörter stimmen nicht überein.";
        } else if (!"1".equals(Http.first(form, "data[User][accept_terms_and_conditions]"))) {
            message = "Bitte akzeptiere die AGB.";
        }
        if (message != null) {
            sendJson(exchange, result(INVALID_INPUT, message));
            return;
        }
        startSession(exchange, newUser(email.trim(), username.trim(), password));
    }

    private static JsonObject newUser(String email, String username, String password) {
        JsonObject user = new JsonObject();
        user.addProperty("id", _users.stream().mapToInt(each -> each.get("id").getAsInt()).max().orElse(0) + 1);
        user.addProperty("username", username);
        user.addProperty("email", email);
        user.addProperty("password", password);
        user.addProperty("photo", "/imgdb/portrait.png");
        user.addProperty("mobilephone", "");
        user.add("follows_tags", new JsonArray());
        user.add("follows_authors", new JsonArray());
        _users.add(user);
        return user;
    }

    private static JsonObject userByEmail(String email) {
        for (JsonObject user : _users) {
            if (string(user, "email").equalsIgnoreCase(email.trim()) && !email.trim().isEmpty()) {
                return user;
            }
        }
        return null;
    }

    private static JsonObject sessionUser(HttpExchange exchange) {
        String sessionId = cookie(exchange);
        return sessionId == null ? null : _sessions.get(sessionId);
    }

    private static String cookie(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String pair : header.split(";")) {
                String[] parts = pair.trim().split("=", 2);
                if (parts.length == 2 && parts[0].equals(SESSION_COOKIE)) {
                    return parts[1];
                }
            }
        }
        return null;
    }

    private static boolean follows(JsonObject user, String list, int id) {
        return user != null && user.getAsJsonArray(list).contains(new JsonPrimitive(id));
    }

    // base data, pages and files

    /** The app's bundled layouts and texts, with this server's own parts (its menu footer) over them. */
    private static void baseData(HttpExchange exchange, String versionCode) throws IOException {
        Path bundled = _app.resolve("../../../../src/main/assets/basedata.json").normalize();
        if (!versionCode.matches("\\d+") || !Files.isRegularFile(bundled)) {
            sendHtml(exchange, 404, page("Nicht gefunden", "<p>Keine Basisdaten für diese Version.</p>"));
            return;
        }
        JsonObject base = JsonParser.parseString(Files.readString(bundled, StandardCharsets.UTF_8)).getAsJsonObject();
        read("basedata.json").entrySet().forEach(entry -> base.add(entry.getKey(), entry.getValue()));
        sendJson(exchange, base);
    }

    private static String storyPage(JsonObject story, String host) {
        StringBuilder body = new StringBuilder();
        JsonObject author = _authors.get(story.get("author_id").getAsInt());
        body.append("<p><small>").append(escape(string(story, "upper_title"))).append("</small></p><h1>").append(escape(string(story, "title")))
                .append("</h1><p><img src=\"").append(string(story, "background")).append("\" width=\"100%\"></p><p><b>").append(escape(string(story, "lead"))).append("</b></p><p><small>")
                .append(escape(string(author, "name"))).append(", ").append(string(story, "published_at")).append("</small></p>");
        for (JsonElement paragraph : story.getAsJsonArray("text")) {
            body.append("<p>").append(escape(paragraph.getAsString())).append("</p>");
        }
        if (story.has("gallery_id")) {
            body.append("<p><a href=\"watson://actions/open_gallery_by_id?id=").append(story.get("gallery_id").getAsInt())
                    .append("&slide_index=0\">Bildstrecke ansehen</a></p>");
        }
        body.append("<p>");
        for (JsonElement tag : story.getAsJsonArray("tags")) {
            String name = string(_tags.get(tag.getAsInt()), "name");
            body.append("<a href=\"/").append(name).append("\">").append(escape(name)).append("</a> ");
        }
        String link = storyLink(story, host);
        body.append("</p><p><a href=\"watson://app_sharing?tgt=").append(encode(link)).append("&txt=").append(encode(string(story, "title")))
                .append("&tit=").append(encode(string(story, "title"))).append("&img=").append(encode("http://" + host + string(story, "background")))
                .append("\">Teilen</a> · ").append(commentCount(story)).append(" Kommentare</p>");
        return page(string(story, "title"), body.toString());
    }

    private static String dashboardPage(JsonObject user) {
        if (user == null) {
            return page("Mein watson", "<h1>Mein watson</h1><p>Du bist nicht angemeldet.</p>");
        }
        StringBuilder body = new StringBuilder("<h1>Mein watson</h1><p>Hallo " + escape(string(user, "username")) + "</p><h2>Deine Themen</h2><ul>");
        for (JsonElement id : user.getAsJsonArray("follows_tags")) {
            String name = string(_tags.get(id.getAsInt()), "name");
            body.append("<li><a href=\"/").append(name).append("\">").append(escape(name)).append("</a></li>");
        }
        body.append("</ul><h2>Deine Autoren</h2><ul>");
        for (JsonElement id : user.getAsJsonArray("follows_authors")) {
            body.append("<li>").append(escape(string(_authors.get(id.getAsInt()), "name"))).append("</li>");
        }
        body.append("</ul><p>").append(notifications(user).get("notifications").getAsInt())
                .append(" neue Artikel</p><p><a href=\"/users/logout\">Abmelden</a></p>");
        return page("Mein watson", body.toString());
    }

    /** All stories, filtered by the query parameter q or, in the browser, by the text after '#'. */
    private static String searchPage(String search) {
        StringBuilder body = new StringBuilder("<h1>Suche</h1><ul id=\"results\">");
        for (JsonObject story : _stories.values()) {
            String text = string(story, "title") + " " + string(story, "lead");
            if (search == null || text.toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))) {
                body.append("<li><a href=\"/!").append(story.get("story_id").getAsInt()).append("\">").append(escape(string(story, "title")))
                        .append("</a></li>");
            }
        }
        body.append("</ul><script>var q = decodeURIComponent(location.hash.substring(1)).toLowerCase();"
                + "document.querySelectorAll('#results li').forEach(function (li) {"
                + " if (q && li.textContent.toLowerCase().indexOf(q) < 0) { li.style.display = 'none'; } });</script>");
        return page("Suche", body.toString());
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + escape(title) + "</title></head><body style=\"font-family:sans-serif\">" + body + "</body></html>";
    }

    private static void sendFile(HttpExchange exchange, Path folder, String name) throws IOException {
        Path file = folder.resolve(name);
        if (!FILE_NAME.matcher(name).matches() || !Files.isRegularFile(file)) {
            sendHtml(exchange, 404, page("Nicht gefunden", "<p>Diese Datei gibt es nicht.</p>"));
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".gif") ? "image/gif" : "text/html; charset=utf-8";
        Http.send(exchange, 200, type, Files.readAllBytes(file));
    }

    // requests and replies

    /** The form fields of a url-encoded or multipart body; the files of a multipart body go to files. */
    private static Map<String, List<String>> form(HttpExchange exchange, JsonArray files) throws IOException {
        byte[] body = Http.body(exchange);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type == null || !type.startsWith("multipart/form-data")) {
            return Http.parse(new String(body, StandardCharsets.UTF_8));
        }
        Map<String, List<String>> fields = new LinkedHashMap<>();
        byte[] delimiter = ("\r\n--" + type.substring(type.indexOf("boundary=") + "boundary=".length())).getBytes(StandardCharsets.ISO_8859_1);
        byte[] data = new byte[body.length + 2];
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        int start = indexOf(data, delimiter, 0);
        while (start >= 0) {
            int from = start + delimiter.length;
            int end = indexOf(data, delimiter, from);
            if (end < 0) {
                break;
            }
            String part = new String(data, from, end - from, StandardCharsets.ISO_8859_1);
            int split = part.indexOf("\r\n\r\n");
            if (split >= 0) {
                String headers = part.substring(0, split);
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
                Matcher fileName = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                byte[] content = Arrays.copyOfRange(data, from + split + 4, end);
                if (name.find() && fileName.find() && files != null) {
                    JsonObject file = new JsonObject();
                    file.addProperty("field", name.group(1));
                    file.addProperty("filename", fileName.group(1));
                    file.addProperty("size", content.length);
                    file.addProperty("content", Base64.getEncoder().encodeToString(content));
                    files.add(file);
                } else if (name.find(0)) {
                    fields.computeIfAbsent(name.group(1), k -> new ArrayList<>()).add(new String(content, StandardCharsets.UTF_8));
                }
            }
            start = end;
        }
        return fields;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int k = 0;
            while (k < pattern.length && data[i + k] == pattern[k]) {
                k++;
            }
            if (k == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    private static JsonObject result(int code, String message) {
        JsonObject result = new JsonObject();
        result.addProperty("code", code);
        result.addProperty("error", code);
        result.addProperty("message", message);
        return result;
    }

    /** Sends JSON with every "/imgdb/" image path made absolute on the host the request named. */
    private static void sendJson(HttpExchange exchange, JsonObject json) throws IOException {
        Http.sendJson(exchange, GSON.toJson(absoluteImages(json, "http://" + host(exchange))));
    }

    private static JsonElement absoluteImages(JsonElement element, String base) {
        if (element.isJsonObject()) {
            JsonObject copy = new JsonObject();
            element.getAsJsonObject().entrySet().forEach(entry -> copy.add(entry.getKey(), absoluteImages(entry.getValue(), base)));
            return copy;
        }
        if (element.isJsonArray()) {
            JsonArray copy = new JsonArray();
            element.getAsJsonArray().forEach(each -> copy.add(absoluteImages(each, base)));
            return copy;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString() && element.getAsString().startsWith("/imgdb/")) {
            return new JsonPrimitive(base + element.getAsString());
        }
        return element;
    }

    private static void sendHtml(HttpExchange exchange, int status, String html) throws IOException {
        Http.send(exchange, status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort();
    }

    private static int intParam(Map<String, List<String>> params, String name) {
        return toInt(Http.first(params, name));
    }

    /** The number a parameter holds, or 0 when it holds none. */
    private static int toInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String string(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
    }

    private static JsonArray array(JsonElement element) {
        JsonArray array = new JsonArray();
        array.add(element);
        return array;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }
}
