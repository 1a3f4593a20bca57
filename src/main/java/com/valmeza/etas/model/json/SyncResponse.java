package com.valmeza.etas.model.json;

/**
 * The key-sync answer: the server's key exchange and the keys sealed under the session key (Base64).
 */
public class SyncResponse {
    private KeyExchange keyExchange;
    /**
     * Only getters exist here. These values come solely from the server's JSON, and a missing one
     * reads as null.
     */
    private String encIfaaKey;
    private String encHwkey;
    private String encAuthInfo;

    public KeyExchange getKeyExchange() {
        return keyExchange;
    }

    public void setKeyExchange(KeyExchange keyExchange) {
        this.keyExchange = keyExchange;
    }

    public String getEncIfaaKey() {
        return encIfaaKey;
    }

    public String getEncHwkey() {
        return encHwkey;
    }

    public String getEncAuthInfo() {
        return encAuthInfo;
    }
}
