package util;

public class Separators {
  public static final String LINE = "\n";
}
