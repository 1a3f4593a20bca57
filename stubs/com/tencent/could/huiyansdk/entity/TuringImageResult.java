package com.tencent.could.huiyansdk.entity;

/**
 * Stand-in for the frame-check server's reply.
 */
public class TuringImageResult {
    public int errorCode;
    public String errorMsg = "";

    @Override
    public String toString() {
        return "TuringImageResult{errorCode=" + errorCode + ", errorMsg='" + errorMsg + "'}";
    }
}
