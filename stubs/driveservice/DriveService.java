// Stands in for the Google Drive service (www.googleapis.com, Drive API v3), serving from memory on
// 127.0.0.1 the files calls the Drive client makes for app.cloud.GoogleDriveClient, one Drive space per
// bearer token (the stand-in credential names the account there). It keeps folders and files (id, name,
// parents, MIME type, trashed flag, content), creates and updates them (metadata, and content through
// resumable uploads), lists the files not in the trash in pages, downloads content and deletes a file or
// folder with all in it. An unknown id, a missing parent or a bad page token is answered with an HTTP
// error response carrying a JSON error body.
// Run: mvn -B -q compile exec:java -Dexec.mainClass=driveservice.DriveService -Dexec.args=8091
// (port, 8091 when left out); the root URL is then http://127.0.0.1:8091/.
package driveservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import loopback.LoopbackService;

public class DriveService extends LoopbackService {
  private static final String FOLDER = "application/vnd.google-apps.folder";
  private static final String JSON = "application/json; charset=UTF-8";

  /** A resumable upload begun and not yet sent: the space, the file (null for a new one) and its metadata. */
  private static class Upload {
    Map<String, JsonObject> files;
    String id;
    JsonObject change;
  }

  private final Map<String, Map<String, JsonObject>> spaces = new HashMap<>();
  private final Map<String, byte[]> contents = new HashMap<>();
  private final Map<String, Upload> uploads = new HashMap<>();

  private DriveService(int port) throws IOException {
    super(port);
    listen();
  }

  /** Starts the service on 127.0.0.1 at the port given, 0 for a free one. */
  public static DriveService start(int port) throws IOException {
    return new DriveService(port);
  }

  public String root() {
    return address() + "/";
  }

  public static void main(String[] args) throws IOException {
    System.out.println("Drive root URL: " + start(args.length > 0 ? Integer.parseInt(args[0]) : 8091).root());
  }

  @Override
  public synchronized void handle(HttpExchange ex) throws IOException {
    try {
      String auth = ex.getRequestHeaders().getFirst("Authorization");
      if (auth == null || !auth.startsWith("Bearer ")) {
        error(ex, 401, "Request is missing required authentication credential.");
      } else {
        serve(ex, spaces.computeIfAbsent(auth, k -> new LinkedHashMap<>()));
      }
    } catch (Exception e) {
      error(ex, 400, String.valueOf(e.getMessage()));
    } finally {
      ex.close();
    }
  }

  private void serve(HttpExchange ex, Map<String, JsonObject> files) throws IOException {
    // The client sends PATCH as a POST that names the method in this header.
    String method = ex.getRequestHeaders().containsKey("X-HTTP-Method-Override")
        ? ex.getRequestHeaders().getFirst("X-HTTP-Method-Override") : ex.getRequestMethod();
    String path = ex.getRequestURI().getPath();
    Map<String, String> query = query(ex);
    byte[] body = body(ex);
    // The whole content must come in this one PUT; Drive also takes it in Content-Range chunks,
    // answering 308 until the last.
    Upload upload = method.equals("PUT") ? uploads.remove(query.get("upload_id")) : null;
    if (upload != null) {
      JsonObject file = save(upload.files, upload.id, upload.change, ex.getRequestHeaders().getFirst("Content-Type"));
      contents.put(file.get("id").getAsString(), body);
      send(ex, 200, file);
      return;
    }
    boolean media = path.startsWith("/upload/");
    if (media) {
      path = path.substring(7);
    }
    if (!path.startsWith("/drive/v3/files")) {
      error(ex, 404, "Unknown address.");
      return;
    }
    String id = path.startsWith("/drive/v3/files/") ? path.substring(16) : null;
    JsonObject file = id == null ? null : files.get(id);
    if (id != null && file == null) {
      error(ex, 404, "File not found: " + id + ".");
      return;
    }
    switch (method) {
      case "GET":
        if (file == null) {
          list(ex, files, query);
        } else if (!"media".equals(query.get("alt"))) {
          // Every stored field is sent and the fields parameter is ignored, where Drive v3 sends
          // only a default few unless fields asks for more.
          send(ex, 200, file);
        } else if (FOLDER.equals(mimeType(file))) {
          error(ex, 403, "Only files with binary content can be downloaded.");
        } else {
          send(ex, 200, contents.getOrDefault(id, new byte[0]), mimeType(file));
        }
        return;
      case "DELETE":
        for (String gone : tree(files, id)) {
          files.remove(gone);
          contents.remove(gone);
        }
        send(ex, 204, new byte[0], null);
        return;
      default: // POST creates a file, PATCH updates one
        JsonObject change = body.length == 0 ? new JsonObject()
            : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement parent : change.has("parents") ? change.getAsJsonArray("parents") : new JsonArray()) {
          JsonObject folder = files.get(parent.getAsString());
          if (!parent.getAsString().equals("root") && (folder == null || !FOLDER.equals(mimeType(folder)))) {
            error(ex, 404, "File not found: " + parent.getAsString() + ".");
            return;
          }
        }
        // Any /upload/ request starts a resumable upload, whatever its uploadType; Drive also
        // takes media and multipart uploads in one request.
        if (!media) {
          send(ex, 200, save(files, id, change, "application/octet-stream"));
          return;
        }
        // A resumable upload: the content follows in a PUT to the address given here.
        upload = new Upload();
        upload.files = files;
        upload.id = id;
        upload.change = change;
        String uploadId = UUID.randomUUID().toString();
        uploads.put(uploadId, upload);
        ex.getResponseHeaders().set("Location", "http://" + ex.getRequestHeaders().getFirst("Host")
            + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
        send(ex, 200, new byte[0], null);
    }
  }

