/*
 * Packs and unpacks little-endian integers with the lowest byte first. Bytes combine into 2- or
 * 4-byte values, and values split into 4 or 2 bytes with the higher bits dropped;
 * intToBytes(0x1234) gives 0x34, 0x12.
 */
package com.weldazo.image.util;

public class ByteUtils {
	public static int toUnsignedByte(byte b1) {
		return b1 & 0x0ff;
	}
	public static int combineShort(byte b1,byte b2){
		return ((b2 & 0x0ff)<<8)|(0x0ff & b1);
	}
	public static long combineInt(byte b1,byte b2,byte b3,byte b4){
		return ((b4&0x0ff)<<24)|((b3&0x0ff)<<16)|((b2&0x0ff)<<8)|(0x0ff & b1);
	}
	
	public static byte[] longToBytes(long n) {
		byte[] b = new byte[4];
		b[0] = (byte) (n);
		b[1] = (byte) (n >> 8);
		b[2] = (byte) (n >> 16);
		b[3] = (byte) (n >> 24);
		return b;
	}
	public static byte[] intToBytes(int n) {
		byte[] b = new byte[2];
		b[0] = (byte) (n);
		b[1] = (byte) (n >> 8);		
		return b;
	}
	
}
