/*
 * Represents one block of graphic dot-matrix data as a 40-byte record: a 4-byte content ID, a
 * 2-byte block index, a 2-byte block total, and up to 32 data bytes from offset 8. One constructor
 * packs the fields into bDisplayContent; the other unpacks a received record.
 */
package com.talbelor.device;

public class sDisplayContent {

    public int ContentId = 0; //!< 图形内容ID;

    public short ContentIndex = 0;
    public short ContentTotal = 0;//!< 分块的编号与分块总数;

    public byte[] Code = new byte[32];//!< 图形点阵数据 ;（每块数据小于等于 32 字节，总数）

    private final String TAG = "DEVICE PARSER";
    private byte[] bDisplayContent = new byte[40];

    public static int length() {
        return 40;
    }

    public byte[] getBytes() {
        return bDisplayContent;
    }

    /**
     * Image may be shorter than 32 bytes, leaving the tail of the record zero. More than 32 bytes
     * will not fit after the 8-byte header, and the final arraycopy then throws.
     */
    public sDisplayContent(int contentid, short contentindex, short contenttotal, byte[] Image) {

        ContentId = contentid;
        ContentIndex = contentindex;
        ContentTotal = contenttotal;

        Code = Image;

        System.arraycopy(Image, 0, Code, 0, Image.length);

        bDisplayContent = Utils.addInt2Bytes(bDisplayContent, 0, ContentId);

        bDisplayContent = Utils.addShort2Bytes(bDisplayContent, 4, ContentIndex);

        bDisplayContent = Utils.addShort2Bytes(bDisplayContent, 6, ContentTotal);

        System.arraycopy(Code, 0, bDisplayContent, 8, Code.length);
    }

    public sDisplayContent(byte[] DisplayCode) {
        bDisplayContent = DisplayCode;

        ContentId = Utils.bytes2Int(bDisplayContent, 0);

        ContentIndex = Utils.bytes2Short(bDisplayContent, 4);

        ContentTotal = Utils.bytes2Short(bDisplayContent, 6);

        // Exactly 32 bytes are copied, so DisplayCode must be at least 40 bytes long.
        System.arraycopy(bDisplayContent, 8, Code, 0, 32);
    }
}
