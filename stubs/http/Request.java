// Replacement for the HTTP client library's request: method, path, query, headers, JSON and media content.
package http;

import java.util.HashMap;
import java.util.Map;

import json.JsonRecord;

public class Request {
  public final String method;
  public final String path;
  public final Map<String, String> query;
  public final JsonRecord content;
  public final FileBody media;
  public final Headers headers = new Headers();
  public int connectTimeout;
  public int readTimeout;

  public Request(String method, String path, Map<String, String> query, JsonRecord content, FileBody media) {
    this.method = method;
    this.path = path;
    this.query = new HashMap<>(query);
    this.content = content;
    this.media = media;
  }

  public Request setConnectTimeout(int ms) {
    connectTimeout = ms;
    return this;
  }

  public Request setReadTimeout(int ms) {
    readTimeout = ms;
    return this;
  }
}
