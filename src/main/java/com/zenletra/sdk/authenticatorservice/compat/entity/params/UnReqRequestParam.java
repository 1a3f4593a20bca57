/*
 * Parses a deregistration request into the inherited TLV tree through a ByteArray wrapper and adds
 * readers for the auth type and deregistration data tags. Unlike its siblings, failures after
 * decoding throw AuthenticatorException with only a message and no AuthError code.
 */
package com.zenletra.sdk.authenticatorservice.compat.entity.params;

import com.zenletra.sdk.authenticatorservice.compat.constants.TagType;
import com.zenletra.sdk.authenticatorservice.compat.entity.tlv.ifaa.TLV;
import com.zenletra.sdk.authenticatorservice.compat.exception.AuthenticatorException;
import com.zenletra.sdk.authenticatorservice.compat.exception.AuthenticatorException.AuthError;
import com.zenletra.sdk.authenticatorservice.compat.exception.TLVException;
import com.zenletra.sdk.util.ByteArray;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class UnReqRequestParam extends BaseRequestParam {

	public UnReqRequestParam(byte[] requestParam) throws AuthenticatorException {

		ByteArray byteArray = ByteArray.wrap(requestParam);
		tlvRequest = new TLV();
		try {
			// Decoding errors still map to REQUEST_PARAM_ERROR, and the top-level checks below
			// match BaseRequestParam's.
			tlvRequest.decode(byteArray);
		} catch (TLVException e) {
			e.printStackTrace();
			throw new AuthenticatorException(AuthError.REQUEST_PARAM_ERROR,e);
		}
		if ((tlvRequest.getLength() == 0)
				|| (tlvRequest.getValue().length == 0)
				|| !tlvRequest.isDirectory()) {
			tlvRequest = null;
			throw new AuthenticatorException("unRegRequest is null");
		}
	}

	public short getAuthType() throws AuthenticatorException {
		byte[] authTypeBuf = tlvRequest.getValueByTag(TagType.TAG_AUTH_TYPE.getValue());
		if (authTypeBuf == null) {
			throw new AuthenticatorException("Failed to read TAG_AUTH_TYPE");
		}
		// Four bytes are required, but getShort reads only the first two. For example, 0x01 0x00
		// 0x00 0x00 yields 1.
		if (authTypeBuf.length != 4) {
			throw new AuthenticatorException("Unsupported data length " + authTypeBuf.length);
		}
		ByteBuffer byteBuffer = ByteBuffer.wrap(authTypeBuf);
		byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
		return byteBuffer.getShort();
	}

	public byte[] getDeregData() throws AuthenticatorException {
		byte[] deregData = tlvRequest.getValueByTag(TagType.TAG_DEREG_DATA.getValue());
		if (deregData == null) {
			throw new AuthenticatorException("Failed to read TAG_DEREG_DATA");
		}
		return deregData;
	}
}
