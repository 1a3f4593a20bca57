package com.tencent.could.component.common.eventreport.entry;

/**
 * Stand-in for the face-liveness SDK's event-report reply; its callers only cast to it.
 */
public class HttpEventResult {
}
