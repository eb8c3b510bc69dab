/*
 * Runs a native engine behind a full-screen activity and serves as its bridge to the platform.
 * onCreate first asks for storage permission, and only when it is granted does initializeApp
 * resolve the storage directories, audio defaults, screen metrics and device hash and call
 * nativeInit. After that the native side calls the public CPP-prefixed methods for permissions,
 * cloud storage, preferences, network, MIDI, purchases and export, while the native-declared
 * methods carry results, MIDI bytes and idle ticks back. The initialized flag holds lifecycle
 * forwarding (pause, resume, done) until nativeInit has run. Started activities report back
 * through onActivityResult by request code: 1 for sign-in, 2 for the document picker, 101 and 102
 * for the purchase service.
 */
package com.ralvetix.FLM;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Point;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.core.content.FileProvider;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.ralvetix.Beta.R;
import com.ralvetix.FLM.Cloud.GDriveFile;
import com.ralvetix.FLM.Cloud.OneDriveFile;

import app.cloud.GoogleDriveClient;
import app.cloud.OneDriveClient;
import billing.ActivityBridge;
import billing.GooglePlayIap;
import billing.IapBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Implements the MIDI listener so device lists, incoming bytes and errors arrive here, and the
 * purchase callback so store progress, errors, ownership and finished downloads are passed to
 * native code.
 */
