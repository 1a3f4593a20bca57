package com.valmeza.etas;

/**
 * Codes and states shared by the IFAA client's flows.
 */
public class IfaaCommon {

    /**
     * Result codes handed to the host. Values are distinct; the result codes of the authenticator
     * (101 client error, 102 cancel, 103 fail, 113 timeout, 129 system block) keep their values.
     */
    public enum IFAAErrorCodeEnum {
        SUCCESS(0),
        STATUS_REGISTERED(1),
        STATUS_NOT_REGISTERED(2),
        STATUS_NOT_SUPPORT(3),
        STATUS_NOT_ENROLLED(4),
        STATUS_DELETED(5),
        PERMISSION_DENIED(6),
        STATUS_RESULT_FALLBACK(7),
        STATUS_RESULT_SYSTEM_ERROR(8),
        STATUS_RESULT_TEE_ERROR(9),
        SERVER_ERROR(10),
        NETWORK_ERROR(11),
        CLIENT_ERROR_MULTI_FP_NOT_SUPPORT(12),
        /**
         * From here on, values and ordinals differ: POLICY_REJECTED is ordinal 13 but value 20, so
         * codes go out through getValue.
         */
        POLICY_REJECTED(20),
        USER_REJECTED(21),
        APPID_NOT_FOUNDAPPID_NOT_FOUND(22),
        DEVICE_MODEL_NOT_FOUND(23),
        ERR_SIGNATURE_FAIL(24),
        DEVICE_KEY_NOT_FOUND(25),
        AUTHENTICATOR_DISABLE(26),
        AUTHENTICATOR_NOT_FOUND(27),
        PROTECT_PAYLOAD_NOT_MATCH(28),
        WRONG_AUTHDATAINDEX(29),
        CLIENT_ERROR(101),
        STATUS_RESULT_CANCELED(102),
        STATUS_RESULT_AUTH_FAIL(103),
        STATUS_RESULT_TIMEOUT(113),
        STATUS_RESULT_SYSTEM_BLOCK(129);

        private final int value;

        IFAAErrorCodeEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * States reported while the user acts on the sensor; the ordinal is broadcast to the screens.
     */
    public enum AuthStatusCode {
        /**
         * Only the order matters here, since the screens receive the ordinal. Inserting or
         * reordering constants changes what they show.
         */
        STATUS_WAITING_FOR_INPUT,
        STATUS_INPUTTING,
        STATUS_NO_MATCH,
        RESULT_SUCCESS,
        RESULT_FAIL,
        RESULT_CANCELED,
        RESULT_FALLBACK,
        RESULT_TIMEOUT,
        RESULT_SYSTEMBLOCK,
        RESULT_COMPLETED
    }

    /**
     * Which exchange with the server a reply belongs to.
     */
    public enum IFAAProcess {
        /**
         * The step travels with each request and comes back through IfaaHttpCallback.onCompeleted,
         * so a reply is matched to its step by this value.
         */
        REG_GETREQ,
        REG_SENDRESP,
        AUTH_GETREQ,
        AUTH_SENDRESP,
        DEREG_REQ,
        CHECK_REG_STATUS,
        MUITLFINGERS_AUTH_SENDRESP
    }

    /**
     * Cipher suites offered for the key sync.
     */
    public enum EtasCipherSuite {
        /**
         * getValue is the suite number, not the ordinal: ECDSA is ordinal 0 but value 1.
         */
        ECDSA_AES256_SHA256(1),
        RSA_AES256_SHA256(2);

        private final int value;

        EtasCipherSuite(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
