package com.tencent.could.huiyansdk.callback;

/**
 * Stand-in for the face-liveness SDK's listener of status, prompt and loading-colour updates.
 */
public interface StatusListener {
    void showStatus(String message, int color);

    void showMessage(String message);

    void setLoadingColor(int pbColor);
}
