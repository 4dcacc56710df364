/*
 * Holds a time range as an 8-byte record, with the oldest UTC value at offset 0 and the newest at
 * offset 4. One constructor encodes the pair and logs it; the other decodes the pair from a given
 * array, which it keeps as the buffer.
 */
package com.talbelor.device;

import android.util.Log;

public class sRequestDatums {
    public int OldestUtc = 0;
    public int NewestUtc = 0;


    private final String TAG = "DEVICE PARSER";
    private byte[] bRequestDatums = new byte[8];

    public static int length() {
        return 8;
    }

    public byte[] getBytes() {
        return bRequestDatums;
    }

    public sRequestDatums(int oldutc, int newutc) {
        OldestUtc = oldutc;
        NewestUtc = newutc;

        // Logs both bounds at error level every time a request is built from values.
        Log.e(TAG, "sRequestDatums, old = " + oldutc + " ,new = " + newutc);

        bRequestDatums = Utils.addInt2Bytes(bRequestDatums, 0, OldestUtc);

        bRequestDatums = Utils.addInt2Bytes(bRequestDatums, 4, NewestUtc);
    }

    /**
     * Datums must be at least 8 bytes long.
     */
    public sRequestDatums(byte[] Datums) {
        bRequestDatums = Datums;

        OldestUtc = Utils.bytes2Int(bRequestDatums, 0);

        NewestUtc = Utils.bytes2Int(bRequestDatums, 4);
    }
}
