package com.tencent.could.component.common.eventreport.utils;

import com.tencent.could.component.common.eventreport.entry.HttpEventResult;
import com.tencent.could.component.common.net.Callback;

public final class DeviceInfoCallback implements Callback {

    /**
     * Casts the result to HttpEventResult; any other type throws ClassCastException.
     */
    @Override
    public void onSuccess(Object data) {
        HttpEventResult result = (HttpEventResult) data;
        // do nothing
    }

    /**
     * The message is built but not logged or passed on.
     */
    @Override
    public void onFailure(String error) {
        String msg = "report device info fail! " + error;
    }
}
