package com.alderel.caauth;

/**
 * Result of a CaAuthSdk call: code 0 on success, its message and data (face result, auth code or mobile token).
 */
public class ResultBean {
    /**
     * Set only in the constructor. Codes -1 and -2 come from local checks made before any service
     * call.
     */
    private int code;
    private String msg;
    private String data;

    public ResultBean(int code, String msg, String data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getData() {
        return data;
    }
}
