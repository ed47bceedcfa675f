/*
 * Checks how encrypt(key) frames requests: a 5-byte header holds the encrypt flag, the body length
 * at offset 1 and the message id at offset 3, and the body follows. An encrypted session-end
 * request is decrypted and parsed by the session-end notify response, since both carry the same
 * body. A wrong key yields a different session id. A login request stays plain even when a key is
 * given.
 */
package com.weldazo.protocol.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.weldazo.app.packet.MessageType;
import com.weldazo.app.packet.Packet;
import com.weldazo.image.util.ByteReader;
import com.weldazo.protocol.response.SessionEndNotifyResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PacketCryptTest {

	/**
	 * Fills all 32 bytes with the same value, so seeds 7 and 8 give keys that differ in every
	 * byte.
	 */
	private static byte[] key(int seed) {
		byte[] key = new byte[32];
		Arrays.fill(key, (byte) seed);
		return key;
	}

	@Test
	public void encryptedPacketRoundTripsThroughResponse() throws Exception {
		// 3208 and 3210 carry the same body (session id u32)
		SessionEndRequest req = (SessionEndRequest) MessageType.C2U_REQ_SESSION_END.getBody();
		// The id is above 2^31, so the test can check that it comes back as an unsigned 32-bit
		// value.
		byte[] wire = req.buildSessionEnd(0x89ABCDEFL).encrypt(key(7));

		assertEquals(1, wire[0]);
		int len = ByteReader.readShortAt1(wire);
		// The u32 id goes out as an 8-byte body, and the total length is 5 + 8 = 13.
		assertEquals(8, len);
		assertEquals(5 + len, wire.length);
		assertEquals(3208, ByteReader.readShortAt3(wire));
		// The first body byte is not the id's low byte 0xEF, so the body is not sent as plain
		// bytes.
		assertNotEquals(0xEF, wire[5] & 0xff);

		SessionEndNotifyResponse resp = (SessionEndNotifyResponse) MessageType.U2C_NOTIFY_SESSION_END.getBody();
		// Copies the flag from the wire and hands over the body without its 5-byte header.
		resp.setEncrypt(wire[0]);
		resp.setBody(Arrays.copyOfRange(wire, 5, wire.length));
		byte[] body = resp.decryptBody(key(7));
		assertEquals(len, body.length);
		resp.parse(body, 0, body.length);
		// Masked to the low 32 bits so the comparison is unsigned.
		assertEquals(0x89ABCDEFL, resp.getSessionId() & 0xFFFFFFFFL);

		SessionEndNotifyResponse wrong = (SessionEndNotifyResponse) MessageType.U2C_NOTIFY_SESSION_END.getBody();
		wrong.setBody(Arrays.copyOfRange(wire, 5, wire.length));
		// The same body decrypted with a different key parses to a different session id.
		body = wrong.decryptBody(key(8));
		wrong.parse(body, 0, body.length);
		assertNotEquals(resp.getSessionId(), wrong.getSessionId());
	}

	@Test
	public void loginPacketStaysPlain() {
		LoginRequest req = (LoginRequest) MessageType.C2L_REQ_LOGIN.getBody();
		byte[] wire = req.buildLogin(Packet.versionTag, 3, "user", "k", "d", "1").encrypt(key(7));

		// The flag is 0 even though a key was passed.
		assertEquals(0, wire[0]);
		assertEquals(3000, ByteReader.readShortAt3(wire));
		assertEquals(wire.length - 5, ByteReader.readShortAt1(wire));
		// The body opens with the four bytes "2008", then the byte 3, then 4 followed by the four
		// bytes of "user", so the string is preceded by a one-byte length.
		assertArrayEquals("2008".getBytes(), Arrays.copyOfRange(wire, 5, 9));
		assertEquals(3, wire[9]);
		assertEquals(4, wire[10]);
		assertEquals("user", new String(wire, 11, 4));
	}
}
