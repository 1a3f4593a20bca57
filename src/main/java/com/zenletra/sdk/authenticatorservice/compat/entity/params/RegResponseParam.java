/*
 * Builds the signed registration response for one request. The constructor gathers every field up
 * front: token and challenge from the request, device and auth data from the managers, and the
 * user's public key with its type and encoding. genResponseEncode packs those fields into a KRD
 * TLV and signs its encoded value with the device key. It then wraps KRD, signature and signing
 * algorithm in a registration-response TLV. The signature fields are set only by doSignature, so
 * the steps must run in that order.
 */
package com.zenletra.sdk.authenticatorservice.compat.entity.params;

import android.content.Context;

import com.zenletra.sdk.authenticatorservice.compat.constants.KeyType;
import com.zenletra.sdk.authenticatorservice.compat.constants.PubkeyEncodeType;
import com.zenletra.sdk.authenticatorservice.compat.constants.SecureLevel;
import com.zenletra.sdk.authenticatorservice.compat.constants.SignAlgType;
import com.zenletra.sdk.authenticatorservice.compat.constants.TagType;
import com.zenletra.sdk.authenticatorservice.compat.entity.base.IFAAPubkey;
import com.zenletra.sdk.authenticatorservice.compat.entity.tlv.ifaa.TLV;
import com.zenletra.sdk.authenticatorservice.compat.exception.AuthenticatorException;
import com.zenletra.sdk.authenticatorservice.compat.exception.AuthenticatorException.AuthError;
import com.zenletra.sdk.authenticatorservice.compat.manager.AuthInfoManager;
import com.zenletra.sdk.authenticatorservice.compat.manager.DeviceManager;
import com.zenletra.sdk.authenticatorservice.compat.manager.UserManager;
import com.zenletra.sdk.util.DataUtils;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.List;

public class RegResponseParam {
	
	private byte[] sign;                 // signature of Krd TLV by device key pair
	private byte[] signAlgorithm;        // 签名算法
	private byte[] userToken;            // 用户公私钥对Token标记
	private byte[] challenge;            // 随机挑战数据
	private byte[] deviceId;             // 设备标识
	private byte[] authVersion;          // 认证版本
	private byte[] regType;              // 注册类型
	private byte[] regInfo;              // 注册信息
	private byte[] keyType;              // 密钥类型
	private byte[] pubkeyAlgEncode;      // 公钥编码算法
	private byte[] ifaaPubkey;           // 公钥数据
	private byte[] level;                // 安全等级

	/**
	 * Fails before building any output if the token or challenge tag is missing, if no user key is
	 * stored for the token, if the key cannot be read (wrapped as UNKNOWN), or if the key
	 * algorithm is neither EC nor RSA.
	 */
	public RegResponseParam(Context context, RegRequestParam regRequestParam) throws AuthenticatorException {

		userToken = regRequestParam.getToken();
		challenge = regRequestParam.getChallenge();

		deviceId = DeviceManager.getDeviceId(context);

		authVersion = AuthInfoManager.getInstance().getAuthVersion();
		regType = DataUtils.intToLittleEndian(AuthInfoManager.getInstance().getCurrentAuthType());
		regInfo = AuthInfoManager.getInstance().getCurrentAuthInfo();
		boolean isUserKeyEntry = UserManager.isKeyEntry(userToken);
		if (!isUserKeyEntry) {
			throw new AuthenticatorException(AuthError.USER_KEY_NOT_FOUND, "User key not found.");
		}
		PublicKey pubkey = null;
		try {
			pubkey = UserManager.getPubkey(userToken);
		} catch (Exception e) {
			throw new AuthenticatorException(AuthError.UNKNOWN, e);
		}
		IFAAPubkey ifaakey = new IFAAPubkey(pubkey);
		int pubkeyEncode = 0;
		// The algorithm name must match exactly. "EC" selects the ECDSA-256 key type with raw
		// X9.62 P-256 encoding, and "RSA" selects RSA-2048 with the raw PSS encoding. The same
		// encoding code fills TAG_PUB_ALG_ENCODE and serializes the key.
		if (pubkey.getAlgorithm().equals("EC")) {
			keyType = DataUtils.intToLittleEndian(KeyType.KEY_ECDSA256.getValue());
			pubkeyEncode = PubkeyEncodeType.KEY_ENCODE_ALG_ECC_NISTP256R1_X962_RAW.getValue();
		} else if (pubkey.getAlgorithm().equals("RSA")) {
			keyType = DataUtils.intToLittleEndian(KeyType.KEY_RSA2048.getValue());
			pubkeyEncode = PubkeyEncodeType.KEY_ENCODE_ALG_RSA_2048_PSS_RAW.getValue();
		} else {
			throw new AuthenticatorException(AuthError.KEY_ALG_NOT_SUPPORT, "KeyType " + pubkey.getAlgorithm() + " not support.");
		}
		pubkeyAlgEncode = DataUtils.intToLittleEndian(pubkeyEncode);
		ifaaPubkey = ifaakey.getEncoded(pubkeyEncode);
		level = DataUtils.intToLittleEndian(SecureLevel.IFAA_SECURE_LEVEL.SECURITY_LEVEL_KEYSTORE_PER_DEVICE.getValue());
	}

