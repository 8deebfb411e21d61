package com.lvrenyang.io;

import android.util.Log;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * TCP link: open from a successful Open until Close.
 */
public class NETClient {

	private static final String TAG = "NETClient";

	private volatile Socket socket = null;

	/**
	 * Connects within timeout ms and says whether it did.
	 */
	public synchronized boolean Open(String ip, int port, int timeout) {
		Close();
		try {
			Socket s = new Socket();
			s.connect(new InetSocketAddress(ip, port), timeout);
			socket = s;
		} catch (Throwable tr) {
			Log.i(TAG, "Failed Connect to " + ip + ":" + port + " " + tr);
		}
		return IsOpened();
	}

	public boolean IsOpened() {
		return socket != null;
	}

	/**
	 * Returns the count written, -1 when closed or when sending fails.
	 */
	public int Write(byte[] buffer, int offset, int count) {
		Socket s = socket;
		if (s == null)
			return -1;
		try {
			s.getOutputStream().write(buffer, offset, count);
			s.getOutputStream().flush();
			return count;
		} catch (Throwable tr) {
			Log.i(TAG, "Write " + tr);
			return -1;
		}
	}

	/**
	 * Returns up to count bytes that arrive within timeout ms, 0 when none arrive, -1 when closed
	 * or when the link fails.
	 */
	public int Read(byte[] buffer, int offset, int count, int timeout) {
		Socket s = socket;
		if (s == null)
			return -1;
		int nBytesReaded = 0;
		long beginTick = System.currentTimeMillis();
		try {
			InputStream in = s.getInputStream();
			while (nBytesReaded < count) {
				long remain = timeout - (System.currentTimeMillis() - beginTick);
				if (remain <= 0)
					break;
				s.setSoTimeout((int) remain);
				int n;
				try {
					n = in.read(buffer, offset + nBytesReaded, count - nBytesReaded);
				} catch (SocketTimeoutException e) {
					break;
				}
				if (n < 0)
					break;
				nBytesReaded += n;
			}
		} catch (Throwable tr) {
			Log.i(TAG, "Read " + tr);
			return -1;
		}
		return nBytesReaded;
	}

	public synchronized void Close() {
		Socket s = socket;
		socket = null;
		if (s != null) {
			try {
				s.close();
			} catch (Throwable tr) {
				Log.i(TAG, "Close " + tr);
			}
		}
	}
}
