/*
 * Runs MainActivity's Google Drive calls against a local DriveService started per test, whose root
 * is set in the drive.rootUrl property. The tests cover sign-in, creating folders and files,
 * listing parents, downloading, updating, trashing, deleting and sign-out. They also check that
 * failures return null and leave a message in the error log.
 */
package com.ralvetix.FLM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.ralvetix.FLM.Cloud.GDriveFile;
import driveservice.DriveService;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleDriveTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private DriveService drive;

  @Before
  public void start() throws Exception {
    // A fresh service for each test, stopped after it.
    drive = DriveService.start(0);
    System.setProperty("drive.rootUrl", drive.root());
  }

  @After
  public void stop() {
    System.clearProperty("drive.rootUrl");
    drive.stop();
  }

  /**
   * Writes text to a new temp file and returns its path, the form the upload calls take.
   */
  private String file(String text) throws Exception {
    File f = tmp.newFile();
    Files.writeString(f.toPath(), text);
    return f.getPath();
  }

  /**
   * Answers the sign-in activity with RESULT_OK and the given account name.
   */
  private static void signIn(MainActivity a, String account) {
    a.CPPGDriveSignIn();
    Intent signIn = shadowOf(a).getNextStartedActivityForResult().intent;
    shadowOf(a).receiveResult(signIn, Activity.RESULT_OK,
        new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
  }

  /**
   * Maps each listed id to its parent, from the first page of the listing (null token).
   */
  private static Map<String, String> parents(MainActivity a) {
    Map<String, String> m = new HashMap<>();
    for (GDriveFile f : a.CPPGDriveGetFiles(null)) {
      m.put(f.id, f.parentId);
    }
    return m;
  }

  /**
   * Downloads into the cache as dl and returns the text, or null when the download reports
   * failure.
   */
  private static String download(MainActivity a, String id) throws Exception {
    String out = new File(a.getCacheDir(), "dl").getPath();
    return a.CPPGDriveDownloadFile(out, id) ? Files.readString(new File(out).toPath()) : null;
  }

  @Test
  public void signInThenCreateListDownloadUpdateDeleteAndSignOut() throws Exception {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertTrue(a.CPPGDriveAvailable());
    assertFalse(a.CPPGDriveIsSignedIn());
    // A result without an account name does not sign in.
    signIn(a, null);
    assertFalse(a.CPPGDriveIsSignedIn());
    signIn(a, "ann@example.com");
    assertTrue(a.CPPGDriveIsSignedIn());
    assertEquals("ann@example.com", a.CPPGDriveGetEmail());

    GDriveFile dir = a.CPPGDriveCreateDir("Songs", "root");
    GDriveFile song = a.CPPGDriveCreateFile("a.flm", dir.id, file("one"));
    GDriveFile other = a.CPPGDriveCreateFile("b.flm", dir.id, file("two"));
    assertTrue(dir.isFolder);
    assertFalse(song.isFolder);
    assertEquals("a.flm", song.name);
    Map<String, String> all = new HashMap<>();
    // Top-level items report root as their parent.
    all.put(dir.id, "root");
    all.put(song.id, dir.id);
    all.put(other.id, dir.id);
    assertEquals(all, parents(a));
    assertEquals("one", download(a, song.id));

    // An update keeps the file's id and replaces its content.
    assertEquals(song.id, a.CPPGDriveUpdateFile(song.id, file("three")).id);
    assertEquals("three", download(a, song.id));

    // Trash hides a file but keeps it; delete removes a folder and all in it.
    assertTrue(a.CPPGDriveDelete(other.id, true));
    all.remove(other.id);
    assertEquals(all, parents(a));
    // A trashed file still downloads by id.
    assertEquals("two", download(a, other.id));
    // false deletes outright and takes the folder's children with it, so the listing is empty.
    assertTrue(a.CPPGDriveDelete(dir.id, false));
    assertTrue(parents(a).isEmpty());
    assertNull(download(a, song.id));
    // The failed download left exactly one message in the error log.
    assertEquals(Arrays.asList("An error occurred while downloading a file from Google Drive"),
        Arrays.asList(a.CPPGDriveGetLogErrors()));

    a.CPPGDriveSignOut();
    assertFalse(a.CPPGDriveIsSignedIn());
    // Once signed out, listing returns null.
    assertNull(a.CPPGDriveGetFiles(null));
  }

  @Test
  public void unknownParentOrPageTokenFailsWithAMessage() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    signIn(a, "bob@example.com");
    // An unknown parent makes create return null.
    assertNull(a.CPPGDriveCreateDir("Songs", "nowhere"));
    assertNull(a.CPPGDriveGetFiles("not-a-token"));
    // Errors are kept in order, and the listing message names the bad token.
    assertEquals(Arrays.asList("An error occurred while creating a directory on Google Drive",
        "An error occurred while enumerating files (not-a-token)"),
        Arrays.asList(a.CPPGDriveGetLogErrors()));
  }
}
