package com.lvrenyang.nzio;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the printer library's native side, which receives the enumerators' reports. Each
 * report is recorded with all its arguments, in order, for a caller to read and clear.
 */
public class NZNative {

	private static final List<String> record = new ArrayList<String>();

	public static synchronized void OnBluetoothDeviceScan(long function_ptr, long private_data, String name, String address) {
		record.add("OnBluetoothDeviceScan(" + function_ptr + ", " + private_data + ", " + name + ", " + address + ")");
	}

	public static synchronized void OnWiFiP2PDeviceScan(long function_ptr, long private_data, String name, String address, String primaryDeviceType) {
		record.add("OnWiFiP2PDeviceScan(" + function_ptr + ", " + private_data + ", " + name + ", " + address + ", " + primaryDeviceType + ")");
	}

	public static synchronized List<String> GetRecord() {
		return new ArrayList<String>(record);
	}

	public static synchronized void ClearRecord() {
		record.clear();
	}
}
