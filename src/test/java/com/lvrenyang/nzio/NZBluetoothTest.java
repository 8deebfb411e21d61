/*
 * Drives the nzio Bluetooth classes against Robolectric's Bluetooth shadows. NZIOExample's helpers
 * put remote devices in range and offer the printer's GATT service. The enumerator tests compare
 * NZNative.GetRecord with the reports expected. setUp grants permissions and clears that record
 * before each test, so each test sees only its own reports. The NZBleIO tests open a link through
 * openPrinter, then check how Write splits data into packets, how Read waits and keeps unread
 * bytes, and how both fail on a link that is not open.
 */
package com.lvrenyang.nzio;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.lvrenyang.nzio.NZIOExample.ECHO;
import static com.lvrenyang.nzio.NZIOExample.advertise;
import static com.lvrenyang.nzio.NZIOExample.announce;
import static com.lvrenyang.nzio.NZIOExample.grantBluetooth;
import static com.lvrenyang.nzio.NZIOExample.offerPrinterService;
import static com.lvrenyang.nzio.NZIOExample.remoteDevice;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NZBluetoothTest {

    /**
     * Must be a well-formed colon-separated address, since BluetoothAdapter.getRemoteDevice
     * rejects malformed ones.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    private Application application;

    @Before
    public void setUp() {
        application = grantBluetooth();
        NZNative.ClearRecord();
    }

    /**
     * The adapter is enabled before Open, and the peer answers each written packet through the
     * given Answer; any test using the returned link relies on Open having succeeded.
     */
    private NZBleIO openPrinter(NZIOExample.Answer answer) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        offerPrinterService(remoteDevice("Printer", ADDRESS, BluetoothDevice.DEVICE_TYPE_LE), answer);
        NZBleIO io = new NZBleIO();
        assertTrue(io.Open(ADDRESS));
        return io;
    }

    @Test
    public void classicDiscoveryReportsClassicAndDualDevicesOnly() {
        NZBtDeviceEnumerator enumerator = new NZBtDeviceEnumerator();
        enumerator.initBroadcast(application);
        assertTrue(enumerator.StartScan(7, 8));
        assertTrue(enumerator.IsScanning());
        announce(application, remoteDevice("Printer", ADDRESS, BluetoothDevice.DEVICE_TYPE_CLASSIC));
        // The dual-mode device has no name and is reported with null. The LE-only and unknown-type
        // devices must be left out.
        announce(application, remoteDevice("", "66:77:88:99:AA:BB", BluetoothDevice.DEVICE_TYPE_DUAL));
        announce(application, remoteDevice("Tag", "C0:FF:EE:00:00:01", BluetoothDevice.DEVICE_TYPE_LE));
        announce(application, remoteDevice("Odd", "C0:FF:EE:00:00:02", BluetoothDevice.DEVICE_TYPE_UNKNOWN));
        enumerator.StopScan();
        assertFalse(enumerator.IsScanning());
        enumerator.uninitBroadcast(application);
        // After uninitBroadcast no receiver hears this broadcast, so Late must not appear in the
        // record.
        announce(application, remoteDevice("Late", "C0:FF:EE:00:00:03", BluetoothDevice.DEVICE_TYPE_CLASSIC));
        assertEquals(Arrays.asList(
                "OnBluetoothDeviceScan(7, 8, Printer, " + ADDRESS + ")",
                "OnBluetoothDeviceScan(7, 8, null, 66:77:88:99:AA:BB)"), NZNative.GetRecord());
    }

    @Test
    public void bleScanReportsEachResultUntilStopped() {
        NZBleDeviceEnumerator enumerator = new NZBleDeviceEnumerator();
        assertTrue(enumerator.StartScan(5, 6));
        advertise(remoteDevice("", ADDRESS, BluetoothDevice.DEVICE_TYPE_LE));
        enumerator.StopScan();
        // StopScan must unregister the LE callback, leaving the shadow adapter with none.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertEquals(Arrays.asList("OnBluetoothDeviceScan(5, 6, null, " + ADDRESS + ")"), NZNative.GetRecord());
    }

    @Test
    public void bleIOWritesAndReadsThroughTheGattService() {
        NZBleIO io = openPrinter(ECHO);
        // The text is longer than one 20-byte packet, so Write must split it and Read must gather
        // the echoed notifications.
        byte[] data = "ESC/POS over BLE, more than twenty bytes".getBytes(StandardCharsets.UTF_8);
        assertEquals(data.length, io.Write(data, 0, data.length));
        byte[] buffer = new byte[64];
        assertEquals(data.length, io.Read(buffer, 0, buffer.length, 100));
        assertArrayEquals(data, Arrays.copyOf(buffer, data.length));
        io.Close();
        assertFalse(io.IsOpened());
    }

    @Test
    public void writeSendsPacketsInOrderAndReadKeepsWhatIsLeft() {
        final List<byte[]> packets = new ArrayList<byte[]>();
        NZBleIO io = openPrinter(new NZIOExample.Answer() {
            @Override
            public byte[] to(byte[] received) {
                packets.add(received.clone());
                return received;
            }
        });
        // With at most 20 bytes a packet, 45 bytes go out as 20 + 20 + 5. That is three packets,
        // whose concatenation must equal the data in order.
        byte[] data = new byte[45];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        assertEquals(45, io.Write(data, 0, 45));
        ByteArrayOutputStream sent = new ByteArrayOutputStream();
        for (byte[] packet : packets) {
            assertTrue(packet.length <= 20);
            sent.write(packet, 0, packet.length);
        }
        assertEquals(3, packets.size());
        assertArrayEquals(data, sent.toByteArray());

        byte[] buffer = new byte[45];
        // Read keeps unread bytes. The first read takes 10 of the 45 echoed bytes; the next asks
        // for 100 and gets the remaining 35. A third read gets 0, since nothing is left.
        assertEquals(10, io.Read(buffer, 0, 10, 100));
        assertEquals(35, io.Read(buffer, 10, 100, 100));
        assertArrayEquals(data, buffer);
        assertEquals(0, io.Read(buffer, 0, 10, 100));
    }

    /** Writes on another thread, as the caller may while it reads; the result lands in written[0]. */
    private static Thread startWrite(final NZBleIO io, final byte[] data, final int[] written) {
        // A daemon thread, so a Write stuck waiting for the peer cannot keep the JVM from exiting.
        Thread writer = new Thread(new Runnable() {
            @Override
            public void run() {
                written[0] = io.Write(data, 0, data.length);
            }
        });
        writer.setDaemon(true);
        writer.start();
        return writer;
    }

    @Test
    public void writeFailsWhenThePeerRejectsAPacket() throws Exception {
        // A null answer makes the peer report GATT_WRITE_NOT_PERMITTED, and Write must then return
        // -1.
        NZBleIO io = openPrinter(new NZIOExample.Answer() {
            @Override
            public byte[] to(byte[] received) {
                return null;
            }
        });
        int[] written = {0};
        // The join waits at most 10 s, so a Write that hangs leaves written[0] at 0 and fails the
        // assertion rather than blocking the test.
        startWrite(io, new byte[30], written).join(10000);
        assertEquals(-1, written[0]);
    }

    @Test
    public void readWaitsUpToItsTimeoutForAReply() throws Exception {
        // The peer replies only after 200 ms, so Read must keep waiting within its 5000 ms timeout
        // instead of returning 0 at once.
        NZBleIO io = openPrinter(new NZIOExample.Answer() {
            @Override
            public byte[] to(byte[] received) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
                return received;
            }
        });
        byte[] command = {0x10, 0x04, 0x01};
        // The write runs on its own thread so that Read is already waiting while the reply is
        // delayed.
        Thread writer = startWrite(io, command, new int[1]);
        byte[] reply = new byte[3];
        assertEquals(3, io.Read(reply, 0, 3, 5000));
        assertArrayEquals(command, reply);
        writer.join();
    }

    @Test
    public void writeAndReadOnAClosedLinkFail() {
        // A link that was never opened and one closed after opening must both answer -1 to Write
        // and Read.
        NZBleIO never = new NZBleIO();
        assertEquals(-1, never.Write(new byte[1], 0, 1));
        assertEquals(-1, never.Read(new byte[1], 0, 1, 100));
        NZBleIO closed = openPrinter(ECHO);
        closed.Close();
        assertEquals(-1, closed.Write(new byte[1], 0, 1));
        assertEquals(-1, closed.Read(new byte[1], 0, 1, 100));
    }
}
