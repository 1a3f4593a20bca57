package com.valmeza.etas.model.json;

import com.valmeza.etas.utils.GsonUtil;
import com.valmeza.etas.utils.MyLog;

/**
 * Request envelope sent to the IFAA server.
 */
public class IfaaServerRequest {
    private String action;
    private String version;
    private Transaction transaction;
    private IfaaRequest ifaa;
    /**
     * syncRequest is a String, so any JSON put here goes out as an escaped string value, not as a
     * nested object.
     */
    private String syncRequest;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    public IfaaRequest getIfaa() {
        return ifaa;
    }

    public void setIfaa(IfaaRequest ifaa) {
        this.ifaa = ifaa;
    }

    public void setSyncRequest(String syncRequest) {
        this.syncRequest = syncRequest;
    }

    /**
     * Returns null after logging when the text cannot be parsed; callers must check for it. Null
     * or empty input also gives null.
     */
    public static IfaaServerRequest fromJson(String jsonStr) {
        IfaaServerRequest ifaaServerRequest = null;
        try {
            ifaaServerRequest = GsonUtil.getAllJson().fromJson(jsonStr, IfaaServerRequest.class);
        } catch (Exception e) {
            MyLog.error("IfaaServerRequest fromJson error:" + e.getMessage());
        }
        return ifaaServerRequest;
    }

    /**
     * Null fields, such as an unset syncRequest, are left out of the output.
     */
    public String toJson() {
        return GsonUtil.getAllJson().toJson(this);
    }
}
