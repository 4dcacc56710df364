/*
 * Tests of the GPS assistance path. After a sync, the watch must receive the UBX frames between a
 * GPS-on action (32) and a GPS-off action (64). Server replies are fed straight to the activity's
 * parseAGPSraw by reflection, to pin which replies yield a body and which yield null. A request
 * the server cannot read must lead to no push at all.
 */
package com.mellavan.foobpm;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;

import standin.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Assistance data from the AssistNow Online server to the watch. */
@RunWith(RobolectricTestRunner.class)
public class AssistanceTest {
    /**
     * Each test relies on this rule for Host.activity and Host.watch.
     */
    @Rule
    public final ExternalResource app = Host.app();

    @Test
    public void afterASyncTheEphemerisReachesTheWatchWithItsGpsOn() {
        Host.connect();
        Host.watch.sync(1);
        // The status text must show the completion message before the GPS-off action is awaited.
        Host.waitFor("the end of the EPH sync", () -> Host.text("txt_connect_state").equals("EPH sync. complete!"));
        // The off action comes after the last frame, so the test waits until two actions have
        // arrived before checking their order.
        Host.waitFor("the watch's GPS off", () -> Host.watch.actions.size() == 2);
        assertEquals(Arrays.asList(32, 64), Host.watch.actions);
        // Exactly 33 frames reach the watch, and the first and last are checked below.
        assertEquals(33, Host.watch.ephFrames.size());
        byte[] init = Host.watch.ephFrames.get(0);
        // The first frame starts with the UBX sync bytes 0xB5 0x62, class 0x0B and id 0x01. It is
        // followed by the payload length 48, as the little-endian pair 48, 0.
        assertArrayEquals(new byte[] {(byte) 0xB5, 0x62, 0x0B, 0x01, 48, 0}, Arrays.copyOf(init, 6));
        // The first four payload bytes, at frame offset 6, read little-endian, must hold
        // 225702000.
        assertEquals(225702000, java.nio.ByteBuffer.wrap(init, 6, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).getInt());
        // Byte 6 is the first payload byte of the last frame (index 32).
        assertEquals(32, Host.watch.ephFrames.get(32)[6]);
    }

    /**
     * Passes the reply's bytes to parseAGPSraw and returns its result: the body, or null when the
     * reply is refused.
     */
    private static byte[] parse(String reply) {
        return ReflectionHelpers.callInstanceMethod(Host.activity, "parseAGPSraw", ClassParameter.from(byte[].class, reply.getBytes()));
    }

    @Test
    public void aReplyWithoutItsHeaderLinesOrWithAWrongLengthIsRefused() {
        String header = "welcome\r\nContent-Length: 3\r\nContent-Type: application/ubx\r\n";
        // A full reply is the header lines, each ending in \r\n, then an empty line, then exactly
        // Content-Length bytes. Here that yields the body "abc".
        assertArrayEquals("abc".getBytes(), parse(header + "\r\nabc"));
        // A reply with no line break at all is refused.
        assertNull(parse("welcome only"));
        // A single header line is refused.
        assertNull(parse("welcome\r\n"));
        // A Content-Length with no Content-Type line after it is refused.
        assertNull(parse("welcome\r\nContent-Length: 3\r\n"));
        // A body one byte longer than the stated length of 3 is refused.
        assertNull(parse(header + "\r\nabcd"));
        // A length that is not a number is refused.
        assertNull(parse("welcome\r\nContent-Length: three\r\nContent-Type: application/ubx\r\n\r\nabc"));
        // Without the empty line between the headers and the body, the reply is refused.
        assertNull(parse(header + "abc"));
    }

    @Test
    public void aRequestTheServerCannotReadLeadsToNoPush() {
        Host.connect();
        // getAssistNowOnlineData is an inner class of the activity. It is built with the request
        // text and started as a thread, so the result is awaited through the log.
        Host.activity.new getAssistNowOnlineData("cmd=eph;lat=north\n").start();
        Host.waitFor("the refused request", () -> ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(item -> item.msg.equals("sentences size = 0")));
        // The activity logs that it found no length in the server's reply.
        assertTrue(ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(item -> item.msg.equals("no find lenght!")));
        // No push reached the watch: lastPush stays empty and no frame arrived.
        assertEquals("", Host.watch.lastPush);
        assertEquals(0, Host.watch.ephFrames.size());
    }
}
