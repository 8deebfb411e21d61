/*
 * Plays the peers of the nzio classes under Robolectric and runs each class once, printing every
 * result. The peers are remote Bluetooth devices for classic discovery and BLE scans, a GATT
 * printer service that answers written packets with notifications, Wi-Fi Direct peers and a
 * loopback TCP echo server. The static helpers are shared with NZBluetoothTest. run takes the
 * sections in turn and prints then clears NZNative's record after each enumerator, so each section
 * shows only its own reports. The system properties devices, peers and data replace the defaults.
 */
package com.lvrenyang.nzio;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the printer library's native side's part for com.lvrenyang.nzio under Robolectric, whose
 * Bluetooth shadows stand in for the radio and the remote devices; NZNative in stubs/ records what
 * the enumerators report, and ShadowWifiP2pRadio in stubs/ is the Wi-Fi Direct radio and its
 * peers. Run it with {@code mvn -B test -Dtest=NZIOExample} and, optionally,
 * {@code -Ddevices="Name@address,..."} (the Bluetooth devices in range),
 * {@code -Dpeers="Name@address,..."} (the Wi-Fi Direct peers in range) and {@code -Ddata=text}
 * (the bytes to send).
 */
@RunWith(RobolectricTestRunner.class)
public class NZIOExample {

    /**
     * Identify the service and its write-and-notify characteristic that offerPrinterService builds
     * on the device.
     */
    static final UUID SERVICE_UUID = UUID.fromString("e7810a71-73ae-499d-8c15-faa9aef0c3f2");
    static final UUID CHARACTERISTIC_UUID = UUID.fromString("bef8d6c9-9c21-4c9e-b632-bd58c1009f9f");
    /**
     * The descriptor a client writes ENABLE_NOTIFICATION_VALUE to; offerPrinterService sends
     * replies only after that write.
     */
    static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Parses "Name@address,..."; an empty name stands for a device without one. */
    static List<String[]> parseDevices(String devices) {
        // Splits each entry at its last @, so a name may itself contain @. For example, "Printer
        // A@00:11:22:33:44:55" gives {"Printer A", "00:11:22:33:44:55"}, and "@66:77:88:99:AA:BB"
        // gives an empty name. An entry without @ makes lastIndexOf return -1 and substring(0, -1)
        // throw.
        List<String[]> result = new ArrayList<String[]>();
        for (String device : devices.split(",")) {
            int at = device.lastIndexOf('@');
            result.add(new String[] {device.substring(0, at).trim(), device.substring(at + 1).trim()});
        }
        return result;
    }

