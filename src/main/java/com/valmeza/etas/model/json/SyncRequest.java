/*
 * Plain request body for key synchronisation, carrying the offered cipher suite ids, a KeyExchange
 * object and a device-sync flag.
 */
package com.valmeza.etas.model.json;

public class SyncRequest {

    private int[] cipherSuites;

    private KeyExchange keyExchange;

    private boolean isSyncDevice;


    public KeyExchange getKeyExchange() {
        return keyExchange;
    }

    public void setKeyExchange(KeyExchange keyExchange) {
        this.keyExchange = keyExchange;
    }


    public boolean isSyncDevice() {
        return isSyncDevice;
    }

    public void setSyncDevice(boolean isSyncDevice) {
        this.isSyncDevice = isSyncDevice;
    }

    /**
     * Returns the stored array itself, so changes the caller makes show up in this request.
     */
    public int[] getCipherSuites() {
        return cipherSuites;
    }

    public void setCipherSuites(int[] cipherSuites) {
        this.cipherSuites = cipherSuites;
    }

}
