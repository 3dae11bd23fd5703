/*
 * Stand-in for the app's API server: a small HTTP server on loopback with its state in memory,
 * seeded from stubs/server/seed.json, serving the image files in stubs/server/images.
 * Its home folder is the system property apistub.home (default stubs/server).
 */
package apistub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

public class ApiServer {

    private final HttpServer http;
    private final File home = new File(System.getProperty("apistub.home", "stubs/server"));
    private final String seedText;
    private final Random random = new Random();
    private JsonObject state;
    private Map<String, JsonObject> tokens;
    private Map<Integer, Integer> codes;
    private Map<String, byte[]> uploads;
    private JsonArray messages;
    private Map<String, Integer> hits;

    private ApiServer(int port) throws IOException {
        seedText = new String(Files.readAllBytes(new File(home, "seed.json").toPath()), StandardCharsets.UTF_8);
        reset();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static ApiServer start(int port) {
        try {
            return new ApiServer(port);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Back to the seed state: no tokens, codes, uploads or messages. */
    public synchronized void reset() {
        state = new JsonParser().parse(seedText).getAsJsonObject();
        tokens = new HashMap<>();
        codes = new HashMap<>();
        uploads = new HashMap<>();
        messages = new JsonArray();
        hits = new HashMap<>();
    }

    /** How many requests reached this path (no query) since the last reset. */
    public synchronized int hits(String path) {
        return hits.getOrDefault(path, 0);
    }

    /** How many requests reached it since the last reset. */
    public synchronized int requests() {
        int n = 0;
        for (int count : hits.values()) {
            n += count;
        }
        return n;
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API stand-in listening on http://127.0.0.1:" + server.port());
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            hits.merge(path, 1, Integer::sum);
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/images/")) {
                image(ex, path.substring(8));
                return;
            }
            Object answer = route(ex, path, body);
            if (answer instanceof Integer) {
                send(ex, (Integer) answer, "{\"error\":" + answer + "}");
            } else {
                send(ex, 200, new GsonBuilder().serializeNulls().create().toJson((JsonElement) answer));
            }
        } catch (RuntimeException e) {
            send(ex, 400, "{\"error\":\"" + e.getMessage() + "\"}");
        }
    }

    /** The answer's JSON, or an HTTP error code. */
    private Object route(HttpExchange ex, String path, byte[] body) {
        String method = ex.getRequestMethod();
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        if (path.equals("/api/login_check")) {
            JsonObject login = new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonElement name = login.get("username");
            JsonObject user = name == null || name.isJsonNull() ? null : find(state.getAsJsonArray("users"), "username", name.getAsString());
            if (user == null || !user.get("password").equals(login.get("password"))) {
                return 401;
            }
            String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
            tokens.put(token, user);
            JsonObject answer = new JsonObject();
            answer.addProperty("token", token);
            return answer;
        }
        if (path.equals("/api/v1/signup.json")) {
            Map<String, String> form = form(body);
            Integer accountId = codes.remove(Integer.parseInt(form.get("code")));
            if (accountId == null) {
                return 403;
            }
            if (find(state.getAsJsonArray("users"), "username", form.get("username")) != null) {
                return 409;
            }
            JsonObject user = new JsonObject();
            user.addProperty("username", form.get("username"));
            user.addProperty("password", form.get("password"));
            user.addProperty("full_name", form.get("full_name"));
            user.addProperty("coins", 0);
            user.addProperty("last_week_coins", 0);
            user.addProperty("alltime_coins", 0);
            user.add("realtime_settings", null);
            JsonArray accounts = new JsonArray();
            accounts.add(accountId);
            user.add("accounts", accounts);
            state.getAsJsonArray("users").add(user);
            return userInfo(user);
        }
        String auth = ex.getRequestHeaders().getFirst("authorization");
        JsonObject user = auth == null ? null : tokens.get(auth.replaceFirst("^Bearer ", ""));
        if (user == null) {
            return 401;
        }
        JsonArray userAccounts = user.getAsJsonArray("accounts");
        String accountHeader = ex.getRequestHeaders().getFirst("x-account");
        int accountId = accountHeader == null ? userAccounts.get(0).getAsInt() : Integer.parseInt(accountHeader);
        if (!userAccounts.contains(new Gson().toJsonTree(accountId))) {
            return 403;
        }
        JsonObject account = find(state.getAsJsonArray("accounts"), "id", String.valueOf(accountId));
        String query = ex.getRequestURI().getQuery();
        Map<String, String> params = form(query == null ? new byte[0] : query.getBytes(StandardCharsets.UTF_8));
        boolean post = method.equals("POST");
        switch (path) {
            case "/api/v1/realtime/content/account.json":
                return feed(base, accountId, "customer", true);
            case "/api/v1/realtime/content/brand.json":
                return feed(base, accountId, "venue", true);
            case "/api/v1/realtime/content/nearby.json":
                return feed(base, accountId, "customer", false);
            case "/api/v1/contentusers/influencers.json":
            case "/api/v1/contentusers/vips.json":
                return contentUsers(base, accountId, path.contains("influencers") ? "followers" : "posts",
                        Integer.parseInt(params.getOrDefault("limit", "25")));
            case "/api/v1/accounts/leaderboard.json":
                return leaderboard(accountId);
            case "/api/v1/accounts/venue.json":
                return accountJson(account);
            case "/api/v1/users/me.json":
                return userInfo(user);
            case "/api/v1/users/coins.json":
                user.addProperty("coins", user.get("coins").getAsInt() + Integer.parseInt(form(body).get("coins")));
                return userInfo(user);
            case "/api/v1/users/realtime_settings.json":
                String settings = form(body).get("realtime_settings");
                new JsonParser().parse(settings).getAsJsonObject();
                user.addProperty("realtime_settings", settings);
                return new JsonObject();
            case "/api/v1/invites.json":
                int code = 100000 + random.nextInt(900000);
                codes.put(code, accountId);
                JsonObject answer = new JsonObject();
                answer.addProperty("code", code);
                return answer;
            case "/api/v1/stickers.json":
                JsonArray stickers = new JsonArray();
                for (JsonElement name : account.getAsJsonArray("stickers")) {
                    JsonObject sticker = new JsonObject();
                    sticker.addProperty("url", base + "/images/" + name.getAsString());
                    stickers.add(sticker);
                }
                return stickers;
            case "/api/v1/messageboard/messages.json":
                if (post) {
                    return addMessage(user, accountId, form(body).get("message"), null);
                }
                JsonArray list = new JsonArray();
                for (JsonElement m : messages) {
                    if (m.getAsJsonObject().get("account").getAsInt() == accountId) {
                        list.add(m);
                    }
                }
                return list;
            case "/api/v1/messageboard/images.json":
                String name = "upload_" + (uploads.size() + 1) + ".jpg";
                uploads.put(name, multipartPart(ex.getRequestHeaders().getFirst("Content-Type"), body, "image"));
                return addMessage(user, accountId, null, base + "/images/" + name);
        }
        if (path.startsWith("/api/v1/realtime/user/") && path.endsWith(".json")) {
            String network = path.substring(22, path.length() - 5);
            for (JsonElement e : state.getAsJsonArray("social_users")) {
                JsonObject social = e.getAsJsonObject();
                if (social.get("network").getAsString().equals(network) && social.get("id").getAsString().equals(params.get("id"))) {
                    JsonObject answer = new JsonObject();
                    answer.add("followers", social.get("followers"));
                    return answer;
                }
            }
        }
        return 404;
    }

    private JsonArray feed(String base, int accountId, String feed, boolean ofAccount) {
        List<JsonObject> posts = new ArrayList<>();
        for (JsonElement e : state.getAsJsonArray("posts")) {
            JsonObject post = e.getAsJsonObject();
            if (post.get("feed").getAsString().equals(feed) && (post.get("account").getAsInt() == accountId) == ofAccount) {
                posts.add(post);
            }
        }
        posts.sort((a, b) -> a.get("minutes_ago").getAsInt() - b.get("minutes_ago").getAsInt());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonArray answer = new JsonArray();
        for (JsonObject post : posts) {
            JsonObject social = find(state.getAsJsonArray("social_users"), "id", post.get("user").getAsString());
            String image = base + "/images/" + post.get("image").getAsString();
            JsonObject item = new JsonObject();
            item.add("id", post.get("id"));
            item.add("user_id", social.get("id"));
            item.add("network", social.get("network"));
            item.add("username", social.get("username"));
            item.addProperty("profile_picture_url", base + "/images/" + social.get("picture").getAsString());
            item.addProperty("thumbnail_url", image);
            item.addProperty("media_url", image);
            item.addProperty("is_video", false);
            item.add("caption", post.get("caption"));
            item.addProperty("web_link", "https://" + social.get("network").getAsString() + ".example/p/" + post.get("id"));
            item.addProperty("created_at", format.format(new Date(System.currentTimeMillis() - post.get("minutes_ago").getAsLong() * 60000)));
            answer.add(item);
        }
        return answer;
    }

    /** The authors of the account's customer posts, with their post counts there, most first by key. */
    private JsonArray contentUsers(String base, int accountId, String key, int limit) {
        Map<String, JsonObject> authors = new HashMap<>();
        for (JsonElement e : state.getAsJsonArray("posts")) {
            JsonObject post = e.getAsJsonObject();
            if (post.get("account").getAsInt() == accountId && post.get("feed").getAsString().equals("customer")) {
                JsonObject author = authors.get(post.get("user").getAsString());
                if (author == null) {
                    JsonObject social = find(state.getAsJsonArray("social_users"), "id", post.get("user").getAsString());
                    author = new JsonObject();
                    author.add("username", social.get("username"));
                    author.add("network", social.get("network"));
                    author.add("followers", social.get("followers"));
                    author.addProperty("profile_picture_url", base + "/images/" + social.get("picture").getAsString());
                    author.addProperty("posts", 0);
                    authors.put(post.get("user").getAsString(), author);
                }
                author.addProperty("posts", author.get("posts").getAsInt() + 1);
            }
        }
        List<JsonObject> sorted = new ArrayList<>(authors.values());
        sorted.sort((a, b) -> b.get(key).getAsInt() - a.get(key).getAsInt());
        JsonArray answer = new JsonArray();
        for (JsonObject author : sorted.subList(0, Math.min(limit, sorted.size()))) {
            answer.add(author);
        }
        return answer;
    }

    /** The account's staff: this week's coins, last week's, and all-time (earlier weeks plus this one). */
    private JsonObject leaderboard(int accountId) {
        JsonObject answer = new JsonObject();
        String[] lists = {"current", "last_week", "alltime"};
        for (String list : lists) {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonElement e : state.getAsJsonArray("users")) {
                JsonObject user = e.getAsJsonObject();
                if (user.getAsJsonArray("accounts").contains(new Gson().toJsonTree(accountId))) {
                    int coins = user.get("coins").getAsInt();
                    JsonObject row = new JsonObject();
                    row.add("username", user.get("full_name"));
                    row.addProperty("coins", list.equals("current") ? coins
                            : list.equals("last_week") ? user.get("last_week_coins").getAsInt()
                            : user.get("alltime_coins").getAsInt() + coins);
                    rows.add(row);
                }
            }
            rows.sort((a, b) -> b.get("coins").getAsInt() - a.get("coins").getAsInt());
            JsonArray array = new JsonArray();
            rows.forEach(array::add);
            answer.add(list, array);
        }
        return answer;
    }

