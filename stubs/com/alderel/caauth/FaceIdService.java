package com.alderel.caauth;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Stand-in for the outside face-verification service that CaAuthSdk asks with a faceIdToken (camera
 * liveness and comparison on the provider's server). It does no face check: a well-formed token
 * (letters, digits, '-' or '_', 8 to 128 of them) passes, with a verification serial derived from it;
 * any other token is refused.
 */
class FaceIdService {

    static ResultBean verify(Context context, int env, String faceIdToken) {
        if (!faceIdToken.matches("[A-Za-z0-9_-]{8,128}")) {
            return new ResultBean(-3, "faceIdToken无效", "");
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((env + ":" + faceIdToken).getBytes(StandardCharsets.UTF_8));
            StringBuilder serial = new StringBuilder();
            for (int i = 0; i < 8; i++) {
                serial.append(String.format("%02x", digest[i]));
            }
            return new ResultBean(0, "人脸核验通过", serial.toString());
        } catch (Exception e) {
            return new ResultBean(-1, e.getMessage(), "");
        }
    }
}
