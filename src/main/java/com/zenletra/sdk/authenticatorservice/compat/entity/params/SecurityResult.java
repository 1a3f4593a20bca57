/*
 * Serializes a status code and payload as little-endian result, payload length, then payload
 * bytes.
 */
package com.zenletra.sdk.authenticatorservice.compat.entity.params;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * definitions of ifaa command result
 *
 */
public class SecurityResult {

	private int result;
	private byte[] buffer;

	public SecurityResult(int result, byte[] resultBuf) {
		this.result = 0;
		buffer = null;

		this.result = result;
		if (resultBuf == null) {
			buffer = new byte[0];
		} else {
			buffer = resultBuf;
		}
	}

	public byte[] getSecurityResult(){

		// Eight bytes hold the two ints. For example, result 0 with 3 payload bytes yields 11
		// bytes, and a null payload yields 8.
		ByteBuffer byteBuffer = ByteBuffer.allocate(8 + this.buffer.length);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		byteBuffer.putInt(result);
		byteBuffer.putInt(this.buffer.length);
		byteBuffer.put(this.buffer);

		return byteBuffer.array();
	}
}
