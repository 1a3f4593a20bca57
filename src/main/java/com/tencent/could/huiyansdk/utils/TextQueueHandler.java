/*
 * Drives a TextTypingQueue from a looper thread. Each NEXT_TEXT message shows the next pending
 * text and then reschedules itself one second later, so the loop keeps running until the queue's
 * handler is cleared.
 */
package com.tencent.could.huiyansdk.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public class TextQueueHandler extends Handler {

  static final int NEXT_TEXT = 1;

  public final TextTypingQueue textQueue;

  public TextQueueHandler(TextTypingQueue textQueue, Looper looper) {
    super(looper);
    this.textQueue = textQueue;
  }

  @Override
  public void handleMessage(Message msg) {
    if (msg.what == NEXT_TEXT) {
      textQueue.showNextText();

      // Schedule the next text update
      if (textQueue.handler != null) {
        Message nextTextMsg = textQueue.handler.obtainMessage();
        nextTextMsg.what = NEXT_TEXT;
        // The 1000 ms delay means at most one queued text is shown per second.
        textQueue.handler.sendMessageDelayed(nextTextMsg, 1000);
      }
    }
  }
}
