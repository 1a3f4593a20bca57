/*
 * Maps certificate verification modes to the engine's integer values: plain verification, or a
 * status check through CRL or OCSP.
 */
package com.alderel.scsk;

public enum EnumCertVerifyMode {

    Normal(0x0000),    //正常验证，软件不查询证书状态
    WithCrl(0x0001),   //查询CRL证书状态验证
    WithOcsp(0x0008);  //查询OCSP证书状态验证

    private final int value;

    private EnumCertVerifyMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
