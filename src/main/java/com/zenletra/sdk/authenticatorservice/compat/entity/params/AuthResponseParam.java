/*
 * Assembles a signed authentication response. It takes the token and challenge from the request
 * and adds the device id, the auth version, the current auth type and info, and a fixed security
 * level. These are packed as children of a signed-data TLV, and that TLV's value is signed with
 * the user key for the token. Finally the signed data, the signature and the algorithm are wrapped
 * in an auth-response TLV. The constructor captures all inputs; genResponseEncode then runs the
 * build, sign and wrap steps in a fixed order.
 */
package com.zenletra.sdk.authenticatorservice.compat.entity.params;

import android.content.Context;

import com.zenletra.sdk.authenticatorservice.compat.constants.SecureLevel;
import com.zenletra.sdk.authenticatorservice.compat.constants.SignAlgType;
import com.zenletra.sdk.authenticatorservice.compat.constants.TagType;
import com.zenletra.sdk.authenticatorservice.compat.entity.tlv.ifaa.TLV;
import com.zenletra.sdk.authenticatorservice.compat.exception.AuthenticatorException;
import com.zenletra.sdk.authenticatorservice.compat.exception.AuthenticatorException.AuthError;
import com.zenletra.sdk.authenticatorservice.compat.manager.AuthInfoManager;
import com.zenletra.sdk.authenticatorservice.compat.manager.DeviceManager;
import com.zenletra.sdk.authenticatorservice.compat.manager.UserManager;
import com.zenletra.sdk.util.DataUtils;
import com.zenletra.sdk.util.HashUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

public class AuthResponseParam {
    private byte[] userToken;
    private byte[] challenge;
    private byte[] deviceId;
    private byte[] authVersion;
    private byte[] regType;
    private byte[] authInfo;
    private byte[] level;
    private AuthRequestParam authRequestParam;
    private byte[] sign;
    private byte[] signAlgorithm;

    public AuthResponseParam(Context context, AuthRequestParam authRequestParam) throws AuthenticatorException {
        this.authRequestParam=authRequestParam;

        // The challenge must be set before calAuthInfo runs below, because that method hashes it
        // for some auth types.
        this.userToken = authRequestParam.getToken();
        this.challenge = authRequestParam.getChallenge();

        this.deviceId = DeviceManager.getDeviceId(context);
        this.authVersion = AuthInfoManager.getInstance().getAuthVersion();
        // The auth type and the level are stored as little-endian int bytes, so they can go
        // straight into TLV values.
        this.regType = DataUtils.intToLittleEndian(AuthInfoManager.getInstance().getCurrentAuthType());
        this.authInfo = calAuthInfo();
        this.level = DataUtils.intToLittleEndian(SecureLevel.IFAA_SECURE_LEVEL.SECURITY_LEVEL_KEYSTORE_PER_DEVICE.getValue());
    }

    private byte[] calAuthInfo() throws AuthenticatorException {
        // 对这两种认证类型，认证信息与挑战值一起做哈希；其余类型直接返回
        int authType = AuthInfoManager.getInstance().getCurrentAuthType();
        byte[] curAuthInfo = AuthInfoManager.getInstance().getCurrentAuthInfo();
        // For these two auth type values, the info is replaced by a 32-byte SHA-256 digest of the
        // challenge followed by the info. For any other type, the info is returned unchanged.
        if(authType==Integer.MIN_VALUE || authType==1073741824){
            // sha256(challenge+AuthInfo)
            ByteBuffer byteBuffer = ByteBuffer.allocate(challenge.length+curAuthInfo.length);
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

            byteBuffer.put(challenge);
            byteBuffer.put(curAuthInfo);
            try{
                return HashUtils.digest(HashUtils.HashAlgorithm.SHA256.getAlgorithm(), byteBuffer.array());
            }catch(NoSuchAlgorithmException e){
                e.printStackTrace();
                throw new AuthenticatorException(e);
            }
        }

        return curAuthInfo;
    }

    public byte[] genResponseEncode() throws AuthenticatorException {
        TLV signDataTlv = genSignDataTlv();

        // Signing must happen before genSignAlgTlv and genSignTlv, because they read the sign and
        // signAlgorithm fields that this call sets. The signed input is the signed-data TLV's
        // encodeValue output.
        doSignature(signDataTlv.encodeValue());

        TLV signAlgTlv = genSignAlgTlv();
        TLV signTlv = genSignTlv();
        TLV regResTlv = genAuthResTlv(signDataTlv, signAlgTlv, signTlv);

        return regResTlv.encode();
    }

