package com.tencent.could.huiyansdk.manager;

import com.tencent.could.component.common.eventreport.api.ReportInfo;

/**
 * Stand-in for the face-liveness SDK's event reporter: each event becomes a ReportInfo kept as the
 * common EventReportManager's current report (there is no report server here).
 */
public class EventReportManager {

    public static final class Holder {
        public static final EventReportManager instance = new EventReportManager();
    }

    public static String buildErrorInfo(long code, String msg) {
        return "code:" + code + ",msg:" + msg;
    }

    public void reportEvent(String stage, String event, String data) {
        ReportInfo.ReportInfoBuilder builder = new ReportInfo.ReportInfoBuilder();
        builder.eventType = stage;
        builder.eventName = event;
        builder.eventData = data == null ? "" : data;
        builder.eventTime = String.valueOf(System.currentTimeMillis());
        com.tencent.could.component.common.eventreport.api.EventReportManager.InstanceHolder.INSTANCE.reportInfo =
                new ReportInfo(builder);
    }
}
