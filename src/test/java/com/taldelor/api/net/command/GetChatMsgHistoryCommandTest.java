/*
 * Drives GetChatMsgHistoryCommand from start to finish without a network. Each case builds a
 * command through command(), which records whatever finish reports. It then feeds the command an
 * encrypted JSON reply through reply(). The first case checks how a cursor string becomes a
 * request parameter and how record ids come from each message. The second checks the binary
 * layouts of image and voice payloads. A message of unknown type, or one whose payload is shorter
 * than it claims, is left out of the result.
 */
package com.taldelor.api.net.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.taldelor.api.bean.TaldelorImageMessage;
import com.taldelor.api.bean.TaldelorMessage;
import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.bean.TaldelorTextMessage;
import com.taldelor.api.bean.TaldelorVoiceMessage;
import com.taldelor.api.net.TaldelorRequestFuture;
import com.taldelor.api.utils.SecurityUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GetChatMsgHistoryCommandTest {

    /**
     * The list handed to finish by the latest reply; it stays null until finish runs.
     */
    private List<TaldelorMessage> result;

    /**
     * The result code from finish. It starts at -1 so that a finish which never ran cannot pass as
     * the success code 0.
     */
    private int code = -1;

    private GetChatMsgHistoryCommand command(String cursor) {
        GetChatMsgHistoryCommand cmd = new GetChatMsgHistoryCommand() {
            @Override
            public void finish(ArrayList<TaldelorMessage> list, int c) {
                // Keeps the command's own finish work, then records the list and code for the
                // assertions.
                super.finish(list, c);
                result = list;
                code = c;
            }
        };
        // Every command gets a future with a no-op callback before any reply is handled.
        cmd.setFuture(new TaldelorRequestFuture(new Runnable() {
            public void run() {
            }
        }));
        // The cursor is a letter followed by a number. "o7" yields LastMsgID 7, "n12" yields
        // MessageIndex 12, and "n1x" fails with NumberFormatException while the command is
        // configured.
        cmd.configure(null, new TaldelorRoom(5), cursor, 20, true, null);
        return cmd;
    }

    /**
     * The payload is Base64-encoded and the sender fields are fixed; msgIndex and msgID drive the
     * record ids checked below.
     */
    private static JSONObject msg(long index, long id, int type, byte[] content) throws Exception {
        return new JSONObject().put("msgContent", Base64.getEncoder().encodeToString(content))
                .put("senderDate", 1000L).put("msgIndex", index).put("msgID", id)
                .put("msgType", type).put("senderID", "bob");
    }

    private void reply(GetChatMsgHistoryCommand cmd, JSONArray list) throws Exception {
        byte[] json = new JSONObject().put("status", 200).put("msgList", list).toString()
                .getBytes(StandardCharsets.UTF_8);
        // The reply is encrypted with the command's own secret key and passed to handleStream with
        // -1 as the stream length.
        cmd.handleStream(new ByteArrayInputStream(SecurityUtil.crypt(cmd.getSecretKey(), json)), -1);
    }

    @Test
    public void recordIdsAndCursor() throws Exception {
        GetChatMsgHistoryCommand cmd = command("o7");
        assertEquals(7L, cmd.getParams().get("LastMsgID"));
        assertEquals(12L, command("n12").getParams().get("MessageIndex"));
        try {
            command("n1x");
            throw new AssertionError("a cursor without a number must throw");
        } catch (NumberFormatException expected) {
        }

        // There are three messages. Index 3 becomes record "n3" from its index. Index 0 falls back
        // to its id, giving "o77". Type 9 is dropped, which leaves two.
        reply(cmd, new JSONArray().put(msg(3, 40, 0, "hi".getBytes(StandardCharsets.UTF_8)))
                .put(msg(0, 77, 0, "old".getBytes(StandardCharsets.UTF_8)))
                .put(msg(4, 41, 9, new byte[1])));
        assertEquals(0, code);
        assertEquals(2, result.size());
        assertEquals("n3", result.get(0).getRecordID());
        assertEquals("hi", ((TaldelorTextMessage) result.get(0)).getText());
        assertEquals("o77", result.get(1).getRecordID());
        assertEquals(new TaldelorRoom(5), result.get(1).getTarget());
    }

    @Test
    public void imageAndVoicePayloads() throws Exception {
        char[] c = new char[200];
        Arrays.fill(c, 'u');
        byte[] url = ("http://h/" + new String(c)).getBytes(StandardCharsets.US_ASCII);
        byte[] thumb = new byte[300];
        thumb[0] = 1;
        thumb[299] = 2;
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        // The URL is 9 + 200 = 209 bytes, which is above 127, so its one-byte length reads back
        // right only as an unsigned value.
        image.write(url.length);
        image.write(url);
        // The thumbnail length takes two bytes, low byte first: 300 is written as 44 and then 1.
        image.write(300 & 0xff);
        image.write(300 >> 8);
        image.write(thumb);
        ByteArrayOutputStream voice = new ByteArrayOutputStream();
        // Voice duration takes two bytes, low byte first, in 20 ms units: 150 + 1 × 256 = 406
        // units, which is 8120 ms. The URL fills the remaining bytes.
        voice.write(150);
        voice.write(1);
        voice.write("http://h/v".getBytes(StandardCharsets.US_ASCII));
        GetChatMsgHistoryCommand cmd = command("n9");

        // The third image claims a 5-byte URL but carries only one byte, so it is dropped and two
        // messages remain.
        reply(cmd, new JSONArray().put(msg(8, 1, 3, image.toByteArray())).put(msg(9, 2, 2, voice.toByteArray()))
                .put(msg(10, 3, 3, new byte[] { 5, 'h' })));

        assertEquals(2, result.size());
        TaldelorImageMessage img = (TaldelorImageMessage) result.get(0);
        assertEquals(new String(url, StandardCharsets.US_ASCII), img.getDownloadUrl());
        assertArrayEquals(thumb, img.getThumbnailData());
        TaldelorVoiceMessage v = (TaldelorVoiceMessage) result.get(1);
        assertEquals((150 + 256) * 20, v.getDuration());
        assertEquals("http://h/v", v.getDownloadUrl());
    }
}
