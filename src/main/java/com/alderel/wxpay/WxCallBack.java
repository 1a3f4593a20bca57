/*
 * Callback through which WxPayUtil reports payment outcomes as a CallBackBean.
 */
package com.alderel.wxpay;

public interface WxCallBack {

    void callBack(CallBackBean callBackBean);

}
