/*
 * Checks the binary packet codec. A request made from its CommandType is encoded to a frame of
 * header plus body, and Packet.read decodes it back from a DataInputStream with its header fields,
 * body fields and arrays intact. Several frames can sit back to back in one stream and are read in
 * order. A frame with an unknown command or an undecodable body makes read return null, and the
 * next frame still decodes.
 */
package com.taldelor.api.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.taldelor.api.net.packet.NoticePacket;
import com.taldelor.api.net.packet.RoomVoiceCheckRequest;
import com.taldelor.api.net.packet.SendRoomMessageRequest;
import com.taldelor.api.net.type.MessageType;
import com.taldelor.api.net.type.NoticeType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

@RunWith(RobolectricTestRunner.class)
public class PacketTest {

    /**
     * Joins frames into one stream, back to back.
     */
    private static DataInputStream in(byte[]... frames) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] f : frames) {
            out.write(f);
        }
        return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
    }

    @Test
    public void requestRoundTripKeepsHeaderAndBody() throws Exception {
        SendRoomMessageRequest req = (SendRoomMessageRequest) CommandType.C2U_REQ_ROOM_SENDMSG_API.newRequest();
        req.setContent(1001L, MessageType.EMT_PICEX, new byte[] {1, 2, 3});
        // 0xfffe, or 65534, must come back as the same int after decoding.
        req.setSequence(0xfffe);
        req.setStatus(1);
        // The attachment is not encoded, so the decoded copy has null.
        req.setAttachment("local");
        byte[] frame = req.encode();
        // The frame length is HEADER_LENGTH plus the body length the request reports.
        assertEquals(Packet.HEADER_LENGTH + req.getLength(), frame.length);

        SendRoomMessageRequest back = (SendRoomMessageRequest) Packet.read(in(frame));
        assertEquals(0xfffe, back.getSequence());
        assertEquals(1, back.getStatus());
        assertEquals(req.getLength(), back.getLength());
        assertEquals(1001L, back.getRoomId());
        assertEquals(MessageType.EMT_PICEX, back.getType());
        assertArrayEquals(new byte[] {1, 2, 3}, back.getData());
        assertNull(back.getAttachment());
    }

    @Test
    public void arraysAndVoiceSliceRoundTrip() throws Exception {
        NoticePacket n = new NoticePacket();
        // A non-ASCII string checks that text comes through the round trip unchanged.
        n.setNotice(NoticeType.ENT_NOTICE, new String[] {"张三"}, new long[] {0, 1001, 60});
        RoomVoiceCheckRequest v = new RoomVoiceCheckRequest();
        byte[] buf = {9, 8, 7, 6};
        // Takes a slice of buf from offset 1, length 2, which is {8, 7}. Changing buf afterwards
        // leaves the decoded data as {8, 7}, so setVoice keeps its own copy of the slice.
        v.setVoice(2, 5, 1, buf, 1, 2);
        buf[1] = 0;

        DataInputStream s = in(n.encode(), v.encode());
        NoticePacket n2 = (NoticePacket) Packet.read(s);
        RoomVoiceCheckRequest v2 = (RoomVoiceCheckRequest) Packet.read(s);
        assertEquals(NoticeType.ENT_NOTICE, n2.getType());
        assertArrayEquals(new String[] {"张三"}, n2.getTexts());
        assertArrayEquals(new long[] {0, 1001, 60}, n2.getNumbers());
        assertEquals(2, v2.getChannelId());
        assertEquals(5, v2.getRequestId());
        assertArrayEquals(new byte[] {8, 7}, v2.getData());
    }

    @Test
    public void unknownOrBadFramesAreSkipped() throws Exception {
        // unknown command id 0x7777 with a 2-byte body
        byte[] unknown = {0, 2, 0x77, 0x77, 0, 0, 0, 1, 2};
        SendRoomMessageRequest bad = new SendRoomMessageRequest();
        bad.setContent(1, MessageType.EMT_TEXT, new byte[0]);
        byte[] badFrame = bad.encode();
        badFrame[Packet.HEADER_LENGTH + 8] = 99; // no MessageType has this ordinal
        NoticePacket n = new NoticePacket();
        // A notice with empty arrays is still a valid frame.
        n.setNotice(NoticeType.ENT_NOTICE, new String[0], new long[0]);

        DataInputStream s = in(unknown, badFrame, n.encode());
        // Both bad frames give null, and the notice after them still decodes, so read consumes
        // each bad frame in full.
        assertNull(Packet.read(s));
        assertNull(Packet.read(s));
        assertTrue(Packet.read(s) instanceof NoticePacket);
    }
}
