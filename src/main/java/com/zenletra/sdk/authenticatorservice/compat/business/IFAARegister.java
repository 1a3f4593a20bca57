/*
 * Handles a registration request by parsing it and checking the server certificate chain. It then
 * checks the server's RSA signature over the registration data with the key taken from that
 * certificate. Next it creates a key pair for the request's token through UserManager and encodes
 * a RegResponseParam. Each check returns early with its own status, so a key pair is created only
 * after both verifications pass.
 */
package com.zenletra.sdk.authenticatorservice.compat.business;

import android.content.Context;
import android.os.Build;

import com.zenletra.sdk.auth.AuthenticatorLOG;
import com.zenletra.sdk.authenticatorservice.compat.constants.KeyType;
import com.zenletra.sdk.authenticatorservice.compat.entity.base.IFAACert;
import com.zenletra.sdk.authenticatorservice.compat.entity.params.RegRequestParam;
import com.zenletra.sdk.authenticatorservice.compat.entity.params.RegResponseParam;
import com.zenletra.sdk.authenticatorservice.compat.entity.params.SecurityResult;
import com.zenletra.sdk.authenticatorservice.compat.exception.AuthenticatorException;
import com.zenletra.sdk.authenticatorservice.compat.exception.AuthenticatorException.AuthError;
import com.zenletra.sdk.authenticatorservice.compat.manager.DeviceManager;
import com.zenletra.sdk.authenticatorservice.compat.manager.UserManager;
import com.zenletra.sdk.util.RSAUtils;

import java.security.PublicKey;

public class IFAARegister {

	private Context context = null;

	public IFAARegister(Context context) {
		this.context = context;
	}

	public SecurityResult doRegister(byte[] reqData) {
		SecurityResult result = null;
		// Empty input is rejected with 2046820355, the same status used below for a request parse
		// error.
		if ((reqData == null) || (reqData.length < 1)) {
			AuthenticatorLOG.error("reqData is null.");
			return new SecurityResult(2046820355, null);
		}

		try {
			// 1. parse request param
			RegRequestParam reqParam = new RegRequestParam(reqData);

			// 2. verify server cert
			IFAACert ifaaCert = reqParam.getCertChain();
			boolean verifyRes = DeviceManager.verifyServer(
					ifaaCert.getCertChain(), ifaaCert.getSign());
			if (!verifyRes) {
				AuthenticatorLOG.error("verify server cert failed.");
				return new SecurityResult(2046820362, null);
			}

			// 3. verify server signature
			byte[] regData = reqParam.getRegData();
			byte[] sign = reqParam.getSign();

			try {
				// The public key is rebuilt from the certificate's modulus and exponent. Both a
				// thrown exception here and a false result are reported as 2046820362, the same
				// status as a rejected certificate chain.
				PublicKey pubkey = RSAUtils.getPublicKey(ifaaCert.getN(),
						ifaaCert.getE());
				verifyRes = RSAUtils.verify(pubkey, regData, sign,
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

			// 4. generate user's key pair (ECDSA P-256 on API 23+, RSA 2048 below)
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					UserManager
							.genKeyPair(reqParam.getToken(), KeyType.KEY_ECDSA256);
				} else {
					UserManager
							.genKeyPair(reqParam.getToken(), KeyType.KEY_RSA2048);
				}
			} catch (Exception e) {
				AuthenticatorLOG.error("generate user key pair failed."
						+ e.getMessage());
				AuthenticatorLOG.error(e);

				// A key generation failure returns 2046820363 without building a response.
				return new SecurityResult(2046820363, null);
			}

			// response to server
			RegResponseParam taRegResponseParam = new RegResponseParam(context,
					reqParam);
			// This runs only after key generation succeeds. Any AuthenticatorException it throws
			// falls through to the code mapping below.
			byte[] resData = taRegResponseParam.genResponseEncode();
			result = new SecurityResult(0, resData);

		} catch (AuthenticatorException e) {
			// An AuthenticatorException from parsing or response encoding maps as follows:
			// REQUEST_PARAM_ERROR to 2046820355, DEVICE_KEY_NOT_FOUND to 2046820374,
			// DEVICE_KEY_SIGN_ERROR to 2046820361, and any other code to 2046820353.
			switch (e.getErrCode()) {
			case AuthError.REQUEST_PARAM_ERROR:
				result = new SecurityResult(2046820355, null);
				break;
			case AuthError.DEVICE_KEY_NOT_FOUND:
				result = new SecurityResult(2046820374, null);
				break;
			case AuthError.DEVICE_KEY_SIGN_ERROR:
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
