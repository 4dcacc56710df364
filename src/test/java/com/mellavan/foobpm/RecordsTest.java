/*
 * Unit tests of the device records' byte layouts. Each record is built from fields, then read back
 * by its byte constructor from a cloned array. Further checks confirm that records never share
 * buffers. The last test starts the app itself, since there is no rule here, and pushes two
 * records in one frame.
 */
package com.mellavan.foobpm;

import com.talbelor.ble.BleDevOperation;
import com.talbelor.ble.BleDevOperation.OpCode;
import com.talbelor.device.Utils;
import com.talbelor.device.sActionDatums;
import com.talbelor.device.sAgpsEph;
import com.talbelor.device.sAlarm;
import com.talbelor.device.sCalendar;
import com.talbelor.device.sCtrlAction;
import com.talbelor.device.sCtrlOption;
import com.talbelor.device.sDatumsSum;
import com.talbelor.device.sDisplayContent;
import com.talbelor.device.sDisplayInfo;
import com.talbelor.device.sMessageContent;
import com.talbelor.device.sMessageRemainder;
import com.talbelor.device.sMiscallRemainder;
import com.talbelor.device.sRequestDatums;
import com.talbelor.device.sSedentar;
import com.talbelor.device.sTime;
import com.talbelor.device.sUserInfo;
import com.talbelor.device.sUserTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.function.Function;
import java.util.function.IntFunction;

