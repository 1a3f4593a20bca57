package com.alderel.ifaa.utils;

/**
 * Receives the outcome of an IFAA register, authenticate or deregister call.
 */
public interface IFaaCallBack {

    /**
     * Runs on the main thread. Code 0 means success.
     */
    void result(IfaaResultBean resultBean);
}
