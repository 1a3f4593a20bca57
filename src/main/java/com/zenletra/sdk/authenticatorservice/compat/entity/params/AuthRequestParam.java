/*
 * Decodes an authentication request from TLV bytes into the inherited tlvRequest. The auth type
 * and the auth data are then read from its tagged children. The constructor rejects input that
 * fails to decode or is not a non-empty directory TLV, so the getters can rely on tlvRequest being
 * set.
 */
package com.zenletra.sdk.authenticatorservice.compat.entity.params;

import com.zenletra.sdk.authenticatorservice.compat.constants.TagType;
import com.zenletra.sdk.authenticatorservice.compat.entity.tlv.ifaa.TLV;
import com.zenletra.sdk.authenticatorservice.compat.exception.AuthenticatorException;
import com.zenletra.sdk.authenticatorservice.compat.exception.AuthenticatorException.AuthError;
import com.zenletra.sdk.authenticatorservice.compat.exception.TLVException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AuthRequestParam extends BaseRequestParam{

    public AuthRequestParam(byte[] authRequestParam) throws AuthenticatorException {
        this.tlvRequest = new TLV();

        try {
            // Decode failures are rethrown as REQUEST_PARAM_ERROR, with the TLVException kept as
            // the cause.
            this.tlvRequest.decode(authRequestParam);
        } catch (TLVException e) {
            e.printStackTrace();
            throw new AuthenticatorException(AuthError.REQUEST_PARAM_ERROR, e);
        }

        if((tlvRequest.getLength()==0)||(tlvRequest.getValue().length==0)
                || !tlvRequest.isDirectory()){
            this.tlvRequest=null;

            throw new AuthenticatorException("authRequest is null");
        }
    }

    /**
     * get AuthType
     *
     * @return short format
     */
    public short getAuthType() throws AuthenticatorException {

        byte[] authTypeBuf = this.tlvRequest.getValueByTag(TagType.TAG_AUTH_TYPE.getValue());

        if (null == authTypeBuf) {
            throw new AuthenticatorException("Failed to read TAG_AUTH_TYPE");
        }

        // The tag must hold exactly four bytes, even though only a short is returned.
        if (authTypeBuf.length != 4) {
            throw new AuthenticatorException("Unsupported data length " + authTypeBuf.length);
        }

        ByteBuffer byteBuffer = ByteBuffer.wrap(authTypeBuf);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // The read is little-endian, so only the low two bytes count. The bytes 02 00 00 00 give
        // 2, and the upper two bytes are ignored.
        return byteBuffer.getShort();
    }

    /**
     * get AuthData
     *
     * @return byte[] format
     */
    public byte[] getAuthData() throws AuthenticatorException {
        byte[] authData = this.tlvRequest.getValueByTag(TagType.TAG_AUTH_DATA.getValue());

        if (authData == null) {
            throw new AuthenticatorException("Failed to read TAG_AUTH_DATA");
        }

        return authData;
    }
}
