package com.alderel.ifaa.utils;

/**
 * Result of an IFAA call: code 0 on success, else the IFAA error code, with its message.
 */
public class IfaaResultBean {
    /**
     * Code 0 is success and -1 a local input or configuration error; anything else is the IFAA
     * error value.
     */
    private int code;
    private String msg;

    public IfaaResultBean(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
