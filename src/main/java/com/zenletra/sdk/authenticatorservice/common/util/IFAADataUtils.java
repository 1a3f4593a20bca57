package com.zenletra.sdk.authenticatorservice.common.util;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zenletra.sdk.authenticatorservice.common.message.Result;

import org.ifaa.ifaf.OperationHeader;

/**
 * Builds the IFAF response the server reads: the request's header, the TA's reply as URL-safe
 * Base64 identifyData, and the authenticator's AAID.
 */
public class IFAADataUtils {
    public static String makeResponseData(String aaid, OperationHeader header, Result result) {
        Gson gson = new Gson();
        JsonObject signedData = new JsonObject();
        signedData.addProperty("identifyData",
                Base64.encodeToString(result.getData(), Base64.URL_SAFE | Base64.NO_WRAP));
        JsonObject message = new JsonObject();
        // Gson serializes the header from its fields, so renaming an OperationHeader field changes
        // the JSON.
        message.add("header", gson.toJsonTree(header));
        message.add("signedData", signedData);
        message.addProperty("aaid", aaid);
        return gson.toJson(message);
    }
}
