/*
 * Parses the little-endian command header: a version int, a length-prefixed signature, a
 * length-prefixed package name and a command int. It also records how many bytes the header spans.
 */
package com.zenletra.sdk.authenticatorservice.compat.entity.params;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * definitions of command header
 *
 */
public class SecurityHeader {

	private int version;             //data struct version
	private byte[] signature;        //signature data
	private String packageName;      //package name for this request
	private int command;             //request command
	private int headerTotalLen;      //the length of whole header

	public SecurityHeader(byte[] param) {
		version = 0;
		signature = null;
		packageName = null;
		command = -1;
		headerTotalLen = 0;

		ByteBuffer byteBuffer = ByteBuffer.wrap(param);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		version = byteBuffer.getInt();
		// A truncated or inconsistent header stops parsing with BufferUnderflowException instead
		// of reading past the data.
		signature = readLengthPrefixed(byteBuffer);
		byte[] packageNameBuf = readLengthPrefixed(byteBuffer);
		// Decoded with the platform default charset.
		packageName = new String(packageNameBuf);
		command = byteBuffer.getInt();
		// Read position plus four. For example, a 64-byte signature and a 10-byte name put the
		// position at 4+4+64+4+10+4 = 90, giving 94.
		headerTotalLen = byteBuffer.position() + 4;
	}

	private static byte[] readLengthPrefixed(ByteBuffer byteBuffer) {
		int len = byteBuffer.getInt();
		// A negative length, or one larger than the bytes left, is rejected before any array is
		// allocated.
		if (len < 0 || len > byteBuffer.remaining()) {
			throw new BufferUnderflowException();
		}
		byte[] buf = new byte[len];
		byteBuffer.get(buf);
		return buf;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public byte[] getSignature() {
		return signature;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public int getCommand() {
		return command;
	}

	public void setCommand(int command) {
		this.command = command;
	}

	public int getHeaderTotalLen() {
		return headerTotalLen;
	}

	public void setHeaderTotalLen(int headerTotalLen) {
		this.headerTotalLen = headerTotalLen;
	}
}
