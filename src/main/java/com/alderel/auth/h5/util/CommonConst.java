/*
 * Shared string keys for the bridge between native code and the hosted web pages: names of the
 * actions a page can invoke, names of the parameters those calls carry, and field names of the
 * native replies. JsonUtil assembles replies from NATIVE_PARAM_CODE, NATIVE_PARAM_MSG and
 * NATIVE_PARAM_DATA plus some JS_PARAM keys. CaAuthUi reuses JS_PARAM names as Intent extra keys.
 * Those classes write these strings as-is, so a changed value changes the JSON and extras they
 * produce.
 */
package com.alderel.auth.h5.util;

public class CommonConst {
    public static final String OPERATING_SYSTEM = "android";
    public static final String APP_VERSION = "1.0";
    public static final String APP_NAME = "个人多源SDK";

//    主要js方法
    public static final String ACTION_GET_DATA = "readData";
    /**
     * ACTION_GET_DATA above and ACTION_SET_DATA use different verbs in name and value (GET is
     * readData, SET is saveData), so look values up here rather than deriving them from constant
     * names.
     */
    public static final String ACTION_SET_DATA = "saveData";
    public static final String ACTION_LOCAL_MOBILE_AUTH = "localMobileAuth";
    public static final String ACTION_START_BIOMETRY_AUTH = "startBiometryAuth";
    public static final String ACTION_SIGN = "sign";
    public static final String ACTION_VERIFY_SIGNATURE = "verifySignature";
    public static final String ACTION_ENCODE_ENVELOPER = "encodeEnveloper";
    public static final String ACTION_DECODE_ENVELOPER = "decodeEnveloper";
    public static final String ACTION_READ_CERT = "readCert";
    public static final String ACTION_SAVE_CERT = "saveCert";
    public static final String ACTION_DELETE_CERT = "deleteCert";
    public static final String ACTION_READ_ALL_CERTS = "readAllCerts";
    public static final String ACTION_GET_CERT_EXTENSION = "certExtension";
    public static final String ACTION_WX_PAY = "wxPay";
    /**
     * Constant name and value diverge again: GET_CERT_DETAIL is "certItem", while
     * JS_PARAM_CERT_DETAIL_NO and JS_PARAM_CERT_DETAIL are "itemNo" and "item".
     */
    public static final String ACTION_GET_CERT_DETAIL = "certItem";
    public static final String ACTION_GET_USER_INFO = "getUserInfo";

//    其他采用到的js方法
    public static final String ACTION_GET_P10 = "generateP10";
    public static final String ACTION_SCAN = "scan";
    public static final String ACTION_OPEN_URL = "openURL";
    public static final String ACTION_DEVICE_INFO = "deviceInfo";
    public static final String ACTION_BACK = "back";
    public static final String ACTION_VERSION = "version";
    public static final String ACTION_VERIFY_PIN = "verifyPin";
    public static final String ACTION_CHANGE_PIN = "changePin";
    public static final String ACTION_RESET_PIN = "resetPin";
    public static final String ACTION_SET_ENV_CONFIGURATION = "setEnvConfiguration";
    public static final String ACTION_SET_STATUS_BAR = "setStatusBarStyle";
    public static final String ACTION_CALL_PHONE = "callPhone";
    public static final String ACTION_BIOMETRY_TYPE = "biometryType";
    public static final String ACTION_CHECK_BIOMETRY_AUTH = "checkBiometryAuth";
    public static final String ACTION_REGISTER_BIOMETRY_AUTH = "registerBiometryAuth";
    public static final String ACTION_UNREGISTER_BIOMETRY_AUTH = "unregisterBiometryAuth";
    /**
     * The only action value that starts with capitals ("AESCrypt"); every other action value
     * begins in lower case.
     */
    public static final String ACTION_CRYPT_AES = "AESCrypt";
    public static final String ACTION_FACE_AUTH = "faceAuth";
    public static final String ACTION_ALIPAY_AUTH = "aliPayAuth";
    public static final String ACTION_ALI_PAY = "aliPay";
    public static final String ACTION_AUTH_COMPLETION = "authCompletion";
    public static final String ACTION_GET_CONFIG = "getConfig";


//    采用的参数命名
    public static final String JS_PARAM_ACTION = "action";
    public static final String JS_PARAM_VERSION = "version";
    public static final String JS_PARAM_CALLBACK = "callback";
    public static final String JS_PARAM_ALGORITHM_TYPE = "algorithmType";
    public static final String JS_PARAM_ALGORITHM_ID = "algorithmId";
    /**
     * JsonUtil writes this key at the top level of replies beside code and msg. A few JsonUtil
     * methods spell "callbackId" as a literal, so changing this value would not reach them.
     */
    public static final String JS_PARAM_CALLBACK_ID = "callbackId";
    /**
     * CaAuthUi also uses this key for the URL extra of every launch Intent.
     */
    public static final String JS_PARAM_URL = "url";
    /**
     * Starts with a capital Q; JsonUtil.getJsonSuccessWithCallBackId stores its qrData argument
     * under it inside data.
     */
    public static final String JS_PARAM_QR_CODE_INFO = "QRContent";
    public static final String JS_PARAM_KEY = "key";
    public static final String JS_PARAM_VALUE = "value";
    public static final String JS_PARAM_NAME = "name";
    public static final String JS_PARAM_OPERATION = "operation";
    public static final String JS_PARAM_CIPHER = "cipher";
    public static final String JS_PARAM_CERT = "cert";
    public static final String JS_PARAM_DEVICE_ID = "deviceId";
    public static final String JS_PARAM_PIN = "pin";
    public static final String JS_PARAM_OLD_PIN = "oldPin";
    public static final String JS_PARAM_NEW_PIN = "newPin";
    public static final String JS_PARAM_MSG_WRAPPER = "msgWrapper";
    public static final String JS_PARAM_COMMON_NAME = "commonName";
    public static final String JS_PARAM_CERT_EXTENSION_OID = "oid";
    public static final String JS_PARAM_CERT_EXTENSION = "extension";
    public static final String JS_PARAM_URL_STRING = "urlString";
    public static final String JS_PARAM_BAR_COLOR = "barColor";
    public static final String JS_PARAM_SIGN = "sign";
    public static final String JS_PARAM_PARAMS = "params";
    public static final String JS_PARAM_PACKAGE = "package";
    public static final String JS_PARAM_PARTNER_ID = "partnerId";
    public static final String JS_PARAM_PREPAY_ID = "prepayId";
    public static final String JS_PARAM_NONCE_STR = "nonceStr";
    public static final String JS_PARAM_TIMESTAMP = "timeStamp";
    public static final String JS_PARAM_NATIVE_STORE_KEY = "nativeStoreKey";
    public static final String JS_PARAM_CERT_CHAIN = "certChain";
    public static final String JS_PARAM_PLAIN = "plain";
    public static final String JS_PARAM_ALGID = "algid";
    public static final String JS_PARAM_SIGNATURE = "signature";
    public static final String JS_PARAM_ENCRYPT_CERT = "encryptCert";
    public static final String JS_PARAM_ENCRYPT_KEY = "encryptKey";
    public static final String JS_PARAM_CONTAINER_ID = "containerId";
    public static final String JS_PARAM_CERT_LIST = "certList";
    public static final String JS_PARAM_CERT_DETAIL_NO = "itemNo";
    public static final String JS_PARAM_CERT_DETAIL = "item";
    public static final String JS_PARAM_ORDER_STRING = "orderString";
    /**
     * JsonUtil parses a value under this key as a nested JSON object when it can, and stores it as
     * a plain string otherwise.
     */
    public static final String JS_PARAM_USER_INFO = "userInfo";
    public static final String JS_PARAM_AUTH_TYPE = "authType";
    /**
     * JsonUtil places tokens under this key inside the data object, not at the top level.
     */
    public static final String JS_PARAM_TOKEN = "token";
    /**
     * Shares "release" with NATIVE_PARAM_IS_RELEASE; CaAuthUi does not use it and sends its
     * release flag under JS_PARAM_MODE.
     */
    public static final String JS_PARAM_IS_RELEASE = "release";
    public static final String JS_PARAM_URL_LIST = "urlList";
    public static final String JS_PARAM_TRANSACTION_ID = "transactionId";
    public static final String JS_PARAM_P10 = "P10";
    /**
     * JS_PARAM_NAME, this key and JS_PARAM_PHONE are the three personal-information extras
     * CaAuthUi attaches; their values repeat the literals in USER_INFO_LIST.
     */
    public static final String JS_PARAM_ID_NUMBER = "idNumber";
    public static final String JS_PARAM_PHONE = "phone";
    public static final String JS_PARAM_FACE_ID_TOKEN = "faceIdToken";
    /**
     * CaAuthUi stores the boolean release flag under this key, so a reader must use
     * getBooleanExtra, not getStringExtra.
     */
    public static final String JS_PARAM_MODE = "mode";
    public static final String JS_PARAM_MESSAGE = "message";
    public static final String JS_PARAM_SIGN_CERT = "signCert";
    public static final String JS_PARAM_PRIVATE_KEY = "privateKey";
    public static final String JS_PARAM_DIGEST = "digest";
    public static final String JS_PARAM_CONTENT = "content";
    public static final String JS_PARAM_WIDTH = "width";
    public static final String JS_PARAM_HEIGHT = "height";
//    接口命名参数

    public static final String NATIVE_PARAM_IS_RELEASE = "release";
    /**
     * Reply envelope keys used by JsonUtil: code is 0 for success and 1, -1 or a caller-given
     * number otherwise, msg holds text, and data holds the payload as an object or a plain string.
     */
    public static final String NATIVE_PARAM_CODE = "code";
    public static final String NATIVE_PARAM_MSG = "msg";
    public static final String NATIVE_PARAM_DATA = "data";


//    临时变量预存
    public static final String NATIVE_PARAM_AUTH_CODE = "authCode";
    public static final String NATIVE_PARAM_STATE = "state";

//    其他参数
    public static final String AUTH_TYPE_LIST[] = {"bank", "mobile"};
    public static final String USER_INFO_LIST[] = {"name", "idNumber", "phone"};
    /**
     * Seven keys; "deviceId" and "version" repeat JS_PARAM_DEVICE_ID and JS_PARAM_VERSION as
     * literals, so changing those constants does not update this list.
     */
    public static final String DEVICE_INFO_LIST[] = {"deviceId", "version", "appName", "os", "osVersion", "model", "brand"};
    public static final String IFAA_INIT_LIST[] = {"finger", "face"};
}
