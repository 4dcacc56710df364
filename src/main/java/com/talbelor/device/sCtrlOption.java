/*
 * Converts fourteen on/off device options between separate boolean fields and a 4-byte encoded
 * form. The int constructor reads each flag through its mask, rebuilds a fresh int from those
 * booleans bit by bit, and writes it into bCtrlOption. The byte-array constructor reads an int
 * from offset 0 and extracts bits 0 to 13. In both cases getBytes() returns bytes that match the
 * boolean fields.
 */
package com.talbelor.device;

public class sCtrlOption {

    /**
     * Each mask is 1 shifted left by the bit index the constructors pass to the bit-field helpers,
     * so mask 0x40 (1 << 6) and index 6 both mean the buzzer flag; keep masks and indices in step
     * when adding an option.
     */
    public static final int DISPLAY_24FORMAT 		= 0x1;
    public static final int DISPLAY_CALORIC 		= 0x2;
    public static final int DISPLAY_DISTANCE 		= 0x4;
    public static final int DISPLAY_SLEEP_TIME 		= 0x8;
    public static final int DISPLAY_DATE_TIME 		= 0x10;
    public static final int SHOCK_ENABLE 			= 0x20;
    public static final int BUZZER_ENABLE 			= 0x40;
    public static final int CALLING_ENABLE 			= 0x80;
    public static final int MISCALL_ENABLE 			= 0x100;
    public static final int MESSAGE_ENABLE 			= 0x200;
    public static final int STEP_WATCH_ENABLE 		= 0x400;
    public static final int DISTURB_MODE_ENABLE 	= 0x800;
    public static final int WRIST_ROLL_DETECT_ENABLE= 0x1000;
    public static final int FRIEND_INTERACTION_ENABLE=0x2000;

    public boolean Display24Format;//!< 显示 24 小时或者12 小时的格式;
    public boolean DisplayCaloric;//!< 显示卡路里热量的值;
    public boolean DisplayDistance;//!< 显示距离的值;
    public boolean DisplaySleepTime;//!< 显示睡眠分析时间;
    public boolean DisplayDateTime;//!< 显示时间与日期;
    public boolean ShockEnable;//!< 启动震动;
    public boolean BuzzerEnable;//!< 启动蜂鸣;
    public boolean CallingEnable;//!< 启动来电提醒;
    public boolean MisCallEnable;//!< 启动未接电话提醒;
    public boolean MessageEnable;//!< 启动信息提醒;
    public boolean StepWatchEnable;//!< 启动计步功能;
    public boolean DisturbModeEnable;//!< 启动免打扰勿扰模式;
    public boolean WristRollDetectEnable;  // 启动翻腕亮屏功能;
    public boolean FriendInteractionEnable;//!< 启动好友互动功能;
	public boolean reserve;		   //!<用于按字节对齐;

    private final String TAG = "DEVICE PARSER";
    /**
     * Starts as four zero bytes and is replaced in each constructor; after the byte-array
     * constructor it is the caller's own array, with whatever length that array has.
     */
    private byte[] bCtrlOption = new byte[4];

    public static int length() {
        return 4;
    }

    public byte[] getBytes() {
        return bCtrlOption;
    }

