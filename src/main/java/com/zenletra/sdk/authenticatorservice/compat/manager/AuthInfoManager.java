/*
 * Process-wide holder of the most recent authentication type and data, where the data expires a
 * fixed time after it is stored. setCurrentAuthInfo records the data with the current time, and
 * getCurrentAuthInfo hands it out only within validTime of that moment. It throws if no data is
 * set or if the window has passed.
 */
package com.zenletra.sdk.authenticatorservice.compat.manager;

import com.zenletra.sdk.authenticatorservice.compat.exception.AuthenticatorException;
import com.zenletra.sdk.util.DataUtils;

public class AuthInfoManager {
	private static AuthInfoManager sInstance;
	// 上次鉴权类型
	private int authType = 0;
	// 上次鉴权数据, null 表示未设置
	private byte[] authInfo;
	// 上次鉴权时间
	private long authTime = 0;
	// 设置当前鉴权数据有效时间差, 超过此时间鉴权值则不可用. 默认3秒
	private long validTime = 3000L;

	private AuthInfoManager() {
	}

	/**
	 * Creation is synchronized, so concurrent first calls share one instance.
	 */
	public synchronized static AuthInfoManager getInstance() {
		if (sInstance == null) {
			sInstance = new AuthInfoManager();
		}
		return sInstance;
	}

	public byte[] getAuthVersion() {
		return DataUtils.intToLittleEndian(1);
	}

	public int getCurrentAuthType() {
		return authType;
	}

	public byte[] getCurrentAuthInfo() throws AuthenticatorException {
		if (authInfo == null || authInfo.length < 1) {
			throw new AuthenticatorException("authInfo is null");
		}
		long currert = System.currentTimeMillis();
		// The window excludes its end. With authTime 10000 and validTime 3000, a read at 12999
		// succeeds and a read at 13000 throws.
		if ((authTime + validTime) <= currert) {
			throw new AuthenticatorException("authentication timeout");
		}
		return authInfo;
	}

	public void setCurrentAuthType(int authType) {
		this.authType = authType;
	}

	public void setCurrentAuthInfo(byte[] authInfo) {
		this.authInfo = authInfo;
		this.authTime = System.currentTimeMillis();
	}
}
