package com.zenletra.sdk.authenticatorservice.compat.business;

import com.zenletra.sdk.authenticatorservice.compat.entity.params.SecurityResult;
import com.zenletra.sdk.util.DataUtils;

/**
 * Protocol version of the software TA, answered as a 4-byte little-endian int.
 */
public class IFAAProtocolVersion {
    public static final int PROTOCOL_VERSION = 2;

    public static SecurityResult getProtocolVersion() {
        // Status 0 with bytes 02 00 00 00 for version 2.
        return new SecurityResult(0, DataUtils.intToLittleEndian(PROTOCOL_VERSION));
    }
}
