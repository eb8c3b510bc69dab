package com.ralvetix.FLM;

import java.util.Map;

public class Network {
  public static void request(long request, String method, String url, Map<String, String> headers,
      byte[] writeBuffer) {}
}
