/*
 * Holds one server reply: an action, a sync response string and a version, plus nested transaction
 * and ifaa objects. fromJson and toJson both use the shared serializer from GsonUtil.getAllJson(),
 * so reading and writing follow the same configuration.
 */
package com.valmeza.etas.model.json;

import com.valmeza.etas.utils.GsonUtil;
import com.valmeza.etas.utils.MyLog;

public class IfaaServerResponse {

    private String action;

    private String syncResponse;

    private String version;

    private Transaction transaction;

    private IfaaResponse ifaa;


    public String getSyncResponse() {
        return syncResponse;
    }

    public void setSyncResponse(String syncResponse) {
        this.syncResponse = syncResponse;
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

    public IfaaResponse getIfaa() {
        return ifaa;
    }

    public void setIfaa(IfaaResponse ifaa) {
        this.ifaa = ifaa;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }


    /**
     * Logs the raw input at debug level, then parses it. Any exception is logged by its message
     * only and gives a null return, so callers must check for null rather than catch.
     */
    public static IfaaServerResponse fromJson(String jsonStr) {
        MyLog.debug("jsonStr = " + jsonStr);
        IfaaServerResponse ifaaServerResponse = null;
        try {
            ifaaServerResponse = GsonUtil.getAllJson().fromJson(jsonStr, IfaaServerResponse.class);
        } catch (Exception e) {
            MyLog.error("IfaaServerResponse fromJson error:" + e.getMessage());
        }

        return ifaaServerResponse;
    }

    public String toJson() {
        return GsonUtil.getAllJson().toJson(this);
    }

}
