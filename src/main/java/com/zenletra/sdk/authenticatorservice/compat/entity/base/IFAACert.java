/*
 * Parses a little-endian IFAA certificate blob into an RSA modulus, an exponent and a signature.
 * It then builds a shorter buffer that holds only the length-prefixed modulus and exponent, and
 * exposes that buffer as the cert chain. The constructor reads the fields strictly in order: the
 * count, the encoding type, then three length-prefixed byte fields. Changing the order of these
 * reads breaks parsing. Bad input raises AuthenticatorException with REQUEST_PARAM_ERROR.
 */
package com.zenletra.sdk.authenticatorservice.compat.entity.base;

import com.zenletra.sdk.authenticatorservice.compat.constants.CertEncodeType;
import com.zenletra.sdk.authenticatorservice.compat.exception.AuthenticatorException;
import com.zenletra.sdk.authenticatorservice.compat.exception.AuthenticatorException.AuthError;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class IFAACert {
    private byte[] modulus;
    private byte[] exponent;
    private byte[] sign;
    private int certAlgEncode;
    private byte[] certChain;

    public IFAACert(byte[] certChain) throws AuthenticatorException {
        ByteBuffer byteBuffer = ByteBuffer.wrap(certChain);
        // Every int in the blob is little-endian. Without this line, the default big-endian order
        // would misread the count, the type and each length.
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // 证书链中证书个数
        int certCount = byteBuffer.getInt();
        if(certCount<1){
            throw new AuthenticatorException(AuthError.REQUEST_PARAM_ERROR, "certCount "+certCount+" not support.");
        }

        // 证书编码类型
        certAlgEncode = byteBuffer.getInt();
        if(CertEncodeType.CERT_ENCODE_ALG_IFAA.getValue()!=certAlgEncode){
            throw new AuthenticatorException(AuthError.REQUEST_PARAM_ERROR, "certAlgEncode "+certAlgEncode+"not support.");
        }

        // RSA n
        int nBuffLen = byteBuffer.getInt();
        // Each length is checked before the array is allocated. A value such as -1, or one larger
        // than the bytes left, fails with AuthenticatorException instead of
        // NegativeArraySizeException or BufferUnderflowException.
        checkLength(byteBuffer, nBuffLen);
        modulus = new byte[nBuffLen];
        byteBuffer.get(modulus);

        // RSA e
        int eBuffLen = byteBuffer.getInt();
        checkLength(byteBuffer, eBuffLen);
        exponent = new byte[eBuffLen];
        byteBuffer.get(exponent);

        // IFAA 证书签名
        int signBuffLen = byteBuffer.getInt();
        checkLength(byteBuffer, signBuffLen);
        sign = new byte[signBuffLen];
        byteBuffer.get(sign);

        // Only the modulus and exponent are re-encoded. The signature and any bytes after it are
        // left out. For a 256-byte modulus and a 3-byte exponent, the result is 4+256+4+3 = 267
        // bytes.
        this.certChain = createCertChain();
    }

    private static void checkLength(ByteBuffer byteBuffer, int len) throws AuthenticatorException {
        if (len < 0 || len > byteBuffer.remaining()) {
            throw new AuthenticatorException(AuthError.REQUEST_PARAM_ERROR, "length " + len + " not support.");
        }
    }

    private byte[] createCertChain() {
        // modulus.length(4)+modulus+exponent.length(4)+exponent
        ByteBuffer byteBuffer = ByteBuffer.allocate(4+modulus.length+4+exponent.length);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        byteBuffer.putInt(modulus.length);
        byteBuffer.put(modulus);
        byteBuffer.putInt(exponent.length);
        byteBuffer.put(exponent);

        return byteBuffer.array();
    }

    public byte[] getN() {
        return modulus;
    }

    public byte[] getE() {
        return exponent;
    }

    public byte[] getSign() {
        return sign;
    }

    public int getCertAlgEncode() {
        return certAlgEncode;
    }

    public byte[] getCertChain() {
        return certChain;
    }
}
