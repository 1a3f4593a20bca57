package com.zenletra.sdk.util;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;

public class ECUtils {

    /**
     * Computes the public point Q = d*G on the key's prime curve, in affine coordinates.
     */
    public static PublicKey getPublicKey(ECPrivateKey privateKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        ECParameterSpec params = privateKey.getParams();
        // Only curves over a prime field are handled. The addition formulas below are for Fp.
        if (!(params.getCurve().getField() instanceof ECFieldFp)) {
            throw new InvalidKeySpecException("only prime curves are supported");
        }
        BigInteger p = ((ECFieldFp) params.getCurve().getField()).getP();
        BigInteger a = params.getCurve().getA();

        ECPoint result = ECPoint.POINT_INFINITY;
        ECPoint addend = params.getGenerator();
        BigInteger d = privateKey.getS();
        // Double-and-add from the lowest bit: at step i, addend is 2^i·G. For example, d = 5
        // (binary 101) adds G and 4G.
        for (int i = 0; i < d.bitLength(); i++) {
            if (d.testBit(i)) {
                result = add(result, addend, p, a);
            }
            addend = add(addend, addend, p, a);
        }
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(result, params));
    }

    private static ECPoint add(ECPoint p1, ECPoint p2, BigInteger p, BigInteger a) {
        if (p1.equals(ECPoint.POINT_INFINITY)) {
            return p2;
        }
        if (p2.equals(ECPoint.POINT_INFINITY)) {
            return p1;
        }
        BigInteger x1 = p1.getAffineX();
        BigInteger y1 = p1.getAffineY();
        BigInteger x2 = p2.getAffineX();
        BigInteger y2 = p2.getAffineY();
        BigInteger lambda;
        // Equal x means either P + (-P), or a point with y = 0 that doubles to infinity. Otherwise
        // it is a doubling.
        if (x1.equals(x2)) {
            if (!y1.equals(y2) || y1.signum() == 0) {
                return ECPoint.POINT_INFINITY;
            }
            // tangent: (3x^2 + a) / 2y
            lambda = x1.pow(2).multiply(BigInteger.valueOf(3)).add(a)
                    .multiply(y1.shiftLeft(1).modInverse(p)).mod(p);
        } else {
            // Chord slope. x2 − x1 is non-zero here, so modInverse exists.
            lambda = y2.subtract(y1).multiply(x2.subtract(x1).modInverse(p)).mod(p);
        }
        // x3 = λ² − x1 − x2 and y3 = λ(x1 − x3) − y1, both reduced mod p. BigInteger.mod always
        // gives a non-negative value.
        BigInteger x3 = lambda.pow(2).subtract(x1).subtract(x2).mod(p);
        BigInteger y3 = lambda.multiply(x1.subtract(x3)).subtract(y1).mod(p);
        return new ECPoint(x3, y3);
    }
}
