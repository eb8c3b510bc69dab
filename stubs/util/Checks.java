// Replacement for the HTTP client library's argument checks: the one the code calls.
package util;

public class Checks {
  public static <T> T requireNonNull(T value) {
    if (value == null) {
      throw new NullPointerException();
    }
    return value;
  }
}
