package com.valmeza.etas;

/**
 * Result of a host-driven (biz) step: a code and, on success, the JSON to send or the server's
 * answer; on failure an error text.
 */
public class EtasResult {
    private IfaaCommon.IFAAErrorCodeEnum code;
    private String msg;

    /**
     * On SUCCESS, msg holds the JSON or the server answer, otherwise an error text. setMsg may
     * replace it later.
     */
    public EtasResult(IfaaCommon.IFAAErrorCodeEnum code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public IfaaCommon.IFAAErrorCodeEnum getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
