/*
 * Offers static helpers for encoding, digests, symmetric encryption, certificate queries and
 * verification, and key signing, each delegating to ScskSoftEngine or ScskCertInfo. Most engine
 * calls return a JSON string with a "code" field and, on success, a "data" field. The public
 * methods parse it, pass any non-zero code to ScskErrorCase.scskErrorCode, and return null if that
 * call returns. The two verify methods get a plain int code instead and return it after the same
 * error hand-off. fKeyDoSignature builds a JSON request, sends it through ScskSoftEngine.cci, and
 * returns the code and data in an AlderelCryptoDeviceResponse.
 */
package com.alderel.scsk;

import org.json.JSONException;
import org.json.JSONObject;

public class AlderelSecKit {
    /*JSON参数*/
    protected static final String K_UCM_JSON_RAW  = "raw";
    /**
     * The K_UCM_JSON_* keys name fields of JSON requests sent to the engine, and the K_C_CI_JSON_*
     * keys name the request type and the code and data fields of replies.
     */
    protected static final String K_UCM_JSON_PRIKEY = "prikey";
    protected static final String K_UCM_JSON_DEVICEID = "deviceID";
    protected static final String K_UCM_JSON_CONTAINERID = "containerID";
    protected static final String K_UCM_JSON_MODLEN = "modlen";
    protected static final String K_UCM_JSON_PIN = "pin";
    protected static final String K_UCM_JSON_DN = "dn";
    protected static final String K_UCM_JSON_KEYPAIR = "keypair";
    protected static final String K_UCM_JSON_PRIKEYINFO = "prikeyinfo";
    protected static final String K_UCM_JSON_CERT = "cert";
    protected static final String K_UCM_JSON_ASYMID  = "asymid";
    protected static final String K_UCM_JSON_WRAPPERTYPE  = "wrapperType";
    protected static final String K_UCM_JSON_SIGNMETHODID  = "signMethodID";
    protected static final String K_UCM_JSON_URL = "url";
    protected static final String K_UCM_JSON_NEWPIN = "newPin";
    protected static final String K_C_CI_JSON_TYPE = "type";
    protected static final String K_C_CI_JSON_CODE = "code";
    protected static final String K_C_CI_JSON_DATA = "data";
    /*业务*/
    private static byte[] prib64tohex(String b64) { return ScskSoftEngine.b64tohex(b64); }
    /**
     * These private one-line bridges, together with prib64tohex above, are the only way the public
     * methods reach ScskSoftEngine and ScskCertInfo.
     */
    private static String priDigestMessage(byte[] msg, int algMethod) { return ScskSoftEngine.digest(msg, algMethod); }
    private static String priSCSK_C_GetCertInfoWithItemNo(byte[] Cert, int item) { return ScskCertInfo.item(Cert, item); }
    /**
     * hex2b64 parses this result as code/data JSON like the other engine replies.
     */
    private static String prihex2b64(byte[] in) { return ScskSoftEngine.reply(0, ScskSoftEngine.hex2b64(in)); }
    private static int priSCSK_C_VerifyCertWithCertChain(byte[] TrustStore, byte[] cert, int cfg) { return ScskCertInfo.verifyWithChain(TrustStore, cert, cfg); }
    private static int priSCSK_C_VerifySignWithCert(byte[] cert, byte[] initData, byte[] signature, int mode) { return ScskSoftEngine.verifySignWithCert(cert, initData, signature, mode); }
    private static String priDoSymEncrypt(byte[] msg, int algMethod, byte[] key) { return ScskSoftEngine.symEncrypt(msg, algMethod, key); }
    private static String priDoSymDecrypt(byte[] msg, int algMethod, byte[] key) { return ScskSoftEngine.symDecrypt(msg, algMethod, key); }
    private static String priGetInfoWithCertByOID(byte[] certinfo, String inOID) { return ScskCertInfo.extension(certinfo, inOID); }
    private static String priScskCCi(String req) { return ScskSoftEngine.cci(req); }

