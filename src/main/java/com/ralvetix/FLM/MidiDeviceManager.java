package com.ralvetix.FLM;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Manages MIDI backends and connected MIDI devices.
 */
public class MidiDeviceManager {

    /**
     * The same action string builds the PendingIntent and the receiver's IntentFilter, so the
     * permission result reaches UsbPermissionReceiver only while both use this constant.
     */
    private static final String USB_PERMISSION_GRANTED_ACTION = "com.ralvetix.FLM.USB_PERMISSION_GRANTED_ACTION";

    private Context context;
    private List<MidiBackend> backends;
    /**
     * Null until selectBackend finds a name. Until then, the public calls below return false or
     * null, or do nothing.
     */
    private MidiBackend backend;
    private MidiDataListener listener;

    /**
     * Called when devices are attached/removed or MIDI data is received.
     */
    public static interface MidiDataListener {
        /**
         * The Legacy backend calls this on a USB reader thread, passing a buffer that the next
         * read overwrites. Copy the bytes if they must outlive the call.
         */
        public void onData(byte[] data, int offset, int count);

        /**
         * This may arrive on background threads, such as the USB poll thread during stop or an
         * AsyncTask after a removal.
         */
        public void onDevicesChanged();
    }

    /**
     * Create a MidiDeviceManager for a context (usually Activity).
     *
     * @param listener to get notification of events.
     */
    public MidiDeviceManager(Context context, MidiDataListener listener) {
        this.context = context;
        this.listener = listener;
        backends = new ArrayList<>();
        // When Standard is available it is added first, so getBackendNames lists it before Legacy.
        // Legacy is always offered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MIDI)) {
            backends.add(new StandardBackend());
        }
        backends.add(new LegacyBackend());
    }

    /**
     * Connect the given device so that its output goes to the listener.
     *
     * @param deviceId previously obtained from getDevices.
     * @return true if successful
     */
    public boolean connectDevice(int deviceId) {
        if (backend != null) {
            return backend.connect(deviceId);
        } else {
            return false;
        }
    }

    /**
     * Disconnect the given device.
     *
     * @param deviceId previously obtained from getDevices.
     */
    public void disconnectDevice(int deviceId) {
        if (backend != null) {
            backend.disconnect(deviceId);
        }
    }

    /**
     * Called when the device list needs a refresh
     *
     * @return list of connected devices as identified by an integer ID
     */
    public List<Integer> getDevices() {
        if (backend != null) {
            return backend.getDevices();
        } else {
            // This is null, not an empty list, when no backend is selected.
            return null;
        }
    }

    /**
     * Get the name of a connected device for use in a GUI.
     *
     * @param deviceId as obtained from getDevices.
     * @return name or null if not found.
     */
    public String getDeviceName(int deviceId) {
        if (backend != null) {
            return backend.getDeviceName(deviceId);
        } else {
            return null;
        }
    }

    /**
     * Get a list of backend names that can be selected for use in a GUI.
     *
     * @return list of backend names.
     */
    public String[] getBackendNames() {
        String[] names = new String[backends.size()];
        for (int i = 0; i < backends.size(); i++) {
            names[i] = backends.get(i).getName();
        }
        return names;
    }

    /**
     * Enable or disable scanning for Bluetooth LE MIDI devices.
     * Only the Standard backend supports this.
     *
     * @param on whether to scan for Bluetooth LE MIDI devices.
     * @return the new scan state, or false if the current backend does not support it.
     */
    public boolean setBluetoothScanEnabled(boolean on) {
        if (backend == null) {
            return false;
        }
        // Only StandardBackend reports the name "Standard", so this cast holds.
        if ("Standard".equals(backend.getName())) {
            return ((StandardBackend) backend).setBluetoothScanEnabled(on);
        }
        return false;
    }

    /**
     * Select a backend from a list of backend names
     * that was obtained from a previous call to getBackendNames.
     *
     * @param backendName as returned from getBackendNames
     * @return true if successful
     */
    public boolean selectBackend(String backendName) {
        // The old backend is stopped even if backendName matches nothing. In that case no backend
        // stays selected.
        if (backend != null) {
            backend.stop();
        }
        backend = null;
        // There is no break, so with duplicate names the last match would win.
        for (MidiBackend b : backends) {
            if (b.getName().equals(backendName)) {
                backend = b;
            }
        }
        if (backend == null) {
            return false;
        } else {
            backend.start();
            return true;
        }
    }

    /**
     * Stop the backend and all devices.
     */
    public void stopBackend() {
        // The backend stays selected. Only selectBackend calls start again.
        if (backend != null) {
            backend.stop();
        }
    }

    /**
     * The backend enables and abstracts the details of finding and connecting to the devices.
     * Devices are represented as Integer deviceIDs.
     * The name must be human readable.
     */
    private interface MidiBackend {
        public void start();

        public void stop();

        public String getName();

        public List<Integer> getDevices();

        public String getDeviceName(Integer deviceId);

        public boolean connect(Integer deviceId);

        public void disconnect(Integer deviceId);
    }

    /**
     * Backend using the android.media.midi classes, which require Android 6.
     * Bluetooth LE MIDI devices are found by scanning for the BLE MIDI service UUID
     * when enabled with setBluetoothScanEnabled.
     */
    private class StandardBackend implements MidiBackend {

        /**
         * This grows by one per opened output port and is never reset, so IDs are not reused, even
         * across stop and start.
         */
        private Integer nextId = 0;

        /**
         * Only advertisements carrying this service UUID pass the scan filter.
         */
        private final ParcelUuid serviceUuid = ParcelUuid.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");

        private boolean bluetoothScanEnabled = false;

        // Held while ports are added to or removed from devices.
        private Lock lock = new ReentrantLock();

        private class PortEntry {
            public String name;
            public MidiDeviceInfo info;
            public MidiOutputPort port;

            public PortEntry(String name, MidiDeviceInfo info, MidiOutputPort port) {
                this.name = name;
                this.info = info;
                this.port = port;
            }
        }

        private MidiManager midiManager = (MidiManager) context.getSystemService(Context.MIDI_SERVICE);
        /**
         * Each ID maps to one output port, so a device with several outputs holds several IDs.
         */
        private Map<Integer, PortEntry> devices = new HashMap<>();
        private BluetoothAdapter bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        /**
         * These addresses have already been passed to openBluetoothDevice. Removing one lets a
         * later scan result open that device again.
         */
        private Set<String> bluetoothAddresses = new HashSet<>();
        /**
         * Devices opened through openListener. Removal and stop close them.
         */
        private List<MidiDevice> openedDevices = new ArrayList<>();

        private MidiManager.DeviceCallback deviceCallback = new MidiManager.DeviceCallback() {
            @Override
            public void onDeviceAdded(final MidiDeviceInfo device) {
                // Port entries are created in openListener once the open finishes, not here.
                midiManager.openDevice(device, openListener, null);
            }

            @Override
            public void onDeviceRemoved(final MidiDeviceInfo device) {
                // Every port ID of this device is dropped before the listener is told.
                removeDeviceInfo(device);
                listener.onDevicesChanged();
            }
        };

        private MidiReceiver receiver = new MidiReceiver() {
            @Override
            public void onSend(byte[] msg, int offset, int count, long timestamp) {
                // The buffer, offset and count are passed on as given. The timestamp is dropped.
                listener.onData(msg, offset, count);
            }
        };

        private MidiManager.OnDeviceOpenedListener openListener = new MidiManager.OnDeviceOpenedListener() {
            @Override
            public void onDeviceOpened(MidiDevice device) {
                if (device == null) {
                    // Do not return here since the device list must be updated anyway.
                } else {
                    lock.lock();
                    try {
                        openedDevices.add(device);
                        MidiDeviceInfo deviceInfo = device.getInfo();
                        String deviceName = deviceInfo.getProperties().getString(MidiDeviceInfo.PROPERTY_NAME);
                        int anonPort = 1;
                        MidiDeviceInfo.PortInfo[] outputPorts = deviceInfo.getPorts();
                        for (int i = 0; i < outputPorts.length; i++) {
                            if (outputPorts[i].getType() == MidiDeviceInfo.PortInfo.TYPE_OUTPUT) {
                                int portnumber = outputPorts[i].getPortNumber();
                                String portname = outputPorts[i].getName();
                                // anonPort numbers only unnamed output ports, counting from 1.
                                if (portname.isEmpty()) {
                                    portname = String.valueOf(anonPort++);
                                }
                                // Example: a device "Keys" with two outputs, the first unnamed,
                                // gives "Keys Port 1" and "Keys Port <second name>". A single
                                // output is named just "Keys".
                                if (deviceInfo.getOutputPortCount() > 1) {
                                    portname = deviceName + " Port " + portname;
                                } else {
                                    portname = deviceName;
                                }
                                // Each output port gets its own ID. It is attached to the receiver
                                // only later, through connect.
                                MidiOutputPort port = device.openOutputPort(portnumber);
                                devices.put(nextId, new PortEntry(portname, deviceInfo, port));
                                nextId++;
                            }
                        }
                    } finally {
                        lock.unlock();
                    }
                }
                // Notify the listener.
                listener.onDevicesChanged();
            }
        };

        /**
         * Opens each newly found Bluetooth LE MIDI device through the MidiManager;
         * the opened device is reported through the device callback.
         */
        private ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                final BluetoothDevice bluetoothDevice = result.getDevice();
                // The address is recorded before opening, so repeated results for the same device
                // open it only once.
                if (bluetoothDevice != null && !bluetoothAddresses.contains(bluetoothDevice.getAddress())) {
                    bluetoothAddresses.add(bluetoothDevice.getAddress());
                    midiManager.openBluetoothDevice(bluetoothDevice, new MidiManager.OnDeviceOpenedListener() {
                        @Override
                        public void onDeviceOpened(MidiDevice device) {
                        }
                    }, null);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
            }
        };

        /**
         * This only stops forwarding. The entry and its ID stay, so connect can attach the port
         * again.
         */
        public void disconnect(Integer deviceId) {
            PortEntry portEntry = devices.get(deviceId);
            if (portEntry == null) {
                return;
            }
            // Stop forwarding this port's data.
            portEntry.port.disconnect(receiver);
        }

        public List<Integer> getDevices() {
            // This returns a snapshot of the IDs, ordered by the HashMap and not by value.
            return new ArrayList<>(devices.keySet());
        }

        public String getDeviceName(Integer deviceId) {
            PortEntry portEntry = devices.get(deviceId);
            if (portEntry == null) {
                return null;
            }
            return portEntry.name;
        }

        public boolean connect(Integer deviceId) {
            PortEntry portEntry = devices.get(deviceId);
            if (portEntry == null) {
                return false;
            }
            portEntry.port.connect(receiver);
            return true;
        }

        /**
         * Matches by MidiDeviceInfo equality and removes every port entry of that device,
         * detaching each from the receiver and closing it first, then closes the device. It
         * iterates over copies because entries are removed inside the loops.
         */
        private void removeDeviceInfo(MidiDeviceInfo device) {
            lock.lock();
            try {
                List<Integer> deviceIds = new ArrayList<>(devices.keySet());
                for (Integer deviceId : deviceIds) {
                    PortEntry portEntry = devices.get(deviceId);
                    if (device.equals(portEntry.info)) {
                        portEntry.port.disconnect(receiver);
                        close(portEntry.port);
                        devices.remove(deviceId);
                        // Bluetooth devices also leave bluetoothAddresses, so a later scan can
                        // reopen them.
                        Object btDevice = portEntry.info.getProperties().get(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE);
                        if (btDevice != null) {
                            BluetoothDevice bt = (BluetoothDevice) btDevice;
                            bluetoothAddresses.remove(bt.getAddress());
                        }
                    }
                }
                for (MidiDevice opened : new ArrayList<>(openedDevices)) {
                    if (device.equals(opened.getInfo())) {
                        close(opened);
                        openedDevices.remove(opened);
                    }
                }
            } finally {
                lock.unlock();
            }
        }

        /**
         * Whether to scan for Bluetooth LE MIDI devices.
         * <p>
         * Setting this to true removes all Bluetooth devices from the port list,
         * clears the known Bluetooth addresses and starts a BLE scan.
         * Setting this to false stops the scan.
         *
         * @param on whether to scan for Bluetooth LE MIDI devices.
         * @return the new value of bluetoothScanEnabled
         */
        public boolean setBluetoothScanEnabled(boolean on) {
            // When the state does not change, nothing is cleared and no scan starts or stops.
            if (on == bluetoothScanEnabled) {
                return on;
            }
            if (on) {
                bluetoothScanEnabled = true;
                // Remove all Bluetooth devices so the new scan finds them again.
                List<Integer> deviceIds = new ArrayList<>(devices.keySet());
                // Iterate over a copy, because removeDeviceInfo removes entries from devices.
                for (Integer deviceId : deviceIds) {
                    // A removal earlier in this loop drops all ports of its device, so a later ID
                    // may be gone already.
                    if (!devices.containsKey(deviceId)) {
                        continue;
                    }
                    MidiDeviceInfo device = devices.get(deviceId).info;
                    // A Bluetooth device is recognised by a non-null PROPERTY_BLUETOOTH_DEVICE
                    // property.
                    if (device.getProperties().get(MidiDeviceInfo.PROPERTY_BLUETOOTH_DEVICE) != null) {
                        removeDeviceInfo(device);
                    }
                }
                // This also forgets addresses that were not opened yet, so every advertising
                // device gets opened again.
                bluetoothAddresses.clear();

                // The listener hears about the removals before the scan starts.
                listener.onDevicesChanged();
                startBleScan();
            } else {
                bluetoothScanEnabled = false;
                stopBleScan();
            }
            return bluetoothScanEnabled;
        }

        /**
         * Start a Bluetooth LE scan. Devices found will be added to the list.
         * Random Bluetooth LE devices and devices opened previously are not added.
         */
        private void startBleScan() {
            // With no adapter or scanner (for example, Bluetooth off), this does nothing, while
            // bluetoothScanEnabled stays true.
            if (bluetoothAdapter == null) {
                return;
            }
            BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
            if (scanner == null) {
                return;
            }
            ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(serviceUuid).build();
            List scanFilters = new ArrayList<ScanFilter>();
            scanFilters.add(scanFilter);
            ScanSettings scanSettings = new ScanSettings.Builder().build();
            scanner.startScan(scanFilters, scanSettings, scanCallback);
        }

        /**
         * Stop a Bluetooth LE scan.
         */
        private void stopBleScan() {
            if (bluetoothAdapter == null) {
                return;
            }
            BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
            if (scanner == null) {
                return;
            }
            // This must be the same callback object that startScan was given.
            scanner.stopScan(scanCallback);
        }

        public void start() {
            // Devices already present are opened before the callback is registered for new ones.
            for (MidiDeviceInfo device : midiManager.getDevices()) {
                midiManager.openDevice(device, openListener, null);
            }
            // Listen to new MIDI devices.
            midiManager.registerDeviceCallback(deviceCallback, null);
            // Scan for Bluetooth LE MIDI devices only if enabled.
            if (bluetoothScanEnabled) {
                startBleScan();
            }
        }

        public void stop() {
            // Unregister first, so no new entries arrive while the map is being cleared.
            midiManager.unregisterDeviceCallback(deviceCallback);
            stopBleScan();
            List<Integer> deviceIds = new ArrayList<>(devices.keySet());
            for (Integer deviceId : deviceIds) {
                // disconnect only detaches the receiver, so the port is closed as well. The clear
                // below drops the entries.
                disconnect(deviceId);
                close(devices.get(deviceId).port);
            }
            for (MidiDevice opened : openedDevices) {
                close(opened);
            }
            openedDevices.clear();
            devices.clear();
            bluetoothAddresses.clear();
        }

        public String getName() {
            return "Standard";
        }

        private void close(Closeable closeable) {
            try {
                closeable.close();
            } catch (IOException e) {
                // Nothing more can be released.
            }
        }
    }

    /**
     * Backend reading USB MIDI devices directly through the UsbManager.
     */
    private class LegacyBackend implements MidiBackend {

        /**
         * Returns the first endpoint of intf in direction dir, or null if none qualifies.
         */
        private class UsbEndpointFinder {
            public UsbEndpoint findEndpoint(UsbDevice device, UsbInterface intf, int dir) {
                boolean brokenVendor = false;
                int nep = intf.getEndpointCount();
                int vid = device.getVendorId();
                if (vid == 0x0499 ||
                        vid == 0x0582 ||
                        vid == 0x07FD ||
                        vid == 0x0944 ||
                        vid == 0x258F ||
                        vid == 0x1235 ||
                        vid == 0x0763 ||
                        vid == 0x09E8 ||
                        vid == 0x0A67
                        ) {
                    // For these vendors, bulk or interrupt endpoints on interfaces
                    // that are not USB MIDI class are also accepted.
                    brokenVendor = true;
                }
                int interfaceClass = intf.getInterfaceClass();
                int interfaceSubclass = intf.getInterfaceSubclass();
                // On an audio class, subclass 3 interface, any endpoint type in the right
                // direction is accepted.
                if (interfaceClass == UsbConstants.USB_CLASS_AUDIO && interfaceSubclass == 3 /* MIDI */) {
                    for (int i = 0; i < nep; i++) {
                        UsbEndpoint ep = intf.getEndpoint(i);
                        if (ep.getDirection() == dir) {
                            return ep;
                        }
                    }
                } else if (brokenVendor) {
                    // Other interfaces are tried only for the vendor IDs listed above, and only
                    // their bulk or interrupt endpoints count.
                    for (int i = 0; i < nep; i++) {
                        UsbEndpoint ep = intf.getEndpoint(i);
                        if ((ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK ||
                                ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) &&
                                ep.getDirection() == dir) {
                            return ep;
                        }
                    }
                }
                return null;
            }
        }

        /**
         * Class for reading data from a single USB port.
         */
        private class UsbPortConnection {
            private String description;
            private UsbDeviceConnection connection;
            /**
             * Runs until stopRequested is set. Both this check and stopReader lock this thread
             * object.
             */
            private class UsbReadThread extends Thread {
                private boolean stopRequested = false;

                @Override
                public void run() {
                    // Storage for incoming MIDI after it is stripped of the USB MIDI packet headers.
                    byte[] readBuffer = new byte[4096];
                    // Storage for incoming USB MIDI packets.
                    byte[] buffer = new byte[4096];
                    // The thread exits at most about one transfer timeout (1000 ms) after a stop
                    // is requested.
                    while (true) {
                        synchronized (this) {
                            if (stopRequested) {
                                return;
                            }
                        }
                        // Timeout results in zero lengths.
                        int actual = connection.bulkTransfer(endpoint, buffer, endpoint.getMaxPacketSize(), 1000);
                        // A negative transfer result skips the loop, leaving dst at 0. dst grows
                        // by at most 3 per 4-byte packet, so it stays below actual.
                        int dst = 0;
                        // Each 4 byte packet starts with a code index number giving the MIDI byte count;
                        // packets of other types are dropped.
                        for (int i = 0; i < actual; i += 4) {
                            // Low nibble of the header byte. The high nibble (the USB MIDI cable
                            // number) is ignored, so all cables merge into one stream.
                            int cin = buffer[i] & 0x0F;
                            int len = 0;
                            // Example: packet 09 90 3C 64 has code 9 and copies 90 3C 64. Packet
                            // 0C C0 05 00 copies C0 05.
                            switch (cin) {
                                case 0x8:
                                case 0x9:
                                case 0xA:
                                case 0xB:
                                case 0xE:
                                    len = 3;
                                    break;
                                case 0xC:
                                case 0xD:
                                    len = 2;
                                    break;
                                case 0xF:
                                case 0x0:
                                case 0x1:
                                case 0x5:
                                case 0x6:
                                case 0x7:
                                default:
                                    len = 0;
                                    break;
                            }
                            for (int j = 0; j < len; j++) {
                                readBuffer[dst++] = buffer[i + 1 + j];
                            }
                        }
                        // Transfers that are empty, or whose packets were all dropped, do not
                        // reach the listener.
                        if (dst > 0) {
                            // Notify the listener.
                            listener.onData(readBuffer, 0, dst);
                        }
                    }
                }
            }

            private UsbEndpoint endpoint;
            private UsbReadThread reader;

            /**
             * The reader is created but not started; startReader does that.
             */
            public UsbPortConnection(UsbDeviceConnection connection, UsbInterface intf, UsbEndpoint endpoint) {
                this.reader = new UsbReadThread();
                description = intf.toString();
                this.connection = connection;
                this.endpoint = endpoint;
                // Passing true detaches a kernel driver from the interface if one holds it.
                connection.claimInterface(intf, true);
            }

            public void startReader() {
                if (endpoint != null) {
                    reader.start();
                }
            }

            /**
             * This only sets the flag. The thread ends after its current transfer and is not
             * joined.
             */
            public void stopReader() {
                if (endpoint != null) {
                    synchronized (reader) {
                        reader.stopRequested = true;
                    }
                }
            }

        }

        /**
         * Null when the platform offers no USB service. start and stop then do nothing.
         */
        private UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        /**
         * Polls for USB MIDI devices, requests permission for them and opens them.
         */
        private class UsbWatcher {
            private UsbPollThread poller;
            /**
             * Devices waiting for a permission request. Access is guarded by this queue's own
             * monitor.
             */
            private final Queue<UsbDevice> pendingDevices = new LinkedList<>();
            /**
             * Devices that were granted permission. Removal and stop tear these down.
             */
            private final HashSet<UsbDevice> knownDevices = new HashSet<>();
            /**
             * Open connection per device. LegacyBackend.getDevices reports a device while this map
             * is non-empty.
             */
            private Map<UsbDevice, UsbDeviceConnection> connections = new HashMap<>();
            /**
             * Port readers per device, stopped when the device is removed.
             */
            private Map<UsbDevice, Set<UsbPortConnection>> listeners = new HashMap<>();

            /**
             * True while one permission request is outstanding, so requests go out one at a time.
             */
            private volatile boolean busy = false;
            /**
             * The device whose permission request is outstanding. If it disappears during a poll,
             * that is not reported as a removal.
             */
            private volatile UsbDevice permissionDevice = null;

            private final class UsbPollThread extends Thread {
                private Handler handler;
                private Set<UsbDevice> attachedDevices;
                private boolean stopRequested;

                public UsbPollThread(Handler handler) {
                    this.handler = handler;
                    this.attachedDevices = new HashSet<>();
                    this.stopRequested = false;
                }

                public synchronized void pollDevices() {
                    HashMap<String, UsbDevice> newDeviceList = usbManager.getDeviceList();
                    for (UsbDevice device : newDeviceList.values()) {
                        // Every attached device, MIDI or not, ends up in attachedDevices, so each
                        // is examined only once per attach.
                        if (!pendingDevices.contains(device) && !attachedDevices.contains(device)) {
                            Set<UsbInterface> interfaces = findMidiInterfaces(device);
                            if (interfaces.size() > 0) {
                                synchronized (pendingDevices) {
                                    pendingDevices.add(device);
                                }
                            }
                        }
                    }
                    for (UsbDevice device : attachedDevices) {
                        if (!newDeviceList.containsValue(device)) {
                            // A device that vanishes while its permission request is pending only
                            // clears permissionDevice.
                            if (device.equals(permissionDevice)) {
                                permissionDevice = null;
                            } else {
                                // Device removed
                                knownDevices.remove(device);
                                // The removal goes through the handler, which moves the teardown
                                // to a background task.
                                Message msg = handler.obtainMessage();
                                msg.obj = device;
                                handler.sendMessage(msg);
                            }
                        }
                    }
                    // Update attachedDevices
                    attachedDevices.clear();
                    attachedDevices.addAll(newDeviceList.values());
                }

                /**
                 * Collects interfaces that have an IN endpoint accepted by UsbEndpointFinder. The
                 * caller only checks whether the set is empty.
                 */
                public Set<UsbInterface> findMidiInterfaces(UsbDevice device) {
                    Set<UsbInterface> interfaces = new HashSet<>();
                    int interfaceCount = device.getInterfaceCount();
                    for (int i = 0; i < interfaceCount; i++) {
                        UsbInterface usbInterface = device.getInterface(i);
                        UsbEndpointFinder endpointFinder = new UsbEndpointFinder();
                        UsbEndpoint inEndpoint = endpointFinder.findEndpoint(device, usbInterface, UsbConstants.USB_DIR_IN);
                        if (inEndpoint != null) {
                            interfaces.add(usbInterface);
                        }
                    }
                    return Collections.unmodifiableSet(interfaces);
                }

                @Override
                public void run() {
                    super.run();
                    // Polls about once a second. stop's interrupt cuts the sleep short.
                    while (!stopRequested) {
                        pollDevices();
                        synchronized (pendingDevices) {
                            // Nothing is dequeued while busy, so only one permission request is in
                            // flight at a time.
                            if (!pendingDevices.isEmpty() && !busy) {
                                busy = true;
                                permissionDevice = pendingDevices.remove();
                                Intent intent = new Intent(USB_PERMISSION_GRANTED_ACTION);
                                int flags = 0;

                                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, flags);
                                // A fresh receiver per request carries the device. It unregisters
                                // itself in onReceive.
                                context.registerReceiver(new UsbPermissionReceiver(permissionDevice), new IntentFilter(USB_PERMISSION_GRANTED_ACTION));
                                usbManager.requestPermission(permissionDevice, pendingIntent);
                            }
                        }
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            // Ignore wake-up
                        }
                    }
                    // Disconnect all handles.
                    for (UsbDevice device : knownDevices) {
                        handleDeviceRemoved(device);
                    }
                    knownDevices.clear();
                }
            }

            private final class UsbPermissionReceiver extends BroadcastReceiver {
                private final UsbDevice device;

                public UsbPermissionReceiver(UsbDevice usbDevice) {
                    this.device = usbDevice;
                }

                /**
                 * Creates one reader per distinct endpoint number, skipping a later interface that
                 * reuses a number. Readers start here, before the caller stores them.
                 */
                public Set<UsbPortConnection> createPortConnections(UsbDevice device, UsbDeviceConnection connection) {
                    Set<UsbPortConnection> portConnections = new HashSet<>();
                    Set<Integer> endpoints = new HashSet<>();
                    int interfaceCount = device.getInterfaceCount();
                    for (int i = 0; i < interfaceCount; i++) {
                        UsbInterface usbInterface = device.getInterface(i);
                        UsbEndpointFinder endpointFinder = new UsbEndpointFinder();

                        UsbEndpoint inEndpoint = endpointFinder.findEndpoint(device, usbInterface, UsbConstants.USB_DIR_IN);
                        if (inEndpoint != null && !endpoints.contains(inEndpoint.getEndpointNumber())) {
                            endpoints.add(inEndpoint.getEndpointNumber());
                            UsbPortConnection pc = new UsbPortConnection(connection, usbInterface, inEndpoint);
                            pc.startReader();
                            portConnections.add(pc);
                        }
                    }
                    return Collections.unmodifiableSet(portConnections);
                }

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (USB_PERMISSION_GRANTED_ACTION.equals(action)) {
                        // A missing extra counts as denied.
                        boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                        if (permission) {
                            // The device is added before opening, so stop also tears down a device
                            // whose open failed.
                            knownDevices.add(device);
                            UsbDeviceConnection connection = usbManager.openDevice(device);
                            if (connection == null) {
                                // Failed to open the connection; allow the next permission request.
                                busy = false;
                                permissionDevice = null;
                                MidiDeviceManager.this.context.unregisterReceiver(this);
                                // Returning here skips the final unregister, which already ran
                                // above.
                                return;
                            }
                            connections.put(device, connection);
                            Set<UsbPortConnection> portConnections = createPortConnections(device, connection);
                            for (UsbPortConnection con : portConnections) {

                                try {
                                    Set<UsbPortConnection> portConnections1 = listeners.get(device);
                                    if (portConnections1 == null) {
                                        portConnections1 = new HashSet<UsbPortConnection>();
                                    }
                                    portConnections1.add(con);
                                    listeners.put(device, portConnections1);
                                    // The listener is notified once per port connection, not once
                                    // per device.
                                    listener.onDevicesChanged();
                                } catch (IllegalArgumentException e) {
                                }
                            }
                        }
                        // Cleared on both grant and denial, which lets the poll thread issue the
                        // next request.
                        busy = false;
                        permissionDevice = null;
                    }
                    // Each receiver is unregistered after its first broadcast.
                    MidiDeviceManager.this.context.unregisterReceiver(this);
                }
            }

            /**
             * This handler binds to the Looper of the thread that builds UsbWatcher, so that
             * thread needs one. The actual teardown runs in an AsyncTask.
             */
            private Handler handler = new Handler(new Handler.Callback() {
                public boolean handleMessage(final Message msg) {
                    new AsyncTask<UsbDevice, Void, Void>() {
                        @Override
                        protected Void doInBackground(UsbDevice... params) {
                            if (params != null && params.length >= 1) {
                                UsbDevice param = params[0];
                                handleDeviceRemoved(param);
                            }
                            return null;
                        }
                    }.execute((UsbDevice) msg.obj);
                    return true;
                }
            });

            /**
             * Polling starts at once. Each LegacyBackend.start creates a new watcher and thread.
             */
            private UsbWatcher() {
                poller = new UsbPollThread(handler);
                poller.setName("MidiDeviceConnectionWatchThread");
                poller.start();
            }

            /**
             * Readers are flagged to stop before the connection closes. The listener is told even
             * when nothing was registered for the device.
             */
            private void handleDeviceRemoved(final UsbDevice device) {

                Set<UsbPortConnection> cons = listeners.get(device);
                if (cons != null && cons.size() > 0) {
                    for (UsbPortConnection con : cons) {
                        if (con != null) {
                            con.stopReader();
                        }
                    }
                    listeners.remove(device);
                }
                UsbDeviceConnection connection = connections.get(device);
                if (connection != null) {
                    connection.close();
                    connections.remove(device);
                }
                listener.onDevicesChanged();
            }

            public void stop() {
                // The interrupt cuts the poll sleep short. The loop below then blocks the caller
                // in 100 ms steps until the poll thread has released every known device.
                poller.stopRequested = true;
                poller.interrupt();
                while (poller.isAlive()) {
                    // Wait for the exit.
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        // Looping till the thread is finished.
                    }
                }
            }
        }

        private UsbWatcher watcher;

        public LegacyBackend() {
        }

        public void disconnect(Integer deviceId) {
            // Not supported by this backend.
        }

        public List<Integer> getDevices() {
            List<Integer> deviceIds = new ArrayList<>();
            // All USB inputs merge into one virtual device with ID 0, listed while any connection
            // is open.
            if (watcher != null && !watcher.connections.isEmpty()) {
                deviceIds.add(0);
            }
            return deviceIds;
        }

        public String getDeviceName(Integer deviceId) {
            if (deviceId == 0) {
                return "MIDI In";
            } else {
                return null;
            }
        }

        public boolean connect(Integer deviceId) {
            // Only ID 0 is accepted. Readers already run from the moment permission is granted, so
            // data flows either way.
            return deviceId == 0;
        }

        public void start() {
            if (usbManager == null) {
                // No USB on this device.
                return;
            }
            watcher = new UsbWatcher();
        }

        public void stop() {
            if (usbManager == null) {
                // No USB on this device.
                return;
            }
            if (watcher != null) {
                // Blocks until the poll thread has exited.
                watcher.stop();
            }
            watcher = null;
        }

        public String getName() {
            return "Legacy";
        }
    }
}
