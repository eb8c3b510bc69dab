/*
 * Exercises MainActivity's engine-facing UI under Robolectric: audio track start and stop,
 * restarts on output device changes, surface pause and touches, and the keyboard alert. Each is
 * checked through the engine calls logged after setup. JUnit makes a new instance per test, so
 * every test gets a freshly set up activity and a log mark taken after startup.
 */
package com.ralvetix.FLM;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import com.ralvetix.Beta.R;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EngineUiTest {
  private final ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
  private final MainActivity a = c.get();
  /**
   * Taken after setup, so startup calls are not counted.
   */
  private final EngineLog log = EngineLog.start();

  private long keyPresses() {
    // Each press and each release is a separate nativeKeyPress line.
    return log.lines().stream().filter(l -> l.startsWith("nativeKeyPress(")).count();
  }

  @Test
  public void audioTrackPlaysEnginePeriodsAndStops() {
    // Stops any renderer started during setup, so each round begins from a stopped state.
    a.CPPstopAudioTrackAudio();
    AtomicInteger written = new AtomicInteger();
    // Records the size of the latest write to any AudioTrack.
    ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.set(data.length));
    for (int i = 0; i < 2; i++) {
      written.set(0);
      EngineLog run = EngineLog.start();
      // Each round runs start then stop, so the second round shows the renderer starts again after
      // a stop.
      a.CPPstartAudioTrackAudio(44100, 256, 4);
      // Waits until the render thread has asked the engine for a period of 256 frames.
      assertTrue(run.await("nativeRenderAudio(256)"));
      AudioTrack track = a.audioTrackRenderer.track;
      assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
      assertEquals(44100, track.getSampleRate());
      Thread thread = a.audioTrackRenderer.thread;
      a.CPPstopAudioTrackAudio();
      // stop joins the thread, so it is already dead here.
      assertFalse(thread.isAlive());
      assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
      // 256 frames × 4 bytes = 1024, so each write is exactly one period buffer.
      assertEquals(256 * 4, written.get());
    }
  }

  @Test
  public void outputDeviceRestartsAudio() {
    ShadowAudioManager am = shadowOf(a.getSystemService(AudioManager.class));
    AudioDeviceInfo mic = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_USB_DEVICE).build();
    am.addInputDevice(mic, true);
    // The added input device is not a sink, so it restarts nothing.
    assertTrue(log.lines().isEmpty());
    AudioDeviceInfo phones = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build();
    ReflectionHelpers.setField(ReflectionHelpers.getField(phones, "mPort"), "mRole", 2); // sink
    // The restart here needs registered to be true already, from an earlier added call.
    am.addOutputDevice(phones, true);
    am.removeOutputDevice(phones, true);
    // One stop and start for the add and one for the remove.
    assertEquals("[nativeStopAudio(), nativeStartAudio(), nativeStopAudio(), nativeStartAudio()]", log.lines().toString());
  }

  @Test
  public void surfacePausesResumesAndTakesTouches() {
    View v = a.findViewById(R.id.glView);
    assertTrue(v instanceof ILGLSurfaceView);
    c.pause().resume();
    // Resume may reach the engine after a post, so the test waits for it.
    assertTrue(log.await("nativeResume(true)"));
    v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
    // ACTION_DOWN is action 0, and its single pointer has id 0 at 10, 20.
    assertTrue(log.lines().contains("nativeTouch(0, 0, 10, 20)"));
  }

  private AlertDialog keyboard(String text, int button) {
    // The pattern admits only lowercase letters; running the looper lets the alert appear.
    a.CPPshowKeyboardAlert("OK", "Cancel", "[a-z]+", "Letters only");
    shadowOf(a.getMainLooper()).idle();
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    ((EditText) shadowOf(d).getView()).setText(text);
    d.getButton(button).performClick();
    shadowOf(a.getMainLooper()).idle();
    // After a rejected send this is the invalid-text alert, not the keyboard.
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  @Test
  public void keyboardSendsMatchingTextOnly() {
    keyboard("abc", AlertDialog.BUTTON_NEGATIVE);
    assertEquals(0, keyPresses());
    // ab1 fails the pattern, so the alert shows the invalid message and nothing is typed.
    assertEquals("Letters only", shadowOf(keyboard("ab1", AlertDialog.BUTTON_POSITIVE)).getMessage());
    assertEquals(0, keyPresses());
    keyboard("abc", AlertDialog.BUTTON_POSITIVE);
    // Three letters, each pressed and released, make six calls; c is character 99.
    assertEquals(6, keyPresses());
    assertTrue(log.lines().contains("nativeKeyPress(0, 99, false)"));
  }
}
