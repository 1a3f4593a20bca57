package com.zenletra.sdk.util;

public class HexUtils {
    /**
     * Output is always lowercase.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Accepts upper and lower case digits; the string must have an even length.
     */
    public static byte[] hexStringToByteArray(String hex) {
        // For example, "0aFF" gives {0x0A, (byte) 0xFF}. An empty string gives an empty array.
        int len = hex.length();
        if (len % 2 != 0) {
            throw new IllegalArgumentException("hex string of odd length");
        }
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            int high = Character.digit(hex.charAt(i), 16);
            int low = Character.digit(hex.charAt(i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not a hex string");
            }
            data[i / 2] = (byte) ((high << 4) | low);
        }
        return data;
    }

    public static String toHexString(byte[] bytes) {
        // Null in, null out. An empty array gives "".
        if (bytes == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask after the shift drops sign extension. For example, (byte) 0xAB becomes
            // "ab".
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }
}
