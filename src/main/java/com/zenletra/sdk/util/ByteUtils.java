package com.zenletra.sdk.util;

/**
 * Little-endian int conversions, the byte order of the TA request and reply.
 */
public class ByteUtils {

    public static byte[] toBytes(int value) {
        return DataUtils.intToLittleEndian(value);
    }

    /**
     * Reads the first 4 bytes as a little-endian int.
     */
    public static int toInt(byte[] bytes) {
        // Masks stop sign extension of each byte. For example, {0x01, 0, 0, 0} gives 1. Needs at
        // least 4 bytes; any beyond the fourth are ignored.
        return (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8) | ((bytes[2] & 0xFF) << 16)
                | ((bytes[3] & 0xFF) << 24);
    }

    public static void copy(byte[] src, int srcOffset, int len, byte[] dst, int dstOffset) {
        System.arraycopy(src, srcOffset, dst, dstOffset, len);
    }
}