  /** Creates the file (when id is null) or updates it with the metadata given. */
  private JsonObject save(Map<String, JsonObject> files, String id, JsonObject change, String type) {
    JsonObject file = id == null ? null : files.get(id);
    if (file == null) {
      file = new JsonObject();
      file.addProperty("id", UUID.randomUUID().toString());
      file.addProperty("mimeType", type);
      files.put(file.get("id").getAsString(), file);
    }
    if (change.has("trashed")) {
      for (String inside : tree(files, file.get("id").getAsString())) {
        files.get(inside).add("trashed", change.get("trashed"));
      }
    }
    for (Map.Entry<String, JsonElement> e : change.entrySet()) {
      file.add(e.getKey(), e.getValue());
    }
    return file;
  }

  private static String mimeType(JsonObject file) {
    return file.has("mimeType") ? file.get("mimeType").getAsString() : null;
  }

  /** The id and the ids of everything inside it. */
  private static List<String> tree(Map<String, JsonObject> files, String id) {
    List<String> ids = new ArrayList<>(List.of(id));
    for (int i = 0; i < ids.size(); i++) {
      for (JsonObject f : files.values()) {
        if (f.has("parents") && f.getAsJsonArray("parents").contains(new JsonPrimitive(ids.get(i)))) {
          ids.add(f.get("id").getAsString());
        }
      }
    }
    return ids;
  }

  private void list(HttpExchange ex, Map<String, JsonObject> files, Map<String, String> query) throws IOException {
    // The page token is an index into the list, so 5 files at pageSize 2 give tokens 2 and 4;
    // Drive's tokens are opaque.
    String token = query.getOrDefault("pageToken", "0");
    if (!token.matches("\\d{1,9}")) {
      error(ex, 400, "Invalid Value");
      return;
    }
    // The q parameter is ignored and trashed files are always left out, where Drive applies q and
    // otherwise lists trashed files too.
    List<JsonObject> live = new ArrayList<>();
    for (JsonObject f : files.values()) {
      if (!(f.has("trashed") && f.get("trashed").getAsBoolean())) {
        live.add(f);
      }
    }
    int from = Math.min(Integer.parseInt(token), live.size());
    int to = Math.min(from + Integer.parseInt(query.getOrDefault("pageSize", "100")), live.size());
    JsonArray page = new JsonArray();
    live.subList(from, to).forEach(page::add);
    JsonObject o = new JsonObject();
    o.add("files", page);
    if (to < live.size()) {
      o.addProperty("nextPageToken", String.valueOf(to));
    }
    send(ex, 200, o);
  }

  /** The request body, unpacked when it was sent gzip-encoded. */
  private static byte[] body(HttpExchange ex) throws IOException {
    InputStream in = ex.getRequestBody();
    if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
      in = new GZIPInputStream(in);
    }
    return in.readAllBytes();
  }

  private void error(HttpExchange ex, int code, String message) throws IOException {
    JsonObject error = new JsonObject();
    error.addProperty("code", code);
    error.addProperty("message", message);
    JsonObject o = new JsonObject();
    o.add("error", error);
    send(ex, code, o);
  }

  private void send(HttpExchange ex, int code, JsonObject o) throws IOException {
    send(ex, code, o.toString().getBytes(StandardCharsets.UTF_8), JSON);
  }
}
