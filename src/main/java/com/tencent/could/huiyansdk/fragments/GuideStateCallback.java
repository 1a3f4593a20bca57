/*
 * Animation listener that only holds the host fragment and overrides no listener methods itself.
 */
package com.tencent.could.huiyansdk.fragments;

import com.tencent.youtu.sdkkitframework.framework.AnimationDriver;

public class GuideStateCallback implements AnimationDriver.AnimationListener {

    public final HostFragment host;

    public GuideStateCallback(HostFragment host) {
        this.host = host;
    }


}
