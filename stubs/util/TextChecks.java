package util;

public class TextChecks {
  public static boolean isNullOrEmpty(String s) { return s == null || s.isEmpty(); }
}
