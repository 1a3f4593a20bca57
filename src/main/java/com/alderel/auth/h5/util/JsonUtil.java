/*
 * Builds the JSON strings handed back as results. Each method fills a JSONObject with "code" and
 * "msg", plus a top-level callbackId and a "data" field depending on the method, then returns
 * toString(). Methods named Success write code 0; the Fail ones write 1, -1 or a caller-supplied
 * code, and two callback variants take errCode directly. Every method catches JSONException,
 * prints it and returns an empty string, so callers receive "" rather than an exception when
 * building fails. No state is kept between calls.
 */
package com.alderel.auth.h5.util;

import com.alderel.util.CertBean;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.alderel.auth.h5.util.CommonConst.JS_PARAM_CALLBACK_ID;
import static com.alderel.auth.h5.util.CommonConst.JS_PARAM_CONTAINER_ID;
import static com.alderel.auth.h5.util.CommonConst.JS_PARAM_ENCRYPT_CERT;
import static com.alderel.auth.h5.util.CommonConst.JS_PARAM_QR_CODE_INFO;
import static com.alderel.auth.h5.util.CommonConst.JS_PARAM_SIGN_CERT;
import static com.alderel.auth.h5.util.CommonConst.JS_PARAM_TOKEN;
import static com.alderel.auth.h5.util.CommonConst.JS_PARAM_USER_INFO;
import static com.alderel.auth.h5.util.CommonConst.NATIVE_PARAM_AUTH_CODE;
import static com.alderel.auth.h5.util.CommonConst.NATIVE_PARAM_CODE;
import static com.alderel.auth.h5.util.CommonConst.NATIVE_PARAM_DATA;
import static com.alderel.auth.h5.util.CommonConst.NATIVE_PARAM_MSG;

public class JsonUtil {

    /**
     * 批量传递key和value
     */
    public static String getJsonListSuccess(String fixedMsg, String[] keyList, String[] valueList){
        JSONObject jsonObject = new JSONObject();
        JSONObject dataObject = new JSONObject();
        try {
            // Keys and values pair by index. A shorter valueList throws
            // ArrayIndexOutOfBoundsException, which is not caught here, and extra values are
            // ignored. Example: keys {"name","userInfo"} with values {"A","{\"x\":1}"} give data
            // {"name":"A","userInfo":{"x":1}}.
            for (int i = 0; i < keyList.length; i++){
//                对用户信息做特例处理
                if(keyList[i].equals(JS_PARAM_USER_INFO)){
                    try {
                        dataObject.put(keyList[i], new JSONObject(valueList[i]));
                    } catch (JSONException e) {
                        dataObject.put(keyList[i], valueList[i]);
                    }
                }else {
                    // A repeated key overwrites the earlier value, so the last index wins.
                    dataObject.put(keyList[i], valueList[i]);
                }
            }
            jsonObject.put(NATIVE_PARAM_CODE, 0);
            jsonObject.put(NATIVE_PARAM_MSG, fixedMsg);
            jsonObject.put(NATIVE_PARAM_DATA, dataObject);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            // The outer catch spans the whole loop, so one failing put discards everything built
            // so far and returns "".
            return "";
        }
    }