    //传入base64字符串
//.option           返回Hex
    public static byte[] b64tohex(String in) throws JSONException, ScskResultException {
        // Delegates straight to the engine; unlike the methods below, no JSON reply is parsed
        // here.
        return prib64tohex(in);
    }
    //指定单向散列算法 选择 待处理数据Raw  选择摘要值hex
    public static byte[] digestWithRawData(byte[] rawData, EnumGmAlgorithmID algorithmId) throws JSONException, ScskResultException {
        String sOut;
        JSONObject object;
        // The engine replies with a JSON string holding "code" and, on success, "data" as
        // Base64, which is turned into raw bytes here.
        sOut = priDigestMessage(rawData,algorithmId.getValue());
        object = new JSONObject(sOut);
        int retcode = object.getInt(K_C_CI_JSON_CODE);
        if (retcode != 0){
            ScskErrorCase.scskErrorCode(retcode);
            return null;
        }
        // Example: a reply of {"code":0,"data":"<Base64>"} yields the digest bytes decoded from
        // data; a non-zero code never reaches this line.
        return b64tohex(object.getString(K_C_CI_JSON_DATA));
    }
    //指定对称加密算法  指定秘钥  待处理数据raw
    public static byte[] doSymDecrypt(byte[] data, int algMethod, byte[] ucmKey) throws JSONException, ScskResultException {
        String sOut;
        JSONObject object;
        sOut = priDoSymDecrypt(data,algMethod,ucmKey);
        object = new JSONObject(sOut);
        int retcode = object.getInt(K_C_CI_JSON_CODE);
        if (retcode != 0){
            ScskErrorCase.scskErrorCode(retcode);
            return null;
        }
        // Returns the characters of the data field as bytes in the platform default charset, with
        // no Base64 decoding as in digestWithRawData.
        return object.getString(K_C_CI_JSON_DATA).getBytes();
    }
    //指定对称加密算法  指定秘钥  待处理数据raw
    public static byte[] doSymEncrypt(byte[] data, int algMethod, byte[] ucmKey) throws JSONException, ScskResultException {
        String sOut;
        JSONObject object;
        sOut = priDoSymEncrypt(data,algMethod,ucmKey);
        object = new JSONObject(sOut);
        int retcode = object.getInt(K_C_CI_JSON_CODE);
        if (retcode != 0){
            ScskErrorCase.scskErrorCode(retcode);
            return null;
        }
        // Uses the same reply handling as doSymDecrypt: data is returned as its character bytes.
        return object.getString(K_C_CI_JSON_DATA).getBytes();
    }
    //指定证书条目编号  选择待处理证书
    public static byte[] certDetailWithCert(byte[] Cert, EnumCertDetailNo itemNo) throws JSONException, ScskResultException {
        String sOut;
        JSONObject object;
        // The int value of EnumCertDetailNo selects which certificate field the engine extracts.
        sOut = priSCSK_C_GetCertInfoWithItemNo(Cert,itemNo.getValue());
        object = new JSONObject(sOut);
        int retcode = object.getInt(K_C_CI_JSON_CODE);
        if (retcode != 0){
            ScskErrorCase.scskErrorCode(retcode);
            return null;
        }
        return object.getString(K_C_CI_JSON_DATA).getBytes();
    }
    //指定扩展OID  选择待处理证书
    public static byte[] certExtensionByOidWithCert(byte[] cert, String oid) throws JSONException, ScskResultException {
        String sOut;
        JSONObject object;
        sOut =  priGetInfoWithCertByOID(cert,oid);
        object = new JSONObject(sOut);
        int retcode = object.getInt(K_C_CI_JSON_CODE);
        if (retcode != 0){
            ScskErrorCase.scskErrorCode(retcode);
            return null;
        }
        return object.getString(K_C_CI_JSON_DATA).getBytes();
    }
    //选择Hex  输出Base64
    //.option           返回Base64
    public static String hex2b64(byte[] hex) throws JSONException, ScskResultException {
        String sOut;
        JSONObject object;
        sOut = prihex2b64(hex);
        object = new JSONObject(sOut);
        int retcode = object.getInt(K_C_CI_JSON_CODE);
        if (retcode != 0){
            ScskErrorCase.scskErrorCode(retcode);
            return null;
        }
        // Returns the data string itself; a non-zero code leads to null if scskErrorCode returns.
        return object.getString(K_C_CI_JSON_DATA);
    }
    //选择TrustStoreHex  选择被认证证书Hex  选择验证模式
    public static int verifyCertificateWithCertChain(byte[] TrustStore, byte[] bCert, EnumCertVerifyMode mode) throws ScskResultException {
        int cfg, retcode;
        cfg = mode.getValue();
        // The chain check returns a bare int code, not JSON. Zero means success, and the same code
        // is returned to the caller after any error hand-off.
        retcode = priSCSK_C_VerifyCertWithCertChain(TrustStore,bCert,cfg);
        if (retcode != 0){
            ScskErrorCase.scskErrorCode(retcode);
          }
        return retcode;
    }
    //选择签名证书Hex  包含基于此签名的数据Hex  签名值Hex 签名算法ID
    public static int verifySignWithCert(byte[] Cert, byte[] bData, byte[] bSign, int mode) throws ScskResultException {
        int retcode;
        // mode is passed through as a raw int, unlike the enum parameters elsewhere.
        retcode = priSCSK_C_VerifySignWithCert(Cert,bData,bSign,mode);
        if (retcode != 0){
            ScskErrorCase.scskErrorCode(retcode);
        }
        return retcode;

    }
    /**
     * Signs raw with the key given as ucmKey through a type 701 engine request. The data field is
     * filled only when the reply code is zero; otherwise it stays null and the code goes to
     * scskErrorCode.
     */
    public static AlderelCryptoDeviceResponse fKeyDoSignature(byte[] raw, EnumGmAlgorithmID algorithmId, String ucmKey) throws ScskResultException, JSONException {
        AlderelCryptoDeviceResponse response = new AlderelCryptoDeviceResponse();
        String outJson;
        // Both stay 0 unless the algorithm id is 2 or 4, so every other id is sent with asymid 0
        // and signMethodID 0.
        int asymid = 0;
        int signMethodID = 0;
        // algorithm ids 2 and 4 select the RSA signing path
        if (algorithmId.getValue() == 2
                || algorithmId.getValue() == 4){
            asymid = 1;
            // Example: id 2 gives asymid 1 and signMethodID 65538; id 4 gives asymid 1 and
            // signMethodID 65540.
            if (algorithmId.getValue() == 2){
                signMethodID = 65538;
            }else{
                signMethodID = 65540;
            }
        }
        JSONObject inJson = new JSONObject();
        inJson.put(K_C_CI_JSON_TYPE,701);
        // The raw bytes travel as Base64 text in the request.
        inJson.put(K_UCM_JSON_RAW,AlderelSecKit.hex2b64(raw));
        inJson.put(K_UCM_JSON_PRIKEY,ucmKey);
        inJson.put(K_UCM_JSON_ASYMID,asymid);
        inJson.put(K_UCM_JSON_WRAPPERTYPE,1);
        inJson.put(K_UCM_JSON_SIGNMETHODID,signMethodID);
        // The reply is parsed twice, once for code and once for data, using the same literal keys
        // as K_C_CI_JSON_CODE and K_C_CI_JSON_DATA.
        outJson = priScskCCi(inJson.toString());
        response.code = new JSONObject(outJson).getInt("code");
        if (response.code != 0){
            ScskErrorCase.scskErrorCode(response.code);
        }else{
            response.data = new JSONObject(outJson).getString("data");
        }
        return response;
    }
}
