/*
 * Checks ErrorResponse.parseError against responses served by a mock Google HTTP transport. The
 * message is the status line, then the request line, then a detail when one is found, and
 * getContent returns that detail. The detail is the top-level error value of a JSON body or the
 * whole of a non-JSON body. Empty, malformed or error-free bodies give no detail.
 */
package app.http.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.api.client.util.StringUtils;
import java.io.IOException;
import org.junit.Test;

public class ErrorResponseTest {
  private static final String JSON = "application/json; charset=UTF-8";
  // The status line is followed by the request's method and address.
  private static final String REQUEST = StringUtils.LINE_SEPARATOR + "GET http://127.0.0.1/";

  /**
   * Builds a GET to a fixed address that the mock answers. With throw-on-error turned off, execute
   * returns 4xx and 5xx responses instead of throwing, so parseError can read them.
   */
  private static HttpResponse response(int code, String status, String type, String body) throws IOException {
    MockLowLevelHttpResponse answer = new MockLowLevelHttpResponse()
        .setStatusCode(code).setReasonPhrase(status).setContentType(type).setContent(body);
    return new MockHttpTransport.Builder().setLowLevelHttpResponse(answer).build().createRequestFactory()
        .buildGetRequest(new GenericUrl("http://127.0.0.1/")).setThrowExceptionOnExecuteError(false).execute();
  }

  private static ErrorResponse parse(int code, String status, String type, String body) throws IOException {
    return ErrorResponse.parseError(new GsonFactory(), response(code, status, type, body));
  }

  private static void check(ErrorResponse e, String message, String content) {
    assertEquals(message, e.getMessage());
    assertEquals(content, e.getContent());
  }

  @Test
  public void errorStringOrObjectIsTheDetail() throws IOException {
    // A string error value becomes the detail as plain text, without quotes.
    check(parse(404, "Not Found", JSON, "{\"error\":\"no such file\"}"),
        "404 Not Found" + REQUEST + StringUtils.LINE_SEPARATOR + "no such file", "no such file");
    String error = "{\"code\":404,\"message\":\"File not found: x\"}";
    // The error nested under skip is passed over; the top-level error object is kept as its JSON
    // text, equal to error.
    check(parse(404, "Not Found", JSON, "{\"skip\":[1,{\"error\":2}],\"error\":" + error + "}"),
        "404 Not Found" + REQUEST + StringUtils.LINE_SEPARATOR + error, error);
  }

  @Test
  public void otherBodiesAreReadAsText() throws IOException {
    // A non-JSON body is taken whole as the detail.
    check(parse(500, "Internal Server Error", "text/plain", "disk full"),
        "500 Internal Server Error" + REQUEST + StringUtils.LINE_SEPARATOR + "disk full", "disk full");
  }

  @Test
  public void emptyBodyOrNoErrorKeyGivesTheStatusLineAlone() throws IOException {
    check(parse(404, "Not Found", JSON, ""), "404 Not Found" + REQUEST, null);
    // Valid JSON without an error key gives no detail, even when it has a message field.
    check(parse(404, "Not Found", JSON, "{\"message\":\"x\"}"), "404 Not Found" + REQUEST, null);
    check(parse(503, "Service Unavailable", "text/plain", ""), "503 Service Unavailable" + REQUEST, null);
    // Malformed JSON raises nothing of its own; the message falls back to the status and request
    // lines.
    check(parse(400, "Bad Request", JSON, "{\"error\":{\"code\":400,\"message\":}}"),
        "400 Bad Request" + REQUEST, null);
  }

  @Test(expected = NullPointerException.class)
  public void nullFactoryFails() throws IOException {
    // The factory is required even for an empty body.
    ErrorResponse.parseError(null, response(404, "Not Found", JSON, ""));
  }
}
