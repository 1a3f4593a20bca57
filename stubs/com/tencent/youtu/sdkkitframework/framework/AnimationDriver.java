package com.tencent.youtu.sdkkitframework.framework;

/**
 * Stand-in for the face-liveness SDK's animation driver: only the listener types its callers
 * implement. The driver calls FrameListener.onFrame on each frame.
 */
public class AnimationDriver {

    public interface FrameListener {
        void onFrame(long frameTimeMillis);
    }

    public interface AnimationListener {
    }
}
