/*
 * Runs one chat session over TCP. A writer thread looks the server up with ChatServerCommand,
 * connects and logs in. It then takes queued packets, lets the listener prepare them and writes
 * each to the main server, or to a voice server link opened on first use when the packet has a
 * host. A reader thread per link decodes frames, pairs answers with their request by sequence and
 * passes everything to the listener. Requests unanswered for 15 s, and all packets left when the
 * session ends, come back to the listener with a status.
 */
package com.taldelor.api.net.connection;

import com.taldelor.api.absl.AbsHttpQueue;
import com.taldelor.api.net.BaseSessionListener;
import com.taldelor.api.net.CommandType;
import com.taldelor.api.net.Packet;
import com.taldelor.api.net.channel.event.ConnectionStateEvent;
import com.taldelor.api.net.channel.event.DisconnectEvent;
import com.taldelor.api.net.channel.event.LoginResult;
import com.taldelor.api.net.channel.event.LogoutResult;
import com.taldelor.api.net.command.ChatServerCommand;
import com.taldelor.api.net.packet.LoginRequest;
import com.taldelor.api.net.packet.LoginResponse;
import com.taldelor.api.net.packet.LogoutRequest;
import com.taldelor.api.net.type.Platform;
import com.taldelor.api.utils.Log;
import com.taldelor.api.utils.TimeUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * One session with the chat server. start() looks the server address up over HTTP, connects and
 * logs in on its own thread, then writes the queued packets; a reader thread per link hands
 * every frame to the listener in arrival order, answers paired with their request by sequence.
 * Packets with a host go to that voice server over a link opened on first use.
 */
public class ChatConnection
{
	public static final int CLIENT_VERSION = 1;
	
	/**
	 * Milliseconds allowed for a TCP connect, main or voice.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	/**
	 * Milliseconds a request may wait for its answer; also the read timeout while waiting for the
	 * login answer.
	 */
	private static final long ANSWER_TIMEOUT = 15000;
	
	private final BaseSessionListener listener;
	private final String appKey;
	private final String packageName;
	private final Platform platform;
	private final String username;
	private final AbsHttpQueue httpQueue;
	private final String version;
	
	private final LinkedBlockingQueue<Packet> outgoing = new LinkedBlockingQueue<Packet>();
	/**
	 * Answered requests already written, keyed by sequence; sentTimes holds their write times
	 * under the same monitor and must keep the same keys.
	 */
	private final HashMap<Integer, Packet> pending = new HashMap<Integer, Packet>();
	private final HashMap<Integer, Long> sentTimes = new HashMap<Integer, Long>();
	/**
	 * Open voice links keyed by host:port, guarded by lock.
	 */
	private final HashMap<String, Link> voiceLinks = new HashMap<String, Link>();
	/**
	 * Guards closed transitions, main, voiceLinks and sequence; pending has its own monitor.
	 */
	private final Object lock = new Object();
	
	private Link main;
	private volatile boolean closed = false;
	private volatile boolean connected = false;
	private volatile long sessionId;
	/**
	 * Last sequence given out, 0 before the first; changed only under lock.
	 */
	private int sequence = 0;
	
	public ChatConnection(BaseSessionListener listener, String appKey, String packageName, Platform platform,
			String username, AbsHttpQueue httpQueue, String version)
	{
		this.listener = listener;
		this.appKey = appKey;
		this.packageName = packageName;
		this.platform = platform;
		this.username = username;
		this.httpQueue = httpQueue;
		this.version = version;
	}
	
