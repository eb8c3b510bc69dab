// Replacement for the HTTP client library's string checks: the one the code calls.
package util;

public class TextChecks {
  public static boolean isNullOrEmpty(String s) { return s == null || s.isEmpty(); }
}
