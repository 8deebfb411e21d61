/*
 * Gives byte-stream I/O over a Bluetooth LE GATT link. Open retries BaseOpen for up to 20 s. Each
 * BaseOpen connects and waits while the callbacks start service discovery, request notifications
 * and publish both characteristics. The callback and the polling methods share state only through
 * the volatile fields and the rxBuffer queue. Write splits data into packets, and
 * WritePackWithResponse waits on the result stored by onCharacteristicWrite. Notifications are
 * queued in rxBuffer, and Read drains the queue one byte at a time.
 */
package com.lvrenyang.nzio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;
import android.util.Log;

import java.util.UUID;
import java.util.Vector;

public class NZBleIO extends NZIO {

    private static final String TAG = "NZBleIO";

    private static final UUID service_uuid = UUID.fromString("e7810a71-73ae-499d-8c15-faa9aef0c3f2");
    private static final UUID read_characteristic_uuid = UUID.fromString("bef8d6c9-9c21-4c9e-b632-bd58c1009f9f");
    /**
     * The read and write UUIDs are equal, so both characteristic fields end up pointing to the
     * same characteristic, which is written to and also notifies.
     */
    private static final UUID write_characteristic_uuid = UUID.fromString("bef8d6c9-9c21-4c9e-b632-bd58c1009f9f");
    private static final UUID client_characteristic_configuration_uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Holds 0 while a packet is pending, 1 after a successful write callback and -1 after a failed
     * one. WritePackWithResponse resets it before each packet.
     */
    private volatile int mCharacteristicWriteResult;

    BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
    private BluetoothGatt mGatt = null;
    /**
     * The two characteristics are set together in onServicesDiscovered and cleared together on
     * failure or close. BaseOpen and the writers treat "both non-null" as ready.
     */
    private volatile BluetoothGattCharacteristic mReadCharacteristic = null;
    private volatile BluetoothGattCharacteristic mWriteCharacteristic = null;
    /**
     * isConnected follows the link state, and isOpening lets a disconnect cut BaseOpen's wait
     * short. isOpened is the result callers see, and only BaseOpen sets it true.
     */
    private volatile boolean isConnected = false;
    private volatile boolean isOpening = false;
    private volatile boolean isOpened = false;

