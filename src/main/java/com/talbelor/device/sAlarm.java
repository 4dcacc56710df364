package com.talbelor.device;

/**
 * Alarm record of 6 bytes: mId at 0, the active flag at 1 (nonzero is active), the repeat flag at
 * 2 (nonzero repeats daily), mHour at 3, mMinute at 4, mSecond at 5.
 */
public class sAlarm {
    public int mId = 0;//!< 闹钟编号;
    public boolean mAcitveF = false;//!< 闹钟是否开启;
    public boolean mCircleF = false;//!< 是否每天重复;
    public int mHour = 0;
    public int mMinute = 0;
    public int mSecond = 0;

    private final String TAG = "DEVICE PARSER";
    private byte[] bAlarm = new byte[6];

    public static int length() {
        return 6;
    }

    public byte[] getBytes() {
        return bAlarm;
    }

    public sAlarm(int id, boolean activeF, boolean circleF, int hour, int minute, int second) {
        mId = id;
        mAcitveF = activeF;
        mCircleF = circleF;
        mHour = hour;
        mMinute = minute;
        mSecond = second;

        bAlarm[0] = (byte) mId;
        bAlarm[1] = (byte) (mAcitveF? 1 : 0);
        bAlarm[2] = (byte) (mCircleF? 1 : 0);
        bAlarm[3] = (byte) mHour;
        bAlarm[4] = (byte) mMinute;
        bAlarm[5] = (byte) mSecond;
    }

    public sAlarm(byte[] Alarm) {
        bAlarm = Alarm;

        mId = bAlarm[0] & 0xFF;
        mAcitveF = bAlarm[1] != 0;
        mCircleF = bAlarm[2] != 0;
        mHour = bAlarm[3] & 0xFF;
        mMinute = bAlarm[4] & 0xFF;
        mSecond = bAlarm[5] & 0xFF;
    }
}
