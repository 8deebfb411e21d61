package com.lvrenyang.nzio;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the printer library's native side's part for com.lvrenyang.nzio under Robolectric, whose
 * Bluetooth shadows stand in for the radio and the remote devices; NZNative in stubs/ records what
 * the enumerators report. Run it with {@code mvn -B test -Dtest=NZIOExample} and, optionally,
 * {@code -Ddevices="Name@address,..."} (the devices in range) and {@code -Ddata=text} (the bytes
 * to send).
 */
@RunWith(RobolectricTestRunner.class)
public class NZIOExample {

    static final UUID SERVICE_UUID = UUID.fromString("e7810a71-73ae-499d-8c15-faa9aef0c3f2");
    static final UUID CHARACTERISTIC_UUID = UUID.fromString("bef8d6c9-9c21-4c9e-b632-bd58c1009f9f");

    /** Parses "Name@address,..."; an empty name stands for a device without one. */
    static List<String[]> parseDevices(String devices) {
        List<String[]> result = new ArrayList<String[]>();
        for (String device : devices.split(",")) {
            int at = device.lastIndexOf('@');
            result.add(new String[] {device.substring(0, at).trim(), device.substring(at + 1).trim()});
        }
        return result;
    }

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
        shadow.setName(name.isEmpty() ? null : name);
        shadow.setType(type);
        return device;
    }

    /** Classic discovery finds a device: the radio broadcasts ACTION_FOUND. */
    static void announce(Application application, BluetoothDevice device) {
        application.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A BLE scan finds a device: each registered LeScanCallback hears of it. */
    static void advertise(BluetoothDevice device) {
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            callback.onLeScan(device, -50, new byte[0]);
        }
    }

    /**
     * The device offers the printer's GATT service; it answers each packet written to the
     * characteristic with a notification of the bytes that answer computes from it.
     */
    interface Answer {
        byte[] to(byte[] received);
    }

    static void offerPrinterService(final BluetoothDevice device, final Answer answer) {
        final BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(device).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
            @Override
            public void onNewGattConnection(BluetoothGatt gatt) {
                ShadowBluetoothGatt shadow = shadowOf(gatt);
                final BluetoothGattCallback link = shadow.getGattCallback();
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
                    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                        byte[] reply = answer.to(characteristic.getValue());
                        link.onCharacteristicWrite(gatt, characteristic, status);
                        characteristic.setValue(reply);
                        link.onCharacteristicChanged(gatt, characteristic);
                    }
                });
                shadow.addDiscoverableService(service);
                shadow.notifyConnection(device.getAddress());
            }
        });
    }

    static final Answer ECHO = new Answer() {
        @Override
        public byte[] to(byte[] received) {
            return received;
        }
    };

    private static void printRecord() {
        for (String line : NZNative.GetRecord()) {
            System.out.println("  NZNative." + line);
        }
        NZNative.ClearRecord();
    }

    @Test
    public void run() throws Exception {
        Application application = grantBluetooth();
        List<String[]> devices = parseDevices(System.getProperty("devices", "Printer A@00:11:22:33:44:55,Scale@66:77:88:99:AA:BB"));
        byte[] data = System.getProperty("data", "Hello from NZBleIO: this text goes out in 20-byte packets.").getBytes(StandardCharsets.UTF_8);

        System.out.println("Classic discovery (NZBtDeviceEnumerator)");
        NZBtDeviceEnumerator classic = new NZBtDeviceEnumerator();
        classic.initBroadcast(application);
        System.out.println("  StartScan -> " + classic.StartScan(1001, 2002));
        for (String[] device : devices) {
            announce(application, remoteDevice(device[0], device[1], BluetoothDevice.DEVICE_TYPE_CLASSIC));
        }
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
            advertise(remoteDevice(device[0], device[1], BluetoothDevice.DEVICE_TYPE_LE));
        }
        ble.StopScan();
        printRecord();

        System.out.println("BLE I/O (NZBleIO) with " + devices.get(0)[1] + ", which echoes what it receives");
        offerPrinterService(remoteDevice(devices.get(0)[0], devices.get(0)[1], BluetoothDevice.DEVICE_TYPE_LE), ECHO);
        NZBleIO io = new NZBleIO();
        System.out.println("  Open -> " + io.Open(devices.get(0)[1]));
        System.out.println("  Write " + data.length + " bytes -> " + io.Write(data, 0, data.length));
        byte[] buffer = new byte[data.length];
        int read = io.Read(buffer, 0, buffer.length, 1000);
        System.out.println("  Read -> " + read + ": " + new String(buffer, 0, Math.max(read, 0), StandardCharsets.UTF_8));
        io.Close();
        System.out.println("  Close, IsOpened -> " + io.IsOpened());
    }
}
