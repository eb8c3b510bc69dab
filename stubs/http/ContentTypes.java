// Replacement for the HTTP client library's media type comparison.
package http;

import java.util.Locale;
import java.util.Objects;

public class ContentTypes {
  /** True when both are null or name the same type/subtype, whatever their parameters. */
  public static boolean equalsIgnoringParameters(String a, String b) {
    return Objects.equals(base(a), base(b));
  }

  private static String base(String type) {
    return type == null ? null : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
  }
}
