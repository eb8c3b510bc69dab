package com.ralvetix.FLM;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.*;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.*;
import android.media.midi.*;
import android.os.Binder;
import android.os.Bundle;
import java.io.*;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.concurrent.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MidiTest {
  static <T> T fake(Class<T> c, InvocationHandler h) {
    return c.cast(Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] {c}, h));
  }

  // One packet as MidiPortImpl frames it: type 1 (data), the bytes, an 8-byte timestamp.
  static void send(File f, int... b) throws IOException {
    byte[] p = new byte[b.length + 9];
    p[0] = 1;
    for (int i = 0; i < b.length; i++) p[i + 1] = (byte) b[i];
    Files.write(f.toPath(), p, StandardOpenOption.APPEND);
  }

  static RandomAccessFile fifo(File f) throws Exception {
    new ProcessBuilder("mkfifo", f.getPath()).start().waitFor();
    return new RandomAccessFile(f, "rw");
  }

  @Test
  public void standardDriverListsOpensPassesDataClosesAndScansBluetooth() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_MIDI, true);
    File dir = Files.createTempDirectory("midi").toFile(), fifo = new File(dir, "0");
    Bundle p = new Bundle();
    p.putString(MidiDeviceInfo.PROPERTY_NAME, "Keys");
    MidiDeviceInfo keys = new MidiDeviceInfo(1, 7, 0, 2, new String[0], new String[] {"", "B"}, p, false, -1);
    IMidiDeviceServer server = fake(IMidiDeviceServer.class, (o, m, a) -> { return
        m.getName().equals("openOutputPort") ? fifo(new File(dir, "" + a[1])).getFD()
            : m.getName().equals("asBinder") ? new Binder() : null;});
    List<Object> calls = new ArrayList<>();
    ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class,
        fake(IMidiManager.class, (o, m, a) -> {
          switch (m.getName()) {
            case "getDevices": return new MidiDeviceInfo[] {keys};
            case "openDevice": ((IMidiDeviceOpenCallback) a[2]).onDeviceOpened(server, new Binder()); break;
            case "registerListener": case "openBluetoothDevice": calls.add(a[1]);
          }
          return null;
        }));
    EngineLog log = EngineLog.start();
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertTrue(log.lines().contains("nativeSetSupportedMIDIDrivers([\"Standard\", \"Legacy\"])"));
    log = EngineLog.start();
    assertTrue(a.CPPsetMIDIDriver("Standard"));
    assertEquals(Arrays.asList("nativeClearMidiDevicesList()",
        "nativeMidiDeviceFound(\"Keys Port 1\", true, 0)",
        "nativeMidiDeviceFound(\"Keys Port B\", true, 1)", "nativeMidiDevicesListComplete()"), log.lines());

    assertTrue(a.CPPopenMIDIDevice(0));
    assertFalse(a.CPPopenMIDIDevice(2));
    send(fifo, 0x90, 0x3c, 0x64);
    assertTrue(log.lines().toString(), log.await("nativeMidiIn([90 3c 64], 1, 3)"));
    a.CPPcloseMIDIDevice(0);
    send(fifo, 0x80, 0x3c, 0);
    Thread.sleep(300);
    assertFalse(log.lines().toString().contains("80 3c"));

    // A Bluetooth scan opens each advertiser of the MIDI service once and ignores other devices.
    BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
    shadowOf(bt).setEnabled(true);
    BluetoothDevice piano = bt.getRemoteDevice("00:11:22:33:44:55");
    byte[] ad = {17, 7, 0, (byte) 0xc7, (byte) 0xc4, 0x4e, (byte) 0xe3, 0x6c, 0x51, (byte) 0xa7,
        0x33, 0x4b, (byte) 0xe8, (byte) 0xed, 0x5a, 0x0e, (byte) 0xb8, 0x03};
    ShadowBluetoothLeScanner scanner = shadowOf(bt.getBluetoothLeScanner());
    scanner.addScanResult(new ScanResult(piano, ScanRecord.parseFromBytes(ad), -40, 1));
    scanner.addScanResult(new ScanResult(piano, ScanRecord.parseFromBytes(ad), -50, 2));
    scanner.addScanResult(new ScanResult(bt.getRemoteDevice("00:11:22:33:44:66"),
        ScanRecord.parseFromBytes(new byte[] {2, 1, 6}), -40, 3));
    a.CPPScanBLEMIDI(true);
    assertEquals(piano, calls.get(1));
    assertEquals(2, calls.size());
    a.CPPScanBLEMIDI(false);
    assertTrue(scanner.getActiveScans().isEmpty());

    // The device callback drops every port of a removed device.
    log = EngineLog.start();
    ((IMidiDeviceListener) calls.get(0)).onDeviceRemoved(keys);
    assertEquals(Arrays.asList("nativeClearMidiDevicesList()", "nativeMidiDevicesListComplete()"),
        log.lines());
  }
}
