/*
 * Robolectric tests drive the Wi-Fi Direct enumerator, device manager and client socket against
 * ShadowWifiP2pRadio. Before each test, setUp fills the radio's peers with two devices and clears
 * NZNative's record, where scan reports arrive. The device manager keeps its state in static
 * fields, which the helpers here read by reflection and tearDown releases after each test. Every
 * connection succeeds only because the radio reports the group owner at the loopback address, so
 * the socket tests reach a server socket on this machine.
 */
package com.lvrenyang.nzio;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pGroup;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.lvrenyang.nzio.NZIOExample.echoServer;
import static com.lvrenyang.nzio.NZIOExample.p2pPeers;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NZWiFiP2PTest {

    private static final String PRINTER = "02:11:22:33:44:55";
    private static final String OTHER = "02:66:77:88:99:AA";

    private Application application;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        ShadowWifiP2pRadio.reset();
        // Two peers: one named Printer and one with an empty name part, which is why the first
        // expected scan line below shows an empty name.
        ShadowWifiP2pRadio.setPeersInRange(p2pPeers("Printer@" + PRINTER + ",@" + OTHER));
        // The record is static, so without clearing it a scan test would also see reports left by
        // earlier tests.
        NZNative.ClearRecord();
    }

    @After
    public void tearDown() {
        // The manager's handler and group are static, so a test that skipped this would hand its
        // connection state to the next one.
        NZWiFiP2PDeviceManager.UninitHandlerAndManager();
    }

    /**
     * Reads one of the manager's private static int counters, so a test can compare counts taken
     * before and after a call.
     */
    private static int staticCount(String field) {
        return ReflectionHelpers.<Integer>getStaticField(NZWiFiP2PDeviceManager.class, field);
    }

    /**
     * mWifiP2pGroup must be set when this runs, or getOwner() throws NullPointerException.
     */
    private static String groupOwner() {
        WifiP2pGroup group = ReflectionHelpers.getStaticField(NZWiFiP2PDeviceManager.class, "mWifiP2pGroup");
        return group.getOwner().deviceAddress;
    }

    @Test
    public void discoveryReportsEachPeer() {
        NZWiFiP2PDeviceEnumerator enumerator = new NZWiFiP2PDeviceEnumerator();
        enumerator.initBroadcast(application);
        // 3 and 4 come back unchanged as the first two arguments of every OnWiFiP2PDeviceScan line
        // expected below.
        assertTrue(enumerator.StartScan(3, 4));
        // The discovery broadcast and the radio's listener replies are queued on the main looper,
        // so nothing is reported until it is idled here, before StopScan.
        shadowOf(Looper.getMainLooper()).idle();
        enumerator.StopScan();
        enumerator.uninitBroadcast(application);
        List<String> record = NZNative.GetRecord();
        // Sorting lets the comparison ignore the order in which the two peers were reported.
        Collections.sort(record);
        assertEquals(Arrays.asList(
                "OnWiFiP2PDeviceScan(3, 4, , " + OTHER + ", 3-0050F204-1)",
                "OnWiFiP2PDeviceScan(3, 4, Printer, " + PRINTER + ", 3-0050F204-1)"), record);
    }

    @Test
    public void deviceManagerConnectsAndDisconnects() {
        assertTrue(NZWiFiP2PDeviceManager.InitHandlerAndManager(application));
        assertFalse(NZWiFiP2PDeviceManager.IsDeviceConnected());
        assertTrue(NZWiFiP2PDeviceManager.ConnectDevice(PRINTER, 2000));
        assertTrue(NZWiFiP2PDeviceManager.IsDeviceConnected());
        assertEquals("127.0.0.1", NZWiFiP2PDeviceManager.GetGroupOwnerHostAddress());
        assertEquals(PRINTER, groupOwner());
        NZWiFiP2PDeviceManager.DisconnectDevice();
        assertFalse(NZWiFiP2PDeviceManager.IsDeviceConnected());
        assertNull(NZWiFiP2PDeviceManager.GetGroupOwnerHostAddress());
        // After the disconnect, ConnectDeviceV3 must form a group again before it can return the
        // owner's address.
        assertEquals("127.0.0.1", NZWiFiP2PDeviceManager.ConnectDeviceV3(PRINTER, 2000, application));
    }

    /** Wi-Fi that, as on a device, still reads disabled when setWifiEnabled returns and comes on soon after. */
    @Implements(WifiManager.class)
    public static class ShadowSlowWifiManager extends ShadowWifiManager {
        @Implementation
        @Override
        protected boolean setWifiEnabled(final boolean enabled) {
            // The state changes 100 ms later on another thread, so a caller that reads it right
            // after this returns still sees Wi-Fi disabled and has to wait. An interrupt ends the
            // thread without changing the state.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                    setWifiState(enabled ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED);
                }
            }).start();
            return true;
        }
    }

    @Test
    @Config(shadows = ShadowSlowWifiManager.class)
    public void connectDeviceTurnsWiFiOnAndWaitsForIt() {
        // Starting disabled makes ConnectDevice turn Wi-Fi on; the 2000 ms timeout leaves room for
        // the 100 ms delay.
        shadowOf((WifiManager) application.getSystemService(Context.WIFI_SERVICE)).setWifiState(WifiManager.WIFI_STATE_DISABLED);
        NZWiFiP2PDeviceManager.InitHandlerAndManager(application);
        assertTrue(NZWiFiP2PDeviceManager.ConnectDevice(PRINTER, 2000));
    }

    @Test
    public void connectDeviceFailsForAPeerNotInRange() {
        NZWiFiP2PDeviceManager.InitHandlerAndManager(application);
        // This address is not among the peers, so the radio answers connect with onFailure; the
        // short timeout keeps the test quick.
        assertFalse(NZWiFiP2PDeviceManager.ConnectDevice("02:00:00:00:00:01", 300));
        assertFalse(NZWiFiP2PDeviceManager.IsDeviceConnected());
    }

    @Test
    public void connectDeviceV2ReusesTheGroupOfTheSamePeerAndLeavesAnother() {
        NZWiFiP2PDeviceManager.InitHandlerAndManager(application);
        assertTrue(NZWiFiP2PDeviceManager.ConnectDevice(PRINTER, 2000));
        // Counts taken here show whether the next ConnectDeviceV2 to the same peer starts a new
        // connect or removes the group.
        int connects = staticCount("mConnectActionCallbackCount");
        int removes = staticCount("mRemoveGroupActionCallbackCount");
        assertTrue(NZWiFiP2PDeviceManager.ConnectDeviceV2(PRINTER, 2000));
        assertEquals(connects, staticCount("mConnectActionCallbackCount"));
        assertEquals(removes, staticCount("mRemoveGroupActionCallbackCount"));

        assertTrue(NZWiFiP2PDeviceManager.ConnectDeviceV2(OTHER, 2000));
        // Switching to the other peer removes the current group exactly once before joining the
        // new owner.
        assertEquals(removes + 1, staticCount("mRemoveGroupActionCallbackCount"));
        assertEquals(OTHER, groupOwner());
    }

    @Test
    public void socketIOJoinsThePeerAndTalksToItsPort() throws Exception {
        ServerSocket printerPort = echoServer();
        NZWiFiP2PClientSocketIO io = new NZWiFiP2PClientSocketIO();
        // Open has to join the group of PRINTER, then connect to the loopback owner address at the
        // echo server's port.
        assertTrue(io.Open(PRINTER, printerPort.getLocalPort(), 2000, application));
        byte[] data = "ESC/POS over Wi-Fi Direct".getBytes(StandardCharsets.UTF_8);
        assertEquals(data.length, io.Write(data, 0, data.length));
        byte[] buffer = new byte[data.length];
        // The same bytes come back because the server echoes what it receives.
        assertEquals(data.length, io.Read(buffer, 0, buffer.length, 2000));
        assertArrayEquals(data, buffer);
        io.Close();
        assertFalse(io.IsOpened());
        printerPort.close();
    }

    @Test
    public void socketIOFailsWithoutAListenerAndStaysClosed() throws Exception {
        // Binding port 0 picks a free port; closing it right away leaves nothing listening, so the
        // connect is refused.
        ServerSocket closedPort = new ServerSocket(0);
        closedPort.close();
        NZWiFiP2PClientSocketIO io = new NZWiFiP2PClientSocketIO();
        assertFalse(io.Open(PRINTER, closedPort.getLocalPort(), 1000, application));
        assertFalse(io.IsOpened());
        // -1 on Write and Read shows that a failed Open leaves no socket behind.
        assertEquals(-1, io.Write(new byte[1], 0, 1));
        assertEquals(-1, io.Read(new byte[1], 0, 1, 100));
    }
}
