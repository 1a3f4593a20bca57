package com.alderel.caauth;

/**
 * Receives the result of a CaAuthSdk call, on the main thread.
 */
public interface CaCallBack {

    /**
     * Runs on the main thread. Code 0 means success.
     */
    void caResult(ResultBean result);
}
