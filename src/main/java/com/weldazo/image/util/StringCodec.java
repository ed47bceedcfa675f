/*
 * Converts between strings and UTF-8 bytes, treating null input as empty. If the charset were
 * unsupported, bytesToString would return an empty string and stringToBytes null.
 */
package com.weldazo.image.util;

import java.io.UnsupportedEncodingException;

public class StringCodec {
	static String CHARSET = "utf-8";

	public static String bytesToString(byte[] bytes){
		String result = "";
		try {
			result = bytes == null ? "" : new String(bytes,CHARSET);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
	public static byte[] stringToBytes(String str){
		byte[] result = null;
		try {
			str = str == null? "":str;
			result = str.getBytes(CHARSET);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}
	public static String nullToEmpty(String str){
		return str == null ? "":str;
	}
}