    /**
     * For ctrlOption 0x41, bits 0 and 6 are set, so Display24Format and BuzzerEnable become true
     * and every other flag false.
     */
    public  sCtrlOption(int ctrlOption) {
        Display24Format = (ctrlOption & DISPLAY_24FORMAT) != 0;
        DisplayCaloric = (ctrlOption & DISPLAY_CALORIC) != 0;
        DisplayDistance  = (ctrlOption & DISPLAY_DISTANCE) != 0;
        DisplaySleepTime =  (ctrlOption & DISPLAY_SLEEP_TIME) != 0;
        DisplayDateTime = (ctrlOption & DISPLAY_DATE_TIME) != 0;
        ShockEnable = (ctrlOption & SHOCK_ENABLE) != 0;
        BuzzerEnable = (ctrlOption & BUZZER_ENABLE) != 0;
        CallingEnable = (ctrlOption & CALLING_ENABLE) != 0;
        MisCallEnable = (ctrlOption & MISCALL_ENABLE) != 0;
        MessageEnable = (ctrlOption & MESSAGE_ENABLE) != 0;
        StepWatchEnable = (ctrlOption & STEP_WATCH_ENABLE) != 0;
        DisturbModeEnable = (ctrlOption & DISTURB_MODE_ENABLE) != 0;
        WristRollDetectEnable = (ctrlOption & WRIST_ROLL_DETECT_ENABLE) != 0;
        FriendInteractionEnable = (ctrlOption & FRIEND_INTERACTION_ENABLE) != 0;

        // Only the fourteen booleans are written into this int, so input bits outside the masks
        // (above 0x2000) are not carried into the encoded bytes; for 0x41 the rebuilt value is
        // again 0x41.
        int value = 0;

        value = Utils.setBitField2Int(value, Display24Format? 1 : 0, 0, 1);
        value = Utils.setBitField2Int(value, DisplayCaloric? 1 : 0, 1, 1);
        value = Utils.setBitField2Int(value, DisplayDistance? 1 : 0, 2, 1);
        value = Utils.setBitField2Int(value, DisplaySleepTime? 1 : 0, 3, 1);
        value = Utils.setBitField2Int(value, DisplayDateTime? 1 : 0, 4, 1);
        value = Utils.setBitField2Int(value, ShockEnable? 1 : 0, 5, 1);
        value = Utils.setBitField2Int(value, BuzzerEnable? 1 : 0, 6, 1);
        value = Utils.setBitField2Int(value, CallingEnable? 1 : 0, 7, 1);
        value = Utils.setBitField2Int(value, MisCallEnable? 1 : 0, 8, 1);
        value = Utils.setBitField2Int(value, MessageEnable? 1 : 0, 9, 1);
        value = Utils.setBitField2Int(value, StepWatchEnable? 1 : 0, 10, 1);
        value = Utils.setBitField2Int(value, DisturbModeEnable? 1 : 0, 11, 1);
        value = Utils.setBitField2Int(value, WristRollDetectEnable? 1 : 0, 12, 1);
        value = Utils.setBitField2Int(value, FriendInteractionEnable? 1 : 0, 13, 1);

        // The byte-array constructor reads this int back from the same offset with
        // Utils.bytes2Int.
        bCtrlOption = Utils.addInt2Bytes(bCtrlOption, 0, value);
    }

    /**
     * values must hold at least four bytes from index 0; the array is kept by reference, so
     * getBytes() returns this same object.
     */
    public sCtrlOption(byte[] values) {
        bCtrlOption = values;

        int value = Utils.bytes2Int(values, 0);

        // Each flag is read as a one-bit field at the same index the int constructor writes, so
        // bytes produced by that constructor decode to the same booleans.
        Display24Format = Utils.getValueFromBitField(value, 0, 1) != 0;
        DisplayCaloric = Utils.getValueFromBitField(value, 1, 1) != 0;
        DisplayDistance = Utils.getValueFromBitField(value, 2, 1) != 0;
        DisplaySleepTime = Utils.getValueFromBitField(value, 3, 1) != 0;
        DisplayDateTime = Utils.getValueFromBitField(value, 4, 1) != 0;
        ShockEnable = Utils.getValueFromBitField(value, 5, 1) != 0;
        BuzzerEnable = Utils.getValueFromBitField(value, 6, 1) != 0;
        CallingEnable = Utils.getValueFromBitField(value, 7, 1) != 0;
        MisCallEnable = Utils.getValueFromBitField(value, 8, 1) != 0;
        MessageEnable = Utils.getValueFromBitField(value, 9, 1) != 0;
        StepWatchEnable = Utils.getValueFromBitField(value, 10, 1) != 0;
        DisturbModeEnable = Utils.getValueFromBitField(value, 11, 1) != 0;
        WristRollDetectEnable = Utils.getValueFromBitField(value, 12, 1) != 0;
        FriendInteractionEnable = Utils.getValueFromBitField(value, 13, 1) != 0;
    }
}
