/*
 * Wraps a device-bound crypto SDK for signing, PIN checks and changes, key-pair and
 * certificate-request generation, digests, certificate parsing and verification, and envelope
 * encryption and decryption, plus a local AES string cipher. Each method that needs a device
 * object builds a fresh one, picks the release or test engine URL from a stored flag, and licenses
 * it with a JSON body holding the device ID before any key operation. Key-based calls then unlock
 * a stored key blob with the PIN. generateP10 writes the key blob and PIN under names suffixed
 * with the container ID, and signRawData and decodeEnveloper read the blob back by that same
 * suffix, so generation has to come first for a container. Several methods return a two-entry
 * String array: "0" plus the payload on success, "-1" plus a message on failure.
 */
package com.alderel.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.alderel.scsk.EnumCertDetailNo;
import com.alderel.scsk.EnumCertVerifyMode;
import com.alderel.scsk.EnumGmAlgorithmID;
import com.alderel.scsk.ScskResultException;
import com.alderel.scsk.AlderelCryptoDevice;
import com.alderel.scsk.AlderelCryptoDeviceGenKeyPairResponse;
import com.alderel.scsk.AlderelCryptoDeviceResponse;
import com.alderel.scsk.AlderelSecKit;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;

public class SafeEngineUtil {
    /**
     * Engine URL used for licensing when the stored release flag reads false; the field below is
     * used when it reads true.
     */
    private static String SAFE_ENGINE_URL_TEST = "http://engine-test.example/ucm/v4/";
    private static String SAFE_ENGINE_URL_RELEASE = "https://engine.example/s1/011/v4/";
    /**
     * 原文签名
     */
    public static String[] signRawData(Context context, String strRaw, String strPin, String containerId, String algorithmType, boolean isBase64) {
        // The release flag decides which engine URL licenses the device object for this call.
        boolean isRelease = SpUtil.getInstance(context).getBoolean_true(CommonValue.SP_KEY_IS_RELEASE);
        String urlService = isRelease ? SAFE_ENGINE_URL_RELEASE : SAFE_ENGINE_URL_TEST;

        String[] resultList = new String[2];
        byte[] byteMsg;
        try {
            // When isBase64 is true, strRaw is Base64 text without line wraps and is decoded to
            // the raw bytes to sign. Otherwise its UTF-8 bytes are signed. Only the UTF-8 branch
            // can raise the caught encoding exception.
            if (isBase64) {
                byteMsg = Base64.decode(strRaw, Base64.NO_WRAP);
            } else {
                byteMsg = strRaw.getBytes("UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            resultList[0] = "-1";
            resultList[1] = e.getMessage();
            return resultList;
        }

        String strSign = "", ucmKey = "";
        String deviceID = CommonUtil.getDeviceId(context);
        AlderelCryptoDevice m_alderelSecKit = new AlderelCryptoDevice();
        try {
            // Reads the encrypted key blob stored by generateP10 under the private-key prefix plus
            // containerId. An empty result means no key exists for this container, and the method
            // returns "-1" before contacting the engine.
            ucmKey = SpUtil.getInstance(context).getStringWithDecrypt(CommonValue.SP_KEY_PRIVATE_KEY + containerId);
            if (TextUtils.isEmpty(ucmKey)){
                resultList[0] = "-1";
                resultList[1] = "无对应私钥";
                return resultList;
            }
            try {
                // Licensing has its own catch so that its SDK message is returned. Any
                // ScskResultException from the PIN check below is reported with a fixed wrong-PIN
                // message instead of the SDK text.
                m_alderelSecKit.setLicenseWithURL(urlService, "{\"deviceID\":\"" + deviceID + "\"}");
            } catch (ScskResultException ex) {
                resultList[0] = "-1";
                resultList[1] = ex.getMessage();
                return resultList;
            }
            // Unlocks the stored key with the PIN on this device object, so the signing call that
            // follows runs with that key.
            m_alderelSecKit.verifyUserPinWithUcmKey(ucmKey, strPin);
        } catch (ScskResultException ex) {
            resultList[0] = "-1";
            resultList[1] = "密码错误";
            return resultList;
        } catch (JSONException ex) {
            resultList[0] = "-1";
            resultList[1] = ex.getMessage();
            return resultList;
        }

        // An algorithmType of "1" signs with RSA over a SHA-256 digest. Any other non-null value,
        // including "", signs with SM2.
        if (algorithmType.equals("1")) {
            AlderelCryptoDeviceResponse response;
            try {
                response = m_alderelSecKit.doRSAsignatureWithRaw(byteMsg, EnumGmAlgorithmID.SHA256);
            } catch (ScskResultException ex) {
                resultList[0] = "-1";
                resultList[1] = ex.getMessage();
                return resultList;
            } catch (JSONException ex) {
                resultList[0] = "-1";
                resultList[1] = ex.getMessage();
                return resultList;
            }
            // Only a zero response code fills the result. With a non-zero code, neither entry is
            // set and the array holds two nulls.
            if (response.code == 0) {
                strSign = response.data;
                resultList[0] = "0";
                resultList[1] = strSign;
            }
        } else {
            AlderelCryptoDeviceResponse response;
            try {
                response = m_alderelSecKit.doSM2signatureWithRaw(byteMsg);
            } catch (ScskResultException ex) {
                resultList[0] = "-1";
                resultList[1] = ex.getMessage();
                return resultList;
            } catch (JSONException ex) {
                resultList[0] = "-1";
                resultList[1] = ex.getMessage();
                return resultList;
            }
            if (response.code == 0) {
                strSign = response.data;
                resultList[0] = "0";
                resultList[1] = strSign;
            }
        }
        return resultList;
    }

    /**
     * 校验pin
     */
    public static boolean verifyPin(Context context, String key, String pin) throws ScskResultException{
        // Uses the same endpoint selection as the other device-based methods, and licenses a new
        // device object for each call.
        boolean isRelease = SpUtil.getInstance(context).getBoolean_true(CommonValue.SP_KEY_IS_RELEASE);
        String urlService = isRelease ? SAFE_ENGINE_URL_RELEASE : SAFE_ENGINE_URL_TEST;

        String deviceID = CommonUtil.getDeviceId(context);
        AlderelCryptoDevice m_alderelSecKit = new AlderelCryptoDevice();
        AlderelCryptoDeviceResponse response;
        try {
            m_alderelSecKit.setLicenseWithURL(urlService, "{\"deviceID\":\"" + deviceID + "\"}");
            // Returns true only when the SDK code is 0. A JSONException gives false, while a
            // ScskResultException from licensing or the PIN check reaches the caller.
            response = m_alderelSecKit.verifyUserPinWithUcmKey(key, pin);
            return response.code == 0;
        } catch (JSONException ex) {
            return false;
        }
    }

    /**
     * 修改pin
     */
    public static String[] changePin(Context context, String key, String oldPin, String newPin) throws ScskResultException{
        String ucmKey = "";
        String deviceID = CommonUtil.getDeviceId(context);
        AlderelCryptoDevice m_alderelSecKit = new AlderelCryptoDevice();
        AlderelCryptoDeviceResponse response;
        String[] resultList = new String[2];
        try {
            boolean isRelease = SpUtil.getInstance(context).getBoolean_true(CommonValue.SP_KEY_IS_RELEASE);
            String urlService = isRelease ? SAFE_ENGINE_URL_RELEASE : SAFE_ENGINE_URL_TEST;
            m_alderelSecKit.setLicenseWithURL(urlService, "{\"deviceID\":\"" + deviceID + "\"}");
            // On success the SDK returns the key blob re-protected with newPin in data, and it is
            // handed back in slot 1. This method does not write it to preferences.
            response = m_alderelSecKit.changeUserPinWithUcmKey(key, oldPin, newPin);
            if (response.code == 0) {
                ucmKey = response.data;
                resultList[0] = "0";
                resultList[1] = ucmKey;
            }
        } catch (Exception ex) {
            resultList[0] = "-1";
            resultList[1] = ex.getMessage();
        }
        return resultList;
    }

    /**
     * 计算摘要
     */
    public static String getSHADigest(String orgData, String algid) throws ScskResultException {
        EnumGmAlgorithmID enumGmAlgorithmID;
        // algid "1" selects SM3 and "2" selects SHA-1. Any other value, and null or ""
        // (TextUtils.isEmpty covers both), falls back to SHA-256.
        if(!TextUtils.isEmpty(algid)){
            if (algid.equals("1")){
                enumGmAlgorithmID = EnumGmAlgorithmID.SM3;
            }else if (algid.equals("2")) {
                enumGmAlgorithmID = EnumGmAlgorithmID.SHA1;
            }else {
                enumGmAlgorithmID = EnumGmAlgorithmID.SHA256;
            }
        }else{
            enumGmAlgorithmID = EnumGmAlgorithmID.SHA256;
        }
        String dataHash = "";
        byte[] dataHashBytes;
        try{
            // orgData is converted with the platform default charset, which is UTF-8 on Android.
            dataHashBytes = AlderelSecKit.digestWithRawData(orgData.getBytes(), enumGmAlgorithmID);
            // The digest is returned as Base64 without line wraps. A null digest or a
            // JSONException leaves the result as "".
            if (dataHashBytes != null)
            {
                dataHash = Base64.encodeToString(dataHashBytes,Base64.NO_WRAP);
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return dataHash;
    }

    /**
     * 生成p10
     */
    public static String[] generateP10(Context context, String strPin, String commonName, String algorithmType) throws ScskResultException{
        String pk10 = "", ucmKey = "";
        String containId = "";
        String deviceID = CommonUtil.getDeviceId(context);
        AlderelCryptoDevice m_alderelSecKit = new AlderelCryptoDevice();
        try {
            boolean isRelease = SpUtil.getInstance(context).getBoolean_true(CommonValue.SP_KEY_IS_RELEASE);
            String urlService = isRelease ? SAFE_ENGINE_URL_RELEASE : SAFE_ENGINE_URL_TEST;
            try {
                // A licensing failure returns {"", message}. Success puts the container ID in the
                // first entry, so an empty first entry marks failure.
                m_alderelSecKit.setLicenseWithURL(urlService, "{\"deviceID\":\"" + deviceID + "\"}");
            } catch (ScskResultException e) {
                return new String[]{"", e.getMessage()};
            }

            String DN;
            // "1" creates an RSA key pair and a CSR signed with SHA-256. Any other non-null value
            // uses genUCMkeyPairWithPin and an SM2 CSR.
            if (algorithmType.equals("1")) {
                AlderelCryptoDeviceGenKeyPairResponse response;
                try {
                    response = m_alderelSecKit.genRSAkeyPairWithPin(strPin);
                } catch (ScskResultException e) {
                    return new String[]{"", e.getMessage()};
                }
                if (response.code == 0) {
                    // data carries the protected key blob and containerID names it. Both are
                    // persisted at the end of the method.
                    ucmKey = response.data;
                    containId = response.containerID;

                    // Builds the subject in slash-separated form with the country fixed to CN. For
                    // example, commonName "test" gives "/C=CN/CN=test".
                    DN = "/C=CN/CN=" + commonName;//subject

                    try {
                        // Unlocks the newly generated key with the same PIN, so the CSR that
                        // follows is produced over that key.
                        m_alderelSecKit.verifyUserPinWithUcmKey(ucmKey, strPin);
                    } catch (ScskResultException ex) {
                        return new String[]{"", ex.getMessage()};
                    }

                    AlderelCryptoDeviceResponse csrResponse;
                    try {
                        csrResponse = m_alderelSecKit.genRSAcsrWithDN(DN, EnumGmAlgorithmID.SHA256);
                    } catch (ScskResultException ex) {
                        return new String[]{"", ex.getMessage()};
                    }
                    // A non-zero CSR code leaves pk10 as "". The container ID is still returned
                    // alongside it.
                    if (csrResponse.code == 0) {
                        pk10 = csrResponse.data;
                    }
                }
            } else {
                AlderelCryptoDeviceGenKeyPairResponse response;
                try {
                    response = m_alderelSecKit.genUCMkeyPairWithPin(strPin);
                } catch (ScskResultException ex) {
                    return new String[]{"", ex.getMessage()};
                }
                if (response.code == 0) {
                    ucmKey = response.data;
                    containId = response.containerID;

                    DN = "/C=CN/CN=" + commonName;//subject

                    try {
                        // In the SM2 branch, the PIN check and the CSR call share one try block. A
                        // failure in either returns {"", message}.
                        m_alderelSecKit.verifyUserPinWithUcmKey(ucmKey, strPin);
                        AlderelCryptoDeviceResponse csrResponse = m_alderelSecKit.genSM2csrWithDN(DN);
                        if (csrResponse.code == 0) {
                            pk10 = csrResponse.data;
                        }
                    } catch (ScskResultException ex) {
                        return new String[]{"", ex.getMessage()};
                    } catch (JSONException ex) {
                        return new String[]{"", ex.getMessage()};
                    }
                }

            }

            // Saves the key blob and the PIN through SpUtil's encrypting setter, under the
            // private-key and PIN prefixes plus the container ID. signRawData and decodeEnveloper
            // look the key up by that same name.
            SpUtil.getInstance(context).setStringWithEncrypt(CommonValue.SP_KEY_PRIVATE_KEY + containId, ucmKey);
            SpUtil.getInstance(context).setStringWithEncrypt(CommonValue.SP_KEY_PIN + containId, strPin);
        } catch (JSONException ex) {
            return new String[]{"", ex.getMessage()};
        }
        // On success the result is {containerId, CSR text}. Callers tell success from failure by
        // whether the first entry is empty.
        return new String[]{containId, pk10};
    }

    /**
     * 获取证书的详细信息
     */
    public static String getCertDetail(String mCert, String strNo) throws ScskResultException {

        // The certificate arrives as Base64 text without line wraps and is decoded before the
        // field lookup.
        byte[] bCert = Base64.decode(mCert, Base64.NO_WRAP);
        EnumCertDetailNo no;
        // Codes "1" to "19" each map to one certificate field. Any other code returns a fixed
        // not-found message without reading the certificate.
        switch (strNo) {
            case "1":
                no = EnumCertDetailNo.EnumCertDetailNoVERSION;//证书版本
                break;
            case "2":
                no = EnumCertDetailNo.EnumCertDetailNoSN;//证书序列号
                break;
            case "3":
                no = EnumCertDetailNo.EnumCertDetailNoSignAlgo;//证书签名算法OID
                break;
            case "4":
                no = EnumCertDetailNo.EnumCertDetailNoIssuerC;//证书发布本者C(国家)字段
                break;
            case "5":
                no = EnumCertDetailNo.EnumCertDetailNoIssuerO;//证书发布本者O(组织)字段
                break;
            case "6":
                no = EnumCertDetailNo.EnumCertDetailNoIssuerOU;//证书发布本者OU(组织单位)字段
                break;
            case "7":
                no = EnumCertDetailNo.EnumCertDetailNoIssuerST;//证书发布本者ST(省区)字段
                break;
            case "8":
                no = EnumCertDetailNo.EnumCertDetailNoIssuerCN;//证书发布本者CN(域名)字段
                break;
            case "9":
                no = EnumCertDetailNo.EnumCertDetailNoIssuerL;  //证书发布本者L(城市,地区)字段
                break;
            case "10":
                no = EnumCertDetailNo.EnumCertDetailNoIssuerE;//证书发布本者E(电子邮件)字段
                break;
            case "11":
                no = EnumCertDetailNo.EnumCertDetailNoNotBefore;//证书的起始生效时间
                break;
            case "12":
                no = EnumCertDetailNo.EnumCertDetailNoNotAfter;//证书的截至生效时间
                break;
            case "13":
                no = EnumCertDetailNo.EnumCertDetailNoSubjectC;//证书持有者C(国家)字段
                break;
            case "14":
                no = EnumCertDetailNo.EnumCertDetailNoSubjectO;//证书持有者O(组织)字段
                break;
            case "15":
                no = EnumCertDetailNo.EnumCertDetailNoSubjectOU;//证书持有者OU(组织单位)字段
                break;
            case "16":
                no = EnumCertDetailNo.EnumCertDetailNoSubjectST;//证书持有者ST(省区)字段
                break;
            case "17":
                no = EnumCertDetailNo.EnumCertDetailNoSubjectCN;//证书持有者CN(域名)字段
                break;
            case "18":
                no = EnumCertDetailNo.EnumCertDetailNoSubjectL;  //证书持有者者L(城市,地区)字段
                break;
            case "19":
                no = EnumCertDetailNo.EnumCertDetailNoSubjectE;//证书持有者E(电子邮件)字段
                break;
            default:
                return "未找到此项";
        }

        try {
            if (strNo.equals("1")) {
                byte[] byteList = AlderelSecKit.certDetailWithCert(bCert, no);
                // The version is returned as a byte that this code treats as zero-based, keeping
                // the low four bits after adding one. For example, byte 2 gives (2 + 1) & 0x0f =
                // 3, which is returned as "V3".
                int versionNumber = ((byteList[0] + 1) & 0x0f);
                return "V" + versionNumber;
            } else {
                // Every other field's bytes are turned into a String with the default charset.
                return (new String(AlderelSecKit.certDetailWithCert(bCert, no)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // On a JSONException, the exception's text is returned in place of a field value.
            return e.toString();
        }
    }


    /**
     * 获取证书扩展字段
     */
    public static String getCertExtension(String mCert, String oid) throws ScskResultException {

        byte[] bCert = Base64.decode(mCert, Base64.NO_WRAP);
        String text = "";
        try {
            // Looks up the extension by its OID string and decodes the bytes with the default
            // charset. A JSONException leaves the result as "".
            text = new String(AlderelSecKit.certExtensionByOidWithCert(bCert, oid));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return text;
    }


    /**
     * 校验证书
     * @param mode  0：不验证，1：验证CRL，2：验证OCSP
     * 该接口返回验证证书时对应的错误码。 0为操作成功
     */
    public static int verifyCert(String certB64, String certChainb64, String mode) throws ScskResultException{
        EnumCertVerifyMode enumCertVerifyMode;
        // mode "0" skips revocation checks and "1" checks against a CRL. Any other value, and null
        // or "", checks through OCSP.
        if (!TextUtils.isEmpty(mode)){
            if (mode.equals("0")) {
                enumCertVerifyMode = EnumCertVerifyMode.Normal;
            }else if (mode.equals("1")) {
                enumCertVerifyMode = EnumCertVerifyMode.WithCrl;
            }else {
                enumCertVerifyMode = EnumCertVerifyMode.WithOcsp;
            }
        }else{
            enumCertVerifyMode = EnumCertVerifyMode.WithOcsp;
        }

        byte[] cert = Base64.decode(certB64, Base64.NO_WRAP);
        byte[] certChain = Base64.decode(certChainb64, Base64.NO_WRAP);
        // The SDK call takes the chain first and the certificate second. Both are decoded from
        // Base64 without line wraps.
        return AlderelSecKit.verifyCertificateWithCertChain(certChain, cert, enumCertVerifyMode);
    }


    /**
     * 验签
     */
    public static String[] verifySign(String mCert, String strRaw, String signature, String algId, String isBase64){

        // The certificate and the signature are both Base64 without line wraps.
        byte[] bCert = Base64.decode(mCert, Base64.NO_WRAP);
        byte[] bSignature = Base64.decode(signature, Base64.NO_WRAP);

        //原文
        byte[] byteMsg = new byte[0];
        String[] resultList = new String[2];
        try {
            // Here isBase64 is a String. Only "1" means strRaw is Base64, and the constant-first
            // equals treats null as not Base64. Otherwise the UTF-8 bytes are verified.
            if ("1".equals(isBase64)) {
                byteMsg = Base64.decode(strRaw, Base64.NO_WRAP);//Raw
            } else {
                byteMsg = strRaw.getBytes("UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }


        // 校验签名
        try {
            // algId is parsed as a decimal int and passed straight to the SDK. A non-numeric value
            // throws NumberFormatException, which this method does not catch. Success is signalled
            // only by the call returning without a ScskResultException.
            AlderelSecKit.verifySignWithCert(bCert, byteMsg, bSignature, Integer.parseInt(algId));
            resultList[0] = "0";
            resultList[1] = "成功";
        } catch (ScskResultException e) {
            e.printStackTrace();
            resultList[0] = "-1";
            resultList[1] = e.getMessage();
        }
        return resultList;
    }


    /**
     * 数据加密
     */
    public static String[] encodeEnveloper(Context context, String enCert, String plain){
        String deviceID = CommonUtil.getDeviceId(context);
        AlderelCryptoDevice m_alderelSecKit = new AlderelCryptoDevice();
        String[] resultList = new String[2];
        try {
            boolean isRelease = SpUtil.getInstance(context).getBoolean_true(CommonValue.SP_KEY_IS_RELEASE);
            String urlService = isRelease ? SAFE_ENGINE_URL_RELEASE : SAFE_ENGINE_URL_TEST;
            // Encryption needs a licensed device object but no PIN check, because only the
            // recipient certificate is used.
            m_alderelSecKit.setLicenseWithURL(urlService, "{\"deviceID\":\"" + deviceID + "\"}");
            byte[] cert = Base64.decode(enCert, Base64.NO_WRAP);
            // The plaintext is encrypted as UTF-8 bytes to the Base64-decoded certificate, and the
            // SDK's data string is returned as is.
            AlderelCryptoDeviceResponse response = m_alderelSecKit.encodeEnveloperWithCert(plain.getBytes("utf-8"), cert);
            // With a non-zero code, both entries stay null.
            if (response.code == 0) {
                String strEncryptDate = response.data;
                resultList[0] = "0";
                resultList[1] = strEncryptDate;
            }
        } catch (JSONException ex) {
            resultList[0] = "-1";
            resultList[1] = ex.getMessage();
        }catch (ScskResultException ex) {
            resultList[0] = "-1";
            resultList[1] = ex.getMessage();
        }catch (UnsupportedEncodingException ex) {
            resultList[0] = "-1";
            resultList[1] = ex.getMessage();
        }
        return resultList;
    }


    /**
     * The bytes of this string, in the default charset, become the AES key in getSecretKeySpec.
     * Their count must be a valid AES key length of 16, 24 or 32.
     */
    private static final String AES_PRIVITE_KEY = "YOUR_AES_KEY_16B";   //密钥
    /**
     * ECB mode uses no IV, so init takes only the key. PKCS5 padding pads the input to whole
     * 16-byte blocks.
     */
    private static final String AES_ALGORITHMS_CA = "AES/ECB/PKCS5Padding";
    /**
     * 数据解密
     */
    public static String[] decodeEnveloper(Context context, String cipher, String containerId, String strPin){
        String deviceID = CommonUtil.getDeviceId(context);
        AlderelCryptoDevice m_alderelSecKit = new AlderelCryptoDevice();
        // The signing key blob is read only to check the PIN. If it is empty, the method returns
        // "-1" before licensing.
        String ucmKey = SpUtil.getInstance(context).getStringWithDecrypt(CommonValue.SP_KEY_PRIVATE_KEY + containerId);
        String[] resultList = new String[2];
        if (TextUtils.isEmpty(ucmKey)){
            resultList[0] = "-1";
            resultList[1] = "无对应密钥";
            return resultList;
        }

        try {
            boolean isRelease = SpUtil.getInstance(context).getBoolean_true(CommonValue.SP_KEY_IS_RELEASE);
            String urlService = isRelease ? SAFE_ENGINE_URL_RELEASE : SAFE_ENGINE_URL_TEST;
            m_alderelSecKit.setLicenseWithURL(urlService, "{\"deviceID\":\"" + deviceID + "\"}");
            // A PIN failure raises ScskResultException, which is caught below and returned with
            // the SDK's message.
            m_alderelSecKit.verifyUserPinWithUcmKey(ucmKey, strPin);

            byte[] cipherByte = Base64.decode(cipher, Base64.NO_WRAP);
            // Decryption uses a separate key stored under the encrypt-key prefix plus containerId.
            // Nothing in this class writes that entry.
            String enPrikey = SpUtil.getInstance(context).getStringWithDecrypt(CommonValue.SP_KEY_ENCRYPT_KEY + containerId);
            if (TextUtils.isEmpty(enPrikey)){
                resultList[0] = "-1";
                resultList[1] = "无对应加密密钥";
                return resultList;
            }

            AlderelCryptoDeviceResponse response = m_alderelSecKit.decodeEnveloperWithCipher(cipherByte, enPrikey);
            // With a non-zero code, the method returns early and both entries stay null.
            if (response.code != 0) {
                return resultList;
            }
            String strDecryptData = response.data;
            try {
                // The SDK's data is Base64 of the plaintext and is turned into a String with the
                // default charset. Malformed Base64 is caught here and returned as "-1".
                strDecryptData = new String(Base64.decode(strDecryptData, Base64.NO_WRAP));
                resultList[0] = "0";
                resultList[1] = strDecryptData;
            } catch (Exception ex) {
                resultList[0] = "-1";
                resultList[1] = ex.getMessage();
            }
        }catch (JSONException ex) {
            resultList[0] = "-1";
            resultList[1] = ex.getMessage();
        } catch (ScskResultException e) {
            resultList[0] = "-1";
            resultList[1] = e.getMessage();
        }
        return resultList;
    }


    /**
     * ************* AES 加密/解密 ******************
     */

    /**
     * AES加密
     */
    public static String encryptAES(String raw) {
        Cipher cipher = null;
        try {
            // getCipher creates a new Cipher on every call. A Cipher holds mode state and is not
            // thread-safe, so the static methods do not share one.
            cipher = getCipher();
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] byteContent = new byte[0];
        try {
            // The input is encrypted as UTF-8 bytes, and decryptAES reverses this with UTF-8.
            byteContent = raw.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        //初始化为加密模式的密码器
        try {
            // The key always comes from the fixed constant, so any string this encrypts can be
            // reversed by decryptAES in the same app.
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKeySpec());
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        //加密
        byte[] result = new byte[0];
        try {
            result = cipher.doFinal(byteContent);
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        // The ciphertext is returned as Base64 without wraps. For example, a 5-byte input pads to
        // one 16-byte block, which encodes to 24 characters.
        return Base64.encodeToString(result, Base64.NO_WRAP); //   加密
    }


    /**
     * AES解密
     */
    public static String decryptAES(String secret) {
        // A null or empty input returns "" without building a cipher.
        if (TextUtils.isEmpty(secret)) {
            return "";
        }
        Cipher cipher = null;
        try {
            cipher = getCipher();
        } catch (Exception e) {
            e.printStackTrace();
        }
        //初始化为解密模式的密码器
        try {
            cipher.init(Cipher.DECRYPT_MODE, getSecretKeySpec());
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        //解密
        byte[] result = new byte[0];
        try {
            // Reverses encryptAES by Base64-decoding first and then decrypting. A padding or
            // block-size error leaves result empty, so "" is returned.
            result = cipher.doFinal(Base64.decode(secret, Base64.NO_WRAP));
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        }
        try {
            // Decodes the plaintext bytes as UTF-8, matching the encoding used in encryptAES.
            return new String(result, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * AES密钥
     */
    private static SecretKeySpec getSecretKeySpec() {
        // Builds a new key spec from the constant on each call, with the key bytes in the default
        // charset.
        return new SecretKeySpec(AES_PRIVITE_KEY.getBytes(), "AES");
    }


    /**
     * 密码器
     */
    private static Cipher getCipher() throws Exception {
        // The transformation string fixes the algorithm, mode and padding, so encryptAES and
        // decryptAES agree as long as both go through here.
        return Cipher.getInstance(AES_ALGORITHMS_CA);
    }

}
