package http;

import java.io.IOException;
import java.io.InputStream;

public class Response {
  public int getStatusCode() { return 0; }
  public String getStatusMessage() { return null; }
  public Headers getHeaders() { return null; }
  public boolean isSuccessStatusCode() { return false; }
  public String getContentType() { return null; }
  public InputStream getContent() throws IOException { return null; }
  public void ignore() throws IOException {}
  public String parseAsString() throws IOException { return null; }
}
