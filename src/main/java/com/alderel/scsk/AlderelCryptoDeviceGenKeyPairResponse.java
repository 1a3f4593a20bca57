/*
 * Adds the key container ID returned by key generation to the base response. It starts as an empty
 * string.
 */
package com.alderel.scsk;

/** 生成UCM密钥对接口返回对象
 *
 */
public class AlderelCryptoDeviceGenKeyPairResponse extends AlderelCryptoDeviceResponse {
    /** 密钥容器ID
     *
     */
    public String containerID;
    public AlderelCryptoDeviceGenKeyPairResponse()
    {
        containerID = "";
    }
}
