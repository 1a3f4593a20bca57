package com.zenletra.sdk.authenticatorservice.face.message;

import android.os.Bundle;

import com.zenletra.sdk.authenticatorservice.common.message.Result;
import com.zenletra.sdk.authenticatorservice.common.util.IFAADataUtils;

import org.ifaa.ifaf.OperationHeader;

/**
 * Builds the face path's results: a bundle read by AuthenticatorResponseUtil, and the IFAF response.
 */
public class Response {
    public static final String KEY_MESSAGE_TYPE = "KEY_MESSAGE_TYPE";
    public static final String KEY_RESULT = "KEY_RESULT";
    public static final String KEY_DATA = "KEY_DATA";

    public static Bundle constructResultBundle(int msgType, int result) {
        // Without data, KEY_DATA is stored as null.
        return constructResultBundle(msgType, result, null);
    }

    public static Bundle constructResultBundle(int msgType, int result, String data) {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_MESSAGE_TYPE, msgType);
        bundle.putInt(KEY_RESULT, result);
        bundle.putString(KEY_DATA, data);
        return bundle;
    }

    public static String makeResponseData(String deviceModel, OperationHeader header, Result result) {
        // Shares IFAADataUtils with the fingerprint path, so both build the response data the same
        // way.
        return IFAADataUtils.makeResponseData(deviceModel, header, result);
    }
}
