/*
 * Handles a deregistration request by parsing it and checking the server certificate chain and the
 * server's RSA signature over the deregistration data. It then deletes the key pair stored for the
 * request's token if one exists. Unlike registration and authentication, a successful request
 * returns no data.
 */
package com.zenletra.sdk.authenticatorservice.compat.business;

import android.content.Context;

import com.zenletra.sdk.auth.AuthenticatorLOG;
import com.zenletra.sdk.authenticatorservice.compat.entity.base.IFAACert;
import com.zenletra.sdk.authenticatorservice.compat.entity.params.SecurityResult;
import com.zenletra.sdk.authenticatorservice.compat.entity.params.UnReqRequestParam;
import com.zenletra.sdk.authenticatorservice.compat.exception.AuthenticatorException;
import com.zenletra.sdk.authenticatorservice.compat.exception.AuthenticatorException.AuthError;
import com.zenletra.sdk.authenticatorservice.compat.manager.DeviceManager;
import com.zenletra.sdk.authenticatorservice.compat.manager.UserManager;
import com.zenletra.sdk.util.RSAUtils;

import java.security.PublicKey;

public class IFAAUnregister {

	private Context context = null;

	public IFAAUnregister(Context context) {
		this.context = context;
	}

	public SecurityResult doUnregister(byte[] reqData) {
		SecurityResult result = null;

		// Null or empty input returns 2046820355 before parsing.
		if ((reqData == null) || (reqData.length < 1)) {
			AuthenticatorLOG.error("userToken is null.");
			return new SecurityResult(2046820355, null);
		}

		try {
			// 1. parse request param
			UnReqRequestParam reqParam = new UnReqRequestParam(reqData);

			// 2. verify server cert
			IFAACert ifaaCert = reqParam.getCertChain();
			boolean verifyRes = DeviceManager.verifyServer(
					ifaaCert.getCertChain(), ifaaCert.getSign());
			if (!verifyRes) {
				AuthenticatorLOG.error("verify server cert failed.");
				return new SecurityResult(2046820362, null);
			}

			// 3. verify server signature
			byte[] deregData = reqParam.getDeregData();
			byte[] signBytes = reqParam.getSign();

			// The key comes from the certificate's modulus and exponent. A thrown exception and a
			// failed check both give 2046820362.
			try {
				PublicKey pubKey = RSAUtils.getPublicKey(ifaaCert.getN(),
						ifaaCert.getE());
				verifyRes = RSAUtils.verify(pubKey, deregData, signBytes,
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

			// Success is recorded before the deletion, so a token with no key entry still returns
			// 0 and repeating a deregistration does not fail.
			result = new SecurityResult(0, null);

			byte[] userToken = reqParam.getToken();

			if (UserManager.isKeyEntry(userToken)) {
				try {
					UserManager.deleteKeyPair(userToken);
				} catch (Exception e) {
					// Only a failed deletion changes the result, to -65536.
					result = new SecurityResult(-65536, null);
					AuthenticatorLOG.error(e);
				}
			}

		} catch (AuthenticatorException e) {
			// A parse error maps to 2046820355, and every other AuthenticatorException code maps
			// to 2046820353.
			if (e.getErrCode() == AuthError.REQUEST_PARAM_ERROR) {
				result = new SecurityResult(2046820355, null);
			} else {
				result = new SecurityResult(2046820353, null);
			}
			AuthenticatorLOG.error(e);
		}

		return result;
	}

}
