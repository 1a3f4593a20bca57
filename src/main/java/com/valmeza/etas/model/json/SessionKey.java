package com.valmeza.etas.model.json;

/**
 * Session key derived by the key sync: AES-256 key and CBC IV.
 */
public class SessionKey {
    /**
     * The arrays are stored and returned as given, not copied, so a change by one holder is seen
     * by all.
     */
    private byte[] key;
    private byte[] iv;

    public byte[] getKey() {
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public byte[] getIv() {
        return iv;
    }

    public void setIv(byte[] iv) {
        this.iv = iv;
    }
}
