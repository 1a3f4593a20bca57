package com.zenletra.sdk.authenticatorservice.common.message;

/**
 * Status and data of a TA reply.
 */
public class Result {
    private int status;
    private byte[] data;

    /**
     * An empty result has status 0, the success code, and null data, so callers must also check
     * the data.
     */
    public Result() {
    }

    public Result(int status, byte[] data) {
        this.status = status;
        this.data = data;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    /**
     * Name of a TA status code, or of the client-side codes 101 (no request header) and 405 (no
     * or short reply).
     */
    public static String getStatusStringIFAA2(int status) {
        switch (status) {
            case 0:
                return "IFAA_ERR_SUCCESS";
            case 101:
                return "IFAA_ERR_REQUEST_HEADER";
            case 405:
                return "IFAA_ERR_NO_RESPONSE";
            // The TA codes share the 0x7A0000 prefix; only the low byte tells them apart.
            case 0x7A000001:
                return "IFAA_ERR_UNKNOWN";
            case 0x7A000003:
                return "IFAA_ERR_BAD_PARAM";
            case 0x7A000004:
                return "IFAA_ERR_UNKNOWN_CMD";
            case 0x7A000009:
                return "IFAA_ERR_SIGN";
            case 0x7A00000A:
                return "IFAA_ERR_VERIFY_FAILED";
            case 0x7A00000B:
                return "IFAA_ERR_GEN_KEY";
            case 0x7A000011:
                return "IFAA_ERR_GET_DEVICEID";
            case 0x7A000016:
                return "IFAA_ERR_KEY_NOT_FOUND";
            // 0xFFFF0000 is a negative int in Java, so it matches a status read as a signed int.
            case 0xFFFF0000:
                return "IFAA_ERR_DELETE";
            default:
                // Unknown codes keep their decimal value in the text.
                return "IFAA_ERR_UNDEFINED(" + status + ")";
        }
    }
}
