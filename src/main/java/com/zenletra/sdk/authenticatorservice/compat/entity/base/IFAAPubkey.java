/*
 * Wraps a Java PublicKey and serialises it as two little-endian length-prefixed byte fields. For
 * an EC key these are the X and Y coordinates of its public point; for an RSA key they are the
 * modulus and the public exponent. The constructor fixes the key kind from the algorithm name, and
 * getEncoded later uses that kind to choose its cast.
 */
package com.zenletra.sdk.authenticatorservice.compat.entity.base;

import com.zenletra.sdk.authenticatorservice.compat.constants.KeyType;
import com.zenletra.sdk.authenticatorservice.compat.constants.PubkeyEncodeType;
import com.zenletra.sdk.authenticatorservice.compat.exception.AuthenticatorException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;

public class IFAAPubkey {
    private PublicKey ifaaKey;
    private int keyType;

    public IFAAPubkey(PublicKey pubkey){
        // EC is tested first, by substring match on the algorithm name. A name that contains
        // neither EC nor RSA leaves keyType at the int default of 0.
        if(pubkey.getAlgorithm().contains("EC")){
            this.keyType = KeyType.KEY_ECDSA256.getValue();
        }else if(pubkey.getAlgorithm().contains("RSA")){
            this.keyType = KeyType.KEY_RSA2048.getValue();
        }

        this.ifaaKey = pubkey;
    }

    public int getKeyType(){
        return this.keyType;
    }

    public byte[] getEncoded(int keyEncodeType) throws AuthenticatorException{
        byte[] keyPart1;
        byte[] keyPart2;
        // The encoding type only decides whether the call may proceed. The byte layout itself is
        // chosen by keyType.
        if(keyEncodeType!= PubkeyEncodeType.KEY_ENCODE_ALG_RSA_2048_PSS_RAW.getValue()
                && keyEncodeType!= PubkeyEncodeType.KEY_ENCODE_ALG_ECC_NISTP256R1_X962_RAW.getValue()){
            throw new AuthenticatorException("PubkeyEncodeType "+keyEncodeType+" not support.");
        }
        if(this.keyType== KeyType.KEY_ECDSA256.getValue()) {
            ECPublicKey ecPublicKey = (ECPublicKey) this.ifaaKey;
            // toByteArray returns two's-complement bytes, so the lengths vary. A 32-byte
            // coordinate whose top bit is set becomes 33 bytes with a leading zero, and a small
            // value may be shorter than 32 bytes.
            keyPart1 = ecPublicKey.getW().getAffineX().toByteArray();
            keyPart2 = ecPublicKey.getW().getAffineY().toByteArray();
        }else if(this.keyType==KeyType.KEY_RSA2048.getValue()) {
            RSAPublicKey rsaPublicKey = (RSAPublicKey) this.ifaaKey;
            keyPart1 = rsaPublicKey.getModulus().toByteArray();
            keyPart2 = rsaPublicKey.getPublicExponent().toByteArray();
        }else{
            throw new AuthenticatorException("keyType "+this.keyType+" not support.");
        }

        // keyPart1.length(4B) + keyPart1 + keyPart2.length(4B) + keyPart2
        ByteBuffer byteBuffer = ByteBuffer.allocate(4+keyPart1.length+4+keyPart2.length);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        byteBuffer.putInt(keyPart1.length);
        byteBuffer.put(keyPart1);
        byteBuffer.putInt(keyPart2.length);
        byteBuffer.put(keyPart2);

        return byteBuffer.array();
    }
}
