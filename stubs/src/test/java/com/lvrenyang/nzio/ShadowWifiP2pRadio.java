/*
 * State is static and shared by every WifiP2pManager instance. A connect to an address found in
 * peersInRange sets the one group, with a copy of that peer as owner. removeGroup and
 * cancelConnect clear that group, and requestConnectionInfo and requestGroupInfo report from it.
 */
package com.lvrenyang.nzio;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Wi-Fi Direct radio and the peers in range, registered for every Robolectric
 * run (robolectric.properties). It adds what ShadowWifiP2pManager lacks (discoverPeers,
 * requestPeers, stopPeerDiscovery, cancelConnect) and forms a group on connect: the peer owns it,
 * at the loopback address, since the printer's socket runs on this machine. Listeners are
 * answered on the looper that their channel was initialized with, until the channel is closed.
 */
@Implements(WifiP2pManager.class)
public class ShadowWifiP2pRadio extends ShadowWifiP2pManager {

    private static final List<WifiP2pDevice> peersInRange = new ArrayList<WifiP2pDevice>();
    private static final Map<WifiP2pManager.Channel, Handler> handlers = new HashMap<WifiP2pManager.Channel, Handler>();
    private static WifiP2pGroup group = null;

    /** The peers that discovery finds and connect can join. */
    public static synchronized void setPeersInRange(List<WifiP2pDevice> peers) {
        peersInRange.clear();
        peersInRange.addAll(peers);
    }

    /** Back to no peers and no group; Robolectric resets only its own shadows between tests. */
    public static synchronized void reset() {
        ShadowWifiP2pManager.reset();
        peersInRange.clear();
        handlers.clear();
        group = null;
    }

    private static synchronized void answer(WifiP2pManager.Channel channel, Runnable reply) {
        Handler handler = handlers.get(channel);
        if (handler != null) handler.post(reply);
    }

    /** A channel that its app closes: the radio forgets it. */
    @Implements(WifiP2pManager.Channel.class)
    public static class ShadowRadioChannel {
        @RealObject
        private WifiP2pManager.Channel channel;

        @Implementation
        protected void close() {
            synchronized (ShadowWifiP2pRadio.class) {
                handlers.remove(channel);
            }
        }
    }

    private static void succeed(WifiP2pManager.Channel channel, final WifiP2pManager.ActionListener listener) {
        answer(channel, new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onSuccess();
            }
        });
    }

    @Implementation
    @Override
    protected WifiP2pManager.Channel initialize(Context context, Looper looper, WifiP2pManager.ChannelListener listener) {
        WifiP2pManager.Channel channel = super.initialize(context, looper, listener);
        synchronized (ShadowWifiP2pRadio.class) {
            handlers.put(channel, new Handler(looper));
        }
        return channel;
    }

    @Implementation
    protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(channel, listener);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
    }

    @Implementation
    protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        succeed(channel, listener);
    }

    @Implementation
    protected void requestPeers(WifiP2pManager.Channel channel, final WifiP2pManager.PeerListListener listener) {
        final WifiP2pDeviceList peers = new WifiP2pDeviceList();
        synchronized (ShadowWifiP2pRadio.class) {
            for (WifiP2pDevice peer : peersInRange) peers.update(new WifiP2pDevice(peer));
        }
        answer(channel, new Runnable() {
            @Override
            public void run() {
                listener.onPeersAvailable(peers);
            }
        });
    }

    @Implementation
    @Override
    protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config, final WifiP2pManager.ActionListener listener) {
        WifiP2pDevice owner = null;
        synchronized (ShadowWifiP2pRadio.class) {
            for (WifiP2pDevice peer : peersInRange) {
                if (peer.deviceAddress.equals(config.deviceAddress)) owner = new WifiP2pDevice(peer);
            }
            if (owner != null) {
                group = new WifiP2pGroup();
                group.setOwner(owner);
                group.setNetworkName("DIRECT-" + owner.deviceName);
            }
        }
        if (owner != null) {
            succeed(channel, listener);
        } else {
            answer(channel, new Runnable() {
                @Override
                public void run() {
                    if (listener != null) listener.onFailure(WifiP2pManager.ERROR);
                }
            });
        }
    }

    @Implementation
    protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        removeGroup(channel, listener);
    }

    @Implementation
    @Override
    protected void removeGroup(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        synchronized (ShadowWifiP2pRadio.class) {
            group = null;
        }
        succeed(channel, listener);
    }

    @Implementation
    @Override
    protected void requestConnectionInfo(WifiP2pManager.Channel channel, final WifiP2pManager.ConnectionInfoListener listener) {
        final WifiP2pInfo info = new WifiP2pInfo();
        synchronized (ShadowWifiP2pRadio.class) {
            if (group != null) {
                info.groupFormed = true;
                info.groupOwnerAddress = InetAddress.getLoopbackAddress();
            }
        }
        answer(channel, new Runnable() {
            @Override
            public void run() {
                listener.onConnectionInfoAvailable(info);
            }
        });
    }

    @Implementation
    @Override
    protected void requestGroupInfo(WifiP2pManager.Channel channel, final WifiP2pManager.GroupInfoListener listener) {
        final WifiP2pGroup current;
        synchronized (ShadowWifiP2pRadio.class) {
            current = group == null ? null : new WifiP2pGroup(group);
        }
        answer(channel, new Runnable() {
            @Override
            public void run() {
                listener.onGroupInfoAvailable(current);
            }
        });
    }
}
