/*
 * Starts a WeChat Pay request through the WeChat open SDK from a lazily created singleton. wxPay
 * checks the six order fields in turn and reports the first empty one through the callback with
 * code -1. Only when all six are present does it store the callback in the static mWxCallBack,
 * create the IWXAPI handle on first use with the app id from Constants, and send a PayReq. A
 * refused send or any exception is also reported through the passed callback with code -1 rather
 * than thrown.
 */
package com.alderel.wxpay;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WxPayUtil {

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile WxPayUtil wxPayUtil = null;
    private static Context mContext = null;
    private IWXAPI wxPayApi = null;

    /**
     * Set by wxPay just before sending, so it holds the callback of the latest request that passed
     * validation; each such call replaces it.
     */
    public static WxCallBack mWxCallBack;

    public static WxPayUtil getInstance() {
        if (wxPayUtil == null) {
            synchronized (WxPayUtil.class) {
                if (wxPayUtil == null) wxPayUtil = new WxPayUtil();
            }
        }
        return wxPayUtil;
    }


    /**
     * The handle is bound to the context of the first successful wxPay call and reused afterwards,
     * whatever context later calls pass.
     */
    private void initWxPay(Context context) {
        wxPayApi = WXAPIFactory.createWXAPI(context, Constants.APP_ID);
    }


    public void wxPay(Context context, String partnerid, String prepayid, String noncestr, String timestamp, String pack, String sign, WxCallBack wxCallBack) {
        if (TextUtils.isEmpty(partnerid)) {
            wxCallBack.callBack(new CallBackBean(-1, "partnerId不能为空", ""));
            return;
        }

        if (TextUtils.isEmpty(prepayid)) {
            wxCallBack.callBack(new CallBackBean(-1, "prepayId不能为空", ""));
            return;
        }
        if (TextUtils.isEmpty(noncestr)) {
            wxCallBack.callBack(new CallBackBean(-1, "nonceStr不能为空", ""));
            return;
        }
        if (TextUtils.isEmpty(timestamp)) {
            wxCallBack.callBack(new CallBackBean(-1, "timeStamp不能为空", ""));
            return;
        }
        if (TextUtils.isEmpty(pack)) {
            wxCallBack.callBack(new CallBackBean(-1, "package不能为空", ""));
            return;
        }
        if (TextUtils.isEmpty(sign)) {
            wxCallBack.callBack(new CallBackBean(-1, "sign不能为空", ""));
            return;
        }

        // Stored only after validation, so a request rejected for an empty field leaves the
        // previous callback in place.
        mWxCallBack = wxCallBack;
        if (wxPayApi == null) initWxPay(context);
        PayReq req = new PayReq();
        try {
            req.appId = Constants.APP_ID;
            req.partnerId = partnerid;
            req.prepayId = prepayid;
            req.nonceStr = noncestr;
            req.timeStamp = timestamp;
            req.packageValue = pack;
            req.sign = sign;
            // sendReq returning false means the request could not be dispatched; the caller learns
            // of this only through the callback.
            if (!wxPayApi.sendReq(req)) {
                wxCallBack.callBack(new CallBackBean(-1, "未安装微信或调起支付失败", ""));
            }
        } catch (Exception e) {
            wxCallBack.callBack(new CallBackBean(-1, "订单格式错误", ""));
        }
    }



}
