package com.tencent.could.huiyansdk.entity;

/**
 * Stand-in for the face-liveness SDK's frame-check result.
 */
public class FrameCheckInfo {
    public boolean passed;
}