/** The device records' byte layouts, and a push of several records. */
@RunWith(RobolectricTestRunner.class)
public class RecordsTest {
    /**
     * Keeps each int's low byte, so 0xF8 becomes -8 and 0xFF becomes -1.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++)
            b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void bitFieldsAndTheWorkedExamplesHold() {
        // The first four bytes, read little-endian, are 3932501 = 0x003C0155: bit 0 holds the 1
        // and bits 1-8 hold the 170.
        assertEquals(3932501, Utils.bytes2Int(new sUserInfo(1, (short) 170, (short) 60, 30).getBytes(), 0));
        sUserInfo user = new sUserInfo(new sUserInfo(1, (short) 170, (short) 60, 30).getBytes().clone());
        assertEquals(1, user.SexLike);
        assertEquals(170, user.Height);
        assertEquals(60, user.Weight);
        assertEquals(30, user.YearOld);
        // The first int of the message record is pinned at 15 (0b1111), and that of the miscall
        // record below at 9 (0b1001).
        assertEquals(15, Utils.bytes2Int(new sMessageRemainder(true, true, 3, 7, 2, bytes(65), bytes(49)).getBytes(), 0));
        sMessageRemainder message = new sMessageRemainder(new sMessageRemainder(true, true, 3, 7, 2, bytes(65), bytes(49)).getBytes().clone());
        assertTrue(message.ActiveF && message.NameInBook);
        assertEquals(3, message.InterType);
        assertEquals(7, message.MessageId);
        assertEquals(65, message.Name[0]);
        assertEquals(49, message.Number[0]);
        assertEquals(9, Utils.bytes2Int(new sMiscallRemainder(true, false, 2, 4, 1, bytes(65), bytes(49)).getBytes(), 0));
        sMiscallRemainder miscall = new sMiscallRemainder(new sMiscallRemainder(true, false, 2, 4, 1, bytes(65), bytes(49)).getBytes().clone());
        assertTrue(miscall.ActiveF);
        assertFalse(miscall.NameInBook);
        assertEquals(2, miscall.InterType);
        assertEquals(4, miscall.MiscallId);
        // 0x41 sets two bits, which read back as Display24Format and BuzzerEnable; 0x10 alone
        // reads back as DisplayDateTime.
        assertArrayEquals(bytes(0x41, 0, 0, 0), new sCtrlOption(0x41).getBytes());
        sCtrlOption option = new sCtrlOption(bytes(0x41, 0, 0, 0));
        assertTrue(option.Display24Format && option.BuzzerEnable);
        assertFalse(option.DisplayCaloric || option.DisplayDateTime || option.FriendInteractionEnable);
        assertTrue(new sCtrlOption(bytes(0x10, 0, 0, 0)).DisplayDateTime);
        // The top 16 bits come out unsigned as 0xFFFF, not -1.
        assertEquals(0xFFFF, Utils.getValueFromBitField(0xFFFF0000, 16, 16));
    }

    @Test
    public void recordsAreLittleEndianAndReadBack() {
        // TimeZone 32 becomes 0x20, 0; DayLightSave 1 becomes 1, 0; and the UTC 0x12345678 becomes
        // 78 56 34 12, all little-endian.
        assertArrayEquals(bytes(0x20, 0, 1, 0, 0x78, 0x56, 0x34, 0x12), new sTime((short) 32, (short) 1, 0x12345678).getBytes());
        sTime time = new sTime(bytes(0xF8, 0xFF, 1, 0, 0x78, 0x56, 0x34, 0x12));
        // 0xF8 0xFF read as a signed short gives -8.
        assertEquals(-8, time.TimeZone);
        assertEquals(1, time.DayLightSave);
        assertEquals(0x12345678, time.Utc);
        // The active flag is one byte, followed by 60 as the little-endian short 0x3C, 0.
        assertArrayEquals(bytes(1, 0x3C, 0), new sSedentar(true, (short) 60).getBytes());
        assertEquals(60, new sSedentar(bytes(1, 0x3C, 0)).SedentarTime);
        assertEquals(1000, new sDatumsSum(new sDatumsSum(1000).getBytes().clone()).mDatumsSum);
        sRequestDatums request = new sRequestDatums(new sRequestDatums(1456451270, 1700000000).getBytes().clone());
        assertEquals(1456451270, request.OldestUtc);
        assertEquals(1700000000, request.NewestUtc);
        sUserTarget target = new sUserTarget(new sUserTarget(8000, 60, 300, 5000, 480, 6, 3000, 2500, (byte) 100, (byte) 170).getBytes().clone());
        assertEquals(8000, target.SportTargetInStep);
        assertEquals(2500, target.SteelTargetDistance);
        // 170 does not fit a signed byte, so both sides are compared as the byte -86.
        assertEquals((byte) 170, target.HeartRateMax);
        sDisplayInfo info = new sDisplayInfo(new sDisplayInfo(sDisplayInfo.PIXEL1_IN_BYTE1, (short) 1, (short) 2, (short) 3, (short) 4, 99).getBytes().clone());
        assertEquals(sDisplayInfo.PIXEL1_IN_BYTE1, info.Type);
        assertEquals(4, info.SizeY);
        assertEquals(99, info.ContentId);
        sDisplayContent content = new sDisplayContent(new sDisplayContent(5, (short) 1, (short) 2, bytes(7, 8)).getBytes().clone());
        assertEquals(5, content.ContentId);
        assertEquals(2, content.ContentTotal);
        assertEquals(8, content.Code[1]);
        sMessageContent text = new sMessageContent(new sMessageContent(6, (short) 0, (short) 1, bytes(9)).getBytes().clone());
        assertEquals(6, text.MessageId);
        assertEquals(9, text.Code[0]);
        sAlarm alarm = new sAlarm(new sAlarm(3, true, false, 7, 30, 15).getBytes().clone());
        assertTrue(alarm.mAcitveF);
        assertFalse(alarm.mCircleF);
        assertEquals(3, alarm.mId);
        assertEquals(7, alarm.mHour);
        assertEquals(30, alarm.mMinute);
        assertEquals(15, alarm.mSecond);
        sCalendar calendar = new sCalendar(new sCalendar(11, 1700000000).getBytes().clone());
        assertEquals(11, calendar.mCalendarId);
        assertEquals(1700000000, calendar.mUtc);
        // Action 32 becomes the little-endian int 32, 0, 0, 0.
        assertArrayEquals(bytes(32, 0, 0, 0), new sCtrlAction(32).getBytes());
        assertEquals(34, sActionDatums.length());
        byte[] frame = bytes(0xB5, 0x62, 0x0B, 0x31, 0, 0, 0x3C, 0xC3);
        // A frame whose payload length is 0 is kept as given.
        assertArrayEquals(frame, new sAgpsEph(frame).getBytes());
    }

    private static byte[] bytesOf(Object record) {
        // The records share no type, so getBytes is called by reflection.
        return ReflectionHelpers.callInstanceMethod(record, "getBytes");
    }

    /** A record keeps its bytes while others are built and read, and a record read in keeps the array it was read from. */
    private static void keepsItsOwnBytes(IntFunction<Object> build, Function<byte[], Object> read) {
        Object first = build.apply(1);
        byte[] expected = bytesOf(first).clone();
        // The second record's bytes, cloned, act as an array received from the watch.
        byte[] received = bytesOf(build.apply(2)).clone();
        byte[] kept = received.clone();
        // Reading a record must leave the array it reads unchanged.
        read.apply(received);
        // Building a third record must not change the first one's bytes, as it would if the record
        // types shared one buffer.
        build.apply(3);
        assertArrayEquals(expected, bytesOf(first));
        assertArrayEquals(kept, received);
    }

