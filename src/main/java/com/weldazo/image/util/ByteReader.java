/*
 * Reads a little-endian unsigned 16-bit value from buffer bytes 1 and 2, or 3 and 4.
 */
package com.weldazo.image.util;

public class ByteReader {
	public static int readShortAt1(byte[] buffer){
		return ((buffer[2] & 0xff) << 8)+(buffer[1]&0xff);
	}
	public static int readShortAt3(byte[] buffer){
		return (buffer[4] & 0xff) << 8 | buffer[3] & 0xff;
	}
}
