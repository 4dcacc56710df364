/*
 * A round trip through the frame classes. ProtoBytesTx builds the 8-byte header and hands the
 * frame out in 20-byte pieces. ProtoBytesRx collects the pieces, reads the length, command and
 * sequence back, and splits off the body.
 */
package com.mellavan.foobpm;

import com.talbelor.ble.ProtoBytesRx;
import com.talbelor.ble.ProtoBytesTx;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A link frame longer than one BLE write is split into pieces and reassembled. */
public class ProtoBytesTest {
    @Test
    public void aFrameIsSplitIntoPiecesOfTwentyBytesAndReassembled() {
        byte[] body = new byte[30];
        for (int i = 0; i < body.length; i++)
            body[i] = (byte) i;
        // The frame length is 8 + 30 = 38, and the command 10002 is 0x2712.
        ProtoBytesTx tx = new ProtoBytesTx(10002, 0x0107, body);
        assertArrayEquals(new byte[] {(byte) 0xFE, 0x01, 0, 38, 0x27, 0x12, 0x01, 0x07}, java.util.Arrays.copyOf(tx.getBuffer(), 8));
        ProtoBytesRx rx = new ProtoBytesRx();
        byte[] first = tx.getBleBuffer();
        assertEquals(20, first.length);
        assertFalse(tx.isEmpty());
        rx.addBytes(first);
        // Once the header is in, the target is its length of 38, while only 20 bytes have arrived.
        assertTrue(rx.getRealizeLength() < rx.getTargetLength());
        byte[] second = tx.getBleBuffer();
        // The rest is 38 - 20 = 18 bytes.
        assertEquals(18, second.length);
        assertTrue(tx.isEmpty());
        assertNull(tx.getBleBuffer());
        rx.addBytes(second);
        assertEquals(38, rx.getTargetLength());
        assertEquals(38, rx.getRealizeLength());
        assertEquals(10002, rx.getCommandId());
        assertEquals(0x0107, rx.getSequenceNumber());
        // The body comes back without the header, and the whole frame matches byte for byte.
        assertArrayEquals(body, rx.getStreamBuffer());
        assertArrayEquals(tx.getBuffer(), rx.getBuffer());
        rx.clearBuffer();
        assertEquals(0, rx.getRealizeLength());
    }
}
