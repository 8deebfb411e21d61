/*
 * Turns Android's asynchronous Wi-Fi Direct (WifiP2pManager) calls into blocking static calls that
 * return a result. A private looper thread receives every framework callback. Each listener stores
 * its answer in a static field and increments a matching counter. Each blocking helper saves that
 * counter, sends its request, then polls every millisecond until the counter rises, a timeout
 * passes, or the handler, channel or Wi-Fi state stops being valid. InitHandlerAndManager must
 * succeed before the connect, disconnect and query methods can do anything (ConnectDeviceV3 calls
 * it itself). All state is static, so the process shares one looper thread and one channel.
 */
package com.lvrenyang.nzio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.ChannelListener;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.net.wifi.p2p.WifiP2pManager.GroupInfoListener;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collection;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class NZWiFiP2PDeviceManager {
	private static final String TAG = "NZWiFiP2PDeviceManager";
	/**
	 * Handler on the looper thread started by CreateHandler. It is volatile because that thread
	 * writes it while the caller polls for it.
	 */
	private static volatile Handler mHandler = null;
	private static WifiP2pManager mWifiP2pManager = null;
	private static volatile WifiP2pManager.Channel mChannel = null;
	private static WifiManager mWifiManager = null;
	/**
	 * Serializes InitHandlerAndManager and UninitHandlerAndManager, so two callers cannot both
	 * start a looper thread or both open a channel.
	 */
	private static Lock mInitLocker = new ReentrantLock();
	
	private static WifiP2pInfo mWifiP2pInfo = null;
	/**
	 * Each UpdatedCount is raised only inside its listener callback. A waiter compares the count
	 * with its saved value to tell a fresh answer from an older one left in the field.
	 */
	private static volatile int mWifiP2pInfoUpdatedCount = 0;
	private static volatile WifiP2pGroup mWifiP2pGroup = null;
	private static volatile int mWifiP2pGroupUpdatedCount = 0;
	private static volatile Collection<WifiP2pDevice> mWifiP2pDeviceList = null;
	private static volatile int mWifiP2pDeviceListUpdatedCount = 0;
	
	/**
	 * For each action, the listener writes the result flag before it raises the count. Both are
	 * volatile, so a waiter that sees the count rise also reads the result of that same callback.
	 */
	private static volatile int mDiscoverPeersActionCallbackCount = 0;
	private static volatile boolean mDiscoverPeersActionCallbackResult = false;
	private static volatile int mConnectActionCallbackCount = 0;
	private static volatile boolean mConnectActionCallbackResult = false;
	private static volatile int mCancelConnectActionCallbackCount = 0;
	private static volatile boolean mCancelConnectActionCallbackResult = false;
	private static volatile int mRemoveGroupActionCallbackCount = 0;
	private static volatile boolean mRemoveGroupActionCallbackResult = false;
	
	private static ChannelListener mChannelListener = new ChannelListener() {
		
		@Override
		public void onChannelDisconnected() {
			// The channel is dead, so IsManagerValid reports false and init creates a new one.
			Log.i(TAG, "onChannelDisconnected");
			mChannel = null;
		}
	};
	
	/**
	 * Called on the looper thread. RequestConnectionInfo reads mWifiP2pInfo back once
	 * mWifiP2pInfoUpdatedCount has risen.
	 */
	private static ConnectionInfoListener mConnectionInfoListener = new ConnectionInfoListener() {
		
		@Override
		public void onConnectionInfoAvailable(WifiP2pInfo info) {
			mWifiP2pInfo = info;
			mWifiP2pInfoUpdatedCount ++;
		}
	};
	
	private static GroupInfoListener mGroupInfoListener = new GroupInfoListener() {
		
		@Override
		public void onGroupInfoAvailable(WifiP2pGroup group) {
			mWifiP2pGroup = group;
			mWifiP2pGroupUpdatedCount ++;
		}
	};
	
	private static PeerListListener mPeerListListener = new PeerListListener() {
		
		@Override
		public void onPeersAvailable(WifiP2pDeviceList peers) {
			// Stores the framework's device collection as delivered. RequestPeers and
			// IsPeerRequested later scan it by device address.
			mWifiP2pDeviceList = peers.getDeviceList();
			mWifiP2pDeviceListUpdatedCount++;
		}
	};
	
	/**
	 * The callback only reports whether the framework accepted the discovery request. Peers found
	 * by the scan are read later through requestPeers.
	 */
	private static ActionListener mDiscoverPeersActionListener = new ActionListener() {
		
		@Override
		public void onSuccess() {
			mDiscoverPeersActionCallbackResult = true;
			mDiscoverPeersActionCallbackCount ++;
			Log.i(TAG, "Start Discover Peers");
		}
		
		@Override
		public void onFailure(int reasonCode) {
			mDiscoverPeersActionCallbackResult = false;
			mDiscoverPeersActionCallbackCount ++;
			Log.i(TAG, "Failed To Start Discover Peers reasonCode:"+reasonCode);
		}
	};
	
	private static ActionListener mConnectActionListener = new ActionListener() {
		
		@Override
		public void onSuccess() {
			mConnectActionCallbackResult = true;
			mConnectActionCallbackCount ++;
			Log.i(TAG, "Start Connect");
		}
		
		@Override
		public void onFailure(int reasonCode) {
			mConnectActionCallbackResult = false;
			mConnectActionCallbackCount ++;
			Log.i(TAG, "Failed To Start Connect reasonCode:"+reasonCode);
		}
	};
	
	private static ActionListener mCancelConnectActionListener = new ActionListener() {
		
		@Override
		public void onSuccess() {
			mCancelConnectActionCallbackResult = true;
			mCancelConnectActionCallbackCount ++;
			Log.i(TAG, "Start Cancel Connect");
		}
		
		@Override
		public void onFailure(int reasonCode) {
			mCancelConnectActionCallbackResult = false;
			mCancelConnectActionCallbackCount ++;
			Log.i(TAG, "Failed To Start Cancel Connect reasonCode:"+reasonCode);
		}
	};
	
	private static ActionListener mRemoveGroupActionListener = new ActionListener() {
		
		@Override
		public void onSuccess() {
			mRemoveGroupActionCallbackResult = true;
			mRemoveGroupActionCallbackCount ++;
			Log.i(TAG, "Start Disconnect");
		}
		
		@Override
		public void onFailure(int reasonCode) {
			mRemoveGroupActionCallbackResult = false;
			mRemoveGroupActionCallbackCount ++;
			Log.i(TAG, "Failed To Start Disconnect reasonCode:"+reasonCode);
		}
	};
	
	/**
	 * mHandler must be published from inside the new thread, because the Handler binds to that
	 * thread's looper. The caller busy-waits up to 10 s for the field to become non-null. If a
	 * handler already exists, the thrown exception is caught and the method returns true, because
	 * IsHandlerValid still holds.
	 */
	private static boolean CreateHandler(){
		try {
			if (mHandler != null) throw new Exception("handle alerady exist");
			
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					Looper.prepare();
					// Assigned before Looper.loop, because loop() does not return until the looper
					// is quit.
					mHandler = new Handler();
					Looper.loop();
				}
			}).start();
			
			long beginTime = System.currentTimeMillis();
			while (System.currentTimeMillis() - beginTime < 10*1000 && mHandler == null) {
				Thread.sleep(1);
			}
			
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
		return IsHandlerValid();
	}
	
	/**
	 * Quitting the looper makes Looper.loop return, which lets the thread started by CreateHandler
	 * finish its run method.
	 */
	private static void DestoryHandler(){
		if (mHandler != null) {
			try {
				mHandler.getLooper().quit();
			} catch (Throwable tr) {
				tr.printStackTrace();
			}
			mHandler = null;
		}
	}
	
	private static boolean IsHandlerValid(){
		return mHandler != null;
	}
 
	/**
	 * The channel is bound to the handler's looper so callbacks arrive on that thread. The calling
	 * thread sleeps while it polls, so callbacks delivered to it would not run until it stopped
	 * waiting. A null mHandler makes getLooper throw; the error is caught and the method returns
	 * false.
	 */
	@SuppressWarnings("deprecation")
	private static boolean CreateManager(Context ctx){
		try {
			mWifiManager = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			
			mWifiP2pManager = (WifiP2pManager)ctx.getApplicationContext().getSystemService(Context.WIFI_P2P_SERVICE);
			mChannel = mWifiP2pManager.initialize(ctx.getApplicationContext(), mHandler.getLooper(), mChannelListener);
			Log.i(TAG, "Init Success. mWifiManager:"+mWifiManager+" mWifiP2pManager:"+mWifiP2pManager+" mChannel:"+mChannel);
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
		return IsManagerValid();
	}
	
	private static void DestoryManager(){
		try {
			// The channel is copied first so the fields can be cleared at once; IsManagerValid
			// then reads false before close runs.
			WifiP2pManager.Channel channel = mChannel;
			mWifiManager = null;
			mWifiP2pManager = null;
			mChannel = null;
			// Releases the channel's registration with the system service.
			if (channel != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) channel.close();
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
	}
	
	private static boolean IsManagerValid(){
		return mWifiManager != null &&
			mWifiP2pManager != null &&
			mChannel != null;
	}
	
	/**
	 * The handler is created first because CreateManager needs its looper. Each part is created
	 * only if it is currently missing, so repeated calls reuse an existing thread and channel.
	 * Returns true only when both parts are valid.
	 */
	public static boolean InitHandlerAndManager(Context ctx){
		mInitLocker.lock();
		if (!IsHandlerValid()) CreateHandler();
		if (!IsManagerValid()) CreateManager(ctx);
		mInitLocker.unlock();
		return IsHandlerValid() && IsManagerValid();
	}
	
	public static void UninitHandlerAndManager(){
		mInitLocker.lock();
		// The channel is closed while its looper is still running; the looper thread is stopped
		// last.
		DestoryManager();
		DestoryHandler();
		mInitLocker.unlock();
	}
	
	/**
	 * With no manager, getWifiState throws a NullPointerException, which is caught, so the method
	 * reports false.
	 */
	private static boolean IsWiFiEnabled(){
		try {
			if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) return true;
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
		return false;
	}
	
	private static boolean IsWiFiEnabling(){
		try {
			if (mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) return true;
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
		return false;
	}

	/**
	 * setWifiEnabled is called only when Wi-Fi is neither enabled nor enabling. If it is already
	 * enabling, nothing waits and the result is whatever IsWiFiEnabled reads at that moment, which
	 * can be false.
	 */
	private static boolean EnableWiFi(){
		try {
			if (!IsWiFiEnabled() && !IsWiFiEnabling()) {
				if (mWifiManager.setWifiEnabled(true)) {
					long beginTime = System.currentTimeMillis();
					// Waits up to 20 s for the state to reach ENABLED; it may still read DISABLED
					// right after the call. If setWifiEnabled returns false, there is no wait at all.
					while (System.currentTimeMillis() - beginTime < 20*1000 && !IsWiFiEnabled()) {
						Thread.sleep(1);
					}
				}
			}
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
		return IsWiFiEnabled();
	}
	
	/**
	 * Returns the next connection info delivered after this call, or null after 10 s, or as soon
	 * as the handler, channel or Wi-Fi becomes invalid. For example, if the count is 4 when saved
	 * and the callback raises it to 5, the loop sees 5 > 4 and returns mWifiP2pInfo.
	 */
	private static WifiP2pInfo WifiP2pManager_RequestConnectionInfo(){
		WifiP2pInfo info = null;
		try {
			if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
				int lastUpdatedCount = mWifiP2pInfoUpdatedCount;
				
				mWifiP2pManager.requestConnectionInfo(mChannel, mConnectionInfoListener);
				
				long beginTime = System.currentTimeMillis();
				while (System.currentTimeMillis() - beginTime < 10*1000) {
					if (mWifiP2pInfoUpdatedCount > lastUpdatedCount) {
						info = mWifiP2pInfo;
						break;
					}
					
					if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
						Thread.sleep(1);
					}else {
						break;
					}
				}
			}
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
		return info;
	}
	
	/**
	 * Counts as connected only when a group has formed and the owner address is known. A timed-out
	 * or invalid request yields null, which reads as not connected.
	 */
	private static boolean IsConnectionConnected(){
		boolean connected = false;
		try {
			WifiP2pInfo info = WifiP2pManager_RequestConnectionInfo();
			if (info != null && info.groupFormed && info.groupOwnerAddress != null){
				connected = true;
			}
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
		return connected;
	}
	
	/**
	 * Each pass sends a fresh connection info request that can itself wait up to 10 s. With
	 * timeout 5000, a pass that starts at 4999 ms can finish near 15 s.
	 */
	private static boolean WaitConnectionConnected(int timeout){
		boolean connected = false;
		try {
			if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
				long beginTime = System.currentTimeMillis();
				while (System.currentTimeMillis() - beginTime < timeout) {
					if (IsConnectionConnected()) {
						connected = true;
						break;
					}
					
					if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
						Thread.sleep(1);
					}else {
						break;
					}
				}
			}
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
		return connected;
	}
	
	/**
	 * Returns true at once if nothing is connected. If the channel or Wi-Fi becomes invalid, the
	 * loop ends, and the final check then reads not connected because the info request returns
	 * null.
	 */
	private static boolean WaitConnectionDisconnected(int timeout){
		if (IsConnectionConnected()) {
			try {
				long beginTime = System.currentTimeMillis();
				while (System.currentTimeMillis() - beginTime < timeout) {
					if (!IsConnectionConnected()) {
						break;
					}
							
					if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
						Thread.sleep(1);
					}else {
						break;
					}
				}
			} catch (Throwable tr) {
				tr.printStackTrace();
			}
		}
		return !IsConnectionConnected();
	}
	
	@SuppressLint("MissingPermission")
	private static boolean WifiP2pManager_Connect(String address){
		boolean result = false;
		try {
			if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
				// Only the device address is set in the config; every other WifiP2pConfig field
				// keeps its default value.
				WifiP2pConfig config = new WifiP2pConfig();
				config.deviceAddress = address;
				
				int lastCallbackCount = mConnectActionCallbackCount;
				
				mWifiP2pManager.connect(mChannel, config, mConnectActionListener);
				
				long beginTime = System.currentTimeMillis();
				while (System.currentTimeMillis() - beginTime < 10*1000) {
					if (mConnectActionCallbackCount > lastCallbackCount) {
						result = mConnectActionCallbackResult;
						break;
					}
					
					if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
						Thread.sleep(1);
					}else {
						break;
					}
				}
			}
		} catch (SecurityException ex) {
			ex.printStackTrace();
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
		return result;
	}
	
	@SuppressLint("MissingPermission")
	private static boolean WifiP2pManager_CancelConnect(){
		boolean result = false;
		try {
			if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
				int lastCallbackCount = mCancelConnectActionCallbackCount;
				
				mWifiP2pManager.cancelConnect(mChannel, mCancelConnectActionListener);
				
				long beginTime = System.currentTimeMillis();
				while (System.currentTimeMillis() - beginTime < 10*1000) {
					if (mCancelConnectActionCallbackCount > lastCallbackCount) {
						result = mCancelConnectActionCallbackResult;
						break;
					}
					
					if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
						Thread.sleep(1);
					}else {
						break;
					}
				}
			}
		} catch (SecurityException ex) {
			ex.printStackTrace();
		} catch (Throwable tr) {
			tr.printStackTrace();
		}	
		return result;
	}
	
	@SuppressLint("MissingPermission")
	private static boolean WifiP2pManager_Disconnect(){
		boolean result = false;
		try {
			if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
				int lastCallbackCount = mRemoveGroupActionCallbackCount;
				
				mWifiP2pManager.removeGroup(mChannel, mRemoveGroupActionListener);
				
				long beginTime = System.currentTimeMillis();
				while (System.currentTimeMillis() - beginTime < 10*1000) {
					if (mRemoveGroupActionCallbackCount > lastCallbackCount) {
						result = mRemoveGroupActionCallbackResult;
						break;
					}
					
					if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
						Thread.sleep(1);
					}else {
						break;
					}
				}
			}
		} catch (SecurityException ex) {
			ex.printStackTrace();
		} catch (Throwable tr) {
			tr.printStackTrace();
		}	
		return result;
	}
	
	@SuppressLint("MissingPermission")
	private static Collection<WifiP2pDevice> WifiP2pManager_RequestPeers(){
		Collection<WifiP2pDevice> deviceList = null;
		try {
			if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
				int lastUpdatedCount = mWifiP2pDeviceListUpdatedCount;
				
				mWifiP2pManager.requestPeers(mChannel, mPeerListListener);
				
				long beginTime = System.currentTimeMillis();
				while (System.currentTimeMillis() - beginTime < 10*1000) {
					if (mWifiP2pDeviceListUpdatedCount > lastUpdatedCount) {
						deviceList = mWifiP2pDeviceList;
						break;
					}
					
					if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
						Thread.sleep(1);
					}else {
						break;
					}
				}
			}
		} catch (SecurityException ex) {
			ex.printStackTrace();
		} catch (Throwable tr) {
			tr.printStackTrace();
		}	
		return deviceList;
	}
	
	/**
	 * A null or empty address never matches. The comparison is exact String.equals against
	 * deviceAddress, so letter case must match what the framework reports.
	 */
	private static boolean IsPeerRequested(String address){
		boolean requested = false;
		try {
			Collection<WifiP2pDevice> deviceList = WifiP2pManager_RequestPeers();
			if (deviceList != null) {
				for (WifiP2pDevice device : deviceList) {
					if (address != null && !address.isEmpty() && address.equals(device.deviceAddress)) {
						requested = true;
						break;
					}
				}
			}
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
		return requested;
	}
	
	/**
	 * Each pass sends a new requestPeers call, so the scan started by DiscoverPeers can add the
	 * device between passes.
	 */
	private static boolean WaitPeerRequested(String address, int timeout){
		boolean requested = false;
		try {
			if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
				long beginTime = System.currentTimeMillis();
				while (System.currentTimeMillis() - beginTime < timeout) {
					if (IsPeerRequested(address)) {
						requested = true;
						break;
					}
							
					if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
						Thread.sleep(1);
					}else {
						break;
					}
				}
			}
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
		return requested;
	}
	
	@SuppressLint("MissingPermission")
	private static boolean WifiP2pManager_DiscoverPeers(){
		boolean result = false;
		try {
			if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
				int lastCallbackCount = mDiscoverPeersActionCallbackCount;
				
				mWifiP2pManager.discoverPeers(mChannel, mDiscoverPeersActionListener);
				
				long beginTime = System.currentTimeMillis();
				while (System.currentTimeMillis() - beginTime < 10*1000) {
					if (mDiscoverPeersActionCallbackCount > lastCallbackCount) {
						result = mDiscoverPeersActionCallbackResult;
						break;
					}
					
					if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
						Thread.sleep(1);
					}else {
						break;
					}
				}
			}
		} catch (SecurityException ex) {
			ex.printStackTrace();
		} catch (Throwable tr) {
			tr.printStackTrace();
		}	
		return result;
	}

	@SuppressLint("MissingPermission")
	private static WifiP2pGroup WifiP2pManager_RequestGroupInfo(){
		WifiP2pGroup group = null;
		try {
			if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
				int lastUpdatedCount = mWifiP2pGroupUpdatedCount;
				
				mWifiP2pManager.requestGroupInfo(mChannel, mGroupInfoListener);
				
				long beginTime = System.currentTimeMillis();
				while (System.currentTimeMillis() - beginTime < 10*1000) {
					if (mWifiP2pGroupUpdatedCount > lastUpdatedCount) {
						group = mWifiP2pGroup;
						break;
					}
								
					if (IsHandlerValid() && IsManagerValid() && IsWiFiEnabled()) {
						Thread.sleep(1);
					}else {
						break;
					}
				}
			}
		} catch (SecurityException ex) {
			ex.printStackTrace();
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
		return group;
	}
	
	/**
	 * true only when the group's owner has exactly this device address.
	 */
	private static boolean IsGroupOwnerDevice(String address){
		boolean isowner = false;	
		try {
			WifiP2pGroup group = WifiP2pManager_RequestGroupInfo();
			if (group != null) {
				WifiP2pDevice device = group.getOwner();
				if (device != null) {
					if (address != null && !address.isEmpty() && address.equals(device.deviceAddress)) {
						isowner = true;
					}
				}
			}	
		} catch (SecurityException ex) {
			ex.printStackTrace();
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
		return isowner;
	}
	
	/**
	 * Scans the group's client list for an exact address match. A null group or null client list
	 * reads as not a client.
	 */
	private static boolean IsGroupClientDevice(String address){
		boolean isclient = false;	
		try {
			WifiP2pGroup group = WifiP2pManager_RequestGroupInfo();
			if (group != null) {
				Collection<WifiP2pDevice> deviceList = group.getClientList();
				if (deviceList != null) {
					for (WifiP2pDevice device : deviceList) {
						if (address != null && !address.isEmpty() && address.equals(device.deviceAddress)) {
							isclient = true;
							break;
						}
					}
				}
			}	
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
		return isclient;
	}
	
	/**
	 * Every step that fails throws, which is caught, so the method returns false. It also returns
	 * false if any connection already exists, even one to this address; ConnectDeviceV2 handles
	 * that case. The timeout is applied once to peer discovery and once to group formation, so the
	 * total time can exceed twice the timeout.
	 */
	public static boolean ConnectDevice(String address, int timeout){
		boolean result = false;
		try {
			if (!IsHandlerValid()) throw new Exception("Invalid Handler");
			if (!IsManagerValid()) throw new Exception("Invalid Manager");
			if (!IsWiFiEnabled()) EnableWiFi();
			if (!IsWiFiEnabled()) throw new Exception("WiFi Not Enabled");
			if (IsConnectionConnected()) throw new Exception("Connection Already Connected");
			if (!IsPeerRequested(address)) {
				// The result is ignored. WaitPeerRequested decides whether the peer showed up.
				WifiP2pManager_DiscoverPeers();
				if (!WaitPeerRequested(address, timeout)) {
					throw new Exception("Unable To Request Peer "+address);
				}
			}
			if (!WifiP2pManager_Connect(address)) {
				throw new Exception("Failed To Connect "+address);
			}
			if (!WaitConnectionConnected(timeout)) {
				throw new Exception("Connect Timeout "+address);
			}
			result = IsConnectionConnected();
			if (result) Log.i(TAG, "Connected To "+address);
			else Log.i(TAG, "Unable To Connect "+address);
			
			// The returned group is discarded. The call only refreshes mWifiP2pGroup after a
			// successful connect.
			WifiP2pManager_RequestGroupInfo();
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
		return result;
	}
	
	/**
	 * If already connected to this address, as owner or as client, it returns true without
	 * reconnecting. A connection to any other device is dropped first, so the connect in
	 * ConnectDevice does not fail with "Already Connected".
	 */
	public static boolean ConnectDeviceV2(String address, int timeout){
		if (IsDeviceConnected()) {
			if (IsGroupOwnerDevice(address)) {
				Log.i(TAG, "Alerady Be Group Owner Device "+address);
				return true;
			}
			if (IsGroupClientDevice(address)) {
				Log.i(TAG, "Alerady Be Group Client Device "+address);
				return true;
			}
			Log.i(TAG, "Alerady Connected To Other Device. Disconnect First.");
			DisconnectDevice();
		}
		return ConnectDevice(address, timeout);
	}
	
	/**
	 * The result of ConnectDeviceV2 is not used. The caller gets whatever owner host address is
	 * reported afterwards, null when no group is formed.
	 */
	public static String ConnectDeviceV3(String address, int timeout, Context ctx){
		InitHandlerAndManager(ctx);
		ConnectDeviceV2(address, timeout);
		return GetGroupOwnerHostAddress();
	}
	
	/**
	 * Cancels any pending negotiation before removing the group, then waits up to 2 s for the
	 * connection to drop. All results are ignored.
	 */
	public static void DisconnectDevice(){
		try {
			WifiP2pManager_CancelConnect();
			WifiP2pManager_Disconnect();
			WaitConnectionDisconnected(2000);
			Log.i(TAG, "Disconnected");
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
	}
	
	public static boolean IsDeviceConnected(){
		return IsConnectionConnected();
	}
	
	/**
	 * Returns the group owner's IP address as text, or null when the info request fails or no
	 * group has formed.
	 */
	public static String GetGroupOwnerHostAddress(){
		String hostAddress = null;
		try {
			WifiP2pInfo info = WifiP2pManager_RequestConnectionInfo();
			if (info != null && info.groupFormed && info.groupOwnerAddress != null){
				hostAddress = info.groupOwnerAddress.getHostAddress();
			}
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
		return hostAddress;
	}
}