    private void doSignature(byte[] srcData) throws AuthenticatorException {
        // sign the signed data with the user key
        if(!UserManager.isKeyEntry(this.userToken)){
            throw new AuthenticatorException(AuthError.USER_KEY_NOT_FOUND, "User key not initialized");
        }

        try {
            String keyAlg = UserManager.getKeyAlgorithm(this.userToken);
            // As in IFAAPubkey, EC is checked before RSA by substring match on the key's algorithm
            // name.
            if(keyAlg.contains("EC")){
                signAlgorithm = DataUtils.intToLittleEndian(SignAlgType.SIGN_ALG_ECDSA_SHA256_RAW.getValue());
            }else if(keyAlg.contains("RSA")){
                signAlgorithm = DataUtils.intToLittleEndian(SignAlgType.SIGN_ALG_RSA_SHA256_RAW.getValue());
            }

            sign = UserManager.sign(keyAlg, this.userToken, srcData);
        } catch(Exception e){
            throw new AuthenticatorException(AuthError.USER_KEY_SIGN_ERROR, e);
        }
    }

    private TLV genSignDataTlv() {
        // Children are added in a fixed order: version, token, challenge, device id, auth type,
        // auth info, level. This order carries into the encoded bytes that are signed.
        List<TLV> signedDataTlvChild = new ArrayList<>(10);

        TLV tempTLV = new TLV(TagType.TAG_AUTH_VERSION.getValue());
        tempTLV.setValue(this.authVersion);
        signedDataTlvChild.add(tempTLV);

        tempTLV = new TLV(TagType.TAG_TOKEN.getValue());
        tempTLV.setValue(this.userToken);
        signedDataTlvChild.add(tempTLV);

        tempTLV = new TLV(TagType.TAG_CHALLENGE.getValue());
        tempTLV.setValue(this.challenge);
        signedDataTlvChild.add(tempTLV);

        tempTLV = new TLV(TagType.TAG_DEVICE_ID.getValue());
        tempTLV.setValue(this.deviceId);
        signedDataTlvChild.add(tempTLV);

        tempTLV = new TLV(TagType.TAG_AUTH_TYPE.getValue());
        tempTLV.setValue(this.regType);
        signedDataTlvChild.add(tempTLV);

        tempTLV = new TLV(TagType.TAG_AUTHINFO.getValue());
        tempTLV.setValue(this.authInfo);
        signedDataTlvChild.add(tempTLV);

        tempTLV = new TLV(TagType.TAG_LEVEL.getValue());
        tempTLV.setValue(this.level);
        signedDataTlvChild.add(tempTLV);

        TLV signedDataTlv = new TLV(TagType.TAG_SIGNED_DATA.getValue());
        signedDataTlv.setChildren(signedDataTlvChild);

        // The parent's value is set from its children's encoding. genAuthResTlv repeats this
        // pattern one level up.
        signedDataTlv.setValue(signedDataTlv.encodeValue());

        return signedDataTlv;
    }

    private TLV genSignAlgTlv(){
        TLV signAlgTlv = new TLV(TagType.TAG_SIGN_ALGORITHM.getValue());
        signAlgTlv.setValue(this.signAlgorithm);

        return signAlgTlv;
    }

    private TLV genSignTlv(){
        TLV signTlv = new TLV(TagType.TAG_SIGNATURE.getValue());
        signTlv.setValue(this.sign);

        return signTlv;
    }

    private TLV genAuthResTlv(TLV signDataTlv, TLV signAlgTlv, TLV signTlv) {
        List<TLV> authRspTlvChild = new ArrayList<>();
        authRspTlvChild.add(signDataTlv);
        // The response children are ordered signed data, then signature, then algorithm, which
        // differs from the order in which they were built.
        authRspTlvChild.add(signTlv);
        authRspTlvChild.add(signAlgTlv);

        TLV authRspTlv = new TLV(TagType.TAG_AUTH_RESPONSE.getValue());
        authRspTlv.setChildren(authRspTlvChild);
        authRspTlv.setValue(authRspTlv.encodeValue());

        return authRspTlv;
    }
}
