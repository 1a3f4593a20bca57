/*
 * Holds one result: a status code, zero by default, and a data string.
 */
package com.alderel.scsk;

public class AlderelCryptoDeviceResponse {
    public int code = 0;
    public String data = null;
}
