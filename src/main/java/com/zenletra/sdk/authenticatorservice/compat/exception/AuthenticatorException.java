/*
 * Checked exception for authentication failures that carries an integer code from the AuthError
 * constants along with the usual message and cause.
 */
package com.zenletra.sdk.authenticatorservice.compat.exception;

/**
 * 鉴权异常
 */
public class AuthenticatorException extends Exception {

	private static final long serialVersionUID = 1L;

	// 鉴权错误码
	public class AuthError {
		/** 未知错误 **/
		public final static int UNKNOWN = 1000;
		/** 请求参数错误 **/
		public final static int REQUEST_PARAM_ERROR = 1001;
		/** 鉴权算法不支持 **/
		public final static int KEY_ALG_NOT_SUPPORT = 1002;
		/** 设备密钥未找到 **/
		public final static int DEVICE_KEY_NOT_FOUND = 1003;
		/** 设备签名出错 **/
		public final static int DEVICE_KEY_SIGN_ERROR = 1004;
		/** 用户密钥未找到 **/
		public final static int USER_KEY_NOT_FOUND = 1005;
		/** 用户签名出错 **/
		public final static int USER_KEY_SIGN_ERROR = 1006;
	}

	/**
	 * Constructors that take no code leave this at AuthError.UNKNOWN, so getErrCode still returns
	 * a defined value for them.
	 */
	private int errCode = AuthError.UNKNOWN;

	public AuthenticatorException() {
	}

	public AuthenticatorException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public AuthenticatorException(String detailMessage) {
		super(detailMessage);
	}

	public AuthenticatorException(Throwable throwable) {
		super(throwable);
	}

	public AuthenticatorException(int code, String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
		errCode = code;
	}

	public AuthenticatorException(int code, String detailMessage) {
		super(detailMessage);
		errCode = code;
	}

	public AuthenticatorException(int code, Throwable throwable) {
		super(throwable);
		errCode = code;
	}

	public int getErrCode() {
		return errCode;
	}

}
