/*
 * Reads the engine call log named by the FLM_ENGINE_LOG variable from a byte mark taken at start,
 * so each reader sees only the calls made since then. await polls that view while running the main
 * looper.
 */
package com.ralvetix.FLM;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Reads what reached the engine stand-in: the lines it appends to $FLM_ENGINE_LOG. */
public final class EngineLog {
  private static final Path FILE = Paths.get(System.getenv("FLM_ENGINE_LOG"));
  /**
   * Byte offset of the log's end when start ran, or 0 when the file did not exist yet.
   */
  private final long mark;

  private EngineLog(long mark) {
    this.mark = mark;
  }

  /** Starts reading at the log's current end. */
  public static EngineLog start() {
    try {
      return new EngineLog(Files.exists(FILE) ? Files.size(FILE) : 0);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /** Lines written since start(). */
  public List<String> lines() {
    try {
      if (!Files.exists(FILE)) {
        return new ArrayList<>();
      }
      byte[] all = Files.readAllBytes(FILE);
      // Decodes only the bytes after the mark; e.g. a 30-byte log marked at 20 yields its last 10
      // bytes.
      String text = new String(all, (int) mark, all.length - (int) mark, StandardCharsets.UTF_8);
      // split drops trailing empty strings, so a final newline adds no empty line; empty text
      // gives an empty list rather than one empty line.
      return text.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(text.split("\n")));
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /** Waits up to five seconds, running the main looper, until a line equal to `line` shows. */
  public boolean await(String line) {
    long end = System.currentTimeMillis() + 5000;
    while (System.currentTimeMillis() < end) {
      // Running the main looper lets posted work happen while other threads append to the log.
      shadowOf(Looper.getMainLooper()).idle();
      if (lines().contains(line)) {
        return true;
      }
      try {
        // Polls every 20 ms; an interruption ends the wait with false.
        Thread.sleep(20);
      } catch (InterruptedException e) {
        return false;
      }
    }
    return false;
  }
}
