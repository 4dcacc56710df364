package com.talbelor.ble;

import java.io.ByteArrayOutputStream;

/**
 * Reassembles one received frame (see ProtoBytesTx for its header) from its pieces.
 */
public class ProtoBytesRx {
	private ByteArrayOutputStream mBuffer = new ByteArrayOutputStream();

	public void addBytes(byte[] piece) {
		mBuffer.write(piece, 0, piece.length);
	}

	private int getShort(int offset) {
		byte[] buf = mBuffer.toByteArray();
		return ((buf[offset] & 0xFF) << 8) | (buf[offset + 1] & 0xFF);
	}

	/** The frame's length from its header; the header's size while that is not received yet. */
	public int getTargetLength() {
		return mBuffer.size() < ProtoBytesTx.HEADER_SIZE ? ProtoBytesTx.HEADER_SIZE : getShort(2);
	}

	public int getRealizeLength() {
		return mBuffer.size();
	}

	public int getCommandId() {
		return getShort(4);
	}

	public int getSequenceNumber() {
		return getShort(6);
	}

	/** The protobuf body after the header. */
	public byte[] getStreamBuffer() {
		byte[] buf = mBuffer.toByteArray();
		byte[] body = new byte[buf.length - ProtoBytesTx.HEADER_SIZE];
		System.arraycopy(buf, ProtoBytesTx.HEADER_SIZE, body, 0, body.length);
		return body;
	}

	public byte[] getBuffer() {
		return mBuffer.toByteArray();
	}

	public void clearBuffer() {
		mBuffer.reset();
	}
}
