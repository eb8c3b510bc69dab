// Replacement for the HTTP client library's request initializer: runs on every request before it is sent.
package http;

public interface RequestSetup {
  void initialize(Request request);
}
