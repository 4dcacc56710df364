/*
 * Packs time settings into 8 bytes: the TimeZone short at 0, the DayLightSave short at 2 and the
 * Utc int at 4. One constructor encodes these fields, and the other decodes them.
 */
package com.talbelor.device;

public class sTime {
    public short TimeZone = 0;//!< 时区（-120 ~ 120，低字节表示 15 分钟）;
    public short DayLightSave = 0;//!< 夏令时（0 或者 1）;
    public int Utc = 0;//!< UTC 时间;

    private final String TAG = "DEVICE PARSER";
    private byte[] bTime = new byte[8];

    public static int length() {
        return 8;
    }

    public byte[] getBytes() {
        return bTime;
    }

    public sTime(short timezone, short daylightsave, int utc) {
        TimeZone = timezone;
        DayLightSave = daylightsave;
        
        Utc = utc;
        
        bTime = Utils.addShort2Bytes(bTime, 0, TimeZone);

        bTime = Utils.addShort2Bytes(bTime, 2, DayLightSave);

        bTime = Utils.addInt2Bytes(bTime, 4, Utc);
    }

    /**
     * Time must be at least 8 bytes. It is kept by reference and returned unchanged by getBytes().
     */
    public sTime(byte[] Time) {
        bTime = Time;

        TimeZone = Utils.bytes2Short(bTime, 0);

        DayLightSave = Utils.bytes2Short(bTime, 2);

        Utc = Utils.bytes2Int(bTime, 4);
    }
}
