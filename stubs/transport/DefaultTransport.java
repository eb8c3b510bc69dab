// Replacement for the HTTP transport the Drive client sends through. There is no network here: each
// request is served by the Drive service this class keeps in memory on this machine, one Drive space per
// account the request names. It keeps folders and files (id, name, parents, MIME type, trashed flag,
// content), lists the files not in the trash in pages, and answers an unknown id, a missing parent or a
// bad page token with an HTTP error response carrying a JSON error body.
package transport;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import http.Request;
import http.Response;
import json.JsonRecord;
import model.DriveFileList;
import model.DriveFileMetadata;

public class DefaultTransport {
  private static final String FOLDER = "application/vnd.google-apps.folder";
  private static final Map<String, Map<String, DriveFileMetadata>> SPACES = new HashMap<>();
  private static final Map<String, byte[]> CONTENTS = new HashMap<>();

  public Response execute(Request request) throws IOException {
    synchronized (SPACES) {
      return serve(request, SPACES.computeIfAbsent(request.headers.get("Authorization"), k -> new LinkedHashMap<>()));
    }
  }

  private static Response serve(Request request, Map<String, DriveFileMetadata> files) throws IOException {
    String id = request.path.startsWith("files/") ? request.path.substring(6) : null;
    DriveFileMetadata file = id == null ? null : files.get(id);
    if (id != null && file == null) {
      return error(404, "Not Found", "File not found: " + id + ".");
    }
    switch (request.method) {
      case "GET":
        if (file == null) {
          return list(files, request.query);
        }
        if (!"media".equals(request.query.get("alt"))) {
          return json(file);
        }
        if (FOLDER.equals(file.getMimeType())) {
          return error(403, "Forbidden", "Only files with binary content can be downloaded.");
        }
        return new Response(200, "OK", file.getMimeType(), CONTENTS.getOrDefault(id, new byte[0]));
      case "DELETE":
        for (String gone : tree(files, id)) {
          files.remove(gone);
          CONTENTS.remove(gone);
        }
        return new Response(204, "No Content", null, null);
      default: // POST creates a file, PATCH updates one
        DriveFileMetadata change = request.content == null ? new DriveFileMetadata() : (DriveFileMetadata) request.content;
        for (String parent : change.getParents() == null ? List.<String>of() : change.getParents()) {
          if (!parent.equals("root") && (files.get(parent) == null || !FOLDER.equals(files.get(parent).getMimeType()))) {
            return error(404, "Not Found", "File not found: " + parent + ".");
          }
        }
        byte[] data = request.media == null ? null : Files.readAllBytes(request.media.file.toPath());
        if (file == null) {
          file = new DriveFileMetadata().setMimeType(request.media == null ? "application/octet-stream" : request.media.type);
          file.put("id", UUID.randomUUID().toString());
          files.put(file.getId(), file);
        }
        if (change.containsKey("trashed")) {
          for (String inside : tree(files, file.getId())) {
            files.get(inside).setTrashed(change.getTrashed());
          }
        }
        file.putAll(change);
        if (data != null) {
          CONTENTS.put(file.getId(), data);
        }
        return json(file);
    }
  }

  /** The id and the ids of everything inside it. */
  private static List<String> tree(Map<String, DriveFileMetadata> files, String id) {
    List<String> ids = new ArrayList<>(List.of(id));
    for (int i = 0; i < ids.size(); i++) {
      for (DriveFileMetadata f : files.values()) {
        if (f.getParents() != null && f.getParents().contains(ids.get(i))) {
          ids.add(f.getId());
        }
      }
    }
    return ids;
  }

  private static Response list(Map<String, DriveFileMetadata> files, Map<String, String> query) {
    String token = query.getOrDefault("pageToken", "0");
    if (!token.matches("\\d{1,9}")) {
      return error(400, "Bad Request", "Invalid Value");
    }
    List<DriveFileMetadata> live = new ArrayList<>();
    for (DriveFileMetadata f : files.values()) {
      if (!Boolean.TRUE.equals(f.getTrashed())) {
        live.add(f);
      }
    }
    int from = Math.min(Integer.parseInt(token), live.size());
    int to = Math.min(from + Integer.parseInt(query.getOrDefault("pageSize", "100")), live.size());
    DriveFileList page = new DriveFileList();
    page.files = live.subList(from, to);
    page.nextPageToken = to < live.size() ? String.valueOf(to) : null;
    return json(page);
  }

  private static Response json(Object body) {
    return new Response(200, "OK", "application/json; charset=UTF-8", new Gson().toJson(body).getBytes(StandardCharsets.UTF_8));
  }

  private static Response error(int code, String status, String message) {
    JsonRecord error = new JsonRecord();
    error.put("code", code);
    error.put("message", message);
    JsonRecord body = new JsonRecord();
    body.put("error", error);
    return new Response(code, status, "application/json; charset=UTF-8", body.toString().getBytes(StandardCharsets.UTF_8));
  }
}
