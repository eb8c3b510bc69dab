/*
 * Starts MainActivity the same way MainActivityTest does and lets the main looper run 300 ms of
 * queued and delayed work. It then prints the activity's state: engine initialization, the first
 * pending permission request, the main layout, the app folders, the device hash, the screen size
 * and the online store's name. It asserts nothing and only prints a readable trace of a start.
 */
package com.ralvetix.FLM;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralvetix.Beta.R;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, its host here: MainActivity created, started and resumed,
 * with the engine stand-in. Run it with `mvn -B test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  @Test
  public void start() {
    MainActivity a = MainActivityTest.start(null).get();
    // Advances the looper's clock so delayed posts from startup run before the state is read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    // peek reads the queue's head without removing it; the cast assumes the first entry is a
    // PermissionRequest.
    System.out.println("MainActivity started: initialized=" + a.initialized
        + ", storage request finished=" + ((PermissionRequest) a.pendingPermissionRequests.peek()).isFinished()
        + ", main layout set=" + (a.findViewById(R.id.glView) != null));
    for (String dir : new String[] {a.filesDir, a.cacheDir, a.onlineContentDir}) {
      System.out.println("  folder " + dir + " exists=" + new File(dir).isDirectory());
    }
    System.out.println("  machine hash " + a.machineGuidHash + ", screen " + a.screenSize.x + "x" + a.screenSize.y
        + ", store: " + (a.onlineContentService != null ? a.onlineContentService.getDisplayName() : "none"));
  }
}
