/*
 * Singleton reached through InstanceHolder that keeps report data and a weak Context reference.
 */
package com.tencent.could.component.common.eventreport.api;

import android.content.Context;

import java.lang.ref.WeakReference;

public class EventReportManager {

    public ReportInfo reportInfo;

    public WeakReference<Context> contextRef;

    public ReportInfo getReportInfo() {
        if (reportInfo == null) {
            // The fallback is not stored, so each call while reportInfo is null returns a new
            // object with empty-string fields.
            return new ReportInfo(new ReportInfo.ReportInfoBuilder());
        }
        return reportInfo;
    }

    public static final class InstanceHolder {
        public static final EventReportManager INSTANCE = new EventReportManager();
    }

}
