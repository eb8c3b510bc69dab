package util;

public class Checks {
  public static <T> T requireNonNull(T value) { return value; }
}
