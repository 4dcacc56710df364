package com.talbelor.device;

/**
 * A control action for the watch, one int at 0-3: 32 switches its GPS on, 64 off.
 */
public class sCtrlAction {
    public int Action = 0;

    private final String TAG = "DEVICE PARSER";
    private byte[] bCtrlAction = new byte[4];

    public static int length() {
        return 4;
    }

    public byte[] getBytes() {
        return bCtrlAction;
    }

    public sCtrlAction(int action) {
        Action = action;

        bCtrlAction = Utils.addInt2Bytes(bCtrlAction, 0, Action);
    }
}
