/*
 * Drives MainActivity's MIDI entry points under Robolectric and checks what they report to the
 * engine through EngineLog. The first test replaces the Android MIDI service with dynamic proxies.
 * Its manager lists one device and opens it through a server whose output ports are named pipes in
 * a temp folder. It also records the listeners and Bluetooth devices it is handed and every port
 * and device that is closed. Bytes appended to a pipe play the part of incoming MIDI. The second
 * test swaps in a USB connection shadow fed from a queue, then checks the legacy driver's
 * permission handling, packet parsing and device removal.
 */
package com.ralvetix.FLM;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.*;
import android.bluetooth.le.*;
import android.content.*;
import android.hardware.usb.*;
import android.media.midi.*;
import android.os.*;
import java.io.*;
import java.lang.reflect.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MidiTest {
  /**
   * Returns a proxy for the single interface c that routes every call, Object methods included, to
   * h; for a method with a primitive return type h must not answer null.
   */
  static <T> T fake(Class<T> c, InvocationHandler h) {
    return c.cast(Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] {c}, h));
  }

  /**
   * Narrows each int to a byte so values from 0x80 to 0xff can be written as unsigned: 0x90
   * becomes the byte -112.
   */
  static byte[] b(int... v) {
    byte[] r = new byte[v.length];
    for (int i = 0; i < v.length; i++) r[i] = (byte) v[i];
    return r;
  }

  /**
   * Makes a named pipe with the host's mkfifo and opens it for reading and writing, which does not
   * wait for another party to open the other end; later appends to f reach whoever reads this
   * descriptor.
   */
  static FileDescriptor fifo(File f) throws Exception {
    new ProcessBuilder("mkfifo", f.getPath()).start().waitFor();
    return new RandomAccessFile(f, "rw").getFD();
  }

  @Test
  public void standardDriverListsOpensPassesDataClosesAndScansBluetooth() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature("android.software.midi", true);
    File dir = RuntimeEnvironment.getTempDirectory().create("midi").toFile();
    BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
    BluetoothDevice piano = bt.getRemoteDevice("00:11:22:33:44:55");
    Bundle p = new Bundle();
    p.putString(MidiDeviceInfo.PROPERTY_NAME, "Keys");
    p.putParcelable(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE, piano);
    // Zero input ports and two output ports named "" and "B"; the listing below expects "Keys Port
    // 1" and "Keys Port B", so an unnamed port is shown by its position counted from one.
    MidiDeviceInfo keys = new MidiDeviceInfo(1, 7, 0, 2, new String[0], new String[] {"", "B"}, p, false, -1);
    List<String> closed = new ArrayList<>();
    // Every method but openOutputPort answers a fresh Binder; openOutputPort answers a pipe named
    // after its port argument, so port 0 is the file "0" in dir.
    IMidiDeviceServer server = fake(IMidiDeviceServer.class, (o, m, a) -> {
      if (m.getName().equals("closePort")) closed.add("port");
      return m.getName().equals("openOutputPort") ? fifo(new File(dir, "" + a[1])) : new Binder();
    });
    // Holds a[1] of registerListener and openBluetoothDevice: entry 0 is the listener the driver
    // registers, and later entries are the Bluetooth devices it asks to open.
    List<Object> calls = new ArrayList<>();
    ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class,
        fake(IMidiManager.class, (o, m, a) -> {
          switch (m.getName()) {
            case "getDevices": return new MidiDeviceInfo[] {keys};
            // Opens synchronously: the callback gets the server before openDevice returns.
            case "openDevice": ((IMidiDeviceOpenCallback) a[2]).onDeviceOpened(server, null); break;
            case "closeDevice": closed.add("device"); break;
            case "registerListener": case "openBluetoothDevice": calls.add(a[1]);
          }
          return null;
        }));
    // Started before setup so the driver list sent at startup is captured.
    EngineLog log = EngineLog.start();
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertTrue(log.lines().contains("nativeSetSupportedMIDIDrivers([\"Standard\", \"Legacy\"])"));
    log = EngineLog.start();
    assertTrue(a.CPPsetMIDIDriver("Standard"));
    assertEquals(List.of("nativeClearMidiDevicesList()",
        "nativeMidiDeviceFound(\"Keys Port 1\", true, 0)",
        "nativeMidiDeviceFound(\"Keys Port B\", true, 1)", "nativeMidiDevicesListComplete()"), log.lines());

    // Packets as MidiPortImpl frames them: type 1, the bytes, an 8-byte timestamp.
    Path port = new File(dir, "0").toPath();
    assertTrue(a.CPPopenMIDIDevice(0));
    // Only indices 0 and 1 were listed, so index 2 is refused.
    assertFalse(a.CPPopenMIDIDevice(2));
    Files.write(port, b(1, 0x90, 0x3c, 0x64, 0, 0, 0, 0, 0, 0, 0, 0), StandardOpenOption.APPEND);
    assertTrue(log.await("nativeMidiIn([90 3c 64], 1, 3)"));
    a.CPPcloseMIDIDevice(0);
    Files.write(port, b(1, 0x80, 0x3c, 0, 0, 0, 0, 0, 0, 0, 0, 0), StandardOpenOption.APPEND);
    // Gives a reader that might still be running time to pass the note-off on; none should,
    // because the port was closed.
    Thread.sleep(300);
    assertFalse(log.lines().toString().contains("80 3c"));

    // The scan first drops and closes Keys, a Bluetooth device with two ports, then opens each
    // advertiser of the MIDI service once, and no other device.
    shadowOf(bt).setEnabled(true);
    ScanRecord ad = ScanRecord.parseFromBytes(
        b(17, 7, 0, 0xc7, 0xc4, 0x4e, 0xe3, 0x6c, 0x51, 0xa7, 0x33, 0x4b, 0xe8, 0xed, 0x5a, 14, 0xb8, 3));
    ShadowBluetoothLeScanner scanner = shadowOf(bt.getBluetoothLeScanner());
    scanner.addScanResult(new ScanResult(piano, ad, -40, 1));
    // The same device seen a second time, which must not lead to a second open.
    scanner.addScanResult(new ScanResult(piano, ad, -50, 2));
    // Another device with no scan record, which must not be opened at all.
    scanner.addScanResult(new ScanResult(bt.getRemoteDevice("00:11:22:33:44:66"), null, -40, 3));
    a.CPPScanBLEMIDI(true);
    // Entry 0 is the listener registered at startup; piano follows it exactly once.
    assertEquals(List.of(calls.get(0), piano), calls);
    assertEquals(List.of("port", "port", "device"), closed);
    a.CPPScanBLEMIDI(false);
    // Stopping the scan must leave no scan running.
    assertTrue(scanner.getActiveScans().isEmpty());
    ((IMidiDeviceListener) calls.get(0)).onDeviceAdded(keys);

    // Removing the device makes the driver rebuild the list, which is now empty.
    log = EngineLog.start();
    ((IMidiDeviceListener) calls.get(0)).onDeviceRemoved(keys);
    assertEquals(List.of("nativeClearMidiDevicesList()", "nativeMidiDevicesListComplete()"),
        log.lines());
    // Three closes on top of the scan's three.
    assertEquals(6, closed.size());
    ((IMidiDeviceListener) calls.get(0)).onDeviceAdded(keys);
    a.CPPsetMIDIDriver("None");
    // Switching to None after the device was added again gives three more closes.
    assertEquals(9, closed.size());
  }

  // USB IN transfers read from IN; none within the timeout gives -1.
  @Implements(UsbDeviceConnection.class)
  public static class UsbIn extends ShadowUsbDeviceConnection {
    /**
     * Static, so it is shared by every test in the process; a packet left unread stays for later
     * tests.
     */
    static final BlockingQueue<byte[]> IN = new LinkedBlockingQueue<>();

    @Implementation
    protected int bulkTransfer(UsbEndpoint e, byte[] b, int n, int timeout) {
      try {
        // A poll that times out gives null and the copy then throws; a packet longer than b also
        // throws. Both cases end in -1.
        byte[] p = IN.poll(timeout, TimeUnit.MILLISECONDS);
        System.arraycopy(p, 0, b, 0, p.length);
        return p.length;
      } catch (Exception x) {
        return -1;
      }
    }
  }

  /**
   * One interface of the given class and subclass, with a single bulk endpoint at address 0x81;
   * the direction bit is set, so it is an IN endpoint with 64-byte packets.
   */
  static UsbDevice usb(String name, int cls, int sub) {
    UsbInterface i = new UsbInterface(0, 0, "", cls, sub, 0);
    i.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
    UsbConfiguration c = new UsbConfiguration(1, "", 0, 0);
    c.setInterfaces(new UsbInterface[] {i});
    return new UsbDevice.Builder(name, 0x1234, 1, 0, 0, 0, name, name, "1", new UsbConfiguration[] {c},
        name, false, false, false, false, false).build(new IUsbSerialReader.Default());
  }

  @Test
  @Config(shadows = UsbIn.class)
  public void legacyDriverReadsGrantedUsbMidiOnlyAndForgetsRemovedDevice() throws Exception {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    ShadowUsbManager usb = shadowOf((UsbManager) a.getSystemService(Context.USB_SERVICE));
    UsbDevice keys = usb("/dev/bus/usb/1/2", UsbConstants.USB_CLASS_AUDIO, 3);
    usb.addOrUpdateUsbDevice(keys, false);
    // A second device whose interface is not audio class; the driver must not list it.
    usb.addOrUpdateUsbDevice(usb("/dev/bus/usb/1/3", 255, 0), false);
    Intent grant = new Intent("com.ralvetix.FLM.USB_PERMISSION_GRANTED_ACTION");
    ShadowApplication app = shadowOf(a.getApplication());
    assertTrue(a.CPPsetMIDIDriver("Legacy"));
    while (!app.hasReceiverForIntent(grant)) Thread.sleep(20);
    EngineLog log = EngineLog.start();
    a.sendBroadcast(grant.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    assertTrue(log.await("nativeMidiDeviceFound(\"MIDI In\", true, 0)"));
    // A note-on on cable 1, a clock byte (dropped), a program change.
    UsbIn.IN.add(b(0x19, 0x90, 0x3c, 0x64, 0x0f, 0xf8, 0, 0, 0x0c, 0xc0, 5, 0));
    // Both kept messages reach the engine in one call of five bytes.
    assertTrue(log.await("nativeMidiIn([90 3c 64 c0 05], 0, 5)"));

    log = EngineLog.start();
    usb.removeUsbDevice(keys);
    assertTrue(log.await("nativeMidiDevicesListComplete()"));
    assertEquals(List.of("nativeClearMidiDevicesList()", "nativeMidiDevicesListComplete()"), log.lines());
    // After removal the grant receiver is unregistered, and selecting None then reports false.
    assertFalse(app.hasReceiverForIntent(grant));
    assertFalse(a.CPPsetMIDIDriver("None"));
  }
}