	public final void start()
	{
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				work();
			}
		}, "ChatConnection");
		t.setDaemon(true);
		t.start();
	}
	
	public final boolean isClosed()
	{
		return closed;
	}
	
	/**
	 * True while logged in.
	 */
	public final boolean isConnected()
	{
		return connected && !closed;
	}
	
	public final long getSessionId()
	{
		return sessionId;
	}
	
	/**
	 * Queues a packet; it goes out once logged in.
	 */
	public final void send(Packet p)
	{
		outgoing.offer(p);
		// Checked after the offer: if close() has already drained the queue, this hands the packet
		// back with status 5 instead of leaving it queued after the writer has stopped.
		if (closed)
			failAll(5);
	}
	
	/**
	 * Logs out and closes every link. LogoutResult(0) and DisconnectEvent(0) are delivered before
	 * this returns, then whatever was not answered comes back with status 5.
	 */
	public final void close()
	{
		Link m;
		synchronized (lock)
		{
			// Only the first close or loss goes on; later calls return at once.
			if (closed)
				return;
			closed = true;
			m = main;
		}
		// The logout goes out only after a successful login, and it is written directly because
		// the writer loop may already have stopped.
		if (m != null && connected)
		{
			try
			{
				m.write(new LogoutRequest().encode());
			}
			catch (IOException e)
			{
				Log.w("", "logout not sent: " + e);
			}
		}
		connected = false;
		closeLinks();
		listener.onReceive(new LogoutResult(0));
		listener.onReceive(new DisconnectEvent(0));
		failAll(5);
	}
	
	private void work()
	{
		// Blocks on the HTTP lookup and on the login answer.
		int code = login();
		// closed while logging in: close() already told the listener
		if (closed)
		{
			failAll(5);
			return;
		}
		// Reached only when the session was not closed meanwhile; for example, a server code of 0
		// means logged in, while 304 means the lookup, the connect or the login exchange failed.
		listener.onReceive(new LoginResult(code));
		if (code != 0)
		{
			synchronized (lock)
			{
				closed = true;
			}
			closeLinks();
			failAll(5);
			return;
		}
		// The reader starts only now because login() read the answer itself on this thread.
		startReader(main);
		
		while (!closed)
		{
			Packet p;
			try
			{
				// The half-second poll lets expire() run and closed be rechecked even when nothing
				// is queued.
				p = outgoing.poll(500, TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException e)
			{
				break;
			}
			expire();
			if (p != null)
				deliver(p);
		}
		failAll(5);
	}
	
	private int login()
	{
		ChatServerCommand cmd = new ChatServerCommand(appKey);
		try
		{
			httpQueue.post(cmd).get();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// A null host means the lookup or its future failed.
		if (cmd.getHost() == null || closed)
			return 304;
		try
		{
			Link link = new Link(cmd.getHost(), cmd.getPort());
			synchronized (lock)
			{
				// close() may have run during the connect; its closeLinks could not see this link,
				// so it is closed here.
				if (closed)
				{
					link.close();
					return 304;
				}
				main = link;
			}
			LoginRequest req = new LoginRequest();
			req.setLoginInfo(appKey, packageName, (byte) platform.ordinal(), username, version, CLIENT_VERSION);
			req.setSequence(nextSequence());
			// If the server stays silent, Packet.read throws after ANSWER_TIMEOUT, which gives
			// 304; the timeout is cleared afterwards so the reader thread can wait indefinitely.
			link.socket.setSoTimeout((int) ANSWER_TIMEOUT);
			link.write(req.encode());
			Packet p = Packet.read(link.in);
			link.socket.setSoTimeout(0);
			// A null packet, from an unknown or undecodable frame, or any other packet type gives
			// 304.
			if (!(p instanceof LoginResponse))
				return 304;
			LoginResponse res = (LoginResponse) p;
			if (res.getCode() == 0)
			{
				sessionId = res.getSessionId();
				listener.setUserId(res.getUserId());
				connected = true;
			}
			Log.d("", "login " + username + " : " + res.getCode());
			return res.getCode();
		}
		catch (IOException e)
		{
			Log.w("", "login failed: " + e);
			return 304;
		}
	}
	
	/**
	 * Prepares and writes one packet on the writer thread. A packet that is not ready, has no
	 * link or cannot be written goes back to the listener.
	 */
	private void deliver(Packet p)
	{
		boolean ready;
		try
		{
			// The listener may refuse the packet and set its status; an exception counts as a
			// refusal with status 9999.
			ready = listener.prepare(p);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			p.setStatus(9999);
			ready = false;
		}
		if (!ready)
		{
			listener.onReceive(p);
			return;
		}
		
		Link link = p.getHost() == null ? main : voiceLink(p.getHost(), p.getPort());
		if (link == null)
		{
			p.setStatus(304);
			listener.onReceive(p);
			return;
		}
		
		CommandType type = p.getCommandType();
		// For example, GrabMicRequest is answered and takes the next sequence, while
		// RoomVoiceCheckRequest goes out with 0 and is never tracked.
		int seq = type.isAnswered() ? nextSequence() : 0;
		p.setSequence(seq);
		byte[] frame;
		try
		{
			frame = p.encode();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			p.setStatus(9999);
			listener.onReceive(p);
			return;
		}
		// Registered before writing, so an answer that arrives before write() returns still finds
		// its request.
		if (seq != 0)
		{
			synchronized (pending)
			{
				pending.put(seq, p);
				sentTimes.put(seq, System.currentTimeMillis());
			}
		}
		try
		{
			link.write(frame);
		}
		catch (IOException e)
		{
			Log.w("", "write failed " + link.host + ":" + link.port + " " + e);
			if (seq != 0)
			{
				synchronized (pending)
				{
					// Already taken by expire(), failAll() or an answer, which handed it on;
					// returning here avoids a second delivery.
					if (pending.remove(seq) == null)
						return;
					sentTimes.remove(seq);
				}
			}
			if (link == main)
				lost(304);
			else
				voiceLost(link);
			p.setStatus(304);
			listener.onReceive(p);
		}
	}
	
	private Link voiceLink(String host, int port)
	{
		// Only the writer thread opens voice links, so one key never gets two connects at once.
		String key = host + ":" + port;
		Link link;
		synchronized (lock)
		{
			link = voiceLinks.get(key);
		}
		if (link != null)
			return link;
		try
		{
			link = new Link(host, port);
		}
		catch (IOException e)
		{
			Log.w("", "voice server " + key + " : " + e);
			listener.onReceive(stateEvent(304, host, port));
			return null;
		}
		synchronized (lock)
		{
			// Closed during the connect: closeLinks would miss this link, so it is closed here.
			if (closed)
			{
				link.close();
				return null;
			}
			voiceLinks.put(key, link);
		}
		startReader(link);
		// Code -1 tells the listener the link is up.
		listener.onReceive(stateEvent(-1, host, port));
		return link;
	}
	
	private static ConnectionStateEvent stateEvent(int code, String host, int port)
	{
		ConnectionStateEvent e = new ConnectionStateEvent(code);
		e.setHost(host);
		e.setPort(port);
		return e;
	}
	
	private void startReader(final Link link)
	{
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				read(link);
			}
		}, "ChatConnection-" + link.port);
		t.setDaemon(true);
		t.start();
	}
	
	private void read(Link link)
	{
		try
		{
			while (true)
			{
				Packet p = Packet.read(link.in);
				// Any whole frame counts as activity, even one that decodes to null.
				listener.setLastActiveTime(TimeUtil.getCurrentTime());
				if (p == null)
					continue;
				// Sequence 0 is a push and goes straight to the listener.
				if (p.getSequence() != 0)
				{
					Packet req;
					synchronized (pending)
					{
						req = pending.remove(p.getSequence());
						sentTimes.remove(p.getSequence());
					}
					// answered after the request was handed back
					if (req == null)
						continue;
					p.setRequest(req);
				}
				listener.onReceive(p);
			}
		}
		catch (IOException e)
		{
			// Also reached when close() or lost() shuts the socket; the closed check in lost() and
			// voiceLost() then stops a second report.
			if (link == main)
				lost(304);
			else
				voiceLost(link);
		}
	}
	
	/**
	 * The main link broke: everything is closed and the listener told once.
	 */
	private void lost(int code)
	{
		synchronized (lock)
		{
			if (closed)
				return;
			closed = true;
		}
		connected = false;
		// Closing the sockets makes every reader thread end with an IOException.
		closeLinks();
		listener.onReceive(new DisconnectEvent(code));
		failAll(304);
	}
	
	private void voiceLost(Link link)
	{
		String key = link.host + ":" + link.port;
		synchronized (lock)
		{
			// A link already replaced or removed, or any link of a closed session, is not reported
			// again.
			if (closed || voiceLinks.get(key) != link)
				return;
			voiceLinks.remove(key);
		}
		link.close();
		listener.onReceive(stateEvent(304, link.host, link.port));
	}
	
	private void closeLinks()
	{
		ArrayList<Link> links;
		synchronized (lock)
		{
			links = new ArrayList<Link>(voiceLinks.values());
			voiceLinks.clear();
			if (main != null)
				links.add(main);
		}
		for (Link l : links)
			l.close();
	}
	
	/**
	 * Requests unanswered for too long go back to the listener.
	 */
	private void expire()
	{
		ArrayList<Packet> expired = new ArrayList<Packet>();
		long now = System.currentTimeMillis();
		synchronized (pending)
		{
			Iterator<Map.Entry<Integer, Long>> it = sentTimes.entrySet().iterator();
			while (it.hasNext())
			{
				Map.Entry<Integer, Long> e = it.next();
				// For example, a request written at 1000 ms expires at the first check after 16000
				// ms.
				if (now - e.getValue() > ANSWER_TIMEOUT)
				{
					expired.add(pending.remove(e.getKey()));
					it.remove();
				}
			}
		}
		for (Packet p : expired)
		{
			p.setStatus(304);
			listener.onReceive(p);
		}
	}
	
	/**
	 * Hands back everything queued or waiting for an answer.
	 */
	private void failAll(int status)
	{
		ArrayList<Packet> failed = new ArrayList<Packet>();
		synchronized (pending)
		{
			failed.addAll(pending.values());
			pending.clear();
			sentTimes.clear();
		}
		// Drained after the pending packets, so queued packets come back after those already
		// written.
		outgoing.drainTo(failed);
		for (Packet p : failed)
		{
			p.setStatus(status);
			listener.onReceive(p);
		}
	}
	
	private int nextSequence()
	{
		synchronized (lock)
		{
			// Runs from 1 to 65535 and wraps: 65534 gives 65535, and 65535 gives 65535 % 65535 + 1
			// = 1. The value 0 is never used, since it is the push sequence, and every value fits
			// the 16-bit header field.
			sequence = sequence % 0xffff + 1;
			return sequence;
		}
	}
	
	private static final class Link
	{
		final String host;
		final int port;
		final Socket socket;
		final DataInputStream in;
		final DataOutputStream out;
		
		Link(String host, int port) throws IOException
		{
			this.host = host;
			this.port = port;
			socket = new Socket();
			// Blocks the calling thread for up to CONNECT_TIMEOUT.
			socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			// Sends small frames at once instead of waiting to batch them.
			socket.setTcpNoDelay(true);
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		}
		
		/**
		 * Synchronized so the writer thread and close(), which writes the logout, never interleave
		 * two frames.
		 */
		synchronized void write(byte[] frame) throws IOException
		{
			out.write(frame);
			out.flush();
		}
		
		void close()
		{
			try
			{
				// Closing the socket also unblocks the link's reader, which then fails with an
				// IOException.
				socket.close();
			}
			catch (IOException e)
			{
			}
		}
	}
}
