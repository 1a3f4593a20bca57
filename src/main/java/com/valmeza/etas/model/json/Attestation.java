package com.valmeza.etas.model.json;

/**
 * Attestation of a registration reply: tbs is the Base64 of a Tbs JSON.
 */
public class Attestation {
    /**
     * Only a getter exists, because Gson fills this field from the reply by reflection.
     */
    private String tbs;

    public String getTbs() {
        return tbs;
    }
}
