// The part the service replacements in stubs/ share (driveservice, graphservice): an HTTP server on
// 127.0.0.1 that hands every request to its subclass, and the reading of a query and the sending of
// an answer.
package loopback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public abstract class LoopbackService implements HttpHandler {
  private final HttpServer server;

  /** Binds 127.0.0.1 at the port given, 0 for a free one; the subclass starts it with listen(). */
  protected LoopbackService(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this);
  }

  protected void listen() {
    server.start();
  }

  /** http://127.0.0.1:port, without a trailing slash. */
  protected String address() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  /** The request's query parameters, decoded. */
  protected static Map<String, String> query(HttpExchange ex) {
    Map<String, String> query = new HashMap<>();
    if (ex.getRequestURI().getRawQuery() != null) {
      for (String pair : ex.getRequestURI().getRawQuery().split("&")) {
        String[] kv = pair.split("=", 2);
        query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
      }
    }
    return query;
  }

  /** Answers with the status code and body, and the content type when there is one. */
  protected static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
    if (type != null) {
      ex.getResponseHeaders().set("Content-Type", type);
    }
    ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }
}
