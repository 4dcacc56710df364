package com.talbelor.device;

/**
 * One action datum record of 34 bytes, as the watch logged it; it is kept as received.
 */
public class sActionDatums {

    private final String TAG = "DEVICE PARSER";
    private byte[] bActionDatums = new byte[34];

    public static int length() {
        return 34;
    }

    public byte[] getBytes() {
        return bActionDatums;
    }

    public sActionDatums(byte[] Datums) {
        bActionDatums = Datums;
    }
}
