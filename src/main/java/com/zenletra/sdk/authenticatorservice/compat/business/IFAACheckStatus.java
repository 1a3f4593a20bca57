/*
 * Reports whether a key entry exists for a user token as a 4-byte little-endian integer inside a
 * SecurityResult with status 0.
 */
package com.zenletra.sdk.authenticatorservice.compat.business;

import android.content.Context;

import com.zenletra.sdk.auth.AuthenticatorLOG;
import com.zenletra.sdk.authenticatorservice.compat.entity.params.SecurityResult;
import com.zenletra.sdk.authenticatorservice.compat.manager.UserManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IFAACheckStatus {
	private static int USER_STATUS_REG = 0x01;
	private static int USER_STATUS_UNREG = 0x00;
	private static int USER_STATUS_RES_LEN = 0x04;

	private Context context = null;

	public IFAACheckStatus(Context context) {
		this.context = context;
	}

	public SecurityResult doCheckStatus(byte[] userToken) {
		// Null or empty tokens are rejected with 2046820355 before the key store is queried.
		if ((userToken == null) || (userToken.length < 1)) {
			AuthenticatorLOG.error("userToken is null.");
			return new SecurityResult(2046820355, null);
		}

		boolean result = UserManager.isKeyEntry(userToken);

		// The buffer is little-endian, so a registered token yields bytes 01 00 00 00 and an
		// unregistered one yields 00 00 00 00.
		ByteBuffer resBuffer = ByteBuffer.allocate(USER_STATUS_RES_LEN);
		resBuffer.order(ByteOrder.LITTLE_ENDIAN);
		if (result) {
			resBuffer.putInt(USER_STATUS_REG);
		} else {
			resBuffer.putInt(USER_STATUS_UNREG);
		}

		byte[] resData = resBuffer.array();

		return new SecurityResult(0, resData);

	}

}
