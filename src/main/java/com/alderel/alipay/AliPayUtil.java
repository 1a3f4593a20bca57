package com.alderel.alipay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;

import java.util.Map;

/**
 * Alipay payment through the Alipay SDK's PayTask. The pay call runs on a worker thread; the result comes
 * back on the main thread: code 0 with the pay result when resultStatus is 9000, else the status as code.
 */
public class AliPayUtil {

    private static volatile AliPayUtil aliPayUtil = null;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Double-checked locking; it relies on the field being volatile, so no thread sees a
     * half-built instance.
     */
    public static AliPayUtil getInstance() {
        if (aliPayUtil == null) {
            synchronized (AliPayUtil.class) {
                if (aliPayUtil == null) aliPayUtil = new AliPayUtil();
            }
        }
        return aliPayUtil;
    }

    public void aliPay(final Activity activity, final String orderString, final AliPayCallBack callBack) {
        // An empty order string is answered at once on the caller's thread, not posted. Every
        // other result reaches the callback through the main Handler.
        if (TextUtils.isEmpty(orderString)) {
            callBack.callBack(new CallBackBean(-1, "orderString不能为空", ""));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                CallBackBean bean;
                try {
                    // payV2 runs on this worker thread, never on the main thread.
                    Map<String, String> result = new PayTask(activity).payV2(orderString, true);
                    String status = result.get("resultStatus");
                    String memo = result.get("memo");
                    if ("9000".equals(status)) {
                        bean = new CallBackBean(0, TextUtils.isEmpty(memo) ? "支付成功" : memo, result.get("result"));
                    } else {
                        // A missing or non-numeric resultStatus becomes -1, the code also used for
                        // local failures.
                        int code = !TextUtils.isEmpty(status) && TextUtils.isDigitsOnly(status) ? Integer.parseInt(status) : -1;
                        bean = new CallBackBean(code, TextUtils.isEmpty(memo) ? "支付失败" : memo, "");
                    }
                } catch (Exception e) {
                    bean = new CallBackBean(-1, "支付失败：" + e.getMessage(), "");
                }
                // This final copy lets the posted Runnable capture the result.
                final CallBackBean answer = bean;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.callBack(answer);
                    }
                });
            }
        }).start();
    }
}
