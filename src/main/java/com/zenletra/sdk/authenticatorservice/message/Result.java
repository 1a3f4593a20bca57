package com.zenletra.sdk.authenticatorservice.message;

/**
 * A trusted application's reply (status and data) as the face path names it.
 */
public class Result extends com.zenletra.sdk.authenticatorservice.common.message.Result {
    /**
     * Adds no state. It is only the face path's name for the common result.
     */
    public Result(int status, byte[] data) {
        super(status, data);
    }
}
