package com.weldazo.app.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Thin wrapper over a socket; the timed-out flag is set by the dispatcher's timeout task.
 */
public class TcpConnection {

    private Socket socket;

    private PacketDispatcher dispatcher;

    private boolean timedOut = false;

    private long lastActivity = -1;

    private boolean closed = false;

    /**
     * Leaves socket null, so close, stream getters and toString throw until a socket exists.
     */
    TcpConnection() {
        socket = null;
    }

    TcpConnection(Socket sock) {
        socket = sock;
    }

    /**
     * Shuts both directions before closing; an already shut-down socket makes shutdown throw and
     * skip close.
     */
    public void close() throws IOException {
        socket.shutdownInput();
        socket.shutdownOutput();
        socket.close();
    }


    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    @Override
    public String toString() {
        return socket.toString();
    }

    /**
     * Returns whether or not this TCPConnection is timed out.
     *
     * @return true if timed out.
     */
    public boolean isTimedOut() {
        return timedOut;
    }

    /**
     * Sets whether or not this TCPConnection is timed out.
     *
     * @param isTimeout set to true to set as timed out.
     */
    public void setTimedOut(boolean isTimeout) {
        this.timedOut = isTimeout;
    }

    public void setDispatcher(PacketDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public Socket getSocket() {
        return socket;
    }
}
