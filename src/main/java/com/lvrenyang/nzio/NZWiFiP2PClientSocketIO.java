/*
 * Connects to a Wi-Fi P2P peer through NZWiFiP2PDeviceManager, then opens a NETClient to the
 * group-owner address it reports, and exposes that client through the NZIO read and write methods.
 */
package com.lvrenyang.nzio;

import android.content.Context;
import android.util.Log;

import com.lvrenyang.io.NETClient;

public class NZWiFiP2PClientSocketIO extends NZIO {
	
	private static final String TAG = "NZWiFiP2PClientSocketIO";
	
	private NETClient netClient = new NETClient();
	
	public boolean Open(String strServerAdress, int serverPort, int connectTimeout, Context ctx) {
		boolean ret = false;
		
		try {
			NZWiFiP2PDeviceManager.InitHandlerAndManager(ctx);
			NZWiFiP2PDeviceManager.ConnectDeviceV2(strServerAdress, connectTimeout);
			String targetIP = NZWiFiP2PDeviceManager.GetGroupOwnerHostAddress();
			// With no group-owner address, the client is not opened, and ret comes only from
			// IsOpened below.
			if (targetIP != null && !targetIP.isEmpty())
				ret = netClient.Open(targetIP, serverPort, connectTimeout);
			// IsOpened overrides the result of netClient.Open, and any failure ends in Close.
			ret = IsOpened();
			if (ret) {
				Log.i(TAG, "Connected "+" to "+strServerAdress+" "+targetIP+" "+serverPort);
			}
			else {
				Log.i(TAG, "Failed Connect to "+strServerAdress);
				Close();
			}
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
		
		return ret;
	}
	
	public void Close() {
		try {
			netClient.Close();
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
	}

	@Override
	public boolean IsOpened() {
		boolean ret = false;
		
		try {
			ret = netClient.IsOpened();
		} catch (Throwable tr) {
			tr.printStackTrace();
		}
		
		return ret;
	}

	@Override
	public int Write(byte[] buffer, int offset, int count) {
		
		if (!IsOpened())
		{
			return -1;
		}
		
		int nBytesWritten = -1;

		try {
			nBytesWritten = netClient.Write(buffer, offset, count);
		} catch (Throwable tr) {
			tr.printStackTrace();
		}

		return nBytesWritten;
	}

	@Override
	public int Read(byte[] buffer, int offset, int count, int timeout) {
		
		if (!IsOpened())
		{
			return -1;
		}
		
		int nBytesReaded = 0;

		try {
			nBytesReaded = netClient.Read(buffer, offset, count, timeout);
		} catch (Throwable tr) {
			tr.printStackTrace();
		}

		return nBytesReaded;
	}
}