    /**
     * Works as a FIFO: the callback appends and Read takes from index 0. Each Vector call is
     * synchronized, so the two sides can use it at once.
     */
    private Vector<Byte> rxBuffer = new Vector<Byte>();

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "onConnectionStateChange  status:" + status + " newState:" + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                isConnected = true;
                // Discovery completes in onServicesDiscovered, and only that step lets BaseOpen's
                // wait succeed.
                if (gatt.discoverServices()) {
                    Log.i(TAG, "discoverServices started");
                } else {
                    Log.i(TAG, "discoverServices failed");
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Clearing isOpening ends BaseOpen's wait loop early. isOpened is left as it is,
                // so a dropped link shows up through the IsConnected checks in Read and Write.
                isConnected = false;
                isOpening = false;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.i(TAG, "onServicesDiscovered  status:" + status);

            BluetoothGattService svc = gatt.getService(service_uuid);

            // If the service is missing, the characteristics stay null and BaseOpen gives up after
            // its 10 s wait.
            if (svc != null) {
                BluetoothGattCharacteristic wc = svc.getCharacteristic(write_characteristic_uuid);
                BluetoothGattCharacteristic rc = svc.getCharacteristic(read_characteristic_uuid);

                if (wc != null) {
                    wc.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }

                if (rc != null) {
                    gatt.setCharacteristicNotification(rc, true);
                    // The peer only notifies once its client configuration descriptor says so.
                    BluetoothGattDescriptor cccd = rc.getDescriptor(client_characteristic_configuration_uuid);
                    if (cccd != null) {
                        cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(cccd);
                    }
                }

                // They are assigned only when both exist, and only after notification setup has
                // been requested, so BaseOpen never sees a half-prepared link as ready.
                if (wc != null && rc != null) {
                    mWriteCharacteristic = wc;
                    mReadCharacteristic = rc;
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "onCharacteristicRead  status:" + status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "onCharacteristicWrite  status:" + status);
            }

            // Any nonzero value ends the wait in WritePackWithResponse, but only 1 counts as bytes
            // written.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                mCharacteristicWriteResult = 1;
            } else {
                mCharacteristicWriteResult = -1;
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Bytes are queued in arrival order; a 5-byte notification, for example, makes 5 more
            // bytes available to Read.
            byte[] buffer = characteristic.getValue();
            int bytesRead = buffer.length;
            for (int i = 0; i < bytesRead; i++) {
                rxBuffer.add(buffer[i]);
            }
            String  str = "Recv " + bytesRead + " Bytes: ";
            for (int i = 0; i < bytesRead; i++) {
                str += String.format("%02X ", buffer[i]);
            }
            Log.i(TAG, str);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
            Log.i(TAG, "onDescriptorRead  status:" + status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            Log.i(TAG, "onDescriptorWrite  status:" + status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            Log.i(TAG, "onReliableWriteCompleted  status:" + status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Log.i(TAG, "onReadRemoteRssi  rssi:" + rssi + " status:" + status);
        }
    };


    /**
     * Makes one connection attempt and returns IsOpened. It connects, waits up to 10 s for both
     * characteristics, checks that the link stays up, and tears everything down on failure.
     */
    private boolean BaseOpen(String addr) {
        try {
            isOpening = true;
            BluetoothDevice device = mAdapter.getRemoteDevice(addr);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // From Android M the LE transport is requested explicitly. The context argument is
                // null in both branches.
                mGatt = device.connectGatt(null, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                mGatt = device.connectGatt(null, false, mGattCallback);
            }

            if (mGatt != null) {
                long beginTick = System.currentTimeMillis();
                // Stops when both characteristics are set, the adapter turns off, a disconnect
                // clears isOpening, or 10 s pass.
                while (System.currentTimeMillis() - beginTick < 10 * 1000 && mAdapter.isEnabled() && isOpening) {
                    if (mWriteCharacteristic != null && mReadCharacteristic != null) {
                        break;
                    }
                    Thread.sleep(1);
                }
            }

            // make sure the link stays up briefly after the characteristics were found
            if (mWriteCharacteristic != null && mReadCharacteristic != null) {
                long beginTick = System.currentTimeMillis();
                while (System.currentTimeMillis() - beginTick < 100 &&
                        mAdapter.isEnabled()) {
                    if (isConnected) {
                        Thread.sleep(1);
                    } else {
                        mWriteCharacteristic = null;
                        mReadCharacteristic = null;
                        break;
                    }
                }
            }

            if (mWriteCharacteristic != null && mReadCharacteristic != null) {
                isOpened = true;
            } else {
                // On failure it disconnects, waits up to 10 s for isConnected to drop, then closes
                // and clears the GATT. This way the next retry from Open starts without a leftover
                // connection.
                mGatt.disconnect();
                long beginTick = System.currentTimeMillis();
                while (System.currentTimeMillis() - beginTick < 10 * 1000 && mAdapter.isEnabled() && isConnected) {
                    Thread.sleep(1);
                }
                mGatt.close();
                mGatt = null;
                mReadCharacteristic = null;
                mWriteCharacteristic = null;
            }
        } catch (Throwable t) {
            Log.e(TAG, t.toString());
        }

        return IsOpened();
    }

    /**
     * Throws and catches its own exception when the adapter is off, so the result is false with no
     * retries. Any other exception is logged and also gives IsOpened.
     */
    public boolean Open(String address) {

        try {
            if (!mAdapter.isEnabled()) {
                throw new Exception("BluetoothAdapter not enabled");
            }

            mAdapter.cancelDiscovery();

            Log.i(TAG, "Connecting to " + address);

            long beginTick = System.currentTimeMillis();
            // The 20 s limit is checked only between attempts, and one attempt can take 10 s to
            // connect plus 10 s to disconnect. An attempt that starts at 19 s therefore still runs
            // to its end.
            while (System.currentTimeMillis() - beginTick < 20 * 1000 && mAdapter.isEnabled() &&
                    false == BaseOpen(address)) {
                Thread.sleep(1);
            }

            if (IsOpened()) {
                Log.i(TAG, "Connected  to " + address);
            } else {
                Log.i(TAG, "Failed Connect to " + address);
            }
        } catch (Throwable t) {
            Log.e(TAG, t.toString());
        }

        return IsOpened();
    }

    /**
     * Sets isOpened false first, so a WritePackWithResponse wait in progress throws "Not Opened".
     * The fields are cleared even if disconnect or close throws.
     */
    public synchronized void Close() {
        isOpened = false;
        BluetoothGatt gatt = mGatt;
        if (gatt != null) {
            try {
                gatt.disconnect();
                long beginTick = System.currentTimeMillis();
                while (System.currentTimeMillis() - beginTick < 10 * 1000 && mAdapter.isEnabled() && isConnected) {
                }
                mGatt.close();
            } catch (Throwable t) {
                Log.i(TAG, t.toString());
            }
            mGatt = null;
            mReadCharacteristic = null;
            mWriteCharacteristic = null;
            Log.i(TAG, "Closed");
        }
    }

    @Override
    public boolean IsOpened() {
        return isOpened;
    }

    public boolean IsConnected() {
        return isConnected;
    }

    /**
     * Returns -1 when not opened, not connected or lacking a GATT or characteristic. It returns
     * pack.length when the write is acknowledged as successful, and 0 on a failed write, a timeout
     * or an exception. For example, an acknowledged 20-byte packet gives 20.
     */
    private int WritePackWithResponse(byte[] pack, int timeout) {
        if (!IsOpened()) {
            return -1;
        }

        if (!IsConnected()) {
            return -1;
        }

        if (mGatt == null) {
            return -1;
        }

        BluetoothGattCharacteristic writeCharacteristic = mWriteCharacteristic;
        if (writeCharacteristic == null) {
            return -1;
        }

        try {

            // Reset before sending so that the result of the previous packet is not read as this
            // packet's result.
            mCharacteristicWriteResult = 0;

            if (!writeCharacteristic.setValue(pack)) {
                throw new Exception("mWriteCharacteristic.setValue Failed");
            }

            if (!mGatt.writeCharacteristic(mWriteCharacteristic)) {
                throw new Exception("mGatt.writeCharacteristic Failed");
            }

            long beginTick = System.currentTimeMillis();
            // timeout is in milliseconds. A drop in connection or open state ends the wait through
            // an exception instead of waiting out the full time.
            while (System.currentTimeMillis() - beginTick < timeout) {
                if (IsConnected()) {
                    if (IsOpened()) {
                        if (mCharacteristicWriteResult != 0) {
                            break;
                        }
                    } else {
                        throw new Exception("Not Opened");
                    }
                } else {
                    throw new Exception("Not Connected");
                }
                Thread.sleep(1);
            }
        } catch (Throwable t) {
            Log.e(TAG, t.toString());
        }
        int nBytesWritten = 0;
        // Both -1 (failed) and 0 (timed out) leave nBytesWritten at 0.
        if (mCharacteristicWriteResult > 0) {
            nBytesWritten = pack.length;
        }
        return nBytesWritten;
    }

    @Override
    public int Write(byte[] buffer, int offset, int count) {
        if (!IsOpened()) {
            return -1;
        }

        if (!IsConnected()) {
            return -1;
        }

        int nBytesWritten = 0;
        while (nBytesWritten < count) {
            int bytesRemain = count - nBytesWritten;
            try {
                // send in packets of at most 20 bytes
                int nPacketSize = Math.min(20, bytesRemain);
                byte[] packet = new byte[nPacketSize];
                System.arraycopy(buffer, offset + nBytesWritten, packet, 0, nPacketSize);
                int nSended = WritePackWithResponse(packet, 10 * 1000);
                // A chunk that is not acknowledged fails the write.
                if (nSended > 0) {
                    nBytesWritten += nSended;
                    continue;
                } else {
                    throw new Exception("Write Failed");
                }
            } catch (Throwable t) {
                Log.e(TAG, t.toString());
                nBytesWritten = -1;
            }
            // Reached only through the catch, because every successful packet continues the loop.
            break;
        }
        return nBytesWritten;
    }

    @Override
    public int Read(byte[] buffer, int offset, int count, int timeout) {
        if (!IsOpened()) {
            return -1;
        }

        if (!IsConnected()) {
            return -1;
        }

        int nBytesReaded = 0;

        try {
            long beginTick = System.currentTimeMillis();
            while (true) {
                if (System.currentTimeMillis() - beginTick < timeout) {
                    // Returns as soon as count bytes are copied; an empty queue is waited on until
                    // the timeout.
                    if (nBytesReaded == count) {
                        break;
                    } else if (rxBuffer.size() <= 0) {
                        Thread.sleep(1);
                    } else {
                        buffer[offset + nBytesReaded] = rxBuffer.get(0);
                        rxBuffer.remove(0);
                        nBytesReaded++;
                    }
                } else {
                    break;
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, t.toString());
        }
        return nBytesReaded;
    }

}
