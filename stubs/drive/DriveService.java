package drive;

import java.io.IOException;
import java.io.OutputStream;

import http.FileBody;
import http.RequestSetup;
import jsonimpl.DefaultJsonFactory;
import model.DriveFileList;
import model.DriveFileMetadata;
import transport.DefaultTransport;

public class DriveService {
  public Files files() { return new Files(); }

  public static class Builder {
    public Builder(DefaultTransport transport, DefaultJsonFactory json, RequestSetup setup) {}
    public Builder setApplicationName(String name) { return this; }
    public DriveService build() { return new DriveService(); }
  }

  public class Files {
    public MetadataRequest create(DriveFileMetadata file) { return new MetadataRequest(); }
    public MetadataRequest upload(DriveFileMetadata file, FileBody body) { return new MetadataRequest(); }
    public MetadataRequest update(String id, DriveFileMetadata file) { return new MetadataRequest(); }
    public MetadataRequest updateContent(String id, DriveFileMetadata file, FileBody body) { return new MetadataRequest(); }
    public DeleteRequest delete(String id) { return new DeleteRequest(); }
    public GetRequest get(String id) { return new GetRequest(); }
    public ListRequest list() { return new ListRequest(); }

    public class MetadataRequest {
      public MetadataRequest setFields(String fields) { return this; }
      public DriveFileMetadata execute() throws IOException { return null; }
    }

    public class DeleteRequest {
      public Void execute() throws IOException { return null; }
    }

    public class GetRequest {
      public void executeAndDownloadTo(OutputStream out) throws IOException {}
    }

    public class ListRequest {
      public ListRequest setSpaces(String spaces) { return this; }
      public ListRequest setFields(String fields) { return this; }
      public ListRequest setPageSize(Integer size) { return this; }
      public ListRequest setPageToken(String token) { return this; }
      public DriveFileList execute() throws IOException { return null; }
    }
  }
}
