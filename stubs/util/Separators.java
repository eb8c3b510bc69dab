// Replacement for the HTTP client library's line separator constant.
package util;

public class Separators {
  public static final String LINE = System.lineSeparator();
}
