package com.zenletra.sdk.util;

/**
 * Cursor over a fixed byte array: reads and writes share one position and advance it. UINT16
 * values are little-endian, the byte order of the TA protocol.
 */
public class ByteArray {
    private final byte[] buffer;
    /**
     * A single cursor for reads and writes. Overrunning the array throws
     * ArrayIndexOutOfBoundsException.
     */
    private int position = 0;

    public ByteArray(byte[] buffer) {
        this.buffer = buffer;
    }

    public static ByteArray wrap(byte[] buffer) {
        return new ByteArray(buffer);
    }

    public void writeUINT16(int value) {
        // Only the low 16 bits are written. For example, 0x1234 becomes 0x34, 0x12.
        buffer[position++] = (byte) value;
        buffer[position++] = (byte) (value >>> 8);
    }

    public int readUINT16() {
        // & 0xFF stops sign extension, so the result is always 0 to 65535.
        int low = buffer[position++] & 0xFF;
        int high = buffer[position++] & 0xFF;
        return low | (high << 8);
    }

    public byte readByte() {
        return buffer[position++];
    }

    public void write(byte[] src, int len) {
        System.arraycopy(src, 0, buffer, position, len);
        position += len;
    }

    public boolean end() {
        return position >= buffer.length;
    }
}
