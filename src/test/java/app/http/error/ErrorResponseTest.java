package app.http.error;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import http.Response;
import java.nio.charset.StandardCharsets;
import jsonimpl.DefaultJsonFactory;
import org.junit.Test;
import util.Separators;

public class ErrorResponseTest {
  private static final String JSON = "application/json; charset=UTF-8";

  private static ErrorResponse parse(int code, String status, String type, String body) {
    return ErrorResponse.parseError(new DefaultJsonFactory(),
        new Response(code, status, type, body.getBytes(StandardCharsets.UTF_8)));
  }

  private static void check(ErrorResponse e, String message, String content) {
    assertEquals(message, e.getMessage());
    assertEquals(content, e.getContent());
  }

  @Test
  public void errorStringOrObjectIsTheDetail() {
    check(parse(404, "Not Found", JSON, "{\"error\":\"no such file\"}"),
        "404 Not Found" + Separators.LINE + "no such file", "no such file");
    String error = "{\"code\":404,\"message\":\"File not found: x\"}";
    check(parse(404, "Not Found", JSON, "{\"skip\":[1,{\"error\":2}],\"error\":" + error + "}"),
        "404 Not Found" + Separators.LINE + error, error);
  }

  @Test
  public void otherBodiesAreReadAsText() {
    check(parse(500, "Internal Server Error", "text/plain", "disk full"),
        "500 Internal Server Error" + Separators.LINE + "disk full", "disk full");
  }

  @Test
  public void emptyBodyOrNoErrorKeyGivesTheStatusLineAlone() {
    check(parse(404, "Not Found", JSON, ""), "404 Not Found", null);
    check(parse(404, "Not Found", JSON, "{\"message\":\"x\"}"), "404 Not Found", null);
    check(parse(503, "Service Unavailable", "text/plain", ""), "503 Service Unavailable", null);
    check(parse(400, "Bad Request", JSON, "{\"error\":{\"code\":400,\"message\":}}"),
        "400 Bad Request", null);
  }

  @Test(expected = NullPointerException.class)
  public void nullFactoryFails() {
    ErrorResponse.parseError(null, new Response(404, "Not Found", JSON, new byte[0]));
  }
}
