package com.talbelor.device;

/**
 * One UBX frame of assistance data for the watch's GPS, pushed as it is: 0xB5 0x62, class, id,
 * the payload's length (2 bytes, little-endian), the payload and a 2-byte checksum.
 */
public class sAgpsEph {

    private final String TAG = "DEVICE PARSER";
    private byte[] bAgpsEph = new byte[0];

    public int length() {
        return bAgpsEph.length;
    }

    public byte[] getBytes() {
        return bAgpsEph;
    }

    public sAgpsEph(byte[] ubxFrame) {
        bAgpsEph = ubxFrame;
    }
}
