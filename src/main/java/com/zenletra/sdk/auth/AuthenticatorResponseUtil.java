package com.zenletra.sdk.auth;

import android.os.Bundle;
import android.os.Message;

import com.zenletra.sdk.auth.message.AuthenticatorResponse;
import com.zenletra.sdk.authenticatorservice.face.message.Response;

/**
 * Turns a face-path result bundle into an AuthenticatorResponse; message types 8/9/10 are the
 * register/authenticate/deregister requests 2/3/4.
 */
public class AuthenticatorResponseUtil {
    public static AuthenticatorResponse getAuthenticatorResponse(Message msg) {
        Bundle data = msg.getData();
        AuthenticatorResponse response = new AuthenticatorResponse();
        // Message type minus 6 gives the request type: 8 gives 2 register, 9 gives 3, 10 gives 4.
        // A missing key reads as 0 and gives -6.
        response.setType(data.getInt(Response.KEY_MESSAGE_TYPE) - 6);
        response.setResult(data.getInt(Response.KEY_RESULT));
        // Data is null when the bundle has no KEY_DATA.
        response.setData(data.getString(Response.KEY_DATA));
        return response;
    }
}
