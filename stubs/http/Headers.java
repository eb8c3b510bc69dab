// Replacement for the HTTP client library's header map: header name to value.
package http;

import java.util.LinkedHashMap;

public class Headers extends LinkedHashMap<String, String> {}
