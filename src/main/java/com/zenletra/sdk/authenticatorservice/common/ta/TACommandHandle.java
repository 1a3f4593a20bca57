package com.zenletra.sdk.authenticatorservice.common.ta;

/**
 * Transport to a trusted application: takes a request built by TAInterationV1 and returns the
 * TA's reply, or null when the TA could not be reached.
 */
public interface TACommandHandle {
    /**
     * The shown implementations never throw; they log and return null instead.
     */
    byte[] invokeCmd(byte[] request);
}
