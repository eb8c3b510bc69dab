// Replacement for the HTTP client library's response: status line, headers and a body read once.
package http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class Response {
  private final int statusCode;
  private final String statusMessage;
  private final Headers headers = new Headers();
  private final InputStream content;

  public Response(int statusCode, String statusMessage, String contentType, byte[] body) {
    this.statusCode = statusCode;
    this.statusMessage = statusMessage;
    if (contentType != null) {
      headers.put("Content-Type", contentType);
    }
    content = body == null ? null : new ByteArrayInputStream(body);
  }

  public int getStatusCode() { return statusCode; }
  public String getStatusMessage() { return statusMessage; }
  public Headers getHeaders() { return headers; }
  public boolean isSuccessStatusCode() { return statusCode >= 200 && statusCode < 300; }
  public String getContentType() { return headers.get("Content-Type"); }
  public InputStream getContent() { return content; }

  public void ignore() throws IOException {
    if (content != null) {
      content.close();
    }
  }

  public String parseAsString() throws IOException {
    return content == null ? "" : new String(content.readAllBytes(), StandardCharsets.UTF_8);
  }
}
