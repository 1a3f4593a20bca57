/*
 * Declares the operations of a crypto device: key pair and CSR generation with a PIN or DN,
 * envelope encoding and decoding, RSA and SM2 signing, user PIN change and verification, licensing
 * and policy setting. Every method returns an AlderelCryptoDeviceResponse holding a code and a
 * data string.
 */
package com.alderel.scsk;

import org.json.JSONException;

public interface AlderelCryptoDeviceInterface {
    AlderelCryptoDeviceResponse genUCMkeyPairWithPin(String pin) throws JSONException, ScskResultException;

    AlderelCryptoDeviceResponse genSM2csrWithDN(String dn) throws JSONException, ScskResultException;

    AlderelCryptoDeviceResponse genRSAcsrWithDN(String dn,EnumGmAlgorithmID  algorithmID) throws JSONException, ScskResultException;


    AlderelCryptoDeviceResponse genRSAkeyPairWithPin(String pin) throws JSONException, ScskResultException;

    AlderelCryptoDeviceResponse decodeEnveloperWithCipher(byte[] cipher,String prikeyInfo) throws JSONException, ScskResultException;

    AlderelCryptoDeviceResponse encodeEnveloperWithCert(byte[] raw,byte[] cert) throws JSONException, ScskResultException;

    AlderelCryptoDeviceResponse doRSAsignatureWithRaw(byte[] raw,EnumGmAlgorithmID shaAlg) throws JSONException, ScskResultException;

    AlderelCryptoDeviceResponse doSM2signatureWithRaw(byte[] raw) throws JSONException, ScskResultException;

    AlderelCryptoDeviceResponse changeUserPinWithUcmKey(String ucmKeyB64,String oldPin,String  newPin) throws JSONException, ScskResultException;

    AlderelCryptoDeviceResponse setLicenseWithURL(String licenseType, String deviceID) throws JSONException, ScskResultException;

    AlderelCryptoDeviceResponse verifyUserPinWithUcmKey(String ucmKeyB64, String userPin) throws JSONException, ScskResultException;

    /**
     * Unlike every other method here, setPolicy declares no checked exceptions, so an
     * implementation cannot throw JSONException or ScskResultException from it.
     */
    AlderelCryptoDeviceResponse setPolicy(String policy);
}
