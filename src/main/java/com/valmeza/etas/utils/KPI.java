package com.valmeza.etas.utils;

import com.zenletra.sdk.util.CommonUtils;

public class KPI {

    private long startTime;
    private String message = "";
    private String profix = "";

    public KPI(String profix) {
        if (CommonUtils.isBlank(profix)) {
            MyLog.error("message 为空");
            return;
        }
        this.profix = profix;
    }

    public void start(String message) {
        this.message = message;
        startTime = System.currentTimeMillis();
    }

    public String end() {
        return profix + " : " + message + " 用时 : " + (System.currentTimeMillis() - startTime) + " (毫秒)\n";
    }
}
