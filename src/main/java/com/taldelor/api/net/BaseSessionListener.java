package com.taldelor.api.net;

/**
 * The session side of a chat connection: receives packets from it, prepares outgoing ones and
 * opens or closes it.
 */
public abstract class BaseSessionListener
{
	/**
	 * ChatConnection sets this from the login answer.
	 */
	private long userId;
	
	public final void login()
	{
		connect();
	}
	
	public final void logout()
	{
		disconnect();
	}
	
	public final boolean isOnline()
	{
		return isConnected();
	}
	
	public final long getUserId()
	{
		return userId;
	}
	
	public final void setUserId(long userId)
	{
		this.userId = userId;
	}
	
	/**
	 * ChatConnection calls this from its writer thread, its reader threads and the thread that
	 * calls close(), so an implementation must handle calls from several threads.
	 */
	public abstract void onReceive(Packet p);
	
	public abstract void send(Packet p);
	
	/**
	 * Called on the connection's writer thread before a packet goes out. False: not sent, the
	 * packet comes back through onReceive with the status set here.
	 */
	public abstract boolean prepare(Packet p);
	
	public abstract void connect();
	
	public abstract void disconnect();
	
	public abstract void close();
	
	public abstract boolean isConnected();
	
	public abstract long getLastActiveTime();
	
	public abstract void setLastActiveTime(long lastActiveTime);
}
