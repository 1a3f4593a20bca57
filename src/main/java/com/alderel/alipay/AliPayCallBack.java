/*
 * Listener contract: one method receives a CallBackBean from the caller.
 */
package com.alderel.alipay;

public interface AliPayCallBack {

    void callBack(CallBackBean callBackBean);
}
