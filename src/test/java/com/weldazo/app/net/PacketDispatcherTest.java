/*
 * Tests PacketDispatcher's send queue over a real loopback socket. setUp hands a client socket to
 * ConnectionManager and keeps the accepted server end, whose reads show which frames the
 * dispatcher wrote. A request that expects a reply holds back later requests until a matching
 * response reaches onPacketReceived. That call then links the reply to its request. A request with
 * no reply does not hold the queue, and a request left unanswered closes the link after about 30
 * seconds.
 */
package com.weldazo.app.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.weldazo.app.packet.MessageType;
import com.weldazo.image.util.ByteReader;
import com.weldazo.image.util.StringCodec;
import com.weldazo.protocol.request.CustomerServiceRequest;
import com.weldazo.protocol.request.SessionEndRequest;
import com.weldazo.protocol.request.ProbeRequest;
import com.weldazo.protocol.response.BaseResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

@RunWith(RobolectricTestRunner.class)
public class PacketDispatcherTest {
	private ServerSocket serverSocket;
	private Socket server;
	private PacketDispatcher dispatcher;

	@Before
	public void setUp() throws Exception {
		// Port 0 picks a free port, and the 500 ms read timeout lets readFrameId report silence
		// quickly.
		serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Socket client = new Socket(InetAddress.getLoopbackAddress(), serverSocket.getLocalPort());
		server = serverSocket.accept();
		server.setSoTimeout(500);
		dispatcher = new PacketDispatcher();
		ConnectionManager.create(client, dispatcher);
		// The dispatcher is given a 32-byte key and the started flag before any case sends.
		PacketDispatcher.setSecretKey(new byte[32]);
		dispatcher.setStarted(true);
	}

	@After
	public void tearDown() throws Exception {
		// Unregisters this case's dispatcher before both sockets close.
		PacketDispatcher.removeListener(dispatcher);
		server.close();
		serverSocket.close();
	}

	// id of the next frame the server reads, or -1 when none comes within the socket timeout
	private int readFrameId() throws IOException {
		DataInputStream in = new DataInputStream(server.getInputStream());
		byte[] header = new byte[5];
		try {
			in.readFully(header);
		} catch (SocketTimeoutException e) {
			return -1;
		}
		// The body is read and discarded so the next read starts on a header. Header bytes 1-2
		// hold the body length and bytes 3-4 the frame id.
		in.readFully(new byte[ByteReader.readShortAt1(header)]);
		return ByteReader.readShortAt3(header);
	}

	private static BaseResponse plain(MessageType type, byte[] body) {
		BaseResponse resp = (BaseResponse) type.getBody();
		// Encrypt flag 0, so the body is given as plain bytes.
		resp.setEncrypt(0);
		resp.setBody(body);
		return resp;
	}

	@Test
	public void headRequestWaitsForItsReply() throws Exception {
		CustomerServiceRequest first = ((CustomerServiceRequest) MessageType.C2U_REQ_CUSTOMER_SERVICE.getBody())
				.buildCustomerService(StringCodec.stringToBytes("tag"));
		SessionEndRequest second = ((SessionEndRequest) MessageType.C2U_REQ_SESSION_END.getBody()).buildSessionEnd(5);
		dispatcher.send(first);
		dispatcher.send(second);

		// Only the first request goes out; the second waits, so the next read times out.
		assertEquals(3200, readFrameId());
		assertEquals(-1, readFrameId());

		// a push with another id does not release the head
		BaseResponse push = plain(MessageType.U2C_NOTIFY_SESSION_END, new byte[4]);
		dispatcher.onPacketReceived(push);
		assertEquals(-1, readFrameId());
		assertNull(push.getRequest());

		BaseResponse reply = plain(MessageType.U2C_RESP_CUSTOMER_SERVICE, new byte[9]);
		// The matching reply releases the head: the held request 3208 is written, and the reply is
		// tied to the first request.
		dispatcher.onPacketReceived(reply);
		assertEquals(3208, readFrameId());
		assertSame(first, reply.getRequest());
	}

	@Test
	public void requestBehindANoReplyOneStillGetsItsReply() throws Exception {
		// While the dispatcher is stopped, both sends only queue. sendPending writes them once the
		// flag is set again.
		dispatcher.setStarted(false);
		dispatcher.send(((ProbeRequest) MessageType.C2U_NOTIFY_CLIENT_ONLINE.getBody()).buildProbe());
		CustomerServiceRequest req = ((CustomerServiceRequest) MessageType.C2U_REQ_CUSTOMER_SERVICE.getBody())
				.buildCustomerService(StringCodec.stringToBytes("tag"));
		req.setSingleInstance(true);
		dispatcher.send(req);
		dispatcher.setStarted(true);
		dispatcher.sendPending();

		// The probe 3006 goes first and, expecting no reply, does not stop the request behind it.
		assertEquals(3006, readFrameId());
		assertEquals(3200, readFrameId());
		BaseResponse reply = plain(MessageType.U2C_RESP_CUSTOMER_SERVICE, new byte[9]);
		dispatcher.onPacketReceived(reply);
		assertSame(req, reply.getRequest());
	}

	@Test
	public void unansweredRequestClosesLinkAfter30s() throws Exception {
		dispatcher.send(((SessionEndRequest) MessageType.C2U_REQ_SESSION_END.getBody()).buildSessionEnd(5));
		assertEquals(3208, readFrameId());

		// For 25 s after the send nothing arrives and the link stays open. A read of -1 within the
		// next 10 s shows the peer closed it, so this case takes about 30 s.
		server.setSoTimeout(25 * 1000);
		try {
			server.getInputStream().read();
			fail("link closed before the timeout");
		} catch (SocketTimeoutException e) {
		}
		server.setSoTimeout(10 * 1000);
		assertEquals(-1, server.getInputStream().read());
	}
}
