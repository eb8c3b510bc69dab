/*
 * Checks MainActivity's network, script, store and download paths against a local HttpServer. Its
 * single handler records every request in seen and answers from pages. A test shapes the answers
 * by filling pages before the call, and reads what arrived from seen. Results reach the engine
 * asynchronously, so tests wait with EngineLog.await rather than reading lines at once. The store
 * test changes GooglePlayIap's static owned set and must restore it.
 */
package com.ralvetix.FLM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import billing.GooglePlayIap;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 8, 9 and 10 against a server on 127.0.0.1 that each test starts and stops. */
@RunWith(RobolectricTestRunner.class)
public class NetTest {
  private HttpServer server;
  private String base;
  private final Map<String, byte[]> pages = new HashMap<>();
  /**
   * Thread-safe because the handler adds entries on the server's thread while the test reads them.
   */
  private final List<String> seen = new CopyOnWriteArrayList<>();

  @Before
  public void startServer() throws Exception {
    // Port 0 lets the system choose a free port; base is built from the one it chose.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      byte[] in = ex.getRequestBody().readAllBytes();
      String method = ex.getRequestMethod();
      // X-Key is recorded as null when the header is absent, and the body as empty text when there
      // is none, so a plain GET gives "GET null ".
      seen.add(method + " " + ex.getRequestHeaders().getFirst("X-Key") + " " + new String(in));
      // A POST is echoed with 201; a GET answers the page, or 404.
      byte[] out = method.equals("POST") ? in : pages.get(ex.getRequestURI().getPath());
      // A length of -1 sends no body, which is what a 404 gets; echoing "yo" with 201 sends length
      // 2.
      ex.sendResponseHeaders(out == null ? 404 : method.equals("POST") ? 201 : 200,
          out == null ? -1 : out.length);
      if (out != null) {
        ex.getResponseBody().write(out);
      }
      ex.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    pages.put("/page", "hi".getBytes(StandardCharsets.UTF_8));
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  private static MainActivity start() {
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /**
   * Takes names and contents in alternating pairs; an odd count throws on the missing content.
   */
  private static byte[] zip(String... namesAndTexts) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      for (int i = 0; i < namesAndTexts.length; i += 2) {
        zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
        zip.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    return bytes.toByteArray();
  }

  @Test
  public void networkRequestsReachServerAndAnswersReachEngine() throws Exception {
    MainActivity activity = start();
    EngineLog log = EngineLog.start();
    activity.CPPmakeNetworkRequest(1, "GET", base + "/page", new String[0], new String[0], 0, null);
    // The body "hi" is shown as its bytes in hex, 68 and 69.
    assertTrue(log.await("requestFinished(1, 200, [68 69])"));
    activity.CPPmakeNetworkRequest(2, "POST", base + "/post", new String[] {"X-Key"},
        new String[] {"v"}, 1, "yo".getBytes(StandardCharsets.UTF_8));
    assertTrue(log.await("requestFinished(2, 201, [79 6f])"));
    assertEquals(List.of("GET null ", "POST v yo"), seen);

    // Binding to port 0 and closing at once yields a port with no listener, so request 3 fails to
    // connect and reports -1 and no body.
    ServerSocket socket = new ServerSocket(0, 1, server.getAddress().getAddress());
    String dead = "http://127.0.0.1:" + socket.getLocalPort() + "/";
    socket.close();
    activity.CPPmakeNetworkRequest(3, "GET", dead, new String[0], new String[0], 0, null);
    assertTrue(log.await("requestFinished(3, -1, null)"));
  }

  @Test
  public void scriptPageTextReachesEngineAndAMissingPageGivesEmptyText() {
    MainActivity activity = start();
    EngineLog log = EngineLog.start();
    activity.CPPreadILScriptString("news", 2, base + "/page");
    assertTrue(log.await("readILScriptStringFinished(\"news\", 2, \"hi\")"));
    activity.CPPreadILScriptString("news", 3, base + "/missing");
    // A 404 page reaches the engine as empty text rather than as an error.
    assertTrue(log.await("readILScriptStringFinished(\"news\", 3, \"\")"));
  }

  @Test
  public void storeReportsOnlyWhatATestMarkedOwnedAndPurchaseAnswersUnpaid() {
    // Set before the activity starts so the store query at startup reports bass; the finally block
    // resets it because the set is static and outlives this test.
    GooglePlayIap.setOwned("bass", true);
    try {
      EngineLog log = EngineLog.start();
      MainActivity activity = start();
      assertTrue(log.await("setProductStoreLicense(\"bass\", true)"));
      activity.CPPpurchase("drums");
      // The purchase answers at once, and drums stays not owned.
      assertTrue(log.await("setProductStoreLicense(\"drums\", false)"));
      EngineLog after = EngineLog.start();
      // Request code 101 makes the store query owned products again, which reports bass again and
      // still not drums.
      activity.onActivityResult(101, MainActivity.RESULT_OK, null);
      assertTrue(after.await("setProductStoreLicense(\"bass\", true)"));
      assertFalse(log.lines().contains("setProductStoreLicense(\"drums\", true)"));
    } finally {
      GooglePlayIap.setOwned("bass", false);
    }
  }

  @Test
  public void downloadUnzipsIntoOnlineContentWithProgress() throws Exception {
    pages.put("/pack.zip", zip("a.txt", "A", "sub/b.txt", "B"));
    MainActivity activity = start();
    EngineLog log = EngineLog.start();
    activity.CPPdownloadAndUnzipTo(base + "/pack.zip", "pack1", "Pack", 3);
    File dir = new File(activity.onlineContentDir, "Pack");
    // Logged once the unzip completes; by then both files must exist.
    assertTrue(log.await("listFilesForDir(\"" + dir + "\", true)"));
    assertEquals("A", new String(Files.readAllBytes(new File(dir, "a.txt").toPath())));
    assertEquals("B", new String(Files.readAllBytes(new File(dir, "sub/b.txt").toPath())));
    List<String> lines = log.lines();
    // Full progress, 1, was already reported before the listing.
    assertTrue(lines.contains("setDownloadProgress(1, \"pack1\")"));
    // The stages reach the engine through the main looper, which may not have run them yet.
    assertTrue(log.await("setProductInstallStage(\"pack1\", 1)"));
    assertTrue(log.await("setProductInstallStage(\"pack1\", 2)"));
    // The temporary zip in the cache is deleted after unpacking.
    assertFalse(new File(activity.cacheDir, "FLM3TempZip_pack1").exists());
  }

  @Test
  public void failedDownloadOrEscapingZipEndsInShopErrorAndNoFolder() throws Exception {
    pages.put("/evil.zip", zip("ok.txt", "ok", "../evil.txt", "x"));
    MainActivity activity = start();
    EngineLog log = EngineLog.start();
    activity.CPPdownloadAndUnzipTo(base + "/gone.zip", "p404", "Gone", 1);
    // A 404 fails while downloading, stage 1, and no folder is made.
    assertTrue(log.await("shopError(\"p404\", 1)"));
    assertFalse(new File(activity.onlineContentDir, "Gone").exists());
    activity.CPPdownloadAndUnzipTo(base + "/evil.zip", "pevil", "Evil", 1);
    // "../evil.txt" leads outside Evil, so the unzip fails in stage 2; the folder is removed,
    // along with ok.txt, which was written before the bad entry.
    assertTrue(log.await("shopError(\"pevil\", 2)"));
    assertFalse(new File(activity.onlineContentDir, "Evil").exists());
    assertFalse(new File(activity.onlineContentDir, "evil.txt").exists());
  }
}
