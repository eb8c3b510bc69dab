package http;

public class Request {
  public Request setConnectTimeout(int ms) { return this; }

  public Request setReadTimeout(int ms) { return this; }
}
