/*
 * Checks how RoomListCommand turns a reply status, or a transport error, into the code passed to
 * onRoomList. roomList() runs one fresh command per call. It delivers either an encrypted body
 * through handleStream or a 404 through onError. It then checks that the future ends with the same
 * code the listener got.
 */
package com.taldelor.api.net.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.taldelor.api.bean.TaldelorRoom;
import com.taldelor.api.net.TaldelorRequestFuture;
import com.taldelor.api.utils.SecurityUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JsonCommandTest {

    private int reported;

    private List<TaldelorRoom> rooms;

    /**
     * The shared fields are overwritten on every call, so each assertion sees only the latest
     * command.
     */
    private int roomList(String json) throws Exception {
        RoomListCommand cmd = new RoomListCommand() {
            @Override
            public void onRoomList(List<TaldelorRoom> r, int code) {
                rooms = r;
                reported = code;
            }
        };
        TaldelorRequestFuture f = new TaldelorRequestFuture(new Runnable() {
            public void run() {
            }
        });
        cmd.setFuture(f);
        if (json == null) {
            cmd.onError(404);
        } else {
            cmd.handleStream(new ByteArrayInputStream(SecurityUtil.crypt(cmd.getSecretKey(),
                    json.getBytes(StandardCharsets.UTF_8))), -1);
        }
        // The listener and the future must agree on every outcome, including failures.
        assertEquals(reported, f.getCode());
        return reported;
    }

    @Test
    public void statusMapsToResultCodes() throws Exception {
        // Only status 200 with a roomList array gives 0. Statuses 310, 300 and 500 map to 700, 301
        // and 800. Status 201, a body that is not JSON, and a 200 without roomList all give 9999.
        assertEquals(0, roomList("{\"status\":200,\"roomList\":[{\"roomID\":7}]}"));
        assertEquals(new TaldelorRoom(7), rooms.get(0));
        assertEquals(700, roomList("{\"status\":310}"));
        assertEquals(301, roomList("{\"status\":300}"));
        assertEquals(800, roomList("{\"status\":500}"));
        assertEquals(9999, roomList("{\"status\":201}"));
        assertEquals(9999, roomList("not json"));
        assertEquals(9999, roomList("{\"status\":200}"));
        // A 404 through onError maps to 304 and reports an empty room list, not null.
        assertEquals(304, roomList(null));
        assertTrue(rooms.isEmpty());
    }
}
