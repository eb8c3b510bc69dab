// Replacement for the HTTP client library's file content: a local file sent with a media type.
package http;

import java.io.File;

public class FileBody {
  public final String type;
  public final File file;

  public FileBody(String type, File file) {
    this.type = type;
    this.file = file;
  }
}
