/*
 * Represents one block of message data as a 40-byte record: a 4-byte message ID, a 2-byte block
 * index, a 2-byte block total, and up to 32 data bytes from offset 8. One constructor packs the
 * fields into bMessageContent; the other unpacks a received record.
 */
package com.talbelor.device;

public class sMessageContent {
    public int MessageId = 0;//!< 消息ID，信息号;

    public short MessageIndex = 0;
    public short MessageTotal = 0;//!< 分块的编号与分块总数;

    public byte[] Code = new byte[32];//!< 图形点阵数据 ;（每块数据小于等于 32 字节，总数）

    private final String TAG = "DEVICE PARSER";
    private byte[] bMessageContent = new byte[40];

    public static int length() {
        return 40;
    }

    public byte[] getBytes() {
        return bMessageContent;
    }

    /**
     * Image may be shorter than 32 bytes, leaving the record's tail zero. More than 32 bytes will
     * not fit after the 8-byte header, and the last arraycopy then throws.
     */
    public sMessageContent(int contentid, short contentindex, short contenttotal, byte[] Image) {
        MessageId = contentid;
        MessageIndex = contentindex;
        MessageTotal = contenttotal;

        Code = Image;

        System.arraycopy(Image, 0, Code, 0, Image.length);

        bMessageContent = Utils.addInt2Bytes(bMessageContent, 0, MessageId);

        bMessageContent = Utils.addShort2Bytes(bMessageContent, 4, MessageIndex);

        bMessageContent = Utils.addShort2Bytes(bMessageContent, 6, MessageTotal);

        System.arraycopy(Code, 0, bMessageContent, 8, Code.length);
    }

    public sMessageContent(byte[] MessageCode) {
        bMessageContent = MessageCode;

        MessageId = Utils.bytes2Int(bMessageContent, 0);

        MessageIndex = Utils.bytes2Short(bMessageContent, 4);

        MessageTotal = Utils.bytes2Short(bMessageContent, 6);

        // Exactly 32 bytes are copied, so MessageCode must be at least 40 bytes.
        System.arraycopy(bMessageContent, 8, Code, 0, 32);
    }


}
