/*
 * Builds a random value from a seconds-level Unix timestamp taken at construction, followed by
 * fresh random bytes from EtasKeystore.random. Setters can replace either part before getRandom
 * joins them, and toString prints the bytes in hex.
 */
package com.valmeza.etas.model.json;

import com.zenletra.sdk.authenticatorservice.compat.manager.EtasKeystore;
import com.zenletra.sdk.util.DataUtils;
import com.zenletra.sdk.util.HexUtils;

public class IfaaRandom {


    public static int DEFAULT_RANDOM_LEN = 32;
    /**
     * When the time encodes to 4 bytes, these 28 bytes make 32 in total, the DEFAULT_RANDOM_LEN
     * value.
     */
    public static int DEFAULT_RANDOM_BYTES_LEN = 28;
    /**
     * 时间窗口
     */
    private int gmtUnixTime = (int) (System.currentTimeMillis() / 1000);

    /**
     * 随机数, 密钥同步和transID 都需要使用32个字节
     */
    private byte[] randomBytes = EtasKeystore.random(DEFAULT_RANDOM_BYTES_LEN);

    public int getGmtUnixTime() {
        return gmtUnixTime;
    }

    public void setGmtUnixTime(int gmtUnixTime) {
        this.gmtUnixTime = gmtUnixTime;
    }

    public byte[] getRandomBytes() {
        return randomBytes;
    }

    public void setRandomBytes(byte[] randomBytes) {
        this.randomBytes = randomBytes;
    }

    /**
     * Copies the time bytes first and the random bytes after them into one new array. The stored
     * fields are left unchanged, and a null randomBytes makes this throw.
     */
    public byte[] getRandom() {
        byte[] gmtUnixTimeBytes = DataUtils.intToBigEndian(gmtUnixTime);
        byte[] all = new byte[gmtUnixTimeBytes.length + randomBytes.length];
        int destPos = 0;
        System.arraycopy(gmtUnixTimeBytes, 0, all, destPos, gmtUnixTimeBytes.length);
        destPos += gmtUnixTimeBytes.length;
        System.arraycopy(randomBytes, 0, all, destPos, randomBytes.length);

        return all;
    }

    @Override
    public String toString() {
        return "{" +
                "gmtUnixTime=" + gmtUnixTime +
                ", randomBytes=" + HexUtils.toHexString(randomBytes) +
                "}";
    }
}