    /**
     * Grants the scan, connect and fine-location permissions; NZBluetoothTest's setUp and run call
     * this before any Bluetooth call.
     */
    static Application grantBluetooth() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        return application;
    }

    /** A remote device in range, of the given type (BluetoothDevice.DEVICE_TYPE_...). */
    static BluetoothDevice remoteDevice(String name, String address, int type) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        // An empty name becomes null, which the enumerators then report as null, as
        // NZBluetoothTest expects.
        shadow.setName(name.isEmpty() ? null : name);
        shadow.setType(type);
        return device;
    }

    /** Classic discovery finds a device: the radio broadcasts ACTION_FOUND. */
    static void announce(Application application, BluetoothDevice device) {
        // sendBroadcast only queues delivery on the main looper. Idling the looper runs the
        // registered receivers before this returns, so the caller can check the reports at once.
        application.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A BLE scan finds a device: each registered LeScanCallback hears of it. */
    static void advertise(BluetoothDevice device) {
        // Calls each registered LE callback directly with an RSSI of -50 and an empty scan record;
        // with none registered, nothing is reported.
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, -50, new byte[0]);
        }
    }

    /**
     * The device offers the printer's GATT service; it answers each packet written to the
     * characteristic with a notification of the bytes that answer computes from it, once the
     * client has enabled notifications in the characteristic's configuration descriptor. An answer
     * of null rejects the packet.
     */
    interface Answer {
        byte[] to(byte[] received);
    }

    /**
     * Builds a primary service with one characteristic that takes writes and sends notifications,
     * plus that characteristic's configuration descriptor, and installs an interceptor that runs
     * on each new GATT connection to the device.
     */
    static void offerPrinterService(final BluetoothDevice device, final Answer answer) {
        final BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                ShadowBluetoothGatt shadow = shadowOf(gatt);
                // The client's own callback is kept as link and wrapped. Connection and discovery
                // events pass straight through, while descriptor and characteristic writes are
                // answered here as the peer would answer them.
                final BluetoothGattCallback link = shadow.getGattCallback();
                // A flag for each connection, held in an array so the inner callback can change
                // it. It starts off, so replies to writes made before notifications are enabled
                // are dropped.
                final boolean[] notifying = {false};
                shadow.setGattCallback(new BluetoothGattCallback() {
                    @Override
                    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                        link.onConnectionStateChange(gatt, status, newState);
                    }

                    @Override
                    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                        link.onServicesDiscovered(gatt, status);
                    }

                    @Override
                    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                        // Any other descriptor value, such as the disable value, turns
                        // notifications off again.
                        notifying[0] = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        link.onDescriptorWrite(gatt, descriptor, status);
                    }

                    @Override
                    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                        // Each write is answered inside its own callback. A null reply turns the
                        // status into GATT_WRITE_NOT_PERMITTED. A non-null reply, with
                        // notifications on, replaces the characteristic's value and is delivered
                        // as a change after the write status, so the client reads the reply
                        // through getValue.
                        byte[] reply = answer.to(characteristic.getValue());
                        link.onCharacteristicWrite(gatt, characteristic, reply == null ? BluetoothGatt.GATT_WRITE_NOT_PERMITTED : status);
                        if (reply != null && notifying[0]) {
                            characteristic.setValue(reply);
                            link.onCharacteristicChanged(gatt, characteristic);
                        }
                    }
                });
                // The service is made discoverable before the connection is reported, so a service
                // discovery that follows the connection finds it.
                shadow.addDiscoverableService(service);
                shadow.notifyConnection(device.getAddress());
            }
        });
    }

    /**
     * Returns each packet unchanged, so what is read back equals what was written.
     */
    static final Answer ECHO = new Answer() {
        @Override
        public byte[] to(byte[] received) {
            return received;
        }
    };

    /** Wi-Fi Direct peers from "Name@address,..."; each is a printer by its primary device type. */
    static List<WifiP2pDevice> p2pPeers(String peers) {
        List<WifiP2pDevice> result = new ArrayList<WifiP2pDevice>();
        for (String[] peer : parseDevices(peers)) {
            WifiP2pDevice device = new WifiP2pDevice();
            device.deviceName = peer[0];
            device.deviceAddress = peer[1];
            // Every peer gets the same primary device type string; name and address come from
            // parseDevices.
            device.primaryDeviceType = "3-0050F204-1";
            result.add(device);
        }
        return result;
    }

    /** The printer's port on the loopback address: it echoes what it reads from one client. */
    static ServerSocket echoServer() throws IOException {
        // Port 0 lets the system pick a free port, which callers read back with getLocalPort. A
        // backlog of 1 and a single accept serve one client only.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    OutputStream out = socket.getOutputStream();
                    byte[] buffer = new byte[256];
                    // Echoes chunk by chunk until the client closes and read returns -1. An
                    // IOException, including one from accept after the server is closed, just ends
                    // the thread.
                    for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
                } catch (IOException closed) {
                }
            }
        });
        // A daemon thread, so an echo server still waiting for a client does not keep the JVM
        // running.
        thread.setDaemon(true);
        thread.start();
        return server;
    }

    private static void printRecord() {
        for (String line : NZNative.GetRecord()) {
            System.out.println("  NZNative." + line);
        }
        // Clearing after printing makes the next section's output start empty.
        NZNative.ClearRecord();
    }

    @Test
    public void run() throws Exception {
        Application application = grantBluetooth();
        List<String[]> devices = parseDevices(System.getProperty("devices", "Printer A@00:11:22:33:44:55,Scale@66:77:88:99:AA:BB"));
        byte[] data = System.getProperty("data", "Hello printer: this text is longer than one 20-byte BLE packet.").getBytes(StandardCharsets.UTF_8);

        System.out.println("Classic discovery (NZBtDeviceEnumerator)");
        NZBtDeviceEnumerator classic = new NZBtDeviceEnumerator();
        classic.initBroadcast(application);
        // The two numbers passed to StartScan come back in every report, which tells each
        // section's reports apart.
        System.out.println("  StartScan -> " + classic.StartScan(1001, 2002));
        for (String[] device : devices) {
            announce(application, remoteDevice(device[0], device[1], BluetoothDevice.DEVICE_TYPE_CLASSIC));
        }
        // An LE-only device announced during classic discovery is left out of the reports, as
        // NZBluetoothTest also checks.
        announce(application, remoteDevice("LE Tag", "C0:FF:EE:00:00:01", BluetoothDevice.DEVICE_TYPE_LE));
        System.out.println("  IsScanning -> " + classic.IsScanning());
        classic.StopScan();
        System.out.println("  StopScan, IsScanning -> " + classic.IsScanning());
        classic.uninitBroadcast(application);
        printRecord();

        System.out.println("BLE scan (NZBleDeviceEnumerator)");
        NZBleDeviceEnumerator ble = new NZBleDeviceEnumerator();
        System.out.println("  StartScan -> " + ble.StartScan(3003, 4004));
        for (String[] device : devices) {
            // The same devices are now advertised as LE devices, each reaching the callback
            // StartScan registered.
            advertise(remoteDevice(device[0], device[1], BluetoothDevice.DEVICE_TYPE_LE));
        }
        ble.StopScan();
        printRecord();

        System.out.println("BLE I/O (NZBleIO) with " + devices.get(0)[1] + ", which echoes what it receives");
        // Only the first device offers the service and echoes; by default the data is longer than
        // one 20-byte packet.
        offerPrinterService(remoteDevice(devices.get(0)[0], devices.get(0)[1], BluetoothDevice.DEVICE_TYPE_LE), ECHO);
        NZBleIO io = new NZBleIO();
        System.out.println("  Open -> " + io.Open(devices.get(0)[1]));
        System.out.println("  Write " + data.length + " bytes -> " + io.Write(data, 0, data.length));
        byte[] buffer = new byte[data.length];
        int read = io.Read(buffer, 0, buffer.length, 1000);
        // Math.max turns a -1 result into 0, since a negative length would make the String
        // constructor throw.
        System.out.println("  Read -> " + read + ": " + new String(buffer, 0, Math.max(read, 0), StandardCharsets.UTF_8));
        io.Close();
        System.out.println("  Close, IsOpened -> " + io.IsOpened());

        List<WifiP2pDevice> peers = p2pPeers(System.getProperty("peers", "Printer P2P@02:11:22:33:44:55"));
        // The peers are put in range before discovery starts, so the scan can find them.
        ShadowWifiP2pRadio.setPeersInRange(peers);
        System.out.println("Wi-Fi Direct discovery (NZWiFiP2PDeviceEnumerator)");
        NZWiFiP2PDeviceEnumerator p2p = new NZWiFiP2PDeviceEnumerator();
        p2p.initBroadcast(application);
        System.out.println("  StartScan -> " + p2p.StartScan(5005, 6006));
        // The main looper is idled after StartScan and after StopScan so that queued broadcasts
        // reach the enumerator's receiver before uninitBroadcast removes it.
        shadowOf(Looper.getMainLooper()).idle();
        p2p.StopScan();
        shadowOf(Looper.getMainLooper()).idle();
        p2p.uninitBroadcast(application);
        printRecord();

        String peer = peers.get(0).deviceAddress;
        ServerSocket printerPort = echoServer();
        System.out.println("Wi-Fi Direct socket I/O (NZWiFiP2PClientSocketIO) with " + peer
                + ", whose port " + printerPort.getLocalPort() + " echoes what it reads");
        NZWiFiP2PClientSocketIO socket = new NZWiFiP2PClientSocketIO();
        // Connects to the first peer's address on the echo server's port, so Read should get back
        // the bytes Write sent.
        System.out.println("  Open -> " + socket.Open(peer, printerPort.getLocalPort(), 3000, application));
        System.out.println("  Write " + data.length + " bytes -> " + socket.Write(data, 0, data.length));
        read = socket.Read(buffer, 0, buffer.length, 3000);
        System.out.println("  Read -> " + read + ": " + new String(buffer, 0, Math.max(read, 0), StandardCharsets.UTF_8));
        socket.Close();
        printerPort.close();
        System.out.println("  Close, IsOpened -> " + socket.IsOpened());

        System.out.println("Wi-Fi Direct connection (NZWiFiP2PDeviceManager)");
        // IsDeviceConnected is printed before connecting, after DisconnectDevice and after
        // UninitHandlerAndManager, to show the state at each step.
        System.out.println("  IsDeviceConnected -> " + NZWiFiP2PDeviceManager.IsDeviceConnected());
        System.out.println("  GetGroupOwnerHostAddress -> " + NZWiFiP2PDeviceManager.GetGroupOwnerHostAddress());
        System.out.println("  ConnectDeviceV3 -> " + NZWiFiP2PDeviceManager.ConnectDeviceV3(peer, 3000, application));
        NZWiFiP2PDeviceManager.DisconnectDevice();
        System.out.println("  DisconnectDevice, IsDeviceConnected -> " + NZWiFiP2PDeviceManager.IsDeviceConnected());
        NZWiFiP2PDeviceManager.UninitHandlerAndManager();
        System.out.println("  UninitHandlerAndManager, IsDeviceConnected -> " + NZWiFiP2PDeviceManager.IsDeviceConnected());
    }
}
