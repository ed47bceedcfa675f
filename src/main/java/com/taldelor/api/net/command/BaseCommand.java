/*
 * Base for HTTP commands that act as their own callback: isReady always returns true, handleStream
 * accepts any stream, and the lifecycle hooks do nothing. It holds the future that subclasses set
 * a result code on. encrypt applies SecurityUtil.crypt with the command's secret key only when
 * isEncrypted returns true.
 */
package com.taldelor.api.net.command;

import com.taldelor.api.net.TaldelorRequestFuture;
import com.taldelor.api.utils.SecurityUtil;

import java.io.InputStream;

public class BaseCommand extends HttpCommand implements HttpCallback
{
	private static int CODE_OK = 200;
	private static int CODE_MULTI_CHOICE = 300;
	private static int CODE_BUSY = 310;
	private static int CODE_SERVER_ERROR = 500;
	private static int PROTOCOL_VERSION = 1;
	
	public static String KEY_UID = "UID";
	public static String KEY_UKEY = "UKEY";
	
	private TaldelorRequestFuture future;
	
	public BaseCommand(String commandName)
	{
		super(commandName);
	}
	
	@Override
	public final boolean isReady()
	{
		return true;
	}

	@Override
	public boolean handleStream(InputStream stream, long length)
	{
		return true;
	}

	@Override
	public void onStart()
	{

	}

	@Override
	public void onError(int code)
	{
	}

	@Override
	public void onFinish()
	{

	}
	
	public final TaldelorRequestFuture getFuture()
	{
		return future;
	}
	
	public final void setFuture(TaldelorRequestFuture future)
	{
		this.future = future;
	}

	@Override
	public boolean isEncrypted()
	{
		return super.isEncrypted();
	}
	
	/**
	 * Subclasses in this package also pass the response bytes they receive through this method
	 * before parsing them, so it serves both directions.
	 */
	public final byte[] encrypt(byte[] data) throws Exception
	{
		if(isEncrypted())
			return SecurityUtil.crypt(getSecretKey(), data);
		return data;
	}
}
