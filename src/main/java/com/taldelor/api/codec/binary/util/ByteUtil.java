package com.taldelor.api.codec.binary.util;

/**
 * Two-byte little-endian fields of the message payloads (durations, thumbnail lengths).
 */
public final class ByteUtil {

    private ByteUtil() {
    }

    /**
     * Reads an unsigned 16-bit value from its low and high bytes.
     */
    public static int toInt(byte lo, byte hi) {
        // Masking stops a negative byte from sign-extending. For example, lo 0x34 and hi 0x12 give
        // 0x1234 = 4660.
        return (lo & 0xff) | ((hi & 0xff) << 8);
    }

    /**
     * Writes the low 16 bits of a value as two bytes, low byte first.
     */
    public static byte[] toBytes(int value) {
        // Bits above 16 are lost. For example, 70000 reads back as 4464.
        return new byte[] { (byte) value, (byte) (value >> 8) };
    }
}
