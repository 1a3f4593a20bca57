/*
 * Event report record whose five string fields are copied once from a ReportInfoBuilder at
 * construction. The builder's fields start as empty strings, so a record built from an untouched
 * builder has no null fields. The constructor reads the builder only through the builder's static
 * getters.
 */
package com.tencent.could.component.common.eventreport.api;

/**
 * 上报数据实体类
 */
public class ReportInfo {

    public String eventId;
    public String eventName;
    public String eventType;
    public String eventData;
    public String eventTime;

    /**
     * Fields are copied by reference at this moment; later assignments on the builder do not
     * change this record.
     */
    public ReportInfo(ReportInfo.ReportInfoBuilder builder) {
        this.eventId = ReportInfo.ReportInfoBuilder.getEventId(builder);
        this.eventType = ReportInfo.ReportInfoBuilder.getEventType(builder);
        this.eventName = ReportInfo.ReportInfoBuilder.getEventName(builder);
        this.eventData = ReportInfo.ReportInfoBuilder.getEventData(builder);
        this.eventTime = ReportInfo.ReportInfoBuilder.getEventTime(builder);
    }


    /**
     * No setters exist; callers assign the public fields directly and then pass the builder to the
     * ReportInfo constructor.
     */
    public static class ReportInfoBuilder {

        public String eventId = "";
        public String eventName = "";
        public String eventType = "";
        public String eventData = "";
        public String eventTime = "";

        /**
         * Static accessors take the builder as an argument, so any builder instance can be read.
         */
        public static String getEventId(ReportInfo.ReportInfoBuilder builder) {
            return builder.eventId;
        }

        public static String getEventType(ReportInfo.ReportInfoBuilder builder) {
            return builder.eventType;
        }

        public static String getEventName(ReportInfo.ReportInfoBuilder builder) {
            return builder.eventName;
        }

        public static String getEventData(ReportInfo.ReportInfoBuilder builder) {
            return builder.eventData;
        }

        public static String getEventTime(ReportInfo.ReportInfoBuilder builder) {
            return builder.eventTime;
        }
    }
}
