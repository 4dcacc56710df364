/*
 * Describes the placement of a graphic as a 13-byte record with no padding. Type is at byte 0, the
 * 2-byte start X and Y and size X and Y are at offsets 1, 3, 5 and 7, and the 4-byte content ID is
 * at offset 9. One constructor encodes these fields, and the other decodes them, keeping the input
 * array as the buffer.
 */
package com.talbelor.device;

public class sDisplayInfo {
    /**
     * Codes for the pixel packing stored in the Type byte; the encoding constructor writes
     * whatever byte it is given without checking it against these.
     */
    public final static byte PIEXL8_IN_BYTE1  =  1;
    public final static byte PIEXL4_IN_BYTE1  =  2;
    public final static byte PIXEL3_IN_BYTE1  =  3;
    public final static byte PIXEL2_IN_BYTE1  =  4;
    public final static byte PIXEL1_IN_BYTE1  =  5;
    public final static byte PIXEL1_IN_BYTE2  =  6;
    public final static byte PIXEL1_IN_BYTE3  =  7;

    public byte Type;//!< 点阵类型;

    public short StartX; //!< 起前点坐标;
    public short StartY;

    public short SizeX; //!< 点阵的尺寸;
    public short SizeY;

    public int ContentId; //!< 下载图形的ID编号;

    private final String TAG = "DEVICE PARSER";
    /**
     * Because the type occupies a single byte, every later field starts at an odd offset.
     */
    private byte[] bDisplayInfo = new byte[13];

    public static int length() {
        return 13;
    }

    public byte[] getBytes() {
        return bDisplayInfo;
    }

    public sDisplayInfo(byte Type, short startx, short starty, short sizex, short sizey, int Id) {
        this.Type = Type;
        StartX = startx;
        StartY = starty;

        SizeX = sizex;
        SizeY = sizey;

        ContentId = Id;

        bDisplayInfo[0] = this.Type;

        bDisplayInfo = Utils.addShort2Bytes(bDisplayInfo, 1, StartX);

        bDisplayInfo = Utils.addShort2Bytes(bDisplayInfo, 3, StartY);

        bDisplayInfo = Utils.addShort2Bytes(bDisplayInfo, 5, SizeX);

        bDisplayInfo = Utils.addShort2Bytes(bDisplayInfo, 7, SizeY);

        bDisplayInfo = Utils.addInt2Bytes(bDisplayInfo, 9, ContentId);
    }

    /**
     * DisplayInfo must be at least 13 bytes long; it is kept by reference and returned by
     * getBytes().
     */
    public sDisplayInfo(byte[] DisplayInfo) {
        bDisplayInfo = DisplayInfo;

        Type = bDisplayInfo[0];

        StartX = Utils.bytes2Short(bDisplayInfo, 1);

        StartY = Utils.bytes2Short(bDisplayInfo, 3);

        SizeX = Utils.bytes2Short(bDisplayInfo, 5);

        SizeY = Utils.bytes2Short(bDisplayInfo, 7);

        ContentId = Utils.bytes2Int(bDisplayInfo, 9);
    }
}
