package com.alderel.auth.h5.util;

/**
 * Outcome of the page's authCompletion: the code the page issued and its state.
 */
public class AuthResultBean {
    /**
     * Both values are stored exactly as given, including null.
     */
    private String state;
    private String code;

    public AuthResultBean(String state, String code) {
        this.state = state;
        this.code = code;
    }

    public String getState() {
        return state;
    }

    public String getCode() {
        return code;
    }
}
