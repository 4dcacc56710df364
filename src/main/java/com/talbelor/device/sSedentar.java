/*
 * Encodes a sedentary-reminder setting as 3 bytes. Byte 0 is 1 when active and 0 otherwise, and
 * the 2-byte SedentarTime follows at offset 1.
 */
package com.talbelor.device;

public class sSedentar {
    public boolean Active;//!< 设置极端久坐提醒功能的开启和关闭;
    public short SedentarTime;

    private final String TAG = "DEVICE PARSER";
    private byte[] bSedentar = new byte[3];

    public static int length() {
        return 3;
    }

    public byte[] getBytes() {
        return bSedentar;
    }

    public sSedentar(boolean active, short sedentartime) {
        Active = active;
        SedentarTime = sedentartime;

        bSedentar[0] = (byte) (Active? 1 : 0);

        bSedentar = Utils.addShort2Bytes(bSedentar, 1, SedentarTime);
    }
    
	public sSedentar(byte[] Sedentar) {
        bSedentar = Sedentar;

        // Any nonzero first byte decodes as active, not only 1.
        Active = bSedentar[0] != 0;

        SedentarTime = Utils.bytes2Short(bSedentar, 1);
    }
}
