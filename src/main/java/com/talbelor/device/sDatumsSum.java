/*
 * Holds a single datum count and its 4-byte encoding; one constructor writes the count at offset
 * 0, and the other reads it from there and keeps the given array as the buffer.
 */
package com.talbelor.device;

public class sDatumsSum {
    public int mDatumsSum = 0;//!< Datums 个数;

    private byte[] bDatumsSum = new byte[4];

    private final String TAG = "DEVICE PARSER";

    public static int length() {
        return 4;
    }

    public byte[] getBytes() {
        return bDatumsSum;
    }

    public sDatumsSum(int Datums) {
        mDatumsSum = Datums;

        bDatumsSum = Utils.addInt2Bytes(bDatumsSum, 0, Datums);
    }

    public sDatumsSum(byte[] Datums) {
        bDatumsSum = Datums;

        mDatumsSum = Utils.bytes2Int(Datums, 0);
    }
}
