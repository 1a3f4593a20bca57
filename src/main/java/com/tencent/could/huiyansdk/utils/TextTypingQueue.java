/*
 * Shows status texts in a TextView one at a time, at most one per second. enqueueText either shows
 * a text at once or queues it, and a worker HandlerThread ticks showNextText to drain the queue.
 * Every change to the view is posted to the view's own thread. start must run before enqueueText,
 * since textView is dereferenced there; stop ends the ticking and the worker thread.
 */
package com.tencent.could.huiyansdk.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.widget.TextView;

import java.util.LinkedList;
import java.util.Queue;

public class TextTypingQueue {

  /**
   * Last text enqueued; an identical text that follows it is ignored rather than queued.
   */
  public String currentText = "";
  public Queue<String> pendingTexts = new LinkedList<>();
  /**
   * True while a text is on screen or waiting; it is read and cleared on the worker thread, hence
   * volatile.
   */
  public volatile boolean typing = false;
  public TextView textView;
  public Handler handler;
  public HandlerThread workerThread;

  public TextTypingQueue() {
    pendingTexts.clear();
  }

  public void start(TextView view) {
    textView = view;
    workerThread = new HandlerThread("TextTypingQueue");
    workerThread.start();
    handler = new TextQueueHandler(this, workerThread.getLooper());
    handler.sendEmptyMessage(TextQueueHandler.NEXT_TEXT);
  }

  public void stop() {
    if (handler == null) {
      return;
    }
    handler.removeCallbacksAndMessages(null);
    // TextQueueHandler reads a null handler as the end of its loop.
    handler = null;
    workerThread.quit();
  }

  public void enqueueText(String text) {
    if (currentText.equals(text)) {
      return;
    }

    currentText = text;
    // A text is shown at once only when nothing waits and nothing is typing. For example, a second
    // text arriving after the first one has been shown is queued until the next tick.
    if (pendingTexts.isEmpty() && !typing) {
      textView.post(() -> startTyping(text));
    } else {
      typing = true;
      pendingTexts.offer(text);
    }
  }

  public final void showNextText() {
    if (textView == null) {
      return;
    }
    if (!pendingTexts.isEmpty()) {
      final String text = pendingTexts.poll();
      textView.post(() -> setDisplayedText(text));
    } else {
      // A tick that finds the queue empty clears typing, so the next new text is shown
      // immediately.
      typing = false;
    }
  }

  private void startTyping(final String text) {
    typing = true;
    textView.setText(text);
  }

  private void setDisplayedText(String text) {
    textView.setText(text);
  }
}
