package com.tencent.could.component.common.net;

/**
 * Stand-in for the face-liveness SDK's network callback (its common component is not in the tree):
 * a request's result arrives through onSuccess, a failure through onFailure.
 */
public interface Callback {
    void onSuccess(Object data);

    void onFailure(String error);
}
