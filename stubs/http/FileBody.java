package http;

import java.io.File;

public class FileBody {
  public FileBody(String type, File file) {}
}
