/*
 * Tests MainActivity end to end under Robolectric, checking engine calls in the log and Android
 * effects through shadows. It covers startup and the device hash, importing a file from a view
 * intent or the picker, refusing an unsafe name, exporting to music, sharing, preferences, device
 * reports, tutorial playback, keys and back, and shutdown. FilesProvider serves the docs and media
 * authorities from one temp folder. start fixes the device ID before building the activity, so the
 * hashes can be predicted.
 */
package com.ralvetix.FLM;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.VideoView;

import com.ralvetix.Beta.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Fixed ANDROID_ID, so the machine hash can be recomputed in assertions.
   */
  static final String DEVICE_ID = "8f2c41d07a9be365";

  /** Stands in for the device's document and media providers: files in one folder. */
  public static class FilesProvider extends ContentProvider {
    /**
     * The folder behind both authorities, replaced by each providerFile call.
     */
    static File dir;
    /**
     * The display name every query returns, whatever the address.
     */
    static String displayName;
    /**
     * Values from the latest insert or update, so a test reads the final state of a save.
     */
    static ContentValues values;

    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
      // One row whatever the projection; only the display name column exists.
      MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
      cursor.addRow(new Object[] {displayName});
      return cursor;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      return ParcelFileDescriptor.open(
          new File(dir, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public Uri insert(Uri uri, ContentValues v) {
      values = v;
      // The new item's address ends in its display name, so the later open writes to dir/My Song.
      return Uri.withAppendedPath(uri, v.getAsString(MediaStore.Audio.Media.DISPLAY_NAME));
    }

    @Override public int update(Uri uri, ContentValues v, String s, String[] a) {
      values = v;
      return 1;
    }

    @Override public int delete(Uri uri, String s, String[] a) { return 0; }

    @Override public String getType(Uri uri) { return null; }
  }

  /**
   * ANDROID_ID is set before setup, which runs create, start and resume, so startup reads this
   * value.
   */
  static ActivityController<MainActivity> start(Intent intent) {
    Context app = RuntimeEnvironment.getApplication();
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  /**
   * Registers the same provider class under docs and under media, MediaStore's authority, and puts
   * the file in a fresh folder.
   */
  static File providerFile(String name, String text) throws Exception {
    FilesProvider.dir = Files.createTempDirectory("provider").toFile();
    Robolectric.setupContentProvider(FilesProvider.class, "docs");
    Robolectric.setupContentProvider(FilesProvider.class, "media");
    File file = new File(FilesProvider.dir, name);
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  @Test
  public void startMakesTheFoldersAndInitializesTheEngine() {
    EngineLog log = EngineLog.start();
    MainActivity a = start(null).get();
    assertTrue(a.initialized);
    assertTrue(new File(a.cacheDir).isDirectory());
    assertTrue(new File(a.onlineContentDir).isDirectory());
    assertTrue(a.findViewById(R.id.glView) instanceof ILGLSurfaceView);
    // The checksum is md5Hex of a fixed prefix followed by the hash.
    String hash = MainActivity.md5Hex(DEVICE_ID);
    assertEquals(hash, a.CPPgetMachineGUIDHash());
    assertEquals(MainActivity.md5Hex("flmandroid" + hash), a.CPPgetMachineGUIDHashChecksum());
    assertTrue(log.lines().contains("nativeSetFlavor(\"google\")"));
    // Checks only the start and end of the init line, since the values between them are not fixed
    // here.
    assertTrue(log.lines().stream().anyMatch(l -> l.startsWith("nativeInit(44100, 512, \"" + a.filesDir
        + "\", \"" + a.externalFilesDir + "\", \"" + a.cacheDir + "\", null, ")
        && l.endsWith(", \"" + hash + "\", \"" + a.machineGuidHashChecksum + "\")")));
    assertTrue(log.lines().contains("nativeUIThreadIdle()"));
    assertTrue(log.lines().contains("nativeResume(true)"));
  }

  @Test
  public void importsTheFileItWasOpenedWithAndFromThePicker() throws Exception {
    providerFile("song.flm", "notes");
    FilesProvider.displayName = "song.flm";
    EngineLog log = EngineLog.start();
    // Opened with a view intent, as when a file is chosen in another app.
    MainActivity a = start(new Intent(Intent.ACTION_VIEW, Uri.parse("content://docs/song.flm"))).get();
    // The import copies the file into cacheDir under the provider's display name, then loads that
    // copy.
    assertTrue(log.lines().contains("nativeLoadWithFile(\"" + a.cacheDir + "/song.flm\")"));
    assertEquals("notes", new String(Files.readAllBytes(new File(a.cacheDir, "song.flm").toPath())));

    assertTrue(a.CPPopenDocPicker());
    Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    // Removing the copy shows that the picker result creates it again.
    new File(a.cacheDir, "song.flm").delete();
    // Delivers the picker's result directly, with request code 2.
    a.onActivityResult(2, MainActivity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/song.flm")));
    assertTrue(new File(a.cacheDir, "song.flm").exists());
  }

  @Test
  public void refusesANameThatLeavesTheCacheFolder() throws Exception {
    providerFile("up", "x");
    // A name of .. would point out of the cache folder.
    FilesProvider.displayName = "..";
    EngineLog log = EngineLog.start();
    MainActivity a = start(new Intent(Intent.ACTION_VIEW, Uri.parse("content://docs/up"))).get();
    // Refused: the import returns false, logs the error and never loads.
    assertFalse(a.importFromUri(Uri.parse("content://docs/up")));
    assertTrue(log.lines().contains("nativeLogE(\"D&D\", \"Failed to import file\")"));
    assertFalse(log.lines().stream().anyMatch(l -> l.startsWith("nativeLoadWithFile")));
  }

  @Test
  public void exportsARenderToMusic() throws Exception {
    File render = providerFile("render.tmp", "mp3 data");
    MainActivity a = start(null).get();
    // Inserts into MediaStore under the title, which FilesProvider turns into dir/My Song, then
    // copies the render there.
    assertTrue(a.CPPsaveToMusic(render.getPath(), "My Song", "mp3"));
    assertEquals("mp3 data", new String(Files.readAllBytes(new File(FilesProvider.dir, "My Song").toPath())));
    // IS_PENDING is 0 in the last values written, so the item was released at the end.
    assertEquals(0, (int) FilesProvider.values.getAsInteger(MediaStore.Audio.Media.IS_PENDING));
  }

  @Test
  public void sharesAFileThroughTheFileProvider() throws Exception {
    MainActivity a = start(null).get();
    File song = new File(a.cacheDir, "song.flm");
    Files.write(song.toPath(), new byte[] {1});
    // Shares through a chooser wrapping a send intent whose stream address comes from the app's
    // file provider.
    a.CPPsendTo("", song.getPath());
    Intent chooser = shadowOf(a).getNextStartedActivity();
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("com.ralvetix.FLM.fileprovider", uri.getAuthority());
    assertEquals(a.getString(R.string.share_added_message), send.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void keepsSettings() {
    MainActivity a = start(null).get();
    assertTrue(a.CPPwritePrefs("theme", "dark"));
    assertEquals("dark", a.CPPreadPrefs("theme"));
    a.CPPresetPrefs();
    // Reset clears the key, so reading it gives null.
    assertNull(a.CPPreadPrefs("theme"));
  }

  @Test
  public void reportsTheDevice() {
    MainActivity a = start(null).get();
    ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
    // 4 GiB total against 6 GiB advertised, with 1 GiB free.
    info.totalMem = 4L << 30;
    info.advertisedMem = 6L << 30;
    info.availMem = 1L << 30;
    shadowOf((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
    // The advertised size is reported, not totalMem.
    assertEquals(6L << 30, a.CPPgetAdvertisedRam());
    assertEquals(1L << 30, a.CPPgetAvailableRam());
    // With these numbers the memory info is flagged as inaccurate.
    assertEquals(1, a.CPPisMemoryInfoInaccurate());
    long used = a.CPPgetCurrentApp();
    // The app's use is positive and within the JVM's current heap.
    assertTrue(used > 0 && used <= Runtime.getRuntime().totalMemory());
    assertEquals(Locale.getDefault().getLanguage(), a.CPPgetLocaleLanguageCode());

    ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    // A connected mobile network counts when the flag is false but not when it is true.
    assertTrue(a.CPPisNetworkAvailable(false));
    assertFalse(a.CPPisNetworkAvailable(true));
  }

  @Test
  public void playsTheTutorialAndBackReturnsToTheApp() {
    EngineLog log = EngineLog.start();
    ActivityController<MainActivity> c = start(null);
    MainActivity a = c.get();
    // Stops engine audio, extracts the video into the cache and plays it from there.
    a.CPPPlayTutorialVideo();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(log.lines().contains("nativeStopAudio()"));
    assertTrue(log.lines().contains("nativeExtractTutorialVideoFileFromOBB(\"" + a.cacheDir + "/vid.mp4\")"));
    VideoView video = a.findViewById(R.id.videoView);
    assertEquals(a.cacheDir + "/vid.mp4", shadowOf(video).getVideoPath());
    video.seekTo(1500);
    c.pause();
    // Moved after the pause to show that resume restores the position saved at pause.
    video.seekTo(0);
    c.resume();
    assertEquals(1500, video.getCurrentPosition());
    assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
    // The engine resumes with false while the video is showing.
    assertTrue(log.lines().contains("nativeResume(false)"));

    // Back leaves the video, restarts audio and brings back the GL view.
    a.onBackPressed();
    assertTrue(log.lines().contains("nativeStartAudio()"));
    assertNotNull(a.findViewById(R.id.glView));
  }

  @Test
  public void opensAddressesAndPassesKeysBackAndQuit() {
    EngineLog log = EngineLog.start();
    MainActivity a = start(null).get();
    a.CPPopenURL("https://example.com/help");
    assertEquals(Uri.parse("https://example.com/help"), shadowOf(a).getNextStartedActivity().getData());
    // Back on the main screen asks the engine for its quit dialog.
    a.onBackPressed();
    assertTrue(log.lines().contains("nativeShowQuitDialog()"));
    // Key A with scan code 30; the engine gets the scan code and character 97.
    a.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, 0, 0, 30));
    assertTrue(log.lines().contains("nativeKeyPress(30, 97, true)"));
    a.CPPQuit();
    // Quit finishes the activity.
    assertTrue(a.isFinishing());
  }

  @Test
  public void shutdownStopsTheEngineAndClearsTheCache() throws Exception {
    EngineLog log = EngineLog.start();
    ActivityController<MainActivity> c = start(null);
    MainActivity a = c.get();
    File cached = new File(a.cacheDir, "temp.wav");
    Files.write(cached.toPath(), new byte[] {1});
    // A full shutdown ends the engine and empties the cache folder.
    c.pause().stop().destroy();
    assertTrue(log.lines().contains("nativeDone()"));
    assertFalse(cached.exists());
    assertArrayEquals(new String[0], new File(a.cacheDir).list());

    // Without shared storage the start stops at its error dialog.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
    c = start(null);
    assertFalse(c.get().initialized);
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    c.pause().stop();
    // The framework clears mCalled before onDestroy and fails unless Activity's onDestroy sets it.
    ReflectionHelpers.setField(c.get(), "mCalled", false);
    c.destroy();
    // True shows onDestroy reached Activity's onDestroy even though the engine never started.
    assertTrue((boolean) ReflectionHelpers.getField(c.get(), "mCalled"));
  }
}
