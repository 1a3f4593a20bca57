/*
 * Requests go to ScskSoftEngine.cci, and the reply's code picks the path: zero leads to reading
 * "data", and anything else goes to ScskErrorCase.scskErrorCode, which always throws
 * ScskResultException. Calls depend on one another through the shared fields. setLicenseWithURL
 * sets URL and DeviceID. verifyUserPinWithUcmKey stores UCMKey and Pin only when the engine
 * accepts them. The CSR, signing and private-key decryption methods then send those stored values
 * instead of taking them as arguments. A reply without "code" or a needed "data", or a license
 * that is not a JSON object, raises JSONException.
 */
package com.alderel.scsk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each operation builds a JSON request with a numeric "type", passes it to the engine's priScskCCi,
 * and reads "code" and "data" back. Session state set by earlier calls is held in the fields
 * below.
 */
public class AlderelCryptoDevice extends AlderelSecKit implements AlderelCryptoDeviceInterface
{

    /**
     * Set only by setLicenseWithURL. It is sent as "url" by the type 600, 602, 601 and 603
     * requests and left out of the others.
     */
    private String URL = "";
    /**
     * Read from the license's "deviceID" field. It is sent with every cci request in this class
     * except the certificate envelope call (type 302).
     */
    private String DeviceID = "";
    private String ContainID = "";
    /**
     * Set together with Pin by a successful verifyUserPinWithUcmKey and sent as "prikey" by the
     * CSR, signing and decryption requests. Before that, those requests carry the initial value.
     */
    private  String UCMKey = "";
    /**
     * changeUserPinWithUcmKey does not update this field. After a PIN change, call
     * verifyUserPinWithUcmKey with the new PIN before the stored-key operations can send it.
     */
    private String Pin = "";

    //获取SDK版本号
    public AlderelCryptoDeviceResponse getUCMVersion(){
        AlderelCryptoDeviceResponse outobj = new AlderelCryptoDeviceResponse();
        // This is answered locally from ScskSoftEngine.SDK_VERSION with no cci request, so the
        // code is always 0 and data holds the number as a decimal string.
        int SDKVesion = priGetSDKVesion();
        outobj.data = Integer.toString(SDKVesion);
        outobj.code = 0;
        return outobj;
    }

    //设置服务器配置信息
    @Override
    public AlderelCryptoDeviceResponse setLicenseWithURL(String url, String license) throws JSONException,ScskResultException{
        AlderelCryptoDeviceResponse outobj = new AlderelCryptoDeviceResponse();
        JSONObject outJson;
        // URL is assigned before the license is parsed. A license that fails to parse or lacks
        // "deviceID" therefore leaves the new URL paired with the previous DeviceID.
        URL = url;
        outJson = new JSONObject(license);
        DeviceID = outJson.getString("deviceID");
        // The response's code is not set here, so it keeps whatever the
        // AlderelCryptoDeviceResponse constructor gives it.
        return outobj;
    }

    //生成SM2密钥对
    @Override
    public AlderelCryptoDeviceGenKeyPairResponse genUCMkeyPairWithPin(String pin) throws JSONException, ScskResultException{
        AlderelCryptoDeviceGenKeyPairResponse outobj = new AlderelCryptoDeviceGenKeyPairResponse();
        JSONObject inJsonObj = new JSONObject();
        // The pin given here is sent but not stored. The key and container come back nested inside
        // the reply's "data".
        inJsonObj.put("type",600);
        inJsonObj.put("deviceID",DeviceID);
        inJsonObj.put("pin",pin);
        inJsonObj.put("url",URL);
        String inJson = inJsonObj.toString();
        String outJson = priScskCCi(inJson);
        outobj.code = (new JSONObject(outJson)).getInt("code");
        if(outobj.code !=0){
            // scskErrorCode throws for every value, so a nonzero code ends as ScskResultException
            // rather than as a returned response. The same holds for every method below.
            ScskErrorCase.scskErrorCode(outobj.code);
            return outobj;
        }
        // "data" is itself a JSON string and is parsed a second time. For example, a data string
        // of {"keypair":"K","containerID":"C"} gives data K and containerID C, and a missing key
        // throws JSONException.
        String data = (new JSONObject(outJson)).getString("data");
        outobj.data = (new JSONObject(data)).getString("keypair");
        outobj.containerID = (new JSONObject(data)).getString("containerID");
        return outobj;
    }

    //生成RSA密钥对
    @Override
    public AlderelCryptoDeviceGenKeyPairResponse genRSAkeyPairWithPin(String pin) throws JSONException, ScskResultException{
        AlderelCryptoDeviceGenKeyPairResponse outobj = new AlderelCryptoDeviceGenKeyPairResponse();
        JSONObject inJsonObj = new JSONObject();
        // This follows the same flow as the type 600 call, but sends no URL and fixes the modulus
        // length at 2048.
        inJsonObj.put("type",606);
        inJsonObj.put("deviceID",DeviceID);
        inJsonObj.put("pin",pin);
        inJsonObj.put("modlen",2048);
        String inJson = inJsonObj.toString();
        String outJson = priScskCCi(inJson);
        outobj.code = (new JSONObject(outJson)).getInt("code");
        if(outobj.code !=0){
            ScskErrorCase.scskErrorCode(outobj.code);
            return outobj;
        }
        String data = (new JSONObject(outJson)).getString("data");
        outobj.data = (new JSONObject(data)).getString("keypair");
        outobj.containerID = (new JSONObject(data)).getString("containerID");
        return outobj;
    }

