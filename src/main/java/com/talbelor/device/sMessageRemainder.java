/*
 * Encodes a message reminder as a 44-byte record. A packed int at offset 0 holds the active flag
 * in bit 0, the in-contacts flag in bit 1 and a 30-bit interval type in bits 2 to 31. It is
 * followed by the message ID at 4, the reminder count at 8, a 16-byte name at 12 and a 16-byte
 * number at 28. One constructor builds the record, and the other parses it.
 */
package com.talbelor.device;

public class sMessageRemainder {
    public boolean ActiveF=false;//!< 1:有效提醒信息；\b 0：无效提醒信息;
    public boolean NameInBook=false;//!< 1：姓名在通话录 0：姓名不在;
    public int InterType=0;//!< 提醒间隔类型;(30 bits)

    public int MessageId=0;//!< 消息的ID号;
    public int MessageCounter=0;//!< 提醒次数;

    public byte[] Name=new byte[16];//!< 提醒人姓名;
    public byte[] Number=new byte[16];//!< 提醒人手机号码;

    private final String TAG = "DEVICE PARSER";
    private byte[] bMessageRemainder = new byte[44];

    public static int length() {
        return 44;
    }

    public byte[] getBytes() {
        return bMessageRemainder;
    }

    /**
     * name and number are copied into the 16-byte Name and Number arrays, so each must be at most
     * 16 bytes; shorter input leaves zero bytes after it, and those zeros go into the record.
     */
    public sMessageRemainder(boolean activeF, boolean NameInbook, int interType, int messageId, int messageCounter, byte[] name, byte[] number) {
        ActiveF = activeF;
        NameInBook = NameInbook;
        InterType = interType;

        MessageId = messageId;
        MessageCounter = messageCounter;

        System.arraycopy(name, 0, Name, 0, name.length);
        System.arraycopy(number, 0, Number, 0, number.length);

        int value = 0;

        value = Utils.setBitField2Int(value, activeF? 1 : 0, 0, 1);
        value = Utils.setBitField2Int(value, NameInBook? 1 : 0, 1, 1);
        // InterType takes the 30 bits above the two flags. For example, activeF true, NameInBook
        // false and interType 3 give 1 + (3 << 2) = 13.
        value = Utils.setBitField2Int(value, InterType, 2, 30);

        bMessageRemainder = Utils.addInt2Bytes(bMessageRemainder, 0, value);

        bMessageRemainder = Utils.addInt2Bytes(bMessageRemainder, 4, MessageId);
        bMessageRemainder = Utils.addInt2Bytes(bMessageRemainder, 8, MessageCounter);

        System.arraycopy(Name, 0, bMessageRemainder, 12, 16);
        System.arraycopy(Number, 0, bMessageRemainder, 28, 16);
    }


    /**
     * MessageRemainder must be at least 44 bytes. The array itself becomes the buffer, while Name
     * and Number receive their own copies of its bytes.
     */
    public sMessageRemainder(byte[] MessageRemainder) {
        bMessageRemainder = MessageRemainder;

        int value = Utils.bytes2Int(MessageRemainder, 0);

        ActiveF = Utils.getValueFromBitField(value, 0, 1) != 0;

        NameInBook = Utils.getValueFromBitField(value, 1, 1) != 0;

        InterType = Utils.getValueFromBitField(value, 2, 30);

        MessageId = Utils.bytes2Int(MessageRemainder, 4);

        MessageCounter = Utils.bytes2Int(MessageRemainder, 8);

        System.arraycopy(MessageRemainder, 12, Name, 0, 16);
        System.arraycopy(MessageRemainder, 28, Number, 0, 16);
    }
}
