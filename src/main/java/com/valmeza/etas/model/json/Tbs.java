/*
 * Carries a transaction, an ifaa response and an expired value, and converts itself to and from
 * JSON through GsonUtil.getAllJson().
 */
package com.valmeza.etas.model.json;

import com.valmeza.etas.utils.GsonUtil;
import com.valmeza.etas.utils.MyLog;

public class Tbs {

    private Transaction transaction;

    private IfaaResponse ifaa;

    private long expired;

    public IfaaResponse getIfaa() {
        return ifaa;
    }

    public void setIfaa(IfaaResponse ifaa) {
        this.ifaa = ifaa;
    }

    public Transaction getTransaction() {
        return transaction;
    }

    public void setTransaction(Transaction transaction) {
        this.transaction = transaction;
    }

    public long getExpired() {
        return expired;
    }

    public void setExpired(long expired) {
        this.expired = expired;
    }

    /**
     * Logs the raw input, and logs a parse failure with the whole exception, type included. A
     * failure returns null instead of throwing.
     */
    public static Tbs fromJson(String jsonStr) {
        MyLog.debug("jsonStr = " + jsonStr);
        Tbs tbs = null;
        try {
            tbs = GsonUtil.getAllJson().fromJson(jsonStr, Tbs.class);
        } catch (Exception e) {
            MyLog.error("Tbs fromJson error:" + e);
        }

        return tbs;
    }

    public String toJson() {
        return GsonUtil.getAllJson().toJson(this);
    }

}
