/*
 * Holds a password retry counter and the timestamp of the last check. It converts them to and from
 * a fixed 16-byte little-endian record of version, counter and timestamp. Parsing and getEncoded
 * use the same field order, so a round trip restores all three values.
 */
package com.zenletra.sdk.authenticatorservice.compat.entity.base;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PasswordFailureRecord {

    private static final int DEFAULT_RECORD_VERSION = 1;

    // Password failed retry times.
    private int failureCounter = 0;

    // Password last input time stamp.
    private long lastCheckedTimestamp = 0;

    private int version = DEFAULT_RECORD_VERSION;

    public boolean setPasswordFailureRecord(byte[] failureRecord){
        if(failureRecord==null||failureRecord.length<1){
            return false;
        }

        // Input shorter than 16 bytes throws BufferUnderflowException partway through. The
        // exception is caught and false is returned, but fields read before the failure, such as
        // version, keep their new values.
        try{
            ByteBuffer byteBuffer = ByteBuffer.wrap(failureRecord);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

            this.version = byteBuffer.getInt();
            this.failureCounter = byteBuffer.getInt();
            this.lastCheckedTimestamp = byteBuffer.getLong();

            return true;
        } catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    public byte[] getEncoded(){
        // version(4)+failureCounter(4)+lastCheckedTimestamp(8)
        ByteBuffer byteBuffer = ByteBuffer.allocate(4+4+8);
        // The record is always 4+4+8 = 16 bytes. When parsing, any input bytes beyond the first 16
        // are ignored.
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        byteBuffer.putInt(version);
        byteBuffer.putInt(failureCounter);
        byteBuffer.putLong(lastCheckedTimestamp);

        return byteBuffer.array();
    }

    public void addFailureCounter(){
        this.failureCounter += 1;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getFailureCounter() {
        return failureCounter;
    }

    public void setFailureCounter(int failureCounter) {
        this.failureCounter = failureCounter;
    }

    public long getLastCheckedTimestamp() {
        return lastCheckedTimestamp;
    }

    public void setLastCheckedTimestamp(long lastCheckedTimestamp) {
        this.lastCheckedTimestamp = lastCheckedTimestamp;
    }

}
