package org.ifaa.ifaf.message;

/**
 * Stand-in for the IFAF protocol's signed part (IFAA SDK): the TA request, URL-safe Base64.
 */
public class IFAFSignedData {
    private String identifyData;

    public String getIdentifyData() {
        return identifyData;
    }
}
