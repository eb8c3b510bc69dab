// Replacement for the HTTP client library's error response exception: status code, message and body text.
package http;

import java.io.IOException;

public class ResponseError extends IOException {
  private final int statusCode;
  private final String content;

  public ResponseError(Builder builder) {
    super(builder.message);
    statusCode = builder.statusCode;
    content = builder.content;
  }

  public int getStatusCode() { return statusCode; }
  public String getContent() { return content; }

  /** The status line: code, then the status message when there is one. */
  public static StringBuilder buildMessage(Response response) {
    StringBuilder message = new StringBuilder().append(response.getStatusCode());
    if (response.getStatusMessage() != null) {
      message.append(' ').append(response.getStatusMessage());
    }
    return message;
  }

  public static class Builder {
    private final int statusCode;
    private String content;
    private String message;

    public Builder(int statusCode, String statusMessage, Headers headers) {
      this.statusCode = statusCode;
    }

    public Builder setContent(String content) {
      this.content = content;
      return this;
    }

    public Builder setMessage(String message) {
      this.message = message;
      return this;
    }
  }
}
