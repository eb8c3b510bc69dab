// Replacement for the Drive client: builds the files requests, passes each through the RequestSetup,
// sends it through the transport and reads the JSON answer; an error answer is thrown as an ErrorResponse.
package drive;

import app.http.error.ErrorResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import http.FileBody;
import http.Request;
import http.RequestSetup;
import http.Response;
import json.TokenReader;
import jsonimpl.DefaultJsonFactory;
import model.DriveFileList;
import model.DriveFileMetadata;
import transport.DefaultTransport;

public class DriveService {
  private final Builder builder;

  private DriveService(Builder builder) { this.builder = builder; }

  public Files files() { return new Files(); }

  public static class Builder {
    private final DefaultTransport transport;
    private final DefaultJsonFactory json;
    private final RequestSetup setup;
    private String applicationName;

    public Builder(DefaultTransport transport, DefaultJsonFactory json, RequestSetup setup) {
      this.transport = transport;
      this.json = json;
      this.setup = setup;
    }

    public Builder setApplicationName(String name) {
      applicationName = name;
      return this;
    }

    public DriveService build() { return new DriveService(this); }
  }

  public class Files {
    public MetadataRequest create(DriveFileMetadata file) { return new MetadataRequest("POST", "files", file, null); }
    public MetadataRequest upload(DriveFileMetadata file, FileBody body) { return new MetadataRequest("POST", "files", file, body); }
    public MetadataRequest update(String id, DriveFileMetadata file) { return new MetadataRequest("PATCH", "files/" + id, file, null); }
    public MetadataRequest updateContent(String id, DriveFileMetadata file, FileBody body) { return new MetadataRequest("PATCH", "files/" + id, file, body); }
    public DeleteRequest delete(String id) { return new DeleteRequest(id); }
    public GetRequest get(String id) { return new GetRequest(id); }
    public ListRequest list() { return new ListRequest(); }

    class Call {
      final Map<String, String> query = new HashMap<>();
      final String method;
      final String path;
      final DriveFileMetadata content;
      final FileBody media;

      Call(String method, String path, DriveFileMetadata content, FileBody media) {
        this.method = method;
        this.path = path;
        this.content = content;
        this.media = media;
      }

      Response send() throws IOException {
        Request request = new Request(method, path, query, content, media);
        request.headers.put("User-Agent", builder.applicationName);
        builder.setup.initialize(request);
        Response response = builder.transport.execute(request);
        if (!response.isSuccessStatusCode()) {
          throw ErrorResponse.parseError(builder.json, response);
        }
        return response;
      }

      <T> T read(Class<T> type) throws IOException {
        try (TokenReader reader = builder.json.createParser(send().getContent())) {
          return reader.parseAs(type);
        }
      }
    }

    public class MetadataRequest extends Call {
      MetadataRequest(String method, String path, DriveFileMetadata file, FileBody body) { super(method, path, file, body); }

      public MetadataRequest setFields(String fields) {
        query.put("fields", fields);
        return this;
      }

      public DriveFileMetadata execute() throws IOException { return read(DriveFileMetadata.class); }
    }

    public class DeleteRequest extends Call {
      DeleteRequest(String id) { super("DELETE", "files/" + id, null, null); }

      public Void execute() throws IOException {
        send().ignore();
        return null;
      }
    }

    public class GetRequest extends Call {
      GetRequest(String id) { super("GET", "files/" + id, null, null); }

      public void executeAndDownloadTo(OutputStream out) throws IOException {
        query.put("alt", "media");
        send().getContent().transferTo(out);
      }
    }

    public class ListRequest extends Call {
      ListRequest() { super("GET", "files", null, null); }

      public ListRequest setSpaces(String spaces) { return set("spaces", spaces); }
      public ListRequest setFields(String fields) { return set("fields", fields); }
      public ListRequest setPageSize(Integer size) { return set("pageSize", size); }
      public ListRequest setPageToken(String token) { return set("pageToken", token); }

      private ListRequest set(String key, Object value) {
        if (value != null) {
          query.put(key, value.toString());
        }
        return this;
      }

      public DriveFileList execute() throws IOException { return read(DriveFileList.class); }
    }
  }
}
