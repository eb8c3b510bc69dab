package http;

public class ContentTypes {
  public static boolean equalsIgnoringParameters(String a, String b) { return false; }
}