public class MainActivity extends Activity
    implements MidiDeviceManager.MidiDataListener, IapBase.IapCallback {

  static {
    // Both libraries load when the class is first initialised, before any native method below can
    // be bound; if either is missing, class loading fails with UnsatisfiedLinkError.
    System.loadLibrary("LAME");
    System.loadLibrary("FLM");
  }

  /**
   * Shared by every instance and bound to the main looper, so anything posted here runs on the UI
   * thread whatever thread posted it.
   */
  public static final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * Fixed once at class load; it controls both the sticky immersive flag and the focus handling in
   * showDialogImmersive.
   */
  public static boolean immersiveSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
  /**
   * Set in onDestroy; nothing in this class reads it.
   */
  public boolean destroyed;
  /**
   * Becomes true only as the last step of initializeApp, so it is false when permission was denied
   * or directory setup failed; onPause, onResume and onDestroy test it before calling native code.
   */
  public boolean initialized;
  /**
   * Reposts itself every 100 ms once initializeApp starts it; onDestroy removes it.
   */
  public Runnable idleRunnable;
  /**
   * True on API 30 and above, since the test is strictly greater than Q; API 29 is treated as
   * legacy storage.
   */
  public boolean scopedStorage;
  /**
   * True only from API 30 to 32, when a legacy user folder may still need to be handed to native
   * code for migration.
   */
  public boolean migrationNeeded;
  /**
   * Along with the three fields below, stays null until initializeApp runs; cacheDir and
   * onlineContentDir are both derived from filesDir and externalFilesDir.
   */
  public String filesDir;
  public String externalFilesDir;
  /**
   * Non-null after initializeApp only when a legacy folder still awaits migration; otherwise
   * nativeInit gets null.
   */
  public String userFilesDir;
  public String cacheDir;
  public String onlineContentDir;
  /**
   * MD5 hex of the device's secure ANDROID_ID, and below it the MD5 hex of a fixed prefix followed
   * by that hash; both are passed to nativeInit and returned to native code on request.
   */
  public String machineGuidHash;
  public String machineGuidHashChecksum;
  public AudioTrackRenderer audioTrackRenderer;
  public Point screenSize;

  /**
   * True between CPPPlayTutorialVideo and the back press that ends playback; it decides which
   * layout the lifecycle methods expect.
   */
  public boolean tutorialPlaying;
  /**
   * Playback position in milliseconds, saved in onPause and used to seek back in onResume.
   */
  public int tutorialPosition;

  /**
   * Null when Play services are missing, so every use checks for null first.
   */
  public GooglePlayIap onlineContentService;

  public ILKeyboard keyboard;

  public GoogleSignInClient signInClient;
  /**
   * Null until an interactive or silent sign-in succeeds, and reset to null on sign-out; every
   * Drive bridge method checks it.
   */
  public GoogleDriveClient driveService;

  public static final native void listFilesForDir(String path, boolean listDirectories);

  public static final native void nativeExtractTutorialVideoFileFromOBB(String targetPath);

  public static final native void nativeSetFlavor(String flavor);

  /**
   * Called once from initializeApp with the audio sample rate and frames per buffer, the resolved
   * directories (userPath may be null), the real screen size, the dpi and both hashes.
   */
  public static final native void nativeInit(
      Context context,
      AssetManager assetMgr,
      double sampleRate,
      int bufferFrames,
      String path,
      String externalPath,
      String cachePath,
      String userPath,
      int window_width,
      int window_height,
      int dpi,
      String machineGuidHash,
      String machineGuidHashChecksum);

  public static final native void nativeStartAudio();

  public static final native void nativeStopAudio();

  public static final native void nativePause();

  /**
   * onResume passes false while the tutorial video is playing and true otherwise.
   */
  public static final native void nativeResume(boolean runOnAudioThread);

  public static final native void nativeDone();

  public static final native void nativeSetSupportedMIDIDrivers(String[] drivers);

  public static final native void nativeUIThreadIdle();

  public static final native void nativeMidiDevicesListComplete();

  public static final native void nativeMidiDeviceFound(
      String deviceName, boolean opened, int deviceID);

  public static final native void nativeClearMidiDevicesList();

  public static final native void nativeMidiIn(byte[] buffer, int offset, int len);

  public static final native void nativeLoadWithFile(String filename);

  public static final native boolean nativeKeyPress(int scanCode, int charCode, boolean down);

  public static final native void nativeLogE(String tag, String message);

  public static final native void readILScriptStringFinished(
      String key, int pageIndex, String data);

  public static final native void setDownloadProgress(float ratio, String id);

  public static final native void setProductStoreLicense(String id, boolean owned);

  public static final native void setProductInstallStage(String id, int stage);

  public static final native void shopError(String id, int stage);

  /**
   * Receives the same keyword the native side passed to CPPrequestPermission, along with whether
   * every mapped permission was granted.
   */
  public static final native void nativePermissionResult(
      String permissions, boolean allow);

  public static final native void nativeShowQuitDialog();

  /**
   * Concurrent queue of permission requests in the order they were started;
   * onRequestPermissionsResult only delivers results to its head.
   */
  public Queue<PermissionRequest> pendingPermissionRequests;

  public MidiDeviceManager midiManager;
  public AudioDeviceManager audioDeviceManager;

  /**
   * From KitKat on, IMMERSIVE_STICKY is added so a swipe brings the system bars back only briefly;
   * on older releases the bars are hidden without it.
   */
  public static int getSystemUiFlags(){
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
      | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
      | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_FULLSCREEN
      | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
      : View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
      | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
      | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
      | View.SYSTEM_UI_FLAG_FULLSCREEN;
  }

  /**
   * Produces 32 lowercase hex digits from the 16-byte digest; masking each byte to 0..255 gives
   * exactly two digits, so byte -1 becomes 255 and then "ff". A null message or any other
   * exception makes it return null.
   */
  public static String md5Hex(String message) {
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      byte[] hash = md.digest(message.getBytes("UTF-8"));
      StringBuilder sb = new StringBuilder(2 * hash.length);
      for (byte b : hash) {
        sb.append(String.format("%02x", b & 0xff));
      }
      return sb.toString();
    } catch (Exception ex) {
    }
    return null;
  }

  public static void showDialogImmersive(final Dialog dialog, Context c) {
    if (immersiveSupported) {
      // Show the dialog non-focusable, apply the immersive flags, then make it focusable again.
      dialog.getWindow().setFlags(
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
      dialog.show();
      // The flags go on the dialog's own decor view because each dialog window has its own system
      // UI visibility.
      dialog.getWindow().getDecorView().setSystemUiVisibility(getSystemUiFlags());
      dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }
    else {
      dialog.show();
    }
  }

  /**
   * Runs cat on /proc/mounts and keeps the mount point, which is the second space-separated field,
   * of each fuse mount under /storage outside /storage/emulated. For example, "/dev/fuse
   * /storage/X fuse rw" yields "/storage/X". A read failure is logged and returns whatever was
   * collected up to that point, which can be empty.
   */
  public final String[] findExternalSdCardsFromMounts() {
    List<String> mountPoints = new ArrayList<>();
    try {
      Runtime runtime = Runtime.getRuntime();
      Process proc =
          runtime.exec(new String[] {"cat", "/proc/mounts"});
      InputStream is = proc.getInputStream();
      InputStreamReader isr = new InputStreamReader(is);
      BufferedReader br = new BufferedReader(isr);
      String line;
      while ((line = br.readLine()) != null) {
        if (line.startsWith("/dev/fuse /storage")
            && !line.startsWith("/dev/fuse /storage/emulated")) {
            String[] fields = line.split(" ");
            if (fields.length >= 2) {
              mountPoints.add(fields[1]);
            }
        }
      }
      br.close();
    } catch (Exception e) {
      Log.e("ERROR",
          "getExternalSDCardDirectoriesFallback() : "
              + "/proc/mounts could not be read");
    }
    return mountPoints.toArray(
        new String[mountPoints.size()]);
  }

  /**
   * Defaults to the folder under primary external storage; the first external card that already
   * holds the folder in the app-specific path wins instead, and the loop stops there.
   */
  public String findUserFilesDir() {
    String[] externalSDCards = getExternalStorageDirs();
    String returnPath =
        Environment.getExternalStorageDirectory().toString()
        + "/FLM Beta User Files";
    for (int i = 0; i < externalSDCards.length; i++) {
      String searchPath = externalSDCards[i] +
          "/Android/data/com.ralvetix.Beta/"
          + "files/FLM Beta User Files";
      File testFile = new File(searchPath);
      if (testFile.exists() && testFile.isDirectory()) {
        returnPath = searchPath;
        break;
      }
    }
    return returnPath;
  }

  /**
   * Maps a keyword to platform permissions and returns true only if every one is granted. For
   * Bluetooth scanning, fine location is needed before Android 12 and the scan and connect
   * permissions from then on. An unknown keyword maps to no permissions and so returns true.
   */
  public boolean CPPcheckPermission(String permission) {
    List<String> permissions = new ArrayList<>();
    if (permission.equals("disk")) {
      permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
    }
    else if (permission.equals("bluetooth")) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
      }
      else {
        permissions.add(Manifest.permission.BLUETOOTH_SCAN);
        permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
      }
    }
    else if (permission.equals("microphone")) {
      permissions.add(Manifest.permission.RECORD_AUDIO);
    }
    for (String s : permissions) {
      if (checkCallingOrSelfPermission(s) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }

  /**
   * Runs on the UI thread and reports back asynchronously through nativePermissionResult with the
   * original keyword. A keyword with no mapping is reported as allowed straight away, and no
   * request is queued.
   */
  public void CPPrequestPermission(final String permission) {
    runOnUiThread(new Runnable() {
        @Override
        public void run() {
          final List<String> permissions = new ArrayList<>();
          final Map<String, String> rationales = new HashMap<>();
          if (permission.equals("disk")) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            rationales.put(Manifest.permission.READ_EXTERNAL_STORAGE,
                getString(R.string.storage_permission_rationale));
          }
          else if (permission.equals("bluetooth")) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
              permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
              rationales.put(Manifest.permission.ACCESS_FINE_LOCATION,
                  getString(R.string.location_permission_rationale));
            }
            else {
              permissions.add(Manifest.permission.BLUETOOTH_SCAN);
              rationales.put(Manifest.permission.BLUETOOTH_SCAN,
                  getString(R.string.bluetooth_scan_permission_rationale));
              permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
              rationales.put(Manifest.permission.BLUETOOTH_CONNECT,
                  getString(R.string.bluetooth_connect_permission_rationale));
            }
          }
          else if (permission.equals("microphone")) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
            rationales.put(Manifest.permission.RECORD_AUDIO,
                getString(R.string.microphone_permission_rationale));
          }
          else {
            nativePermissionResult(permission, true);
            return;
          }

          // Request code 1 is also used by the startup storage request; results are routed by
          // queue position, not by code.
          final PermissionRequest request =
              new PermissionRequest(
                  permissions, 1,
                  MainActivity.this);
          request.setListener(
              new PermissionRequest.Listener() {
                @Override
                public void onShowRationale(String rationale) {
                  // The rationale dialog asks again only when OK is pressed; dismissing it does
                  // not run onOk, so no result is reported in that case.
                  showAlert(getString(R.string.app_name), rationale, new Runnable() {
                      public void run() {
                        request.requestPermissions(true);
                      }
                    });
                }

                @Override
                public void onDenied() {
                  nativePermissionResult(permission, false);
                }

                @Override
                public void onGranted() {
                  nativePermissionResult(permission, true);
                }
              });
          request.setRationales(rationales);
          // Queued before start so that a result arriving from the system already finds the
          // request at the queue's head or behind it.
          pendingPermissionRequests.add(request);
          request.start();
        }
      });
  }

  // IapBase.IapCallback implementation.
  @Override
  public void onProgressState(final String productId, final int stage) {
    // Posted so that the native call runs on the main thread whatever thread the store reports
    // from; onError and onOwned do the same.
    MainActivity.mainHandler.post(new Runnable() {
        @Override
        public void run() {
          setProductInstallStage(productId, stage);
        }});
  }

  // IapBase.IapCallback implementation.
  @Override
  public void onError(final String productId, final int status) {
    MainActivity.mainHandler.post(new Runnable() {
        @Override
        public void run() {
          shopError(productId, status);
        }});
  }

  // IapBase.IapCallback implementation.
  @Override
  public void onProgress(String productId, float ratio) {
    // Unlike the posted callbacks, progress and completion are forwarded on whichever thread the
    // store uses.
    setDownloadProgress(ratio, productId);
  }

  // IapBase.IapCallback implementation.
  @Override
  public void onComplete(String path) {
    listFilesForDir(path, true);
  }

  // IapBase.IapCallback implementation.
  @Override
  public void onOwned(final String productId, final boolean owned) {
    MainActivity.mainHandler.post(new Runnable() {
        @Override
        public void run() {
          setProductStoreLicense(productId, owned);
        }});
  }

  // CPP service:
  public String[] CPPGDriveGetLogErrors() {
    // Returns null, not an empty array, while there is no Drive client, as does the user-error
    // variant below.
    return driveService == null ? null :
        driveService.drainMessages().toArray(new String[0]);
  }

  public String[] CPPGDriveGetUserErrors() {
    return driveService == null ? null :
        driveService.drainErrors().toArray(new String[0]);
  }

  public boolean CPPGDriveIsSignedIn() {
    // Checks the sign-in library's cached account, so it can report true before silent sign-in has
    // built driveService.
    return GoogleSignIn.getLastSignedInAccount(this) != null;
  }

  public boolean CPPGDriveAvailable() {
    return GoogleApiAvailability.getInstance()
        .isGooglePlayServicesAvailable(this)
        == ConnectionResult.SUCCESS;
  }

  /**
   * The result comes back to onActivityResult under request code 1, and handleSignInResult then
   * builds driveService. When an account is already cached this returns without building a client,
   * so silent sign-in is the path that creates it.
   */
  public void CPPGDriveSignIn() {
    // Only start sign in if not already signed in.
    if (GoogleSignIn.getLastSignedInAccount(this) != null) {
      return;
    }

    startActivityForResult(signInClient.getSignInIntent(), 1);
  }

  /**
   * Builds a Drive client from the cached account without any UI; with no cached account
   * driveService stays as it was.
   */
  public void CPPGDriveSilentSignIn() {
    GoogleSignInAccount account =
        GoogleSignIn.getLastSignedInAccount(this);
    if (account != null) {
        driveService = new GoogleDriveClient(this, account);
    }
  }

  public String CPPGDriveGetEmail() {
    GoogleSignInAccount account =
        GoogleSignIn.getLastSignedInAccount(this);
    if (account == null) {
      return null;
    }
    return account.getEmail();
  }

  public void CPPGDriveSignOut() {
    // driveService is cleared at once, without waiting for the sign-out task to finish.
    signInClient.signOut();
    driveService = null;
  }

  public GDriveFile[] CPPGDriveGetFiles(String path) {
    if (driveService == null) {
      return null;
    }
    // A null return from here and a missing client give the same null to native code.
    List<GDriveFile> files = driveService.listFiles(path);
    if (files == null) {
      return null;
    }
    return files.toArray(new GDriveFile[0]);
  }

  public boolean CPPGDriveDownloadFile(String localPath, String path) {
    if (driveService == null) {
      return false;
    }
    // Native code passes the local path first, but the client takes the remote path first.
    return driveService.downloadFile(path, localPath);
  }

  public GDriveFile CPPGDriveCreateDir(String name, String path) {
    return driveService == null ? null :
        driveService.createFolder(name, path);
  }

  public GDriveFile CPPGDriveCreateFile(
      String name, String path, String localPath) {
    return driveService == null ? null :
        driveService.uploadFile(name, path, localPath);
  }

  public GDriveFile CPPGDriveUpdateFile(String path, String localPath) {
    return driveService == null ? null :
        driveService.updateFile(path, localPath);
  }

  public boolean CPPGDriveDelete(String path, boolean dir) {
    return driveService == null ? false :
        driveService.trashFile(path, dir);
  }

  /**
   * Created in onCreate, so it is non-null for the life of the activity; the OneDrive bridge
   * methods below therefore call it without a null check.
   */
  public OneDriveClient oneDriveService;

  public boolean CPPOneDriveAvailable() {
    return true;
  }

  public String[] CPPOneDriveGetLogErrors() {
    return oneDriveService.drainMessages().toArray(new String[0]);
  }

  public String[] CPPOneDriveGetUserErrors() {
    return oneDriveService.drainErrors().toArray(new String[0]);
  }

  public boolean CPPOneDriveIsSignedIn() {
    return oneDriveService.isSignedIn();
  }

  public void CPPOneDriveSignIn() {
    oneDriveService.signIn();
  }

  public void CPPOneDriveSilentSignIn() {
    oneDriveService.refreshToken();
  }

  public String CPPOneDriveGetEmail() {
    return oneDriveService.getEmail();
  }

  public void CPPOneDriveSignOut() {
    oneDriveService.signOut();
  }

  public OneDriveFile[] CPPOneDriveGetFiles(String path) {
    List<OneDriveFile> files = oneDriveService.listFiles(path);
    if (files == null) {
      return null;
    }
    return files.toArray(new OneDriveFile[0]);
  }

  public boolean CPPOneDriveDownloadFile(String localPath, String path) {
    return oneDriveService.downloadFile(path, localPath);
  }

  public OneDriveFile CPPOneDriveCreateDir(String name, String path) {
    return oneDriveService.createFolder(name, path);
  }

  public OneDriveFile CPPOneDriveCreateFile(
      String name, String path, String localPath) {
    return oneDriveService.uploadFile(name, path, localPath);
  }

  public OneDriveFile CPPOneDriveUpdateFile(String path, String localPath) {
    return oneDriveService.updateFile(path, localPath);
  }

  public boolean CPPOneDriveDelete(String path, boolean dir) {
    return oneDriveService.deleteFile(path, dir);
  }

  // CPP service:
  public void CPPQuit() {
    // Calls the platform's default back handling directly, skipping this class's onBackPressed
    // override, which would otherwise show the native quit dialog again; the default handling
    // finishes the activity.
    super.onBackPressed();
  }

  // CPP service:
  public void CPPreadILScriptString(final String key, final int pageIndex, final String url)
  {
    // Passes the key, page index and URL to ILScriptReadTask and starts it with an empty argument
    // array; this method returns before the read completes.
    ILScriptReadTask task = new ILScriptReadTask(this);
    task.key = key;
    task.pageIndex = pageIndex;
    task.url = url;
    task.activity = this;
    task.execute(new String[0]);
  }

  // CPP service:
  public void CPPdownloadAndUnzipTo(
      String url, String id, String fileName, long versionCode) {
    if (onlineContentService == null)
      return;

    // For example, id "a1" and fileName "p.zip" give onlineContentDir/p.zip as the final path and
    // cacheDir/FLM3TempZip_a1 as the download location. With no purchase service the request is
    // silently ignored.
    String finalPath = onlineContentDir + '/' + fileName;
    String tempPath = cacheDir + "/FLM3TempZip_" + id;
    onlineContentService.startDownload(
        id, url, finalPath, tempPath, versionCode);
  }

  // CPP service:
  public long CPPgetAdvertisedRam() {
    ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
    ((ActivityManager)getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(memInfo);
    // Before API 34 the total memory visible to the kernel is returned instead;
    // CPPisMemoryInfoInaccurate signals which of the two was used.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? memInfo.totalMem : memInfo.advertisedMem;
  }

  // CPP service:
  public long CPPisMemoryInfoInaccurate() {
    // Bit 0 is always set, and bit 9 (512) is added below API 34, the same versions where total
    // memory stands in for advertised memory, so it returns 513 there and 1 otherwise.
    return (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? (1 << 9) : 0) | 1;
  }

  // CPP service:
  public long CPPgetAvailableRam() {
    ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
    ((ActivityManager)getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(memInfo);
    return memInfo.availMem;
  }

  // CPP service:
  public long CPPgetCurrentApp() {
    Runtime r = Runtime.getRuntime();
    // Counts only this VM's Java heap currently in use, which is allocated minus free, not native
    // allocations.
    return r.totalMemory() - r.freeMemory();
  }

  // CPP service:
  public void CPPpurchase(String key) {
      if(onlineContentService != null)
	  onlineContentService.launchPurchaseFlow(key);
  }

  // CPP service:
  public boolean CPPwritePrefs(String key, String value) {
      // Uses the activity's private preferences file, which also holds the
      // ScopedStorageMigrationComplete flag read in initializeApp; commit writes synchronously and
      // reports whether it succeeded.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      editor.putString(key, value);
      return editor.commit();
  }

  // CPP service:
  public String CPPreadPrefs(String key) {
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      return prefs.getString(key, null);
  }

  // CPP service:
  public void CPPresetPrefs() {
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      SharedPreferences.Editor editor = prefs.edit();
      // Clearing removes every key in that file, including the migration flag, so a later start
      // may offer the legacy folder for migration again.
      editor.clear();
      editor.commit();
  }

  // CPP service:
  public int CPPisInAppPurchaseLicensed(String key) {
      return 1; // Always reported as licensed; ownership is reported through onOwned.
  }

  // CPP service:
  public String CPPgetLocaleLanguageCode() {
      return Locale.getDefault().getLanguage();
  }

  // CPP service:
  public String CPPgetLocaleCountryCode() {
      return Locale.getDefault().getCountry();
  }

  // CPP service:
  public String CPPgetMachineGUIDHash() {
    return machineGuidHash;
  }

  // CPP service:
  public String CPPgetMachineGUIDHashChecksum() {
    return machineGuidHashChecksum;
  }

  // CPP service:
  public boolean CPPisNetworkAvailable(boolean wifiOnly) {
    // From Lollipop on, each network is looked up separately and a null info is skipped. Only
    // Wi-Fi and mobile connections count, so a device on Ethernet alone reports false. With
    // wifiOnly set, a connected mobile network is ignored. No networks at all returns false at
    // once.
    ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo[] info;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      android.net.Network[] networks = cm.getAllNetworks();
      info = new NetworkInfo[networks.length];
      for (int i = 0; i < networks.length; ++i)
        info[i] = cm.getNetworkInfo(networks[i]);
    }
    else
      info = cm.getAllNetworkInfo();
    if(info.length == 0)
      return false;
    boolean connected_WIFI = false;
    boolean connected_MOBILE = false;

    for(NetworkInfo netInfo : info) {
      if(netInfo != null) {
        if (netInfo.getType() == ConnectivityManager.TYPE_WIFI)
          connected_WIFI |= netInfo.isConnected();
        if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE)
          connected_MOBILE |= netInfo.isConnected();
      }
    }
    return wifiOnly ? connected_WIFI : connected_WIFI | connected_MOBILE;
  }

  // CPP service:
  public void CPPmakeNetworkRequest(
      final long request,
      final String method,
      final String url,
      final String[] headerKeys,
      final String[] headerValues,
      final int numHeaders,
      final byte[] writeBuffer){
    // Only the first numHeaders entries of each array are used; a repeated key keeps the later
    // value.
    Map<String, String> headers = new HashMap<>();
    for(int i = 0; i < numHeaders; i++){
      headers.put(headerKeys[i], headerValues[i]);
    }
    // The native request handle is passed through unchanged so the response can be matched to its
    // caller.
    Network.request(request, method, url, headers, writeBuffer);
  }

  // CPP service:
  public boolean CPPsetMIDIDriver(String name) {
    return midiManager.selectBackend(name);
  }

  // CPP service:
  public void CPPScanBLEMIDI(boolean scan) {
    // Stopping a scan is always allowed. Starting one needs API 23, the MIDI system feature, and a
    // Bluetooth adapter that is present and switched on; each failure shows a non-fatal error and
    // leaves scanning off.
    if (scan == false) {
      midiManager.setBluetoothScanEnabled(false);
      return;
    }
    // Check for bluetooth support (and that it's enabled).
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        && getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI)) {
      BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
      if (adapter == null || !adapter.isEnabled()) {
        showError(getString(R.string.app_name), getString(R.string.bluetooth_disabled));
        return;
      }

      if (midiManager.setBluetoothScanEnabled(true) == false) {
        showError(getString(R.string.app_name), getString(R.string.bluetooth_unknown_error));
      }
    }
    else {
      showError(getString(R.string.app_name), getString(R.string.bluetooth_compatibility_error));
    }
  }

  // CPP service:
  public void CPPcloseMIDIDevice(int deviceID) {
    // deviceID is a position in the manager's current device list, the same index onDevicesChanged
    // reports to native code, not the manager's own id; an index past the end is ignored.
    List<Integer> devices = midiManager.getDevices();
    if (deviceID >= devices.size()) {
      return;
    }

    Integer id = devices.get(deviceID);
    midiManager.disconnectDevice(id);
  }

  // CPP service:
  public boolean CPPopenMIDIDevice(int deviceID) {
    // Same index mapping as closing; an index past the end returns false without trying to
    // connect.
    List<Integer> devices = midiManager.getDevices();
    if (deviceID >= devices.size()) {
      return false;
    }
    Integer id = devices.get(deviceID);
    return midiManager.connectDevice(id);
  }

  public void CPPshowKeyboardAlert(final String sendLabel, final String closeLabel, final String regExp, final String invalidAlert) {
    // Posted because native code may call this off the UI thread, while the keyboard dialog has to
    // be shown on it.
    mainHandler.post(new Runnable() {
      public void run() {
        keyboard.showKeyboardAlert(sendLabel, closeLabel, regExp, invalidAlert);
      }
    });
  }

  public void CPPstartAudioTrackAudio(double sampleRate, int framesPerPeriod, int numPeriods) {
    // The renderer is null until initializeApp has run, so calls before that do nothing.
    if (audioTrackRenderer != null) {
      audioTrackRenderer.start(sampleRate, framesPerPeriod, numPeriods);
    }
  }

  public void CPPstopAudioTrackAudio() {
    if (audioTrackRenderer != null) {
      audioTrackRenderer.stop();
    }
  }

  /**
   * A size below 1 becomes 4096; importFromUri passes 0 to get that. Neither stream is closed
   * here. Any read or write exception returns false, and bytes written before it stay written.
   */
  public final boolean copyStream(OutputStream out, InputStream in, int _buffsize) {
    byte[] buffer = new byte[_buffsize < 1 ? 4096 : _buffsize];
    int len;
    try {
      while ((len = in.read(buffer)) != -1) {
        out.write(buffer, 0, len);
      }
    }
    catch (Exception ex) {
      return false;
    }
    return true;
  }

  public void CPPopenURL(String url) {
    openUrl(url);
  }

  public void CPPPlayTutorialVideo() {
    if (tutorialPlaying) {
      return;
    }
    // Set before posting, so a second call made before the post runs is already turned away.
    tutorialPlaying = true;
    mainHandler.post(new Runnable() {
      public void run() {
        // Stop the audio engine immediately.
        nativeStopAudio();

        // Extract the tutorial video file.
        String videoPath = cacheDir + "/vid.mp4";
        // Audio is stopped before the video file is written to cacheDir/vid.mp4, and the main
        // layout is then replaced by the video layout until onBackPressed puts it back.
        nativeExtractTutorialVideoFileFromOBB(videoPath);

        setContentView(R.layout.video);
        VideoView videoView = (VideoView)findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(MainActivity.this));
        videoView.setVideoPath(videoPath);
        videoView.requestFocus();
        videoView.start();
      }
    });
  }

  /**
   * The picked document comes back through onActivityResult under request code 2 and goes to
   * importFromUri; false means the picker is not available below KitKat.
   */
  public boolean CPPopenDocPicker() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      return false;
    }
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("*/*");
    startActivityForResult(intent, 2);
    return true;
  }

  public boolean CPPsaveToMusic(String path, String exportName, String exportType) {
    boolean result = false;
    try {
      // Before Android 10 the file is copied straight into the public Music folder as name.type,
      // overwriting a file of the same name.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        File exportFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        File destinationFile = new File(exportFolder.getPath() + "/" + exportName + '.' + exportType);
        File sourceFile = new File(path);
        FileOutputStream out = new FileOutputStream(destinationFile);
        FileInputStream in = new FileInputStream(sourceFile);
        result = copyStream(out, in, 2048);
        out.close();
        in.close();
      }
      else {
        ContentResolver resolver = getApplicationContext().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, exportName);
        if (exportType.equals("mp3")) {
          values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/mpeg");
        }
        else if (exportType.equals("flac")) {
          values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/flac");
        }
        else if (exportType.equals("wav")) {
          values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/x-wav");
        }
        // The entry is inserted as pending so other apps do not see a half-written file; after the
        // copy it is either published by clearing the flag or deleted when the copy failed. Types
        // other than mp3, flac and wav get no MIME type, and the display name has no extension
        // added.
        values.put(MediaStore.Audio.Media.IS_PENDING, 1);
        Uri collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        Uri uri = resolver.insert(collection, values);
        ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "w", null);
        FileDescriptor fd = pfd.getFileDescriptor();
        FileOutputStream out = new FileOutputStream(fd);
        FileInputStream in = new FileInputStream(path);
        result = copyStream(out, in, 2048);
        out.close();
        in.close();
        pfd.close();
        values.clear();
        values.put(MediaStore.Audio.Media.IS_PENDING, 0);
        if (result)
          resolver.update(uri, values, null, null);
        else
          resolver.delete(uri, null, null);
      }
    }
    catch (Exception ex) {
      Log.e("ERROR", "CPPsaveToMusic failed with exception:" + ex.getMessage());
    }
    return result;
  }

  public void CPPSetAnalyticsState(boolean enabled) {

  }

  /**
   * Deletes the children depth-first so each directory is empty when it is deleted; the directory
   * passed in is itself kept.
   */
  public void deleteRecursively(File fileOrDirectory) {
    File[] files = fileOrDirectory.listFiles();
    for (File child : files) {
        if (child.isDirectory())
            deleteRecursively(child);
        child.delete();
    }
  }

  public void onShutdown() {

  }

  public void clearCache() {
    try {
        // Runs only from onDestroy. If initializeApp never set cacheDir, new File(null) throws and
        // the exception is swallowed here.
        deleteRecursively(new File(cacheDir));
    } catch (Exception ex) {}
  }

  public void handleSignInResult(Intent result) {
    GoogleSignIn.getSignedInAccountFromIntent(result)
      .addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
              @Override
              public void onSuccess(GoogleSignInAccount obj) {
                // A successful sign-in replaces any existing Drive client with one for the
                // returned account.
                driveService = new GoogleDriveClient(MainActivity.this, obj);
              }
          }).addOnFailureListener(new OnFailureListener() {
              @Override
              public void onFailure(Exception ex) {
                // With no Drive client yet there is no log to hold the messages.
                if (driveService == null) return;
                driveService.logMessage("Unable to sign in to Google Drive", true);
                driveService.logMessage(ex.getMessage(), false);
          }
      });
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request codes 101 and 102 go to the purchase service, 2 to the document picker import and 1
    // to Drive sign-in; cancelled or empty results for codes 1 and 2 are ignored.
    switch (requestCode) {
      case 101:
        // fall through
      case 102:
        if (onlineContentService != null)
          onlineContentService.onActivityResult(requestCode, resultCode, data);
        break;
      case 2:
        if (resultCode == RESULT_OK && data != null) {
          importFromUri(data.getData());
        }
        break;
      case 1:
        if (resultCode == RESULT_OK && data != null) {
          handleSignInResult(data);
        }
      default:
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    // Ending the tutorial restarts audio and restores the main layout; otherwise the native side
    // shows its quit dialog, which can lead to CPPQuit.
    if (tutorialPlaying) {
      tutorialPlaying = false;
      nativeStartAudio();
      setContentView(R.layout.main);
    }
    else {
      nativeShowQuitDialog();
    }
  }

  /**
   * Copies the content into cacheDir under its display name and hands that path to native code. A
   * null URI, a null cursor or an empty cursor returns false.
   */
  public final boolean importFromUri(Uri uri) {
    if (uri == null)
      return false;
    Cursor fileQuery = getContentResolver().query(uri, null, null, null, null);
    if (fileQuery != null && fileQuery.getCount() >= 1) {
      int nameIndex = fileQuery.getColumnIndex(OpenableColumns.DISPLAY_NAME);
      fileQuery.moveToFirst();
      // getName keeps only the last path segment of the display name; a null name becomes the
      // string "null".
      String exportName =
          new File(String.valueOf(fileQuery.getString(nameIndex))).getName();
      String finalPath = cacheDir + "/" + exportName;
      boolean ret = false;
      InputStream in = null;
      FileOutputStream out = null;
      try {
        File cacheFolder = new File(cacheDir).getCanonicalFile();
        File targetFile = new File(finalPath).getCanonicalFile();
        // The canonical parent must be the cache folder itself. For example, a display name of
        // ".." resolves to filesDir, whose parent differs, so the import is refused before
        // anything is written.
        if (!cacheFolder.equals(targetFile.getParentFile())) {
          return false;
        }
        in = getContentResolver().openInputStream(uri);
        out = new FileOutputStream(finalPath);
        // Native code only loads the file once the whole stream has been copied.
        if (copyStream(out, in, 0)) {
          nativeLoadWithFile(finalPath);
          ret = true;
        }
        else {
          ret = false;
        }
      }
      catch (Exception ex) {
        ret = false;
      }
      finally {
        // The finally block also runs for the early return above, so the cursor is closed on every
        // path through the try.
        try {
          fileQuery.close();
          if (in != null)
            in.close();
          if (out != null)
            out.close();
        }
        catch (Exception ex) {}
      }
      return ret;
    }
    if (fileQuery != null)
      fileQuery.close();
    return false;
  }

  public void CPPsendTo(String recipientId, String path) {
    File exportFile = new File(path);
    try {
      Intent email = new Intent(Intent.ACTION_SEND);
      email.setType("text/*");

      email.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
      email.putExtra(Intent.EXTRA_CC, new String[] { });
      email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
      email.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_added_message));

      // The file is offered through the FileProvider authority, and the read-grant flag lets the
      // chosen app open that URI. A path outside the provider's configured roots throws, and the
      // exception is shown as a non-fatal error.
      email.putExtra(Intent.EXTRA_STREAM,
          FileProvider.getUriForFile(
              this, "com.ralvetix.FLM.fileprovider", exportFile));
      email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

      String title = getString(R.string.share_dialog_title);
      Intent chooser = Intent.createChooser(email, title);
      startActivity(chooser);
    }
    catch (Exception ex) {
      showError("Error", ex.toString());
    }
  }

  public void hideSystemUi() {
    View decorView = getWindow().getDecorView();
    decorView.setSystemUiVisibility(getSystemUiFlags());
  }

  /**
   * A URL that no installed app can handle is silently ignored.
   */
  public void openUrl(String url) {
    try {
      startActivity(
          new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
    }
    catch (ActivityNotFoundException ex) {
    }
  }

  /**
   * Only window setup, the sign-in client, the OneDrive client and the permission queue are
   * created here; initializeApp, and with it nativeInit, runs only once the storage request
   * reports granted, and a denial ends the process through the fatal alert.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    hideSystemUi();
    setupWindowFlags();

    // Installs a VM policy with no checks enabled, which replaces whatever VM policy was active
    // before.
    StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

    destroyed = false;
    initialized = false;

    scopedStorage = Build.VERSION.SDK_INT > Build.VERSION_CODES.Q;
    migrationNeeded = scopedStorage && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU;

    signInClient = GoogleSignIn.getClient(
      this,
      new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
          .requestEmail()
          .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
          .build());

    oneDriveService = new OneDriveClient(this, this);

    pendingPermissionRequests = new ConcurrentLinkedQueue<>();

    List<String> permissions = new ArrayList<>();
    // With scoped storage the list stays empty, since the legacy write permission is only
    // requested on older releases.
    if (!scopedStorage) {
      permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    Map<String, String> rationales = new HashMap<>();
    rationales.put(Manifest.permission.WRITE_EXTERNAL_STORAGE,
        getString(R.string.storage_permission_rationale));

    final PermissionRequest request =
        new PermissionRequest(
            permissions, 1,
            this);
    request.setListener(
        new PermissionRequest.Listener() {
          @Override
          public void onShowRationale(String rationale) {
            showAlert(getString(R.string.app_name), rationale, new Runnable() {
                public void run() {
                  request.requestPermissions(true);
                }
              });
          }

          @Override
          public void onDenied() {
            showFatalAlert(getString(R.string.app_name),
                getString(R.string.permissions_error),
                true);
          }

          @Override
          public void onGranted() {
            initializeApp();
          }
        });
    request.setRationales(rationales);
    pendingPermissionRequests.add(request);
    request.start();
  }

  /**
   * Uses the horizontal dpi; a value below 1 is multiplied by 1000, so 0.32 becomes 320, and the
   * result is then truncated to an int.
   */
  public int getScreenDpi() {
    DisplayMetrics metrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(metrics);
    float dpi = metrics.xdpi;
    if (dpi < 1.f)
      dpi *= 1000.f;
    return (int)dpi;
  }

  public final String[] getExternalStorageDirs() {
    Set<String> localFiles = new HashSet<>();
    // SECONDARY_STORAGE is tried first, then EXTERNAL_SDCARD_STORAGE; the value is split on the
    // path separator and collected in a set, which removes duplicates and does not keep their
    // order. When neither variable yields an entry, the /proc/mounts scan is used.
    String rawExternalStorage = System.getenv("SECONDARY_STORAGE");
    if (rawExternalStorage == null || rawExternalStorage.length() == 0) {
      rawExternalStorage = System.getenv("EXTERNAL_SDCARD_STORAGE");
    }
    if (!TextUtils.isEmpty(rawExternalStorage)) {
      Collections.addAll(localFiles, rawExternalStorage.split(File.pathSeparator));
    }

    String[] result = localFiles.toArray(new String[localFiles.size()]);
    if (result == null || result.length == 0) {
      result = findExternalSdCardsFromMounts();
    }

    return result;
  }

  /**
   * Must run after storage permission is granted and only once, since it creates the managers and
   * starts the idle loop; setting initialized last keeps the lifecycle methods from reaching
   * native code while setup is still under way.
   */
  public void initializeApp() {
    machineGuidHash =
      md5Hex(Settings.Secure.getString(getContentResolver(),
          Settings.Secure.ANDROID_ID));
    machineGuidHashChecksum =
      md5Hex("flmandroid" + machineGuidHash);

    userFilesDir = findUserFilesDir();
    // With scoped storage, internal and external app directories are used, and a missing external
    // directory is fatal. From API 30 to 32 the legacy folder path is kept only if that folder
    // exists and the migration flag is not "TRUE"; on newer releases it is always dropped. With
    // legacy storage the user folder is created and serves as both files and external directory.
    if (scopedStorage) {
      filesDir = getFilesDir().getPath();
      File externalDir = getExternalFilesDir(null);
      externalFilesDir = externalDir != null ? externalDir.getPath() : null;
      if (filesDir == null || externalFilesDir == null) {
        showFatalAlert(
            "Error!", getString(R.string.sdcard_error), true);
        return;
      }
      if (migrationNeeded) {
        File file = new File(userFilesDir);
        String state =
            getPreferences(MODE_PRIVATE)
              .getString("ScopedStorageMigrationComplete", "FALSE");
        if (!file.exists() || state.equals("TRUE")) {
          // nothing to migrate
          userFilesDir = null;
        }
      }
      else {
        userFilesDir = null;
      }
    }
    else {
      File file = new File(userFilesDir);
      if (!file.exists()) {
        file.mkdirs();
      }
      filesDir = externalFilesDir = userFilesDir;
      userFilesDir = null;
    }

    // When a legacy folder is still pending migration, online content stays inside it; otherwise
    // it goes under the external app directory.
    if (userFilesDir != null)
      onlineContentDir = userFilesDir + "/Online Content";
    else
      onlineContentDir = externalFilesDir + "/Online Content";
    new File(onlineContentDir).mkdirs();

    cacheDir = filesDir + "/Cache";
    new File(cacheDir).mkdirs();

    File FLM33AssetsOBBFile = new File(filesDir + "/assets.obb");
    // Any assets.obb left in filesDir is deleted on every start; when the file is absent, delete
    // simply returns false.
    FLM33AssetsOBBFile.delete();

    // These defaults hold when the platform properties are missing or unparseable, or below API
    // 17. A bad frames value after a good rate keeps the parsed rate and 512 frames.
    double sr = 44100;
    int nf = 512;

    keyboard = new ILKeyboard(this);

    AudioManager audioManager =
        (AudioManager)getSystemService(AUDIO_SERVICE);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      try {
        String str =
            audioManager.getProperty(
                AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        if (str != null) {
          sr = Integer.parseInt(str);
        }

        str = audioManager.getProperty(
            AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        if (str != null) {
          nf = Integer.parseInt(str);
        }
      }
      catch (Exception ex) {
      }
    }

    audioTrackRenderer =
        new AudioTrackRenderer();
    midiManager = new MidiDeviceManager(this, this);
    nativeSetSupportedMIDIDrivers(midiManager.getBackendNames());

    int dpi = getScreenDpi();
    screenSize = new Point();
    // Below API 17 the screen size stays 0 by 0 when it is passed to nativeInit.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      this.getWindowManager()
          .getDefaultDisplay()
          .getRealSize(screenSize);
    }

    setContentView(R.layout.main);

    // Becomes "google/chromeos" when the device reports the ARC device-management feature, and
    // stays "google" otherwise.
    String flavor = "google";
    PackageManager pm = getPackageManager();
    if (pm.hasSystemFeature("org.chromium.arc.device_management")) {
      flavor += "/chromeos";
    }
    nativeSetFlavor(flavor);

    nativeInit(
        this, getAssets(), sr, nf, filesDir, externalFilesDir, cacheDir,
        userFilesDir, screenSize.x, screenSize.y, dpi,
        machineGuidHash, machineGuidHashChecksum);

    ActivityBridge bridge = new ActivityBridge(this);
    bridge.reset();

    // The purchase service exists only when Play services are available; purchases are queried now
    // and again on every resume.
    if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
            this) == ConnectionResult.SUCCESS) {
      onlineContentService = new GooglePlayIap(this, this);
      onlineContentService.queryPurchases();
    }

    idleRunnable = new Runnable() {
      public void run() {
        nativeUIThreadIdle();
        mainHandler.postDelayed(
            idleRunnable, 100);
      }
    };

    // The first tick runs synchronously, and each tick schedules the next 100 ms later on the main
    // thread.
    idleRunnable.run();

    // Import the file which activated the app, if any; log an error on failure.
    if (!handleViewIntent()) {
      nativeLogE("D&D", "Failed to import file");
    }

    audioDeviceManager = new AudioDeviceManager(this);

    initialized = true;
  }

  /**
   * Returns true when there is nothing to import, meaning no intent or an action other than VIEW,
   * so only a failed import is logged.
   */
  public final boolean handleViewIntent() {
    Intent intent = getIntent();
    if (intent == null) {
      return true; // nothing to do here
    }

    String action = intent.getAction();
    if (action == null || !action.equals(Intent.ACTION_VIEW)) {
      return true; // nothing to do here
    }

    Uri uri = intent.getData();
    return importFromUri(uri);
  }

  public final void setupWindowFlags() {
    Window window = getWindow();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      // From KitKat on, a translucent navigation bar is also requested, alongside full screen.
      window.setFlags(
          WindowManager.LayoutParams.FLAG_FULLSCREEN |
          WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
          WindowManager.LayoutParams.FLAG_FULLSCREEN |
          WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }
    else {
      window.setFlags(
          WindowManager.LayoutParams.FLAG_FULLSCREEN,
          WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    // Keep the screen awake at all times
    window.addFlags(
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
  }

  /**
   * The native shutdown steps run only after a completed initializeApp, because midiManager and
   * idleRunnable are null before that. The cache is cleared after the platform's onDestroy.
   */
  @Override
  public void onDestroy() {
    destroyed = true;
    if (initialized) {
      onShutdown();
      midiManager.stopBackend();
      mainHandler.removeCallbacks(idleRunnable);
      nativeDone();
    }
    super.onDestroy();
    clearCache();
  }

  @Override
  public void onPause() {
    super.onPause();
    // The GL view is missing while the video layout is shown, so the null check covers that case.
    GLSurfaceView surfaceView = (ILGLSurfaceView)findViewById(R.id.glView);
    if (surfaceView != null) {
      surfaceView.onPause();
    }
    if (initialized) {
      nativePause();
    }

    if (tutorialPlaying) {
      VideoView videoView = (VideoView)findViewById(R.id.videoView);
      if (videoView != null) {
        tutorialPosition = videoView.getCurrentPosition();
        videoView.pause();
      }
    }
  }

  /**
   * Results are handed only to the head of the queue, so requests are served in the order they
   * were added; a finished head is removed so the next pass sees the request behind it.
   * requestCode is not used to choose a request.
   */
  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    int n = pendingPermissionRequests.size();
    for (int i = 0; i < n; i++) {
      PermissionRequest request =
          pendingPermissionRequests.peek();
      if (request != null) {
        if (request.isFinished()) {
          pendingPermissionRequests.remove();
        }
        else {
          request.onRequestPermissionsResult(
              requestCode, permissions, grantResults);
        }
      }
    }
  }

  /**
   * System UI is hidden again and purchases refreshed. The video resumes from the saved position,
   * and native code is told not to resume on the audio thread while the tutorial is showing.
   */
  @Override
  public void onResume() {
    super.onResume();
    hideSystemUi();

    if (onlineContentService != null) {
      onlineContentService.queryPurchases();
    }


    if (tutorialPlaying) {
      VideoView videoView = (VideoView)findViewById(R.id.videoView);
      if (videoView != null) {
        videoView.seekTo(tutorialPosition);
        videoView.start();
      }
    }

    GLSurfaceView surfaceView = (ILGLSurfaceView)findViewById(R.id.glView);
    if (surfaceView != null) {
      surfaceView.onResume();
    }

    if (initialized) {
      nativeResume(!tutorialPlaying);
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      hideSystemUi();
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // A key the native side consumes never reaches the default handling, which includes the back
    // key that would otherwise lead to onBackPressed.
    if (nativeKeyPress(event.getScanCode(), event.getUnicodeChar(), true)) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (nativeKeyPress(event.getScanCode(), event.getUnicodeChar(), false)) {
      return true;
    }
    return super.onKeyUp(keyCode, event);
  }

  public void showError(String title, String message) {
    showFatalAlert(title, message, false);
  }

  /**
   * The dialog is built on the calling thread and shown through the main handler. It can be
   * cancelled, and cancelling does not run onOk.
   */
  public void showAlert(String title, String message, final Runnable onOk) {
    ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(this,
        R.style.Theme_AppCompat_DayNight_Dialog_Alert);
    AlertDialog.Builder alert = new AlertDialog.Builder(contextThemeWrapper);
    alert.setMessage(message);
    alert.setTitle(title);
    alert.setCancelable(true);
    alert.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int id) {
        if (onOk != null)
          onOk.run();
      }
    });
    final Dialog ad = alert.create();
    mainHandler.post(new Runnable() {
      public void run() {
        showDialogImmersive(ad, MainActivity.this);
      }
    });
  }

  /**
   * With finish set, pressing OK kills the whole process; cancelling the dialog leaves it running.
   */
  public void showFatalAlert(String title, String message, final boolean finish) {
    if (finish)
      showAlert(title, message, new Runnable() { public void run() { android.os.Process.killProcess(android.os.Process.myPid()); }});
    else
      showAlert(title, message, null);
  }

  // MIDI handlers.

  @Override
  public void onDevicesChanged() {
    // Rebuilds the native list from scratch on the UI thread, numbering devices in getDevices
    // order so the indices match CPPopenMIDIDevice and CPPcloseMIDIDevice; every device is
    // reported with opened set to true.
    runOnUiThread(new Runnable() {
        public void run() {
          if (midiManager == null) {
            return;
          }
          nativeClearMidiDevicesList();
          int i = 0;
          for (Integer id : midiManager.getDevices()) {
            nativeMidiDeviceFound(midiManager.getDeviceName(id), true, i++);
          }
          nativeMidiDevicesListComplete();
        }
    });
  }

  @Override
  public void onData(byte[] data, int offset, int length) {
    // Forwarded to native code on whichever thread delivers the data.
    nativeMidiIn(data, offset, length);
  }

  @Override
  public void onError(final String error) {
    // Logged under the purchase service's display name; without a purchase service the error is
    // dropped.
    if (onlineContentService != null)
      nativeLogE(onlineContentService.getDisplayName(), error);
  }

}
