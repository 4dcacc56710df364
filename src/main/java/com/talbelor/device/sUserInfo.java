/*
 * Encodes user profile data in 8 bytes. The first int packs sex in bit 0, height in bits 1 to 15
 * and weight in bits 16 to 31, and the second int holds the age. One constructor packs these
 * values, and the other unpacks them.
 */
package com.talbelor.device;

public class sUserInfo {

	public int SexLike=0;//!< 0: 男性; 1: 女性;
	public short Height=0;//!< 身高: cm;
	public short Weight=0;//!< 体重: kg;
	public int YearOld=0;//!< 年龄;

    private final String TAG = "DEVICE PARSER";
    private byte[] bUserInfo = new byte[8];

    public byte[] getBytes() {
        return bUserInfo;
    }

    public static int length() {
        return 8;
    }

    public sUserInfo(int sexlike, short height, short weight, int yearold) {

        SexLike = sexlike;
        Height = height;
        Weight = weight;
        YearOld = yearold;

        int value = 0;

        // For example, sexlike 1, height 170 and weight 65 pack to 1 + (170 << 1) + (65 << 16) = 1
        // + 340 + 4259840 = 4260181.
        value = Utils.setBitField2Int(value, SexLike, 0, 1);

        value = Utils.setBitField2Int(value, Height, 1, 15);

        value = Utils.setBitField2Int(value, Weight, 16, 16);

        bUserInfo = Utils.addInt2Bytes(bUserInfo, 0, value);

        bUserInfo = Utils.addInt2Bytes(bUserInfo, 4, YearOld);
    }

    public sUserInfo(byte[] UserInfo) {
        bUserInfo = UserInfo;

        int value = Utils.bytes2Int(UserInfo, 0);

        SexLike = Utils.getValueFromBitField(value, 0, 1);

        // Height has 15 bits, so values from 0 to 32767 round-trip; weight fills the top 16 bits
        // and is cast back to short.
        Height = (short) Utils.getValueFromBitField(value, 1, 15);

        Weight = (short) Utils.getValueFromBitField(value, 16, 16);

        YearOld = Utils.bytes2Int(UserInfo, 4);
    }

}