	public byte[] genResponseEncode() throws AuthenticatorException {

		TLV krdTlv = genKrdTlv();
		// The signature covers only the encoded KRD value, so any change to the KRD fields or
		// their order changes what a verifier must check.
		doSignature(krdTlv.encodeValue());
		// These two TLVs read signAlgorithm and sign, which doSignature has just set; built any
		// earlier, they would find those fields still null.
		TLV signAlgTlv = genSignAlgTlv();
		TLV signTlv = genSignTlv();
		TLV regResTlv = genRegResTlv(krdTlv, signAlgTlv, signTlv);
		return regResTlv.encode();
	}

	private void doSignature(byte[] srcData) throws AuthenticatorException {

		if (!DeviceManager.isDeviceKeyExist()) {
			throw new AuthenticatorException(AuthError.DEVICE_KEY_NOT_FOUND, "Device key not initialized");
		}
		try {
			String keyAlg = DeviceManager.getKeyAlgorithm();
			// Unlike the constructor, this matches the device key algorithm by substring, so any
			// name containing "EC" or "RSA" qualifies. Failures from key lookup or signing become
			// DEVICE_KEY_SIGN_ERROR.
			if (keyAlg.contains("EC")) {
				signAlgorithm = DataUtils.intToLittleEndian(SignAlgType.SIGN_ALG_ECDSA_SHA256_RAW.getValue());
			} else if (keyAlg.contains("RSA")) {
				signAlgorithm = DataUtils.intToLittleEndian(SignAlgType.SIGN_ALG_RSA_SHA256_RAW.getValue());
			}
			sign = DeviceManager.signData(keyAlg, srcData);
		} catch (Exception e) {
			throw new AuthenticatorException(AuthError.DEVICE_KEY_SIGN_ERROR, e);
		}
	}

	private TLV genKrdTlv() {

		// Fixed child order: version, token, key encoding, public key, key type, challenge, device
		// id, registration type, registration info, level. This sequence is exactly what gets
		// encoded and signed.
		List<TLV> krdTlvChild = new ArrayList<TLV>();
		TLV tempTLV = new TLV(TagType.TAG_AUTH_VERSION.getValue());
		tempTLV.setValue(authVersion);
		krdTlvChild.add(tempTLV);
		tempTLV = new TLV(TagType.TAG_TOKEN.getValue());
		tempTLV.setValue(userToken);
		krdTlvChild.add(tempTLV);
		tempTLV = new TLV(TagType.TAG_PUB_ALG_ENCODE.getValue());
		tempTLV.setValue(pubkeyAlgEncode);
		krdTlvChild.add(tempTLV);
		tempTLV = new TLV(TagType.TAG_PUBKEY.getValue());
		tempTLV.setValue(ifaaPubkey);
		krdTlvChild.add(tempTLV);
		tempTLV = new TLV(TagType.TAG_KEY_TYPE.getValue());
		tempTLV.setValue(keyType);
		krdTlvChild.add(tempTLV);
		tempTLV = new TLV(TagType.TAG_CHALLENGE.getValue());
		tempTLV.setValue(challenge);
		krdTlvChild.add(tempTLV);
		tempTLV = new TLV(TagType.TAG_DEVICE_ID.getValue());
		tempTLV.setValue(deviceId);
		krdTlvChild.add(tempTLV);
		tempTLV = new TLV(TagType.TAG_REG_TYPE.getValue());
		tempTLV.setValue(regType);
		krdTlvChild.add(tempTLV);
		tempTLV = new TLV(TagType.TAG_REGINFO.getValue());
		tempTLV.setValue(regInfo);
		krdTlvChild.add(tempTLV);
		tempTLV = new TLV(TagType.TAG_LEVEL.getValue());
		tempTLV.setValue(level);
		krdTlvChild.add(tempTLV);
		TLV krdTlv = new TLV(TagType.TAG_KRD.getValue());
		krdTlv.setChildren(krdTlvChild);
		// The value is taken from encodeValue only after all ten children are attached.
		krdTlv.setValue(krdTlv.encodeValue());
		return krdTlv;
	}

	private TLV genSignAlgTlv() {

		TLV signAlgTlv = new TLV(TagType.TAG_SIGN_ALGORITHM.getValue());
		signAlgTlv.setValue(signAlgorithm);
		return signAlgTlv;
	}

	private TLV genSignTlv() {

		TLV signTlv = new TLV(TagType.TAG_SIGNATURE.getValue());
		signTlv.setValue(sign);
		return signTlv;
	}

	private TLV genRegResTlv(TLV krdTlv, TLV signAlgTlv, TLV signTlv) {

		List<TLV> regRspChildTlv = new ArrayList<TLV>();
		// Children are ordered KRD, signature, then signing algorithm, which differs from the
		// parameter order.
		regRspChildTlv.add(krdTlv);
		regRspChildTlv.add(signTlv);
		regRspChildTlv.add(signAlgTlv);
		TLV regRspTlv = new TLV(TagType.TAG_REG_RESPONSE.getValue());
		regRspTlv.setChildren(regRspChildTlv);
		regRspTlv.setValue(regRspTlv.encodeValue());

		return regRspTlv;
	}
}
