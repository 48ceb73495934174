/*
 * Stand-in for the app's photo API server (ServiceGenerator.API_BASE_URL, "http://photoapi.example"),
 * which cannot be had. It answers the JSON DefaultObject POSTs that CreateService sends, by action,
 * from the albums in photo-data.json beside it, wrapped in "result" like the app's response classes
 * read them; tokens, favourites and push tokens live in memory per server instance. GET /img?id=...
 * answers a small PNG of one solid colour per album, photo or list id.
 * Runs on 127.0.0.1 only: start() (in-process, free port, sets the system property photoapi.url that
 * ServiceGenerator reads) or main() from the project root.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

public final class PhotoApiServer implements HttpHandler {
    public static final String PROPERTY = "photoapi.url";
    public static final String DATA_FILE = "stubs/server/stubserver/photo-data.json";
    private static final int PAGE_SIZE = 10;
    private static String baseUrl;
    private static PhotoApiServer instance;

    private final String url;
    private final JsonObject data;
    private final Map<String, JsonObject> albums = new LinkedHashMap<>();
    // image id ("a" + aid, "p" + pid, "l" + titleid) -> album, photo or list
    private final Map<String, JsonObject> items = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    // account_id -> its favourites, each "aid/pid"
    private final Map<String, Set<String>> favorites = new HashMap<>();
    private final Map<String, String> regids = new HashMap<>();

    private PhotoApiServer(String url, JsonObject data) {
        this.url = url;
        this.data = data;
        for (JsonElement element : data.getAsJsonArray("albums")) {
            JsonObject album = element.getAsJsonObject();
            albums.put(string(album, "aid"), album);
            items.put("a" + string(album, "aid"), album);
            for (JsonElement photo : album.getAsJsonArray("photos")) {
                JsonObject item = photo.getAsJsonObject();
                if (item.has("titleid")) {
                    items.put("l" + string(item, "titleid"), item);
                    for (JsonElement listPhoto : item.getAsJsonArray("photos")) {
                        items.put("p" + string(listPhoto.getAsJsonObject(), "pid"), listPhoto.getAsJsonObject());
                    }
                } else {
                    items.put("p" + string(item, "pid"), item);
                }
            }
        }
    }

    /** Starts the server once (later calls return the same base URL) and sets the system property photoapi.url to it. */
    public static synchronized String start() throws IOException {
        if (baseUrl == null) {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            try (Reader reader = Files.newBufferedReader(Paths.get(DATA_FILE), StandardCharsets.UTF_8)) {
                instance = new PhotoApiServer(url, new JsonParser().parse(reader).getAsJsonObject());
                server.createContext("/", instance);
            }
            server.start();
            baseUrl = url;
            System.setProperty(PROPERTY, url);
        }
        return baseUrl;
    }

    /** Whether a token update (updateRegid) brought this push token. */
    public static boolean receivedRegid(String regid) {
        synchronized (instance) {
            return instance.regids.containsValue(regid);
        }
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Photo API stand-in at " + start() + " (run the app with -D" + PROPERTY + "=" + baseUrl + ")");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            if ("/img".equals(exchange.getRequestURI().getPath())) {
                image(exchange);
                return;
            }
            JsonElement answer = null;
            try {
                answer = answer(new JsonParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject());
            } catch (RuntimeException e) {
                // not a JSON object, or a field of the wrong kind: answered as an unknown request
            }
            if (answer == null) {
                send(exchange, 400, "text/plain", "Bad request".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized JsonElement answer(JsonObject request) {
        String action = string(request, "action");
        if (action == null) {
            // token update (MyFirebaseInstanceIDService): the app reads it as a Call<String>
            if (!request.has("isUpdate_regid") || !request.get("isUpdate_regid").getAsBoolean()) {
                return null;
            }
            regids.put(string(request, "appid"), string(request, "regid"));
            return new JsonPrimitive("saved");
        }
        JsonObject result = new JsonObject();
        String account = account(request);
        JsonObject album = albums.get(string(request, "aid"));
        switch (action) {
            case "main_tab_sections":
                result.add("tabs", tabs(data.getAsJsonArray("main_tabs")));
                break;
            case "detail_photos_tabs":
                result.add("tabs", tabs(data.getAsJsonArray("detail_tabs")));
                break;
            case "main_page": {
                String type = string(request, "type");
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject each : albums.values()) {
                    if (each.getAsJsonArray("tabs").contains(new JsonPrimitive(String.valueOf(type)))) {
                        list.add(albumItem(each));
                    }
                }
                if ("A-Z List".equals(type)) {
                    list.sort((a, b) -> string(a, "name").compareToIgnoreCase(string(b, "name")));
                }
                page(request, list, result);
                break;
            }
            case "detail_page": {
                if (album == null) {
                    return null;
                }
                List<JsonObject> list = new ArrayList<>();
                for (JsonElement each : album.getAsJsonArray("photos")) {
                    JsonObject photo = each.getAsJsonObject();
                    list.add(photo.has("titleid") ? listItem(album, photo) : photoItem(album, photo, account));
                }
                page(request, list, result);
                break;
            }
            case "gallery_page": {
                JsonObject gallery = items.get("l" + string(request, "titleid"));
                // a deep link names the list by its title only
                for (JsonElement each : album == null || gallery != null ? new JsonArray() : album.getAsJsonArray("photos")) {
                    if (each.getAsJsonObject().has("titleid") && string(each.getAsJsonObject(), "title").equals(string(request, "title"))) {
                        gallery = each.getAsJsonObject();
                    }
                }
                // an item named by its album alone (a /detail/ link) shows the album's own photos
                if (gallery == null && !request.has("titleid") && !request.has("title")) {
                    gallery = album;
                }
                if (album == null || gallery == null || gallery != album && !album.getAsJsonArray("photos").contains(gallery)) {
                    return null;
                }
                List<JsonObject> list = new ArrayList<>();
                for (JsonElement each : gallery.getAsJsonArray("photos")) {
                    if (!each.getAsJsonObject().has("titleid")) {
                        list.add(photoItem(album, each.getAsJsonObject(), account));
                    }
                }
                page(request, list, result);
                break;
            }
            case "album":
                if (album == null) {
                    return null;
                }
                result.add("album", albumItem(album));
                break;
            case "search": {
                String q = string(request, "q");
                if (q == null) {
                    return null;
                }
                JsonArray list = new JsonArray();
                for (JsonObject each : albums.values()) {
                    if (string(each, "name").toLowerCase().contains(q.trim().toLowerCase())) {
                        list.add(albumItem(each));
                    }
                }
                result.add("list", list);
                break;
            }
            case "login": {
                String accountId = string(request, "account_id");
                if (accountId == null || string(request, "email") == null) {
                    return null;
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, accountId);
                result.addProperty("token", token);
                break;
            }
            case "sync_favorites": {
                if (account == null) {
                    return null;
                }
                Map<String, JsonArray> photosByAlbum = new LinkedHashMap<>();
                for (String favorite : favorites.getOrDefault(account, new LinkedHashSet<>())) {
                    String[] ids = favorite.split("/");
                    photosByAlbum.computeIfAbsent(ids[0], aid -> new JsonArray())
                            .add(photoItem(albums.get(ids[0]), items.get("p" + ids[1]), account));
                }
                JsonArray list = new JsonArray();
                for (Map.Entry<String, JsonArray> entry : photosByAlbum.entrySet()) {
                    JsonObject item = new JsonObject();
                    item.addProperty("aid", entry.getKey());
                    item.addProperty("name", string(albums.get(entry.getKey()), "name"));
                    item.add("photos", entry.getValue());
                    list.add(item);
                }
                result.add("list", list);
                break;
            }
            case "save_favorite":
            case "remove_favorite": {
                if (account == null) {
                    result.addProperty("status", 404);
                    result.addProperty("message", "Session expired, please login again");
                    break;
                }
                String pid = string(request, "pid");
                if (album == null || pid == null || !items.containsKey("p" + pid)) {
                    return null;
                }
                Set<String> held = favorites.computeIfAbsent(account, id -> new LinkedHashSet<>());
                if (action.equals("save_favorite")) {
                    held.add(string(album, "aid") + "/" + pid);
                } else {
                    held.remove(string(album, "aid") + "/" + pid);
                }
                result.addProperty("status", 200);
                result.addProperty("message", action.equals("save_favorite") ? "Saved" : "Removed");
                break;
            }
            default:
                return null;
        }
        JsonObject wrapped = new JsonObject();
        wrapped.add("result", result);
        return wrapped;
    }

    // the account whose token this is, or null when the token is unknown or another account's
    private String account(JsonObject request) {
        String account = tokens.get(string(request, "token"));
        return account != null && account.equals(string(request, "account_id")) ? account : null;
    }

    private static JsonArray tabs(JsonArray names) {
        JsonArray tabs = new JsonArray();
        for (JsonElement name : names) {
            JsonObject tab = new JsonObject();
            tab.add("name", name);
            tabs.add(tab);
        }
        return tabs;
    }

    // one page of PAGE_SIZE items (page 0 or 1 is the first); "page" is the next one, or -1 after the last
    private static void page(JsonObject request, List<JsonObject> all, JsonObject result) {
        int page = Math.max(1, request.has("page") ? request.get("page").getAsInt() : 1);
        int from = (page - 1) * PAGE_SIZE;
        int to = Math.min(all.size(), from + PAGE_SIZE);
        JsonArray list = new JsonArray();
        for (int i = from; i < to; i++) {
            list.add(all.get(i));
        }
        result.add("list", list);
        result.addProperty("page", to < all.size() ? page + 1 : -1);
    }

    private JsonObject albumItem(JsonObject album) {
        JsonObject item = new JsonObject();
        item.addProperty("aid", string(album, "aid"));
        item.addProperty("name", string(album, "name"));
        item.addProperty("image", image("a" + string(album, "aid")));
        item.addProperty("aspect", 1.0F);
        item.addProperty("type", "album");
        return item;
    }

    private JsonObject listItem(JsonObject album, JsonObject list) {
        JsonObject item = new JsonObject();
        item.addProperty("aid", string(album, "aid"));
        item.addProperty("titleid", string(list, "titleid"));
        item.addProperty("title", string(list, "title"));
        item.addProperty("aspect", list.get("aspect").getAsFloat());
        item.addProperty("image", image("l" + string(list, "titleid")));
        item.addProperty("type", "list");
        return item;
    }

    private JsonObject photoItem(JsonObject album, JsonObject photo, String account) {
        String pid = string(photo, "pid");
        JsonObject item = new JsonObject();
        item.addProperty("pid", pid);
        item.addProperty("aid", string(album, "aid"));
        item.addProperty("title", string(photo, "title"));
        item.addProperty("aspect", photo.get("aspect").getAsFloat());
        item.addProperty("image", image("p" + pid));
        item.addProperty("type", "photo");
        item.addProperty("favorite", account != null
                && favorites.getOrDefault(account, new LinkedHashSet<>()).contains(string(album, "aid") + "/" + pid));
        return item;
    }

    private String image(String id) {
        return url + "/img?id=" + id;
    }

    // GET /img?id=<id>&...: a PNG of one colour (from the id) in the item's aspect, or 404 for an unknown id
    private void image(HttpExchange exchange) throws IOException {
        String id = null;
        String query = exchange.getRequestURI().getQuery();
        for (String parameter : query == null ? new String[0] : query.split("&")) {
            if (parameter.startsWith("id=")) {
                id = parameter.substring(3);
            }
        }
        JsonObject item = id == null ? null : items.get(id);
        if (item == null) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        float aspect = item.has("aspect") ? item.get("aspect").getAsFloat() : 1.0F;
        BufferedImage picture = new BufferedImage(64, Math.round(64 / aspect), BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((float) ((id.hashCode() & 0x7fffffff) * 0.618034 % 1.0), 0.5F, 0.85F);
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                picture.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }
}
