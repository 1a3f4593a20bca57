/*
 * Holds the app id that WxPayUtil puts into every payment request.
 */
package com.alderel.wxpay;

public class Constants {

    //替换成自己的appid
    public static final String APP_ID = "YOUR_WX_APP_ID";

}
