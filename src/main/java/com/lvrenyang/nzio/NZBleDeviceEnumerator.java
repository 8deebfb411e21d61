/*
 * Runs Bluetooth LE scans and passes each device found to native code through
 * NZNative.OnBluetoothDeviceScan, along with the opaque function pointer and private data given to
 * StartScan. StartScan stores those two values and turns the adapter on if needed, waiting up to
 * 10 s for it. It then registers the shared callback object, which StopScan later unregisters.
 */
package com.lvrenyang.nzio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

public class NZBleDeviceEnumerator {
	
	private static final String TAG = "NZBleDeviceEnumerator";
	
	private long function_ptr = 0;
	private long private_data = 0;
	
	private BluetoothAdapter.LeScanCallback callback = new BluetoothAdapter.LeScanCallback() {
		
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			final String device_name = device.getName();
			final String device_address = device.getAddress();
			Log.i(TAG, "onLeScan " + device_name + " " + device_address);
			// A zero function pointer means no native receiver was given, so scan results are only
			// logged.
			if (function_ptr != 0)
			{
				// Joining with "" turns a null name or address into the text "null", so the native
				// side gets a string in every case.
				NZNative.OnBluetoothDeviceScan(function_ptr, private_data, "" + device_name, "" + device_address);
			}
		}
	};
	
	public boolean StartScan(long function_ptr, long private_data)
	{
		this.function_ptr = function_ptr;
		this.private_data = private_data;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null){
			if (false == adapter.isEnabled()){
				if (adapter.enable()){
					long beginTick = System.currentTimeMillis();
					// Polls every 10 ms. If enable() returned false or the 10 s pass, the
					// isEnabled check below fails and StartScan returns false.
					while (System.currentTimeMillis() - beginTick < 10000 && !adapter.isEnabled()){
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
							// Keeps the interrupt for the caller and stops waiting.
							Thread.currentThread().interrupt();
							break;
						}
					}
				}
			}
			
			if (adapter.isEnabled()){
				return adapter.startLeScan(callback);
			}
		}
		return false;
	}
	
	public void StopScan()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null){
			if (adapter.isEnabled()){
				adapter.stopLeScan(callback);
			}
		}
	}
}
