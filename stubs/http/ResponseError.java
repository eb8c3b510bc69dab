package http;

import java.io.IOException;

public class ResponseError extends IOException {
  public ResponseError(Builder builder) {}

  public static StringBuilder buildMessage(Response response) { return new StringBuilder(); }

  public static class Builder {
    public Builder(int statusCode, String statusMessage, Headers headers) {}
    public Builder setContent(String content) { return this; }
    public Builder setMessage(String message) { return this; }
  }
}
