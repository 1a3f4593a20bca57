/*
 * Parses a registration request with the same decode-and-validate steps as BaseRequestParam. It
 * adds readers for the registration type and registration data tags, and the inherited getters
 * work on the same tree.
 */
package com.zenletra.sdk.authenticatorservice.compat.entity.params;

import com.zenletra.sdk.authenticatorservice.compat.constants.TagType;
import com.zenletra.sdk.authenticatorservice.compat.entity.tlv.ifaa.TLV;
import com.zenletra.sdk.authenticatorservice.compat.exception.AuthenticatorException;
import com.zenletra.sdk.authenticatorservice.compat.exception.AuthenticatorException.AuthError;
import com.zenletra.sdk.authenticatorservice.compat.exception.TLVException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RegRequestParam extends BaseRequestParam {

	/**
	 * Decodes here rather than through the base byte[] constructor; the implicit super() call
	 * reaches the protected no-op constructor, and only the "regRequest is null" message differs.
	 */
	public RegRequestParam(byte[] regRequestParam) throws AuthenticatorException {
		tlvRequest = new TLV();
		try {
			tlvRequest.decode(regRequestParam);
		} catch (TLVException e) {
			e.printStackTrace();
			throw new AuthenticatorException(AuthError.REQUEST_PARAM_ERROR, e);
		}
		if ((tlvRequest.getLength() == 0)
				|| (tlvRequest.getValue().length == 0)
				|| !tlvRequest.isDirectory()) {
			tlvRequest = null;
			throw new AuthenticatorException(AuthError.REQUEST_PARAM_ERROR, "regRequest is null");
		}
	}

	public short getRegType() throws AuthenticatorException {
		byte[] regTypeBuf = tlvRequest.getValueByTag(TagType.TAG_REG_TYPE.getValue());
		if (regTypeBuf == null) {
			throw new AuthenticatorException(AuthError.REQUEST_PARAM_ERROR, "Failed to read TAG_REG_TYPE");
		}
		// The field must be four bytes, yet getShort reads only the first two, which are the low
		// half in little-endian order. For example, 0x03 0x00 0x00 0x00 returns 3, and the upper
		// two bytes are not read.
		if (regTypeBuf.length != 4) {
			throw new AuthenticatorException(AuthError.REQUEST_PARAM_ERROR, "Unsupported data length " + regTypeBuf.length);
		}
		ByteBuffer byteBuffer = ByteBuffer.wrap(regTypeBuf);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		return byteBuffer.getShort();
	}

	public byte[] getRegData() throws AuthenticatorException {
		byte[] regData = tlvRequest.getValueByTag(TagType.TAG_REG_DATA.getValue());
		if (regData == null) {
			throw new AuthenticatorException(AuthError.REQUEST_PARAM_ERROR, "Failed to read TAG_REG_DATA");
		}
		return regData;
	}
}
