package com.talbelor.device;

/**
 * Calendar reminder record of 8 bytes: mCalendarId at 0-3, mUtc (when it is due) at 4-7.
 */
public class sCalendar {
    public int mCalendarId = 0;//!< 日程ID;
    public int mUtc = 0;//!< 日程提醒的 UTC 时间;

    private final String TAG = "DEVICE PARSER";
    private byte[] bCalendar = new byte[8];

    public static int length() {
        return 8;
    }

    public byte[] getBytes() {
        return bCalendar;
    }

    public sCalendar(int calendarId, int utc) {
        mCalendarId = calendarId;
        mUtc = utc;

        bCalendar = Utils.addInt2Bytes(bCalendar, 0, mCalendarId);

        bCalendar = Utils.addInt2Bytes(bCalendar, 4, mUtc);
    }

    public sCalendar(byte[] Calendar) {
        bCalendar = Calendar;

        mCalendarId = Utils.bytes2Int(bCalendar, 0);

        mUtc = Utils.bytes2Int(bCalendar, 4);
    }
}
