/*
 * Robolectric tests of the link layer. A full sync hands each record the watch posts on to the
 * activity and fetches the datums to the end. A frame longer than its header states is dropped. A
 * refused write is tried again. customPostParser is called directly by reflection to pin the error
 * code for each kind of malformed unit.
 */
package com.mellavan.foobpm;

import com.talbelor.ble.BleDevOperation;
import com.talbelor.ble.BleDevOperation.OpCode;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.List;
import java.util.stream.Collectors;

import standin.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The watch's requests and records, and the datum sync. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {
    /**
     * Each test relies on this rule for Host.activity and Host.watch.
     */
    @Rule
    public final ExternalResource app = Host.app();

    /**
     * The messages logged under tag, oldest first.
     */
    private static List<String> log(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void aSyncHandsEachRecordOnAndFetchesTheDatumsToTheEnd() throws Exception {
        Host.connect();
        Host.agps.close();
        Host.watch.sync(7);
        Host.waitFor("the transfer's end", () -> log("MainActivity").contains("Datums Transfer complete!"));
        List<String> app = log("MainActivity");
        // Each record the watch posted is logged by the activity's callback, and these lines check
        // their fields.
        assertTrue(app.contains("time.TimeZone = 32"));
        assertTrue(app.contains("onPostAlarm1") && app.contains(" alarm.mHour = 7") && app.contains(" alarm.mMinute = 30"));
        assertTrue(app.contains("onPostCalendar5") && app.contains("onPostSedentar") && app.contains("onPostCtrlOption"));
        assertTrue(app.contains(" Height = 170") && app.contains(" Weight = 60") && app.contains(" YearOld = 30"));
        assertTrue(app.contains("usertarget.SportTargetInStep = 8000"));
        // The datums sum record's log line.
        assertTrue(app.contains("PROPERTY RECORD SUM: 6+ 1 + 1"));
        // The first parser log is the datums request; its oldest UTC is fixed at 1456451270, and
        // its newest varies.
        assertTrue(log("DEVICE PARSER").get(0).startsWith("sRequestDatums, old = 1456451270 ,new = "));
        // the datums come in two requests (5, then 2 and the empty record), 10 and 5 indications; each is
        // counted in turn, but the last ones may reach the main thread after the transfer ended
        List<String> progress = log("MainActivity").stream().filter(m -> m.startsWith("onPostUnitReceived")).collect(Collectors.toList());
        assertTrue(progress.size() >= 10);
        // The counts run 1, 2, 3 and so on, with no gap or repeat.
        for (int i = 0; i < progress.size(); i++)
            assertTrue(progress.get(i).startsWith("onPostUnitReceived: count = " + (i + 1) + " percent = "));
        // The status line shows the most recent progress message.
        assertEquals(progress.get(progress.size() - 1), Host.text("txt_connect_state"));
        // the stand-in server is closed, so the fetch fails: the GPS is switched on, then off again
        Host.waitFor("the watch's GPS on and off", () -> Host.watch.actions.equals(List.of(32, 64)));
    }

    @Test
    public void aFrameLongerThanItsHeaderSaysIsDroppedAndARefusedWriteIsTriedAgain() {
        Host.connect();
        // an auth request frame whose header gives 9 bytes, sent with 10
        Host.watch.indication(new byte[] {(byte) 0xFE, 1, 0, 9, 0x27, 0x11, 0, 1, 0, 0});
        // Since more bytes arrived than the header's length, the service logs the wrong size.
        Host.waitFor("the wrong frame", () -> log("BleGattService").contains("FATAL ERROR: Package Size is Wrong!!!"));
        // One write is refused by the watch, and the sync still reaching its end shows the write
        // was retried.
        Host.watch.refusedWrites = 1;
        Host.watch.sync(1);
        Host.waitFor("the transfer's end", () -> log("MainActivity").contains("Datums Transfer complete!"));
    }

    /**
     * Turns the ints into bytes and returns customPostParser's code for them.
     */
    private static int parse(BleDevOperation devOpt, int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++)
            data[i] = (byte) bytes[i];
        return ReflectionHelpers.callInstanceMethod(devOpt, "customPostParser", ClassParameter.from(byte[].class, data));
    }

    @Test
    public void malformedUnitsAreRejectedWithTheirErrorCode() {
        BleDevOperation devOpt = ReflectionHelpers.getField(Host.activity, "mBleDevOpt");
        int time = OpCode.OPCODE_POST_TIME.ordinal();
        // A unit is its length byte, counting itself and the opcode, then the opcode, then the
        // record: 10 = 2 + the 8 bytes of sTime. Such a unit gives 0.
        assertEquals(0, parse(devOpt, 10, time, 0, 0, 0, 0, 0, 0, 0, 0));
        // A length of 0 gives -3.
        assertEquals(-3, parse(devOpt, 0, time));
        // Both lengths exceed the bytes given (65 against 2, and 10 against 4), which gives -2.
        assertEquals(-2, parse(devOpt, 65, time));
        assertEquals(-2, parse(devOpt, 10, time, 0, 0));
        // OPCODE_NUMBERS as the opcode gives -1.
        assertEquals(-1, parse(devOpt, 2, OpCode.OPCODE_NUMBERS.ordinal()));
        // A single record byte where sTime needs 8 gives -4, for the post opcode and the push
        // opcode alike.
        assertEquals(-4, parse(devOpt, 3, time, 0));
        assertEquals(-4, parse(devOpt, 3, OpCode.OPCODE_PUSH_TIME.ordinal(), 0));
    }
}
