/*
 * Finds classic Bluetooth devices through the system adapter and passes each found device's name
 * and address to a native callback. initBroadcast registers a receiver for the found,
 * discovery-started and discovery-finished broadcasts, so it must run before StartScan for results
 * to arrive. StartScan stores the callback pointer and the context value that the receiver reads.
 * It turns the adapter on if needed, restarts discovery, and polls in 10 ms sleeps until the
 * adapter state changes or a deadline passes. StopScan cancels discovery the same way, and
 * uninitBroadcast unregisters the receiver.
 */
package com.lvrenyang.nzio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import java.util.List;

public class NZBtDeviceEnumerator {
	
	private static final String TAG = "NZBtDeviceEnumerator";
	
	/**
	 * Native callback address set by StartScan and read by the receiver; while it is zero, found
	 * devices are only logged.
	 */
	private long function_ptr = 0;
	private long private_data = 0;

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		 
		 @Override
		 public void onReceive(Context context, Intent intent) {
		  String receivedAction = intent.getAction();
		  // Each ACTION_FOUND broadcast carries one device, so the callback fires once per
		  // broadcast, and the same device can be reported more than once.
		  if (BluetoothDevice.ACTION_FOUND.equals(receivedAction)) {
		   BluetoothDevice bluetoothDevice = intent
		     .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		   if (bluetoothDevice != null) {
			   String device_name = bluetoothDevice.getName();
			   String device_address = bluetoothDevice.getAddress();
			   // getType exists only from API 18; on older releases every found device is passed
			   // on. From API 18, LE-only and unknown types are dropped, while classic and
			   // dual-mode devices are passed on.
			   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				   int device_type = bluetoothDevice.getType();
				   if (device_type != BluetoothDevice.DEVICE_TYPE_CLASSIC && device_type != BluetoothDevice.DEVICE_TYPE_DUAL) {
					   Log.i(TAG, "onBtScan Ignored "+device_type+" "+device_name+" "+device_address);
					   return;
				   }
			   }
			   Log.i(TAG, "onBtScan "+device_name+" "+device_address);
			   
			   // The empty-string concatenation turns a null name into the text "null", so the
			   // callback never gets a null string.
			   if (NZBtDeviceEnumerator.this.function_ptr != 0)
				   NZNative.OnBluetoothDeviceScan(NZBtDeviceEnumerator.this.function_ptr, 
						   NZBtDeviceEnumerator.this.private_data, 
						   ""+device_name, 
						   ""+device_address);
		   }
		  } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED
		    .equals(receivedAction)) {
			  Log.i(TAG, "BluetoothAdapter.ACTION_DISCOVERY_STARTED");
		  } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
		    .equals(receivedAction)) {
			  Log.i(TAG, "BluetoothAdapter.ACTION_DISCOVERY_FINISHED");
		  }
		 }
	};
	
	private IntentFilter intentFilter = new IntentFilter();
	
	public void initBroadcast(Context ctx) {
		// The hasAction checks keep repeated initBroadcast calls from adding duplicate actions to
		// the shared filter, but registerReceiver still runs on every call.
		if (intentFilter.hasAction(BluetoothDevice.ACTION_FOUND) == false)
			intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
		
		if (intentFilter.hasAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED) == false)
			intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		
		if (intentFilter.hasAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED) == false)
			intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		
		ctx.registerReceiver(broadcastReceiver, intentFilter);
		checkPermission(ctx);
	}
	
	public void uninitBroadcast(Context ctx) {
		ctx.unregisterReceiver(broadcastReceiver);
	}
	
	public boolean StartScan(long function_ptr, long private_data) {
		Log.i(TAG, "StartScan");
		boolean ret = false;
			
		this.function_ptr = function_ptr;
		this.private_data = private_data;
		
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			// If enable() is accepted, isEnabled is polled for up to 10 s; if the adapter is still
			// off afterwards, the check below skips discovery and StartScan returns false.
			if (!adapter.isEnabled()) {
				if (adapter.enable()) {
					long lTimeToWait = 10 * 1000;
					long lBeginTime = System.currentTimeMillis();
					while (System.currentTimeMillis() - lBeginTime < lTimeToWait) {
						if (adapter.isEnabled())
							break;
						// An interrupt is only printed, and the loop keeps polling until its
						// condition or deadline is reached.
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			if (adapter.isEnabled())
			{
				// A discovery that is already running is cancelled first, with up to a 2 s wait
				// for it to stop or for the adapter to turn off, so that startDiscovery begins a
				// fresh scan.
				if (adapter.isDiscovering())
				{
					Log.i(TAG, "StartScan Find adapter.isDiscovering, Set adapter.cancelDiscovery.");
					adapter.cancelDiscovery();
					long lTimeToWait = 2 *1000;
					long lBeginTime = System.currentTimeMillis();
					while (System.currentTimeMillis() - lBeginTime < lTimeToWait) {
						if (adapter.isDiscovering() == false || adapter.isEnabled() == false)
							break;
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					Log.i(TAG, "StartScan Set adapter.cancelDiscovery Finished");
				}
				
				Log.i(TAG, "StartScan adapter.startDiscovery");
				// The assignment sets ret to the result of startDiscovery. ret stays true even if
				// isDiscovering does not turn true within the 2 s wait.
				if (ret = adapter.startDiscovery()){
					long lTimeToWait = 2 *1000;
					long lBeginTime = System.currentTimeMillis();
					while (System.currentTimeMillis() - lBeginTime < lTimeToWait) {
						if (adapter.isDiscovering() == true || adapter.isEnabled() == false)
							break;
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		Log.i(TAG, "StartScan "+(ret?"Success":"Failed"));
		return ret;
	}
	
	/**
	 * Reports false when the device has no Bluetooth adapter.
	 */
	public boolean IsScanning()
	{
		boolean ret = false;
		
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			ret = adapter.isDiscovering();
		}
		
		return ret;
	}
	
	public void StopScan() {
		Log.i(TAG, "StopScan");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			// Nothing is cancelled when the adapter is off. Otherwise this blocks for up to 2 s,
			// until isDiscovering turns false.
			if (adapter.isEnabled())
			{
				adapter.cancelDiscovery();
				long lTimeToWait = 2 *1000;
				long lBeginTime = System.currentTimeMillis();
				while (System.currentTimeMillis() - lBeginTime < lTimeToWait) {
					if (adapter.isDiscovering() == false)
						break;
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Log.i(TAG, "StopScan Finished");
			}
		}
	}
	
	/**
	 * The GPS provider is preferred over the network provider. A SecurityException or any other
	 * throwable, such as a missing location service, is printed and swallowed, so initBroadcast
	 * still completes.
	 */
	@SuppressWarnings("deprecation")
	private void checkPermission(Context ctx) {
		// Queries the last known location; the result itself is not used.
		try {
			LocationManager locationManager = (LocationManager) ctx
					.getSystemService(Context.LOCATION_SERVICE);
			List<String> locationProviders = locationManager.getProviders(true);
			if (locationProviders.contains(LocationManager.GPS_PROVIDER)) {
				locationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			} else if (locationProviders
					.contains(LocationManager.NETWORK_PROVIDER)) {
				locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}

		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
	}
}