    //验证用户口令
    @Override
    public AlderelCryptoDeviceResponse verifyUserPinWithUcmKey(String ucmKeyB64, String userPin)throws JSONException, ScskResultException{
        AlderelCryptoDeviceResponse outobj = new AlderelCryptoDeviceResponse();
        JSONObject inJsonObj = new JSONObject();
        inJsonObj.put("type",605);
        inJsonObj.put("deviceID",DeviceID);
        inJsonObj.put("pin",userPin);
        inJsonObj.put("prikey",ucmKeyB64);
        String inJson = inJsonObj.toString();
        String outJson = priScskCCi(inJson);
        outobj.code = (new JSONObject(outJson)).getInt("code");
        if(outobj.code !=0){
            ScskErrorCase.scskErrorCode(outobj.code);
            return outobj;
        }
        // These are stored only after the engine returns code 0. A rejected pair throws first, and
        // the earlier session values stay in use.
        UCMKey = ucmKeyB64;
        Pin = userPin;
        return outobj;
    }

    //修改UCM用户口令
    @Override
    public AlderelCryptoDeviceResponse changeUserPinWithUcmKey(String ucmKeyB64, String oldPin, String newPin)throws JSONException, ScskResultException{
        AlderelCryptoDeviceResponse outobj = new AlderelCryptoDeviceResponse();
        JSONObject inJsonObj = new JSONObject();
        // This sends the key passed in, not the stored UCMKey, along with the old and new PIN.
        inJsonObj.put("type",609);
        inJsonObj.put("deviceID",DeviceID);
        inJsonObj.put("pin",oldPin);
        inJsonObj.put("newPin",newPin);
        inJsonObj.put("prikey",ucmKeyB64);
        String inJson = inJsonObj.toString();
        String outJson = priScskCCi(inJson);
        outobj.code = (new JSONObject(outJson)).getInt("code");
        // "data" is read before the code is checked; a failure response without it still reaches
        // the mapped ScskResultException.
        outobj.data = (new JSONObject(outJson)).optString("data");
        if(outobj.code !=0){
            ScskErrorCase.scskErrorCode(outobj.code);
            return outobj;
        }
        return outobj;
    }

    //SM2证书请求文件
    @Override
    public AlderelCryptoDeviceResponse genSM2csrWithDN(String DN) throws JSONException, ScskResultException{
        AlderelCryptoDeviceResponse outobj = new AlderelCryptoDeviceResponse();
        JSONObject inJsonObj = new JSONObject();
        inJsonObj.put("type",602);
        inJsonObj.put("deviceID",DeviceID);
        // This uses the stored Pin and UCMKey, so verifyUserPinWithUcmKey must have succeeded
        // first.
        inJsonObj.put("pin",Pin);
        inJsonObj.put("dn",DN);
        inJsonObj.put("prikey",UCMKey);
        inJsonObj.put("url",URL);
        String inJson = inJsonObj.toString();
        String outJson = priScskCCi(inJson);
        outobj.code = (new JSONObject(outJson)).getInt("code");
        if(outobj.code !=0){
            ScskErrorCase.scskErrorCode(outobj.code);
            return outobj;
        }
        outobj.data = (new JSONObject(outJson)).getString("data");
        return outobj;
    }

    //RSA证书请求文件
    @Override
    public AlderelCryptoDeviceResponse genRSAcsrWithDN(String DN, EnumGmAlgorithmID algid) throws JSONException, ScskResultException{
        AlderelCryptoDeviceResponse outobj = new AlderelCryptoDeviceResponse();
        JSONObject inJsonObj = new JSONObject();
        inJsonObj.put("type",608);
        inJsonObj.put("deviceID",DeviceID);
        inJsonObj.put("pin",Pin);
        inJsonObj.put("dn",DN);
        inJsonObj.put("prikey",UCMKey);
        // algid supplies the digest code sent as signMethodID: SM3 gives 1, SHA1 gives 2 and
        // SHA256 gives 4. A null algid throws NullPointerException here, before any request is
        // sent.
        inJsonObj.put("signMethodID",algid.getValue());
        String inJson = inJsonObj.toString();
        String outJson = priScskCCi(inJson);
        outobj.code = (new JSONObject(outJson)).getInt("code");
        if(outobj.code !=0){
            ScskErrorCase.scskErrorCode(outobj.code);
            return outobj;
        }
        outobj.data = (new JSONObject(outJson)).getString("data");
        return outobj;
    }

