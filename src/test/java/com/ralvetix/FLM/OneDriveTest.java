/*
 * Runs MainActivity's OneDrive calls against a local GraphService, whose root reaches the app
 * through the graph.serviceRoot system property, set before each activity is built and cleared
 * afterwards. Tests sign in, then create, list, download, replace and delete files, checking ids
 * and parent links. Failing calls give null or false and add entries to the log errors. Before a
 * call whose errors they count, the tests call CPPOneDriveGetLogErrors once and ignore its answer.
 */
package com.ralvetix.FLM;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvetix.FLM.Cloud.OneDriveFile;
import graphservice.GraphService;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OneDriveTest {
  private GraphService graph;
  private MainActivity app;

  @Before
  public void start() throws Exception {
    graph = GraphService.start(0);
    System.setProperty("graph.serviceRoot", graph.root());
    app = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @After
  public void stop() {
    System.clearProperty("graph.serviceRoot");
    graph.stop();
  }

  private String local(String name, String text) throws Exception {
    File file = new File(app.getCacheDir(), name);
    // With null text no file is made: the path names a target that a download will create.
    if (text != null) Files.write(file.toPath(), text.getBytes(UTF_8));
    return file.getPath();
  }

  private static OneDriveFile find(OneDriveFile[] files, String name) {
    // First file with that name, or null; the check that a deleted file is gone relies on the
    // null.
    for (OneDriveFile file : files) if (file.name.equals(name)) return file;
    return null;
  }

  private static String email(MainActivity app) throws Exception {
    // The email arrives after sign-in returns, so this polls every 100 ms for up to 50 tries,
    // about five seconds, then returns whatever it has, possibly empty.
    for (int i = 0; i < 50 && app.CPPOneDriveGetEmail().isEmpty(); i++) Thread.sleep(100);
    return app.CPPOneDriveGetEmail();
  }

  @Test
  public void signInThenWorkWithFilesThenSignOut() throws Exception {
    assertFalse(app.CPPOneDriveIsSignedIn());
    // Signed out, listing gives null and logs exactly one error.
    assertNull(app.CPPOneDriveGetFiles(null));
    assertEquals(1, app.CPPOneDriveGetLogErrors().length);

    app.CPPOneDriveSignIn();
    assertTrue(app.CPPOneDriveIsSignedIn());
    assertEquals(GraphService.MAIL, email(app));

    // Listing with null gives every file, so the app folder is found among them; it has no parent.
    OneDriveFile root = find(app.CPPOneDriveGetFiles(null), GraphService.APP_FOLDER);
    assertNull(root.parentId);
    OneDriveFile songs = app.CPPOneDriveCreateDir("Songs", root.id);
    assertTrue(songs.isFolder);
    OneDriveFile song = app.CPPOneDriveCreateFile("My Song.flm", songs.id, local("a", "first"));
    app.CPPOneDriveCreateFile("Other.flm", songs.id, local("b", "second"));

    OneDriveFile[] all = app.CPPOneDriveGetFiles(null);
    // The app folder, Songs and the two song files.
    assertEquals(4, all.length);
    assertEquals(root.id, find(all, "Songs").parentId);
    assertEquals(song.id, find(all, "My Song.flm").id);
    assertEquals(songs.id, find(all, "My Song.flm").parentId);
    assertFalse(find(all, "Other.flm").isFolder);
    OneDriveFile[] inSongs = app.CPPOneDriveGetFiles(songs.id);
    assertEquals(2, inSongs.length);
    assertEquals(songs.id, find(inSongs, "Other.flm").parentId);

    String copy = local("copy", null);
    assertTrue(app.CPPOneDriveDownloadFile(copy, song.id));
    assertEquals("first", new String(Files.readAllBytes(new File(copy).toPath()), UTF_8));
    // Replacing the content keeps the item's id.
    assertEquals(song.id, app.CPPOneDriveUpdateFile(song.id, local("c", "replaced")).id);
    assertTrue(app.CPPOneDriveDownloadFile(copy, song.id));
    assertEquals("replaced", new String(Files.readAllBytes(new File(copy).toPath()), UTF_8));

    assertTrue(app.CPPOneDriveDelete(song.id, false));
    inSongs = app.CPPOneDriveGetFiles(songs.id);
    assertEquals(1, inSongs.length);
    assertNull(find(inSongs, "My Song.flm"));

    app.CPPOneDriveSignOut();
    assertFalse(app.CPPOneDriveIsSignedIn());
    assertNull(app.CPPOneDriveGetFiles(songs.id));
  }

  @Test
  public void silentSignInKeepsTheAccountOfAnEarlierStartUntilSignOut() throws Exception {
    app.CPPOneDriveSignIn();
    MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
    // A new activity starts signed out even though the account is kept.
    assertFalse(next.CPPOneDriveIsSignedIn());
    next.CPPOneDriveSilentSignIn();
    assertTrue(next.CPPOneDriveIsSignedIn());
    assertEquals(GraphService.MAIL, email(next));

    next.CPPOneDriveSignOut();
    app.CPPOneDriveSignOut();
    // Read and ignored, so the count below holds only the failed silent sign-in.
    next.CPPOneDriveGetLogErrors();
    next.CPPOneDriveSilentSignIn();
    assertFalse(next.CPPOneDriveIsSignedIn());
    assertEquals(1, next.CPPOneDriveGetLogErrors().length);
  }

  @Test
  public void serviceErrorsAreLoggedAndGiveNoResult() throws Exception {
    app.CPPOneDriveSignIn();
    // Read and ignored, so the count below holds only the three failing calls.
    app.CPPOneDriveGetLogErrors();
    assertNull(app.CPPOneDriveCreateDir("Songs", "missing"));
    assertFalse(app.CPPOneDriveDownloadFile(local("copy", null), "missing"));
    assertNull(app.CPPOneDriveGetFiles("missing"));
    assertEquals(3, app.CPPOneDriveGetLogErrors().length);
    // These failures count as log errors only, never as user errors.
    assertEquals(0, app.CPPOneDriveGetUserErrors().length);
  }
}
