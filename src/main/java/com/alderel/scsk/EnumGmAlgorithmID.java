/*
 * Digest algorithms for signing. getValue gives the code sent as signMethodID in the RSA CSR and
 * RSA signing requests.
 */
package com.alderel.scsk;

public enum EnumGmAlgorithmID {
    SHA1(0x02),   //签名算法摘要算法
    SHA256(0x04),  //签名算法摘要算法
    SM3(0x01);     //签名算法摘要算法

    private final int value;

    private EnumGmAlgorithmID(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