    @Test
    public void eachRecordKeepsItsOwnBytes() {
        keepsItsOwnBytes(n -> new sTime((short) n, (short) 0, n), sTime::new);
        keepsItsOwnBytes(n -> new sAlarm(n, true, false, 7, 30, 0), sAlarm::new);
        keepsItsOwnBytes(n -> new sCalendar(n, n), sCalendar::new);
        keepsItsOwnBytes(n -> new sSedentar(true, (short) n), sSedentar::new);
        keepsItsOwnBytes(n -> new sUserInfo(1, (short) n, (short) 0, n), sUserInfo::new);
        keepsItsOwnBytes(n -> new sUserTarget(n, 0, 0, 0, 0, 0, 0, 0, (byte) 0, (byte) n), sUserTarget::new);
        keepsItsOwnBytes(sCtrlOption::new, sCtrlOption::new);
        keepsItsOwnBytes(sDatumsSum::new, sDatumsSum::new);
        keepsItsOwnBytes(n -> new sRequestDatums(n, n), sRequestDatums::new);
        // sCtrlAction has no byte constructor, so there is nothing to read and the function
        // returns null.
        keepsItsOwnBytes(sCtrlAction::new, received -> null);
        keepsItsOwnBytes(n -> new sActionDatums(bytes(n)), sActionDatums::new);
        keepsItsOwnBytes(n -> new sAgpsEph(bytes(0xB5, 0x62, n)), sAgpsEph::new);
        keepsItsOwnBytes(n -> new sDisplayInfo((byte) n, (short) 0, (short) 0, (short) 0, (short) 0, n), sDisplayInfo::new);
        keepsItsOwnBytes(n -> new sDisplayContent(n, (short) 0, (short) 1, bytes(n)), sDisplayContent::new);
        keepsItsOwnBytes(n -> new sMessageContent(n, (short) 0, (short) 1, bytes(n)), sMessageContent::new);
        keepsItsOwnBytes(n -> new sMessageRemainder(true, false, n, n, n, bytes(65), bytes(49)), sMessageRemainder::new);
        keepsItsOwnBytes(n -> new sMiscallRemainder(true, false, n, n, n, bytes(65), bytes(49)), sMiscallRemainder::new);
        // Writing byte 39 of one message content must not show up in a new one. Index 39 exists
        // even with a 1-byte code.
        new sMessageContent(1, (short) 0, (short) 2, new byte[32]).getBytes()[39] = 7;
        assertEquals(0, new sMessageContent(1, (short) 1, (short) 2, bytes(9)).getBytes()[39]);
        // A 6-byte array given to the byte constructor must not throw, and length() stays 4.
        new sCtrlOption(bytes(0x41, 0, 0, 0, 0, 0));
        assertEquals(4, sCtrlOption.length());
    }

    @Test
    public void severalRecordsArePushedInOneFrame() throws Exception {
        // This class has no rule, so the app is started here. The finally block stops it even when
        // an assertion fails.
        Host.start();
        try {
            Host.connect();
            BleDevOperation devOpt = ReflectionHelpers.getField(Host.activity, "mBleDevOpt");
            // BleDevOptArrayBuild queues each record under its opcode. BleDevOptCustomPush then
            // sends both together, and the watch reports their opcodes in queue order.
            devOpt.BleDevOptArrayBuild(OpCode.OPCODE_PUSH_TIME, new sTime((short) 32, (short) 0, 1700000000).getBytes());
            devOpt.BleDevOptArrayBuild(OpCode.OPCODE_PUSH_SEDENTAR, new sSedentar(true, (short) 45).getBytes());
            devOpt.BleDevOptCustomPush(0);
            Host.waitFor("the push at the watch", () -> Host.watch.lastPush.equals("OPCODE_PUSH_TIME OPCODE_PUSH_SEDENTAR"));
        } finally {
            Host.stop();
        }
    }
}
