// Stand-in for the app's own REST backend (see the class comment below); tests and the start run it.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the app's own REST backend, which both ApiClients call (common/ApiClient.java over
 * Volley, source/ApiClient.kt over Retrofit). An in-memory HTTP server on 127.0.0.1, loaded from
 * seed.json (users with passwords and avatars, friend relations, stickers, versions, config and a
 * few timeline entries); everything else comes from what the requests did. Paths live under /api
 * (Volley sends keep.api.url + "/login", Retrofit "/api/friends" against keep.api.url + "/");
 * every /api path but /login and /versions needs "Authorization: Bearer TOKEN" (401 otherwise).
 * The images the answers name are served as plain one-colour PNGs, uploads as they were sent.
 *
 * Test-facing API:
 * - start(): starts the server once (per class loader, so once per Robolectric sandbox) on a free
 *   port and, on every call, points the system property keep.api.url at it; returns it.
 * - url(): http://127.0.0.1:PORT/api, the value of keep.api.url.
 * - reset(): forgets what the requests did (tokens too) and reloads the seed.
 * - token(userId): a token for that user, as /login would give.
 * - friendStatus(a, b): the friend_status_id between users a and b, either way round; 0 for none.
 * - user(id): the user {id, username, login_username, password, avatar, registration_id?}.
 * - pushes(), reports(), calls(): what /push ({user_id, type, aliases, extras}), /report
 *   ({user_id, reported_id, channel_id}) and /call ({user_id, channel_id, session_id, token})
 *   were sent, in order.
 * - notification(channelId, userId): the enable flag that user set for that channel, or null.
 * - timeline(): the stored timeline entries, oldest first ({id, post_type, user_id, title,
 *   content, image, category_id, cdate, ...}); uploads(): {uticket, user_id, name, content_type,
 *   size}.
 * - versions(list): replaces the list /versions answers with ([{platform, type, min, latest}])
 *   until the next reset().
 */
public final class BackendServer {
    private static final int PAGE_SIZE = 5;
    private static final Pattern HASHTAG = Pattern.compile("#(\\w+)");
    private static BackendServer instance;

    private final HttpServer server;
    private final String origin;
    private String seedText;
    private JsonObject seed;
    private List<JsonObject> users;
    private List<JsonObject> friends;
    private List<JsonObject> timeline;
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<JsonObject> uploads = new ArrayList<>();
    private final List<JsonObject> pushes = new ArrayList<>();
    private final List<JsonObject> reports = new ArrayList<>();
    private final List<JsonObject> calls = new ArrayList<>();
    private final Map<String, Map<Integer, Boolean>> notifications = new LinkedHashMap<>();