    private JsonObject userInfo(JsonObject user) {
        JsonObject info = new JsonObject();
        info.add("username", user.get("username"));
        info.add("full_name", user.get("full_name"));
        info.add("coins", user.get("coins"));
        info.add("realtime_settings", user.get("realtime_settings"));
        JsonArray accounts = new JsonArray();
        for (JsonElement id : user.getAsJsonArray("accounts")) {
            accounts.add(accountJson(find(state.getAsJsonArray("accounts"), "id", id.getAsString())));
        }
        info.add("accounts", accounts);
        return info;
    }

    private JsonObject accountJson(JsonObject account) {
        JsonObject answer = new JsonObject();
        answer.add("id", account.get("id"));
        answer.add("venue_name", account.get("venue_name"));
        answer.add("home_rows", account.get("home_rows"));
        return answer;
    }

    private JsonObject addMessage(JsonObject user, int accountId, String text, String imageUrl) {
        if (text == null && imageUrl == null) {
            throw new IllegalArgumentException("empty message");
        }
        JsonObject message = new JsonObject();
        message.addProperty("id", messages.size() + 1);
        message.addProperty("account", accountId);
        message.add("username", user.get("username"));
        message.addProperty("message", text);
        message.addProperty("image_url", imageUrl);
        messages.add(message);
        return message;
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement e : array) {
            JsonElement field = e.getAsJsonObject().get(key);
            if (field != null && field.getAsString().equals(value)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> map = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** The bytes of the named part of a multipart/form-data body. */
    private static byte[] multipartPart(String contentType, byte[] body, String name) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd > 0 && part.substring(0, headersEnd).contains("name=\"" + name + "\"")) {
                return part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        throw new IllegalArgumentException("no part " + name);
    }

    private void image(HttpExchange ex, String name) throws IOException {
        byte[] data = uploads.get(name);
        File file = new File(new File(home, "images"), name);
        if (data == null && !name.contains("/") && file.isFile()) {
            data = Files.readAllBytes(file.toPath());
        }
        if (data == null) {
            send(ex, 404, "{\"error\":404}");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png" : "image/jpeg");
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