    public static String getSingleJsonListSuccess(String fixedMsg, String key, String[] valueList){
        JSONObject jsonObject = new JSONObject();
        JSONObject dataObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        try {
            // Values keep their array order, and an empty valueList still maps the key to an empty
            // array. Example: key "urlList" with {"a","b"} gives data {"urlList":["a","b"]}.
            for (int i = 0; i < valueList.length; i++){
                jsonArray.put(valueList[i]);
            }
            // A null key makes put throw JSONException, which lands in the catch below and returns
            // "".
            dataObject.put(key, jsonArray);
            jsonObject.put(NATIVE_PARAM_CODE, 0);
            jsonObject.put(NATIVE_PARAM_MSG, fixedMsg);
            jsonObject.put(NATIVE_PARAM_DATA, dataObject);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getCertListSuccess(String fixedMsg, String key, List<CertBean> certBeanList){
        JSONObject jsonObject = new JSONObject();
        JSONObject dataObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            // Each CertBean becomes one object with containerId, signCert, encryptCert and
            // userInfo; an empty list yields the key mapped to [].
            for (int i = 0; i < certBeanList.size(); i++){
                JSONObject ob = new JSONObject();
                ob.put(JS_PARAM_CONTAINER_ID, certBeanList.get(i).getContainerId());
                ob.put(JS_PARAM_SIGN_CERT, certBeanList.get(i).getSignCert());
                ob.put(JS_PARAM_ENCRYPT_CERT, certBeanList.get(i).getEncryptCert());
//                对用户信息做特例处理
                try {
                    // Catches any Exception, not only JSONException, so any failure to parse the
                    // user info falls back to storing the raw string.
                    JSONObject userOb = new JSONObject(certBeanList.get(i).getUserInfo());
                    ob.put(JS_PARAM_USER_INFO, userOb);
                } catch (Exception e) {
                    ob.put(JS_PARAM_USER_INFO, certBeanList.get(i).getUserInfo());
                }
                jsonArray.put(ob);
            }
            dataObject.put(key, jsonArray);
            jsonObject.put(NATIVE_PARAM_CODE, 0);
            jsonObject.put(NATIVE_PARAM_MSG, fixedMsg);
            jsonObject.put(NATIVE_PARAM_DATA, dataObject);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 直接传递一个key和一个value
     */
    public static String getJsonSuccess(String fixedMsg, String key, String value) {
        JSONObject jsonObject = new JSONObject();
        JSONObject dataObject = new JSONObject();
        try {
            // A single pair wrapped in data: key "token" with value "t" gives data {"token":"t"}.
            dataObject.put(key, value);
            jsonObject.put(NATIVE_PARAM_CODE, 0);
            jsonObject.put(NATIVE_PARAM_MSG, fixedMsg);
            jsonObject.put(NATIVE_PARAM_DATA, dataObject);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getJsonSuccessWithoutKey(String fixedMsg, String value) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(NATIVE_PARAM_CODE, 0);
            jsonObject.put(NATIVE_PARAM_MSG, fixedMsg);
            // Here data is the string itself rather than an object, so JSON text passed as value
            // arrives as an escaped string, not a nested object.
            jsonObject.put(NATIVE_PARAM_DATA, value);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getJsonSuccessWithCallBackId(String fixedMsg, String qrData, String callbackId) {
        JSONObject jsonObject = new JSONObject();
        JSONObject dataObject = new JSONObject();
        try {
            // qrData goes inside data under QRContent, while callbackId sits at the top level
            // beside code.
            dataObject.put(JS_PARAM_QR_CODE_INFO, qrData);
            jsonObject.put(NATIVE_PARAM_CODE, 0);
            jsonObject.put(NATIVE_PARAM_MSG, fixedMsg);
            jsonObject.put(JS_PARAM_CALLBACK_ID, callbackId);
            jsonObject.put(NATIVE_PARAM_DATA, dataObject);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getJsonWithCallBackIdWithoutData(int errCode, String fixedMsg, String callBackId) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The code is whatever errCode the caller passes; no data field is written.
            jsonObject.put(NATIVE_PARAM_CODE, errCode);
            jsonObject.put(NATIVE_PARAM_MSG, fixedMsg);
            jsonObject.put(JS_PARAM_CALLBACK_ID, callBackId);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }


    public static String getJsonWithCallBackIdWithData(int errCode, String fixedMsg, String code, String callBackId) {
        JSONObject jsonObject = new JSONObject();
        JSONObject dataObject = new JSONObject();
        try {
            // The parameter named code goes under data.token, while errCode becomes the top-level
            // code.
            dataObject.put(JS_PARAM_TOKEN, code);
            jsonObject.put(NATIVE_PARAM_DATA, dataObject);
            jsonObject.put(NATIVE_PARAM_CODE, errCode);
            jsonObject.put(NATIVE_PARAM_MSG, fixedMsg);
            jsonObject.put(JS_PARAM_CALLBACK_ID, callBackId);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }


    public static String getJsonSuccessWithoutData(String fixedMsg) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(NATIVE_PARAM_CODE, 0);
            jsonObject.put(NATIVE_PARAM_MSG, fixedMsg);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getJsonSuccessWithoutDataWithCallBackId(String fixedMsg,
                                                                 String callbackId) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Same as getJsonSuccessWithoutData plus a top-level callbackId. On Android a null
            // callbackId makes put remove the mapping, so the key is then absent.
            jsonObject.put(NATIVE_PARAM_CODE, 0);
            jsonObject.put(JS_PARAM_CALLBACK_ID, callbackId);
            jsonObject.put(NATIVE_PARAM_MSG, fixedMsg);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getJsonSuccessWithoutDataWithCodeTest(int code, String realCode,
                                                               String callbackId) {
        JSONObject jsonObject = new JSONObject();
        JSONObject dataObject = new JSONObject();
        try {
            // Keys here are literals equal to NATIVE_PARAM_AUTH_CODE, NATIVE_PARAM_CODE,
            // NATIVE_PARAM_MSG, JS_PARAM_CALLBACK_ID and NATIVE_PARAM_DATA. msg is always "成功",
            // and realCode goes under data.authCode.
            dataObject.put("authCode", realCode);
            jsonObject.put("code", 0);
            jsonObject.put("msg", "成功");
            jsonObject.put("callbackId", callbackId);
            jsonObject.put("data", dataObject);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getJsonFailWithoutDataWithCode(String callbackId) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Fixed cancellation reply with code -1 and message "取消认证", built with literal keys;
            // it is the only method here that writes -1.
            jsonObject.put("code", -1);
            jsonObject.put("msg", "取消认证");
            jsonObject.put("callbackId", callbackId);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getJsonSuccessWithoutDataWithCallBackIdAndAuthCode(String fixedMsg,
                                                                            String callbackId,
                                                                            String authCode) {
        JSONObject jsonObject = new JSONObject();
        JSONObject dataObject = new JSONObject();
        try {
            // Same shape as getJsonSuccessWithoutDataWithCodeTest, but msg comes from fixedMsg and
            // the keys come from the constants.
            jsonObject.put(NATIVE_PARAM_CODE, 0);
            jsonObject.put(JS_PARAM_CALLBACK_ID, callbackId);
            dataObject.put(NATIVE_PARAM_AUTH_CODE, authCode);
            jsonObject.put(NATIVE_PARAM_DATA, dataObject);
            jsonObject.put(NATIVE_PARAM_MSG, fixedMsg);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getJsonSuccessWithoutDataWithCallBackIdAndMobileToken(String fixedMsg,
                                                                            String callbackId,
                                                                            String token) {
        JSONObject jsonObject = new JSONObject();
        JSONObject dataObject = new JSONObject();
        try {
            // Same layout as getJsonWithCallBackIdWithData with code fixed at 0; the token lands
            // in data.token.
            jsonObject.put(NATIVE_PARAM_CODE, 0);
            jsonObject.put(JS_PARAM_CALLBACK_ID, callbackId);
            dataObject.put(JS_PARAM_TOKEN, token);
            jsonObject.put(NATIVE_PARAM_DATA, dataObject);
            jsonObject.put(NATIVE_PARAM_MSG, fixedMsg);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getJsonFail(String fixedMsg) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Failure with fixed code 1 and no callbackId or data.
            jsonObject.put(NATIVE_PARAM_CODE, 1);
            jsonObject.put(NATIVE_PARAM_MSG, fixedMsg);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getJsonFailWithCode(String fixedMsg, int code) {
        JSONObject jsonObject = new JSONObject();
        try {
            // code is written unchanged, so passing 0 yields a success-shaped reply.
            jsonObject.put(NATIVE_PARAM_CODE, code);
            jsonObject.put(NATIVE_PARAM_MSG, fixedMsg);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getJsonFailWithCallBackId(String fixedMsg, String callbackId) {
        JSONObject jsonObject = new JSONObject();
        try {
            // Fixed code 1, as in getJsonFail, plus the callbackId.
            jsonObject.put(NATIVE_PARAM_CODE, 1);
            jsonObject.put(JS_PARAM_CALLBACK_ID, callbackId);
            jsonObject.put(NATIVE_PARAM_MSG, fixedMsg);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getJsonFailWithCallBackIdAndCode(String fixedMsg, String callbackId, int code) {
        JSONObject jsonObject = new JSONObject();
        try {
            // The caller's code and callbackId, with no data field.
            jsonObject.put(NATIVE_PARAM_CODE, code);
            jsonObject.put(JS_PARAM_CALLBACK_ID, callbackId);
            jsonObject.put(NATIVE_PARAM_MSG, fixedMsg);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }
}
