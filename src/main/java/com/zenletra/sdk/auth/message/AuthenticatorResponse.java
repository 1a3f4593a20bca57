package com.zenletra.sdk.auth.message;

/**
 * An authenticator's answer: type of the request, result (100 success), data (the IFAF response
 * JSON on success) or an error text.
 */
public class AuthenticatorResponse {
    /**
     * type echoes the request type (2, 3 or 4).
     */
    private int type;
    /**
     * A fresh response has result 0, not 100, so it reads as a failure until setResult is called.
     */
    private int result;
    private String data;
    private String errorMessage;

    public void setType(int type) {
        this.type = type;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
