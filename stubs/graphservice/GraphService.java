// Stands in for the Microsoft Graph service (graph.microsoft.com/v1.0), serving from memory on
// 127.0.0.1 the OneDrive calls the Graph SDK makes for app.cloud.OneDriveClient: /me, the app folder
// and its delta listing, children listings and folder creation, content, delete, upload sessions
// and their chunked PUTs. Listings come in pages of PAGE items, $select is honoured, and a request
// without a bearer token is refused.
// Run: mvn -B -q compile exec:java -Dexec.mainClass=graphservice.GraphService -Dexec.args=8090
// (port, 8090 when left out); the service root is then http://127.0.0.1:8090/v1.0.
package graphservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import loopback.LoopbackService;

public class GraphService extends LoopbackService {
    public static final String MAIL = "user@example.com";
    public static final String APP_FOLDER = "Music App";
    /**
     * Pages hold two items so paging shows with few files; Graph's pages are far larger.
     */
    static final int PAGE = 2;
    static final Pattern ITEM = Pattern.compile("/me/drive/items/([^/:]+)(?::([^:]*):)?(/.*)?");
    static final Pattern RANGE = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");

    static class Item {
        String id, name;
        Item parent;
        boolean folder;
        byte[] content = new byte[0];
    }

    static class Session {
        Item item, parent;
        String name;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    private final Map<String, Item> items = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Item appRoot;
    private int lastId;

    private GraphService(int port) throws IOException {
        super(port);
        appRoot = add(add(add(null, "root", true), "Apps", true), APP_FOLDER, true);
        listen();
    }

    /** Starts the service on 127.0.0.1 at the port given, 0 for a free one. */
    public static GraphService start(int port) throws IOException {
        return new GraphService(port);
    }

    public String root() {
        return address() + "/v1.0";
    }

    public static void main(String[] args) throws IOException {
        System.out.println("Graph service root: " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8090).root());
    }

    private Item add(Item parent, String name, boolean folder) {
        Item item = new Item();
        item.id = "item" + (++lastId);
        item.name = name;
        item.parent = parent;
        item.folder = folder;
        items.put(item.id, item);
        return item;
    }

    private List<Item> children(Item folder) {
        List<Item> list = new ArrayList<>();
        for (Item item : items.values()) if (item.parent == folder) list.add(item);
        return list;
    }

    private Item child(Item folder, String name) {
        for (Item item : children(folder)) if (item.name.equalsIgnoreCase(name)) return item;
        return null;
    }

    /** The folder itself, then everything under it, each parent before its children. */
    private List<Item> tree(Item folder) {
        List<Item> list = new ArrayList<>();
        list.add(folder);
        for (Item item : children(folder)) list.addAll(tree(item));
        return list;
    }

    private JsonObject json(Item item, String select) {
        JsonObject o = new JsonObject();
        o.addProperty("id", item.id);
        o.addProperty("name", item.name);
        if (item.parent != null) {
            JsonObject parent = new JsonObject();
            parent.addProperty("id", item.parent.id);
            o.add("parentReference", parent);
        }
        JsonObject facet = new JsonObject();
        if (item.folder) {
            facet.addProperty("childCount", children(item).size());
            o.add("folder", facet);
        } else {
            // Every file is application/octet-stream here; OneDrive gives a type based on the
            // file.
            facet.addProperty("mimeType", "application/octet-stream");
            o.add("file", facet);
            o.addProperty("size", item.content.length);
        }
        if (select != null) o.keySet().retainAll(Arrays.asList(select.split(",")));
        return o;
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ") || auth.substring(7).trim().isEmpty())
                error(ex, 401, "InvalidAuthenticationToken", "Access token is empty.");
            else serve(ex);
        } catch (Exception e) {
            error(ex, 400, "invalidRequest", String.valueOf(e.getMessage()));
        } finally {
            ex.close();
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex);
        String select = query.get("$select");
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        // Chunk PUTs must still carry a bearer token, since handle() checks every request; Graph's
        // uploadUrl takes chunks without one.
        if (path.startsWith("/upload/") && method.equals("PUT")) {
            upload(ex, path.substring(8));
            return;
        }
        if (!path.startsWith("/v1.0/")) {
            error(ex, 404, "itemNotFound", "Unknown address.");
            return;
        }
        path = path.substring(5);
        if (method.equals("GET") && path.equals("/me")) {
            JsonObject user = new JsonObject();
            user.addProperty("mail", MAIL);
            user.addProperty("userPrincipalName", MAIL);
            send(ex, 200, user);
            return;
        }
        if (method.equals("GET") && path.equals("/me/drive/special/approot")) {
            send(ex, 200, json(appRoot, select));
            return;
        }
        if (method.equals("GET") && path.matches("/me/drive/special/approot/microsoft\\.graph\\.delta(\\(\\))?")) {
            // Always the whole tree, with no deltaLink on the last page and no deleted items;
            // Graph's delta ends with a deltaLink for later changes.
            page(ex, tree(appRoot), query, base + ex.getRequestURI().getRawPath());
            return;
        }
        Matcher m = ITEM.matcher(path);
        Item item = m.matches() ? items.get(m.group(1)) : null;
        if (item == null) {
            error(ex, 404, "itemNotFound", "The resource could not be found.");
            return;
        }
        String rest = method + " " + (m.group(3) == null ? "" : m.group(3));
        if (m.group(2) != null) {
            // items/{parent-id}:/{path}: addresses an item by its path under the parent; empty
            // segments are skipped, as in a file system path.
            List<String> names = new ArrayList<>();
            for (String name : m.group(2).split("/")) if (!name.isEmpty()) names.add(name);
            for (int i = 0; item != null && i < names.size() - 1; i++) item = child(item, names.get(i));
            if (item == null || !item.folder || names.isEmpty() || !rest.equals("POST /microsoft.graph.createUploadSession")) {
                error(ex, 404, "itemNotFound", "The resource could not be found.");
                return;
            }
            String name = names.get(names.size() - 1);
            createSession(ex, base, child(item, name), item, name);
            return;
        }
        switch (rest) {
            case "GET /children":
                page(ex, children(item), query, base + ex.getRequestURI().getRawPath());
                break;
            case "POST /children": {
                JsonObject body = JsonParser.parseString(
                        new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
                String name = body.get("name").getAsString();
                if (!item.folder || child(item, name) != null)
                    error(ex, 409, "nameAlreadyExists", "The name is already in use or the parent is not a folder.");
                else send(ex, 201, json(add(item, name, body.has("folder")), null));
                break;
            }
            case "GET /content":
                if (item.folder) error(ex, 404, "itemNotFound", "A folder has no content.");
                else send(ex, 200, item.content, "application/octet-stream");
                break;
            case "DELETE ":
                // Removed for good, where OneDrive moves a deleted item to its recycle bin.
                for (Item gone : tree(item)) items.remove(gone.id);
                send(ex, 204, new byte[0], null);
                break;
            case "POST /microsoft.graph.createUploadSession":
                if (item.folder) error(ex, 400, "invalidRequest", "A folder has no content.");
                else createSession(ex, base, item, null, null);
                break;
            default:
                error(ex, 400, "invalidRequest", "Unsupported request.");
        }
    }

