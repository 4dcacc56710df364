package com.talbelor.ble;

/**
 * One frame to send: an 8-byte header (magic 0xFE, version 0x01, the whole frame's length, the
 * command id and the sequence number, each 2 bytes big-endian) followed by the protobuf body. It
 * is handed out in pieces of at most 20 bytes, one BLE write each.
 */
public class ProtoBytesTx {
	public static final int HEADER_SIZE = 8;
	public static final int BLE_PIECE_SIZE = 20;

	private final byte[] mBuffer;
	private final int mCommandId;
	private int mOffset = 0;

	public ProtoBytesTx(int commandId, int sequence, byte[] body) {
		mCommandId = commandId;
		mBuffer = new byte[HEADER_SIZE + body.length];
		mBuffer[0] = (byte) 0xFE;
		mBuffer[1] = 0x01;
		putShort(2, mBuffer.length);
		putShort(4, commandId);
		putShort(6, sequence);
		System.arraycopy(body, 0, mBuffer, HEADER_SIZE, body.length);
	}

	private void putShort(int offset, int value) {
		mBuffer[offset] = (byte) (value >> 8);
		mBuffer[offset + 1] = (byte) value;
	}

	public byte[] getBuffer() {
		return mBuffer;
	}

	/** The next piece of at most 20 bytes, or null once all were handed out. */
	public byte[] getBleBuffer() {
		if (isEmpty())
			return null;
		int size = Math.min(BLE_PIECE_SIZE, mBuffer.length - mOffset);
		byte[] piece = new byte[size];
		System.arraycopy(mBuffer, mOffset, piece, 0, size);
		mOffset += size;
		return piece;
	}

	public boolean isEmpty() {
		return mOffset >= mBuffer.length;
	}

	public int getCommandId() {
		return mCommandId;
	}
}
