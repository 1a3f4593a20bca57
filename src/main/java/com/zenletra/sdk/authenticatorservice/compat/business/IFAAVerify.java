/*
 * Handles an authentication request by parsing it and checking the server certificate chain and
 * the server's RSA signature over the auth data, using the key from that certificate. It then
 * encodes an AuthResponseParam, whose bytes are returned with status 0. No key is created or
 * removed here; the encoder receives the context and the parsed request.
 */
package com.zenletra.sdk.authenticatorservice.compat.business;

import android.content.Context;

import com.zenletra.sdk.auth.AuthenticatorLOG;
import com.zenletra.sdk.authenticatorservice.compat.entity.base.IFAACert;
import com.zenletra.sdk.authenticatorservice.compat.entity.params.AuthRequestParam;
import com.zenletra.sdk.authenticatorservice.compat.entity.params.AuthResponseParam;
import com.zenletra.sdk.authenticatorservice.compat.entity.params.SecurityResult;
import com.zenletra.sdk.authenticatorservice.compat.exception.AuthenticatorException;
import com.zenletra.sdk.authenticatorservice.compat.exception.AuthenticatorException.AuthError;
import com.zenletra.sdk.authenticatorservice.compat.manager.DeviceManager;
import com.zenletra.sdk.util.RSAUtils;

import java.security.PublicKey;

public class IFAAVerify {

	private Context context = null;

	public IFAAVerify(Context context) {
		this.context = context;
	}

	public SecurityResult doVerify(byte[] reqData) {
		SecurityResult result = null;

		// Null or empty input returns 2046820355 without parsing.
		if ((reqData == null) || (reqData.length < 1)) {
			AuthenticatorLOG.error("reqData is null.");
			return new SecurityResult(2046820355, null);
		}

		try {
			// 1. parse request param
			AuthRequestParam reqParam = new AuthRequestParam(reqData);

			// 2. verify server cert
			IFAACert ifaaCert = reqParam.getCertChain();
			boolean verifyRes = DeviceManager.verifyServer(
					ifaaCert.getCertChain(), ifaaCert.getSign());
			if (!verifyRes) {
				AuthenticatorLOG.error("verify server cert failed.");
				return new SecurityResult(2046820362, null);
			}

			// 3. verify server signature
			byte[] authData = reqParam.getAuthData();
			byte[] signBytes = reqParam.getSign();

			try {
				// The SHA-256 PKCS#1 v1.5 signature is checked against the key rebuilt from
				// modulus and exponent. Exceptions and a false result both return 2046820362, the
				// same status as a bad chain.
				PublicKey pubKey = RSAUtils.getPublicKey(ifaaCert.getN(),
						ifaaCert.getE());
				verifyRes = RSAUtils.verify(pubKey, authData, signBytes,
						RSAUtils.RSASignAlgorithm.SHA256_PKCS1_1_5
								.getAlgorithm());
				if (!verifyRes) {
					AuthenticatorLOG.error("verify server signature failed.");
					return new SecurityResult(2046820362, null);
				}
			} catch (Exception e) {
				AuthenticatorLOG.error(e);
				return new SecurityResult(2046820362, null);
			}

			// compose response data
			AuthResponseParam taAuthResponseParam = new AuthResponseParam(context,
					reqParam);
			// Encoding failures arrive as AuthenticatorException and are translated by the mapping
			// below.
			byte[] resData = taAuthResponseParam.genResponseEncode();
			result = new SecurityResult(0, resData);

		} catch (AuthenticatorException e) {
			// Unlike registration, this mapping checks user-key codes. USER_KEY_NOT_FOUND maps to
			// 2046820374, USER_KEY_SIGN_ERROR to 2046820361, REQUEST_PARAM_ERROR to 2046820355,
			// and anything else to 2046820353.
			switch (e.getErrCode()) {
			case AuthError.REQUEST_PARAM_ERROR:
				result = new SecurityResult(2046820355, null);
				break;
			case AuthError.USER_KEY_NOT_FOUND:
				result = new SecurityResult(2046820374, null);
				break;
			case AuthError.USER_KEY_SIGN_ERROR:
				result = new SecurityResult(2046820361, null);
				break;
			default:
				result = new SecurityResult(2046820353, null);
				break;
			}
			AuthenticatorLOG.error(e);
		}

		return result;
	}

}
