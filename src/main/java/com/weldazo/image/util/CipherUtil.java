package com.weldazo.image.util;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric cipher keyed by the session key (AES/CTR, zero IV, fresh per packet or body): the output
 * has the input's length, so packet length fields and padding stay as they are.
 */
public class CipherUtil {

	private static byte[] crypt(int mode, byte[] key, byte[] data, int offset) throws Exception {
		if (key == null) {
			throw new IllegalArgumentException("no key");
		}
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		// The key must be 16, 24 or 32 bytes long, or init throws.
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		// The result covers only the bytes from offset to the end, so anything before offset is
		// not in it.
		return cipher.doFinal(data, offset, data.length - offset);
	}

	/**
	 * Encrypts data from offset to its end; padding is already part of data.
	 */
	public static byte[] encryptData(byte[] key, byte[] data, int offset, int padding) throws Exception {
		return crypt(Cipher.ENCRYPT_MODE, key, data, offset);
	}

	public static byte[] decryptData(byte[] key, byte[] data) throws Exception {
		return crypt(Cipher.DECRYPT_MODE, key, data, 0);
	}
}
