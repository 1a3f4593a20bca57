/*
 * Decodes a request byte array into a TLV tree and reads typed fields from it by tag. The public
 * constructor decodes and validates once. Each getter then looks up one tag in the stored tree and
 * converts fixed-width values from little-endian. A getter throws AuthenticatorException with
 * REQUEST_PARAM_ERROR when its tag is absent or, for numeric fields, has the wrong byte count.
 * Subclasses reuse these getters and add their own tags.
 */
package com.zenletra.sdk.authenticatorservice.compat.entity.params;

import com.zenletra.sdk.authenticatorservice.compat.constants.TagType;
import com.zenletra.sdk.authenticatorservice.compat.entity.base.IFAACert;
import com.zenletra.sdk.authenticatorservice.compat.entity.tlv.ifaa.TLV;
import com.zenletra.sdk.authenticatorservice.compat.exception.AuthenticatorException;
import com.zenletra.sdk.authenticatorservice.compat.exception.AuthenticatorException.AuthError;
import com.zenletra.sdk.authenticatorservice.compat.exception.TLVException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BaseRequestParam {

	/**
	 * Decoded request tree shared with subclasses and read by every getter; it is reset to null
	 * when validation fails.
	 */
	protected TLV tlvRequest = null;

	/**
	 * Lets subclasses skip decoding here and fill tlvRequest in their own constructors.
	 */
	protected BaseRequestParam() {

	}

	public BaseRequestParam(byte[] param) throws AuthenticatorException {
		tlvRequest = new TLV();
		try {
			tlvRequest.decode(param);
		} catch (TLVException e) {
			e.printStackTrace();
			// A decoding failure is rethrown as REQUEST_PARAM_ERROR with the TLVException as
			// cause, so callers handle a single exception type.
			throw new AuthenticatorException(AuthError.REQUEST_PARAM_ERROR, e);
		}
		// The request is usable only when the top-level element has a nonzero length and a
		// non-empty value and is a directory, because the getters look up tags among its children.
		if ((tlvRequest.getLength() == 0)
				|| (tlvRequest.getValue().length == 0)
				|| !tlvRequest.isDirectory()) {
			tlvRequest = null;
			throw new AuthenticatorException(AuthError.REQUEST_PARAM_ERROR, "request is null");
		}
	}

	public byte[] getSign() throws AuthenticatorException {
		byte[] sign = tlvRequest.getValueByTag(TagType.TAG_SIGNATURE.getValue());
		if (sign == null) {
			throw new AuthenticatorException(AuthError.REQUEST_PARAM_ERROR, "Failed to read TAG_SIGNATURE");
		}
		return sign;
	}

	public short getSignAlg() throws AuthenticatorException {
		byte[] signAlgBuf = tlvRequest.getValueByTag(TagType.TAG_SIGN_ALGORITHM.getValue());
		if (signAlgBuf == null) {
			throw new AuthenticatorException(AuthError.REQUEST_PARAM_ERROR, "Failed to read TAG_SIGN_ALGORITHM");
		}
		// Exactly two bytes are accepted. For example, 0x02 0x00 read little-endian gives 2, while
		// a one- or four-byte value is rejected rather than padded or cut.
		if (signAlgBuf.length != 2) {
			throw new AuthenticatorException(AuthError.REQUEST_PARAM_ERROR, "Unsupported data length " + signAlgBuf.length);
		}
		ByteBuffer byteBuffer = ByteBuffer.wrap(signAlgBuf);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		return byteBuffer.getShort();
	}

	public short getCertAlgEncode() throws AuthenticatorException {
		byte[] certAlgEncodeBuf = tlvRequest.getValueByTag(TagType.TAG_CERT_ALG_ENCODE.getValue());
		if (certAlgEncodeBuf == null) {
			throw new AuthenticatorException(AuthError.REQUEST_PARAM_ERROR, "Failed to read TAG_CERT_ALG_ENCODE");
		}
		// Same exact two-byte, little-endian rule as the signing algorithm field.
		if (certAlgEncodeBuf.length != 2) {
			throw new AuthenticatorException(AuthError.REQUEST_PARAM_ERROR, "Unsupported data length " + certAlgEncodeBuf.length);
		}
		ByteBuffer byteBuffer = ByteBuffer.wrap(certAlgEncodeBuf);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		return byteBuffer.getShort();
	}

	public IFAACert getCertChain() throws AuthenticatorException {
		byte[] certChain = tlvRequest.getValueByTag(TagType.TAG_CERT_CHAIN.getValue());
		if (certChain == null) {
			throw new AuthenticatorException(AuthError.REQUEST_PARAM_ERROR, "Failed to read TAG_CERT_CHAIN");
		}
		// The raw chain bytes go to IFAACert unchanged; any parsing happens there.
		return new IFAACert(certChain);
	}

	public byte[] getChallenge() throws AuthenticatorException {
		byte[] challenge = tlvRequest.getValueByTag(TagType.TAG_CHALLENGE.getValue());
		if (challenge == null) {
			throw new AuthenticatorException(AuthError.REQUEST_PARAM_ERROR, "Failed to read TAG_CHALLENGE");
		}
		return challenge;
	}

	public byte[] getToken() throws AuthenticatorException {
		byte[] tokenBuf = tlvRequest.getValueByTag(TagType.TAG_TOKEN.getValue());
		if (tokenBuf == null) {
			throw new AuthenticatorException(AuthError.REQUEST_PARAM_ERROR, "Failed to read TAG_TOKEN");
		}
		return tokenBuf;
	}

	public int getLevels() throws AuthenticatorException {
		byte[] levelBuf = tlvRequest.getValueByTag(TagType.TAG_LEVEL.getValue());
		if (levelBuf == null) {
			throw new AuthenticatorException(AuthError.REQUEST_PARAM_ERROR, "Failed to read TAG_LEVEL");
		}
		// Exactly four bytes are required. For example, 0x01 0x00 0x00 0x00 reads as 1 in
		// little-endian order.
		if (levelBuf.length != 4) {
			throw new AuthenticatorException(AuthError.REQUEST_PARAM_ERROR, "Unsupported data length " + levelBuf.length);
		}
		ByteBuffer byteBuffer = ByteBuffer.wrap(levelBuf);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		return byteBuffer.getInt();
	}
}
