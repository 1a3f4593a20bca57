package com.alderel.alipay;

/**
 * Result of a payment: code 0 on success, with its message and the result data.
 */
public class CallBackBean {
    /**
     * Set only in the constructor. Code -1 marks local failures; other non-zero codes are the
     * resultStatus.
     */
    private int code;
    private String msg;
    private String data;

    public CallBackBean(int code, String msg, String data) {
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