    public static synchronized BackendServer start() {
        try {
            if (instance == null) {
                instance = new BackendServer();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("keep.api.url", instance.url());
        return instance;
    }

    private BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "backend");
            thread.setDaemon(true);
            return thread;
        }));
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
        reset();
        // The dispatcher thread takes its daemon flag from the thread that starts it, and must not
        // keep the JVM alive.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String url() {
        return origin + "/api";
    }

    public synchronized void reset() {
        try (InputStream in = BackendServer.class.getResourceAsStream("/seed.json")) {
            seedText = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        seed = JsonParser.parseString(seedText).getAsJsonObject();
        users = objects(seed.getAsJsonArray("users"));
        friends = objects(seed.getAsJsonArray("friends"));
        timeline = objects(seed.getAsJsonArray("timeline"));
        for (int i = 0; i < timeline.size(); i++) {
            timeline.get(i).addProperty("id", i + 1);
        }
        tokens.clear();
        files.clear();
        uploads.clear();
        pushes.clear();
        reports.clear();
        calls.clear();
        notifications.clear();
    }

    public synchronized String token(int userId) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, userId);
        return token;
    }

    public synchronized void versions(JsonArray versions) {
        seed.add("versions", versions);
    }

    public synchronized int friendStatus(int a, int b) {
        JsonObject relation = relation(a, b);
        return relation == null ? 0 : relation.get("friend_status_id").getAsInt();
    }

    public synchronized JsonObject user(int id) {
        return findUser(id).deepCopy();
    }

    public synchronized List<JsonObject> pushes() {
        return copy(pushes);
    }

    public synchronized List<JsonObject> reports() {
        return copy(reports);
    }

    public synchronized List<JsonObject> calls() {
        return copy(calls);
    }

    public synchronized Boolean notification(String channelId, int userId) {
        return notifications.getOrDefault(channelId, new HashMap<>()).get(userId);
    }

    public synchronized List<JsonObject> timeline() {
        return copy(timeline);
    }

    public synchronized List<JsonObject> uploads() {
        return copy(uploads);
    }

    /**
     * A 4xx answer with its message.
     */
    private static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * One part of a multipart body.
     */
    private static class Part {
        String name;
        String filename;
        String contentType;
        byte[] bytes;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.startsWith("/images/") && seedText.contains("\"" + path.substring(1) + "\"")) {
                send(exchange, 200, "image/png", png(path.hashCode() & 0xffffff));
            } else if (path.startsWith("/uploads/")) {
                JsonObject upload;
                byte[] bytes;
                synchronized (this) {
                    upload = uploads.stream().filter(item -> item.get("uticket").getAsString().equals(path.substring(9))).findFirst()
                            .orElseThrow(() -> new Failure(404, "Not Found"));
                    bytes = files.get(path.substring(9));
                }
                send(exchange, 200, upload.get("content_type").getAsString(), bytes);
            } else if (path.startsWith("/api/")) {
                JsonObject answer;
                synchronized (this) {
                    answer = route(exchange, path.substring(4), body);
                }
                send(exchange, 200, answer);
            } else {
                throw new Failure(404, "Not Found");
            }
        } catch (Failure failure) {
            send(exchange, failure.status, message(failure.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, message("Server Error"));
        }
    }

    private JsonObject route(HttpExchange exchange, String path, byte[] body) {
        String method = exchange.getRequestMethod();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        List<Part> parts = new ArrayList<>();
        JsonObject params = params(exchange.getRequestHeaders().getFirst("Content-Type"), body, parts);
        String route = method + " " + path;
        if (route.equals("POST /login")) {
            return login(params);
        } else if (route.equals("GET /versions")) {
            JsonObject answer = new JsonObject();
            answer.add("versions", seed.get("versions").deepCopy());
            return answer;
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
        if (!tokens.containsKey(token)) {
            throw new Failure(401, "Unauthenticated.");
        }
        int me = tokens.get(token);
        switch (route) {
            case "GET /logout":
                tokens.remove(token);
                return message("Logged out");
            case "GET /refresh": {
                tokens.remove(token);
                JsonObject answer = new JsonObject();
                answer.addProperty("token", token(me));
                return answer;
            }
            case "GET /check": {
                JsonObject answer = new JsonObject();
                answer.add("user", userJson(findUser(me)));
                return answer;
            }
            case "POST /register":
                findUser(me).addProperty("registration_id", required(params, "registration_id"));
                return message("Registered");
            case "POST /alias":
                findUser(me).addProperty("username", required(params, "alias"));
                return message("Updated");
            case "GET /search":
                return search(me, query);
            case "POST /push":
                return push(me, params);
            case "POST /notification":
                return notification(me, params);
            case "POST /report": {
                JsonObject report = new JsonObject();
                report.addProperty("user_id", me);
                report.addProperty("reported_id", findUser(number(params, "reported_id")).get("id").getAsInt());
                report.addProperty("channel_id", required(params, "channel_id"));
                reports.add(report);
                return message("Reported");
            }
            case "POST /call": {
                JsonObject call = new JsonObject();
                call.addProperty("user_id", me);
                call.addProperty("channel_id", required(params, "channel_id"));
                call.addProperty("session_id", UUID.randomUUID().toString().replace("-", ""));
                call.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
                calls.add(call);
                JsonObject answer = new JsonObject();
                answer.add("session_id", call.get("session_id"));
                answer.add("token", call.get("token"));
                return answer;
            }
            case "GET /stickers":
                return stickers();
            case "GET /friends":
                return friendList(me);
            case "POST /friends":
                return requestFriend(me, params);
            case "PUT /friends":
                return updateFriend(me, params);
            case "GET /config":
                return config();
            case "POST /upload": {
                Part file = parts.stream().filter(part -> "file".equals(part.name) && part.filename != null).findFirst()
                        .orElseThrow(() -> new Failure(422, "The file field is required."));
                JsonObject ticket = new JsonObject();
                ticket.addProperty("uticket", store(me, file));
                return data(ticket);
            }
            case "POST /picture":
                return postPicture(me, params);
            case "POST /page":
                return postPage(me, params, parts);
            case "GET /timeline":
                return timelinePage(me, query);
            default:
                throw new Failure(404, "Not Found");
        }
    }

    private JsonObject login(JsonObject params) {
        String username = required(params, "username");
        String password = required(params, "password");
        for (JsonObject user : users) {
            if (user.get("login_username").getAsString().equals(username)
                    && user.get("password").getAsString().equals(password)) {
                JsonObject answer = new JsonObject();
                answer.add("user", userJson(user));
                answer.addProperty("token", token(user.get("id").getAsInt()));
                return answer;
            }
        }
        throw new Failure(401, "These credentials do not match our records.");
    }

    /**
     * Users other than the caller whose name or login name holds the term; no term finds no one.
     * next_page_url holds no term, since the app appends "&term=" to its last path segment.
     */
    private JsonObject search(int me, Map<String, String> query) {
        String term = query.getOrDefault("term", "").toLowerCase(Locale.ROOT);
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject user : users) {
            if (!term.isEmpty() && user.get("id").getAsInt() != me
                    && (user.get("username").getAsString().toLowerCase(Locale.ROOT).contains(term)
                    || user.get("login_username").getAsString().toLowerCase(Locale.ROOT).contains(term))) {
                found.add(userJson(user));
            }
        }
        JsonObject users = page(found, query, url() + "/search?");
        users.addProperty("total", found.size());
        JsonObject answer = new JsonObject();
        answer.add("users", users);
        return answer;
    }

    private JsonObject push(int me, JsonObject params) {
        if (!params.has("aliases") || !params.get("aliases").isJsonArray()) {
            throw new Failure(422, "The aliases field is required.");
        }
        JsonObject push = new JsonObject();
        push.addProperty("user_id", me);
        push.addProperty("type", number(params, "alert"));
        push.add("aliases", params.get("aliases").deepCopy());
        push.addProperty("extras", required(params, "extras"));
        pushes.add(push);
        return message("Sent");
    }

    /**
     * With enable_flg it sets the caller's flag for the channel; either way it answers every flag
     * set for the channel.
     */
    private JsonObject notification(int me, JsonObject params) {
        Map<Integer, Boolean> flags = notifications.computeIfAbsent(required(params, "channel_id"), id -> new LinkedHashMap<>());
        if (params.has("enable_flg")) {
            flags.put(me, number(params, "enable_flg") != 0);
        }
        JsonArray data = new JsonArray();
        for (Map.Entry<Integer, Boolean> flag : flags.entrySet()) {
            JsonObject item = new JsonObject();
            item.addProperty("user_id", flag.getKey());
            item.addProperty("enable_flg", flag.getValue());
            data.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        return answer;
    }

    private JsonObject stickers() {
        JsonObject stickers = new JsonObject();
        for (Map.Entry<String, JsonElement> set : seed.getAsJsonObject("stickers").entrySet()) {
            JsonArray list = new JsonArray();
            for (JsonElement sticker : set.getValue().getAsJsonArray()) {
                JsonObject item = new JsonObject();
                item.addProperty("url", absolute(sticker.getAsJsonObject().get("url").getAsString()));
                list.add(item);
            }
            stickers.add(set.getKey(), list);
        }
        JsonArray meta = new JsonArray();
        for (JsonObject item : objects(seed.getAsJsonArray("sticker_meta"))) {
            item.addProperty("icon", absolute(item.get("icon").getAsString()));
            meta.add(item);
        }
        JsonObject answer = new JsonObject();
        answer.add("stickers", stickers);
        answer.add("sticker_meta", meta);
        return answer;
    }

    /**
     * Each relation row runs from the user who asked (user_id) to the one asked (friend_id). The
     * caller's own rows are its friends[] whatever their status; rows to the caller are friends[]
     * at 2, requests[] at 1 and denied_requests[] at 3.
     */
    private JsonObject friendList(int me) {
        JsonArray friendRows = new JsonArray();
        JsonArray requests = new JsonArray();
        JsonArray deniedRequests = new JsonArray();
        for (JsonObject relation : friends) {
            int from = relation.get("user_id").getAsInt();
            int to = relation.get("friend_id").getAsInt();
            int status = relation.get("friend_status_id").getAsInt();
            if (from == me) {
                friendRows.add(relationJson(relation, "friend", to));
            } else if (to == me && status == 2) {
                friendRows.add(relationJson(relation, "friend", from));
            } else if (to == me && status == 1) {
                requests.add(relationJson(relation, "user", from));
            } else if (to == me && status == 3) {
                deniedRequests.add(relationJson(relation, "user", from));
            }
        }
        JsonObject list = new JsonObject();
        list.add("friends", friendRows);
        list.add("requests", requests);
        list.add("denied_requests", deniedRequests);
        return data(list);
    }

    private JsonObject requestFriend(int me, JsonObject params) {
        int friendId = findUser(number(params, "friend_id")).get("id").getAsInt();
        if (friendId == me || relation(me, friendId) != null) {
            throw new Failure(422, "A request can't be made to this user.");
        }
        friends.add(relation(me, friendId, 1));
        return message("Requested");
    }

    /**
     * Sets the status of the relation between the two, keeping who asked whom: 0 drops it, and a
     * status where there is none yet makes one from the caller.
     */
    private JsonObject updateFriend(int me, JsonObject params) {
        int friendId = findUser(number(params, "friend_id")).get("id").getAsInt();
        int status = number(params, "friend_status_id");
        if (friendId == me || !List.of(0, 1, 2, 3, 5).contains(status)) {
            throw new Failure(422, "The friend status is invalid.");
        }
        JsonObject relation = relation(me, friendId);
        if (status == 0 && relation == null) {
            throw new Failure(404, "There is no such relation.");
        } else if (status == 0) {
            friends.remove(relation);
        } else if (relation == null) {
            friends.add(relation(me, friendId, status));
        } else {
            relation.addProperty("friend_status_id", status);
            relation.addProperty("updated_at", now("yyyy-MM-dd HH:mm:ss"));
        }
        return message("Updated");
    }

    private JsonObject config() {
        JsonObject config = seed.getAsJsonObject("config").deepCopy();
        for (JsonElement sns : config.getAsJsonArray("sns")) {
            JsonObject service = sns.getAsJsonObject();
            service.addProperty("icon_url", absolute(service.get("icon_url").getAsString()));
            service.addProperty("connect_url", absolute(service.get("connect_url").getAsString()));
        }
        return data(config);
    }

    private JsonObject postPicture(int me, JsonObject params) {
        JsonArray tickets = params.has("uticket") && params.get("uticket").isJsonArray() ? params.getAsJsonArray("uticket") : new JsonArray();
        if (tickets.size() == 0) {
            throw new Failure(422, "The uticket field is required.");
        }
        for (JsonElement ticket : tickets) {
            if (!files.containsKey(ticket.getAsString())) {
                throw new Failure(422, "The uticket " + ticket.getAsString() + " is unknown.");
            }
        }
        JsonObject entry = entry(me, "photo", "", required(params, "comment"), "uploads/" + tickets.get(0).getAsString());
        entry.add("sns", params.has("sns") ? params.get("sns").deepCopy() : new JsonArray());
        return message("Posted");
    }

    private JsonObject postPage(int me, JsonObject params, List<Part> parts) {
        String title = required(params, "title");
        String category = params.has("category") ? params.get("category").getAsString() : "";
        if (!category.isEmpty() && category(category) == null) {
            throw new Failure(422, "The category is unknown.");
        }
        List<String> images = new ArrayList<>();
        for (Part part : parts) {
            if ("images[]".equals(part.name) && part.filename != null) {
                images.add("uploads/" + store(me, part));
            }
        }
        String content = params.has("contents1") ? params.get("contents1").getAsString() : "";
        JsonObject entry = entry(me, "article", title, content, images.isEmpty() ? "" : images.get(0));
        entry.addProperty("pdate", params.has("pdate") ? params.get("pdate").getAsString() : "");
        entry.addProperty("category_id", category);
        entry.add("sns", params.has("sns") ? params.get("sns").deepCopy() : new JsonArray());
        return message("Posted");
    }

    /**
     * Newest first. friends=1 keeps the posts of the caller and its friends, company=1 the company
     * posts; search matches the title, content or author name.
     */
    private JsonObject timelinePage(int me, Map<String, String> query) {
        String search = query.getOrDefault("search", "");
        List<JsonObject> found = new ArrayList<>();
        for (int i = timeline.size() - 1; i >= 0; i--) {
            JsonObject item = timelineJson(timeline.get(i));
            int author = timeline.get(i).has("user_id") ? timeline.get(i).get("user_id").getAsInt() : 0;
            boolean friend = author == me || (author != 0 && friendStatus(me, author) == 2);
            if (("1".equals(query.get("friends")) && !friend)
                    || ("1".equals(query.get("company")) && !"company".equals(item.get("post_type").getAsString()))) {
                continue;
            }
            if (search.isEmpty() || (item.get("title").getAsString() + "\n" + item.get("content").getAsString() + "\n"
                    + item.get("nickname").getAsString()).toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT))) {
                found.add(item);
            }
        }
        String filters = "friends=" + query.getOrDefault("friends", "0") + "&company=" + query.getOrDefault("company", "0")
                + "&search=" + URLEncoder.encode(search, StandardCharsets.UTF_8) + "&";
        JsonObject pages = new JsonObject();
        pages.add("pages", page(found, query, url() + "/timeline?" + filters));
        return data(pages);
    }

    private JsonObject entry(int me, String postType, String title, String content, String image) {
        JsonObject entry = new JsonObject();
        entry.addProperty("id", timeline.size() + 1);
        entry.addProperty("post_type", postType);
        entry.addProperty("user_id", me);
        entry.addProperty("title", title);
        entry.addProperty("content", content);
        entry.addProperty("image", image);
        entry.addProperty("cdate", now("yyyy-MM-dd HH:mm:ss"));
        timeline.add(entry);
        return entry;
    }

    /**
     * A stored entry as the timeline shows it: the author's name and avatar, absolute URLs, and a
     * tag for each #word of the content.
     */
    private JsonObject timelineJson(JsonObject entry) {
        JsonObject author = entry.has("user_id") ? findUser(entry.get("user_id").getAsInt()) : entry;
        JsonObject item = new JsonObject();
        item.add("post_type", entry.get("post_type"));
        item.addProperty("profile_pic", absolute(author.has("avatar") ? author.get("avatar").getAsString() : author.get("profile_pic").getAsString()));
        item.addProperty("nickname", author.has("username") ? author.get("username").getAsString() : author.get("nickname").getAsString());
        item.add("title", entry.get("title"));
        item.add("content", entry.get("content"));
        item.addProperty("url", origin + "/pages/" + entry.get("id").getAsInt());
        item.add("cdate", entry.get("cdate"));
        item.addProperty("image", absolute(entry.get("image").getAsString()));
        item.add("type", entry.get("post_type"));
        JsonObject category = entry.has("category_id") ? category(entry.get("category_id").getAsString()) : null;
        item.add("display_category_name", category == null ? JsonNull.INSTANCE : category.get("display_name"));
        item.add("category", category == null ? JsonNull.INSTANCE : new JsonPrimitive(origin + "/category/" + category.get("id").getAsString()));
        JsonArray tags = new JsonArray();
        Matcher matcher = HASHTAG.matcher(entry.get("content").getAsString());
        while (matcher.find()) {
            JsonObject tag = new JsonObject();
            tag.addProperty("name", matcher.group(1));
            tag.addProperty("url", origin + "/tags/" + URLEncoder.encode(matcher.group(1), StandardCharsets.UTF_8));
            tags.add(tag);
        }
        item.add("tags", tags);
        return item;
    }

    /**
     * One page of items, from the query's page (1 by default); next_page_url is base + "page=N",
     * or null on the last page.
     */
    private JsonObject page(List<JsonObject> items, Map<String, String> query, String base) {
        String pageText = query.getOrDefault("page", "1");
        int page = pageText.matches("[1-9]\\d{0,6}") ? Integer.parseInt(pageText) : 1;
        JsonArray data = new JsonArray();
        items.stream().skip((long) (page - 1) * PAGE_SIZE).limit(PAGE_SIZE).forEach(data::add);
        JsonObject answer = new JsonObject();
        answer.addProperty("current_page", page);
        answer.add("next_page_url", items.size() > page * PAGE_SIZE ? new JsonPrimitive(base + "page=" + (page + 1)) : JsonNull.INSTANCE);
        answer.add("data", data);
        return answer;
    }

    private String store(int me, Part part) {
        String ticket = UUID.randomUUID().toString().replace("-", "");
        files.put(ticket, part.bytes);
        JsonObject upload = new JsonObject();
        upload.addProperty("uticket", ticket);
        upload.addProperty("user_id", me);
        upload.addProperty("name", part.filename);
        upload.addProperty("content_type", part.contentType == null ? "application/octet-stream" : part.contentType);
        upload.addProperty("size", part.bytes.length);
        uploads.add(upload);
        return ticket;
    }

    private JsonObject relation(int a, int b) {
        for (JsonObject relation : friends) {
            int from = relation.get("user_id").getAsInt();
            int to = relation.get("friend_id").getAsInt();
            if ((from == a && to == b) || (from == b && to == a)) {
                return relation;
            }
        }
        return null;
    }

    private JsonObject relation(int from, int to, int status) {
        JsonObject relation = new JsonObject();
        relation.addProperty("user_id", from);
        relation.addProperty("friend_id", to);
        relation.addProperty("friend_status_id", status);
        relation.addProperty("created_at", now("yyyy-MM-dd HH:mm:ss"));
        relation.addProperty("updated_at", now("yyyy-MM-dd HH:mm:ss"));
        return relation;
    }

    private JsonObject relationJson(JsonObject relation, String key, int userId) {
        JsonObject item = new JsonObject();
        item.add("friend_status_id", relation.get("friend_status_id"));
        item.add("created_at", relation.get("created_at"));
        item.add("updated_at", relation.get("updated_at"));
        item.add(key, userJson(findUser(userId)));
        return item;
    }

    private JsonObject findUser(int id) {
        return users.stream().filter(user -> user.get("id").getAsInt() == id).findFirst()
                .orElseThrow(() -> new Failure(404, "No user " + id + "."));
    }

    private JsonObject userJson(JsonObject user) {
        JsonObject item = new JsonObject();
        item.add("id", user.get("id"));
        item.add("username", user.get("username"));
        item.add("login_username", user.get("login_username"));
        item.addProperty("avatar", absolute(user.get("avatar").getAsString()));
        return item;
    }

    private JsonObject category(String id) {
        for (JsonElement category : seed.getAsJsonObject("config").getAsJsonArray("category")) {
            if (category.getAsJsonObject().get("id").getAsString().equals(id)) {
                return category.getAsJsonObject();
            }
        }
        return null;
    }

    private String absolute(String path) {
        return path.isEmpty() ? "" : origin + "/" + path;
    }

    private static JsonObject message(String text) {
        JsonObject answer = new JsonObject();
        answer.addProperty("message", text);
        return answer;
    }

    private static JsonObject data(JsonObject data) {
        JsonObject answer = message("OK");
        answer.add("data", data);
        return answer;
    }

    private static String required(JsonObject params, String key) {
        if (!params.has(key) || params.get(key).isJsonNull() || params.get(key).getAsString().isEmpty()) {
            throw new Failure(422, "The " + key + " field is required.");
        }
        return params.get(key).getAsString();
    }

    private static int number(JsonObject params, String key) {
        try {
            return Integer.parseInt(required(params, key));
        } catch (NumberFormatException e) {
            throw new Failure(422, "The " + key + " must be a number.");
        }
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.ROOT).format(new Date());
    }

    private static List<JsonObject> objects(JsonArray array) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : array) {
            list.add(element.getAsJsonObject().deepCopy());
        }
        return list;
    }

    private static List<JsonObject> copy(List<JsonObject> list) {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject item : list) {
            copy.add(item.deepCopy());
        }
        return copy;
    }

    /**
     * The request's fields, whether sent as JSON, a form or multipart (whose files go to parts). A
     * repeated "name[]" field becomes the array "name".
     */
    private static JsonObject params(String contentType, byte[] body, List<Part> parts) {
        JsonObject params = new JsonObject();
        if (contentType != null && contentType.startsWith("multipart/form-data")) {
            for (Part part : multipart(body, contentType)) {
                if (part.filename != null) {
                    parts.add(part);
                } else {
                    put(params, part.name, new String(part.bytes, StandardCharsets.UTF_8));
                }
            }
        } else if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            form(new String(body, StandardCharsets.UTF_8)).forEach((key, value) -> put(params, key, value));
        } else if (body.length > 0) {
            try {
                return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                throw new Failure(400, "The body is not a JSON object.");
            }
        }
        return params;
    }

    private static void put(JsonObject params, String key, String value) {
        if (key.endsWith("[]")) {
            String name = key.substring(0, key.length() - 2);
            if (!params.has(name)) {
                params.add(name, new JsonArray());
            }
            params.getAsJsonArray(name).add(value);
        } else {
            params.addProperty(key, value);
        }
    }

    /**
     * A query string or form body; a value that is not valid percent-encoding is kept as sent.
     */
    private static Map<String, String> form(String text) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return fields;
        }
        for (String pair : text.split("&")) {
            String[] keyValue = pair.split("=", 2);
            fields.put(decode(keyValue[0]), keyValue.length > 1 ? decode(keyValue[1]) : "");
        }
        return fields;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    private static List<Part> multipart(byte[] body, String contentType) {
        String boundary = "--" + contentType.replaceFirst("(?i).*boundary=\"?([^\";]+)\"?.*", "$1");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        List<Part> parts = new ArrayList<>();
        for (String chunk : text.split(Pattern.quote(boundary))) {
            int headerEnd = chunk.indexOf("\r\n\r\n");
            if (headerEnd < 0 || !chunk.endsWith("\r\n")) {
                continue;
            }
            String headers = chunk.substring(0, headerEnd);
            Part part = new Part();
            part.name = header(headers, "(?i);\\s*name=\"([^\"]*)\"");
            part.filename = header(headers, "(?i);\\s*filename=\"([^\"]*)\"");
            part.contentType = header(headers, "(?im)^content-type:\\s*([^;\\s]+)");
            part.bytes = chunk.substring(headerEnd + 4, chunk.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            parts.add(part);
        }
        return parts;
    }

    private static String header(String headers, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static void send(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * A 32x32 PNG of one colour (RGB, no filter).
     */
    private static byte[] png(int rgb) throws IOException {
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        for (int y = 0; y < 32; y++) {
            pixels.write(0);
            for (int x = 0; x < 32; x++) {
                pixels.write(rgb >> 16);
                pixels.write(rgb >> 8);
                pixels.write(rgb);
            }
        }
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(compressed)) {
            deflater.write(pixels.toByteArray());
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(32).putInt(32).put((byte) 8).put((byte) 2).array());
        chunk(png, "IDAT", compressed.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        png.write(ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(type.getBytes(StandardCharsets.US_ASCII));
        png.write(data);
        png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
