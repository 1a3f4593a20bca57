package com.zenletra.sdk.authenticatorservice.common.manager;

import com.zenletra.sdk.authenticatorservice.common.ta.TACommandHandle;

/**
 * One IFAA trusted application as the adapters see it: the IFAA framework's (system) or the soft
 * one (compat).
 */
public interface IFAAManagerFacade {
    String getDeviceID();

    /**
     * The AAID reported to the server; the system facade gives null without a framework.
     */
    String getDeviceModel();

    /**
     * @return 2 registered, 0 not registered, 101 error
     */
    int getUserStatus(String token);

    void startBIOManager(int authType);

    /**
     * Transport that TAInterationV1 sends commands over.
     */
    TACommandHandle getTaCommandHandle();
}