    private void page(HttpExchange ex, List<Item> list, Map<String, String> query, String url) throws IOException {
        // The skip token is an item offset, so with PAGE 2 the links carry 2, 4 and so on; Graph's
        // tokens are opaque.
        int skip = query.containsKey("$skiptoken") ? Integer.parseInt(query.get("$skiptoken")) : 0;
        JsonArray value = new JsonArray();
        for (Item item : list.subList(Math.min(skip, list.size()), Math.min(skip + PAGE, list.size())))
            value.add(json(item, query.get("$select")));
        JsonObject o = new JsonObject();
        o.add("value", value);
        if (skip + PAGE < list.size()) {
            String select = query.get("$select");
            o.addProperty("@odata.nextLink", url + "?"
                    + (select != null ? "$select=" + URLEncoder.encode(select, StandardCharsets.UTF_8) + "&" : "")
                    + "$skiptoken=" + (skip + PAGE));
        }
        send(ex, 200, o);
    }

    private void createSession(HttpExchange ex, String base, Item item, Item parent, String name) throws IOException {
        if (item != null && item.folder) {
            error(ex, 409, "nameAlreadyExists", "A folder has that name.");
            return;
        }
        Session session = new Session();
        session.item = item;
        session.parent = parent;
        session.name = name;
        String id = UUID.randomUUID().toString();
        sessions.put(id, session);
        JsonObject o = new JsonObject();
        o.addProperty("uploadUrl", base + "/upload/" + id);
        o.addProperty("expirationDateTime", Instant.now().plus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString());
        JsonArray ranges = new JsonArray();
        ranges.add("0-");
        o.add("nextExpectedRanges", ranges);
        send(ex, 200, o);
    }

    private void upload(HttpExchange ex, String id) throws IOException {
        Session session = sessions.get(id);
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        Matcher m = range == null ? null : RANGE.matcher(range);
        if (session == null) {
            error(ex, 404, "itemNotFound", "The upload session does not exist.");
            return;
        }
        byte[] chunk = ex.getRequestBody().readAllBytes();
        // Chunks of any size are accepted as long as each starts where the last ended, where Graph
        // wants multiples of 320 KiB except the last.
        if (m == null || !m.matches() || Long.parseLong(m.group(1)) != session.data.size()
                || Long.parseLong(m.group(2)) - Long.parseLong(m.group(1)) + 1 != chunk.length) {
            error(ex, 416, "invalidRange", "Expected the range starting at " + session.data.size() + ".");
            return;
        }
        session.data.write(chunk);
        long end = Long.parseLong(m.group(2)) + 1;
        if (end < Long.parseLong(m.group(3))) {
            JsonObject o = new JsonObject();
            JsonArray ranges = new JsonArray();
            ranges.add(end + "-");
            o.add("nextExpectedRanges", ranges);
            send(ex, 202, o);
            return;
        }
        sessions.remove(id);
        boolean created = session.item == null;
        if (created) session.item = add(session.parent, session.name, false);
        session.item.content = session.data.toByteArray();
        send(ex, created ? 201 : 200, json(session.item, null));
    }

    private void error(HttpExchange ex, int code, String error, String message) throws IOException {
        JsonObject detail = new JsonObject();
        detail.addProperty("code", error);
        detail.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("error", detail);
        send(ex, code, o);
    }

    private void send(HttpExchange ex, int code, JsonObject o) throws IOException {
        send(ex, code, o.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }
}
