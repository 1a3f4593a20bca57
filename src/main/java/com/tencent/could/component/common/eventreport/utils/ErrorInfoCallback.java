/*
 * Network callback for an error-info report: success is ignored and failure only logs the error
 * under the EventReport tag.
 */
package com.tencent.could.component.common.eventreport.utils;

import android.util.Log;

import com.tencent.could.component.common.eventreport.entry.HttpEventResult;
import com.tencent.could.component.common.net.Callback;

public final class ErrorInfoCallback implements Callback {

    @Override
    public void onSuccess(Object data) {
        // The cast throws ClassCastException for a non-null payload that is not an
        // HttpEventResult.
        HttpEventResult result = (HttpEventResult) data;
        // do nothing
    }

    @Override
    public void onFailure(String error) {
        Log.e("EventReport", "report error info fail! " + error);
    }
}
