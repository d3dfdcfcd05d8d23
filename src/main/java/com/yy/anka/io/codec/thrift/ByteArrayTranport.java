/*
 * Thrift transport over a fixed byte array, used as the source when a read buffer is filled; open,
 * close and write do nothing.
 */
package com.yy.anka.io.codec.thrift;

import org.apache.thrift.transport.TTransport;
import org.apache.thrift.transport.TTransportException;

public class ByteArrayTranport extends TTransport{

	private byte[] bytes;
	
	public ByteArrayTranport(byte[] bytes){
		this.bytes = bytes;
	}
	
	@Override
	public boolean isOpen() {
		return false;
	}

	@Override
	public void open() throws TTransportException {

	}

	@Override
	public void close() {

	}

	@Override
	public int read(byte[] target, int off, int len) throws TTransportException {
		// Copies from the start of the array, capped by the requested length, so a len of 10 over
		// a 4-byte array yields 4 bytes.
		int amtToRead = Math.min(len, bytes.length);
		System.arraycopy(bytes, 0, target, off, amtToRead);
		return amtToRead;
	}

	@Override
	public void write(byte[] buf, int off, int len) throws TTransportException {

	}

}
