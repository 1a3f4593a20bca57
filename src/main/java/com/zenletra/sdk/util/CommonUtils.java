package com.zenletra.sdk.util;

public class CommonUtils {

    public static boolean isBlank(String str) {
        return StringUtils.isBlank(str);
    }
}
