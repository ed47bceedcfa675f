/*
 * Wraps a socket in a new TcpConnection and links it both ways with the given PacketDispatcher, so
 * the dispatcher writes to that socket and the connection refers back to its dispatcher.
 */
package com.weldazo.app.net;

import java.net.Socket;
import java.util.Hashtable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ConnectionManager {

	private Hashtable<Long, TcpConnection> connections = new Hashtable<Long, TcpConnection>();

	private static ExecutorService executor = Executors.newCachedThreadPool();

	private static ConnectionManager instance = new ConnectionManager();

	public static TcpConnection create(Socket socket, PacketDispatcher dispatcher) {
		TcpConnection conn = new TcpConnection(socket);
		// setTcp also forgets the dispatcher's pending single-instance requests, so they can be
		// sent again on this connection.
		dispatcher.setTcp(conn);
		conn.setDispatcher(dispatcher);
		return conn;
	}

}
