package com.zenletra.sdk.util;

public class DataUtils {

    public static byte[] intToLittleEndian(int value) {
        // For example, 1 gives {1, 0, 0, 0} here and {0, 0, 0, 1} in intToBigEndian.
        return new byte[]{(byte) value, (byte) (value >>> 8), (byte) (value >>> 16), (byte) (value >>> 24)};
    }

    public static byte[] intToBigEndian(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }
}
