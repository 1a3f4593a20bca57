package com.zenletra.sdk.authenticatorservice.compat.exception;

/**
 * A TLV buffer that cannot be decoded.
 */
public class TLVException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Wraps the cause, so the decoding error stays in the stack trace.
	 */
	public TLVException(Throwable throwable) {
		super(throwable);
	}
}
