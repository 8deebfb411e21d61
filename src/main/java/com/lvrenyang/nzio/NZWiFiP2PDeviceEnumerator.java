/*
 * Finds Wi-Fi Direct peers and passes each peer's name, address and primary device type to a
 * native callback. initBroadcast gets the WifiP2pManager, opens a channel on the main looper and
 * registers a receiver for P2P broadcasts. When the receiver gets a peers-changed broadcast, it
 * calls requestPeers, and its listener walks the returned list. StartScan stores the callback and
 * starts discoverPeers, whose outcome is only logged asynchronously. IsScanning always reports
 * true, and StopScan stops peer discovery.
 */
package com.lvrenyang.nzio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import java.util.Collection;

public class NZWiFiP2PDeviceEnumerator {

	private static final String TAG = "WiFiP2PDeviceEnumerator";

	/**
	 * Set by StartScan and read by the peer listener; while it is zero, peers are only logged.
	 */
	private long function_ptr = 0;
	private long private_data = 0;

	private WifiP2pManager mManager = null;
	private WifiP2pManager.Channel mChannel = null;
	private WifiP2pManager.PeerListListener mPeerListListener = new WifiP2pManager.PeerListListener() {

		@Override
		public void onPeersAvailable(WifiP2pDeviceList peers) {
			Collection<WifiP2pDevice> deviceList = peers.getDeviceList();

			// Every peer in the current list is forwarded on each peers-changed broadcast, so one
			// device is reported again on later broadcasts.
			for (WifiP2pDevice device : deviceList) {
				Log.i(TAG, device.deviceName + " " + device.deviceAddress + " "
						+ device.primaryDeviceType);	
				
				if (NZWiFiP2PDeviceEnumerator.this.function_ptr != 0)
					NZNative.OnWiFiP2PDeviceScan(
							NZWiFiP2PDeviceEnumerator.this.function_ptr,
							NZWiFiP2PDeviceEnumerator.this.private_data,
							device.deviceName,
							device.deviceAddress,
							device.primaryDeviceType);
			}

		}

	};

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
				// A missing extra defaults to -1 and is logged as not enabled.
				int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE,
						-1);
				if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
					Log.i(TAG, "Wifi P2P is enabled");
				} else {
					Log.i(TAG, "Wi-Fi P2P is not enabled");
				}
			} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION
					.equals(action)) {
				// mManager is null until initBroadcast runs, so a broadcast that arrives earlier
				// requests nothing.
				if (mManager != null) {
					try {
						mManager.requestPeers(mChannel, mPeerListListener);
					} catch(SecurityException ex) {
						ex.printStackTrace();
					} catch(Throwable tr) {
						tr.printStackTrace();
					}
				}
			} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION
					.equals(action)) {
			} else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION
					.equals(action)) {
			}
		}

	};

	private IntentFilter intentFilter = new IntentFilter();

	public void initBroadcast(Context ctx) {
		mManager = (WifiP2pManager) ctx
				.getSystemService(Context.WIFI_P2P_SERVICE);
		// The channel uses the main looper, so the listeners' callbacks run on the main thread.
		mChannel = mManager.initialize(ctx, ctx.getMainLooper(), null);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		intentFilter
				.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		intentFilter
				.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
		ctx.registerReceiver(broadcastReceiver, intentFilter);
	}

	public void uninitBroadcast(Context ctx) {
		ctx.unregisterReceiver(broadcastReceiver);
	}

	public boolean StartScan(long function_ptr, long private_data) {
		this.function_ptr = function_ptr;
		this.private_data = private_data;
		
		try {
			// discoverPeers returns at once. Found peers arrive later through peers-changed
			// broadcasts, not through this listener.
			mManager.discoverPeers(mChannel, new WifiP2pManager.ActionListener() {

				@Override
				public void onSuccess() {
					Log.i(TAG, "Start Discover Peers");
				}

				@Override
				public void onFailure(int reasonCode) {
					Log.i(TAG, "Failed To Start Discover Peers. reasonCode:"
							+ reasonCode);
				}
			});
		} catch(SecurityException ex) {
			ex.printStackTrace();
		} catch(Throwable tr) {
			tr.printStackTrace();
		}
		
		// Returns true even when discoverPeers threw or later fails; the failure is only logged.
		return true;
	}

	public boolean IsScanning() {
		return true;
	}

	public void StopScan() {
		// This call has no try/catch, so StopScan needs initBroadcast to have set mManager and
		// mChannel.
		mManager.stopPeerDiscovery(mChannel, new WifiP2pManager.ActionListener() {

			@Override
			public void onSuccess() {
				Log.i(TAG, "Stop Discover Peers");
			}

			@Override
			public void onFailure(int reasonCode) {
				Log.i(TAG,
						"Failed To Stop Discover Peers. reasonCode:"
								+ reasonCode);
			}
		});
	}

}
