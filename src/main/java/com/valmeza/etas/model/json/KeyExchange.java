package com.valmeza.etas.model.json;

/**
 * One side's key-exchange values of the key sync: random (Base64 of 32 bytes), masterIv (Base64 IV,
 * server side) and the client's pre-master secret sealed with the server's transport key (Base64).
 */
public class KeyExchange {
    private String random;
    private String masterIv;
    /**
     * encMasterSecret has only a setter because the client fills it. masterIv has only a getter
     * and is read from the server's side.
     */
    private String encMasterSecret;

    public String getRandom() {
        return random;
    }

    public void setRandom(String random) {
        this.random = random;
    }

    public String getMasterIv() {
        return masterIv;
    }

    public void setEncMasterSecret(String encMasterSecret) {
        this.encMasterSecret = encMasterSecret;
    }
}
