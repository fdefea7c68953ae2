/*
 * Checks byte-exact wire formats through the classes that produce and parse them. MessageSender
 * writes a client message to an in-memory stream, MessageReceiver.loadCommand parses server bodies
 * from a byte array, MsgResourceMgr maps received ids to message classes, and KHHeader writes and
 * reads the 16-byte KM frame header. The expected bytes are written out literally, so any change
 * in field order, width or byte order fails.
 */
package com.dalrator.mahogany;

import static org.junit.jupiter.api.Assertions.*;

import com.dalrator.buffer.LittleEndianBufferMgr;
import com.dalrator.mahoganyprotocol.*;
import com.dalrator.rdr.JavaInStream;
import com.dalrator.rdr.JavaOutStream;
import com.dalrator.resmgr.MsgResourceMgr;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The video channel's wire format and the KH framing, through the classes that send and read them. */
class ProtocolWireTest {

    @Test
    void clientMessageIsWrittenAsIdThenLittleEndianBody() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The static output stream is swapped for a buffer and reset to null afterwards, so later
        // senders do not write here.
        MessageSender.s_os = new JavaOutStream(out);
        Invalidate inv = Invalidate.getInstance();
        inv.setRegions(new Region[] { Region.getInstance((short) 1, (short) 2, (short) 640, (short) 480) });
        MessageSender.sendMessage(inv);
        MessageSender.s_os = null;
        // Id byte 0xF2, then little-endian shorts: region count 1, x 1, y 2, width 640 = 0x0280 as
        // 80 02, height 480 = 0x01E0 as E0 01.
        assertArrayEquals(new byte[] { (byte) 0xF2, 1, 0, 1, 0, 2, 0, (byte) 0x80, 2, (byte) 0xE0, 1 },
                out.toByteArray());
    }

    @Test
    void serverMessagesAreReadFromTheStreamByTheirId() {
        // Only the bodies are on the wire; the ids come from Command.getInstance below. Both reads
        // share one stream, so the second starts where the first stopped.
        byte[] wire = { 0x00, 0x01, (byte) 0x80, 0x02, (byte) 0xE0, 0x01, 0x20, 0x00,   // InformVesaMode
                        0x02, 0, 0, 0, 0x03, 0x00, 'B', 'y', 'e' };                     // ServerDisconnect
        JavaInStream in = new JavaInStream(new ByteArrayInputStream(wire));
        InformVesaMode mode = (InformVesaMode) MessageReceiver.loadCommand(Command.getInstance(225), in);
        assertEquals(0x100, mode.getModeNumber());
        assertEquals(640, mode.getWidth());
        assertEquals(480, mode.getHeight());
        assertEquals(32, mode.getBpp());
        ServerDisconnect bye = (ServerDisconnect) MessageReceiver.loadCommand(Command.getInstance(198), in);
        // Reason is a 4-byte int and is followed by a 2-byte length (3) and the text.
        assertEquals(2, bye.getReason());
        assertEquals("Bye", bye.getMessage());
    }

    @Test
    void idTableGivesTheClassEachReceivedIdIsCastTo() {
        MsgResourceMgr table = MsgResourceMgr.getInstance();
        int[] sameId = { 0x61, 0x62, 137, 192, 198, 200, 204, 206, 207, 213, 225, 226, 227, 230, 234, 235, 236, 237, 238 };
        for (int id : sameId)
            assertEquals(id, table.getProtocol(id).getId(), "id " + id);
        // Ids whose class reports another id: the firmware version arrives on 194, the secure
        // multi-user state on 203.
        assertTrue(table.getProtocol(194) instanceof FirmwareVersion);
        assertTrue(table.getProtocol(203) instanceof SecureMultiUserState);
        // 0xD4 (212) has no class in the table, so the lookup gives null.
        assertNull(table.getProtocol(0xD4));
    }

    @Test
    void khHeaderIsFourLittleEndianInts() {
        byte[] frame = new byte[16];
        KHHeader out = KHHeader.getInstance();
        out.setId(6);
        out.setEndPoint(1);
        out.setPayloadSize(8);
        LittleEndianBufferMgr w = new LittleEndianBufferMgr(frame);
        out.writeBuffer(w);
        // Id 6, endpoint 1 and payload size 8, each as a 4-byte little-endian int, and a fourth
        // int left at zero.
        assertArrayEquals(new byte[] { 6, 0, 0, 0, 1, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 0 }, frame);
        KHHeader in = KHHeader.getInstance();
        // A copy is read, so the parse cannot depend on the array the writer filled.
        in.readBuffer(new JavaInStream(new ByteArrayInputStream(Arrays.copyOf(frame, 16))));
        assertEquals(6, in.getId());
        assertEquals(1, in.getEndPoint());
        assertEquals(8, in.getPayloadSize());
    }
}
