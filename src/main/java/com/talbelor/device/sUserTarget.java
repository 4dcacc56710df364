/*
 * Holds a fixed 34-byte record of activity, sleep and heart rate targets, either packed from ten
 * field values or unpacked from a received array. Both constructors use the same offsets: eight
 * ints at 4-byte steps from 0 to 28, then the two heart rate bytes at 32 and 33, so the length is
 * 8*4+2 = 34.
 */
package com.talbelor.device;

public class sUserTarget {
    /**
     * Each instance's own buffer: the int constructor writes it, the byte constructor replaces it.
     */
    private byte[] bUserTarget = new byte[34];

    /**
     * These public fields match the buffer only as of construction; assigning them later does not
     * change what getBytes returns.
     */
    public int SportTargetInStep;
    public int SportTargetInMinute;
    public int SportTargetInCaloric;
    public int SportTargetInDistance;
    public int SleepTargetInMinute;
    public int SteelTargetPace;
    public int SteelTargetInStep;
    public int SteelTargetDistance;
    public byte HeartRateMin;
    public byte HeartRateMax;

    private final String TAG = "DEVICE PARSER";

    public sUserTarget(int sport_target_step, int sport_target_minute, int sport_target_caloric,
                       int sport_target_distance, int sleep_target_minute, int steel_target_pace,
                       int steel_target_step, int steel_target_distance, byte heart_rate_min, byte heart_rate_max) {
        SportTargetInStep = sport_target_step;
        SportTargetInMinute = sport_target_minute;
        SportTargetInCaloric = sport_target_caloric;
        SportTargetInDistance = sport_target_distance;

        SleepTargetInMinute = sleep_target_minute;

        SteelTargetPace = steel_target_pace;
        SteelTargetInStep = steel_target_step;
        SteelTargetDistance = steel_target_distance;

        HeartRateMin = heart_rate_min;
        HeartRateMax = heart_rate_max;

        // Layout: eight 4-byte ints followed by the two heart rate bytes
        bUserTarget = Utils.addInt2Bytes(bUserTarget, 0, SportTargetInStep);
        // The result of each addInt2Bytes call is assigned back, so whatever array it returns
        // becomes the buffer.
        bUserTarget = Utils.addInt2Bytes(bUserTarget, 4, SportTargetInMinute);
        bUserTarget = Utils.addInt2Bytes(bUserTarget, 8, SportTargetInCaloric);
        bUserTarget = Utils.addInt2Bytes(bUserTarget, 12, SportTargetInDistance);
        bUserTarget = Utils.addInt2Bytes(bUserTarget, 16, SleepTargetInMinute);
        bUserTarget = Utils.addInt2Bytes(bUserTarget, 20, SteelTargetPace);
        bUserTarget = Utils.addInt2Bytes(bUserTarget, 24, SteelTargetInStep);
        // SteelTargetDistance is the eighth int, so it starts at 7*4 = 28 and fills bytes 28 to
        // 31.
        bUserTarget = Utils.addInt2Bytes(bUserTarget, 28, SteelTargetDistance);
        bUserTarget[32] = HeartRateMin;
        bUserTarget[33] = HeartRateMax;
    }

    public sUserTarget(byte[] bDat) {
        // The caller's array is kept as is, so later writes to it change getBytes output but not
        // the parsed fields; an array shorter than 34 bytes ends in an exception.
        bUserTarget = bDat;
        SportTargetInStep = Utils.bytes2Int(bDat, 0);
        SportTargetInMinute = Utils.bytes2Int(bDat, 4);
        SportTargetInCaloric = Utils.bytes2Int(bDat, 8);
        SportTargetInDistance = Utils.bytes2Int(bDat, 12);
        SleepTargetInMinute = Utils.bytes2Int(bDat, 16);
        SteelTargetPace = Utils.bytes2Int(bDat, 20);
        SteelTargetInStep = Utils.bytes2Int(bDat, 24);
        SteelTargetDistance = Utils.bytes2Int(bDat, 28);

        // Each heart rate is one signed Java byte, so a stored value above 127 reads back
        // negative.
        HeartRateMin = bDat[32];
        HeartRateMax = bDat[33];
    }

    /**
     * The record's length, 34 bytes, whichever array an instance holds.
     */
    public static int length() {
        return 34;
    }
    public byte[] getBytes() {
        // Hands out the held array itself; a caller writing into it alters this instance's record.
        return bUserTarget;
    }
}
