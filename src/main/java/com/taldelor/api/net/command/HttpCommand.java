package com.taldelor.api.net.command;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP command: a name (the path under the base URL, or a whole URL) and its parameters.
 * Parameters and replies are encrypted with the secret key unless a command turns that off.
 */
public abstract class HttpCommand
{
	/**
	 * Shared by every command unless a subclass overrides getSecretKey().
	 */
	private static final byte[] SECRET_KEY = { 0x0A, 0x25, 0x11, 0x13, 0x69, 0x3b, 0x7a, 0x3F, 0x4a, 0x2E, 0x02, 0x0C, 0x39, 0x2b, 0x55, 0x1F };
	
	private final String name;
	/**
	 * Keeps parameters in insertion order. Adding an existing key again replaces its value but
	 * keeps its first position.
	 */
	private final Map<String, Object> params = new LinkedHashMap<String, Object>();
	
	public HttpCommand(String name)
	{
		this.name = name;
	}
	
	public String getName()
	{
		return name;
	}
	
	public abstract boolean isReady();
	
	public boolean isEncrypted()
	{
		return true;
	}
	
	public byte[] getSecretKey()
	{
		return SECRET_KEY;
	}
	
	public void addParam(String key, Object value)
	{
		params.put(key, value);
	}
	
	public Map<String, Object> getParams()
	{
		return params;
	}
}
