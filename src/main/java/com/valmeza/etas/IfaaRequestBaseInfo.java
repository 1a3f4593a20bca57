package com.valmeza.etas;

/**
 * One request to the IFAA server: its address, the JSON body and the step it belongs to.
 */
public class IfaaRequestBaseInfo {
    /**
     * url is the only mutable field. It stays null until setUrl is called after construction.
     */
    private String url;
    private final String sentData;
    private final IfaaCommon.IFAAProcess ifaaProcess;

    public IfaaRequestBaseInfo(String sentData, IfaaCommon.IFAAProcess ifaaProcess) {
        this.sentData = sentData;
        this.ifaaProcess = ifaaProcess;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSentData() {
        return sentData;
    }

    public IfaaCommon.IFAAProcess getIfaaProcess() {
        return ifaaProcess;
    }
}
