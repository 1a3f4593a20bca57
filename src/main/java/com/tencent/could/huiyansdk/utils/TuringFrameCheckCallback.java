/*
 * Handles the network result of a frame check. In both outcomes it reports an event, records pass
 * or fail on the frame check entry of the current auth info, and marks the controller as
 * frame-checked before finishing the frame check. Failure writes passed false and success writes
 * passed true. When no auth info exists, only the event, the flag and the finish step happen.
 */
package com.tencent.could.huiyansdk.utils;

import com.tencent.could.component.common.net.Callback;
import com.tencent.could.huiyansdk.api.ApiManager;
import com.tencent.could.huiyansdk.entity.AuthInfo;
import com.tencent.could.huiyansdk.entity.FrameCheckInfo;
import com.tencent.could.huiyansdk.entity.TuringImageResult;
import com.tencent.could.huiyansdk.manager.EventReportManager;

public class TuringFrameCheckCallback implements Callback {
    public final TuringFaceHandler controller;

    public TuringFrameCheckCallback(TuringFaceHandler controller) {
        this.controller = controller;
    }

    @Override
    public void onFailure(String errorCode) {
      DebugLogger.Holder.instance.error("TuringFaceHandler", "frame check network error: " + errorCode);
      String errorMsg = EventReportManager.buildErrorInfo(0L, errorCode);
      EventReportManager.Holder.instance.reportEvent("AuthCheckStage",
          "GetTuringFrameCheckError", errorMsg);
      AuthInfo authInfo = ApiManager.getInstance().authInfo;
      if (authInfo != null) {
        FrameCheckInfo frameCheck = authInfo.frameCheck;
        // Creates the entry on demand so the passed flag below always has an object to be written
        // to.
        if (frameCheck == null) {
          authInfo.frameCheck = new FrameCheckInfo();
        }
        authInfo.frameCheck.passed = false;
      }
      // The checked flag is set before finishFrameCheck, so the finishing step already sees the
      // check as done.
      TuringFaceHandler.setFrameChecked(controller, true);

      TuringFaceHandler.finishFrameCheck(controller);
    }

    @Override
    public void onSuccess(Object result) {
      // The result is cast without a check, so any other result type raises ClassCastException
      // here before anything is reported.
      TuringImageResult imageResult = (TuringImageResult) result;
      DebugLogger.Holder.instance.error("TuringFaceHandler", "TuringImageResult: " + imageResult.toString());
      EventReportManager.Holder.instance.reportEvent("AuthCheckStage",
          "GetTuringFrameCheckSuccess", "");
      AuthInfo authInfo = ApiManager.getInstance().authInfo;
      if (authInfo != null) {
        FrameCheckInfo frameCheck = authInfo.frameCheck;
        if (frameCheck == null) {
          authInfo.frameCheck = new FrameCheckInfo();
        }
        // Success leaves the other fields of an existing entry as they were and only sets passed.
        authInfo.frameCheck.passed = true;
      }
      TuringFaceHandler.setFrameChecked(controller, true);

      // Called last in both paths, after the auth info and the controller flag are updated.
      TuringFaceHandler.finishFrameCheck(controller);
    }
}
