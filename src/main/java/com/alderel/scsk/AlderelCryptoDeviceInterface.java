package com.alderel.scsk;

import org.json.JSONException;

/**
 * Every operation returns a response carrying a native result code and, on success, a data string;
 * most declare ScskResultException for non-zero codes raised by the implementation.
 */
public interface AlderelCryptoDeviceInterface {
    AlderelCryptoDeviceResponse genUCMkeyPairWithPin(String pin) throws JSONException, ScskResultException;

    AlderelCryptoDeviceResponse genSM2csrWithDN(String dn) throws JSONException, ScskResultException;

    AlderelCryptoDeviceResponse genRSAcsrWithDN(String dn,EnumGmAlgorithmID  algorithmID) throws JSONException, ScskResultException;


    AlderelCryptoDeviceResponse genRSAkeyPairWithPin(String pin) throws JSONException, ScskResultException;

    AlderelCryptoDeviceResponse decodeEnveloperWithCipher(byte[] envelopData,String pin) throws JSONException, ScskResultException;

    AlderelCryptoDeviceResponse encodeEnveloperWithCert(byte[] cert,byte[] plainMessage) throws JSONException, ScskResultException;

    AlderelCryptoDeviceResponse doRSAsignatureWithRaw(byte[] digest,EnumGmAlgorithmID shaAlg) throws JSONException, ScskResultException;

    AlderelCryptoDeviceResponse doSM2signatureWithRaw(byte[] digest) throws JSONException, ScskResultException;

    AlderelCryptoDeviceResponse changeUserPinWithUcmKey(String oldPin,String  newPin,String url) throws JSONException, ScskResultException;

    AlderelCryptoDeviceResponse setLicenseWithURL(String licenseType, String deviceID) throws JSONException, ScskResultException;

    AlderelCryptoDeviceResponse verifyUserPinWithUcmKey(String pin, String url) throws JSONException, ScskResultException;

    /**
     * Unlike the other operations, this one declares no checked exceptions, so an implementation
     * must report failure through the response code.
     */
    AlderelCryptoDeviceResponse setPolicy(String url);
}
