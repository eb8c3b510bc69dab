/*
 * Checks how MainActivity turns the engine's permission requests into Android ones and reports the
 * outcome through nativePermissionResult. Each test gets a fresh activity and plays the system's
 * part itself, either by calling onRequestPermissionsResult or by clicking the rationale dialog.
 */
package com.ralvetix.FLM;

import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionRequestTest {
  private final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
  /**
   * Initialised after the activity field, so it sees only lines from the test's own calls and none
   * from setup.
   */
  private final EngineLog log = EngineLog.start();

  private PermissionsRequest askMicrophone() {
    a.CPPrequestPermission("microphone");
    return asked();
  }

  private PermissionsRequest asked() {
    PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
    // Only RECORD_AUDIO may be asked for, whatever name the engine used.
    assertArrayEquals(new String[] {RECORD_AUDIO}, r.requestedPermissions);
    return r;
  }

  @Test
  public void grantReachesEngineAndHeldOrUnknownAnswersAtOnce() {
    assertTrue(a.initialized);
    assertFalse(a.CPPcheckPermission("microphone"));
    PermissionsRequest r = askMicrophone();
    // Nothing is reported until the system answers.
    assertFalse(log.lines().contains("nativePermissionResult(\"microphone\", true)"));
    shadowOf(a.getApplication()).grantPermissions(RECORD_AUDIO);
    a.onRequestPermissionsResult(1, r.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    assertTrue(log.await("nativePermissionResult(\"microphone\", true)"));
    assertTrue(a.CPPcheckPermission("microphone"));

    a.CPPrequestPermission("microphone");
    a.CPPrequestPermission("camera");
    // Neither call made a new request: the held microphone and the camera are both answered at
    // once.
    assertSame(r, shadowOf(a).getLastRequestedPermission());
    assertEquals(2, log.lines().stream().filter("nativePermissionResult(\"microphone\", true)"::equals).count());
    assertTrue(log.lines().contains("nativePermissionResult(\"camera\", true)"));
  }

  @Test
  public void denialReachesEngineAndRationaleAsksAgain() {
    PermissionsRequest r = askMicrophone();
    a.onRequestPermissionsResult(1, r.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
    assertTrue(log.await("nativePermissionResult(\"microphone\", false)"));

    shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(RECORD_AUDIO, true);
    a.CPPrequestPermission("microphone");
    // The rationale dialog is shown through the main looper, so the looper is run first.
    shadowOf(a.getMainLooper()).idle();
    assertSame(r, shadowOf(a).getLastRequestedPermission());
    AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(a.getString(com.ralvetix.Beta.R.string.microphone_permission_rationale),
        shadowOf(d).getMessage());
    d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
    shadowOf(a.getMainLooper()).idle();
    // The neutral button asks again with a new request.
    assertNotSame(r, asked());
  }
}
