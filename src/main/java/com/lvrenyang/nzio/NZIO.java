package com.lvrenyang.nzio;

/**
 * Base of the library's links: each one says whether it is open, writes and reads bytes.
 */
public abstract class NZIO {

	public abstract boolean IsOpened();

	public abstract int Write(byte[] buffer, int offset, int count);

	public abstract int Read(byte[] buffer, int offset, int count, int timeout);
}
