package org.ifaa.ifaf.message;

import org.ifaa.ifaf.OperationHeader;

/**
 * Stand-in for the IFAF protocol message (IFAA SDK), read with Gson from the server's challenge.
 */
public class IFAFMessage {
    private OperationHeader header;
    private IFAFSignedData signedData;

    public OperationHeader getHeader() {
        return header;
    }

    public IFAFSignedData getSignedData() {
        return signedData;
    }
}
