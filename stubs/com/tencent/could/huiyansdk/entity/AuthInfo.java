package com.tencent.could.huiyansdk.entity;

/**
 * Stand-in for the face-liveness SDK's authentication state.
 */
public class AuthInfo {
    public FrameCheckInfo frameCheck;
}
