package com.talbelor.device;

/**
 * Byte and bit helpers of the device records. Multi-byte values are little-endian.
 */
public class Utils {

    private static int mask(int bits) {
        return bits >= 32 ? -1 : (1 << bits) - 1;
    }

    /**
     * Puts the low bits of field into value at position, leaving the other bits of value as they
     * are.
     */
    public static int setBitField2Int(int value, int field, int position, int bits) {
        int mask = mask(bits) << position;
        return (value & ~mask) | ((field << position) & mask);
    }

    /**
     * Reads bits bits of value from position, unsigned.
     */
    public static int getValueFromBitField(int value, int position, int bits) {
        return (value >>> position) & mask(bits);
    }

    public static byte[] addInt2Bytes(byte[] buffer, int offset, int value) {
        for (int i = 0; i < 4; i++)
            buffer[offset + i] = (byte) (value >> (8 * i));
        return buffer;
    }

    public static byte[] addShort2Bytes(byte[] buffer, int offset, short value) {
        buffer[offset] = (byte) value;
        buffer[offset + 1] = (byte) (value >> 8);
        return buffer;
    }

    public static int bytes2Int(byte[] buffer, int offset) {
        int value = 0;
        for (int i = 3; i >= 0; i--)
            value = (value << 8) | (buffer[offset + i] & 0xFF);
        return value;
    }

    public static short bytes2Short(byte[] buffer, int offset) {
        return (short) ((buffer[offset] & 0xFF) | (buffer[offset + 1] << 8));
    }
}
