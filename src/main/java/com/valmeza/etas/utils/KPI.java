/*
 * Times the span between start and end in wall-clock milliseconds. A blank prefix is logged and
 * left empty.
 */
package com.valmeza.etas.utils;

import com.zenletra.sdk.util.CommonUtils;

public class KPI {

    private long startTime;
    private String message = "";
    private String prefix = "";

    public KPI(String prefix) {
        if (CommonUtils.isBlank(prefix)) {
            MyLog.error("message 为空");
            return;
        }
        this.prefix = prefix;
    }

    public void start(String message) {
        this.message = message;
        startTime = System.currentTimeMillis();
    }

    /**
     * Measures from the last start, so with start at 1000 and end at 1250 the text reads "p : m 用时
     * : 250 (毫秒)".
     */
    public String end() {
        return prefix + " : " + message + " 用时 : " + (System.currentTimeMillis() - startTime) + " (毫秒)\n";
    }
}