    //SM2签名
    @Override
    public AlderelCryptoDeviceResponse doSM2signatureWithRaw(byte[] raw) throws JSONException, ScskResultException{
        AlderelCryptoDeviceResponse outobj = new AlderelCryptoDeviceResponse();
        // The request is a JSON string, so the bytes are first turned into text with
        // AlderelSecKit.hex2b64. The signing, envelope and decryption calls all do the same with
        // their byte inputs.
        String b64_raw = AlderelSecKit.hex2b64(raw);
        JSONObject inJsonObj = new JSONObject();
        inJsonObj.put("type",601);
        inJsonObj.put("deviceID",DeviceID);
        inJsonObj.put("pin",Pin);
        inJsonObj.put("prikey",UCMKey);
        inJsonObj.put("raw",b64_raw);
        inJsonObj.put("url",URL);
        String inJson = inJsonObj.toString();
        String outJson = priScskCCi(inJson);
        outobj.code = (new JSONObject(outJson)).getInt("code");
        if(outobj.code !=0){
            ScskErrorCase.scskErrorCode(outobj.code);
            return outobj;
        }
        outobj.data = (new JSONObject(outJson)).getString("data");
        return outobj;
    }

    //RSA签名
    @Override
    public AlderelCryptoDeviceResponse doRSAsignatureWithRaw(byte[] raw, EnumGmAlgorithmID algid) throws JSONException, ScskResultException{
        AlderelCryptoDeviceResponse outobj = new AlderelCryptoDeviceResponse();
        String b64_raw = AlderelSecKit.hex2b64(raw);
        JSONObject inJsonObj = new JSONObject();
        inJsonObj.put("type",607);
        inJsonObj.put("prikey",UCMKey);
        inJsonObj.put("deviceID",DeviceID);
        inJsonObj.put("pin",Pin);
        inJsonObj.put("raw",b64_raw);
        // wrapperType is fixed at 1, the same value the certificate envelope call sends.
        inJsonObj.put("wrapperType",1);
        inJsonObj.put("signMethodID",algid.getValue());
        String inJson = inJsonObj.toString();
        String outJson = priScskCCi(inJson);
        outobj.code = (new JSONObject(outJson)).getInt("code");
        if(outobj.code !=0){
            ScskErrorCase.scskErrorCode(outobj.code);
            return outobj;
        }
        outobj.data = (new JSONObject(outJson)).getString("data");
        return outobj;
    }

    //用证书公钥加密
    @Override
    public AlderelCryptoDeviceResponse encodeEnveloperWithCert(byte[] raw, byte[] cert)throws JSONException, ScskResultException{
        AlderelCryptoDeviceResponse outobj = new AlderelCryptoDeviceResponse();
        String b64_raw = AlderelSecKit.hex2b64(raw);
        String b64_cert = AlderelSecKit.hex2b64(cert);
        JSONObject inJsonObj = new JSONObject();
        // Type 302 sends only the certificate and the data, with no device, PIN or key. It
        // therefore does not depend on setLicenseWithURL or verifyUserPinWithUcmKey having run.
        inJsonObj.put("type",302);
        inJsonObj.put("cert",b64_cert);
        inJsonObj.put("raw",b64_raw);
        inJsonObj.put("wrapperType",1);
        String inJson = inJsonObj.toString();
        String outJson = priScskCCi(inJson);
        outobj.code = (new JSONObject(outJson)).getInt("code");
        if(outobj.code !=0){
            ScskErrorCase.scskErrorCode(outobj.code);
            return outobj;
        }
        outobj.data = (new JSONObject(outJson)).getString("data");
        return outobj;
    }
    //用私钥解密
    @Override
    public AlderelCryptoDeviceResponse decodeEnveloperWithCipher(byte[] cipher, String prikeyInfo)throws JSONException, ScskResultException{
        AlderelCryptoDeviceResponse outobj = new AlderelCryptoDeviceResponse();
        String b64_cipher = AlderelSecKit.hex2b64(cipher);
        JSONObject inJsonObj = new JSONObject();
        inJsonObj.put("type",603);
        inJsonObj.put("deviceID",DeviceID);
        inJsonObj.put("pin",Pin);
        inJsonObj.put("raw",b64_cipher);
        inJsonObj.put("prikey",UCMKey);
        // prikeyInfo is passed through unchanged, alongside the stored key, PIN and URL.
        inJsonObj.put("prikeyinfo",prikeyInfo);
        inJsonObj.put("url",URL);
        String inJson = inJsonObj.toString();
        String outJson = priScskCCi(inJson);
        outobj.code = (new JSONObject(outJson)).getInt("code");
        if(outobj.code !=0){
            ScskErrorCase.scskErrorCode(outobj.code);
            return outobj;
        }
        outobj.data = (new JSONObject(outJson)).getString("data");
        return outobj;
    }
    //设置用户策略
    @Override
    public AlderelCryptoDeviceResponse setPolicy(String policy){
        AlderelCryptoDeviceResponse outobj = new AlderelCryptoDeviceResponse();
        return outobj;
    }

    /**
     * These two helpers are the only link to ScskSoftEngine. Every cci request in this class goes
     * through priScskCCi.
     */
    private int priGetSDKVesion() { return ScskSoftEngine.SDK_VERSION; }
    private String priScskCCi(String inJson) { return ScskSoftEngine.cci(inJson); }
}
